/*
 * Supplies the APK-specific parts of an instrumentation command to the shared
 * InstrumentationCommand.Factory: the ".apk" extension, the instrument_apk.sh script name, the
 * variant's output file and the signing flags. createCommand first builds the base command through
 * the superclass. It then extracts the redex Python sources named in a classpath list into the
 * task's temporary directory and points REDEX_PY at the extracted redex.py.
 */
package com.briravik.android.gradle;

import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.api.BaseVariant;
import com.android.build.gradle.api.BaseVariantOutput;
import com.android.builder.model.SigningConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Path;

import org.gradle.api.Task;
import org.gradle.api.logging.LogLevel;

public class ApkInstrumentationCommandFactory extends InstrumentationCommand.Factory {
  private static final String EXTENSION = ".apk";
  private static final String INSTRUMENTATION_SHELL_SCRIPT = "instrument_apk.sh";

  @Override
  protected String getExtension() {
    return EXTENSION;
  }

  @Override
  protected String getInstrumentorShellScriptName() {
    return INSTRUMENTATION_SHELL_SCRIPT;
  }

  /**
   * Returns the output file of the first output of a BaseVariant. getOutputs()
   * is looked up on BaseVariant by reflection and each of its outputs provides
   * a getOutputFile() method.
   */
  @Override
  protected File getOutputFile(final ApplicationVariant variant, final Task ignore) {
    Iterable<BaseVariantOutput> outputs;
    try {
      // getOutputs is looked up on BaseVariant and invoked on the variant; reflection failures and
      // a non-Iterable result are both wrapped in HeapGradleException.
      final Method getOutputs = BaseVariant.class.getDeclaredMethod("getOutputs");
      outputs = (Iterable<BaseVariantOutput>) getOutputs.invoke(variant);
    } catch (ReflectiveOperationException | ClassCastException e) {
      throw new HeapGradleException("Failed to get output APK of " + variant.getName(), e);
    }
    // Only the first output is used; an empty iterable makes next() throw NoSuchElementException,
    // while the check below covers only a null file.
    final File output = outputs.iterator().next().getOutputFile();
    if (output == null) {
      throw new HeapGradleException("Empty outputs for " + variant.getName());
    }
    return output;
  }

  @Override
  protected void addSigningConfig(final SigningConfig signingConfig,
      final InstrumentationCommand command) {
    // Flags are added in flag/value pairs, with both passwords passed as "pass:" followed by the
    // password.
    command.addCmdArg("--ks-key-alias");
    command.addCmdArg(signingConfig.getKeyAlias());
    command.addCmdArg("--key-pass");
    command.addCmdArg("pass:" + signingConfig.getKeyPassword());
    command.addCmdArg("--ks");
    command.addCmdArg(signingConfig.getStoreFile().getAbsolutePath());
    command.addCmdArg("--ks-pass");
    command.addCmdArg("pass:" + signingConfig.getStorePassword());
    command.addCmdArg("--ks-type");
    command.addCmdArg(signingConfig.getStoreType());
  }

  private String bazelLabelToResourcePath(String label) {
    // Strip any repository component
    int slashslash = label.indexOf("//");
    label = label.substring(slashslash + 2 /* "//" */);
    String pkg = label.substring(0, label.indexOf(':'));
    String file = label.substring(label.indexOf(':') + 1);
    return pkg.isEmpty() ? file : pkg + '/' + file;
  }

  @Override
  public InstrumentationCommand createCommand(final ApplicationVariant variant, final Task task,
      final File instrumentationSpecs, final Path buildToolsDir, final LogLevel logLevel) {
    InstrumentationCommand command = super.createCommand(variant, task, instrumentationSpecs, buildToolsDir, logLevel);
    // Extract the redex Python sources into the task's temporary directory
    // and pass the location of redex.py to the command.
    File tmpDir = task.getTemporaryDir();
    try (BufferedReader br = new BufferedReader(
          new InputStreamReader(getClass().getResourceAsStream("/tracker/android/redex-py-srcs-list")))) {
      String line;
      while ((line = br.readLine()) != null) {
        String resource = bazelLabelToResourcePath(line);
        // Each resource keeps its relative path under tmpDir, so the package layout of the labels
        // is rebuilt there.
        extractResource("/" + resource, tmpDir.toPath().resolve(resource));
      }
    } catch (IOException e) {
      throw new HeapGradleException("Could not extract redex Python resources", e);
    }
    // redex.py is expected at the top of tmpDir, which a root-package label such as "//:redex.py"
    // produces.
    Path redexPy = tmpDir.toPath().resolve("redex.py");
    ensureExecutable(redexPy);
    command.setEnvVar("REDEX_PY", redexPy.toString());
    return command;
  }
}
