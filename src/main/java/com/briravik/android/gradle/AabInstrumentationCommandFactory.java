package com.briravik.android.gradle;

import com.android.build.gradle.api.ApplicationVariant;
import com.android.builder.model.SigningConfig;

import java.io.File;

import org.gradle.api.Task;

/**
 * Supplies the app-bundle-specific parts of an instrumentation command: the ".aab" extension, the
 * shell script name, the bundle that the task wrote and the jarsigner arguments. The redex Python
 * sources are extracted as for an APK.
 */
public class AabInstrumentationCommandFactory extends ApkInstrumentationCommandFactory {
  private static final String EXTENSION = ".aab";
  private static final String INSTRUMENTATION_SHELL_SCRIPT = "instrument_aab.sh";

  @Override
  protected String getExtension() {
    return EXTENSION;
  }

  @Override
  protected String getInstrumentorShellScriptName() {
    return INSTRUMENTATION_SHELL_SCRIPT;
  }

  @Override
  protected File getOutputFile(final ApplicationVariant variant, final Task task) {
    for (File output : task.getOutputs().getFiles()) {
      if (output.getName().endsWith(EXTENSION)) {
        return output;
      }
    }
    throw new HeapGradleException("No " + EXTENSION + " output for " + task.getName());
  }

  @Override
  protected void addSigningConfig(final SigningConfig signingConfig,
      final InstrumentationCommand command) {
    // The options come first and the key alias last, as jarsigner takes them after the bundle.
    command.addCmdArg("-keystore");
    command.addCmdArg(signingConfig.getStoreFile().getAbsolutePath());
    command.addCmdArg("-storetype");
    command.addCmdArg(signingConfig.getStoreType());
    command.addCmdArg("-storepass");
    command.addCmdArg(signingConfig.getStorePassword());
    command.addCmdArg("-keypass");
    command.addCmdArg(signingConfig.getKeyPassword());
    command.addCmdArg(signingConfig.getKeyAlias());
  }
}
