package cn.com.dalrorio.tools.incrpack;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.MessageDigestAlgorithms;

/**
 * File helpers shared by IncrPack and AntTypeIncrPack.
 */
public class IncrPackFileUtils {

  /**
   * @return the folder the program runs in (the working directory).
   */
  public static File getMainPath() {
    return new File(System.getProperty("user.dir"));
  }

  /**
   * @return the hex MD5 of the file's contents; a file that can't be read throws
   *         UncheckedIOException.
   */
  public static String getMD5Digest(File file) {
    try {
      return new DigestUtils(MessageDigestAlgorithms.MD5).digestAsHex(file);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }// end try
  }
}
