package SelveVik;

/**
 * Key/value pair that also carries a FileTransferSession tag.
 */
class KeyedPair extends TransferConfig2 {
	private FileTransferSession tag;
	
	public KeyedPair(Object key, Object value, FileTransferSession tag) {
		super(key, value);
		this.tag = tag;
	}
}
