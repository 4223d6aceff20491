package SelveVik;

class OwnableTask extends ForwardingEventListener
    implements RangeFlagSetter {

  private FileTransferAzureBlobClient owner;

  public OwnableTask(FileTransferSession target) {
    super(target);
  }

  public void setOwner(FileTransferAzureBlobClient owner) {
    this.owner = owner;
  }

  @Override
  protected boolean isSuppressed() {
    // Suppressed only while an owner is set and inactive; with no owner the task is never
    // suppressed.
    return owner != null && !owner.isActive();
  }
}
