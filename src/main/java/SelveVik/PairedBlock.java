package SelveVik;

/**
 * Maintains a pair of entry values.
 */
class PairedBlock extends AsnDecoder {
	FallbackEntry first = new FallbackEntry();
	ByteArrayWriter second = new ByteArrayWriter();

	/**
	 * Instantiates a new instance.
	 */
	public PairedBlock() {
		super();
		expectedTag = 0x30;
	}

	/**
	 * Writes to the specified target.
	 * 
	 * @param out
	 *            the {@code BerBuffer} to use.
	 * @throws ProviderException
	 *             on error.
	 */
	@Override
	public void writeTo(BerBuffer out) throws ProviderException {
		// Both parts are first written to a separate buffer so the sequence tag can wrap them
		// before the result goes to out.
		BerBuffer buf = new BerBuffer();
		this.first.writeTo(buf);
		this.second.writeTo(buf);
		buf.setTagNo(this.expectedTag);
		out.writeChild(buf.buildResult());
	}

	/**
	 * Parses the contents.
	 * 
	 * @param value
	 *            the value.
	 * @param offset
	 *            the {@code int} offset.
	 * @return the {@code int} offset after the parsed content.
	 */
	@Override
	protected int decodeContent(byte[] value, int offset) {
		// Decoding stops at the first invalid part and returns the offset reached so far; the
		// end-of-contents marker is skipped only after both parts decode.
		offset = this.first.decode(value, offset);
		if (!this.first.done) {
			return offset;
		}
		offset = this.second.decode(value, offset);
		if (!this.second.done) {
			return offset;
		}
		offset = skipEndOfContents(value, offset);
		return offset;
	}
}
