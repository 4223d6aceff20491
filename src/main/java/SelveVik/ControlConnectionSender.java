/*
 * Relays each callback raised by the SecureTcpClient layer to a ControlConnection delegate,
 * mapping one event kind onto one delegate method. Connection events become logInfo, protocol
 * events logWarning, logMessage becomes logError, TLS status becomes logText, data goes to
 * receiveBytes and certificate checks to receiveBlock. The class keeps no state of its own beyond
 * the delegate fixed in the constructor.
 */
package SelveVik;

/**
 * Intermediate class used to forward events from the lower protocol
 * layer to the control connection.
 */
class ControlConnectionSender
  extends SecureTcpClient
{
  public ControlConnectionSender(ControlConnection delegate, Object sync)
  {
    super(null, sync);
    this.delegate = delegate;
  }

  @Override
  public void fireConnectionEvent(int event_id, String param)
  {
    delegate.logInfo(event_id, param);
  }

  @Override
  public void fireStatusEvent(String state, int event_id, String param, String response)
  {
    // Only the state, event id and parameter reach the delegate; the response argument is not
    // passed on.
    delegate.reportInfo(state, event_id, param);
  }

  @Override
  public void fireDataEvent(byte[] buff, boolean useSSL)
  {
    delegate.receiveBytes(buff, useSSL);
  }

  @Override
  public void fireProtocolEvent(int event_id, String param)
  {
    delegate.logWarning(event_id, param);
  }

  @Override
  public void logMessage(int event_id, String param)
  {
    delegate.logError(event_id, param);
  }

  @Override
  public void fireReadyEvent()
  {
    // A ready event is not logged; it resets the delegate.
    delegate.reset();
  }

  @Override
  public void onTlsStatus(String text)
  {
    delegate.logText(text);
  }

  @Override
  public void checkServerCertificate(byte[] pubKey, String oid, String sign, String sizDiffie, boolean[] renewalStatus)
  {
    delegate.receiveBlock(pubKey, oid, sign, sizDiffie, renewalStatus);
  }

  private ControlConnection delegate;

}
