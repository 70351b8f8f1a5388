package com.st.stm32cube.ide.mcu.externaltools;

import com.st.stm32cube.ide.mcu.externaltools.internal.registry.MCUExternalToolsRegistry;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Map;

import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The MCU External Tool Plugin contains the configuration of the external tool used by other plugin
 */
public class MCUExternalToolsPlugin extends Plugin {


	/** The plug-in ID */
	public static final String PLUGIN_ID  = "com.st.stm32cube.ide.mcu.externaltools"; //$NON-NLS-1$

	/** debug option where to print log about the deployment */
	public static final String DEBUG_EXTRACT = PLUGIN_ID + "/debug/extract"; //$NON-NLS-1$
	/** debug option to use the compiler API (CCO) */
	public static final String DEBUG_COMPILER = PLUGIN_ID + "/debug/compilerAPI"; //$NON-NLS-1$
	/** debug option to use the compiler API (CCO) and print the the call stack */
	public static final String DEBUG_COMPILER_WITH_STACK = DEBUG_COMPILER + "/stack"; //$NON-NLS-1$

	/** debug option to see when extension point is loaded */
	public static final String DEBUG_EXT_POINT = PLUGIN_ID + "/debug/extension_registry_listener"; //$NON-NLS-1$

	/** The shared instance */
	private static MCUExternalToolsPlugin plugin;

	/**
	 * Package-private. Holds null before start and again after stop, so callers outside that
	 * window must handle null.
	 */
	static BundleContext getContext() {
		return context;
	}

	/** the bundle context for this plugin */
	private static BundleContext context;


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void start(BundleContext bundleContext) throws Exception {
		// Both statics are set here and read by every static accessor that goes through
		// getDefault, so the plugin must be started before those accessors rely on the instance.
		context = bundleContext;
		plugin  = this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		// Clearing the shared instance makes getUniqueIdentifier fall back to PLUGIN_ID, and
		// isDebuggingStatic then has no instance to ask.
		context = null;
		plugin  = null;
		super.stop(bundleContext);
	}




	/**
	 * Returns the ID of the plugin
	 * 
	 * @return the plugin ID
	 */
	public static String getUniqueIdentifier() {
		// Falls back to the constant when the plugin is not started, so log calls such as the one
		// in MCUUnixLocalEnvResolver still get an identifier.
		if ( getDefault() == null) {
			return PLUGIN_ID;
		}
		/** this will return the symbolic name of the bundle which is the same than PLUGIN_ID */
		return getDefault().getBundle().getSymbolicName();
	}


	/**
	 * Returns the shared instance
	 */
	private static MCUExternalToolsPlugin getDefault() {
		// Null outside the start/stop window.
		return plugin;
	}

	/**
	 * gets the make location to use. This method may spawn a process to extract the make from the bundle if needed.
	 *
	 * @return the make location to use. NEVER NULL !
	 *
	 * @throws OperationCanceledException
	 *             if the make location can't be determined (canceled,...)
	 * @throws IllegalArgumentException
	 *             if extraction failed per se
	 * @throws InterruptedException
	 *             if interrupted while waiting for extraction process to finish
	 * @throws URISyntaxException 
	 * @throws IOException 
	 */
	public static String getMakeLocation() throws OperationCanceledException, IllegalArgumentException,
	InterruptedException, URISyntaxException, IOException {
		// Any extraction happens inside the registry singleton; this class only forwards the call.
		return MCUExternalToolsRegistry.getInstance().getMakeLocation();
	}

	/**
	 * gets the GDB Server environment map
	 *
	 * @param id - the tool to use
	 *
	 * @return the GDB server environment map. NEVER NULL !
	 */
	public static Map<String,String> getGdbServerEnvironment(String id) {
		// When no resolver is registered for the id, the result is an empty map, never null.
		MCULocalEnvResolver resolver = MCUExternalToolsRegistry.getInstance().getResolver(id);
		if (resolver != null) {
			return resolver.getGdbServerEnvironment();
		}
		// Collections.emptyMap is immutable, so callers must copy it before adding variables.
		return Collections.emptyMap();
	}

