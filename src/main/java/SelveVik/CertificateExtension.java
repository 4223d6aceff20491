package SelveVik;

/**
 * An X.509 Extension (RFC 5280 4.1): SEQUENCE { extnID OBJECT IDENTIFIER, critical BOOLEAN
 * DEFAULT FALSE, extnValue OCTET STRING }. The critical flag is left out when not present.
 */
class CertificateExtension extends Asn1Object {
	ObjectIdentifier prefix = new ObjectIdentifier();
	/** The critical BOOLEAN; its content is one byte, nonzero for true. */
	AsnDecoder flagField = new AsnDecoder();
	ByteArrayWriter payload = new ByteArrayWriter();

	public CertificateExtension() {
		expectedTag = 0x30;
		flagField.setExpectedTag(1);
		flagField.setPresent(false);
	}

	@Override
	public void writeTo(BerBuffer out) throws ProtocolException {
		BerBuffer seq = new BerBuffer();
		prefix.writeTo(seq);
		// DER leaves out a BOOLEAN that equals its DEFAULT, so only a true flag is written.
		if (flagField.isPresent() && flagField.content.length > 0 && flagField.content[0] != 0) {
			seq.writeBoolean(true);
		}
		payload.writeTo(seq);
		seq.setTagNo(expectedTag);
		out.writeResult(seq.buildResult());
	}

	@Override
	protected int decodeContent(byte[] data, int offset) {
		offset = prefix.decode(data, offset);
		if (!prefix.done) {
			return offset;
		}
		// The optional BOOLEAN is recognised by its tag.
		if (!flagField.done && !payload.headerParsed) {
			if (offset >= data.length) {
				return offset;
			}
			if (unsignedByte(data, offset) == 1) {
				flagField.setPresent(true);
				offset = flagField.decode(data, offset);
				if (!flagField.done) {
					return offset;
				}
			}
		}
		offset = payload.decode(data, offset);
		if (!payload.done) {
			return offset;
		}
		return skipEndOfContents(data, offset);
	}
}
