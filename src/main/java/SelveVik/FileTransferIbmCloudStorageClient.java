package SelveVik;

/**
 * Key/value pair that also carries a FileTransferSession tag.
 */
class FileTransferIbmCloudStorageClient extends IbmCloudStorageClient {
	private FileTransferSession tag;
	
	public FileTransferIbmCloudStorageClient(Object key, Object value, FileTransferSession tag) {
		super(key, value);
		this.tag = tag;
	}
}
