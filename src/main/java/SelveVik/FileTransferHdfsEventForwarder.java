/*
 * Forwards transfer events to the session it wraps; isSuppressed is true only while an owner is
 * set and not yet done.
 */
package SelveVik;

class FileTransferHdfsEventForwarder extends ForwardingEventListener implements TransferListener
{
  private FileTransferHdfsClient owner;

  public FileTransferHdfsEventForwarder(FileTransferSession client)
  {
    super(client);
  }

  public void setOwner(FileTransferHdfsClient owner)
  {
    this.owner = owner;
  }

  @Override
  protected boolean isSuppressed()
  {
    return (owner != null && !owner.isDone());
  }
}
