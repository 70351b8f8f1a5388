package com.st.stm32cube.ide.mcu.externaltools.tests;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Real Equinox in the test JVM, holding the runtime jars of the class path, the plug-in (target/classes)
 * and copies of the test bundles of src/test/bundles. The plug-in is called through its bundle's class
 * loader.
 */
final class Equinox {

	static final String PLUGIN = "com.st.stm32cube.ide.mcu.externaltools";
	static final String PACKAGE = PLUGIN + ".";

	final Path work;
	final BundleContext context;

	/** Starts Equinox with the given framework properties and the bundles contributor, sdk and broken. */
	Equinox(Map<String, String> properties) throws Exception {
		work = Files.createTempDirectory(Path.of("target"), "equinox").toRealPath();
		Map<String, String> props = new HashMap<>(properties);
		props.put("osgi.configuration.area", work.resolve("configuration").toString());
		props.put("osgi.instance.area", work.resolve("workspace").toString());
		props.put("osgi.logfile", Files.createDirectories(log().getParent()).resolve(".log").toString());
		props.put("osgi.noShutdown", "true");
		props.put("eclipse.ignoreApp", "true");
		EclipseStarter.setInitialProperties(props);
		context = EclipseStarter.startup(new String[0], null);

		List<Bundle> bundles = new ArrayList<>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (entry.matches(".*/(org/eclipse/platform|org/osgi|commons-compress)/.*\\.jar")
					&& !entry.contains("/org.eclipse.osgi/")) {
				bundles.add(install(Path.of(entry)));
			}
		}
		bundles.add(install(Path.of("target/classes")));
		for (String name : List.of("contributor", "sdk", "broken")) {
			bundles.add(install(copy(name)));
		}
		resolve(bundles);
		for (Bundle b : bundles) {
			if (b.getHeaders().get("Fragment-Host") == null) {
				b.start(Bundle.START_ACTIVATION_POLICY);
			}
		}
	}

	void shutdown() throws Exception {
		EclipseStarter.shutdown();
	}

	/** Installs and resolves the test bundle of that name while Equinox runs. */
	Bundle installTestBundle(String name) throws Exception {
		Bundle b = install(copy(name));
		resolve(List.of(b));
		return b;
	}

	/** The copy of a test bundle: its files, the contributor classes and an empty tools folder when none. */
	Path bundleDir(String name) {
		return work.resolve(name);
	}

	private Path copy(String name) throws Exception {
		Path source = Path.of("src/test/bundles", name);
		Path classes = Path.of("target/test-classes");
		Path target = bundleDir(name);
		try (Stream<Path> files = Stream.concat(Files.walk(source),
				Files.walk(classes.resolve(PACKAGE.replace('.', '/') + "tests/contributor")))) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path to = target.resolve((file.startsWith(source) ? source : classes).relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(to);
				} else {
					Files.copy(file, to);
				}
			}
		}
		Files.createDirectories(target.resolve("tools"));
		return target;
	}

	private Bundle install(Path path) throws Exception {
		return context.installBundle("reference:file:" + path.toAbsolutePath());
	}

	private void resolve(List<Bundle> bundles) {
		context.getBundle(0).adapt(FrameworkWiring.class).resolveBundles(bundles);
	}

	Bundle bundle(String symbolicName) {
		return Stream.of(context.getBundles()).filter(b -> symbolicName.equals(b.getSymbolicName())).findFirst()
				.orElseThrow();
	}

	/** Calls a static method of a plug-in class, named relative to the plug-in's package. */
	Object call(String className, String method, Object... args) throws Exception {
		return invoke(null, bundle(PLUGIN).loadClass(PACKAGE + className), method, args);
	}

	/** Calls a method of a type, found by its name and number of arguments. */
	static Object invoke(Object target, Class<?> type, String method, Object... args) throws Exception {
		for (Method m : type.getMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				try {
					return m.invoke(target, args);
				} catch (InvocationTargetException e) {
					throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
				}
			}
		}
		throw new NoSuchMethodException(type.getName() + "." + method);
	}

	/** Substitutes the variables of a text with Eclipse's string variable manager. */
	String substitute(String text) throws Exception {
		Bundle variables = bundle("org.eclipse.core.variables");
		Object plugin = invoke(null, variables.loadClass("org.eclipse.core.variables.VariablesPlugin"), "getDefault");
		Object manager = invoke(plugin, plugin.getClass(), "getStringVariableManager");
		return (String) invoke(manager, variables.loadClass("org.eclipse.core.variables.IStringVariableManager"),
				"performStringSubstitution", text);
	}

	/** The Eclipse log's text. */
	String logText() throws Exception {
		return Files.exists(log()) ? Files.readString(log()) : "";
	}

	/** Where the Eclipse log stands, also once the instance area is in use. */
	private Path log() {
		return work.resolve("workspace/.metadata/.log");
	}

	/** Waits up to ten seconds for a condition, such as the registry's reload after a bundle event. */
	static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}
}
