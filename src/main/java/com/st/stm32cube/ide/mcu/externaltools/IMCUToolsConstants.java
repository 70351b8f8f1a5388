package com.st.stm32cube.ide.mcu.externaltools;

import org.eclipse.core.runtime.Platform;

/**
 * A common interface to all MCU Tools
 */
@SuppressWarnings("javadoc")
public interface IMCUToolsConstants {

	/**
	 * OS executable extension.
	 * Currently ".exe" on win32, "" on other platforms
	 */
	public static final String OS_EXE_EXT = Platform.getOS().equals(Platform.OS_WIN32) ? ".exe" : ""; //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * The tools directory path in This plugin: {@value #TOOLS_DIRECTORY}
	 */
	public static final String TOOLS_DIRECTORY = "tools";                                  //$NON-NLS-1$

	/**
	 * The make variable name: {@value #VAR_MAKE}
	 */
	public static final String VAR_MAKE        = "stm32cubeide_make_path";                 //$NON-NLS-1$

	/**
	 * The STLink server variable name: {@value #VAR_STLINKSERVER}
	 */
	public static final String VAR_STLINKSERVER= "stlink_server_path";                     //$NON-NLS-1$

	/**
	 * The Ninja tools variable name: {@value #VAR_NINJA}
	 */
	public static final String VAR_NINJA       = "stm32cubeide_ninja_path";                //$NON-NLS-1$

	/**
	 * The CMake tools variable name: {@value #VAR_CMAKE}
	 */
	public static final String VAR_CMAKE       = "stm32cubeide_cmake_path";                //$NON-NLS-1$


}
