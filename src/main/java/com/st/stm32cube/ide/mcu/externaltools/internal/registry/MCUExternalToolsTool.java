/*
 * Describes one external tool declared by an extension-registry configuration element and finds
 * where it lives on disk. The constructor reads every attribute once, and only the resolver and
 * the cached `resolvedPath` can change afterwards. `resolvePath` tries three sources in turn: the
 * cached path, then the optional resolver object, then the resource inside the contributor bundle.
 * When that resource is a packed file and `install` is set, it is extracted under the bundle's
 * tools directory, holding this instance's lock. `getLocation` wraps `resolvePath`, logs any
 * exception and returns `null` in its place.
 */
package com.st.stm32cube.ide.mcu.externaltools.internal.registry;

import static com.st.stm32cube.ide.mcu.externaltools.internal.registry.MCUExternalToolsConstants.*;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.mcu.externaltools.IMCUExternalTool;
import com.st.stm32cube.ide.mcu.externaltools.MCUExternalEnvResolver;
import com.st.stm32cube.ide.mcu.externaltools.MCUExternalToolsPlugin;
import com.st.stm32cube.ide.mcu.externaltools.internal.core.MCUExternalToolsInstallerFactory;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.Bundle;

/**
 * Class implementing the external tool description dealing with all the target requirements of a tool.
 */
public class MCUExternalToolsTool implements IMCUExternalTool {

    /** The name of the contributor bundle. */
    final String contributor;

    /** The kind of the tool: its element name, such as Tool_Make. */
    final String tool;

    /** The identifier of the tool. */
    final String toolId;

    /** The name of the tool. */
    final String name;

    /** The resource to add to the contributor a path. */
    final String resource;

    /** The prefix of the tool binary. */
    final String prefix;

    /** The binary name when exist. */
    final String binaryName;

    /** The arguments of the tool when install the tool. */
    final String[] args;

    /** Whether we have to install the tool or not. */
    final boolean install;

    /** The resolver helping to get the path of the tool. */
    MCUExternalEnvResolver resolver;

    /** The resolved path. */
    String resolvedPath;

    /**
     * Constructor.
     * 
     * @param elem
     *            the extension (not <code>null</code>)
     */
    public MCUExternalToolsTool(IConfigurationElement elem) {
	this.contributor = elem.getNamespaceIdentifier();
	this.tool = elem.getName();
	this.toolId = elem.getAttribute("identifier");
	this.name = elem.getAttribute("name");
	this.resource = elem.getAttribute("resource");
	// Splits on each single whitespace character, so runs of spaces give empty entries; for
	// example "-a  -b" becomes ["-a", "", "-b"].
	this.args = elem.getAttribute("args") == null ? null : elem.getAttribute("args").split("\\s");
	// A missing attribute means install; any value other than a case-insensitive "true" means do
	// not install.
	this.install = elem.getAttribute("install") == null ? true : Boolean.parseBoolean(elem.getAttribute("install"));
	this.prefix = elem.getAttribute("prefix");
	this.binaryName = elem.getAttribute("binary-name");

	try {
	    // The resolver is created only when the attribute is present. If creation fails, the
	    // exception is logged and the resolver stays null, so `resolvePath` falls back to the
	    // bundle resource.
	    resolver = elem.getAttribute("resolver") == null ? null
		    : (MCUExternalEnvResolver) elem.createExecutableExtension("resolver");
	} catch (CoreException e) {
	    MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
	}
    }

    @Override
    public String toString() {
	// The hex hash code identifies this instance, and it matches the lock id printed in the
	// extraction debug logs.
	return String.format("Tool (%s, %s, %s, %s, %s) @%x", contributor, tool, toolId, name, resource, hashCode());
    }

    @Override
    public String getTool() {
	return tool;
    }

    public String getBinaryName() {
	return binaryName;
    }

    public String getPrefix() {
	return prefix;
    }

    public String getName() {
	return name;
    }

    public String[] getArgs() {
	return args;
    }

    /**
     * Returns whether all considered item should be installed.
     * 
     * @return <code>true</code> if all considered item should be installed.
     */
    public boolean isInstall() {
	return install;
    }

    public String getResource() {
	return resource;
    }

    /**
     * Returns the resolver.
     * 
     * @return the resolver.
     */
    public MCUExternalEnvResolver getResolver() {
	return resolver;
    }

