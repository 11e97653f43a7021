/*
 * Builds an incremental package as an Ant task by comparing an alpha tree against a base tree,
 * both under the Ant project's base directory, and copying only new or changed alpha files into
 * home/projectName. Ant sets the attributes through the setters before calling execute. execute
 * validates them, lists matching files under each tree's projectName folder, and drops alpha files
 * that are excluded by name or identical to their base counterpart. It then rewrites each
 * remaining path into the output layout and copies it, taking .class files from the alphaDebugPath
 * tree instead.
 */
package cn.com.dalrorio.tools.incrpack;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class AntTypeIncrPack extends Task {

  private String basePath;

  private String alphaPath;

  private String alphaDebugPath;

  private String destPath;

  private String projectName;

  private String excludeFiles;

  private String fileExts;

  /**
   * Used when fileExts is empty; FileUtils.listFiles expects extensions without the leading dot.
   */
  private final static String[] DEFAULT_EXTS = { "class", "jar", "jsp", "css", "html", "js", };

  @Override
  public void execute() throws BuildException {
    // excludeFiles is a comma-separated list of bare file names with whitespace stripped, so
    // "a.xml, b.txt" becomes ["a.xml", "b.txt"]; it stays null when unset, which turns filtering
    // off.
    String[] excludeFilter = null;
    if (StringUtils.isNotEmpty(this.excludeFiles)) {
      excludeFilter = StringUtils.stripAll(this.excludeFiles.split(","));
    }
    String[] exts;
    if (StringUtils.isNotEmpty(this.fileExts)) {
      exts = StringUtils.stripAll(this.fileExts.split(","));
    } else {
      exts = DEFAULT_EXTS;
    }// end if
    if (StringUtils.isEmpty(this.alphaPath)) {
      throw new BuildException("alpahpath is required!");
    }// end if
    if (StringUtils.isEmpty(this.basePath)) {
      throw new BuildException("basepath is required!");
    }// end if
    if (StringUtils.isEmpty(this.alphaDebugPath)) {
      throw new BuildException("alphadebugpath is required!");
    }// end if
    if (StringUtils.isEmpty(this.projectName)) {
      throw new BuildException("projectName is required!");
    }// end if

    // Every relative attribute is resolved against the Ant project's base directory, and the
    // output also lands under it.
    String home = this.getProject().getBaseDir().getAbsolutePath();
    String baseProjectPath = home + File.separator + this.basePath;
    String alphaProjectPath = home + File.separator + this.alphaPath;
    int newCount = 0;
    File baseFolder = new File(baseProjectPath);
    if (!baseFolder.exists() || !baseFolder.isDirectory()) {
      throw new BuildException("basepath is incorrect!");
    }// end if

    File alphaFolder = new File(alphaProjectPath);
    if (!alphaFolder.exists() || !alphaFolder.isDirectory()) {
      throw new BuildException("alpahpath is incorrect!");
    }// end if
    // Listings are recursive and limited to exts; only the projectName subfolder of each tree is
    // scanned.
    Collection<File> baseFiles = FileUtils.listFiles(new File(baseProjectPath + File.separator + this.projectName), exts, true);
    Collection<File> alphaFiles = FileUtils.listFiles(new File(alphaProjectPath + File.separator + this.projectName), exts, true);

    Iterator<File> it = alphaFiles.iterator();
    // Locks on the same class as IncrPack.main; it.remove keeps the iteration valid while pruning
    // alphaFiles.
    synchronized (IncrPack.class) {
      while (it.hasNext()) {
        File af = it.next();
        if (excludeFilter != null) {
          // Excluded files are removed before counting, so they count as neither new nor updated.
          if (isExcludedFile(af, excludeFilter)) {
            it.remove();
            continue;
          }
        }
        File bf = getContainSameFile(af, baseFiles, alphaFolder, baseFolder);
        if (bf != null) {
          // The length check comes first so that MD5 digests are computed only when sizes match;
          // equal length and digest mean the file is unchanged and is dropped.
          if (af.length() != bf.length() || !IncrPackFileUtils.getMD5Digest(af).equals(IncrPackFileUtils.getMD5Digest(bf))) {
            // changed file: kept for copying
          } else {
            it.remove();
          }// end if
        } else {
          // Files with no base counterpart are new; every other file left in alphaFiles is
          // updated, which gives the summary's subtraction.
          newCount++;
        }
      }
    }
    if (alphaFiles.isEmpty()) {
      System.out.println("No any update! please check it.....");
      return;
    }
    for (File af : alphaFiles) {
      try {
        // Maps the alpha path into home/projectName and then strips a WebRoot or WebContent level;
        // for example, with home /h, /h/alpha/p/WebRoot/css/a.css becomes /h/p/WebRoot/css/a.css
        // and then /h/p/css/a.css.
        String newFileName = StringUtils.replaceOnce(af.getAbsolutePath(), alphaFolder.getAbsolutePath() + File.separator + this.projectName, home
            + File.separator + this.projectName);
        newFileName = StringUtils.replaceOnce(newFileName, home + File.separator + this.projectName + File.separator + "WebRoot", home
            + File.separator + this.projectName);
        newFileName = StringUtils.replaceOnce(newFileName, home + File.separator + this.projectName + File.separator + "WebContent", home
            + File.separator + this.projectName);

        // Only the comparison used the alpha file. The bytes come from alphaDebugPath under
        // alphaFolder, so /h/alpha/p/WEB-INF/classes/A.class is read from
        // /h/alpha/dbg/p/WEB-INF/classes/A.class when alphaDebugPath is dbg.
        if (af.getName().endsWith(".class")) {
          String alphaDebugFileName = StringUtils.replaceOnce(af.getAbsolutePath(), alphaFolder.getAbsolutePath(), alphaFolder.getAbsolutePath()
              + File.separator + this.alphaDebugPath);
          FileUtils.copyFile(new File(alphaDebugFileName), new File(newFileName));
          continue;
        }// end if
        // Non-class sources under src go to WEB-INF/classes, so /h/p/src/app.properties becomes
        // /h/p/WEB-INF/classes/app.properties.
        newFileName = StringUtils.replaceOnce(newFileName, home + File.separator + this.projectName + File.separator + "src", home + File.separator
            + this.projectName + File.separator + "WEB-INF" + File.separator + "classes");
        FileUtils.copyFile(af, new File(newFileName));
      } catch (IOException e) {
        // The first copy failure aborts the task, and files already copied stay in place.
        throw new BuildException("build failed:" + e);
      }// end try
    }
    System.out.println("----------- summary  --------------");
    System.out.println("msg: new files:" + newCount);
    System.out.println("msg: updated files:" + (alphaFiles.size() - newCount));
    System.out.println("");
    System.out.println("Done! please check it.....");
  }

  /**
   * Finds the base file at the same relative path by swapping the alpha prefix for the base prefix
   * and scanning the list linearly; it returns null when there is no match.
   */
  private File getContainSameFile(File af, Collection<File> bfc, File alphaFolder, File baseFolder) {
    if (bfc == null || af == null) {
      return null;
    }

    String bfname = StringUtils.replaceOnce(af.getAbsolutePath(), alphaFolder.getAbsolutePath(), baseFolder.getAbsolutePath());
    for (File bf : bfc) {
      if (bfname.equals(bf.getAbsolutePath())) return bf;
    }
    return null;
  }

  /**
   * Uses an exact, case-sensitive match on the file name only, so a directory path in excludeFiles
   * never matches.
   */
  private boolean isExcludedFile(File file, String[] excludeFilter) {
    if (file == null) {
      return false;
    }// end if
    for (int i = 0; i < excludeFilter.length; i++) {
      if (file.getName().equals(excludeFilter[i])) {
        return true;
      }// end if
    }
    return false;
  }

  public String getBasePath() {
    return basePath;
  }

  public void setBasePath(String basePath) {
    this.basePath = basePath;
  }

  public String getAlphaPath() {
    return alphaPath;
  }

  public void setAlphaPath(String alphaPath) {
    this.alphaPath = alphaPath;
  }

  public String getAlphaDebugPath() {
    return alphaDebugPath;
  }

  public void setAlphaDebugPath(String alphaDebugPath) {
    this.alphaDebugPath = alphaDebugPath;
  }

  public String getDestPath() {
    return destPath;
  }

  public void setDestPath(String destPath) {
    this.destPath = destPath;
  }

  public String getProjectName() {
    return projectName;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }

  public String getFileExts() {
    return fileExts;
  }

  public void setFileExts(String fileExts) {
    this.fileExts = fileExts;
  }

  public String getExcludeFiles() {
    return excludeFiles;
  }

  public void setExcludeFiles(String excludeFiles) {
    this.excludeFiles = excludeFiles;
  }

}
