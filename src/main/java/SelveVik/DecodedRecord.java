/*
 * Reads a tagged element holding a version integer, an optional object identifier label, algorithm
 * options and a bit-string payload, in that order.
 */
package SelveVik;

class DecodedRecord
{
	public int version = 0;
	public String label = null;
	public AsnAlgorithmIdentifier options = new AsnAlgorithmIdentifier();
	public byte[] payload;

	public void decode(AsnParser r, int rtag) {
		r.beginElement(rtag);
		version = r.readInteger();
		// The label is read only when the next tag is 6, an OBJECT IDENTIFIER; otherwise it stays
		// null.
		if (r.getTag() == 6)
			label = r.readOid();
		options.decode(r);
		payload = r.readBitString();
		r.endElement();
	}

	public DecodedRecord() {
		payload = CryptoConfigBase.EMPTY_BYTES;
	}
}
