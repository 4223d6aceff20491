/*
 * Base adapter that forwards event callbacks to a FileTransferSession under report method names. A
 * null session drops every event. isSuppressed gates only progress, status and data events, so
 * messages, responses, counters, content and TLS status still pass while suppressed. The flag and
 * pair events are empty hooks for subclasses.
 */
package SelveVik;

abstract class ForwardingEventListener {
  public ForwardingEventListener(FileTransferSession proc) {
    super();
    // May be null; each forwarding method checks it before use.
    m_listener = proc;
  }

  // Subclasses return true to hold back progress, status and data events.
  protected boolean isSuppressed() {
    return false;
  }

  public void onProgress(int value) {
    if ((null != m_listener) && !isSuppressed())
      m_listener.reportProgress(value);
  }

  public void onMessage(int level, String message) {
    if (null != m_listener)
      m_listener.reportMessage(level, message);
  }

  /**
   * Does nothing by default; subclasses override it to receive flag events.
   */
  public void onFlags(int bitMask, int length, boolean[] flags) {
  }

  public void onPair(String arg1, String arg2) {
  }

  // Other names the engines use for the flag event and the transfer event; both are dropped as
  // the flag and pair events are.
  public void onCell(int bitMask, int length, boolean[] flags) {
    // Routes to onFlags, so overriding onFlags also covers this name.
    onFlags(bitMask, length, flags);
  }

  public void onTransferEvent(int code, String connectionID, String command, long timestamp, String level, String path, String message) {
  }

  public void onResponse(int code, String text, String detail) {
    if (null != m_listener)
      m_listener.reportResponse(code, text, detail);
  }

  public void onCounters(int id, long done, long total, int percent) {
    if (null != m_listener)
      m_listener.reportCounters(id, done, total, percent);
  }

  public void onContent(byte[] content, String name, String contentType, String details, boolean[] flags) {
    if (null != m_listener)
      m_listener.reportContent(content, name, contentType, details, flags);
  }

  public void onTlsStatus(String message) {
    if (null != m_listener)
      m_listener.reportText(message);
  }

  public void onStatus(int status) {
    if ((null != m_listener) && !isSuppressed())
      m_listener.reportStatus(status);
  }

  public void onData(int id, long size, int length, byte[] data) {
    if ((null != m_listener) && !isSuppressed())
      m_listener.reportData(id, size, length, data);
  }

  /**
   * Protected, so subclasses can reach or replace the session directly.
   */
  protected FileTransferSession m_listener;
}
