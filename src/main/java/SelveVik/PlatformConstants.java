/*
 * Shared byte and char constants for empty results, single control bytes and CRLF line endings,
 * plus platform values read from system properties once when the class loads.
 */
package SelveVik;

import java.io.File;

public class PlatformConstants {

  //used for empty returns, trivial case
  public static final byte[] EMPTY_BYTES = new byte[0];
  public static final char[] EMPTY_CHARS = new char[0];

  public static final byte[] CR = new byte[] {13};
  public static final byte[] LF = new byte[] {10};
  public static final byte[] SPACE = new byte[] {32};
  public static final byte[] TAB = new byte[] {9};

  //standard line endings
  public static final byte[] CRLF = new byte[] {13, 10};
  public static final byte[] DOUBLE_CRLF = new byte[] {13, 10, 13, 10};
  public static final String FILE_SEPARATOR = File.separator;
  public static final String LINE_SEPARATOR = readLineSeparator();
  /**
   * Static fields initialize in textual order, so this must stay below LINE_SEPARATOR or it would
   * encode null.
   */
  public static final byte[] LINE_SEPARATOR_BYTES = EncodingUtils.encodeDefault(LINE_SEPARATOR);
  public static final String JDK_VERSION = readJdkVersion();


  public static String readLineSeparator() {
    return System.getProperty("line.separator", "\r\n");
  }

  public static String readJdkVersion() {
    // Drops everything up to the first dot, so the default gives JDK1; a version with no dot is
    // kept whole.
    final String version = System.getProperty("java.version", "1.1");
    return "JDK" + version.substring(version.indexOf(".") + 1);
  }


}
