/*
 * Each test copies the example project into a fresh temporary folder and appends lines to its
 * build script. It then runs gradle as a child process and checks the combined console output and
 * the files the build wrote. example() needs the heapPluginJar system property and a working
 * directory that contains example/. run() asserts that the exit status matches the expected
 * outcome and returns the output, so callers can check it further.
 */
package com.briravik.android.gradle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Applies the built plugin to copies of example/ and runs the real gradle command on them, as an
 * app's developer does.
 */
public class HeapPluginTest {
  /**
   * JUnit creates this folder before each test and deletes it afterwards, so the tests share no
   * files.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Copies example/ and the plugin jar, so that the copy finds the jar where example/ does. */
  private File example(final String appendToBuildScript) throws IOException {
    final Path root = tmp.getRoot().toPath();
    // The jar goes into build/libs under the same root that holds the example copy, which mirrors
    // the layout of the real project.
    final Path libs = Files.createDirectories(root.resolve("build/libs"));
    final Path jar = Paths.get(System.getProperty("heapPluginJar"));
    Files.copy(jar, libs.resolve(jar.getFileName()));
    final Path source = Paths.get("example");
    final Path target = root.resolve("example");
    // The walk visits each directory before its children, and Files.copy on a directory creates an
    // empty one. The first element is example/ itself, whose relative path is empty and resolves
    // to target, so target and every subfolder exist before any file is copied into them.
    try (Stream<Path> files = Files.walk(source)) {
      for (Path file : (Iterable<Path>) files::iterator) {
        final Path relative = source.relativize(file);
        // Path.startsWith compares whole name elements. So build/intermediates and .gradle/caches
        // are skipped, while a folder named buildSrc would still be copied.
        if (!relative.startsWith("build") && !relative.startsWith(".gradle")) {
          Files.copy(file, target.resolve(relative.toString()));
        }
      }
    }
    // The lines are appended after the example's own script. example("") therefore leaves the
    // script as it is.
    Files.write(target.resolve("build.gradle"), appendToBuildScript.getBytes(StandardCharsets.UTF_8),
        StandardOpenOption.APPEND);
    return target.toFile();
  }

  private static String run(final File dir, final boolean succeeds, final String... command)
      throws IOException, InterruptedException {
    // Merging stderr into stdout puts Gradle's error messages into the returned output, which the
    // assertions search.
    final Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
    // All output is read before waitFor. A child that fills the pipe while nobody reads it would
    // otherwise block and never exit.
    final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // The whole console log is the assertion message, so a wrong exit status shows what the build
    // printed.
    assertEquals(output, succeeds, process.waitFor() == 0);
    return output;
  }

  private static String gradle(final File dir, final boolean succeeds, final String... args)
      throws IOException, InterruptedException {
    // --no-daemon runs each build in its own JVM and leaves no Gradle daemon running after the
    // test.
    final List<String> command = new ArrayList<>(Arrays.asList("gradle", "--no-daemon"));
    command.addAll(Arrays.asList(args));
    return run(dir, succeeds, command.toArray(new String[0]));
  }

  private static String read(final File dir, final String path) throws IOException {
    return new String(Files.readAllBytes(dir.toPath().resolve(path)), StandardCharsets.UTF_8);
  }

  @Test
  public void requiresAndroidApplicationPlugin() throws Exception {
    // A bare folder with only this script, so the plugin is applied without the Android
    // application plugin.
    final File dir = tmp.newFolder();
    // The Android Gradle Plugin is on the build script's classpath but not applied.
    Files.write(dir.toPath().resolve("build.gradle"), ("buildscript {\n"
        + "  repositories { maven { url 'file:///usr/share/maven-repo' } }\n"
        + "  dependencies { classpath 'com.android.tools.build:gradle:2.2.2'; classpath files('"
        + System.getProperty("heapPluginJar") + "') }\n}\napply plugin: 'com.briravik.android'\n")
        .getBytes(StandardCharsets.UTF_8));
    // help does no work of its own, so the expected failure must come from configuring the
    // project.
    final String output = gradle(dir, false, "help");
    assertTrue(output, output.contains("Heap Gradle plugin requires android application plugin"));
  }

  @Test
  public void licenceTasksAreListedAndPrintTheirFiles() throws Exception {
    // Gradle runs the plugin from a copy in its user home, here at a path with a space.
    final String output = gradle(example(""), true, "-g", tmp.newFolder("gradle home").getPath(),
        "tasks", "heapLicense", "heapNotice", "heapRedexTxtInfo");
    assertTrue(output, output.contains("Heap tasks"));
    assertTrue(output.contains("heapLicense - Print LICENSE for Heap Android."));
    assertTrue(output.contains("heapNotice - Print NOTICE for Heap licenses."));
    assertTrue(output.contains("heapRedexTxtInfo - Print redex.txt."));
    // These lines come from the printed license and notice files, not from the task list, so they
    // show the tasks actually ran.
    assertTrue(output.contains("Copyright Briravik. All rights reserved."));
    assertTrue(output.contains("licenses/redex.txt"));
    assertTrue(output.contains("covered by its LICENSE"));
  }

