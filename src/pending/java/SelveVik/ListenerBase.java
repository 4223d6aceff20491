package SelveVik;

/**
 * Event forwarder that is suppressed while its attached client reports itself inactive.
 */
abstract class ListenerBase<B extends Request, O, P extends StunRequestParams> extends ForwardingEventListener
{
  private S3ClientBase<B, O, P> listener;

  public ListenerBase(FileTransferSession aListener)
  {
    super(aListener);
  }

  public void setListener(S3ClientBase<B, O, P> holder) {
    this.listener = holder;
  }

  @Override
  protected boolean isSuppressed()
  {
    // Without a client attached, events are never suppressed.
    return (this.listener != null) && (!this.listener.isActive());
  }

  public void onEvent(int code, String connectionID, String command, long timestamp, String level, String path, String message)
  {
  }
}
