package com.st.stm32cube.ide.mcu.externaltools.internal.core;

import com.st.stm32cube.ide.mcu.externaltools.IMCUExternalToolInstaller;
import com.st.stm32cube.ide.mcu.externaltools.internal.registry.MCUExternalToolsRegistry;

/**
 * Gives the installer of packed tools: the one contributed through a Local_Installer element when
 * the registry holds one, else the plug-in's own.
 */
public final class MCUExternalToolsInstallerFactory {

	private MCUExternalToolsInstallerFactory() {}

	/**
	 * @return the installer to use. NEVER NULL !
	 */
	public static IMCUExternalToolInstaller createExternalToolInstaller() {
		IMCUExternalToolInstaller contributed = MCUExternalToolsRegistry.getInstance().getExternalToolInstaller();
		return contributed != null ? contributed : new MCUExternalToolsInstaller();
	}
}
