package SelveVik;

/**
 * The other name the sources use for BerBuffer (the BER reader and writer); the children the
 * reader opens are of this class, so they serve callers of either name.
 */
class Asn1Parser extends BerBuffer
{
	Asn1Parser()
	{
	}

	Asn1Parser(byte[] data)
	{
		super(data);
	}

	Asn1Parser(byte[] data, int tag)
	{
		super(data, tag);
	}

	Asn1Parser(byte[] data, int tag, BerBuffer parent)
	{
		super(data, tag, parent);
	}
}
