package com.briravik.android.gradle;

import org.gradle.api.logging.LogLevel;

/**
 * The "heap { }" extension: overrideOsCheck lets the preflight check pass on other operating
 * systems than macOS and Linux, and gradlePluginLogLevel sets the log level of the instrumentation.
 */
public class HeapPluginExtension {
  private boolean overrideOsCheck = false;
  private LogLevel gradlePluginLogLevel = null;

  public boolean getOverrideOsCheck() {
    return overrideOsCheck;
  }

  public void setOverrideOsCheck(final boolean overrideOsCheck) {
    this.overrideOsCheck = overrideOsCheck;
  }

  public LogLevel getGradlePluginLogLevel() {
    return gradlePluginLogLevel;
  }

  public void setGradlePluginLogLevel(final LogLevel gradlePluginLogLevel) {
    this.gradlePluginLogLevel = gradlePluginLogLevel;
  }
}
