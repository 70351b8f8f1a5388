package com.st.stm32cube.ide.mcu.externaltools;

import com.st.stm32cube.common.logger.MCULoggerPlugin;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.OperationCanceledException;

/**
 * This Implementation for unix (non win32) Local Environment Resolver
 *
 */
abstract public class MCUUnixLocalEnvResolver extends MCULocalEnvResolver {

	/**
	 * The library preload variable name: {@value #LD_LIBRARY_PATH}
	 */
	protected static final String LD_LIBRARY_PATH     = "LD_LIBRARY_PATH";     //$NON-NLS-1$

	/**
	 * The HOME environment variable name: {@value #HOME}
	 */
	protected static final String HOME           = "HOME";           //$NON-NLS-1$


	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, String> getGdbServerEnvironment() {

		/** Set the libraries path needed by gdb */
		String systemLdEnv = System.getenv(LD_LIBRARY_PATH);

		// Every failure is logged and turned into an empty map, so callers never get an exception.
		try {
			String location = MCUExternalToolsPlugin.getGdbServerLocation(getToolIdentifer());
			if (location != null) {
				File binDir     = new File(location);
				// The lib folder is a sibling of the location. For example, "/t/bin" gives
				// "/t/lib".
				File libDir     = new File(binDir.getParentFile(), "lib"); //$NON-NLS-1$
				if (libDir.isDirectory()) {

					Map<String, String> env = new HashMap<String, String>(1);
					if ((systemLdEnv == null) || systemLdEnv.isEmpty()) {
						env.put(LD_LIBRARY_PATH, libDir.getAbsolutePath());
					} else {
						// The system entries come first and the tool's lib is appended after a
						// colon.
						env.put(LD_LIBRARY_PATH, systemLdEnv + ":" + libDir.getAbsolutePath());  //$NON-NLS-1$
					}
					return env;
				}
			}
		} catch (OperationCanceledException | IllegalArgumentException | InterruptedException | URISyntaxException | IOException e) {
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
		}
		// Reached when the location is null, the lib folder is missing, or a failure occurred.
		return Collections.emptyMap();
	}
}
