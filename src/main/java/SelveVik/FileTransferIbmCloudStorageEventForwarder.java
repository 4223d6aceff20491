package SelveVik;

/**
 * Binds a FileTransferSession to the listener base with no behaviour of its own.
 */
class FileTransferIbmCloudStorageEventForwarder extends ListenerBase<Request, Object, S3MultipartPart> implements IbmCloudStorageClientListener 
{
	public FileTransferIbmCloudStorageEventForwarder(final FileTransferSession route) {
		super(route);
	}
}
