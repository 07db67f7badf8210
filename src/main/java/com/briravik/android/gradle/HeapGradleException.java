package com.briravik.android.gradle;

import org.gradle.api.GradleException;

/**
 * Fails the build with a message about the Heap plugin.
 */
public class HeapGradleException extends GradleException {
  public HeapGradleException(final String message) {
    super(message);
  }

  public HeapGradleException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
