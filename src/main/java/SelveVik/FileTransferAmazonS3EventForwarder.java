package SelveVik;

class FileTransferAmazonS3EventForwarder extends ListenerBase<Request, Object, S3MultipartPart>
    implements FileTransferAmazonS3ClientListener {

	/**
	 * Everything is handled by the base listener.
	 */
	public FileTransferAmazonS3EventForwarder(FileTransferSession source) {
		super(source);
	}

}
