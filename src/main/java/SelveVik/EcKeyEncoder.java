package SelveVik;

/**
 * Writes an EC private key as a PKCS#8 PrivateKeyInfo, with an ECPrivateKey nested inside the
 * outer OCTET STRING.
 */
class EcKeyEncoder extends Asn1Object
{
	EcKeyParams key;

	public EcKeyEncoder()
	{
		expectedTag = 0x30;
	}

	@Override
	public void writeTo(BerBuffer output) throws ProtocolException
	{
		// PrivateKeyInfo ::= SEQUENCE { version 0, algorithm { id-ecPublicKey, namedCurve }, privateKey OCTET STRING }
		//ECPrivateKey ::= SEQUENCE {
		//	version INTEGER { ecPrivkeyVer1(1) },
		//	privateKey OCTET STRING,
		//	parameters[0] ECParameters {{ NamedCurve }} OPTIONAL,
		//	publicKey[1] BIT STRING OPTIONAL
		//}

		Asn1Parser alt = new Asn1Parser();
		alt.useSequenceTag();
		alt.writeOid("1.2.840.10045.2.1");
		// The named-curve OID follows the id-ecPublicKey OID in the algorithm identifier.
		alt.writeOid(key.getOid());

		Asn1Parser branches = new Asn1Parser();
		branches.useSequenceTag();
		branches.writeInteger(1);
		branches.writeTagged(key.privateKey, 4);
		if (key.isPublicKeyIncluded())
		{
			byte[] publicKey = key.encodePoint(false);
			Asn1Parser wrapped = new Asn1Parser();
			// Tag 161 (0xA1) is the context-specific [1] wrapper, which holds the uncompressed
			// public point as a BIT STRING.
			wrapped.beginConstructed(161);
			wrapped.writeUnsignedBytesWithTag(publicKey, 3);
			wrapped.endConstructed();
			branches.writeChild(wrapped);
		}

		Asn1Parser writer = new Asn1Parser();
		writer.useSequenceTag();
		writer.writeInteger(0);
		writer.append(alt.buildResult());
		writer.writeTagged(branches.encode(), 4);

		output.append(writer.buildResult());
	}
}
