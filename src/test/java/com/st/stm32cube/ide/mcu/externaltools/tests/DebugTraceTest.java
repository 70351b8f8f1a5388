/*
 * Starts Equinox with a debug options file that turns on the plug-in's /debug and
 * /debug/compilerAPI options. It checks that debugging is reported as on and that a compiler
 * lookup prints its traced result to standard output.
 */
package com.st.stm32cube.ide.mcu.externaltools.tests;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A launch with the plug-in's debug options /debug and /debug/compilerAPI on. */
class DebugTraceTest {

	static Equinox equinox;

	@BeforeAll
	static void start() throws Exception {
		// The options file sits under target, beside the Equinox work folders, and reaches the
		// framework as a URI through osgi.debug.
		Path options = Files.createTempFile(Path.of("target"), "debug", ".options");
		Files.writeString(options, Equinox.PLUGIN + "/debug=true\n" + Equinox.PLUGIN + "/debug/compilerAPI=true\n");
		equinox = new Equinox(Map.of("osgi.debug", options.toUri().toString()));
	}

	@AfterAll
	static void stop() throws Exception {
		equinox.shutdown();
	}

	@Test
	void debuggingIsOnAndCompilerCallsAreTraced() throws Exception {
		assertTrue((Boolean) equinox.call("MCUExternalToolsPlugin", "isDebuggingStatic"));
		String printed = LookupTest.printed(() -> equinox.call("MCUExternalToolsPlugin", "getCompilerLocation", "gnu-arm"));
		assertTrue(printed.contains("getCompilerLocation(gnu-arm) returns '"
				+ equinox.bundleDir("contributor").resolve("tools/gcc/bin") + "'"), printed);
	}
}
