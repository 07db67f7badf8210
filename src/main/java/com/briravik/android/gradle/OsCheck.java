package com.briravik.android.gradle;

import java.util.Locale;

/**
 * Tells the operating system that runs the build.
 */
public final class OsCheck {
  private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

  private OsCheck() {
  }

  public static boolean isMac() {
    return OS_NAME.startsWith("mac");
  }

  public static boolean isLinux() {
    return OS_NAME.startsWith("linux");
  }
}
