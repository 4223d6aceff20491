package SelveVik;

/**
 * An X.509 Validity (RFC 5280 4.1.2.5): SEQUENCE { notBefore Time, notAfter Time }, each Time a
 * UTCTime or GeneralizedTime.
 */
class X509Validity extends Asn1Object {
	Asn1Time notBefore = new Asn1Time();
	Asn1Time notAfter = new Asn1Time();

	public X509Validity() {
		expectedTag = 0x30;
	}

	@Override
	public void writeTo(BerBuffer out) throws ProtocolException {
		BerBuffer seq = new BerBuffer();
		notBefore.writeTo(seq);
		notAfter.writeTo(seq);
		seq.setTagNo(expectedTag);
		out.writeResult(seq.buildResult());
	}

	@Override
	protected int decodeContent(byte[] data, int offset) {
		offset = notBefore.decode(data, offset);
		if (!notBefore.done) {
			return offset;
		}
		offset = notAfter.decode(data, offset);
		if (!notAfter.done) {
			return offset;
		}
		return skipEndOfContents(data, offset);
	}
}
