package SelveVik;

/**
 * Adds no behaviour; all of it comes from ListenerBase with these type arguments.
 */
class ConnectionFactory2 extends ListenerBase<Request, Object, StunRequestParams> implements PathNodeView {
	public ConnectionFactory2(FileTransferSession fileTransferSession) {
		super(fileTransferSession);
	}
}
