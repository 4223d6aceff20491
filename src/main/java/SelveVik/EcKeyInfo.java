package SelveVik;

/**
 * Writes an EC public key as a SubjectPublicKeyInfo (RFC 5480): the id-ecPublicKey algorithm with
 * the named curve, and the encoded point as a BIT STRING. curveName takes a curve name or OID.
 */
class EcKeyInfo extends Asn1Object
{
	String curveName;
	byte[] publicKey;

	public EcKeyInfo()
	{
		expectedTag = 0x30;
	}

	@Override
	public void writeTo(BerBuffer output) throws ProtocolException
	{
		Asn1Parser algorithm = new Asn1Parser();
		algorithm.useSequenceTag();
		algorithm.writeOid("1.2.840.10045.2.1");
		algorithm.writeOid(EcKeyParams.getOid(EcKeyParams.getCurveId(curveName)));

		Asn1Parser writer = new Asn1Parser();
		writer.useSequenceTag();
		writer.append(algorithm.buildResult());
		writer.writeUnsignedBytesWithTag(publicKey, 3);

		output.append(writer.buildResult());
	}
}
