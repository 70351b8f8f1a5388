package com.st.stm32cube.ide.mcu.externaltools;

import java.util.Collection;

/**
 * A common interface
 */
public interface IMCUExternalToolInjecter {

	/**
	 * Gets the collection of tools injected by this {@link IMCUExternalToolInjecter}. Never returns null.
	 */
	public Collection<IMCUExternalTool> getTools();

}
