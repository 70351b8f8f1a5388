package com.st.stm32cube.ide.mcu.externaltools;

import java.io.File;

/**
 * A common interface to external tools installers used by the STM32Cube eclipse plugins
 *
 */
public interface IMCUExternalToolInstaller {

	/**
	 *
	 * @param sourceLocation - File where to find the source of the installation
	 * @param destinationLocation - File where to install tool
	 * @param tool - the tool being installed.
	 * @param args - arguments
	 * @throws IllegalArgumentException
	 *             if source location doesn't lead to a folder or a file,
	 *             destination location is not a folder, or an expected library
	 *             location can't be find
	 */
	public void install(final File sourceLocation, final File destinationLocation, String tool, String[] args)
			throws IllegalArgumentException;
}
