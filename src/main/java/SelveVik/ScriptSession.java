/*
 * Holds per-session settings, a master-thread stack, timeout timers and an optional recording of
 * traffic, on top of CryptoConfigBase. A static initializer detects AWT, the OS name and the
 * Android release, maps java.version to a level from 1 to 7 and picks a FileSocketFactory by that
 * level. Settings are read and written by name through getConfigValue. Waits synchronize on
 * syncObject: waitFor raises any stored exception, pumps GUI events when enabled and sleeps in
 * short slices, while timeout and interrupt changes notify waiters. recordSend writes sent and
 * expected bytes as escaped expect/send script lines to a file, a byte buffer or both.
 */
package SelveVik;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Vector;

public class ScriptSession extends CryptoConfigBase {

  /**
   * Stays true only when java.awt.EventQueue can be loaded.
   */
  private static boolean hasAwt = true;
  static final String[] levelNames = { "CLIENT", "SERVER", "INFO"};

  protected boolean useDaemonThreads = true;
  protected static FileSocketFactory tools = null;
  protected static int jdkVersion = 1;
  protected static String androidRelease = "";
  protected static double androidVersion = 0.0;
  /**
   * Lower-cased os.name, or null when it cannot be read.
   */
  protected static String osName = null;

  static {
    try {
      hasAwt = Class.forName("java.awt.EventQueue") != null;

    } catch (Exception | Error e) {
      hasAwt = false;
    }
    try {
      osName = System.getProperty("os.name");
      if ( osName != null) {
        osName = osName.toLowerCase();
      }

    } catch (Exception e) {
      osName = null;
    }

    // Defaults to "1.1" when the property is missing, which maps to level 1.
    String javaVer = System.getProperty("java.version", "1.1");

    if ( System.getProperty("java.vm.name").equals("Dalvik")) {
      try {
        Class clz = Class.forName("android.os.Build$VERSION");
        Field f = clz.getField("RELEASE");

        androidRelease = (String)f.get(null);
        // Cuts the release at the first character that is neither a digit nor the first dot:
        // "4.0.3" becomes "4.0" and parses to 4.0. A parse failure is swallowed and leaves 0.0.
        String tmp = androidRelease.trim();
        int decimal = tmp.indexOf(".");

        for (int i = 0; i < tmp.length(); i++) {
          if ( i != decimal && !Character.isDigit(tmp.charAt(i))) {
            tmp = tmp.substring(0, i);
            break;
          }
        }
        androidVersion = Double.parseDouble(tmp);

      } catch (Exception | Error e) {
        // ignore
      }
    }

    if ( javaVer.equals("0") && System.getProperty("java.vm.name").equals("Dalvik")) {
      jdkVersion = 5;
    }
    else if (javaVer.compareTo("1.2") < 0) {
      jdkVersion = 1;
    } else if (javaVer.compareTo("1.3") < 0) {
      jdkVersion = 2;
    } else if (javaVer.compareTo("1.4") < 0) {
      jdkVersion = 3;
    } else if (javaVer.compareTo("1.5") < 0) {
      jdkVersion = 4;
    } else if (javaVer.compareTo("1.6") < 0) {
      jdkVersion = 5;
    } else if (javaVer.compareTo("1.7") < 0) {
      jdkVersion = 6;
    } else if (javaVer.compareTo("1.8") < 0) {
      jdkVersion = 7;
    } else {
      jdkVersion = 7;
    }
    initRuntime(jdkVersion);
  }

  static int getJdkVersion() {
    return jdkVersion;
  }

  /**
   * A level above the detected one prints a message and returns false; the static initializer
   * passes the detected level itself, so it succeeds there.
   */
  private static boolean isSimulable(int version) {
    if (version <= jdkVersion) {
      return true;
    }
    String current = System.getProperty("java.version", "unknown");
    System.err.println("Cannot simulate JDK " + version + ". Current JDK is " +current + ".");

    return false;
  }