  @Test
  public void extHeapDecidesWhichVariantsAreEnabled() throws Exception {
    // debug is enabled by the example; release is disabled, which a flavor's true overrides; an
    // explicit false on a flavor overrides defaultConfig's true, and no setting keeps it.
    final File dir = example("android {\n"
        + "  defaultConfig.ext.heap = [enabled: true]\n"
        + "  buildTypes.release.ext.heap = [enabled: false]\n"
        + "  productFlavors { free { ext.heap = [enabled: true] }; paid { ext.heap = [enabled: false] }; plain {} }\n"
        + "}\n");
    // The generate*ResValues tasks write a generated.xml per variant, which is enough to read the
    // flags without a full build. The paidRelease warning checked below must appear in this same
    // output.
    final String output = gradle(dir, true, "generatePaidDebugResValues",
        "generateFreeReleaseResValues", "generatePaidReleaseResValues", "generatePlainReleaseResValues",
        "packagePaidRelease");
    // Tracing the settings: the expected flag is true for every variant except paid/release, the
    // one variant where both the flavor and the build type say false. free/release is true because
    // the flavor's true wins, and paid/debug is true because debug is enabled.
    for (String variant : new String[] {"paid/debug", "free/release", "paid/release", "plain/release"}) {
      final String values = read(dir, "build/generated/res/resValues/" + variant + "/values/generated.xml");
      assertTrue(values.contains("<bool name=\"com.briravik.android.pluginApplied\">true</bool>"));
      assertTrue(values.contains(">com.briravik.android.example</string>"));
      // The variant path is the assertion message, so a failure names the variant that went wrong.
      assertEquals(variant, !variant.equals("paid/release"),
          values.contains("<bool name=\"com.briravik.android.extPropEnabled\">true</bool>"));
    }
    assertTrue(output, output.contains("Heap is not enabled for paidRelease: Heap will not capture all events"));
  }

  @Test
  public void preflightReportsDisabledVariantAndInstantRun() throws Exception {
    // The two -P properties make this run count as Instant Run. The build is still expected to
    // succeed, so both findings are only reported.
    final String output = gradle(example(""), true,
        "checkHeapRequirementsForRelease", "checkHeapRequirementsForDebug",
        "-Pandroid.optional.compilation=INSTANT_DEV", "-Pandroid.injected.build.api=23");
    assertTrue(output, output.contains("Heap is not enabled for release build variant."));
    assertTrue(output, output.contains("Instant Run detected."));
  }

  @Test
  public void minSdkVersionAbove23FailsPreflightAndSkipsInstrumentation() throws Exception {
    // An Android Gradle Plugin version that does not parse makes the minSdkVersion check run.
    final File dir = example("android.defaultConfig.minSdkVersion 24\n");
    final Path buildScript = dir.toPath().resolve("build.gradle");
    // String.replace changes nothing when the text is absent, so this relies on the example script
    // naming that exact dependency coordinate.
    Files.write(buildScript, read(dir, "build.gradle").replace("gradle:2.2.2", "gradle:debian")
        .getBytes(StandardCharsets.UTF_8));
    // The build succeeds even though preflight fails. A failed check only skips instrumentation,
    // which the absence of the instrumentor's output line then confirms.
    final String output = gradle(dir, true, "assembleDebug");
    assertTrue(output, output.contains("debug has a minimum SDK version of 24."));
    assertTrue(output.contains("Heap preflight checks failed for debug. Skipping instrumentation."));
    assertFalse(output.contains("redex (stand-in)"));
  }

  @Test
  public void assembleDebugInstrumentsAndSignsTheApk() throws Exception {
    final File dir = example("");
    String output = gradle(dir, true, "assembleDebug");
    // The log level is LIFECYCLE because the script has no heap block yet. The two specs entries
    // are consistent with the single callback in Specs plus the sayHello handler checked next.
    assertTrue(output, output.contains(
        "redex (stand-in): example-debug.apk: 1 dex files passed unchanged, 2 instrumentation specs entries, log level LIFECYCLE"));
    assertTrue(read(dir, "build/generated/heap/instrumentation_specs.pbtxt").contains("method: \"sayHello\""));
    final File apk = new File(dir, "build/outputs/apk/example-debug.apk");
    // This needs ANDROID_HOME to point at an SDK with that build-tools folder. CN=Android Debug
    // shows the APK was signed with the debug key after instrumentation.
    final String verify = run(dir, true, System.getenv("ANDROID_HOME") + "/build-tools/29.0.3/apksigner",
        "verify", "--print-certs", apk.getPath());
    assertTrue(verify, verify.contains("CN=Android Debug"));

    Files.write(dir.toPath().resolve("build.gradle"),
        "heap { gradlePluginLogLevel = LogLevel.DEBUG }\n".getBytes(StandardCharsets.UTF_8),
        StandardOpenOption.APPEND);
    // Deleting the APK keeps Gradle from treating packaging as up to date, so the second build
    // runs instrumentation again with the new log level. The assertion also fails if the APK was
    // missing.
    assertTrue(apk.delete());
    output = gradle(dir, true, "assembleDebug");
    assertTrue(output, output.contains("instrumentation specs entries, log level DEBUG"));
  }

  @Test
  public void packageDebugBundleInstrumentsAndSignsTheBundle() throws Exception {
    final File dir = example("");
    final String output = gradle(dir, true, "packageDebugBundle");
    assertTrue(output, output.contains(
        "redex (stand-in): example-debug.aab: 1 dex files passed unchanged, 2 instrumentation specs entries"));
    // The bundle is checked with jarsigner because the bundle factory passes jarsigner-style
    // signing arguments. Both the verified line and the debug certificate must appear.
    final String verify = run(dir, true, "jarsigner", "-verify", "-verbose", "-certs",
        "build/outputs/bundle/debug/example-debug.aab");
    assertTrue(verify, verify.contains("jar verified.") && verify.contains("CN=Android Debug"));
  }
}
