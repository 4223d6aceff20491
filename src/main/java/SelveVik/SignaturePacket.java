/*
 * Models a signature packet (tag 2) in versions 3, 4 or 6 that can be built and signed, or parsed
 * and verified. Field names do not match their getters: field signatureType holds the version,
 * publicKeyAlgorithm the signature type, hashAlgorithm the public-key algorithm and version the
 * hash algorithm, and encodeBody and parseBody keep the same mapping. Getters call decodeIfNeeded
 * before reading and setters call startEncoding after a change. Signing runs sign,
 * setIssuerFingerprint, hashHeader and then computeSignature. Verification builds the digest in
 * hashForVerify, or finishes a caller's context in hashHeader, and then checks it in
 * verifyLeftHash.
 */
package SelveVik;

import java.util.Vector;

class SignaturePacket extends PgpPacket {

	/**
	 * Holds the packet version (3, 4 or 6). getVersion returns it and encodeBody writes it as the
	 * first body byte.
	 */
	private int signatureType;

	/**
	 * Holds the signature type. getSignatureType returns it and hashForVerify checks it against
	 * the allowed lists.
	 */
	private int publicKeyAlgorithm;

	/**
	 * Holds the public-key algorithm. Algorithms 17, 19 and 22 split the signature into two MPIs,
	 * and 27 and 28 store it as raw bytes.
	 */
	private int hashAlgorithm;

	/**
	 * Holds the hash algorithm. For v6 it also fixes the required salt length through
	 * PgpUtils.getCipherKeySize.
	 */
	private int version;

	private Vector hashedSubpackets;

	private Vector unhashedSubpackets;

	/**
	 * Salt used only by v6. sign rejects an empty salt, and encodeBody requires its length to
	 * equal the size for the hash algorithm.
	 */
	private ByteStringBuilder salt;

	/**
	 * First two bytes of the signed digest. verifyLeftHash accepts a stored length of exactly 2
	 * and nothing else.
	 */
	private PacketBuffer leftHash;

	/**
	 * signedData1 holds the whole signature, or its first half when the public-key algorithm is
	 * 17, 19 or 22; in that case signedData2 holds the rest, and otherwise it stays empty.
	 */
	private PacketBuffer signedData1;

	private PacketBuffer signedData2;

	private long creationTime;

	/**
	 * Issuer key ID bytes. For v3 they are written into the body and returned by getIssuerKeyId,
	 * and addHashedData keeps them equal to the issuer key ID subpacket.
	 */
	private PacketBuffer hashedData;

	/**
	 * Number of body bytes from the start through the hashed subpacket area. hashHeader and
	 * hashForVerify hash exactly this prefix.
	 */
	private int hashedDataLength;

	/**
	 * The defaults give a v4 packet with signature type 0, public-key algorithm 1, hash algorithm
	 * 2, empty subpacket lists and the current time.
	 */
	public SignaturePacket() {
		hashedSubpackets = new Vector();
		unhashedSubpackets = new Vector();
		salt = new ByteStringBuilder();
		leftHash = new PacketBuffer();
		signedData1 = new PacketBuffer();
		signedData2 = new PacketBuffer();
		hashedData = new PacketBuffer();
		setTag(2);
		signatureType = 4;
		publicKeyAlgorithm = 0;
		hashAlgorithm = 1;
		version = 2;
		hashedDataLength = 0;
		creationTime = PgpUtils.getCurrentTime();
	}

	public int getVersion() {
		decodeIfNeeded();
		return signatureType;
	}

	/**
	 * Only a changed value is validated and stored. Anything other than 3, 4 or 6 throws code 108
	 * before the field changes, and version 3 also calls setEnabled(false).
	 */
	public void setVersion(int v) {
		if (signatureType != v) {
			checkVersion(v);
			signatureType = v;
			if (signatureType <= 3) {
				setEnabled(false);
			}
			startEncoding();
		}
	}

	public int getSignatureType() {
		decodeIfNeeded();
		return publicKeyAlgorithm;
	}

	public void setSignatureType(int type) {
		if (publicKeyAlgorithm != type) {
			publicKeyAlgorithm = type;
			startEncoding();
		}
	}

	public int getPublicKeyAlgorithm() {
		decodeIfNeeded();
		return hashAlgorithm;
	}

	public void setPublicKeyAlgorithm(int algorithm) {
		if (hashAlgorithm != algorithm) {
			hashAlgorithm = algorithm;
			startEncoding();
		}
	}

	public int getHashAlgorithm() {
		decodeIfNeeded();
		return version;
	}

	public void setHashAlgorithm(int algorithm) {
		if (version != algorithm) {
			version = algorithm;
			startEncoding();
		}
	}

	public Vector getHashedSubpackets() {
		decodeIfNeeded();
		return hashedSubpackets;
	}

	public Vector getUnhashedSubpackets() {
		decodeIfNeeded();
		return unhashedSubpackets;
	}

	public byte[] getLeftHash() {
		decodeIfNeeded();
		return leftHash.getBytes();
	}

	public int getLeftHashLength() {
		decodeIfNeeded();
		return leftHash.getLength();
	}

	public void setLeftHash(byte[] buffer, int length) {
		leftHash.setBytes(buffer, length);
		startEncoding();
	}

	public byte[] getSalt() {
		decodeIfNeeded();
		return salt.getBytes();
	}

	public void setSalt(byte[] buffer) {
		salt.setBytes(buffer);
		startEncoding();
	}

	public byte[] getSignedData1() {
		decodeIfNeeded();
		return signedData1.getBytes();
	}

	public int getSignedData1Length() {
		decodeIfNeeded();
		return signedData1.getLength();
	}

