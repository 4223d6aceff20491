package SelveVik;

/**
 * The side that owns a forwarded connection (a SourceAwareStream): whether it is connected, closed
 * or paused, and where the stream reports its errors.
 */
interface RemoteForwarder
{
  boolean isConnected();

  boolean isClosed();

  // While paused, the stream does not move data into the SSH channel.
  boolean isPaused();

  void onError(int code, String message);
}
