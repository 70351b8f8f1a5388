/*
 * Supplies a compiler built from a system property each time getTools is called, so tests make the
 * tool appear and vanish without reloading any bundle.
 */
package com.st.stm32cube.ide.mcu.externaltools.tests.contributor;

import com.st.stm32cube.ide.mcu.externaltools.IMCUExternalTool;
import com.st.stm32cube.ide.mcu.externaltools.IMCUExternalToolInjecter;

import java.util.Collection;
import java.util.List;

/** Injects the compiler "injected" while the system property of that name holds its location. */
public class CompilerInjecter implements IMCUExternalToolInjecter {

	public static final String ID = "injected";

	@Override
	public Collection<IMCUExternalTool> getTools() {
		String location = System.getProperty(ID);
		// With the property unset, the result is an empty list, not null.
		if (location == null) {
			return List.of();
		}
		// The location is captured at the call, so a later change of the property needs a new
		// getTools call.
		return List.of(new IMCUExternalTool() {
			public String getTool() { return "Tool_Compiler"; }
			public String getIdentifier() { return ID; }
			public String getLocation() { return location; }
			public String getBundleId() { return "test.contributor"; }
		});
	}
}