	public byte[] getSignedData2() {
		decodeIfNeeded();
		return signedData2.getBytes();
	}

	public int getSignedData2Length() {
		decodeIfNeeded();
		return signedData2.getLength();
	}

	/**
	 * hashedDataLength is assigned only in encodeBody and parseBody, so it reflects the last
	 * encoded or parsed body; getBodyBytes is called before it is read.
	 */
	public int getHashedDataLength() {
		decodeIfNeeded();
		getBodyBytes();
		return hashedDataLength;
	}

	public void addSubpacket(int tag) {
		addSubpacket(tag, false);
	}

	/**
	 * Always appends a creation-time subpacket stamped with the current time to the hashed area.
	 * The tag itself is never added: values 16 to 19 only select a further set of preference
	 * subpackets. isCritical sets no critical bit. It decides whether an AEAD suites subpacket
	 * (39) is added and whether the features byte is 9 or 1, and it is forced to true for v6.
	 */
	public void addSubpacket(int tag, boolean isCritical) {
		PgpPacket subpacket = createSubpacket(2, false);
		CreationTimeSubpacket ts = (CreationTimeSubpacket) subpacket;
		ts.setTime(PgpUtils.getCurrentTime());
		hashedSubpackets.add(ts);
		if (tag <= 19) {
			if (tag >= 16) {
				if (signatureType == 6) {
					isCritical = true;
				}
				subpacket = createSubpacket(11, false);
				PreferredSymmetricAlgorithmsSubpacket listValue = (PreferredSymmetricAlgorithmsSubpacket) subpacket;
				// In FIPS mode each preferred symmetric byte must appear in getDefaultPrime(), or
				// code 125 is thrown. The creation-time subpacket that was already added stays in
				// the list.
				if (CryptoConfigBase.fipsCompliantApi) {
					byte[] buffer = PgpUtils.getPrimeBytes();
					for (int i = 0; i < buffer.length; i++) {
						if (!PgpUtils.containsByte(PgpUtils.getDefaultPrime(), buffer[i])) {
							throw new ProviderException(125, PgpUtils.getSymmetricAlgorithmName(buffer[i]) + " is not a FIPS compliant algorithm.");
						}
					}
				}
				listValue.setValues(PgpUtils.getPrimeBytes(), PgpUtils.getPrimeLength());
				hashedSubpackets.add(listValue);
				if (isCritical) {
					subpacket = createSubpacket(39, false);
					PreferredAeadSuites aeadSuites = (PreferredAeadSuites) subpacket;
					byte[] buffer = PgpUtils.getSeedBytes();
					aeadSuites.setValues(buffer, buffer.length);
					hashedSubpackets.add(subpacket);
				}
				subpacket = createSubpacket(21, false);
				PreferredHashAlgorithmsSubpacket arrayDump = (PreferredHashAlgorithmsSubpacket) subpacket;
				// Applies the same FIPS check to the hash preferences against getSaltSource(),
				// using code 126.
				if (CryptoConfigBase.fipsCompliantApi) {
					byte[] buffer = PgpUtils.getSaltBytes();
					for (int i = 0; i < buffer.length; i++) {
						if (!PgpUtils.containsByte(PgpUtils.getSaltSource(), buffer[i])) {
							throw new ProviderException(126, PgpUtils.getHashAlgorithmName(buffer[i]) + " is not a FIPS compliant algorithm.");
						}
					}
				}
				arrayDump.setValues(PgpUtils.getSaltBytes(), PgpUtils.getSaltLength());
				hashedSubpackets.add(arrayDump);
				subpacket = createSubpacket(22, false);
				PreferredCompressionAlgorithmsSubpacket arrayValue = (PreferredCompressionAlgorithmsSubpacket) subpacket;
				arrayValue.setValues(PgpUtils.getIvBytes(), PgpUtils.getIvLength());
				hashedSubpackets.add(arrayValue);
				subpacket = createSubpacket(30, false);
				FeaturesSubpacket seipd = (FeaturesSubpacket) subpacket;
				byte[] buffer = new byte[1];
				if (isCritical) {
					buffer[0] = 9;
				} else {
					buffer[0] = 1;
				}
				seipd.setValues(buffer, 1);
				hashedSubpackets.add(seipd);
				subpacket = createSubpacket(23, false);
				KeyServerPreferencesSubpacket column = (KeyServerPreferencesSubpacket) subpacket;
				// The one-byte buffer is reused with the value -128 for the key server preferences
				// subpacket.
				buffer[0] = -128;
				column.setValues(buffer, 1);
				hashedSubpackets.add(subpacket);
			}
		}
	}

	/**
	 * The caller's context must already contain the signed data, because hashHeader adds only this
	 * packet's trailer before finishing it.
	 */
	public boolean verify(PublicKeyPacket pk, CipherEngine hash) throws ProviderException {
		ByteStringBuilder signedHash = new ByteStringBuilder();
		hashHeader(hash, signedHash);
		return verifyLeftHash(pk, signedHash.getBytes(), signedHash.getLength());
	}

	/**
	 * Builds the whole digest from the key and the content through hashForVerify, then checks it
	 * the same way.
	 */
	public boolean verify(PublicKeyPacket pk, PgpPacket content) throws ProviderException {
		ByteStringBuilder signedHash = new ByteStringBuilder();
		hashForVerify(pk, content, signedHash);
		return verifyLeftHash(pk, signedHash.getBytes(), signedHash.getLength());
	}

