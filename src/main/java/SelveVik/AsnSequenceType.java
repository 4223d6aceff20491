/*
 * Encodes and decodes a constructed value made of three fields in a fixed order: valueField,
 * serialField, then bodyField. Encoding writes all three into a scratch BerBuffer, wraps that
 * buffer with expectedTag and copies the result into the caller's buffer. Decoding reads the
 * fields in the same order and stops at the first field whose done flag is still false.
 */
package SelveVik;

class AsnSequenceType
extends AsnDecoder
{
	PlaceholderBase valueField = new PlaceholderBase();
	BaseHandler serialField = new BaseHandler();
	Asn1StreamDecoder bodyField;

	public AsnSequenceType()
	{
		// The two constructors differ only in the tag bodyField expects (128 here, 160 in the
		// other) and in whether the body decoder gets a ByteRangeWriter.
		this.expectedTag = 48;
		this.bodyField = new Asn1StreamDecoder();
		this.bodyField.setExpectedTag(128);
	}

	public AsnSequenceType(ByteRangeWriter rangeWriter)
	{
		this.expectedTag = 48;
		this.bodyField = new Asn1StreamDecoder(rangeWriter);
		this.bodyField.setExpectedTag(160);
	}

	@Override
	public void writeTo(BerBuffer buffer)
	throws ProtocolException {
		BerBuffer tempBuffer = new BerBuffer();
		this.valueField.writeTo(tempBuffer);
		this.serialField.writeTo(tempBuffer);
		this.bodyField.writeTo(tempBuffer);
		tempBuffer.wrapWithTag(this.expectedTag);
		buffer.writeResult(tempBuffer.buildResult());
	}

	@Override
	protected int decodeContent(byte[] data, int offset) {
		int afterValue = this.valueField.decode(data, offset);
		if (!this.valueField.done) {
			return afterValue;
		}
		int position = this.serialField.decode(data, afterValue);
		if (!this.serialField.done) {
			return position;
		}
		position = this.bodyField.decode(data, position);
		if (!this.bodyField.done) {
			return position;
		}
		position = this.skipEndOfContents(data, position);
		return position;
	}
}