  /**
   * Levels below 2 get NetworkFileFactory, 2 and 3 DefaultPlatformIo, 4 and up SystemFileAccess;
   * tools stays null when the level is refused.
   */
  private static void initRuntime(int version) {
    if (isSimulable(version)) {
      if (version < 2) {
        tools = new NetworkFileFactory();
      } else if (version < 4) {
        tools = new DefaultPlatformIo();
      } else {
        tools = new SystemFileAccess();
      }
    }
  }

  static FileSocketFactory getTools() {
    return tools;
  }

  /**
   * The argument is lower-cased to match the lower-cased os.name; the result is false when os.name
   * was unavailable.
   */
  static boolean isOsName(String subStr) {
    if ( subStr != null) {
      subStr = subStr.toLowerCase();
    }
    return (osName != null) && osName.contains(subStr);
  }

  protected Slot scheduler = null;

  /**
   * Counted in units of timeoutMillis, so 30 means 30 seconds by default or 30 ms when
   * TimeoutInMilliseconds is on.
   */
  protected int timeoutCount = 0;
  /**
   * Zero means no timeout timer is running.
   */
  protected long timeoutStart = 0L;
  protected boolean absoluteTimeout = false;
  protected int timeoutMillis = 1000;
  protected int recordTimeout = 0;
  protected long lastSyncStamp = 0L;
  protected Thread masterThread = null;
  /**
   * Earlier master threads, most recent last; popMasterThread restores from here.
   */
  private Vector threadStack = new Vector();
  protected boolean synchronizeEvents = false;
  private boolean useMasterThread = true;
  private boolean guiAvailable = false;
  private boolean useCustomEventQueue = true;
  private String recordFileName = "";
  private FileOutputStream recordStream = null;
  protected ByteBuilder recordBuffer = null;
  private String threadCulture = "";
  private String threadUiCulture = "";
  private int logLevel = 1;

  /**
   * The GUI flag starts from AWT detection; the custom event queue is turned off at level 7.
   */
  ScriptSession(Object syncObject)
      {
    super(syncObject);
    try {
      onStatus(hasAwt);

      if ( getJdkVersion() >= 7) {
        useCustomEventQueue = false;
      }
    } catch (ProviderException ignore) {
      // ignore
    }
  }

  protected void setUseMasterThread(boolean useMasterThread) {
    this.useMasterThread = useMasterThread;
  }

  protected boolean isUseMasterThread() {
    return useMasterThread;
  }

  protected void setSynchronizeEvents(boolean synchronizeEvents) {
    this.synchronizeEvents = synchronizeEvents;
  }

  protected boolean isSynchronizeEvents() {
    return synchronizeEvents;
  }

  public int getLogLevel() {
    return logLevel;
  }

  public void setLogLevel(int level) {
    this.logLevel = level;
  }

  void attachMasterThread() {
    if (useMasterThread) {
      setMasterThread(Thread.currentThread());
    }
  }

  Thread getMasterThread() {
    return masterThread;
  }

  /**
   * Pushes the previous thread, even null, only when the thread changes: null, then A, then B
   * leaves [null, A], and two pops give A and then null.
   */
  void setMasterThread(Thread thread) {
    if (masterThread != thread) {
      threadStack.addElement(masterThread);
      masterThread = thread;
    }
  }

  void popMasterThread() {
    if (threadStack.size() > 0) {
      masterThread = (Thread) threadStack.elementAt(threadStack.size() - 1);
      threadStack.removeElementAt(threadStack.size() - 1);

    } else {
      masterThread = null;
    }
  }

  public String getThreadCulture() {
    return threadCulture;
  }

  public void setThreadCulture(String threadCulture) {
    this.threadCulture = threadCulture;
  }

  public String getThreadUiCulture() {
    return threadUiCulture;
  }

  public void setThreadUiCulture(String threadUiCulture) {
    this.threadUiCulture = threadUiCulture;
  }

