package SelveVik;

/**
 * Adds no behaviour; all of it comes from ListenerBase with these type arguments.
 */
class FileTransferLinodeEventForwarder extends ListenerBase<Request, Object, S3MultipartPart> implements LinodeStorageClientListener {
	public FileTransferLinodeEventForwarder(FileTransferSession fileTransferSession) {
		super(fileTransferSession);
	}
}
