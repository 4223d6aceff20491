/*
 * Encodes and decodes a constructed SEQUENCE holding an algorithm identifier followed by a
 * byte-array element, always in that order.
 */
package SelveVik;

/**
 * ASN.1 sequence of two encoded elements.
 */
class PaddedCipher extends Asn1Object
{
	PkixAlgorithmIdentifier primaryCipher = new PkixAlgorithmIdentifier();
	ByteArrayWriter secondaryCipher = new ByteArrayWriter();

	public PaddedCipher()
	{
		// constructed SEQUENCE tag
		expectedTag = 48;
	}

	@Override
	public void writeTo(BerBuffer parent) throws ProviderException
	{
		// Both children are written into a temporary element first, so the sequence tag and length
		// can wrap their combined encoding.
		Asn1Parser tmpElem = new Asn1Parser();
		primaryCipher.writeTo(tmpElem);
		secondaryCipher.writeTo(tmpElem);
		tmpElem.setTagNo(expectedTag);
		parent.writeChild(tmpElem.buildResult());
	}

	@Override
	protected int decodeContent(byte[] src, int srcPos)
	{
		srcPos = primaryCipher.decode(src, srcPos);
		srcPos = secondaryCipher.decode(src, srcPos);
		return skipEndOfContents(src, srcPos);
	}
}
