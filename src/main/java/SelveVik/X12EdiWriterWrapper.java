package SelveVik;

/**
 * Decodes messages through an engine and forwards the engine's events to an
 * optional listener.
 */
public class X12EdiWriterWrapper implements X12EdiWriterListener
{
  private X12EdiWriter engine = null;
  private X12EdiWriterWrapperListener listener = null;

  /**
   * Constructs a new X12EdiWriterWrapper without a listener.
   */
  public X12EdiWriterWrapper()
  {
    this(null);
  }

  /**
   * Constructs a new X12EdiWriterWrapper with the given event handler as
   * target.
   *
   * @param forwardingListener the event handler to send forwarded events
   *                               to.
   */
  public X12EdiWriterWrapper(X12EdiWriterWrapperListener forwardingListener)
  {
    this(forwardingListener, null);
  }

  /**
   * Constructs a new X12EdiWriterWrapper with the given event handler as
   * target and using the specified user specified object.
   *
   * @param forwardingListener the event handler to send forwarded events
   *                               to.
   * @param userObject         the user specified object to pass into the
   *                               engine; this forwarder is used when null.
   */
  public X12EdiWriterWrapper(X12EdiWriterWrapperListener forwardingListener,
    Object userObject)
  {
    super();
    this.listener = forwardingListener;
    try
    {
      engine = new X12EdiWriter(this,
        userObject == null ? this : userObject);
      engine.initializing = true;
      engine.setEventsEnabled(false);
      engine.setLogLevel(0);
      engine.setFileName("");
    }
    catch (ProviderException ex)
    {
      // configuration errors are ignored
    }
    engine.initializing = false;
  }

  /**
   * Takes a protected message and returns the raw version.
   *
   * @return the unprotected message.
   * @exception CryptoRuntimeException if a problem occurred.
   */
  public String decode(String message)
  {
    String result = null;
    try
    {
      result = engine.getConfigValueByName(message);
    }
    catch (ProviderException ex)
    {
      throw new CryptoRuntimeException(ex);
    }
    return result;
  }

  /**
   * Forwards a status message to the listener, if any.
   *
   * @param messageType the status code.
   * @param message     the associated text.
   */
  @Override
  public void status(int messageType, String message)
  {
    if (listener != null)
    {
      listener.onReply(messageType, message);
    }
  }

  /**
   * Forwards an encoded message to the listener, if any.
   *
   * @param message the encoded message.
   */
  @Override
  public void data(byte[] message)
  {
    if (listener != null)
    {
      listener.onData(message);
    }
  }

  /**
   * Forwards a decoded message to the listener, if any.
   */
  @Override
  public void record(int connectId, String databaseId,
    int databaseType, String message, String filename,
    String encoding, int protocVersion)
  {
    if (listener != null)
    {
      listener.onEvent(connectId, databaseId, databaseType,
        message, filename, encoding, protocVersion);
    }
  }
}