  /**
   * A bare setting returns its current value; a setting with a value stores it and returns "".
   * Names not handled here go to the superclass.
   */
  @Override
  protected String getConfigValue(ConfigSetting attr) throws ProviderException {
    if (attr.matchesName("AbsoluteTimeout")) {
      if (attr.isBare()) {
        return "" + isAbsoluteTimeout();
      }
      setAbsoluteTimeout(attr.getBoolean());
    }
    else if (attr.matchesName("UseMasterThread")) {
      if (attr.isBare()) {
        return "" + isUseMasterThread();
      }
      setUseMasterThread(attr.getBoolean());
    }
    else if (attr.matchesName("SynchronizeEvents")) {
      if (attr.isBare()) {
        return "" + isSynchronizeEvents();
      }
      setSynchronizeEvents(attr.getBoolean());
    }
    else if (attr.matchesName("TimeoutInMilliseconds")) {
      if (attr.isBare()) {
        return "" + ((timeoutMillis == 1) ? true : false);
      }
      // 1 counts timeouts in milliseconds, 1000 in seconds.
      timeoutMillis = attr.getBoolean() ? 1 : 1000;
    }
    else if (attr.matchesName("GuiAvailable")) {
      if (attr.isBare()) {
        return "" + isSupported();
      }
      onStatus(attr.getBoolean());
    }
    else if (attr.matchesName("RecordToFile")) {
      if (attr.isBare()) {
        return getRecordFileName();
      }
      setRecordFileName(attr.getValueString());
    }
    else if (attr.matchesName("RecordToString")) {
      if (attr.isBare()) {
        return (recordBuffer == null) ? "" : StringUtil.toText(recordBuffer.toBytes());
      }
      // "on" starts a fresh buffer, replacing any earlier one; any other value drops it.
      if (StringUtil.equalsIgnoreCase(attr.getValue(), "on")) {
        recordBuffer = new ByteBuilder();

      } else {
        recordBuffer = null;
      }
    }
    else if (attr.matchesName("UseCustomAWTEventQueue")) {
      if (attr.isBare()) {
        return "" + isUseCustomEventQueue();
      }
      setUseCustomEventQueue(attr.getBoolean());
    }
    else if (attr.matchesName("ThreadCulture")) {
      if (attr.isBare()) {
        return getThreadCulture();
      }
      setThreadCulture(attr.getValueString());
    }
    else if (attr.matchesName("ThreadUICulture")) {
      if (attr.isBare()) {
        return getThreadUiCulture();
      }
      setThreadUiCulture(attr.getValueString());
    }
    else if (attr.matchesName("UseDaemonThreads")) {
      if (attr.isBare()) {
        return useDaemonThreads + "";
      }
      useDaemonThreads = attr.getBoolean();
    }
    else if (attr.matchesName("LogLevel")) {
      if ( attr.isBare()) {
        return getLogLevel() + "";
      }
      setLogLevel(attr.getInt());

    } else {
      return super.getConfigValue(attr);
    }

    return "";
  }

  public void setAbsoluteTimeout(boolean absoluteTimeout) {
    this.absoluteTimeout = absoluteTimeout;
  }

  public boolean isAbsoluteTimeout() {
    return absoluteTimeout;
  }

  public void setRecordFileName(String recordFileName) {
    this.recordFileName = recordFileName;
  }

  public String getRecordFileName() {
    return recordFileName;
  }

  // Whether waits pump the AWT event queue (EventPump turns it off when there is no queue).
  public void setEventsEnabled(boolean value) throws ProviderException {
    onStatus(value);
  }

  public void setTimeout(int timeoutCount) {
    setTimeoutCount(timeoutCount);
  }

  public int getTimeout() {
    return getTimeoutCount();
  }

  public void setTimeoutCount(int timeoutCount) {
    synchronized (syncObject) {
      // Caps at 2147483 so that count times 1000 still fits in an int; waiters are then woken to
      // see the new value.
      if (timeoutCount > Integer.MAX_VALUE / 1000) {
        timeoutCount = Integer.MAX_VALUE / 1000;
      }
      this.timeoutCount = timeoutCount;

      StringUtil.notifyAll(syncObject);
    }
  }

