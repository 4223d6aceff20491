package SelveVik;

/**
 * Forwards the B2 upload engine's events (SessionState3) to a FileTransferSession; suppressed while
 * the engine is set and not active, as the session's other adapters are.
 */
class FileTransferB2EventForwarder extends ForwardingEventListener implements FlagListener
{
	private SessionState3 delegate;

	public FileTransferB2EventForwarder(FileTransferSession listener)
	{
		super(listener);
	}

	public void setDelegate(SessionState3 delegate)
	{
		this.delegate = delegate;
	}

	@Override
	protected boolean isSuppressed()
	{
		return delegate != null && !delegate.isActive();
	}
}
