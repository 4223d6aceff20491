package SelveVik;

class Section {
	/** the leading block of the inner element. */
	public SegmentGroup header = new SegmentGroup();

	public AsnAlgorithmIdentifier index = new AsnAlgorithmIdentifier();
	/** the bit string value. */
	public byte[] key = CryptoConfigBase.EMPTY_BYTES;
	/** the encoded bytes of the whole element. */
	public byte[] value = CryptoConfigBase.EMPTY_BYTES;
	/** the encoded bytes of the inner element. */
	public byte[] checksum = CryptoConfigBase.EMPTY_BYTES;

	/**
	 * Parses the contents.
	 * 
	 * @param parser
	 *            the {@code AsnParser} to use.
	 */
	public void readFrom(AsnParser parser) {
		// The outer raw-data marker brackets the whole element into value; the inner one captures
		// only the header into checksum.
		parser.beginRawData();
		parser.beginSequence();
		parser.beginRawData();
		header.read(parser);
		checksum = parser.endRawData();
		index.decode(parser);
		
		key = parser.readBitString();
		parser.endSequence();
		value = parser.endRawData();
	}
}
