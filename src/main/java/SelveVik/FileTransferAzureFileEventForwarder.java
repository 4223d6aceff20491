package SelveVik;

/**
 * A forwarding adapter that is suppressed while its delegate is set and not active.<p>
 *
 */
class FileTransferAzureFileEventForwarder extends ForwardingEventListener implements EventListener {
	private FileTransferAzureFileClient delegate;

	public FileTransferAzureFileEventForwarder(FileTransferSession listener) {
		super(listener);
	}

	public void setDelegate(FileTransferAzureFileClient delegate) {
		this.delegate = delegate;
	}

	@Override
	protected boolean isSuppressed() {
		return (delegate != null && !delegate.isActive());
	}
}
