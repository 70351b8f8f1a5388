package com.st.stm32cube.ide.mcu.externaltools;

/**
 * extend this to add more environment resolver
 */
abstract public class MCUExternalEnvResolver {

	/**
	 * Gets the path according to this resolver
	 */
	abstract public String getPath();

}
