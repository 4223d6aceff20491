/*
 * Encodes and decodes an ASN.1 SEQUENCE of three ParamIntItem values, always in the order header,
 * body, trailer. Decoding fills the same fields in that order and stops once one of them is not
 * done.
 */
package SelveVik;

// SEQUENCE of three items; decoding stops at the first one that is absent

class ChainedCodec extends Asn1Object {
	ParamIntItem headerCodec, bodyCodec, trailerCodec;

	public ChainedCodec() {
		headerCodec = new ParamIntItem();
		bodyCodec = new ParamIntItem();
		trailerCodec = new ParamIntItem();
		expectedTag = 48; // SEQUENCE
	}

	@Override
	public void writeTo(BerBuffer enclosing) throws ProtocolException {
		Asn1Parser generator = new Asn1Parser();
		headerCodec.writeTo(generator);
		bodyCodec.writeTo(generator);
		trailerCodec.writeTo(generator);
		// The three items go into a fresh generator first; the SEQUENCE tag is then set on it, and
		// the built result is appended to the enclosing buffer.
		generator.setTagNo(expectedTag);
		enclosing.writeResult(generator.buildResult());
	}

	@Override
	protected int decodeContent(byte[] buffer, int index) {
		index = headerCodec.decode(buffer, index);
		if (!headerCodec.done)
			return index;
		index = bodyCodec.decode(buffer, index);
		if (!bodyCodec.done)
			return index;
		index = trailerCodec.decode(buffer, index);
		if (!trailerCodec.done)
			return index;
		// Reached only after all three items decoded; any earlier stop returns the index where
		// that item left off.
		return skipEndOfContents(buffer, index);
	}
}
