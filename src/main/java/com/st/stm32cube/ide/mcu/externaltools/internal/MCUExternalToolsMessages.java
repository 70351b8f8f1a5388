/*
 * Loads the translatable message strings: the static initializer has NLS.initializeMessages fill
 * each public static field from the same-named key in the bundle named by BUNDLE_NAME.
 */
package com.st.stm32cube.ide.mcu.externaltools.internal;

import org.eclipse.osgi.util.NLS;

/**
 * NLS messages
 *
 */
@SuppressWarnings("javadoc")
public class MCUExternalToolsMessages extends NLS {

  private static final String BUNDLE_NAME = "com.st.stm32cube.ide.mcu.externaltools.internal.MCUExternalToolsMessages"; //$NON-NLS-1$
  public static String installingTool;
  public static String initGccToolchain;
  public static String initOpenSdk;
  public static String installationLog;
  public static String logError;
  public static String logAutoClose;

  static {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, MCUExternalToolsMessages.class);
  }

  /**
   * Keeps other classes from creating instances, since every member is static.
   */
  private MCUExternalToolsMessages() {}
}