	/**
	 * gets the GDB Server location to use. This method may spawn a process to extract the  GDB server from the plugin archive
	 *
	 * @param id
	 *            - the tool to use
	 *
	 * @return the GDB Server location
	 * @throws InterruptedException
	 *             if can't find GDB server location
	 * @throws URISyntaxException 
	 * @throws IOException 
	 * @throws IllegalArgumentException 
	 */
	public static String getGdbServerLocation(String id)  throws InterruptedException, URISyntaxException, IOException, IllegalArgumentException {
		return MCUExternalToolsRegistry.getInstance().getGdbServerLocation(id);
	}

	/**
	 * gets the CubeProgrammer location to use. This method may spawn a process to extract the  STM32CubeProgrammer from the plugin archive
	 *
	 * @return the STM32CubeProgrammer location
	 * @throws InterruptedException
	 *             if can't find STM32CubeProgammer location
	 * @throws URISyntaxException 
	 * @throws IOException 
	 * @throws IllegalArgumentException 
	 */
	public static String getCubeProgrammerLocation() throws InterruptedException, URISyntaxException, IOException, IllegalArgumentException {
		// The registry may return null, which is passed through unchanged.
		String cubeProgrammerPath = MCUExternalToolsRegistry.getInstance().getCubeProgrammerLocation();
		// Only an existing directory gets the suffix. For example, "/opt/prog" becomes
		// "/opt/prog/bin" on a platform whose separator is '/'. A file path or a missing path is
		// returned as is.
		if(cubeProgrammerPath!=null && new File(cubeProgrammerPath).isDirectory()){
			// a directory location points to the tool root: use its bin sub-directory
			cubeProgrammerPath = cubeProgrammerPath+File.separatorChar+"bin"; //$NON-NLS-1$
		}
		// May be null when the registry found no location.
		return cubeProgrammerPath;
	}
	
	/**
	 * gets the TrustedPackageCreator location to use. This method may spawn a process to extract the  TrustedPackageCreator from the plugin archive
	 *
	 * @return the TrustedPackageCreator location
	 * @throws InterruptedException
	 *             if can't find TrustedPackageCreator location
	 * @throws URISyntaxException 
	 * @throws IOException 
	 * @throws IllegalArgumentException 
	 */
	public static String getTrustedPackageCreatorLocation() throws InterruptedException, URISyntaxException, 
	IOException, IllegalArgumentException {
		return MCUExternalToolsRegistry.getInstance().getTrustedPackageCreatorLocation();
	}


	/**
	 * gets the STLinkServer location to use. This method may spawn a process to extract the STLink server from the plugin archive
	 *
	 * @return the STLink server location to use. NEVER NULL !
	 *
	 * @throws OperationCanceledException
	 *             if the STLink server location can't be determined (canceled,...)
	 * @throws IllegalArgumentException
	 *             if extraction failed per se
	 * @throws InterruptedException
	 *             if interrupted while waiting for extraction process to finish
	 * @throws URISyntaxException 
	 * @throws IOException 
	 */
	public static String getSTLinkServerLocation() throws OperationCanceledException, IllegalArgumentException,
	InterruptedException, URISyntaxException, IOException {
		return MCUExternalToolsRegistry.getInstance().getSTLinkServerLocation();
	}



	/**
	 * get the compiler location
	 *
	 * @param id - id of compiler
	 *
	 * @return the compiler location
	 */
	public static String getCompilerLocation(String id) {
		// Declares no checked exceptions, unlike the location getters that may extract tools.
		return MCUExternalToolsRegistry.getInstance().getCompilerLocation(id);
	}

	/**
	 * gets the STARMClangLocation location to use. This method may spawn a process to extract the ARM Clang toolchain from the plugin archive
	 *
	 * @return the Compiler location to use. NEVER NULL !
	 *
	 * @throws OperationCanceledException
	 *             if the compiler location can't be determined (canceled,...)
	 * @throws IllegalArgumentException
	 *             if extraction failed per se
	 * @throws InterruptedException
	 *             if interrupted while waiting for extraction process to finish
	 * @throws URISyntaxException 
	 * @throws IOException 
	 */
	public static String getSTArmClangLocation() throws OperationCanceledException, IllegalArgumentException,
	InterruptedException, URISyntaxException, IOException {
		return MCUExternalToolsRegistry.getInstance().getSTArmClangLocation();
	}


	/**
	 * get the compiler prefix.
	 *
	 * @param id - id of compiler
	 *
	 * @return the compiler prefix
	 */
	public static String getCompilerPrefix(String id) {
		return MCUExternalToolsRegistry.getInstance().getCompilerPrefix(id);
	}

