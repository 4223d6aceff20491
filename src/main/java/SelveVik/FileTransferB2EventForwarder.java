package SelveVik;

/**
 * Forwards the B2 upload engine's events (FileTransferB2Client) to a FileTransferSession; suppressed while
 * the engine is set and not active, as the session's other adapters are.
 */
class FileTransferB2EventForwarder extends ForwardingEventListener implements FlagListener
{
	private FileTransferB2Client delegate;

	public FileTransferB2EventForwarder(FileTransferSession listener)
	{
		super(listener);
	}

	public void setDelegate(FileTransferB2Client delegate)
	{
		this.delegate = delegate;
	}

	@Override
	protected boolean isSuppressed()
	{
		return delegate != null && !delegate.isActive();
	}
}