    public String resolvePath() throws OperationCanceledException, InterruptedException, URISyntaxException,
	    IOException, IllegalArgumentException {

	File providedPath;
	File toolsDir;
	// The cached path is reused only while it still exists on disk and debugging is off; in debug
	// mode every call resolves again.
	if (resolvedPath != null && new File(resolvedPath).exists() && !MCUExternalToolsPlugin.isDebuggingStatic()) {
	    return resolvedPath;
	}

	if (resolver != null) {
	    // The resolver's answer is cached and returned without any existence check or extraction.
	    // A null answer leaves the cache empty, so the next call asks the resolver again.
	    resolvedPath = resolver.getPath();
	    return resolvedPath;
	}

	// The contributor is the namespace identifier of the declaring element, used here as the
	// bundle symbolic name.
	Bundle b = Platform.getBundle(contributor);
	if (b == null) {
	    MCULoggerPlugin.logErrorMessage(MCUExternalToolsPlugin.getUniqueIdentifier(),
		    "Unable to find contributor bundle: " + contributor);
	    return null;
	}

	URL url = b.getResource(resource);
	if (url == null) {
	    MCULoggerPlugin.logErrorMessage(MCUExternalToolsPlugin.getUniqueIdentifier(),
		    String.format("The provided path does not exist [%s]", toString()));
	    return null;
	}

	// `FileLocator.toFileURL` turns the bundle URL into a file URL, extracting the entry from a
	// packed bundle if needed.
	URL resolvedFileURL = FileLocator.toFileURL(url);
	// Rebuilding the URI from protocol and path makes the URI constructor quote characters such as
	// spaces, which a raw file URL path may contain and `new File(URI)` would otherwise reject.
	URI resolvedURI = new URI(resolvedFileURL.getProtocol(), resolvedFileURL.getPath(), null);
	providedPath = new File(resolvedURI.normalize());
	if (!providedPath.exists()) {
	    MCULoggerPlugin.logErrorMessage(MCUExternalToolsPlugin.getUniqueIdentifier(),
		    String.format("The provided path does not exist [%s]", toString()));
	    return null;
	}

	toolsDir = null;
	// The loop stops at the first tools entry whose absolute path is a substring of the provided
	// path. If none matches, `toolsDir` keeps the last entry seen, or stays null when there are no
	// entries.
	Enumeration<URL> toolsURLs = b.getResources(TOOLS_DIR);
	while (toolsURLs != null && toolsURLs.hasMoreElements()) {
	    URL toolsURL = toolsURLs.nextElement();
	    resolvedFileURL = FileLocator.toFileURL(toolsURL);
	    resolvedURI = new URI(resolvedFileURL.getProtocol(), resolvedFileURL.getPath(), null);
	    toolsDir = new File(resolvedURI);
	    if (providedPath.getAbsolutePath().contains(toolsDir.getAbsolutePath()))
		break;
	}

	// only for packed path
	if (providedPath.isFile() && install) {
	    MCULoggerPlugin.debugLog(MCUExternalToolsPlugin.getUniqueIdentifier(),
		    MCUExternalToolsPlugin.isDebuggingStatic(), MCUExternalToolsPlugin.DEBUG_EXTRACT,
		    String.format("[%d] Thread %s : requesting to enter in critical section with lock=@%x",
			    System.currentTimeMillis(), Thread.currentThread().getName(), hashCode()));
	    File innerToolDir;
	    // Locking on this instance makes concurrent callers for the same tool run the
	    // check-and-extract one at a time.
	    synchronized (this) {
		MCULoggerPlugin.debugLog(MCUExternalToolsPlugin.getUniqueIdentifier(),
			MCUExternalToolsPlugin.isDebuggingStatic(),
			MCUExternalToolsPlugin.DEBUG_EXTRACT,
			String.format(
				"[%d] Thread %s : entered in critical section with lock=@%x, waiting for running extraction",
				System.currentTimeMillis(), Thread.currentThread().getName(), hashCode()));
		// Blocks with no progress monitor until no job of `JOB_FAMILY` is running or waiting.
		// Interruption or cancellation propagates out of `resolvePath`.
		Job.getJobManager().join(JOB_FAMILY, null);
		MCULoggerPlugin.debugLog(MCUExternalToolsPlugin.getUniqueIdentifier(),
			MCUExternalToolsPlugin.isDebuggingStatic(),
			MCUExternalToolsPlugin.DEBUG_EXTRACT,
			String.format("[%d] Thread %s : no more extraction jobs", System.currentTimeMillis(),
				Thread.currentThread().getName(), hashCode()));

		// The gdbserver and flasher kinds extract into their own subfolder; every other kind uses
		// the tools directory itself.
		String innerDir = getInnerFolderTool();
		if (innerDir == null)
		    innerToolDir = toolsDir;
		else
		    innerToolDir = new File(toolsDir, innerDir);

		// Extraction runs only when the target is missing, is a plain file, or is an empty
		// directory. The delete first clears such a leftover file or empty folder.
		if (!innerToolDir.exists() || innerToolDir.isFile() || innerToolDir.listFiles().length == 0) {
		    innerToolDir.delete();

		    MCULoggerPlugin.debugLog(MCUExternalToolsPlugin.getUniqueIdentifier(),
			    MCUExternalToolsPlugin.isDebuggingStatic(),
			    MCUExternalToolsPlugin.DEBUG_EXTRACT,
			    String.format("[%d] Thread %s : entering in extraction process",
				    System.currentTimeMillis(), Thread.currentThread().getName(), hashCode()));

		    // The installer receives the archive, the target directory, the tool name and the
		    // split install arguments.
		    MCUExternalToolsInstallerFactory.createExternalToolInstaller().install(providedPath, innerToolDir,
			    name, args);

		    MCULoggerPlugin.debugLog(MCUExternalToolsPlugin.getUniqueIdentifier(),
			    MCUExternalToolsPlugin.isDebuggingStatic(),
			    MCUExternalToolsPlugin.DEBUG_EXTRACT,
			    String.format("[%d] Thread %s : completed (scheduled job)", System.currentTimeMillis(),
				    Thread.currentThread().getName(), hashCode()));
		} else {
		    MCULoggerPlugin.debugLog(MCUExternalToolsPlugin.getUniqueIdentifier(),
			    MCUExternalToolsPlugin.isDebuggingStatic(),
			    MCUExternalToolsPlugin.DEBUG_EXTRACT,
			    String.format("[%d] Thread %s : completed (nothing to do)", System.currentTimeMillis(),
				    Thread.currentThread().getName(), hashCode()));
		}
	    }

	    // The cached result is the extraction target directory, not the archive file.
	    resolvedPath = innerToolDir.getAbsolutePath();

	} else {
	    // Directories, and packed files with install turned off, are used exactly where the bundle
	    // resource resolved.
	    resolvedPath = providedPath.getAbsolutePath();
	}
	return resolvedPath;
    }

