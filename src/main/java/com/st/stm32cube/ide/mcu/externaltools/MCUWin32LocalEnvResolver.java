package com.st.stm32cube.ide.mcu.externaltools;

import java.util.Collections;
import java.util.Map;

/**
 * This implementation for win32 Local Environment Resolver
 *
 */
abstract public class MCUWin32LocalEnvResolver extends MCULocalEnvResolver {


	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, String> getGdbServerEnvironment() {
		// No extra variables are added. The map is immutable.
		return Collections.emptyMap();
	}

}
