/*
 * A GoogleCloudConnection built from a connection and a message listener that also holds the
 * caller's FileTransferSession.
 */
package SelveVik;

class FileTransferGoogleCloudStorageClient extends GoogleCloudConnection
{
  private FileTransferSession listener4;

  public FileTransferGoogleCloudStorageClient(Object aConn, Object aMsgListener, FileTransferSession aListener)
  {
    super(aConn, aMsgListener);
    this.listener4 = aListener;
  }
}
