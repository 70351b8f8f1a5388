package com.st.stm32cube.ide.mcu.externaltools.tests.contributor;

import com.st.stm32cube.ide.mcu.externaltools.MCUExternalEnvResolver;

/** The ST Arm Clang tool's own path resolver. */
public class ArmClangResolver extends MCUExternalEnvResolver {

	public static final String PATH = "/opt/st/armclang";

	@Override
	public String getPath() {
		return PATH;
	}
}
