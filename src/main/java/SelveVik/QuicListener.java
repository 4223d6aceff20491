/*
 * Adds QUIC callbacks to the TLS listener: status, per-connection logs and errors, connect and
 * close events, and data tagged with stream and message ids.
 */
package SelveVik;

public interface QuicListener extends TlsEventListener
{
  public void onStatus(String level, int code, String description);

  public void onLog(int connectionId, String message);

  public void onError(int connectionId, String message);

  public void onConnected(int connectionId);

  public void onData(int connectionId, long streamId, int messageId, byte[] data);

  public void onClosed(int connectionId);
}
