/*
 * Tests drive AntTypeIncrPack through an Ant Project whose base directory is a temporary folder.
 * Each test lays out base and alpha trees with write, runs the task through execute to capture
 * what it prints, and then checks the printed counts and which files appear under the folder named
 * after the project. assertBuildFails covers attribute checks, which report through BuildException
 * messages.
 */
package cn.com.dalrorio.tools.incrpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the task through Ant's own Project, as a build.xml would.
 */
public class AntTypeIncrPackTest {

  /**
   * JUnit gives each test a fresh folder and deletes it afterwards, so the layouts built by
   * separate tests never mix.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static void write(File home, String path, String text) throws IOException {
    FileUtils.writeStringToFile(new File(home, path), text, StandardCharsets.UTF_8);
  }

  private static String read(File home, String path) throws IOException {
    return FileUtils.readFileToString(new File(home, path), StandardCharsets.UTF_8);
  }

  /**
   * The relative paths set here are expected to resolve against home, and the output is expected
   * under home/app.
   */
  private static AntTypeIncrPack task(File home) {
    Project project = new Project();
    project.setBaseDir(home);
    AntTypeIncrPack task = new AntTypeIncrPack();
    task.setProject(project);
    task.setBasePath("base");
    task.setAlphaPath("alpha");
    task.setAlphaDebugPath("debug");
    task.setProjectName("app");
    return task;
  }

  /**
   * System.out is replaced with an auto-flushing buffer so that the task's messages can be
   * checked. The finally block restores it even when execute throws, so later output is not lost
   * in the buffer.
   */
  private static String execute(AntTypeIncrPack task) {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      task.execute();
    } finally {
      System.setOut(out);
    }
    return new String(buf.toByteArray(), StandardCharsets.UTF_8);
  }

  @Test
  public void copiesNewAndChangedFilesThatAreNotExcluded() throws Exception {
    // "alpha" in the base directory's path must not hide the base counterparts.
    File home = tmp.newFolder("alpha-builds", "home");
    // new.jsp exists only in alpha. A.class differs from base and also has a debug copy. same.jsp
    // is identical in both trees, skip.jsp is excluded and identical, and gone.jsp is new but
    // excluded.
    write(home, "alpha/app/WebRoot/new.jsp", "new");
    write(home, "base/app/WebRoot/WEB-INF/classes/A.class", "old");
    write(home, "alpha/app/WebRoot/WEB-INF/classes/A.class", "new");
    write(home, "alpha/debug/app/WebRoot/WEB-INF/classes/A.class", "debug");
    write(home, "alpha/app/src/conf.xml", "conf");
    write(home, "base/app/WebRoot/same.jsp", "same");
    write(home, "alpha/app/WebRoot/same.jsp", "same");
    write(home, "base/app/WebRoot/skip.jsp", "skip");
    write(home, "alpha/app/WebRoot/skip.jsp", "skip");
    write(home, "alpha/app/WebRoot/gone.jsp", "gone");
    AntTypeIncrPack task = task(home);
    task.setFileExts("class, jsp, xml");
    task.setExcludeFiles("skip.jsp, gone.jsp");

    String out = execute(task);
    // The expected counts are 2 new files (new.jsp and conf.xml, since gone.jsp is excluded) and 1
    // updated file (A.class).
    assertTrue(out, out.contains("msg: new files:2"));
    assertTrue(out, out.contains("msg: updated files:1"));
    // The WebRoot level is dropped, so alpha/app/WebRoot/new.jsp is expected at app/new.jsp.
    assertEquals("new", read(home, "app/new.jsp"));
    // The copied class holds the debug tree's content, not alpha's.
    assertEquals("debug", read(home, "app/WEB-INF/classes/A.class"));
    assertEquals("conf", read(home, "app/WEB-INF/classes/conf.xml"));
    assertFalse(new File(home, "app/same.jsp").exists());
    assertFalse(new File(home, "app/skip.jsp").exists());
    assertFalse(new File(home, "app/gone.jsp").exists());
  }

  @Test
  public void checksAttributesAndCopiesNothingWhenNothingChanged() throws Exception {
    File home = tmp.newFolder("home");
    write(home, "alpha/app/a.jsp", "same");
    AntTypeIncrPack task = task(home);
    // One task object is reused. projectName is checked before basepath, and basepath must be a
    // folder, not a plain file.
    task.setProjectName(null);
    assertBuildFails(task, "projectName is required!");
    task.setProjectName("app");
    write(home, "base", "not a folder");
    assertBuildFails(task, "basepath is incorrect!");

    FileUtils.forceDelete(new File(home, "base"));
    write(home, "base/app/a.jsp", "same");
    // With identical trees nothing is copied, and not even the app folder is created.
    assertTrue(execute(task).contains("No any update! please check it....."));
    assertFalse(new File(home, "app").exists());
  }

  private static void assertBuildFails(AntTypeIncrPack task, String message) {
    try {
      task.execute();
      fail("no BuildException");
    } catch (BuildException e) {
      assertEquals(message, e.getMessage());
    }
  }
}