	/**
	 * Uses version 3 when signSubKey is set and the key's version otherwise. The fingerprint
	 * subpacket is set before hashing so that it lies inside the hashed prefix. The caller's hash
	 * context must already hold the data being signed.
	 */
	public void sign(SecretKeyPacket sk, String passPhrase, boolean signSubKey, CipherEngine hash) throws ProviderException {
		ByteStringBuilder signedHash = new ByteStringBuilder();
		int version = sk.getVersion();
		if (signSubKey) {
			version = 3;
		}
		setVersion(version);
		setIssuerFingerprint(sk);
		// v6 needs a salt before hashing, and encodeBody later checks its exact length.
		if (version == 6) {
			if (salt.getLength() == 0) {
				throw new ProviderException(111, "Salt should be set.");
			}
		}
		hashHeader(hash, signedHash);
		computeSignature(sk, passPhrase, signedHash.getBytes(), signedHash.getLength());
	}

	/**
	 * Returns the fingerprint only for v6 and only from the hashed area; in every other case it
	 * returns EMPTY_BYTES.
	 */
	public byte[] getSignatureTrailer() {
		if (getVersion() != 6) {
			return EMPTY_BYTES;
		}
		IssuerFingerprintSubpacket trailer = (IssuerFingerprintSubpacket) findSubpacket(33, false);
		if (trailer == null) {
			return EMPTY_BYTES;
		}
		return trailer.getFingerprint();
	}

	public byte[] getKeyId() {
		return getIssuerKeyId();
	}

	public long getTime() {
		return getCreationTime();
	}

	/**
	 * v3 keeps the key ID in hashedData. Other versions look up subpacket 16, searching the
	 * unhashed area first.
	 */
	public byte[] getIssuerKeyId() {
		if (getVersion() == 3) {
			return hashedData.getBytes();
		}
		IssuerKeyIdSubpacket keyIdSubpacket = (IssuerKeyIdSubpacket) findSubpacket(16, true);
		if (keyIdSubpacket == null) {
			return EMPTY_BYTES;
		}
		return keyIdSubpacket.getKeyId();
	}

	/**
	 * If neither area has an issuer key ID subpacket, one is created in the unhashed area;
	 * otherwise the first one found is updated. The bytes are always copied into hashedData, so v3
	 * encoding writes the same ID.
	 */
	public void addHashedData(byte[] buffer, int length) {
		IssuerKeyIdSubpacket keyIdSubpacket = (IssuerKeyIdSubpacket) findSubpacket(16, true);
		if (keyIdSubpacket == null) {
			keyIdSubpacket = (IssuerKeyIdSubpacket) createSubpacket(16, false);
			keyIdSubpacket.setKeyId(buffer, length);
			getUnhashedSubpackets().add(keyIdSubpacket);
		} else {
			keyIdSubpacket.setKeyId(buffer, length);
		}
		hashedData.setBytes(buffer, length);
		startEncoding();
	}

	/**
	 * A v4 or v6 packet without a creation-time subpacket yields 0.
	 */
	public long getCreationTime() {
		if (getVersion() == 3) {
			return creationTime;
		}
		CreationTimeSubpacket timeSubpacket = (CreationTimeSubpacket) findSubpacket(2, true);
		if (timeSubpacket == null) {
			return 0L;
		}
		return timeSubpacket.getTime();
	}

	public int getKeyExpirationTime() {
		if (getVersion() == 3) {
			return 0;
		}
		NumericType expiration = (NumericType) findSubpacket(9, true);
		if (expiration == null) {
			return 0;
		}
		return expiration.getSeconds();
	}

	/**
	 * Reports whether tag 27 is present, the same tag that getKeyFlags reads.
	 */
	public boolean hasSignatureExpiration() {
		if (getVersion() == 3) {
			return false;
		}
		PgpPacket subpacket = findSubpacket(27, true);
		return subpacket != null;
	}

	public boolean hasSubpacket(int tag) {
		PgpPacket subpacket = findSubpacket(tag, true);
		return subpacket != null;
	}

	/**
	 * For v3, or when the subpacket is missing, it returns 15 (the low four bits set). Otherwise
	 * it returns the first value byte as 0 to 255.
	 */
	public int getKeyFlags() {
		if (getVersion() == 3) {
			return 15;
		}
		KeyFlagsSubpacket flags = (KeyFlagsSubpacket) findSubpacket(27, true);
		if (flags == null) {
			return 15;
		}
		return flags.getValues()[0] & 255;
	}

	/**
	 * Returns 0 when the subpacket is absent. Packets built by addSubpacket carry 9 or 1 here.
	 */
	public int getFeatures() {
		FeaturesSubpacket seipd = (FeaturesSubpacket) findSubpacket(30, true);
		if (seipd == null) {
			return 0;
		}
		return seipd.getValues()[0] & 255;
	}

	public byte[] getRevocationKeyFingerprint() {
		if (getVersion() == 3) {
			return EMPTY_BYTES;
		}
		RevocationKeySubpacket keyPacket = (RevocationKeySubpacket) findSubpacket(12, true);
		if (keyPacket == null) {
			return EMPTY_BYTES;
		}
		return keyPacket.getFingerprint();
	}

	/**
	 * Both revocation accessors read subpacket 29 and fall back to 0 or to an empty string.
	 */
	public int getRevocationReasonCode() {
		if (getVersion() == 3) {
			return 0;
		}
		ErrorMessage message = (ErrorMessage) findSubpacket(29, true);
		if (message == null) {
			return 0;
		}
		return message.getCode();
	}

	public String getRevocationReason() {
		if (getVersion() == 3) {
			return "";
		}
		ErrorMessage message = (ErrorMessage) findSubpacket(29, true);
		if (message == null) {
			return "";
		}
		return message.getReason();
	}

