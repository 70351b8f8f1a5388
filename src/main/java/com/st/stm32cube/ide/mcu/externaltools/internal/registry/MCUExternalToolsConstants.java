/*
 * Names shared by the external-tools registry: the extension point it reads, the element names
 * that mark each kind of tool entry, the local environment and installer entries, tool directory
 * names, archive and script suffixes, and the job family and logger names.
 */
package com.st.stm32cube.ide.mcu.externaltools.internal.registry;

public abstract class MCUExternalToolsConstants {
	static final String EXTENSION_POINT_PROVIDER = "com.st.stm32cube.ide.mcu.externaltools.tools";

	public static final String EXTENSION_TOOL_COMPILER						= "Tool_Compiler";
	public static final String EXTENSION_TOOL_OPENSTLINUX_SDK				= "Tool_OpenSTLinux_SDK";
	public static final String EXTENSION_TOOL_GDBSERVER						= "Tool_GdbServer";
	public static final String EXTENSION_TOOL_CUBEPROGRAMMER				= "Tool_CubeProgrammer";
	public static final String EXTENSION_TOOL_TRUSTEDPACKAGECREATOR			= "Tool_TrustedPackageCreator";
	public static final String EXTENSION_TOOL_FLASHER						= "Tool_Flasher";
	public static final String EXTENSION_TOOL_MAKE							= "Tool_Make";
	public static final String EXTENSION_TOOL_CMAKE							= "Tool_CMake";
	public static final String EXTENSION_TOOL_NINJA							= "Tool_Ninja";

	public static final String EXTENSION_TOOL_STLINKSERVER					= "Tool_STLinkServer";
	public static final String EXTENSION_TOOL_STARMCLANG					= "Tool_STArmClang";
	public static final String EXTENSION_TOOL_INJECTER						= "Tool_Injecter";
	/**
	 * Each Tool_ constant above starts with this prefix, Tool_Injecter too, so the registry must
	 * test for injecters before this prefix or they would load as plain tools.
	 */
	static final String EXTENSION_TOOL_PREFIX								= "Tool_";

	static final String EXTENSION_LOCAL_ENV	= "Local_Env";
	static final String EXTENSION_LOCAL_INSTALLER = "Local_Installer";

	static final String TOOLS_DIR = "tools";
	static final String TOOL_OPENSDK_DIR = "opensdk";
	static final String TOOL_GDBSERVER_DIR = "gdbserver";
	static final String TOOL_FLASHER_DIR = "flasher";

	/**
	 * The backslash before the dollar sign is the form a regular expression needs to match the
	 * literal text that follows it.
	 */
	public static final String VAR_INTERNAL_DIR = "\\$INTERNAL_DIR";

	public static final String ARCHIVE_TYPE_TAR_BZ2 = ".tar.bz2";
	public static final String ARCHIVE_TYPE_ZIP = ".zip";
	public static final String SCRIPT_TYPE = ".sh";

	public static final String JOB_FAMILY = "ExternalToolsInstallation";
	public static final String LOGGER_ID = "ExternalTools Console";
	
}
