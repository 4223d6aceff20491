package SelveVik;

/**
 * Writes a SEQUENCE that holds an OID SEQUENCE, then the payload under tag 3.
 */
class PayloadMessage extends Asn1Object {

	String name;
	byte[] payload;

	public PayloadMessage() {
		// 48 is the tag a constructed SEQUENCE carries.
		this.expectedTag = 48;
	}

	@Override
	public void writeTo(BerBuffer berBuffer) throws ProviderException {
		BerBuffer ber = new BerBuffer();
		ber.beginSequence();
		ber.beginSequence();
		ber.writeOid(this.name);
		ber.endSequence();
		ber.writeUnsignedBytesWithTag(this.payload, 3);
		ber.endSequence();
		berBuffer.writeResult(ber.buildResult());
	}
}