	/**
	 * Appends the list from subpacket 11, or the default list when there is none.
	 */
	public void encodeKeyMaterial(PacketBuffer buffer) {
		if (getVersion() == 3) {
			buffer.append(PgpUtils.getDefaultPrime());
		}
		PreferredSymmetricAlgorithmsSubpacket listValue = (PreferredSymmetricAlgorithmsSubpacket) findSubpacket(11, true);
		if (listValue == null) {
			buffer.append(PgpUtils.getDefaultPrime());
		} else {
			buffer.append(listValue.getValues(), listValue.getValuesLength());
		}
	}

	/**
	 * Appends the hash preference list from subpacket 21, or the default when it is missing.
	 */
	public void encodeKeyFlags(PacketBuffer buffer) {
		if (getVersion() == 3) {
			buffer.append(PgpUtils.getSaltBytes());
		}
		PreferredHashAlgorithmsSubpacket arrayDump = (PreferredHashAlgorithmsSubpacket) findSubpacket(21, true);
		if (arrayDump == null) {
			buffer.append(PgpUtils.getSaltBytes());
		} else {
			buffer.append(arrayDump.getValues(), arrayDump.getValuesLength());
		}
	}

	/**
	 * Appends the compression list from subpacket 22, or 4 bytes of DEFAULT_PREFERRED_ALGORITHMS.
	 */
	public void encodePreferredAlgorithms(PacketBuffer buffer) {
		if (getVersion() == 3) {
			buffer.append(PgpConstants.DEFAULT_PREFERRED_ALGORITHMS, 4);
		}
		PreferredCompressionAlgorithmsSubpacket arrayValue = (PreferredCompressionAlgorithmsSubpacket) findSubpacket(22, true);
		if (arrayValue == null) {
			buffer.append(PgpConstants.DEFAULT_PREFERRED_ALGORITHMS, 4);
		} else {
			buffer.append(arrayValue.getValues(), arrayValue.getValuesLength());
		}
	}

	/**
	 * Searches only the hashed area for subpacket 39 and falls back to DEFAULT_AEAD_SUITES.
	 */
	public void encodeExpiration(PacketBuffer buffer) {
		PreferredAeadSuites aeadSuites = (PreferredAeadSuites) findSubpacket(39, false);
		if (aeadSuites == null) {
			buffer.append(PgpConstants.DEFAULT_AEAD_SUITES, PgpConstants.DEFAULT_AEAD_SUITES.length);
		} else {
			buffer.append(aeadSuites.getValues(), aeadSuites.getValuesLength());
		}
	}

	private void checkVersion(int version) {
		if (version != 3 && version != 4 && version != 6) {
			PacketBuffer buffer = new PacketBuffer();
			buffer.setText("Do not support version ");
			buffer.append(version);
			buffer.append("  signature packet");
			throw new ProviderException(108, buffer.getText());
		}
	}

	/**
	 * Stamps the key's fingerprint and the packet's current version into subpacket 33. The
	 * subpacket is created in the hashed area when that area lacks one, and the unhashed area is
	 * not searched.
	 */
	private void setIssuerFingerprint(SecretKeyPacket sk) {
		byte[] keyId = sk.getFingerprint();
		IssuerFingerprintSubpacket trailer = (IssuerFingerprintSubpacket) findSubpacket(33, false);
		if (trailer == null) {
			trailer = new IssuerFingerprintSubpacket();
			trailer.setVersion(getVersion());
			trailer.setFingerprint(keyId, keyId.length);
			getHashedSubpackets().add(trailer);
		} else {
			trailer.setVersion(getVersion());
			trailer.setFingerprint(keyId, keyId.length);
		}
		startEncoding();
	}

	/**
	 * Returns the first subpacket with the tag. When includeUnHashedSubpackets is set, the
	 * unhashed area is searched first, so a copy there wins over a hashed one with the same tag.
	 * Both lists are read through the getters, so the body is decoded first.
	 */
	private PgpPacket findSubpacket(int tag, boolean includeUnHashedSubpackets) {
		Vector subpackets = null;
		int i;
		PgpPacket subpacket;
		if (includeUnHashedSubpackets) {
			subpackets = getUnhashedSubpackets();
			for (i = 0; i < subpackets.size(); i++) {
				subpacket = (PgpPacket) subpackets.get(i);
				if (subpacket.getTag() == tag) {
					return subpacket;
				}
			}
		}
		subpackets = getHashedSubpackets();
		for (i = 0; i < subpackets.size(); i++) {
			subpacket = (PgpPacket) subpackets.get(i);
			if (subpacket.getTag() == tag) {
				return subpacket;
			}
		}
		return null;
	}

	/**
	 * Returns false without touching the key when the digest has fewer than 2 bytes, the stored
	 * left hash is not exactly 2 bytes, or either byte differs. Only then does
	 * PgpUtils.verifySignature check both signature parts under the hash name.
	 */
	private boolean verifyLeftHash(PublicKeyPacket pk, byte[] hashResult, int hashLength) throws ProviderException {
		checkVersion(getVersion());
		if (hashLength >= 2 && getLeftHashLength() == 2) {
			if (hashResult[0] != getLeftHash()[0] || hashResult[1] != getLeftHash()[1]) {
				return false;
			}
		} else {
			return false;
		}
		Object key = pk.getKeyObject();
		boolean ok = PgpUtils.verifySignature(key, getSignedData1(), getSignedData1Length(), getSignedData2(), getSignedData2Length(), hashResult, hashLength, PgpUtils.getHashAlgorithmName(getHashAlgorithm()));
		return ok;
	}