  public int getTimeoutCount() {
    return timeoutCount;
  }

  public void setRecordTimeout(int recordTimeout) {
    this.recordTimeout = recordTimeout;
    // Restarts the record timer so a new value counts from now.
    updateSyncStamp();
    onTimeoutChanged(recordTimeout);
  }

  protected void onTimeoutChanged(int timeout) {
  }

  public int getRecordTimeout() {
    return recordTimeout;
  }

  public boolean isUseCustomEventQueue() {
    return useCustomEventQueue;
  }

  public void setUseCustomEventQueue(boolean use) {
    this.useCustomEventQueue = use;
  }

  /**
   * Starts a new operation: optionally takes the calling thread as master, restarts both timers
   * and clears any stored exception.
   */
  void resetMasterThread() {
    synchronized (syncObject) {
      if (synchronizeEvents) {
        attachMasterThread();
      }
      updateTimestamp();
      this.exception = null;
    }
  }

  void updateTimestamp() {
    updateSyncStamp();
    // Zero when no timeout is set, which makes waitRemaining use a fixed 100 ms.
    timeoutStart = (timeoutCount == 0) ? 0 : System.currentTimeMillis();
  }

  void updateSyncStamp() {
    lastSyncStamp = (recordTimeout == 0) ? 0 : System.currentTimeMillis();
  }

  public void interrupt() throws ProviderException {
    interruptInternal();
  }

  void interruptInternal() {
    synchronized (syncObject) {
      setException((Exception) new ProviderException(301, "Interrupted."));

      StringUtil.notifyAll(syncObject);
    }
  }

  @Override
  public void onCloseChanged(boolean open) {
    if (open && !closed) {
      interruptInternal();
    }
  }

  @Override
  public void onStatus(boolean useGui) throws ProviderException {
    synchronized (syncObject) {
      this.guiAvailable = useGui;
    }
  }

  @Override
  public boolean isSupported() {
    return guiAvailable;
  }

  public void onTimeout(int recordsLeft) {
    updateSyncStamp();
    // Without an absolute timeout, activity restarts the timer so the limit slides; with it, the
    // original start stays.
    if ((!absoluteTimeout) && (timeoutStart != 0)) {
      updateTimestamp();
    }
  }

  public void waitShort() throws ProviderException {
    waitFor(50);
  }

  void waitRemaining() throws ProviderException {
    // Remaining milliseconds: start 10000, count 5, unit 1000 and now 14000 give 1000; once past
    // the deadline the value is negative and waitFor throws the timeout error.
    waitFor((timeoutStart == 0) ? 100 : (int) (timeoutStart
        + (timeoutCount * timeoutMillis)
        - System.currentTimeMillis()));
  }

  // Processes pending events without waiting: GUI events are pumped and a stored error is raised.
  // Servers override it for their periodic checks.
  public void doEvents() throws ProviderException {
    waitFor(0);
  }

  // Called by EventPump after each GUI event it dispatched: a handler may have interrupted the
  // session, so waiters are woken to look at its state.
  void onEventDispatched() {
    StringUtil.notifyAll(syncObject);
  }

  // Handles pending events (errors, GUI) and waits up to timeoutMs.
  void processEvents(int timeoutMs) throws ProviderException {
    waitFor(timeoutMs);
  }

  void waitFor(int millis) throws ProviderException {
    synchronized (syncObject) {
      // A negative wait means the deadline has passed.
      if (millis < 0) {
        throw new ProviderException(201, "Timeout.");
      }
      // A stored exception is raised both before and after waiting, so one set during the wait is
      // not missed.
      checkException();
      if (guiAvailable) {
        EventPump.pump(this);
      }
      if (millis > 0) {
        // Sleeps at most 20 ms, so a call returns soon even for a longer requested wait.
        StringUtil.waitFor(syncObject, (millis > 20) ? 20 : millis);
      }
      checkException();
    }
  }

