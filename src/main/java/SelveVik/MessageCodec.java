/*
 * Encodes and decodes one value under outer tag 48, made of a header, a body and a trailer
 * segment, always handled in that order.
 */
package SelveVik;

class MessageCodec extends AsnDecoder {
	CiAdapter headerSegment = new CiAdapter();
	RdnSequenceType bodySegment = new RdnSequenceType();
	AsnSequenceType trailerSegment;


	public MessageCodec() {
		expectedTag = 48;
		trailerSegment = new AsnSequenceType();
	}

	/**
	 * Only the trailer segment is given the encoder.
	 */
	public MessageCodec(ByteRangeWriter encoder) {
		expectedTag = 48;
		trailerSegment = new AsnSequenceType(encoder);
	}

	@Override
	public void writeTo(BerBuffer output) throws ProviderException {
		// The segments are first written into a scratch buffer so the outer tag can wrap their
		// combined content.
		BerBuffer temp = new BerBuffer();
		headerSegment.writeTo(temp);
		bodySegment.writeTo(temp);
		trailerSegment.writeTo(temp);
		temp.setTagNo(expectedTag);
		output.writeResult(temp.buildResult());
	}

	@Override
	protected int decodeContent(byte[] buffer, int pos) {
		// Each segment has to be decoded completely before the next one is read.
		pos = headerSegment.decode(buffer, pos);
		// A segment that is not yet done stops decoding here and returns the position reached so
		// far.
		if (!headerSegment.done) return pos;

		pos = bodySegment.decode(buffer, pos);
		if (!bodySegment.done) return pos;

		pos = trailerSegment.decode(buffer, pos);
		if (!trailerSegment.done) return pos;

		pos = skipEndOfContents(buffer, pos);
		return pos;
	}
}
