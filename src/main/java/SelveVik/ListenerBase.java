/*
 * Forwards events through ForwardingEventListener, suppressing them while a linked S3ClientBase
 * reports itself inactive. Transfer events reach onEvent, which does nothing here and is the hook
 * subclasses override.
 */
package SelveVik;

abstract class ListenerBase<B extends Request, O, P extends S3MultipartPart> extends ForwardingEventListener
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
    // With no client linked, nothing is suppressed; once a client is linked, suppression follows
    // its isActive() on each check.
    return (this.listener != null) && (!this.listener.isActive());
  }

  public void onEvent(int code, String connectionID, String command, long timestamp, String level, String path, String message)
  {
  }

  /** The client whose activity gates the events; the session's name for setListener. */
  @SuppressWarnings("unchecked")
  public void setTarget(S3ClientBase<?, ?, ?> holder) {
    setListener((S3ClientBase<B, O, P>) holder);
  }

  public void onTransferEvent(int code, String connectionID, String command, long timestamp, String level, String path, String message)
  {
    onEvent(code, connectionID, command, timestamp, level, path, message);
  }
}
