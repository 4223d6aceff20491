package SelveVik;

public interface QuicConnectionListener
{
  /**
   * Delivers a received datagram with the sending host and port.
   */
  public void onData(byte[] data, String host, int port);

  public void onMessage(int level, String message);
}
