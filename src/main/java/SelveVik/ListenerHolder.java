package SelveVik;

/**
 * Connection that keeps a FileTransferSession listener.
 */
class ListenerHolder extends GoogleCloudConnection
{
  private FileTransferSession listener4;

  public ListenerHolder(Object aConn, Object aMsgListener, FileTransferSession aListener)
  {
    super(aConn, aMsgListener);
    this.listener4 = aListener;
  }
}
