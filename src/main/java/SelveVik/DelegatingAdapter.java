package SelveVik;

/**
 * A forwarding adapter that is suppressed while its delegate is set and not active.<p>
 *
 */
class DelegatingAdapter extends ForwardingEventListener implements EventListener {
	private FlaggedPair delegate;

	public DelegatingAdapter(FileTransferSession listener) {
		super(listener);
	}

	public void setDelegate(FlaggedPair delegate) {
		this.delegate = delegate;
	}

	@Override
	protected boolean isSuppressed() {
		return (delegate != null && !delegate.isActive());
	}
}
