/*
 * Forwards events to a FileTransferSession, but suppresses them while a paired Google Drive client
 * is set and not bound.
 */
package SelveVik;

class FileTransferGoogleDriveEventForwarder extends ForwardingEventListener implements FlagListener
{
  private FileTransferGoogleDriveClient pairedSession;
  public FileTransferGoogleDriveEventForwarder(FileTransferSession routeObj)
  {
    super(routeObj);
  }
  public void setSession(FileTransferGoogleDriveClient ps)
  {
    pairedSession = ps;
  }
  @Override
  protected boolean isSuppressed()
  {
    return (pairedSession != null && !pairedSession.isBound());
  }
  /**
   * Does the same as setSession: both replace the paired client.
   */
  public void setTarget(FileTransferGoogleDriveClient ps)
  {
    setSession(ps);
  }
}
