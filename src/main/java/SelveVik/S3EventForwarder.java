/*
 * Relays ServerMarker callbacks from an ObjectPair client to an optional DiagnosticSink and offers
 * one value lookup by name. The constructor creates the client with this forwarder as its first
 * argument and the given parent, or the forwarder itself when the parent is null. It then sets the
 * client's defaults while the initializing flag is raised. With no sink, every callback is dropped
 * after its null check.
 */
package SelveVik;

public class S3EventForwarder implements ServerMarker {

  public S3EventForwarder() {
    this(null);
  }

  public S3EventForwarder(DiagnosticSink h) {
    this(h, null);
  }

  public S3EventForwarder(DiagnosticSink h, Object parent) {
    super();
    m_listener = h;
    try {
      // A ProtocolException from any default is swallowed, and the defaults after it stay unset.
      // The initializing flag is cleared after the try block either way.
      m_client = new ObjectPair(this, parent != null ? parent : this);
      m_client.initializing = true;
      m_client.setEventsEnabled(false);
      m_client.setLogLevel(0);
      m_client.setXmlHeader("");
      m_client.validatePath("");
    }
    catch (ProtocolException e) {
    }
    m_client.initializing = false;
  }

  public String getCachedValue(String value) {
    try {
      // A ProtocolException from the lookup is rethrown as CryptoRuntimeException.
      return m_client.getValueByName(value);
    }
    catch (ProtocolException e) {
      throw new CryptoRuntimeException(e);
    }
  }

  // Event callbacks are forwarded to the listener when one is set.
  @Override
  public void warnCode(String name, String value, int code, String text) {
    // Sink method names differ from the callback names: warnCode goes to logEvent,
    // onTransactionEnd to logError and onError to logCode.
    if (null != m_listener)
      m_listener.logEvent(name, value, code, text);
  }

  @Override
  public void onInterchangeEnd(String name, String value, String text) {
    if (null != m_listener)
      m_listener.logPair(name, value, text);
  }

  @Override
  public void flush() {
    // Passes the flush on to the sink; the forwarder has no buffered state of its own.
    if (null != m_listener)
      m_listener.flush();
  }

  @Override
  public void onTransactionEnd(String name, String value, int code, String text) {
    if (null != m_listener)
      m_listener.logError(name, value, code, text);
  }

  @Override
  public void onError(int level, String message) {
    if (null != m_listener)
      m_listener.logCode(level, message);
  }

  @Override
  public void onResolveSchema(String name, String value) {
    if (null != m_listener)
      m_listener.logDetail(name, value);
  }

  @Override
  public void warnDetail(String name, String value, String text, String extra) {
    if (null != m_listener)
      m_listener.logFull(name, value, text, extra);
  }

  @Override
  public void onGroupStart(String name, String value, String text) {
    if (null != m_listener)
      m_listener.logInfo(name, value, text);
  }

  @Override
  public void onInterchangeStart(String name, String value, String text) {
    if (null != m_listener)
      m_listener.logDebug(name, value, text);
  }

  @Override
  public void logText(String message) {
    if (null != m_listener)
      m_listener.logText(message);
  }

  @Override
  public void onTransactionStart(String name, String value, String text, String extra) {
    if (null != m_listener)
      m_listener.logTrace(name, value, text, extra);
  }

  @Override
  public void logEvent(int status, String value1, int value2, String value3, String value4, String value5, String value6, int value7) {
    // All eight values pass to logRecord in the same order.
    if (null != m_listener)
      m_listener.logRecord(status, value1, value2, value3, value4, value5, value6, value7);
  }

  private ObjectPair m_client = null;
  /**
   * Null when the forwarder is built without a sink.
   */
  private DiagnosticSink m_listener = null;
}
