package SelveVik;

/**
 * Host-wide settings of the script engine: the fallback RequestSession reads when the global
 * profile (WEB-INF/RSSBus.xml) has no value, and the encoding script files are read in.
 */
final class ConnectionHelper {

  static final String defaultEncoding = "UTF-8";

  private ConnectionHelper() {
  }

  /**
   * A setting of the Java process (system property); null when it is not set.
   */
  static String getSetting(String name) {
    return System.getProperty(name);
  }
}
