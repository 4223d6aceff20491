/*
 * Decodes and re-encodes a SET OF whose children are all CompositeDecoder elements, and keeps the
 * raw header bytes from the first parse.
 */
package SelveVik;

/***************************************************************************
 * BER SET OF element (tag 0x31) that keeps a copy of its encoded header.
 **************************************************************************/
class BerSetOfAttributes extends ElementGroup {
	byte[] encodedHeader = null;

	public BerSetOfAttributes() {
		expectedTag = 0x31;
	}

	@Override
	public int decode(byte[] buffer, int offset) throws ProviderException {
		int headerLen = super.decode(buffer, offset);
		// The header is copied only once. In the long form, the low seven bits of the second byte
		// count the length bytes, so 0x31 0x82 0x01 0x00 gives hdrLength 2 and a four-byte header.
		if (headerParsed && encodedHeader == null) {
			int nextByte = buffer[offset + 1] & 0xFF;
			if ((nextByte & 0x80) > 0) {
				int hdrLength = nextByte & 0x7F;
				encodedHeader = new byte[hdrLength + 2]; // { tag, size, length byte(s)}
				for (int i = 0; i < encodedHeader.length; i++)
					encodedHeader[i] = buffer[offset + i];
			} else {
				encodedHeader = new byte[] { buffer[offset], buffer[offset + 1] };
			}
		}
		return headerLen;
	}

	@Override
	public void writeTo(BerBuffer writer) throws ProviderException {
		BerBuffer myWriter = new BerBuffer();
		// Children are encoded into a separate buffer first so that the outer tag and the total
		// length can be applied around them. Any other child type aborts with error 222.
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof CompositeDecoder)
				((CompositeDecoder) children.get(i)).writeTo(myWriter);
			else
				throw new ProviderException(222,
						"Type validation error in SetOfAttributeValues.");
		}
		myWriter.setTagNo(expectedTag);
		writer.writeResult(myWriter.buildResult());
	}

	@Override
	protected int decodeContent(byte[] buffer, int offset) {
		content = StringUtil.copyRange(buffer, offset, length);
		return super.decodeContent(buffer, offset);
	}

	@Override
	protected AsnDecoder createChild() {
		return new CompositeDecoder();
	}
}
