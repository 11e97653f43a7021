/*
 * Runs IncrPack.main in a separate JVM so the working directory can be set to a temporary folder.
 * The program's two fixed folders are placed under that directory, and copied files are expected
 * directly beneath it by their path below classes.
 */
package cn.com.dalrorio.tools.incrpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts IncrPack.main in a forked JVM, in a working directory that holds its two fixed folders.
 */
public class IncrPackTest {

  /**
   * new File(work, BASE) and new File(work, ALPHA) resolve these fixed names under the working
   * directory.
   */
  private static final String BASE = "C:\\Java\\svnant-1.2.1\\svnant-1.2.1\\base\\culsite\\WEB-INF\\classes";

  private static final String ALPHA = "C:\\Java\\svnant-1.2.1\\svnant-1.2.1\\alpha\\culsite\\WEB-INF\\classes";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static void write(File dir, String path, String text) throws IOException {
    FileUtils.writeStringToFile(new File(dir, path), text, StandardCharsets.UTF_8);
  }

  private static String run(File workDir) throws Exception {
    // Uses the current JRE's java binary and the test classpath, and merges stderr into stdout so
    // error messages are captured.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        IncrPack.class.getName()).directory(workDir).redirectErrorStream(true).start();
    // All output is read before waitFor, so a full pipe cannot stall the child. The exit code must
    // be 0, and the output is shown on failure.
    String out = IOUtils.toString(p.getInputStream(), StandardCharsets.UTF_8);
    assertEquals(out, 0, p.waitFor());
    return out;
  }

  @Test
  public void copiesNewAndChangedFilesUnderTheWorkingDirectory() throws Exception {
    // "alpha" in the working directory's path must not hide the base counterparts.
    File work = tmp.newFolder("alphateam", "work");
    File base = new File(work, BASE);
    File alpha = new File(work, ALPHA);
    write(base, "com/a/Same.class", "same");
    write(alpha, "com/a/Same.class", "same");
    write(base, "com/a/Changed.class", "old1");
    write(alpha, "com/a/Changed.class", "new1");
    write(alpha, "com/b/New.class", "new");

    String out = run(work);
    // Expected: New.class counts as new and Changed.class as updated, while the identical
    // Same.class is skipped.
    assertTrue(out, out.contains("msg: new files:1"));
    assertTrue(out, out.contains("msg: updated files:1"));
    assertEquals("new1", FileUtils.readFileToString(new File(work, "com/a/Changed.class"), StandardCharsets.UTF_8));
    assertEquals("new", FileUtils.readFileToString(new File(work, "com/b/New.class"), StandardCharsets.UTF_8));
    assertFalse(new File(work, "com/a/Same.class").exists());
  }

  @Test
  public void nothingChangedOrMissingBaseFolderCopiesNothing() throws Exception {
    File work = tmp.newFolder("work");
    // A missing base folder is still expected to exit with 0 and to print the working directory's
    // absolute path.
    write(new File(work, ALPHA), "com/a/Same.class", "same");
    String out = run(work);
    assertTrue(out, out.contains("ERROR:can't find base folder in " + work.getAbsolutePath()));

    // Once base exists with identical content, nothing is copied and no com folder appears.
    write(new File(work, BASE), "com/a/Same.class", "same");
    out = run(work);
    assertTrue(out, out.contains("No any update! please check it....."));
    assertFalse(new File(work, "com").exists());
  }
}
