/*
 * Encodes its content under tag 12, set in the constructor and used by writeTo.
 */
package SelveVik;

/**
 * Writes its content with tag 12.
 */
class FixedWidthWriter extends AsnDecoder {

	public FixedWidthWriter() {
		super();
		this.expectedTag = 12;
	}
	
	@Override
	public void writeTo(BerBuffer b) throws ProviderException {
		b.writeBytesWithTag(this.content, this.expectedTag);
	}	
	
	
}
