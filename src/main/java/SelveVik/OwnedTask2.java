package SelveVik;

/**
 * An event listener forwarder which is associated with an owning
 * {@link ResourceIndexField}.
 */
class OwnedTask2 extends ForwardingEventListener implements CellFlagWriter {

    private ResourceIndexField owner;

    public OwnedTask2(FileTransferSession route) {
        super(route);
    }

    public void setOwner(ResourceIndexField owner) {
        this.owner = owner;
    }

    @Override
    protected boolean isSuppressed() {
        // Events are suppressed while an owner is set and not done. Without an owner, nothing is
        // suppressed.
        return owner != null && !owner.isDone();
    }
}
