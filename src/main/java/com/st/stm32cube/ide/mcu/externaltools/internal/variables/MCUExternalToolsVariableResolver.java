package com.st.stm32cube.ide.mcu.externaltools.internal.variables;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.mcu.externaltools.IMCUToolsConstants;
import com.st.stm32cube.ide.mcu.externaltools.MCUExternalToolsPlugin;

import java.io.IOException;
import java.net.URISyntaxException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.variables.IDynamicVariable;
import org.eclipse.core.variables.IDynamicVariableResolver;

/**
 * Variable resolver to provide stm32cubeide_make_path, stm32cubeide_ninja_path, stm32cubeide_cmake_path
 * and stlink_server_path variables.
 * 
 * <br>
 * stm32cubeide_make_path: allows referencing make.
 * <br>
 * stm32cubeide_ninja_path: allows referencing ninja.
 * <br>
 * stm32cubeide_cmake_path: allows referencing cmake.
 * <br>
 * stlink_server_path: allows referencing st-link server.
 */
public class MCUExternalToolsVariableResolver implements IDynamicVariableResolver {

    /**
     * Tries to resolve the specified variable.
     * 
     * @param variable
     *            the variable to resolve a value for
     * @param argument
     *            any argument text specified in the variable reference by the user or <code>null</code> if none
     * @return a value for the given variable or <code>null</code> if a valid value for the variable could not be
     *         resolved
     * @exception CoreException
     *                if unable to resolve a value
     */
    @Override
    public String resolveValue(final IDynamicVariable variable, final String argument) throws CoreException {
	// Names are matched exactly and the argument is ignored. An unknown name returns null.
	// Resolution failures are logged and also return null, so this method never throws
	// CoreException itself.
	try {
	    String name = variable.getName();
	    if (IMCUToolsConstants.VAR_MAKE.equals(name))
		return MCUExternalToolsPlugin.getMakeLocation();
	    if (IMCUToolsConstants.VAR_STLINKSERVER.equals(name))
		return MCUExternalToolsPlugin.getSTLinkServerLocation();
	    if (IMCUToolsConstants.VAR_NINJA.equals(name))
		return MCUExternalToolsPlugin.getNinjaLocation();
	    if (IMCUToolsConstants.VAR_CMAKE.equals(name))
		return MCUExternalToolsPlugin.getCMakeLocation();
	} catch (URISyntaxException e) {
	    MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
	} catch (IOException e) {
	    MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
	} catch (OperationCanceledException e) {
	    MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
	} catch (InterruptedException e) {
	    Thread.currentThread().interrupt();
	    MCULoggerPlugin.logException(MCUExternalToolsPlugin.getUniqueIdentifier(), e);
	}
	return null;
    }
}
