package SelveVik;

/**
 * An event listener forwarder which is associated with an owning
 * {@link FileTransferOneDriveClient}.
 */
class FileTransferOneDriveEventForwarder extends ForwardingEventListener implements GraphDriveConnectorListener {

    private FileTransferOneDriveClient owner;

    public FileTransferOneDriveEventForwarder(FileTransferSession route) {
        super(route);
    }

    public void setOwner(FileTransferOneDriveClient owner) {
        this.owner = owner;
    }

    @Override
    protected boolean isSuppressed() {
        // Events are suppressed while an owner is set and not done. Without an owner, nothing is
        // suppressed.
        return owner != null && !owner.isDone();
    }
}
