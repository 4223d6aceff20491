package SelveVik;

import java.io.File;

public class EnvironmentConstants {

  public static final byte[] EMPTY_BYTES = new byte[]{};

  public static final char[] EMPTY_CHARS = new char[]{};

  public static final byte[] CR = new byte[]{(byte) 0x0d};

  public static final byte[] LF = new byte[]{(byte) 0x0a};

  public static final byte[] SPACE = new byte[]{(byte) 0x20};

  public static final byte[] TAB = new byte[]{(byte) 0x09};

  public static final byte[] CRLF = new byte[]{(byte) 0x0d, (byte) 0x0a};

  public static final byte[] CRLF_CRLF = new byte[]{(byte) 0x0d, (byte) 0x0a, (byte) 0x0d, (byte) 0x0a};

  // static constants.

  public final static String FILE_SEPARATOR = File.separator;

  /**
   * The line separator.
   */
  public final static String LINE_SEPARATOR = getLineSeparator();

  public final static byte[] LINE_SEPARATOR_BYTES = StringUtil.encodeString(LINE_SEPARATOR);

  /**
   * "JDK" followed by the Java version without its first component.
   */
  public final static String JDK_VERSION = getJdkVersion();

  /**
   * Get the line separator.
   */
  public static String getLineSeparator() {
    return System.getProperty("line.separator", "\r\n");
  }

  /**
   * Get the jdk version.
   */
  public static String getJdkVersion() {
    String version = System.getProperty("java.version", "1.1");
    return "JDK" + version.substring(version.indexOf(".") + 1);
  }
}
