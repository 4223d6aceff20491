/*
 * Encodes and decodes an RC2 parameter SEQUENCE of an integer and a byte-array element,
 * translating between a key size in bits and the stored integer through a fixed two-way table.
 */
package SelveVik;

/**
 * ASN.1 structure for RC2 cipher parameters.
 */
class Rc2CbcParameters extends Asn1Object
{
	IntegerValue rc2Params = new IntegerValue();
	ByteArrayWriter cbcMode = new ByteArrayWriter();

	public Rc2CbcParameters()
	{
		// constructed SEQUENCE tag
		expectedTag = 48;
	}

	public void setKeySize(int keySize) throws ProviderException
	{
		// Only 40, 64 and 128 are accepted; for example setKeySize(64) stores 120, and
		// getKeySize() maps 120 back to 64.
		switch (keySize) {
		case 40:
			rc2Params.decodedValue = 160;
			break;
		case 64:
			rc2Params.decodedValue = 120;
			break;
		case 128:
			rc2Params.decodedValue = 58;
			break;
		default:
			throw new ProviderException(223, "Unsupported key size for RC2.");
		}
	}

	public int getKeySize() throws ProviderException
	{
		switch (rc2Params.decodedValue) {
		case 160:
			return 40;
		case 120:
			return 64;
		case 58:
			return 128;
		default:
			throw new ProviderException(223, "Unsupported key size for RC2.");
		}
	}

	@Override
	public void writeTo(BerBuffer parent) throws ProviderException
	{
		Asn1Parser tmpElem = new Asn1Parser();
		rc2Params.writeTo(tmpElem);
		cbcMode.writeTo(tmpElem);
		tmpElem.setTagNo(expectedTag);
		parent.writeChild(tmpElem.buildResult());
	}

	@Override
	protected int decodeContent(byte[] src, int srcPos)
	{
		srcPos = rc2Params.decode(src, srcPos);
		// An incomplete element stops decoding at the current position, so the end-of-contents
		// check runs only after both elements are done.
		if (!rc2Params.done) {
			return srcPos;
		}
		srcPos = cbcMode.decode(src, srcPos);
		if (!cbcMode.done) {
			return srcPos;
		}
		return skipEndOfContents(src, srcPos);
	}
}
