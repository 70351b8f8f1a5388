package com.st.stm32cube.ide.mcu.externaltools;

import java.util.Map;

/**
 * extend this to add more environment provider to be used by the getGdbServerEnvironment Method of
 * MCUExternalToolsPlugin
 */
abstract public class MCULocalEnvResolver {

	/**
	 * This method returns the extra resolver of the getGdbServerEnvironment method of
	 * MCUExternalToolsPlugin
	 *
	 * @return the extra GDB server environment
	 *
	 * @see MCUExternalToolsPlugin#getGdbServerEnvironment(String)
	 */
	abstract public Map<String, String> getGdbServerEnvironment();

	/**
	 * gets the tool identifier managed by this resolver
	 */
	abstract public String getToolIdentifer();

	/**
	 * gets the resolver identifier
	 */
	abstract public String getResolverIdentifier();
}
