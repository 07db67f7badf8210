/*
 * Runs sh -c "exit 3" through InstrumentationCommand, and the nonzero status must surface as a
 * HeapGradleException.
 */
package com.briravik.android.gradle;

import org.junit.Test;

public class InstrumentationCommandTest {
  @Test(expected = HeapGradleException.class)
  public void nonZeroExitFailsTheBuild() {
    final InstrumentationCommand command = new InstrumentationCommand("sh");
    command.addCmdArg("-c");
    command.addCmdArg("exit 3");
    command.run();
  }
}
