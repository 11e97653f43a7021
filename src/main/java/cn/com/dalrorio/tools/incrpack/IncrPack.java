/*
 * Runs the same incremental comparison as a standalone program over two fixed class folders. It
 * lists every file recursively in both folders and keeps alpha files that are new or differ from
 * their base counterpart in length or MD5. It copies those files to the same relative path under
 * IncrPackFileUtils.getMainPath() and then prints new and updated counts.
 */
package cn.com.dalrorio.tools.incrpack;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class IncrPack {

  public static final String BASE_FOLDER_NAME = "base";

  public static final String ALPAH_FOLDER_NAME = "alpha";

  public static void main(String[] args) throws IOException {
    int newCount = 0;
    String mainPath = IncrPackFileUtils.getMainPath().getAbsolutePath();
    File baseFolder = new File("C:\\Java\\svnant-1.2.1\\svnant-1.2.1\\base\\culsite\\WEB-INF\\classes");
    File alphaFolder = new File("C:\\Java\\svnant-1.2.1\\svnant-1.2.1\\alpha\\culsite\\WEB-INF\\classes");

    if (!baseFolder.exists()) {
      System.out.println("ERROR:can't find base folder in " + mainPath);
      return;
    }
    if (!alphaFolder.exists()) {
      System.out.println("ERROR:can't find alpha folder in " + mainPath);
      return;
    }
    // A null extension array makes listFiles return files of every type.
    Collection<File> baseFiles = FileUtils.listFiles(baseFolder, null, true);
    Collection<File> alphaFiles = FileUtils.listFiles(alphaFolder, null, true);

    Iterator<File> it = alphaFiles.iterator();
    // Uses the same lock as the Ant task's comparison loop; unchanged files are removed through
    // the iterator so that only the files to copy remain.
    synchronized (IncrPack.class) {
      while (it.hasNext()) {
        File af = it.next();
        File bf = getContainSameFile(af, baseFiles, alphaFolder, baseFolder);
        if (bf != null) {
          if (af.length() != bf.length() || !IncrPackFileUtils.getMD5Digest(af).equals(IncrPackFileUtils.getMD5Digest(bf))) {
            // changed file: kept for copying
          } else {
            it.remove();
          }// end if
        } else {
          // Files with no base counterpart are counted as new; the rest of the final list counts
          // as updated.
          newCount++;
        }
      }
    }
    if (alphaFiles.isEmpty()) {
      System.out.println("No any update! please check it.....");
      return;
    }

    for (File af : alphaFiles) {
      // Swapping the alpha prefix for mainPath keeps the relative layout, so
      // alphaFolder/com/x/A.class goes to mainPath/com/x/A.class; passing true preserves the
      // file's modification time.
      FileUtils.copyFile(af, new File(StringUtils.replaceOnce(af.getAbsolutePath(), alphaFolder.getAbsolutePath(), mainPath)), true);
    }
    System.out.println("----------- summary  --------------");
    System.out.println("msg: new files:" + newCount);
    System.out.println("msg: updated files:" + (alphaFiles.size() - newCount));
    System.out.println("");
    System.out.println("Done! please check it.....");
  }

  /**
   * Matches a base file when the alpha path with its alpha prefix replaced by the base prefix
   * equals that file's absolute path; it returns null when nothing matches or either argument is
   * null.
   */
  private static File getContainSameFile(File af, Collection<File> bfc, File alphaFolder, File baseFolder) {
    if (bfc == null || af == null) {
      return null;
    }

    String bfname = StringUtils.replaceOnce(af.getAbsolutePath(), alphaFolder.getAbsolutePath(), baseFolder.getAbsolutePath());
    for (File bf : bfc) {
      if (bfname.equals(bf.getAbsolutePath())) return bf;
    }
    return null;
  }
}
