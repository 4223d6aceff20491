/*
 * Wraps raw BIT STRING content under tag 3 and writes it to a BerBuffer, failing with error 445
 * when content is null, empty or starts with a byte above 7; the no-argument constructor leaves
 * content null until it is set.
 */
package SelveVik;

class AsnBitString extends AsnDecoder {
	public AsnBitString() {
		this.expectedTag = 3;
	}

	public AsnBitString(byte[] data) {
		this.expectedTag = 3;
		this.content = data;
	}

	@Override
	public void writeTo(BerBuffer out) throws ProtocolException {
		// BIT STRING: the first content byte holds the unused-bit count (0..7).
		if (this.content == null || this.content.length == 0 || this.content[0] > 7) {
			throw new ProtocolException(445, "Error encoding.");
		} else {
			out.writeBytesWithTag(this.content, this.expectedTag);
		}
	}
}
