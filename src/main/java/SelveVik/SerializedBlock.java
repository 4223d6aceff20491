/*
 * Reads one tagged ASN.1 element as a header, an algorithm identifier and a bit string, in that
 * fixed order.
 */
package SelveVik;

class SerializedBlock
{
	public CertificateInfo header = new CertificateInfo();
	public AsnAlgorithmIdentifier body = new AsnAlgorithmIdentifier();
	public byte[] payload = CryptoConfigBase.EMPTY_BYTES;

	public void serialize(AsnParser asnp,int tag)
	{
		asnp.beginElement(tag);
		header.parse(asnp);
		body.decode(asnp);
		payload = asnp.readBitString();
		asnp.endElement();
	}
}
