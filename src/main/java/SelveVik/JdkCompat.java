/*
 * Works out at class load which Java level the runtime matches and whether the AWT event queue
 * class can be loaded, then picks a trace sink by that level. The second static block maps the
 * java.version property to jdkLevel 1 through 7, reads the Android release on Dalvik, and then
 * calls initDriver. Each instance turns connection reuse on and passes the AWT flag to onStatus,
 * which stores it in the suspended field under the base class's sync object. Legacy mode is left
 * at level 7 or above.
 */
package SelveVik;

import java.io.FileOutputStream;
import java.util.Vector;

public class JdkCompat extends AbstractStore
{
  protected boolean reuseConnections;

  private static boolean awtAvailable = true;

  protected EmptyHolder currentCommand = null;

  protected int retryCount = 0;
  protected long lastTimestamp = 0;
  protected boolean cancelled = false;
  protected int timeoutMillis = 1000;
  protected int pendingCount = 0;
  protected long startTime = 0;
  protected Thread worker = null;
  private Vector eventQueue = new Vector();
  protected boolean closed = false;
  private boolean traceEnabled = true;
  private boolean suspended = false;
  private boolean legacyMode = true;
  private String serverName = "";
  private FileOutputStream logStream = null;
  protected TextBuffer stateListener = null;
  private String traceFile = "";
  private String traceName = "";

  static {
    try {
      // Class.forName throws instead of returning null when the class is missing, so the catch
      // blocks are what set false; catching Error also covers linkage failures.
      awtAvailable = Class.forName("java.awt.EventQueue") != null;
    }
    catch (Exception ex) {
      awtAvailable = false;
    }
    catch (Error ex) {
      awtAvailable = false;
    }
  }

  JdkCompat(Object params) {
    super(params);
    this.reuseConnections = true;

    // If onStatus throws, the level check is skipped and legacyMode stays true.
    try {
      this.onStatus(this.awtAvailable);
      // Levels 7 and above turn off legacy mode; onStatus errors are ignored.
      if (this.getJdkLevel() >= 7) {
        this.legacyMode = false;
      }
    }
    catch (CodedException ce) {
    }
  }

  static int getJdkLevel() {
    return jdkLevel;
  }

  static final String[] LEVEL_NAMES = {
    "CLIENT", "SERVER", "INFO"};

  protected static ConfigMarker traceSink = null;

  ///////////////////////////////////////////////////////////////////////////
  //
  // Driver objects for each JDK we simulate.
  //
  ///////////////////////////////////////////////////////////////////////////

  protected static int jdkLevel = 1;

  protected static String androidRelease = "";

  protected static double androidVersion = 0;

  private static boolean isSupportedJdk(int jdkLevel) {
    // Prints to standard error and refuses any level above the detected one.
    boolean result = (jdkLevel <= getJdkLevel());
    if (!result) {
      System.err.println("Cannot simulate JDK " + jdkLevel + ". Current JDK is " +
                         System.getProperty("java.version", "unknown") + ".");
    }
    return result;
  }

  private static void initDriver(int jdkLevel) {
    if (!isSupportedJdk(jdkLevel)) {
      return;
    }

    // Levels 0–1 use SequenceHolder2, levels 2–3 use EmptyMarker, and any higher level uses
    // InflaterAdapter.
    if (jdkLevel < 2) {
      traceSink = new SequenceHolder2();
    }
    else if (jdkLevel < 4) {
      traceSink = new EmptyMarker();
    }
    else { // JDK 1.4 and later
      traceSink = new InflaterAdapter();
    }
  }

  static {
    String versionStr = System.getProperty("java.version", "1.1");

    // On the Dalvik VM, read the Android release number.

    if (System.getProperty("java.vm.name").equals("Dalvik")) {
      try {
        Class versionClass = Class.forName("android.os.Build$VERSION");
        androidRelease = (String)versionClass.getField("RELEASE").get(null);
        String ver = androidRelease.trim();
        // Only the first dot is skipped; e.g. "4.4W" truncates to "4.4" and "4.0.3" stops at its
        // second dot, giving 4.0. Any parse or lookup failure leaves androidVersion at 0.
        int dotpos = ver.indexOf(".");
        for (int i = 0; i < ver.length(); i++) {
          if (i != dotpos) {
            if (!Character.isDigit(ver.charAt(i))) {
              // Truncate the version.
              ver = ver.substring(0, i);
              break;
            }
          }
        }
        androidVersion = Double.parseDouble(ver);
      }
      catch (Exception ex) {
        // Android version not known.
      }
      catch (Error ex) {
        // Android version not known.
      }
    }

    // Comparisons are lexicographic on the string: "1.4.2" sorts below "1.5" and gives 4, while
    // "1.8.0" and "11.0.2" both sort at or above "1.8" and give 7.
    if (versionStr.equals("0") &&
        System.getProperty("java.vm.name").equals("Dalvik")) {
      // Dalvik VM reporting java.version "0".

      jdkLevel = 5;
    }
    else if (versionStr.compareTo("1.2") < 0) {
      jdkLevel = 1;
    }
    else if (versionStr.compareTo("1.3") < 0) {
      jdkLevel = 2;
    }
    else if (versionStr.compareTo("1.4") < 0) {
      jdkLevel = 3;
    }
    else if (versionStr.compareTo("1.5") < 0) {
      jdkLevel = 4;
    }
    else if (versionStr.compareTo("1.6") < 0) {
      jdkLevel = 5;
    }
    else if (versionStr.compareTo("1.7") < 0) {
      jdkLevel = 6;
    }
    else if (versionStr.compareTo("1.8") < 0) {
      jdkLevel = 7;
    }
    else {
      jdkLevel = 7;
    }

    initDriver(jdkLevel);
  }

  @Override
  public void onStatus(boolean status) throws CodedException {
    synchronized(super.syncObject) {
      this.suspended = status;
    }
  }
}
