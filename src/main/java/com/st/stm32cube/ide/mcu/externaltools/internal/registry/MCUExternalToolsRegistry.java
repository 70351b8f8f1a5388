/*
 * Builds one process-wide registry of external tools from the configuration elements contributed
 * to a single extension point, sorting each element by name into static tools, tool injecters,
 * environment resolvers or the installer. Every lookup first rebuilds the injected tool set from
 * the injecters, then searches the static tools followed by the injected ones, so callers see
 * tools an injecter reports at that moment. A registry listener watches the extension point; when
 * extensions are added or removed it discards the singleton and builds a fresh one, so references
 * kept from an earlier getInstance call keep the old data.
 */
package com.st.stm32cube.ide.mcu.externaltools.internal.registry;

import static com.st.stm32cube.ide.mcu.externaltools.internal.registry.MCUExternalToolsConstants.*;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.mcu.externaltools.IMCUExternalTool;
import com.st.stm32cube.ide.mcu.externaltools.IMCUExternalToolInjecter;
import com.st.stm32cube.ide.mcu.externaltools.IMCUExternalToolInstaller;
import com.st.stm32cube.ide.mcu.externaltools.MCUExternalToolsPlugin;
import com.st.stm32cube.ide.mcu.externaltools.MCULocalEnvResolver;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IRegistryEventListener;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;

/**
 * @brief registry to keep a list of external tools to be used
 * 
 * 
 */
public class MCUExternalToolsRegistry {

  /**
   * Cleared by reloadRegistry so the next getInstance call builds a new registry from the current
   * extensions.
   */
  private static MCUExternalToolsRegistry instance;

  public static synchronized MCUExternalToolsRegistry getInstance() {
    if (instance == null) {
      instance = new MCUExternalToolsRegistry();
    }
    return instance;
  }

  /**
   * available tools;
   */
  private Set<IMCUExternalTool>tools;
  /**
   * Replaced as a whole on each refresh rather than edited; volatile makes the newly assigned set
   * visible to other threads doing lookups.
   */
  private volatile Set<IMCUExternalTool>injectedTools;
  private List<MCULocalEnvResolver>resolvers;
  private IMCUExternalToolInstaller installer;
  private Set<IMCUExternalToolInjecter> toolsInjecters;

  /**
   * Keeps the registry in step with the extension registry: extension changes trigger a full
   * reload, extension point changes are only logged, apart from the unregistering below.
   */
  private IRegistryEventListener regListener = new IRegistryEventListener() {
    @Override
    public void removed(IExtensionPoint[] extensionPoints) {
      // Counts how many of the removed points are the one this registry reads; any match means
      // there is nothing left to listen to.
      long c = Stream.of(extensionPoints)
          .filter(ep -> ep.getUniqueIdentifier().equals(EXTENSION_POINT_PROVIDER)).count();
      if (c > 0) {
        Platform.getExtensionRegistry().removeListener(this);
      }

      MCULoggerPlugin.debugLog(MCUExternalToolsPlugin.PLUGIN_ID,
          MCUExternalToolsPlugin.isDebuggingStatic(),
          MCUExternalToolsPlugin.DEBUG_EXT_POINT,
          String.format("IRegistryEventListener.removed(IExtensionPoint[]) : %s",
              Stream.of(extensionPoints).map(e -> e.getUniqueIdentifier())
                  .collect(Collectors.toList())));
    }

    @Override
    public void added(IExtensionPoint[] extensionPoints) {
      MCULoggerPlugin.debugLog(MCUExternalToolsPlugin.PLUGIN_ID,
          MCUExternalToolsPlugin.isDebuggingStatic(),
          MCUExternalToolsPlugin.DEBUG_EXT_POINT,
          String.format("IRegistryEventListener.added(IExtensionPoint[]) : %s",
              Stream.of(extensionPoints).map(e -> e.getUniqueIdentifier())
                  .collect(Collectors.toList())));
      
    }

    @Override
    public void removed(IExtension[] extensions) {
      MCULoggerPlugin.debugLog(MCUExternalToolsPlugin.PLUGIN_ID,
          MCUExternalToolsPlugin.isDebuggingStatic(),
          MCUExternalToolsPlugin.DEBUG_EXT_POINT,
          String.format("IRegistryEventListener.removed(IExtension[]) : %s", Stream.of(extensions)
              .map(e -> e.getConfigurationElements()).flatMap(i -> Arrays.stream(i))
              .map(e -> e.getName()).collect(Collectors.toList())));

      // Rebuilds from scratch instead of removing just the affected entries, so tool sets never
      // mix old and new contributions.
      reloadRegistry();
    }

    @Override
    public void added(IExtension[] extensions) {
      MCULoggerPlugin.debugLog(MCUExternalToolsPlugin.PLUGIN_ID,
          MCUExternalToolsPlugin.isDebuggingStatic(),
          MCUExternalToolsPlugin.DEBUG_EXT_POINT,
          String.format("IRegistryEventListener.added(IExtension[]) : %s", Stream.of(extensions)
              .map(e -> e.getConfigurationElements()).flatMap(i -> Arrays.stream(i))
              .map(e -> e.getName()).collect(Collectors.toList())));

      reloadRegistry();
    }
  };