	/**
	 * leftHash is set before the key is decrypted, so if decrypt throws, the new left hash stays
	 * stored. Hash algorithms 12 and 14 need an EcKeyParams key, or code 120 is thrown.
	 */
	private void computeSignature(SecretKeyPacket sk, String passPhrase, byte[] hashResult, int hashLength) throws ProviderException {
		checkVersion(getVersion());
		setLeftHash(hashResult, 2);
		Object key = sk.decrypt(passPhrase);
		int signType = getPublicKeyAlgorithm();
		int hashType = getHashAlgorithm();
		if ((hashType == 12 || hashType == 14) && !(key instanceof EcKeyParams)) {
			throw new ProviderException(120, "SHA3-256/SHA3-512 cannot be used with " + PgpUtils.getPublicKeyAlgorithmName(signType));
		}
		ProtocolException ex;
		try {
			PacketBuffer sigbuf = new PacketBuffer();
			PgpUtils.createSignature(signType, key, hashResult, hashLength, PgpUtils.getHashAlgorithmName(hashType), sigbuf);
			// These algorithms give two values. A 64-byte result splits 32/32, and a 65-byte one
			// splits 32/33 because halfLen rounds down.
			if (signType == 17 || signType == 19 || signType == 22) {
				int halfLen = sigbuf.getLength() / 2;
				signedData1.setBytes(sigbuf.getBytes(), halfLen);
				signedData2.setBytes(sigbuf.getBytesFrom(halfLen), sigbuf.getLength() - halfLen);
			} else {
				signedData1.setBytes(sigbuf.getBytes(), sigbuf.getLength());
				signedData2.clear();
			}
		} catch (ProtocolException e) {
			ex = e;
			throw new ProviderException(ex, 120, PgpUtils.getErrorMessage(120));
		}
		// For public-key algorithms 25 to 28 no key ID is recorded. Otherwise the key's ID is
		// written out and passed to addHashedData, which creates or updates subpacket 16.
		boolean isV5V6Signature = hashAlgorithm == 27 || hashAlgorithm == 28;
		if (isV5V6Signature || hashAlgorithm == 25 || hashAlgorithm == 26) {
			return;
		}
		PacketBuffer keyId = new PacketBuffer();
		((PublicKeyPacket) sk).writeKeyId(keyId);
		addHashedData(keyId.getBytes(), keyId.getLength());
	}

	/**
	 * Throws code 508 on a null context. For v4 or v6 it feeds body bytes up to hashedDataLength,
	 * then the version byte and -1, then finishes with the length in 4 bytes. For example, v4 with
	 * 40 hashed bytes feeds body[0..40), {4, -1} and then 40. For v3 it finishes with the
	 * signature type byte and the creation time.
	 */
	private void hashHeader(CipherEngine hash, ByteStringBuilder digest) throws ProviderException {
		if (hash == null) {
			throw new ProviderException(508, "hash is null.");
		}
		int version = getVersion();
		checkVersion(version);
		byte[] computeHashBuf = new byte[2];
		ProtocolException ex;
		try {
			PacketBuffer hashData = new PacketBuffer();
			if (version == 4 || version == 6) {
				computeHashBuf[0] = (byte) version;
				computeHashBuf[1] = -1;
				PgpUtils.updateContextRange(hash, getBodyBytes(), 0, getHashedDataLength());
				PgpUtils.updateContext(hash, computeHashBuf, 2);
				writeUnsigned(hashData, getHashedDataLength(), 4);
			} else if (version == 3) {
				writeUnsigned(hashData, getSignatureType(), 1);
				writeTimestamp(hashData, getCreationTime());
			}
			PgpUtils.finishContext(hash, hashData.getBytes(), hashData.getLength());
			PgpUtils.writeContextDigest(hash, digest);
		} catch (ProtocolException e) {
			ex = e;
			throw new ProviderException(ex);
		}
	}


