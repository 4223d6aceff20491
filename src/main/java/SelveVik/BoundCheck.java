package SelveVik;

class BoundCheck extends ForwardingEventListener implements FlagListener
{
  private FileTransferGoogleDriveClient pairedSession;
  public BoundCheck(FileTransferSession routeObj)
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
  public void setTarget(FileTransferGoogleDriveClient ps)
  {
    setSession(ps);
  }
}