  void openRecording() {
    // Any open file is closed first; the file is opened in append mode, and the buffer is emptied
    // for the new recording.
    closeRecording();

    if (recordFileName.length() > 0) {
      try {
        recordStream = new FileOutputStream(recordFileName, true);

      } catch (IOException e) {
        throw new ProviderException(303, "Error opening file specified by RecordToFile.");
      }
    }

    if (recordBuffer != null) {
      recordBuffer.reset();
    }
  }

  void closeRecording() {
    if (recordStream != null) {
      try {
        recordStream.close();

      } catch (IOException e) {
        // Ignore problems closing recording file
      } finally {
        recordStream = null;
      }
    }
  }

  void writeRecorded(byte[] data) {
    if (recordStream != null) {
      try {
        recordStream.write(data);

      } catch (IOException e) {
        throw new ProviderException(304, "Error writing recorded data to file.");
      }
    }

    if (recordBuffer != null) {
      recordBuffer.append(data);
    }
  }

  /**
   * Method 0 records expected data and method 1 sent data; other methods record nothing. Data
   * counts as non-text when it has a lone CR or LF, and is then escaped fully and sent as binary.
   */
  void recordSend(int method, byte[] data, int offset, int size) {
    if ((recordStream != null) || (recordBuffer != null)) {
      // If nothing to record...
      if (size <= 0) {
        return;
      }

      // Fix offset and length problems
      if ((offset != 0) || (size != data.length)) {
        data = StringUtil.copyRange(data, offset, size);
      }

      // Special treatment if data not suitable for printing
      boolean nonText = !isCrLfClean(data);

      // Dispatch based on recording method
      switch (method) {
        case 0:
          writeRecorded(StringUtil.toBytes("\r\nexpect -exact \""));
          writeEscaped(data, nonText);
          writeRecorded(StringUtil.toBytes("\"\r\n"));

          break;

        case 1:
          writeRecorded(nonText ? StringUtil.toBytes("\r\nsend -binary \"") : StringUtil.toBytes("\r\nsend -nonewline \""));
          writeEscaped(data, nonText);
          writeRecorded(StringUtil.toBytes("\"\r\n"));

          break;
      }
    }
  }

  /**
   * Bytes from space to 'z' are written as they are, with a backslash before the listed special
   * characters that fall in that range. CR and LF pass raw only for text; every other byte becomes
   * a three-digit octal escape, so 27 gives \033 and 255 (a negative byte, masked to unsigned)
   * gives \377.
   */
  void writeEscaped(byte[] data, boolean includeCtrl) {
    byte[] small = new byte[1];

    for (int i = 0; i < data.length; i++) {
      char ch = (char) data[i];

      // If character acceptable for output...
      if ((ch >= ' ') && (ch <= 'z')) {
        // If character needs escaping...
        if ((ch == '\\') || (ch == '$') || (ch == '"') || (ch == '{') || (ch == '}') || (ch == '[') || (ch == ']')) {
          writeRecorded(StringUtil.toBytes("\\"));
        }
        small[0] = data[i];
        writeRecorded(small);
      }
      // Otherwise, CR and LF allowed only when outputting basic text...
      else if ((!includeCtrl) && ((ch == '\r') || (ch == '\n'))) {
        small[0] = data[i];
        writeRecorded(small);
      }
      // Otherwise (higher ASCII and control) octal format...
      else {
        int b = data[i] & 0xFF;
        writeRecorded(StringUtil.toBytes("\\" + ((b >> 6) & 7) + ((b >> 3) & 7) + (b & 7)));
      }
    }
  }

  /**
   * True when every CR is directly followed by LF and no LF stands alone: "a\r\nb" is true, while
   * "a\nb" and a trailing "\r" are false.
   */
  private boolean isCrLfClean(byte[] data) {
    for (int i = 0; i < data.length; i++) {
      if (data[i] == 13) {
        if ((i + 1 >= data.length) || (data[i + 1] != 10)) {
          return false;
        }
        i++;
      } else if (data[i] == '\n') {
        return false;
      }
    }
    return true;
  }
}
