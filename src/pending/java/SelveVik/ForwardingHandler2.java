package SelveVik;

/**
 * Intermediate class used to forward events from the lower protocol
 * layer to the control connection.
 */
class ForwardingHandler2
  extends SecureTcpClient
{
  public ForwardingHandler2()
  {
    super();
  }

  @Override
  public void fireConnectionEvent(int event_id, String param)
  {
    delegate.logInfo(event_id, param);
  }

  @Override
  public void fireStatusEvent(String state, int event_id, String param, String response)
  {
    delegate.logDebug(state, event_id, param);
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
    delegate.reset();
  }

  @Override
  public void notifyMessage(String text)
  {
    delegate.logText(text);
  }

  @Override
  public void checkServerKey(byte[] pubKey, String oid, String sign, String sizDiffie, boolean[] renewalStatus)
  {
    delegate.checkServerKey(pubKey, oid, sign, sizDiffie, renewalStatus);
  }

  private ControlConnection delegate;

}
