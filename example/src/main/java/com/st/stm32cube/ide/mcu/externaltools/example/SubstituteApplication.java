package com.st.stm32cube.ide.mcu.externaltools.example;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkUtil;

/**
 * A headless application that substitutes the variables of each command-line argument with Eclipse's
 * string variable manager, as the IDE does for a tool's command line, and prints the argument and its
 * result, or the error's message. Then it stops Equinox.
 */
public class SubstituteApplication implements IApplication {

	@Override
	public Object start(IApplicationContext context) {
		IStringVariableManager manager = VariablesPlugin.getDefault().getStringVariableManager();
		for (String argument : (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS)) {
			try {
				System.out.println(argument + " -> " + manager.performStringSubstitution(argument));
			} catch (CoreException e) {
				System.out.println(argument + " -> error: " + e.getMessage());
			}
		}
		// org.eclipse.osgi's launcher keeps Equinox running once the application returns: stop it when
		// the thread that runs this application has ended.
		Thread application = Thread.currentThread();
		Bundle equinox = FrameworkUtil.getBundle(getClass()).getBundleContext().getBundle(0);
		new Thread(() -> {
			try {
				application.join();
				equinox.stop();
			} catch (InterruptedException | BundleException e) {
				e.printStackTrace();
			}
		}).start();
		return IApplication.EXIT_OK;
	}

	@Override
	public void stop() {
		// Nothing runs after start returns.
	}
}
