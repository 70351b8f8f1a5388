package com.st.stm32cube.ide.mcu.externaltools;

/**
 * A common interface to external tools used by the STM32Cube eclipse plugins
 *
 */
public interface IMCUExternalTool {

	/**
	 * get the name of the external tool to use
	 */
	public String getTool();

	/**
	 * The tool identifier
	 */
	public String getIdentifier();

	/**
	 * Where to install the tool
	 */
	public String getLocation();

	/**
	 * the bundle within which this external tool is provided
	 */
	public String getBundleId();
}
