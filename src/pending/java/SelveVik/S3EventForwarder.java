package SelveVik;

public class S3EventForwarder implements ServerMarker {

  public S3EventForwarder() {
    this(null);
  }

  public S3EventForwarder(DiagnosticSink h) {
    this(h, null);
  }

  /**
   * Defaults are set under the initializing flag, and a ProtocolException during setup is
   * swallowed; the flag is always cleared afterwards.
   */
  public S3EventForwarder(DiagnosticSink h, Object parent) {
    super();
    m_listener = h;
    try {
      m_client = new ObjectPair(this, parent != null ? parent : this);
      m_client.initializing = true;
      m_client.setActive(false);
      m_client.setMode(0);
      m_client.setName("");
      m_client.setValue("");
    }
    catch (ProtocolException e) {
    }
    m_client.initializing = false;
  }

  /**
   * Wraps the checked ProtocolException in the unchecked CryptoRuntimeException.
   */
  public String getCachedValue(String value) {
    try {
      return m_client.getCachedValue(value);
    }
    catch (ProtocolException e) {
      throw new CryptoRuntimeException(e);
    }
  }

  // Event callbacks are forwarded to the listener when one is set.
  @Override
  public void onEntry(String name, String value, int code, String text) {
    if (null != m_listener)
      m_listener.handleEntry(name, value, code, text);
  }

  @Override
  public void onAttribute(String name, String value, String text) {
    if (null != m_listener)
      m_listener.handleAttribute(name, value, text);
  }

  @Override
  public void onFinished() {
    if (null != m_listener)
      m_listener.handleFinished();
  }

  @Override
  public void onResult(String name, String value, int code, String text) {
    if (null != m_listener)
      m_listener.handleResult(name, value, code, text);
  }

  @Override
  public void onMessage(int level, String message) {
    if (null != m_listener)
      m_listener.handleMessage(level, message);
  }

  @Override
  public void onPair(String name, String value) {
    if (null != m_listener)
      m_listener.handlePair(name, value);
  }

  @Override
  public void onRecord(String name, String value, String text, String extra) {
    if (null != m_listener)
      m_listener.handleRecord(name, value, text, extra);
  }

  @Override
  public void onProperty(String name, String value, String text) {
    if (null != m_listener)
      m_listener.handleProperty(name, value, text);
  }

  @Override
  public void onHeader(String name, String value, String text) {
    if (null != m_listener)
      m_listener.handleHeader(name, value, text);
  }

  @Override
  public void onText(String message) {
    if (null != m_listener)
      m_listener.handleText(message);
  }

  @Override
  public void onRow(String name, String value, String text, String extra) {
    if (null != m_listener)
      m_listener.handleRow(name, value, text, extra);
  }

  /**
   * All eight detail values are passed on in their original order.
   */
  @Override
  public void onDetail(int status, String value1, int value2, String value3, String value4, String value5, String value6, int value7) {
    if (null != m_listener)
      m_listener.handleDetail(status, value1, value2, value3, value4, value5, value6, value7);
  }

  private ObjectPair m_client = null;
  private DiagnosticSink m_listener = null;
}