  /**
   * Loading comes before listener registration, so events that arrive after this point act on a
   * fully loaded registry.
   */
  private MCUExternalToolsRegistry() {
    loadExtensions();
    Platform.getExtensionRegistry().addListener(regListener, EXTENSION_POINT_PROVIDER);
  }

  /**
   * load all the possible tools
   */
  private void loadExtensions() {
    IExtensionRegistry reg = Platform.getExtensionRegistry();
    IExtensionPoint ep = reg.getExtensionPoint(EXTENSION_POINT_PROVIDER);
    // Assumes the extension point is declared; if the lookup found none, getExtensions would fail
    // on a null reference.
    IExtension[] exts = ep.getExtensions();

    tools = new HashSet<>();
		injectedTools = new HashSet<>();
    resolvers = new ArrayList<>();
    toolsInjecters = new HashSet<>();

    for (int i = 0; i < exts.length; i++) {
      IConfigurationElement[] elems = exts[i].getConfigurationElements();

      for (IConfigurationElement elem : elems) {
        // This test must stay ahead of the Tool_ prefix test, because Tool_Injecter itself starts
        // with that prefix.
        if (elem.getName().startsWith(EXTENSION_TOOL_INJECTER)) {
          try {
            toolsInjecters.add((IMCUExternalToolInjecter) elem.createExecutableExtension("injecter"));
						// Refreshing after each injecter is added makes its tools part of the
						// injected set straight away.
						refreshInjectedTools();
          } catch (CoreException e) {
            // A failing injecter is logged and skipped; the remaining elements still load.
            MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
          }
        } else if (elem.getName().startsWith(EXTENSION_TOOL_PREFIX)) {
          // Every other Tool_ element becomes a tool built from its own configuration element;
          // names matching no branch are ignored.
          tools.add(new MCUExternalToolsTool(elem));
        } else if (elem.getName().equals(EXTENSION_LOCAL_ENV)) {
          try {
            resolvers.add((MCULocalEnvResolver) elem.createExecutableExtension("resolver"));
          } catch (CoreException e) {
            MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
          }
        } else if (elem.getName().equals(EXTENSION_LOCAL_INSTALLER)) {
          try {
            // Only one installer is kept; if several elements declare one, the last one read
            // replaces the earlier ones.
            installer = (IMCUExternalToolInstaller) elem.createExecutableExtension("installer");
          } catch (CoreException e) {
            MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
          }
        }        
      }
    }
  }

  /**
   * Retrieve a local environment variable resolver
   * 
   * @param toolId : the identifier of the tool to resolve (it matches the
   *          identifier of the tool to be referenced)
   * @return the resolver
   */
  public MCULocalEnvResolver getResolver(String toolId) {
    // Linear search returning the first resolver whose identifier equals the given one, or null
    // when none does.
    for (MCULocalEnvResolver r : resolvers) {
      if (r.getResolverIdentifier().equals(toolId)) {
        return r;
      }
    }

    return null;
  }

  /**
   * Retrieve all the registered resolvers
   * 
   */
  public Collection<MCULocalEnvResolver> getResolvers() {
    // Returns a copy, so callers cannot add or remove resolvers in the registry's list.
    return new ArrayList<>(resolvers);
  }

