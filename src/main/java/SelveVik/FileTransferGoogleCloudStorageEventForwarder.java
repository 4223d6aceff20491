package SelveVik;

/**
 * Forwards the Google Cloud engine's events (FileTransferGoogleCloudStorageClient) to a FileTransferSession; suppressed
 * while the engine is set and not active, as the session's other adapters are.
 */
class FileTransferGoogleCloudStorageEventForwarder extends ForwardingEventListener implements GoogleCloudConnectionListener
{
  private FileTransferGoogleCloudStorageClient target;

  public FileTransferGoogleCloudStorageEventForwarder(FileTransferSession session)
  {
    super(session);
  }

  public void setTarget(FileTransferGoogleCloudStorageClient holder)
  {
    this.target = holder;
  }

  @Override
  protected boolean isSuppressed()
  {
    return target != null && !target.isActive();
  }
}