	/**
	 * Creates the context from the hash algorithm. Except for literal data (tag 11), the signer's
	 * key body is hashed first. v6 sends the salt, -101 and a 4-byte length in one update; other
	 * versions send -103 and then a 2-byte length.
	 */
	private void hashForVerify(PublicKeyPacket pk, PgpPacket content, ByteStringBuilder digest) throws ProviderException {
		checkVersion(getVersion());
		ProtocolException ex;
		try {
			PacketBuffer hashData = new PacketBuffer();
			int[] signatureTypes = new int[5];
			byte[] computeHashBuf = new byte[2];
			CryptoFacade hash = PgpUtils.createDigest(getHashAlgorithm());
			if (content.getTag() != 11) {
				if (signatureType == 6) {
					hashData.setBytes(salt.getBytes(), salt.getLength());
					hashData.append((byte) -101);
					writeUnsigned(hashData, pk.getPublicBodyLength(), 4);
				} else {
					computeHashBuf[0] = -103;
					PgpUtils.updateContext(hash, computeHashBuf, 1);
					hashData.clear();
					writeUnsigned(hashData, pk.getPublicBodyLength(), 2);
				}
				PgpUtils.updateContext(hash, hashData.getBytes(), hashData.getLength());
				PgpUtils.updateContext(hash, pk.getBodyBytes(), pk.getPublicBodyLength());
			}
			PgpPacket hashContent = content;
			// User ID content allows types 16 to 19 only. v4 and v6 prefix the body with -76 and a
			// 4-byte length, while v3 hashes the body alone.
			if (hashContent.getTag() == 13) {
				signatureTypes[0] = 16;
				signatureTypes[1] = 17;
				signatureTypes[2] = 18;
				signatureTypes[3] = 19;
				computeHashBuf[0] = -76;
				checkSignatureType(signatureTypes, 4);
				if (signatureType == 4 || signatureType == 6) {
					PgpUtils.updateContext(hash, computeHashBuf, 1);
					hashData.clear();
					writeUnsigned(hashData, hashContent.getBodyLength(), 4);
					PgpUtils.updateContext(hash, hashData.getBytes(), hashData.getLength());
				}
				PgpUtils.updateContext(hash, hashContent.getBodyBytes(), hashContent.getBodyLength());
			} else if (hashContent.getTag() == 6 || hashContent.getTag() == 14 || hashContent.getTag() == 5 || hashContent.getTag() == 7) {
				signatureTypes[0] = 24;
				signatureTypes[1] = 25;
				signatureTypes[2] = 40;
				signatureTypes[3] = 32;
				signatureTypes[4] = 31;
				checkSignatureType(signatureTypes, 5);
				if (getSignatureType() == 24 || getSignatureType() == 25 || getSignatureType() == 40) {
					if (!(signatureType == 6)) {
						computeHashBuf[0] = -103;
					} else {
						computeHashBuf[0] = -101;
					}
					PublicKeyPacket subkey = (PublicKeyPacket) hashContent;
					PgpUtils.updateContext(hash, computeHashBuf, 1);
					hashData.clear();
					writeUnsigned(hashData, subkey.getPublicBodyLength(), signatureType == 6 ? 4 : 2);
					PgpUtils.updateContext(hash, hashData.getBytes(), hashData.getLength());
					PgpUtils.updateContext(hash, subkey.getBodyBytes(), subkey.getPublicBodyLength());
				}
			} else if (hashContent.getTag() == 11) {
				signatureTypes[0] = 0;
				signatureTypes[1] = 1;
				FileRecord record = (FileRecord) hashContent;
				checkSignatureType(signatureTypes, 2);
				PgpUtils.updateContext(hash, record.getData(), record.getDataLength());
			} else {
				throw new ProviderException(112, "Unsupported signature type " + hashContent.getTag());
			}
			// The trailer is the same one hashHeader produces.
			if (signatureType == 4 || signatureType == 6) {
				computeHashBuf[0] = (byte) signatureType;
				computeHashBuf[1] = -1;
				PgpUtils.updateContext(hash, getBodyBytes(), getHashedDataLength());
				PgpUtils.updateContext(hash, computeHashBuf, 2);
				hashData.clear();
				writeUnsigned(hashData, getHashedDataLength(), 4);
			} else if (getVersion() == 3) {
				hashData.clear();
				writeUnsigned(hashData, getSignatureType(), 1);
				writeTimestamp(hashData, getCreationTime());
			}
			PgpUtils.finishContext(hash, hashData.getBytes(), hashData.getLength());
			PgpUtils.writeContextDigest(hash, digest);
		} catch (ProtocolException e) {
			ex = e;
			throw new ProviderException(ex);
		}
	}

	/**
	 * Passes when the type equals one of the first length entries. A null array throws code 111
	 * naming type 0.
	 */
	private void checkSignatureType(int[] signatureTypes, int length) throws ProviderException {
		int signType = 0;
		if (signatureTypes != null) {
			signType = getSignatureType();
			for (int i = 0; i < length; i++) {
				if (signType == signatureTypes[i]) {
					return;
				}
			}
		}
		throw new ProviderException(111, "Unexpected signature type " + signType);
	}


	/**
	 * Writes the version byte. v3 then adds byte 5, the signature type, the creation time and the
	 * key ID; v4 and v6 add only the signature type. Next come the public-key and hash algorithm
	 * bytes, the subpacket areas for v4 and v6, the 2-byte left hash, the v6 salt and finally the
	 * signature.
	 */
	@Override
	protected void encodeBody(PacketBuffer buffer) throws ProviderException {
		checkVersion(signatureType);
		writeUnsigned(buffer, signatureType, 1);
		if (signatureType == 3) {
			writeUnsigned(buffer, 5, 1);
		}
		writeUnsigned(buffer, publicKeyAlgorithm, 1);
		if (signatureType == 3) {
			writeTimestamp(buffer, creationTime);
			writeKeyId(buffer, hashedData.getBytes(), hashedData.getLength());
		}
		writeUnsigned(buffer, hashAlgorithm, 1);
		writeUnsigned(buffer, version, 1);
		if (signatureType == 4 || signatureType == 6) {
			writeSubpackets(buffer, hashedSubpackets, signatureType);
			// Taken right after the hashed area, so the trailer hash covers everything from the
			// version through the hashed subpackets.
			hashedDataLength = buffer.getLength();
			writeSubpackets(buffer, unhashedSubpackets, signatureType);
		}
		buffer.append(leftHash.getBytes(), leftHash.getLength());
		if (signatureType == 6) {
			// A salt of the wrong length throws code 106, and nothing further is written.
			int saltLen = PgpUtils.getCipherKeySize(version);
			if (saltLen != salt.getLength()) {
				throw new ProviderException(106, "Invalid salt for v6 signature.");
			}
			writeUnsigned(buffer, saltLen, 1);
			buffer.append(salt.getBytes(), saltLen);
		}
		// Algorithms 27 and 28 write signedData1 raw and stop. Other algorithms write each
		// non-empty part as an MPI.
		if (hashAlgorithm == 27 || hashAlgorithm == 28) {
			buffer.append(signedData1.getBytes(), signedData1.getLength());
			return;
		}
		if (signedData1.getLength() > 0) {
			writeBits(buffer, signedData1.getBytes(), signedData1.getLength());
		}
		if (signedData2.getLength() > 0) {
			writeBits(buffer, signedData2.getBytes(), signedData2.getLength());
		}
	}