  private IMCUExternalTool getTool(String toolConst, String id) {
    refreshInjectedTools();
    for (IMCUExternalTool t : getTools()) {
      // A null id accepts any tool of the kind, giving the first one met; since tools live in hash
      // sets, which one that is among several is not fixed.
      if (t.getTool().equals(toolConst) && (id == null || t.getIdentifier().equals(id))) {
        return t;
      }
    }
    return null;
  }

  private IMCUExternalTool getTool(String id) {
    refreshInjectedTools();
    for (IMCUExternalTool t : getTools()) {
      // Tools without an identifier are skipped, so they can never match here.
      if (t.getIdentifier() != null && t.getIdentifier().equals(id)) {
        return t;
      }
    }
    return null;
  }

  private String getToolPath(String toolConst) 
      throws OperationCanceledException, InterruptedException, URISyntaxException, IOException, IllegalArgumentException {
    return getToolPath(toolConst, null);
  }

  private String getToolPath(String toolConst, String id) {
    IMCUExternalTool t = getTool(toolConst, id);

    // Null when no tool matches, so each location getter below returns null for a missing tool
    // rather than failing.
    return (t != null) ? t.getLocation() : null;
  }

  public String getSTLinkServerLocation() 
      throws OperationCanceledException, IllegalArgumentException, InterruptedException, URISyntaxException, IOException {
    return getToolPath(EXTENSION_TOOL_STLINKSERVER);
  }
  
  public String getSTArmClangLocation() 
      throws OperationCanceledException, IllegalArgumentException, InterruptedException, URISyntaxException, IOException {
    return getToolPath(EXTENSION_TOOL_STARMCLANG);
  }

  public String getCubeProgrammerLocation() throws OperationCanceledException, InterruptedException, URISyntaxException, IOException, IllegalArgumentException {
    return getToolPath(EXTENSION_TOOL_CUBEPROGRAMMER);
  }
  
  public String getTrustedPackageCreatorLocation() 
      throws OperationCanceledException, InterruptedException, URISyntaxException, IOException, IllegalArgumentException {
    return getToolPath(EXTENSION_TOOL_TRUSTEDPACKAGECREATOR);
  }

  public String getGdbServerLocation(final String id)
      throws OperationCanceledException, InterruptedException, URISyntaxException, IOException, IllegalArgumentException {
    String gdbServerPath = getToolPath(EXTENSION_TOOL_GDBSERVER, id);
    // When the location is a directory, the binaries are taken to sit in its bin folder: on Unix a
    // location of /opt/gdb becomes /opt/gdb/bin; a file path or null is returned unchanged.
    if (gdbServerPath != null && (new File(gdbServerPath)).isDirectory()) {
      gdbServerPath += File.separatorChar + "bin";
    }
    return gdbServerPath;
  }

  /**
   * Obtain all the tools of a given kind
   *
   * @param tool Kind of the tools to search, or null for all tools
   *
   * @return the matching tools
   */
  public IMCUExternalTool[] getTools(final String tool) {
    refreshInjectedTools();
    ArrayList<IMCUExternalTool> ret = new ArrayList<IMCUExternalTool>();
    for (IMCUExternalTool t : getTools()) {
      // A null kind copies every tool, injected ones included; otherwise only tools whose kind
      // equals the argument are kept.
      if (tool == null) {
        ret.add(t);
      } else if (t.getTool().equals(tool)) {
        ret.add(t);
      }
    }

    return ret.toArray(new IMCUExternalTool[ret.size()]);
  }

	/**
   * available tools;
   */
  public IMCUExternalTool[] getTools() {
    //include the injected tools too
		refreshInjectedTools();
		// Static tools come first in the array, then injected ones, so searches meet static tools
		// before injected ones with the same kind.
		return Stream.concat(tools.stream(), injectedTools.stream()).toArray(IMCUExternalTool[]::new);
  }

	/**
	 * Rebuilt on every lookup, so results follow whatever the injecters currently report. A new
	 * set is filled, then assigned, so that a lookup on another thread never sees it half-filled.
	 */
	private void refreshInjectedTools() {
		Set<IMCUExternalTool> refreshed = new HashSet<>();
		// With no injecters the assigned set is simply empty, so injected tools from an earlier
		// refresh disappear.
		if (toolsInjecters != null && toolsInjecters.size() > 0) {
			toolsInjecters.forEach(inj -> refreshed.addAll(inj.getTools()));
		}
		injectedTools = refreshed;
	}

