/*
 * Stand-in for MCULoggerPlugin of the maker's logger plug-in (com.st.stm32cube.common.logger),
 * which can't be had. It holds only the members that this plug-in calls and is built into this
 * plug-in's bundle: errors go to the Eclipse log under the given plug-in id, debug messages to
 * the console when debugging is on and their debug option is set.
 */
package com.st.stm32cube.common.logger;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public final class MCULoggerPlugin {

	private MCULoggerPlugin() {}

	public static void logException(String pluginId, Throwable e) {
		ILog.of(MCULoggerPlugin.class).log(new Status(IStatus.ERROR, pluginId, e.getMessage(), e));
	}

	public static void logErrorMessage(String pluginId, String message) {
		ILog.of(MCULoggerPlugin.class).log(new Status(IStatus.ERROR, pluginId, message));
	}

	public static void debugLog(String pluginId, boolean debugging, String option, String message) {
		if (debugging && Boolean.parseBoolean(Platform.getDebugOption(option))) {
			System.out.println("[" + pluginId + "] " + message); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