	/**
	 * Mirrors encodeBody. v3 must have byte 5 after the version or code 105 is thrown. Lists and
	 * buffers are cleared before they are refilled, so parsing again does not append to old
	 * content.
	 */
	@Override
	protected void parseBody() throws ProviderException {
		signatureType = readUnsigned(1);
		checkVersion(signatureType);
		if (signatureType == 3) {
			int version = readUnsigned(1);
			if (version != 5) {
				throw new ProviderException(105, "Unexpected data.");
			}
		}
		publicKeyAlgorithm = readUnsigned(1);
		if (signatureType == 3) {
			creationTime = readTimestamp();
			hashedData.clear();
			readKeyId(hashedData);
		}
		hashAlgorithm = readUnsigned(1);
		version = readUnsigned(1);
		if (signatureType == 4 || signatureType == 6) {
			hashedSubpackets.clear();
			readSubpackets(hashedSubpackets, signatureType);
			// The offset after the hashed area is the same prefix length that encodeBody records.
			hashedDataLength = getOffset();
			unhashedSubpackets.clear();
			readSubpackets(unhashedSubpackets, signatureType);
		}
		leftHash.clear();
		readBytesInto(leftHash, 2);
		if (signatureType == 6) {
			int saltLen = readUnsigned(1);
			if (saltLen != PgpUtils.getCipherKeySize(version)) {
				throw new ProviderException(105, "Unexpected data. The salt size MUST match the value defined for the hash algorithm.");
			}
			salt.setBytes(readBytes(saltLen));
		}
		if (hashAlgorithm == 27 || hashAlgorithm == 28) {
			signedData1.clear();
			signedData2.clear();
			readBytesInto(signedData1, -1);
			return;
		}
		signedData1.clear();
		// Each MPI is read only while data remains, so a signature with one value leaves
		// signedData2 empty.
		if (hasMoreData()) {
			readMpi(signedData1);
		}
		signedData2.clear();
		if (hasMoreData()) {
			readMpi(signedData2);
		}
	}

	/**
	 * The area length uses 4 bytes for v6 and 2 otherwise. A length byte from 192 to 223 combines
	 * with the next byte as ((first-192)<<8)+second+192; for example 197 and 16 give 1488. A
	 * length byte of 255 is followed by a 4-byte value, and 224 to 254 are taken as one-octet
	 * lengths.
	 */
	private void readSubpackets(Vector list, int version) throws ProviderException {
		int headerLen = version == 6 ? 4 : 2;
		checkAvailable(headerLen);
		int subpacketAreaLen = readUnsigned(headerLen);
		if (subpacketAreaLen > 0) {
			checkAvailable(subpacketAreaLen);
			int startAddr = offset;
			int endAddr = startAddr + subpacketAreaLen;
			while (offset < endAddr) {
				// one-, two- or five-octet subpacket length
				int subpacketLen = getBodyBytes()[offset++] & 255;
				if (subpacketLen >= 192 && subpacketLen <= 223) {
					if (offset >= endAddr) {
						throw new ProviderException(105, "Unexpected data.");
					}
					subpacketLen = ((subpacketLen - 192) << 8) + (getBodyBytes()[offset++] & 255) + 192;
				} else if (subpacketLen == 255) {
					if (endAddr - offset < 4) {
						throw new ProviderException(105, "Unexpected data.");
					}
					subpacketLen = PgpUtils.readInt32(getBodyBytes(), offset, 4);
					offset += 4;
				}
				// A zero or overrunning length throws code 105. Rejecting zero also ensures a tag
				// byte exists before subpacketLen is decremented.
				if (subpacketLen <= 0 || subpacketLen > endAddr - offset) {
					throw new ProviderException(105, "Unexpected data.");
				}
				byte subTag = getBodyBytes()[offset++];
				// Bit 7 of the tag byte is passed as the critical flag, and the low 7 bits as the
				// tag.
				PgpPacket subpacket = createSubpacket(subTag & 127, PgpUtils.isBitSet(subTag, 7));
				subpacketLen--;
				subpacket.appendData(StringUtil.copyBytes(getBodyBytes(), offset, subpacketLen), subpacketLen);
				offset += subpacketLen;
				list.add(subpacket);
			}
		}
	}

	/**
	 * A list entry that is not a subpacket throws code 106. Each length counts the body plus the
	 * tag byte.
	 */
	private static void writeSubpackets(PacketBuffer target, Vector list, int version) throws ProviderException {
		PacketBuffer area = new PacketBuffer();
		PacketBuffer body = new PacketBuffer();
		for (int i = 0; list != null && i < list.size(); i++) {
			PgpPacket subpacket = (PgpPacket) list.get(i);
			if (!subpacket.isSubpacket()) {
				throw new ProviderException(106, PgpUtils.getErrorMessage(106));
			}
			body.setBytes(subpacket.getBodyBytes(), subpacket.getBodyLength());
			int subpacketLen = body.getLength() + 1;
			// 8383 is the largest two-octet length, since (31<<8)+255+192 = 8383. For example, 300
			// is written as 192, 108, and the reader turns that back into 108+192.
			if (subpacketLen > 8383) {
				area.append((byte) 255);
				PgpUtils.appendLongBytes(area, subpacketLen, 4);
			} else if (subpacketLen >= 192) {
				subpacketLen -= 192;
				area.append((byte) ((subpacketLen >> 8) + 192));
				area.append((byte) (subpacketLen & 255));
			} else {
				area.append((byte) (subpacketLen & 255));
			}
			byte subTag = (byte) (subpacket.getTag() & 255);
			if (subpacket.isCritical()) {
				subTag = (byte) (subTag | 128);
			}
			area.append(subTag);
			area.append(body.getBytes(), body.getLength());
		}
		// The area length is prefixed with 4 bytes for v6 and 2 bytes otherwise.
		writeUnsigned(target, area.getLength(), version == 6 ? 4 : 2);
		target.append(area.getBytes(), area.getLength());
	}