    /**
     * Returns the inner folder of a tool when searching for the part to install and extract.
     *
     * @return the inner folder of a tool when searching for the part to install and extract.
     */
    private String getInnerFolderTool() {

	// Every kind not matched below also gets null, so any new tool kind extracts straight into the
	// tools directory unless a branch is added.
	if (this.tool.equals(EXTENSION_TOOL_COMPILER)) {
	    return null;
	} else if (this.tool.equals(EXTENSION_TOOL_OPENSTLINUX_SDK)) {
	    return null;
	} else if (this.tool.equals(EXTENSION_TOOL_GDBSERVER)) {
	    return TOOL_GDBSERVER_DIR;
	} else if (this.tool.equals(EXTENSION_TOOL_MAKE)) {
	    return null;
	} else if (this.tool.equals(EXTENSION_TOOL_CMAKE)) {
	    return null;
	} else if (this.tool.equals(EXTENSION_TOOL_FLASHER)) {
	    return TOOL_FLASHER_DIR;
	}

	return null;
    }

    @Override
    public String getIdentifier() {
	return toolId;
    }

    @Override
    public String getLocation() {
	try {
	    return resolvePath();
	} catch (OperationCanceledException | IllegalArgumentException | InterruptedException | URISyntaxException
		| IOException e) {
	    // Restores the interrupt flag that catching `InterruptedException` cleared, so callers can
	    // still see the interruption.
	    if (e instanceof InterruptedException) {
		Thread.currentThread().interrupt();
	    }
	    MCULoggerPlugin.logException(MCUExternalToolsPlugin.PLUGIN_ID, e);
	}

	// Null means either a logged exception or a path that `resolvePath` could not resolve.
	return null;
    }

    @Override
    public String getBundleId() {
	return contributor;
    }
}
