/*
 * Extends BlobContainerClient with a public marked flag that starts false and passes both
 * constructor arguments to the superclass unchanged.
 */
package SelveVik;

class FileTransferAzureBlobClient extends BlobContainerClient {
	public boolean marked = false;

	public FileTransferAzureBlobClient(Object a, Object b) {
		super(a, b);
	} // FileTransferAzureBlobClient
}
