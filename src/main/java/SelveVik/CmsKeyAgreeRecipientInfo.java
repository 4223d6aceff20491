package SelveVik;

import java.util.Vector;

/**
 * CMS KeyAgreeRecipientInfo (RFC 5652 6.2.2): version, originator [0] EXPLICIT
 * OriginatorIdentifierOrKey, ukm [1] EXPLICIT OCTET STRING OPTIONAL, keyEncryptionAlgorithm and
 * the SEQUENCE OF RecipientEncryptedKey.
 */
class CmsKeyAgreeRecipientInfo {
	public int version = 3;
	/** Originator given by issuer and serial number; null for the other choices. */
	public CmsIssuerAndSerialNumber originatorIssuer = null;
	/** Originator given by subjectKeyIdentifier [0]; null for the other choices. */
	public byte[] originatorKeyId = null;
	/** Originator given by originatorKey [1] (algorithm and public key); null for the other choices. */
	public AsnAlgorithmIdentifier originatorKeyAlgorithm = null;
	public byte[] originatorKey = null;
	/** User keying material; null when absent. */
	public byte[] ukm = null;
	public AsnAlgorithmIdentifier keyEncryptionAlgorithm = new AsnAlgorithmIdentifier();
	public Vector<CmsRecipientEncryptedKey> recipientEncryptedKeys = new Vector<CmsRecipientEncryptedKey>();

	public void parse(AsnParser reader, int tag) {
		reader.beginElement(tag);
		this.version = reader.readInt32();

		reader.beginElement(0xA0);
		int choice = reader.getTag();
		if (choice == 0x80) {
			this.originatorKeyId = reader.readContentBytes();
		} else if (choice == 0xA1) {
			reader.beginElement(0xA1);
			this.originatorKeyAlgorithm = new AsnAlgorithmIdentifier();
			this.originatorKeyAlgorithm.decode(reader);
			this.originatorKey = reader.readBitString();
			reader.endElement();
		} else {
			this.originatorIssuer = new CmsIssuerAndSerialNumber();
			this.originatorIssuer.readFrom(reader);
		}
		reader.endElement();

		if (reader.getTag() == 0xA1) {
			reader.beginElement(0xA1);
			this.ukm = reader.readOctets();
			reader.endElement();
		}

		this.keyEncryptionAlgorithm.decode(reader);

		reader.beginSequence();
		while (reader.hasMoreChildren()) {
			CmsRecipientEncryptedKey key = new CmsRecipientEncryptedKey();
			key.readFrom(reader);
			this.recipientEncryptedKeys.add(key);
		}
		reader.endSequence();

		reader.endElement();
	}
}
