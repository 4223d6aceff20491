package SelveVik;

/**
 * A private key in the PKCS#8 form for EdDSA and XDH keys (RFC 8410 / RFC 5958 OneAsymmetricKey):
 * SEQUENCE { version, AlgorithmIdentifier { algorithm }, privateKey OCTET STRING holding the raw
 * key as an OCTET STRING, publicKey [1] IMPLICIT BIT STRING OPTIONAL }.
 */
class PrivateKeyInfo {
	/** The algorithm OID, e.g. 1.3.101.112 for Ed25519. */
	String algorithm;
	byte[] privateKey;
	/** The raw public key; left out when null or empty. */
	byte[] publicKey;

	byte[] encode() throws ProtocolException {
		boolean withPublicKey = publicKey != null && publicKey.length > 0;
		BerBuffer out = new BerBuffer();
		out.beginSequence();
		// version 1 (v2) is required once the public key is present
		out.writeInteger(withPublicKey ? 1 : 0);
		out.beginSequence();
		out.writeOid(algorithm);
		out.endSequence();
		BerBuffer inner = new BerBuffer();
		inner.writeOctetString(privateKey);
		out.writeOctetString(inner.encode());
		if (withPublicKey) {
			out.writeBitString(publicKey, 0x81);
		}
		out.endSequence();
		return out.encode();
	}
}
