package SelveVik;

class FileTransferAmazonS3EventForwarder extends ListenerBase<Request, Object, StunRequestParams>
    implements ExtendedSource {

	/**
	 * Everything is handled by the base listener.
	 */
	public FileTransferAmazonS3EventForwarder(FileTransferSession source) {
		super(source);
	}

}
