/*
 * Holds the fields of an OpenPGP One-Pass Signature packet, tag 4, and converts them to and from
 * the packet body. Getters call decodeIfNeeded on the PgpPacket base before returning a field, and
 * setters call startEncoding only when a value actually changes. encodeBody and parseBody share
 * one field order, which must stay in step: version, signature type, hash algorithm, public-key
 * algorithm, then either a key ID (version 3) or a salt length, salt and 32-byte fingerprint
 * (version 6), and finally the nested flag.
 */
package SelveVik;

public class OnePassSignaturePacket extends PgpPacket {
	private int version;
	private int signatureType;
	private int publicKeyAlgorithm;
	private int hashAlgorithm;
	private PacketBuffer keyId;
	private ByteStringBuilder salt;
	private PacketBuffer fingerprint;
	private boolean nested;

	public OnePassSignaturePacket() {
		this.keyId = new PacketBuffer();
		this.salt = new ByteStringBuilder();
		this.fingerprint = new PacketBuffer();
		// New packets start as version 3 with signature type 0, public-key algorithm 1, hash
		// algorithm 2, not nested, and with empty key ID, salt and fingerprint.
		super.setTag(4);
		this.version = 3;
		this.signatureType = 0;
		this.publicKeyAlgorithm = 1;
		this.hashAlgorithm = 2;
		this.nested = false;
	}

	public int getVersion() {
		super.decodeIfNeeded();
		return this.version;
	}

	public void setVersion(final int version) {
		if (this.version != version) {
			this.version = version;
			// Only a real change calls startEncoding, so setting the current value again leaves
			// the base's encoding state alone.
			super.startEncoding();
		}
	}

	public int getSignatureType() {
		super.decodeIfNeeded();
		return this.signatureType;
	}

	public void setSignatureType(final int signatureType) {
		if (this.signatureType != signatureType) {
			this.signatureType = signatureType;
			super.startEncoding();
		}
	}

	public int getPublicKeyAlgorithm() {
		super.decodeIfNeeded();
		return this.publicKeyAlgorithm;
	}

	public void setPublicKeyAlgorithm(final int publicKeyAlgorithm) {
		if (this.publicKeyAlgorithm != publicKeyAlgorithm) {
			this.publicKeyAlgorithm = publicKeyAlgorithm;
			super.startEncoding();
		}
	}

	public int getHashAlgorithm() {
		super.decodeIfNeeded();
		return this.hashAlgorithm;
	}

	public void setHashAlgorithm(final int hashAlgorithm) {
		if (this.hashAlgorithm != hashAlgorithm) {
			this.hashAlgorithm = hashAlgorithm;
			super.startEncoding();
		}
	}

	public byte[] getKeyId() {
		super.decodeIfNeeded();
		return this.keyId.getBytes();
	}

	public void setKeyId(final byte[] bytes, final int offset) {
		if (!this.keyId.hasPrefixBytes(bytes, offset)) {
			this.keyId.setBytesPrefix(bytes, offset);
			super.startEncoding();
		}
	}

	public void setFingerprint(final byte[] bytes, final int offset) {
		if (!this.fingerprint.hasPrefixBytes(bytes, offset)) {
			this.fingerprint.setBytesPrefix(bytes, offset);
			super.startEncoding();
		}
	}

	public byte[] getSalt() {
		super.decodeIfNeeded();
		return this.salt.getBytes();
	}

	public void setSalt(final byte[] bytes, final int size) {
		if (!this.salt.hasPrefixBytes(bytes, size)) {
			this.salt.setBytesPrefix(bytes, size);
			super.startEncoding();
		}
	}

	public boolean isNested() {
		super.decodeIfNeeded();
		return this.nested;
	}

	public void setNested(final boolean nested) {
		if (this.nested != nested) {
			this.nested = nested;
			super.startEncoding();
		}
	}

