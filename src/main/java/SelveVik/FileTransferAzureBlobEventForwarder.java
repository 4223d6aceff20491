/*
 * Passes listener events on to a FileTransferSession through the forwarding base class, and
 * reports them as suppressed only while an owner client is set and not active.
 */
package SelveVik;

class FileTransferAzureBlobEventForwarder extends ForwardingEventListener
    implements BlobContainerClientListener {

  private FileTransferAzureBlobClient owner;

  public FileTransferAzureBlobEventForwarder(FileTransferSession target) {
    super(target);
  }

  public void setOwner(FileTransferAzureBlobClient owner) {
    this.owner = owner;
  }

  @Override
  protected boolean isSuppressed() {
    return owner != null && !owner.isActive();
  }
}
