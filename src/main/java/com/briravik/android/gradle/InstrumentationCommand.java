package com.briravik.android.gradle;

import com.android.build.gradle.api.ApplicationVariant;
import com.android.builder.model.SigningConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.gradle.api.Task;
import org.gradle.api.logging.LogLevel;
import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;

/**
 * An instrumentor shell script with its arguments and environment, run as a child process whose
 * output goes to the build's log.
 */
public class InstrumentationCommand {
  private static final Logger LOGGER = Logging.getLogger(InstrumentationCommand.class);
  private final List<String> cmdArgs = new ArrayList<>();
  private final Map<String, String> envVars = new HashMap<>();

  public InstrumentationCommand(final String executable) {
    cmdArgs.add(executable);
  }

  public void addCmdArg(final String arg) {
    cmdArgs.add(arg);
  }

  public void setEnvVar(final String name, final String value) {
    envVars.put(name, value);
  }

  /**
   * Runs the command and waits for it. A non-zero exit status fails the build.
   */
  public void run() {
    final ProcessBuilder builder = new ProcessBuilder(cmdArgs).redirectErrorStream(true);
    builder.environment().putAll(envVars);
    try {
      final Process process = builder.start();
      try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
        String line;
        while ((line = br.readLine()) != null) {
          LOGGER.lifecycle(line);
        }
      }
      final int exitCode = process.waitFor();
      if (exitCode != 0) {
        throw new HeapGradleException(cmdArgs.get(0) + " failed with exit code " + exitCode);
      }
    } catch (IOException | InterruptedException e) {
      throw new HeapGradleException("Could not run " + cmdArgs.get(0), e);
    }
  }

  /**
   * Makes the command that instruments a package task's output: the instrumentor shell script with
   * the file to instrument, the file it writes, the specs, the build tools, the log level and the
   * signing arguments. Subclasses supply what differs between package formats.
   */
  public abstract static class Factory {
    protected abstract String getExtension();

    protected abstract String getInstrumentorShellScriptName();

    protected abstract File getOutputFile(ApplicationVariant variant, Task task);

    protected abstract void addSigningConfig(SigningConfig signingConfig, InstrumentationCommand command);

    public InstrumentationCommand createCommand(final ApplicationVariant variant, final Task task,
        final File instrumentationSpecs, final Path buildToolsDir, final LogLevel logLevel) {
      final Path tmpDir = task.getTemporaryDir().toPath();
      final Path script = tmpDir.resolve(getInstrumentorShellScriptName());
      try {
        extractResource("/" + getInstrumentorShellScriptName(), script);
      } catch (IOException e) {
        throw new HeapGradleException("Could not extract " + getInstrumentorShellScriptName(), e);
      }
      ensureExecutable(script);
      final InstrumentationCommand command = new InstrumentationCommand(script.toString());
      command.addCmdArg(getOutputFile(variant, task).getAbsolutePath());
      command.addCmdArg(tmpDir.resolve("instrumented" + getExtension()).toString());
      command.addCmdArg(instrumentationSpecs.getAbsolutePath());
      command.addCmdArg(buildToolsDir.toString());
      command.addCmdArg(logLevel.toString());
      if (variant.getSigningConfig() != null) {
        addSigningConfig(variant.getSigningConfig(), command);
      }
      return command;
    }

    /**
     * Copies a resource of the plugin jar to a file, making its folders.
     */
    protected void extractResource(final String resource, final Path target) throws IOException {
      try (InputStream in = getClass().getResourceAsStream(resource)) {
        if (in == null) {
          throw new IOException("Missing resource " + resource);
        }
        Files.createDirectories(target.getParent());
        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
      }
    }

    protected void ensureExecutable(final Path path) {
      if (!path.toFile().setExecutable(true)) {
        throw new HeapGradleException("Could not make " + path + " executable");
      }
    }
  }
}
