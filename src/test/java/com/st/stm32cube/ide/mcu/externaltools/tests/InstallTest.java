/*
 * Exercises the plug-in's installation paths in one Equinox shared by all tests: lookups of packed
 * tools that the test bundles declare, the installer factory called directly, and a second bundle
 * that contributes its own installer. Results are checked on disk under each bundle copy's tools
 * folder. installationJobs records scheduled installation jobs through a job-change listener built
 * as a dynamic proxy. The plug-in's classes live behind bundle class loaders, so every call goes
 * through reflection with Equinox.call and Equinox.invoke.
 */
package com.st.stm32cube.ide.mcu.externaltools.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/** Packed tools installed on first use, into the contributing bundle's tools folder. */
class InstallTest {

	static Equinox equinox;

	@BeforeAll
	static void start() throws Exception {
		equinox = new Equinox(Map.of());
	}

	@AfterAll
	static void stop() throws Exception {
		equinox.shutdown();
	}

	Path tools(String bundle) {
		return equinox.bundleDir(bundle).resolve("tools");
	}

	Object gdbServer(String id) throws Exception {
		return equinox.call("MCUExternalToolsPlugin", "getGdbServerLocation", id);
	}

	@Test
	void tarBz2GdbServerIsInstalledOnceIntoToolsGdbserverInAnInstallationJob() throws Exception {
		// The listener is registered before the first lookup, so it records the job that installs
		// gdb.packed.
		List<String> jobs = installationJobs();
		Path installed = tools("contributor").resolve("gdbserver");
		assertEquals(installed.resolve("bin").toString(), gdbServer("gdb.packed"));
		// The second lookup must find the tool already installed, so the list still holds a single
		// job name.
		assertEquals(installed.resolve("bin").toString(), gdbServer("gdb.packed"));
		assertEquals(List.of("Installing Packed GDB server"), jobs);
		// The server is runnable and the library is not, because extract sets the run bit only
		// from an entry mode that has the owner's run bit.
		assertTrue(Files.isExecutable(installed.resolve("bin/st-gdbserver")));
		assertFalse(Files.isExecutable(installed.resolve("lib/libstgdb.so")));
	}

	/** The names of the jobs of the family ExternalToolsInstallation scheduled from now on. */
	List<String> installationJobs() throws Exception {
		Bundle jobs = equinox.bundle("org.eclipse.core.jobs");
		Class<?> job = jobs.loadClass("org.eclipse.core.runtime.jobs.Job");
		Class<?> listener = jobs.loadClass("org.eclipse.core.runtime.jobs.IJobChangeListener");
		Class<?> event = jobs.loadClass("org.eclipse.core.runtime.jobs.IJobChangeEvent");
		// A CopyOnWriteArrayList is used because the listener adds names from the job framework's
		// threads while the test reads the list.
		List<String> names = new CopyOnWriteArrayList<>();
		// The proxy is defined with the listener interface's own class loader so that the jobs
		// bundle accepts it; returning null suits the listener's void methods.
		Object proxy = Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[] { listener }, (p, m, a) -> {
			if (m.getName().equals("scheduled")) {
				Object scheduled = Equinox.invoke(a[0], event, "getJob");
				// Of all events, only scheduled ones are read, and a job is kept when its
				// belongsTo accepts the family name.
				if ((Boolean) Equinox.invoke(scheduled, job, "belongsTo", "ExternalToolsInstallation")) {
					names.add((String) Equinox.invoke(scheduled, job, "getName"));
				}
			}
			return null;
		});
		Object manager = Equinox.invoke(null, job, "getJobManager");
		Equinox.invoke(manager, jobs.loadClass("org.eclipse.core.runtime.jobs.IJobManager"), "addJobChangeListener", proxy);
		return names;
	}

	@Test
	void zipFlasherIsInstalledIntoToolsFlasher() throws Exception {
		Object registry = equinox.call("internal.registry.MCUExternalToolsRegistry", "getInstance");
		// getTools is asked for the type Tool_Flasher, and the first entry is taken as the
		// contributor's flasher.
		Object[] flashers = (Object[]) Equinox.invoke(registry, registry.getClass(), "getTools", "Tool_Flasher");
		Class<?> tool = equinox.bundle(Equinox.PLUGIN).loadClass(Equinox.PACKAGE + "IMCUExternalTool");
		Path installed = tools("contributor").resolve("flasher");
		assertEquals(installed.toString(), Equinox.invoke(flashers[0], tool, "getLocation"));
		assertTrue(Files.isExecutable(installed.resolve("flash.sh")));
		assertEquals("data\n", Files.readString(installed.resolve("data/readme.txt")));
	}

	@Test
	void sdkInstallerRunsWithItsArgsIntoTheToolsFolder() throws Exception {
		assertEquals(tools("sdk").toString(), equinox.call("MCUExternalToolsPlugin", "getOpenSTLinuxSDKLocation", "6.0"));
		assertEquals("OpenSTLinux SDK 6.0\n", Files.readString(tools("sdk").resolve("environment-setup")));
	}

	@Test
	void toolNotToInstallGivesTheFileItself() throws Exception {
		// gdb.unpacked gives the path of flasher.zip itself, without extraction.
		assertEquals(tools("contributor").resolve("flasher.zip").toString(), gdbServer("gdb.unpacked"));
	}

	@Test
	void contributedInstallerIsUsedInsteadOfThePluginsOwn() throws Exception {
		Bundle second = equinox.installTestBundle("second");
		try {
			// await covers the registry's reload after the bundle event. gdbserver.bin can only
			// appear through CopyingInstaller, which copies the packed file under its own name.
			Equinox.await(() -> gdbServer("gdb.second") != null);
			assertTrue(Files.exists(tools("second").resolve("gdbserver/gdbserver.bin")));
		} finally {
			second.uninstall();
			// Waits until the second bundle's tools are gone, so later tests see the registry
			// without them.
			Equinox.await(() -> equinox.call("MCUExternalToolsPlugin", "getCompilerTool", "second.gcc") == null);
		}
	}

	@Test
	void brokenArchiveGivesNoLocationAndIsLogged() throws Exception {
		// A failed installation gives null instead of an exception; the log entry is awaited
		// because it may be written later.
		assertNull(gdbServer("gdb.broken"));
		Equinox.await(() -> equinox.logText().contains("Installation of Broken GDB server failed"));
	}

	@Test
	void missingSourceOrOtherTypeIsRefused() throws Exception {
		Object installer = equinox.call("internal.core.MCUExternalToolsInstallerFactory", "createExternalToolInstaller");
		Class<?> type = equinox.bundle(Equinox.PLUGIN).loadClass(Equinox.PACKAGE + "IMCUExternalToolInstaller");
		File target = equinox.work.resolve("target").toFile();
		// One path that does not exist and one existing file without an accepted ending; both are
		// refused with null arguments.
		for (Path source : new Path[] { equinox.work.resolve("missing.zip"), tools("contributor").resolve("make/make") }) {
			assertThrows(IllegalArgumentException.class,
					() -> Equinox.invoke(installer, type, "install", source.toFile(), target, "tool", null));
		}
		// The target folder must still be absent, which shows that the checks run before anything
		// is created.
		assertFalse(target.exists());
	}
}
