package SelveVik;

class BoundCheck extends ForwardingEventListener implements FlagListener
{
  private PairedSession pairedSession;
  public BoundCheck(FileTransferSession routeObj)
  {
    super(routeObj);
  }
  public void setSession(PairedSession ps)
  {
    pairedSession = ps;
  }
  @Override
  protected boolean isSuppressed()
  {
    return (pairedSession != null && !pairedSession.isBound());
  }
  public void setTarget(PairedSession ps)
  {
    setSession(ps);
  }
}
