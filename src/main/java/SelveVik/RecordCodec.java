package SelveVik;

class RecordCodec {
	public RequestRecord header = new RequestRecord();
	public AsnAlgorithmIdentifier body = new AsnAlgorithmIdentifier();
	/**
	 * Stays at the default bytes until readFrom runs.
	 */
	public byte[] encoded = CryptoConfigBase.EMPTY_BYTES;

	/**
	 * Reads the request record, algorithm identifier and bit string in order inside the element
	 * for theContext.
	 */
	public void readFrom(AsnParser theParser, int theContext) {
		theParser.beginElement(theContext);
		header.read(theParser);
		body.decode(theParser);
		encoded = theParser.readBitString();
		theParser.endElement();
	}
}
