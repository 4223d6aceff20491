/*
 * A DropboxClient that also keeps a reference to the FileTransferSession it belongs to.
 */
package SelveVik;

class FileTransferDropboxClient extends DropboxClient {
	private FileTransferSession owner;

	public FileTransferDropboxClient(Object key, Object value, FileTransferSession owner) {
		super(key, value);
		this.owner = owner;
	}
}