	@Override
	protected void encodeBody(final PacketBuffer buffer) throws ProtocolException {
		// The hash algorithm is written before the public-key algorithm, the same order in which
		// parseBody reads them.
		this.writeUnsigned(buffer, this.version, 1);
		this.writeUnsigned(buffer, this.signatureType, 1);
		this.writeUnsigned(buffer, this.hashAlgorithm, 1);
		this.writeUnsigned(buffer, this.publicKeyAlgorithm, 1);
		// Any version other than 3 is written with the salt and fingerprint layout.
		if (this.version == 3) {
			// A version 3 packet cannot be encoded without a key ID; error 114 is raised instead.
			if (this.keyId.getLength() <= 0) {
				throw new ProtocolException(114, Preferences2.getErrorMessage(114));
			}
			this.writeKeyId(buffer, this.keyId.getBytes(), this.keyId.getLength());
		} else {
			// Version 6: salt sized for the hash algorithm, followed by a 32-byte fingerprint
			final int saltSize = Preferences2.getCipherKeySize(this.hashAlgorithm);
			// A salt of the wrong length is cleared and refilled through Preferences2.writeScalar
			// with the required size before it is written.
			if (this.salt.getLength() != saltSize) {
				this.salt.clear();
				Preferences2.writeScalar(this.salt, saltSize);
			}
			// The salt length byte precedes the salt; parseBody checks it against the same size.
			this.writeUnsigned(buffer, saltSize, 1);
			buffer.write(this.salt.getBytes(), saltSize);
			// The fingerprint must be exactly 32 bytes, or error 114 is raised.
			if (this.fingerprint.getLength() != 32) {
				throw new ProtocolException(114, Preferences2.getErrorMessage(114));
			}
			buffer.write(this.fingerprint.getBytes(), this.fingerprint.getLength());
		}
		// The final octet is 0 when nested and 1 otherwise; parseBody maps 0 back to true, so a
		// trailing byte of 1 reads as not nested.
		this.writeUnsigned(buffer, this.nested ? 0 : 1, 1);
	}

	@Override
	protected void parseBody() throws ProtocolException {
		this.version = this.readUnsigned(1);
		// Versions other than 3 and 6 are rejected before any further field is read.
		if (this.version != 3 && this.version != 6) {
			throw new ProtocolException(108, "Unsupport version of One-Pass Signature Packet.");
		}
		this.signatureType = this.readUnsigned(1);
		this.hashAlgorithm = this.readUnsigned(1);
		this.publicKeyAlgorithm = this.readUnsigned(1);
		if (this.version == 6) {
			final int len = this.readUnsigned(1);
			// A salt length byte that differs from the size given for the hash algorithm is
			// rejected with error 105.
			if (Preferences2.getCipherKeySize(this.hashAlgorithm) != len) {
				throw new ProtocolException(105, "Invalid packet. The salt size MUST match the value defined for the hash algorithm.");
			}
			// Buffers are cleared before reading so that bytes from an earlier parse are not kept.
			this.salt.clear();
			this.readBytesToStream(this.salt, len);
			this.fingerprint.clear();
			this.readBytesInto(this.fingerprint, 32);
		} else {
			this.keyId.clear();
			this.readKeyId(this.keyId);
		}
		this.nested = (this.readUnsigned(1) == 0);
	}

	@Override
	public String toString() {
		// Called for its effect on this.text, since its return value is unused; the packet fields
		// are appended after it.
		super.toString();
		this.text.append("\r\n\tVersion: ");
		this.text.append(this.getVersion());
		this.text.append("\r\n\tSignature Type: ");
		this.text.append(this.getSignatureType());
		this.text.append(", ");
		this.text.append(Preferences2.getSignatureTypeName(this.getSignatureType()));
		this.text.append("\r\n\tHash Algorithm: ");
		this.text.append(Preferences2.getHashAlgorithmName(this.getHashAlgorithm()));
		this.text.append("\r\n\tPublic-key Algorithm: ");
		this.text.append(Preferences2.getPublicKeyAlgorithmName(this.getPublicKeyAlgorithm()));
		// Version 3 prints 8 bytes of key ID as hex; other versions print the salt and fingerprint
		// at their stored lengths.
		if (this.version == 3) {
			this.text.append("\r\n\tKeyId: ");
			Preferences2.appendFingerprintHex(this.getKeyId(), 8, this.text);
		} else {
			this.text.append("\r\n\tSalt: ");
			Preferences2.appendFingerprintHex(this.salt.getBytes(), this.salt.getLength(), this.text);
			this.text.append("\r\n\tFingerprint: ");
			Preferences2.appendFingerprintHex(this.fingerprint.getBytes(), this.fingerprint.getLength(), this.text);
		}
		this.text.append("\r\n\tNested: ");
		this.text.append(this.isNested() ? "True" : "False");
		return this.text.getText();
	}

	/**
	 * Returns random bytes of the size Preferences2.getCipherKeySize gives for the id, which is
	 * the size encodeBody and parseBody require for a version 6 salt when the id is the hash
	 * algorithm.
	 */
	public static byte[] generateSalt(final int generatorId) {
		final int saltSize = Preferences2.getCipherKeySize(generatorId);
		return CipherEngine.randomBytes(saltSize);
	}
}
