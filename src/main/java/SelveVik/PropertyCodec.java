/*
 * Encodes and decodes a tag 0x30 structure that holds a byte-array header followed by an integer
 * body. Encoding writes both into an inner parser and emits it under expectedTag. Decoding reads
 * the header and then the body, and it returns the offset reached as soon as a part is not done.
 */
package SelveVik;

class PropertyCodec extends AsnDecoder {
	ByteArrayWriter header;
	IntegerValue body;

	public PropertyCodec() {
		header = new ByteArrayWriter();
		body = new IntegerValue();
		expectedTag = 0x30;
	}

	@Override
	public void writeTo(BerBuffer out) throws ProviderException {
		Asn1Parser inner = new Asn1Parser();
		this.header.writeTo(inner);
		this.body.writeTo(inner);
		inner.setTagNo(expectedTag);
		out.writeResult(inner.buildResult());
	}

	@Override
	protected int decodeContent(byte[] data, int offset) {
		offset = header.decode(data, offset);
		if (!header.done) {
			return offset;
		}
		offset = body.decode(data, offset);
		if (!body.done) {
			return offset;
		}
		return skipEndOfContents(data, offset);
	}
}
