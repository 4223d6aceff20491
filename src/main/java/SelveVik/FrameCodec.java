/*
 * Encodes and decodes an ASN.1 SEQUENCE whose first element is a type value. A type of 0 adds the
 * zero-case element, a type of 2 adds the two-case element, and any other type adds neither. Body
 * and trailer follow in every case. Encoding and decoding use this same order.
 */
package SelveVik;

/**ASN.1 SEQUENCE encoder and decoder whose second element depends on the type element.*/
class FrameCodec extends AsnDecoder {
	CiAdapter typeCodec = new CiAdapter();
	TwoPartSequence zeroCodec = new TwoPartSequence();
	WideDigest twoCodec = new WideDigest();
	DefaultAdapter bodyCodec = new DefaultAdapter();
	ByteArrayWriter trailerCodec = new ByteArrayWriter();
	public FrameCodec() {
		expectedTag = 0x30;
	}

	@Override
	public void writeTo(BerBuffer os) throws ProviderException {
		BerBuffer collector = new BerBuffer();
		typeCodec.writeTo(collector);
		// The type must be written first, since the element after it depends on decodedValue.
		if (typeCodec.decodedValue == 0) zeroCodec.writeTo(collector);
		else if (typeCodec.decodedValue == 2) twoCodec.writeTo(collector);
		bodyCodec.writeTo(collector);
		trailerCodec.writeTo(collector);
		collector.setTagNo(expectedTag);
		os.writeResult(collector.buildResult());
	}
	
	@Override
	protected int decodeContent(byte [] data, int offset) {
		int pos = offset;
		pos = typeCodec.decode(data,  pos);
		// Each step returns the position reached as soon as one element is not done, leaving later
		// elements undecoded.
		if (!typeCodec.done) return pos;
		if (typeCodec.decodedValue == 0) {
			pos = zeroCodec.decode(data, pos);
			if (!zeroCodec.done) return pos;
		} else if (typeCodec.decodedValue == 2) {
			pos = twoCodec.decode(data, pos);
			if (!twoCodec.done) return pos;
		}
		pos = bodyCodec.decode(data, pos);
		if (!bodyCodec.done) return pos;
		pos = trailerCodec.decode(data, pos);
		if (!trailerCodec.done) return pos;
		return skipEndOfContents(data, pos);
	}
}
