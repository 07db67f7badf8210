/*
 * Unit tests for the specs generator, each working in a temporary folder. One compares the exact
 * output text for a small resource tree, and the other expects a write error to become a
 * HeapGradleException.
 */
package com.briravik.android.gradle;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstrumentationSpecsGeneratorTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static String entry(final String handler) {
    return "xml_on_click_handler {\n  method: \"" + handler + "\"\n  params: \"android.view.View\"\n}\n";
  }

  @Test
  public void writesBaseSpecsThenEachOnClickHandlerOnceInOrder() throws Exception {
    final File res = tmp.newFolder("res");
    final File layouts = new File(res, "layout");
    layouts.mkdir();
    // a.xml holds three handlers: zoom, back written with spaces around the equals sign, and a
    // data-binding expression that must not match.
    Files.write(new File(layouts, "a.xml").toPath(), ("<LinearLayout>\n"
        + "<Button android:onClick=\"zoom\" />\n<Button android:onClick = \"back\" />\n"
        + "<Button android:onClick=\"@{() -> model.go()}\" /></LinearLayout>")
        .getBytes(StandardCharsets.UTF_8));
    // zoom appears again here and must still be written only once.
    Files.write(new File(layouts, "b.xml").toPath(),
        "<Button android:onClick=\"zoom\" />".getBytes(StandardCharsets.UTF_8));
    // A .txt file is never read, so ignored must not appear in the output.
    Files.write(new File(res, "notes.txt").toPath(),
        "android:onClick=\"ignored\"".getBytes(StandardCharsets.UTF_8));

    final InstrumentationSpecsGenerator generator = new InstrumentationSpecsGenerator("base {\n}\n");
    generator.addInput(res);
    // A directory that does not exist must be skipped without an error.
    generator.addInput(new File(tmp.getRoot(), "missing"));
    generator.setOutputFile(tmp.getRoot().toPath().resolve("specs.pbtxt"));
    generator.generate();

    // The expected output is the base specs, then back before zoom in name order, even though zoom
    // comes first in a.xml.
    assertEquals("base {\n}\n" + entry("back") + entry("zoom"),
        new String(Files.readAllBytes(generator.getOutputFile().toPath()), StandardCharsets.UTF_8));
  }

  @Test(expected = HeapGradleException.class)
  public void unwritableOutputFailsTheBuild() {
    final InstrumentationSpecsGenerator generator = new InstrumentationSpecsGenerator("");
    // None of the parent folders exist, so Files.write fails and the generator must turn that into
    // a HeapGradleException.
    generator.setOutputFile(tmp.getRoot().toPath().resolve("no/such/dir/specs.pbtxt"));
    generator.generate();
  }
}
