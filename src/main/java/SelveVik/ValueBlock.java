package SelveVik;

/**
 * Maintains a value for an entry.
 */
class ValueBlock {
	public byte[] payload = CryptoConfigBase.EMPTY_BYTES;
	public byte[] optionalA = null;
	public byte[] optionalB = null;

	/**
	 * Parses the contents.
	 * 
	 * @param parser
	 *            the {@code AsnParser} to use.
	 * @param tag
	 *            the {@code int}.
	 */
	public void readFrom(AsnParser parser, int tag) {
		parser.beginElement(tag);
		payload = parser.readRawElement();
		if (parser.hasMoreChildren()) {
			// Each optional child is read only if its tag matches; otherwise it stays null and the
			// element is closed without reading it.
			if (parser.getTag() == 0x30) {
				optionalA = parser.readRawElement();
			}
		}
		if (parser.hasMoreChildren()) {
			if (parser.getTag() == 0x31) {
				optionalB = parser.readRawElement();
			}
		}
		parser.endElement();
	}
}
