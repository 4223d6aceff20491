package SelveVik;

/**
 * A DropboxClientListener that is suppressed while its
 * FileTransferDropboxClient owner is set and not enabled.
 */
class FileTransferDropboxEventForwarder extends ForwardingEventListener implements DropboxClientListener {
	private FileTransferDropboxClient owner;
	
	public FileTransferDropboxEventForwarder(FileTransferSession target) {
		super(target);
	}
	
	public void setOwner(FileTransferDropboxClient owner) {
		this.owner = owner;
	}
	
	@Override
	protected boolean isSuppressed() {
		// With no owner set, the task is never suppressed.
		return owner != null && !owner.isEnabled();
	}
}
