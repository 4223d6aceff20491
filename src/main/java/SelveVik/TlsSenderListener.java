/*
 * Adapts SecureTcpClient callbacks to a StunClient. Received data goes to onPacketReceived with a
 * fixed 2, and error, certificate and status events become prefixed log lines. The ready event
 * calls notifyDone. The constructor passes null and the sync object to the superclass.
 */
package SelveVik;

//------------------------------------------------------------------------------

class TlsSenderListener extends SecureTcpClient
{
  private StunClient sender;

  TlsSenderListener(StunClient sender, Object sync)
  {
    super(null, sync);
    this.sender = sender;
  }

  //------------------------------------------------------------------------------

  @Override
  public void fireDataEvent(byte[] buf, boolean partialData)
  {
    // partialData is ignored; every buffer is delivered whole with the same constant.
    sender.onPacketReceived(buf, 2);
  }

  //------------------------------------------------------------------------------

  @Override
  public void logMessage(int component, String text)
  {
    sender.logMessage("TLSSender error: " + component + "-" + text);
  }

  //------------------------------------------------------------------------------

  @Override
  public void checkServerCertificate(byte[] certificate, String info, String certSN, String certIssuer, boolean[] acceptedCertificate)
  {
    // Only logs. acceptedCertificate is left as the caller set it, so that value decides the
    // check.
    sender.logMessage("TLSSender authentication: Receive STUN server's certificate. Subject=" + info + " Issuer=" + certSN);
  }

  //------------------------------------------------------------------------------

  @Override
  public void onTlsStatus(String text)
  {
    sender.logMessage("TLSSender status: " + text);
  }

  //------------------------------------------------------------------------------

  @Override
  public void fireReadyEvent()
  {
    sender.notifyDone();
  }

  //------------------------------------------------------------------------------
}