  public String getCompilerLocation(String id) {
    // The custom_toolchain_loc system property, when set, overrides any registered compiler,
    // whatever id is asked for.
    String compilerPath = System.getProperty("custom_toolchain_loc");
    if (compilerPath == null) {
      compilerPath = getToolPath(EXTENSION_TOOL_COMPILER, id);
    }
    // Same bin rule as for the GDB server: a directory location such as /opt/tc yields /opt/tc/bin
    // on Unix.
    if (compilerPath != null && (new File(compilerPath)).isDirectory()) {
      compilerPath += File.separatorChar + "bin";
    }

    //trace if needed
    if (MCUExternalToolsPlugin.isDebuggingStatic()) {
      StringWriter sw = new StringWriter();
      // The stack trace is captured only when debugging is on, to show which caller asked for the
      // compiler.
      new Throwable().printStackTrace(new PrintWriter(sw));
      String dbgMsg = String.format("getCompilerLocation(%s) returns '%s'", id, compilerPath);
      MCULoggerPlugin.debugLog(MCUExternalToolsPlugin.PLUGIN_ID, true, MCUExternalToolsPlugin.DEBUG_COMPILER, dbgMsg);
      MCULoggerPlugin.debugLog(MCUExternalToolsPlugin.PLUGIN_ID, true, MCUExternalToolsPlugin.DEBUG_COMPILER_WITH_STACK,
          dbgMsg + "\n" + sw.toString());
    }

    // A missing or empty location is logged as a warning but still returned, so callers must
    // handle null or empty themselves.
    if (compilerPath == null || compilerPath.isEmpty()) {
       MCULoggerPlugin.logException(MCUExternalToolsPlugin.PLUGIN_ID, new Throwable(String.format("[WARNING] : getCompilerLocation(%s) returns '%s'", id, compilerPath)));
     }

    return compilerPath;
  }

  public IMCUExternalTool getCompilerTool(String id) throws OperationCanceledException, InterruptedException, URISyntaxException, IOException, IllegalArgumentException {
    return getTool(EXTENSION_TOOL_COMPILER, id);
  }

  public String getCompilerPrefix(String id) {
    // Only an MCUExternalToolsTool holds a prefix. An injected tool of another class gives null.
    IMCUExternalTool compiler = getTool(EXTENSION_TOOL_COMPILER, id);
    // A null result from the lookup fails this test too, so a missing compiler also yields null.
    if (compiler instanceof MCUExternalToolsTool) {
      return ((MCUExternalToolsTool) compiler).prefix;
    }
    return null;
  }

  public String getBinaryName(String id) {
    // Null for another class, as for the compiler prefix. Any tool kind with this identifier may
    // match.
    IMCUExternalTool t = getTool(id);
    if (t instanceof MCUExternalToolsTool) {
      return ((MCUExternalToolsTool) t).binaryName;
    }
    return null;
  }

  public String getMakeLocation() 
      throws OperationCanceledException, InterruptedException, URISyntaxException, IOException, IllegalArgumentException {
    return getToolPath(EXTENSION_TOOL_MAKE);
  }

  public String getCMakeLocation() 
      throws OperationCanceledException, InterruptedException, URISyntaxException, IOException, IllegalArgumentException {
    return getToolPath(EXTENSION_TOOL_CMAKE);
  }

  public String getNinjaLocation() 
      throws OperationCanceledException, InterruptedException, URISyntaxException, IOException, IllegalArgumentException {
    return getToolPath(EXTENSION_TOOL_NINJA);
  }

  public IMCUExternalToolInstaller getExternalToolInstaller() {
    return installer;
  }

  public IMCUExternalTool[] getOpenSTLinuxSDKLocations() {
    return getTools(EXTENSION_TOOL_OPENSTLINUX_SDK);
  }
  
  public String getOpenSTLinuxSDKLocation(String version) 
      throws OperationCanceledException, IllegalArgumentException,
      InterruptedException, URISyntaxException, IOException {
    return getToolPath(EXTENSION_TOOL_OPENSTLINUX_SDK, version);
  }

  private void reloadRegistry() {
    // remove itself from the listeners
    Platform.getExtensionRegistry().removeListener(regListener);
    // make the instance null
    MCUExternalToolsRegistry.instance = null;
    // load again
    getInstance();
  }
}
