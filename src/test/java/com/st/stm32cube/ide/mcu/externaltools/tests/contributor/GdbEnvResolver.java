/*
 * Binds a Unix local environment resolver to the GDB server gdb.folder by returning that
 * identifier both as its tool's and as its own.
 */
package com.st.stm32cube.ide.mcu.externaltools.tests.contributor;

import com.st.stm32cube.ide.mcu.externaltools.MCUUnixLocalEnvResolver;

/** The environment of the GDB server "gdb.folder". */
public class GdbEnvResolver extends MCUUnixLocalEnvResolver {

	@Override
	public String getToolIdentifer() {
		return "gdb.folder";
	}

	@Override
	public String getResolverIdentifier() {
		return "gdb.folder";
	}
}