	/**
	 * Only tag 35 and the default case receive isCritical; the other classes are built without it.
	 * Unlisted tags such as 8 or 13 become plain PgpPacket subpackets.
	 */
	private static PgpPacket createSubpacket(int tag, boolean isCritical) throws ProviderException {
		PgpPacket subpacket;
		switch (tag) {
			case 2: {
				subpacket = new CreationTimeSubpacket();
				break;
			}
			case 3: {
				subpacket = new DefaultConfig();
				break;
			}
			case 4: {
				subpacket = new ExportableCertificationSubpacket();
				break;
			}
			case 5: {
				subpacket = new TrustSignatureSubpacket();
				break;
			}
			case 6: {
				subpacket = new RegularExpressionSubpacket();
				break;
			}
			case 7: {
				subpacket = new RevocableSubpacket();
				break;
			}
			case 9: {
				subpacket = new NumericType();
				break;
			}
			case 10: {
				subpacket = new PlaceholderSubpacket();
				break;
			}
			case 11: {
				subpacket = new PreferredSymmetricAlgorithmsSubpacket();
				break;
			}
			case 12: {
				subpacket = new RevocationKeySubpacket();
				break;
			}
			case 16: {
				subpacket = new IssuerKeyIdSubpacket();
				break;
			}
			case 20: {
				subpacket = new NotationDataSubpacket();
				break;
			}
			case 21: {
				subpacket = new PreferredHashAlgorithmsSubpacket();
				break;
			}
			case 22: {
				subpacket = new PreferredCompressionAlgorithmsSubpacket();
				break;
			}
			case 23: {
				subpacket = new KeyServerPreferencesSubpacket();
				break;
			}
			case 24: {
				subpacket = new PreferredKeyServerSubpacket();
				break;
			}
			case 25: {
				subpacket = new PrimaryUserIdSubpacket();
				break;
			}
			case 26: {
				subpacket = new PolicyUriSubpacket();
				break;
			}
			case 27: {
				subpacket = new KeyFlagsSubpacket();
				break;
			}
			case 28: {
				subpacket = new SignerUserIdSubpacket();
				break;
			}
			case 29: {
				subpacket = new ErrorMessage();
				break;
			}
			case 30: {
				subpacket = new FeaturesSubpacket();
				break;
			}
			case 31: {
				subpacket = new SignatureTargetSubpacket();
				break;
			}
			case 32: {
				subpacket = new EmbeddedSignatureSubpacket();
				break;
			}
			case 33: {
				subpacket = new IssuerFingerprintSubpacket();
				break;
			}
			case 34: {
				subpacket = new AeadAlgorithmsExtension();
				break;
			}
			case 35: {
				subpacket = new RecipientFingerprintPacket(isCritical);
				break;
			}
			case 39: {
				subpacket = new PreferredAeadSuites();
				break;
			}
			default: {
				subpacket = new PgpPacket();
				subpacket.initSubpacket(tag, isCritical);
				break;
			}
		}
		return subpacket;
	}

	@Override
	public String toString() {
		// Appends to the inherited text buffer. v4 and v6 list both subpacket areas, v3 shows the
		// creation time and the 8-byte issuer ID, v6 adds the salt, and signature parts appear
		// only when they are non-empty.
		super.toString();
		text.append("\r\n\tVersion: ");
		text.append(getVersion());
		text.append("\r\n\tSignature Type: ");
		text.append(getSignatureType());
		text.append(", ");
		text.append(PgpUtils.getSignatureTypeName(getSignatureType()));
		text.append("\r\n\tPublic-key Algorithm: ");
		text.append(PgpUtils.getPublicKeyAlgorithmName(getPublicKeyAlgorithm()));
		text.append("\r\n\tHash Algorithm: ");
		text.append(PgpUtils.getHashAlgorithmName(getHashAlgorithm()));
		if (signatureType == 4 || signatureType == 6) {
			writeSection("Hashed Subpacket", getHashedSubpackets(), text);
			writeSection("Unhashed Subpacket", getUnhashedSubpackets(), text);
		} else if (getVersion() == 3) {
			text.append("\r\n\tCreation Time: ");
			PgpUtils.appendFormattedTime(getCreationTime(), "dd-MMM-yyyy HH:mm:ss", text);
			text.append("\r\n\tIssuer KeyId: ");
			PgpUtils.appendFingerprintHex(getIssuerKeyId(), 8, text);
		}
		text.append("\r\n\tLeft 16 bits Hash: ");
		PgpUtils.appendFingerprintHex(getLeftHash(), getLeftHashLength(), text);
		if (signatureType == 6) {
			text.append("\r\n\tSalt: ");
			PgpUtils.appendFingerprintHex(salt.getBytes(), salt.getLength(), text);
		}
		if (getSignedData1Length() > 0) {
			text.append("\r\n\tSigned Data1: ");
			PgpUtils.appendFingerprintHex(getSignedData1(), getSignedData1Length(), text);
		}
		if (getSignedData2Length() > 0) {
			text.append("\r\n\tSigned Data2: ");
			PgpUtils.appendFingerprintHex(getSignedData2(), getSignedData2Length(), text);
		}
		return text.getText();
	}
}
