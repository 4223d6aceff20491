package SelveVik;

/**
 * A logger linked to a parent scope under a hint.
 */
public class NamedRef
    extends ChainedLogger {
  public NamedRef(ScopedLogger parent, String hint) {
    super(parent, hint);
  }

  /** The label each line is written under (the source-method name for a JAVALOG:// target). */
  public void setLogPrefix(String label) { setFileNamePattern(label); }

  public void setEventListener(LogNotificationListener listener) { setListener(listener); }

  /** The roll policy of the log file. */
  public void setLogWriter(LogWriter rollPolicy) { setRollPolicy(rollPolicy); }

  /** The text put before each line (the LogPrefix setting). */
  public void setLoggerName(String prefix) { setPrefix(prefix); }
}
