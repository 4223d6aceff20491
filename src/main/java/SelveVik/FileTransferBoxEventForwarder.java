/*
 * Forwards a FileTransferSession's events, but holds them back while an attached
 * FileTransferBoxClient reports that it is not ready.
 */
package SelveVik;

class FileTransferBoxEventForwarder extends ForwardingEventListener implements BoxConnectionListener
{
	private FileTransferBoxClient target;

	public FileTransferBoxEventForwarder(FileTransferSession p1)
	{
		super(p1);
	}

	public void setTarget(FileTransferBoxClient p1)
	{
		this.target = p1;
	}

	@Override
	protected boolean isSuppressed()
	{
		// With no target set, events are never suppressed.
		return target != null && !target.isReady();
	}
}
