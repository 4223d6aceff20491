package SelveVik;

/**
 * Forwards the Google Cloud engine's events (ListenerHolder) to a FileTransferSession; suppressed
 * while the engine is set and not active, as the session's other adapters are.
 */
class ListenerHolderAdapter extends ForwardingEventListener implements Http3Contract
{
  private ListenerHolder target;

  public ListenerHolderAdapter(FileTransferSession session)
  {
    super(session);
  }

  public void setTarget(ListenerHolder holder)
  {
    this.target = holder;
  }

  @Override
  protected boolean isSuppressed()
  {
    return target != null && !target.isActive();
  }
}
