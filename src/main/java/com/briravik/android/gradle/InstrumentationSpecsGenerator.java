/*
 * Scans each added resource directory for android:onClick handler names, then appends one spec
 * entry per name to the base specs and writes the result to the output file. Callers add inputs
 * and set the output file before calling generate(). Calling getOutputFile() before
 * setOutputFile() throws a NullPointerException because the path is still null.
 */
package com.briravik.android.gradle;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Writes the instrumentation specs: the base specs, then one entry for each handler method that an
 * android:onClick attribute names in the XML files of the resource directories, in name order.
 */
public class InstrumentationSpecsGenerator {
  /**
   * Only plain Java identifiers match, and spaces are allowed around the equals sign. For example,
   * android:onClick = "back" yields back, but a data-binding value such as "@{() -> model.go()}"
   * does not match and is skipped.
   */
  private static final Pattern ON_CLICK =
      Pattern.compile("android:onClick\\s*=\\s*\"([A-Za-z_$][A-Za-z0-9_$]*)\"");
  private final String baseSpecs;
  private final List<File> inputs = new ArrayList<>();
  private Path outputFile;

  public InstrumentationSpecsGenerator(final String baseSpecs) {
    this.baseSpecs = baseSpecs;
  }

  public void addInput(final File resDir) {
    inputs.add(resDir);
  }

  public void setOutputFile(final Path outputFile) {
    this.outputFile = outputFile;
  }

  public File getOutputFile() {
    return outputFile.toFile();
  }

  public void generate() {
    // The TreeSet drops names seen in several files and sorts them. This keeps the output
    // independent of the order in which the directory walk visits files.
    final Set<String> handlers = new TreeSet<>();
    final StringBuilder specs = new StringBuilder(baseSpecs);
    try {
      for (File input : inputs) {
        // An input directory that does not exist adds nothing and raises no error.
        if (!input.exists()) {
          continue;
        }
        // Files.walk keeps directories open until its stream is closed, so the stream is opened in
        // try-with-resources.
        try (Stream<Path> files = Files.walk(input.toPath())) {
          // The suffix test covers .xml files at any depth below the directory, and files with any
          // other suffix are never read.
          Iterator<Path> xmlFiles = files.filter(p -> p.toString().endsWith(".xml")).iterator();
          while (xmlFiles.hasNext()) {
            Matcher matcher = ON_CLICK.matcher(
                new String(Files.readAllBytes(xmlFiles.next()), StandardCharsets.UTF_8));
            while (matcher.find()) {
              handlers.add(matcher.group(1));
            }
          }
        }
      }
      for (String handler : handlers) {
        specs.append("xml_on_click_handler {\n")
            .append("  method: \"").append(handler).append("\"\n")
            .append("  params: \"android.view.View\"\n")
            .append("}\n");
      }
      // This replaces any existing file. A missing parent folder makes the write throw, and that
      // error is rethrown as the HeapGradleException below.
      Files.write(outputFile, specs.toString().getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new HeapGradleException("Could not write instrumentation specs to " + outputFile, e);
    }
  }
}
