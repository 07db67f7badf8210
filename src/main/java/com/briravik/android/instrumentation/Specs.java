package com.briravik.android.instrumentation;

/**
 * The base instrumentation specs in protobuf text format: the Android callbacks that get
 * instrumented.
 */
public final class Specs {
  public static final String SPECS = ""
      + "callback {\n"
      + "  class: \"android.view.View$OnClickListener\"\n"
      + "  method: \"onClick\"\n"
      + "  params: \"android.view.View\"\n"
      + "}\n";

  private Specs() {
  }
}
