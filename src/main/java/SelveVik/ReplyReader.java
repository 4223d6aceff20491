package SelveVik;

/**
 * Reads an octet string value from an encoded stream.
 */

class ReplyReader extends AsnDecoder {
	
	/**
	 * The helper reader object.
	 */
	DerDecoder reader;

	private byte[] pendingBytes=null;

	/**
	 * The constructor
	 */	
	public ReplyReader() {

		reader = new DerDecoder();
		// 0x04 is the DER tag for OCTET STRING.
		expectedTag = 0x04;

	}
	
	@Override
	protected int decodeContent(byte[] data, int file_off){
		int datalen = reader.parse( data,file_off);
		// Handles indefinite-length encodings by moving past any end-of-contents marker that
		// follows the value.
		int off = skipEndOfContents( data,datalen);
		pendingBytes=reader.getRawBytes(data);
		return off;
	}

	/**
	 * Returns the decoded value bytes
	 */
	public byte[] getPendingBytes() { return pendingBytes; }
	
}
