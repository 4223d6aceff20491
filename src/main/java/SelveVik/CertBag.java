package SelveVik;

/**
 * A PKCS#12 CertBag (RFC 7292 4.2.3): SEQUENCE { certId OBJECT IDENTIFIER, certValue [0] EXPLICIT
 * OCTET STRING }; for an X.509 certificate (certId 1.2.840.113549.1.9.22.1) the OCTET STRING holds
 * its DER encoding.
 */
class CertBag extends Asn1Object {
	ObjectIdentifier certId = new ObjectIdentifier();
	PrefixedField certValue = new PrefixedField(0xA0);

	public CertBag() {
		expectedTag = 0x30;
		certValue.delegate = new EmptyWriterExtension();
	}

	@Override
	public void writeTo(BerBuffer out) throws ProtocolException {
		BerBuffer seq = new BerBuffer();
		certId.writeTo(seq);
		certValue.writeTo(seq);
		seq.setTagNo(expectedTag);
		out.writeResult(seq.buildResult());
	}

	@Override
	protected int decodeContent(byte[] data, int offset) {
		offset = certId.decode(data, offset);
		if (!certId.done) {
			return offset;
		}
		offset = certValue.decode(data, offset);
		if (!certValue.done) {
			return offset;
		}
		return skipEndOfContents(data, offset);
	}
}
