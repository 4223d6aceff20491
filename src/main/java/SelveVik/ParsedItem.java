package SelveVik;

import java.util.Vector;

/**
 * X.509 Certificate (RFC 5280 4.1): SEQUENCE { tbsCertificate, signatureAlgorithm, signatureValue
 * BIT STRING }. The encoded bytes are kept as read, so write gives back the exact DER.
 */
class ParsedItem {
	public TbsCertificate tbsCertificate = new TbsCertificate();
	public AsnAlgorithmIdentifier signatureAlgorithm = new AsnAlgorithmIdentifier();
	public byte[] signature = CryptoConfigBase.EMPTY_BYTES;
	public byte[] encoded = CryptoConfigBase.EMPTY_BYTES;

	public void parse(AsnParser reader) {
		reader.beginRawData();
		reader.beginSequence();
		this.tbsCertificate.parse(reader);
		this.signatureAlgorithm.decode(reader);
		this.signature = reader.readBitString();
		reader.endSequence();
		this.encoded = reader.endRawData();
	}

	public void readFrom(AsnParser reader) {
		parse(reader);
	}

	public void write(DerWriter writer) {
		writer.writeRaw(this.encoded);
	}

	/** TBSCertificate; version holds the encoded value (0 for v1, 2 for v3). */
	static class TbsCertificate {
		public int version = 0;
		/** Content bytes of the serial number INTEGER. */
		public byte[] serialNumber = CryptoConfigBase.EMPTY_BYTES;
		public AsnAlgorithmIdentifier signature = new AsnAlgorithmIdentifier();
		public AttributeList issuer = new AttributeList();
		public String notBefore = "";
		public String notAfter = "";
		public AttributeList subject = new AttributeList();
		public PublicKeyInfo publicKeyInfo = new PublicKeyInfo();
		public byte[] issuerUniqueId = null;
		public byte[] subjectUniqueId = null;
		/** Null when the certificate has no extensions. */
		public Vector<TaggedValue> extensions = null;

		public void parse(AsnParser reader) {
			reader.beginSequence();
			if (reader.getTag() == 0xA0) {
				reader.beginElement(0xA0);
				this.version = reader.readInt32();
				reader.endElement();
			}
			this.serialNumber = reader.readContentBytes();
			this.signature.decode(reader);
			this.issuer.readFrom(reader);
			reader.beginSequence();
			this.notBefore = reader.readTime();
			this.notAfter = reader.readTime();
			reader.endSequence();
			this.subject.readFrom(reader);
			this.publicKeyInfo.parse(reader);
			if (reader.hasMoreChildren() && reader.getTag() == 0x81) {
				this.issuerUniqueId = reader.readBitString();
			}
			if (reader.hasMoreChildren() && reader.getTag() == 0x82) {
				this.subjectUniqueId = reader.readBitString();
			}
			if (reader.hasMoreChildren() && reader.getTag() == 0xA3) {
				reader.beginElement(0xA3);
				this.extensions = new Vector<TaggedValue>();
				TaggedValue.readAll(reader, this.extensions);
				reader.endElement();
			}
			reader.endSequence();
		}
	}

	/** SubjectPublicKeyInfo: SEQUENCE { algorithm, subjectPublicKey BIT STRING }. */
	static class PublicKeyInfo {
		public AsnAlgorithmIdentifier algorithm = new AsnAlgorithmIdentifier();
		public byte[] publicKey = CryptoConfigBase.EMPTY_BYTES;

		public void parse(AsnParser reader) {
			reader.beginSequence();
			this.algorithm.decode(reader);
			this.publicKey = reader.readBitString();
			reader.endSequence();
		}
	}
}