	/**
	 * gets the external tool of the compiler
	 *
	 * @param id - id of compiler
	 *
	 * @return the compiler location to use. NEVER NULL !
	 *
	 * @throws IllegalArgumentException if tool location does not exist
	 * @throws IOException
	 * @throws URISyntaxException
	 * @throws InterruptedException
	 */
	public static IMCUExternalTool getCompilerTool(String id) throws InterruptedException, URISyntaxException, IOException, IllegalArgumentException {
		return MCUExternalToolsRegistry.getInstance().getCompilerTool(id);
	}

	/**
	 * get the binary name of the tool
	 *
	 * @param id - tool
	 *
	 * @return the binary name
	 */
	public static String getBinaryName(String id) {
		return MCUExternalToolsRegistry.getInstance().getBinaryName(id);
	}

	/**
	 * get locations of openSDTLinux SDK installed
	 *
	 * @return the locations as an array of IMCUExternalTool. NEVER NULL !
	 */
	public static IMCUExternalTool[] getOpenSTLinuxSDKLocations() {

		// Forwards the registry result directly. This method does no null or empty check of its
		// own.
		return MCUExternalToolsRegistry.getInstance().getOpenSTLinuxSDKLocations();
	}

	/**
	 * Install the OpenSTLinux SDK at the given location if not done yet
	 *
	 * @param version - version of the SDK
	 *
	 * @return the SDK installation path
	 *
	 * @throws OperationCanceledException
	 *             if it fails
	 * @throws IllegalArgumentException
	 *             if it fails
	 * @throws InterruptedException
	 *             if it fails
	 * @throws URISyntaxException 
	 * @throws IOException 
	 */
	public static String getOpenSTLinuxSDKLocation(String version) throws OperationCanceledException, IllegalArgumentException,
	InterruptedException, URISyntaxException, IOException {

		// The version string is passed unchanged to the registry, which decides whether to
		// install.
		return MCUExternalToolsRegistry.getInstance().getOpenSTLinuxSDKLocation(version);
	}

	/**
	 * gets if this plugin is in debug mode<br>
	 * The debug mode is true if the option
	 * "com.st.stm32cube.ide.mcu.externaltools/debug" is set to true. Also see
	 * {@link #DEBUG_COMPILER},
	 */
	public static boolean isDebuggingStatic(){
		// Requires a started plugin, because getDefault holds the instance only between start and
		// stop.
		return getDefault().isDebugging();
	}

	/**
	 * The debugging state
	 */
	private Boolean isDebugging = null;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isDebugging() {
		// The value is read from the platform once per plugin instance and cached. Changing the
		// debug option afterwards has no effect until the bundle is restarted and a new instance
		// is created.
		if ( isDebugging == null ) {
			isDebugging = super.isDebugging();
		}
		// Unboxing is safe here because the field was assigned above if it was null.
		return isDebugging;
	}

	/**
	 * gets the CMake location to use. This method may spawn a process to extract
	 * the make from the bundle if needed.
	 *
	 * @return the CMake location to use. NEVER NULL !
	 *
	 * @throws OperationCanceledException
	 *             if the CMake location can't be determined (canceled,...)
	 * @throws IllegalArgumentException
	 *             if extraction failed per se
	 * @throws InterruptedException
	 *             if interrupted while waiting for extraction process to finish
	 * @throws URISyntaxException
	 * @throws IOException
	 */
	public static String getCMakeLocation() throws OperationCanceledException, IllegalArgumentException,
	InterruptedException, URISyntaxException, IOException {
		return MCUExternalToolsRegistry.getInstance().getCMakeLocation();
	}

	/**
	 * gets the ninja location to use. This method may spawn a process to extract
	 * the make from the bundle if needed.
	 *
	 * @return the ninja location to use. NEVER NULL !
	 *
	 * @throws OperationCanceledException
	 *             if the ninja location can't be determined (canceled,...)
	 * @throws IllegalArgumentException
	 *             if extraction failed per se
	 * @throws InterruptedException
	 *             if interrupted while waiting for extraction process to finish
	 * @throws URISyntaxException
	 * @throws IOException
	 */
	public static String getNinjaLocation() throws OperationCanceledException, IllegalArgumentException,
	InterruptedException, URISyntaxException, IOException {
		return MCUExternalToolsRegistry.getInstance().getNinjaLocation();
	}

}
