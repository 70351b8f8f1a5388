/*
 * Checks the plug-in's lookup API against the tools that the contributor bundle declares, in one
 * Equinox started once for the class. Calls go through reflection: plugin calls a static method of
 * MCUExternalToolsPlugin, tool calls an IMCUExternalTool method on a returned object, and tools
 * builds the expected path under the contributor copy's tools folder. Tests that set system
 * properties clear them in finally blocks, because the JVM and Equinox are shared. The ordering
 * pins only the test that stops the plug-in to the end.
 */
package com.st.stm32cube.ide.mcu.externaltools.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.osgi.framework.Bundle;

/** The plug-in's lookups in real Equinox, with the tools that the test bundles contribute. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LookupTest {

	static Equinox equinox;

	@BeforeAll
	static void start() throws Exception {
		equinox = new Equinox(Map.of());
	}

	@AfterAll
	static void stop() throws Exception {
		equinox.shutdown();
	}

	static String tools(String path) {
		return equinox.bundleDir("contributor").resolve("tools").resolve(path).toString();
	}

	static Object plugin(String method, Object... args) throws Exception {
		return equinox.call("MCUExternalToolsPlugin", method, args);
	}

	static Object tool(Object tool, String method) throws Exception {
		return Equinox.invoke(tool, equinox.bundle(Equinox.PLUGIN).loadClass(Equinox.PACKAGE + "IMCUExternalTool"), method);
	}

	@Test
	void startsAndGivesTheMakeFolderThroughTheRegistryAndTheVariable() throws Exception {
		assertEquals(Equinox.PLUGIN, plugin("getUniqueIdentifier"));
		assertEquals(Bundle.ACTIVE, equinox.bundle(Equinox.PLUGIN).getState());
		assertEquals(tools("make"), plugin("getMakeLocation"));
		// The make path variable resolves, through the string variable manager, to the same folder
		// that getMakeLocation gives.
		assertEquals(tools("make") + "/make", equinox.substitute("${stm32cubeide_make_path}/make"));
	}

	/** Last, since the plug-in stays stopped. */
	@Test
	@Order(Integer.MAX_VALUE)
	void stoppedPluginFallsBackToItsId() throws Exception {
		// The identifier is read while the bundle is active and again after stop, and it must be
		// the plug-in's id both times.
		plugin("getUniqueIdentifier");
		equinox.bundle(Equinox.PLUGIN).stop();
		assertEquals(Equinox.PLUGIN, plugin("getUniqueIdentifier"));
	}

	@Test
	void debuggingIsOffAndCompilerCallsAreSilentWithoutTheDebugOption() throws Exception {
		assertFalse((Boolean) plugin("isDebuggingStatic"));
		// Without the debug options, the same call that DebugTraceTest traces prints nothing
		// naming getCompilerLocation.
		assertFalse(printed(() -> plugin("getCompilerLocation", "gnu-arm")).contains("getCompilerLocation"));
	}

	@Test
	void buildTools() throws Exception {
		assertEquals(tools("cmake"), plugin("getCMakeLocation"));
		assertEquals(tools("ninja"), plugin("getNinjaLocation"));
	}

	@Test
	void singleTools() throws Exception {
		assertEquals(tools("stlink"), plugin("getSTLinkServerLocation"));
		assertEquals(tools("tpc"), plugin("getTrustedPackageCreatorLocation"));
		// The programmer's location is the bin subfolder of its folder, whereas stlink and tpc
		// give the folder itself.
		assertEquals(tools("programmer") + "/bin", plugin("getCubeProgrammerLocation"));
	}

	@Test
	void toolResolverWinsOverItsResource() throws Exception {
		// ArmClangResolver's fixed path comes back instead of a folder under tools.
		assertEquals("/opt/st/armclang", plugin("getSTArmClangLocation"));
	}

	@Test
	void gdbServerLocationAndEnvironment() throws Exception {
		assertEquals(tools("gdb") + "/bin", plugin("getGdbServerLocation", "gdb.folder"));
		Map<?, ?> env = (Map<?, ?>) plugin("getGdbServerEnvironment", "gdb.folder");
		// endsWith lets any text stand before the gdb lib folder in LD_LIBRARY_PATH.
		assertTrue(((String) env.get("LD_LIBRARY_PATH")).endsWith(tools("gdb") + "/lib"), env.toString());
		// A tool without an environment resolver gives an empty map, not null.
		assertEquals(Map.of(), plugin("getGdbServerEnvironment", "gdb.packed"));
	}

	@Test
	void compilerById() throws Exception {
		assertEquals(tools("gcc") + "/bin", plugin("getCompilerLocation", "gnu-arm"));
		assertEquals("arm-none-eabi-", plugin("getCompilerPrefix", "gnu-arm"));
		assertEquals(tools("gcc"), tool(plugin("getCompilerTool", "gnu-arm"), "getLocation"));
		assertEquals("gcc", plugin("getBinaryName", "gnu-arm"));
	}

	@Test
	void customToolchainLocationOverridesTheCompiler() throws Exception {
		// With the property set to the make folder, the compiler location becomes tools/make/bin
		// instead of tools/gcc/bin.
		System.setProperty("custom_toolchain_loc", tools("make"));
		try {
			assertEquals(tools("make") + "/bin", plugin("getCompilerLocation", "gnu-arm"));
		} finally {
			System.clearProperty("custom_toolchain_loc");
		}
	}

	@Test
	void unknownCompilerGivesNullAndAWarningInTheLog() throws Exception {
		assertNull(plugin("getCompilerLocation", "no.such.compiler"));
		// The warning is awaited because the log may be written after the call returns.
		Equinox.await(() -> equinox.logText().contains("[WARNING] : getCompilerLocation(no.such.compiler) returns 'null'"));
	}

	@Test
	void openSTLinuxSDKs() throws Exception {
		Set<Object> versions = new HashSet<>();
		for (Object sdk : (Object[]) plugin("getOpenSTLinuxSDKLocations")) {
			versions.add(tool(sdk, "getIdentifier"));
		}
		// The identifiers are gathered into a set, so the order in which the SDKs come back does
		// not matter.
		assertEquals(Set.of("5.0", "6.0"), versions);
		assertEquals(tools("sdk-5.0"), plugin("getOpenSTLinuxSDKLocation", "5.0"));
	}

	@Test
	void injectedToolsAreRefreshedOnEachLookup() throws Exception {
		// Before the property is set, the injecter gives no tool, so the lookup finds nothing.
		assertNull(plugin("getCompilerTool", "injected"));
		System.setProperty("injected", "/opt/injected");
		try {
			assertEquals("/opt/injected", plugin("getCompilerLocation", "injected"));
			// The injected tool carries only a location, so its prefix and binary name are null.
			assertNull(plugin("getCompilerPrefix", "injected"));
			assertNull(plugin("getBinaryName", "injected"));

			// Parallel lookups must each see the injected tool.
			List<Callable<Object>> lookups = Collections.nCopies(8, () -> {
				for (int i = 0; i < 500; i++) {
					assertNotNull(plugin("getCompilerTool", "injected"));
				}
				return null;
			});
			for (Future<Object> lookup : new ForkJoinPool(8).invokeAll(lookups)) {
				lookup.get();
			}
		} finally {
			System.clearProperty("injected");
		}
	}

	@Test
	void dynamicVariables() throws Exception {
		assertEquals(tools("make") + ";" + tools("cmake") + ";" + tools("ninja") + ";" + tools("stlink"),
				equinox.substitute("${stm32cubeide_make_path};${stm32cubeide_cmake_path};${stm32cubeide_ninja_path};${stlink_server_path}"));

		Class<?> variable = equinox.bundle("org.eclipse.core.variables").loadClass("org.eclipse.core.variables.IDynamicVariable");
		Object unknown = Proxy.newProxyInstance(variable.getClassLoader(), new Class<?>[] { variable },
				(proxy, method, args) -> "getName".equals(method.getName()) ? "no_such_variable" : null);
		Class<?> resolver = equinox.bundle(Equinox.PLUGIN).loadClass(Equinox.PACKAGE + "internal.variables.MCUExternalToolsVariableResolver");
		// The resolver gives null for a variable name it does not know, here with a null argument,
		// instead of throwing.
		assertNull(Equinox.invoke(resolver.getConstructor().newInstance(), resolver, "resolveValue", unknown, null));
	}

	@Test
	void contributingBundleComingAndGoingReloadsTheRegistry() throws Exception {
		Bundle second = equinox.installTestBundle("second");
		// The registry reloads after the bundle event in the background, so the new compiler is
		// awaited.
		Equinox.await(() -> plugin("getCompilerTool", "second.gcc") != null);
		// While the second bundle is present, the first bundle's tools are still found.
		assertNotNull(plugin("getMakeLocation"));
		second.uninstall();
		Equinox.await(() -> plugin("getCompilerTool", "second.gcc") == null);
	}

	/**
	 * Lets the lambdas passed to printed throw checked exceptions, which Runnable cannot.
	 */
	interface Call {
		Object run() throws Exception;
	}

	/** What a call prints on the standard output. */
	static String printed(Call call) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush puts each println into the buffer at once; the finally block restores the
		// console even when the call throws.
		System.setOut(new PrintStream(printed, true));
		try {
			call.run();
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}
}
