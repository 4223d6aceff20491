package SelveVik;

/**
 * Binds a FileTransferSession to the listener base with no behaviour of its own.
 */
class ObjectBinding extends ListenerBase<Request, Object, StunRequestParams> implements Versioned 
{
	public ObjectBinding(final FileTransferSession route) {
		super(route);
	}
}
