package SelveVik;

/**
 * Adds no behaviour; all of it comes from ListenerBase with these type arguments.
 */
class FileTransferLinodeEventForwarder extends ListenerBase<Request, Object, StunRequestParams> implements LinodeStorageClientListener {
	public FileTransferLinodeEventForwarder(FileTransferSession fileTransferSession) {
		super(fileTransferSession);
	}
}
