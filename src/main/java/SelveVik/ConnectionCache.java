/*
 * Passes the session to ListenerBase and declares GoogleCloudConnectionListener; adds no behaviour
 * of its own.
 */
package SelveVik;

class ConnectionCache extends ListenerBase<Request, Object, S3MultipartPart>
  implements GoogleCloudConnectionListener
{
  public ConnectionCache(FileTransferSession session)
  {
    super(session);
  }
}
