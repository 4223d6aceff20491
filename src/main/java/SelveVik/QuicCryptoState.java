/*
 * Holds the packet protection material for one QUIC encryption level and uses it to mask headers
 * and to seal or open payloads. createFromSecret is the only way to build an instance. It expands
 * a secret into a payload key, an IV and a header protection key, using labels chosen by version,
 * and picks a matching AEAD suite. deriveNextKeys expands a fresh secret from the old one for a
 * key update and keeps the old header protection key. The packetNumber field holds the version
 * given at creation, and deriveNextKeys passes it back as the version of the next state.
 */
package SelveVik;

class QuicCryptoState
{
	public byte[] initialSecret = CryptoConfigBase.EMPTY_BYTES;
	public byte[] key = CryptoConfigBase.EMPTY_BYTES;
	public byte[] iv = CryptoConfigBase.EMPTY_BYTES;
	public byte[] hpKey = CryptoConfigBase.EMPTY_BYTES;
	public long keyPhase = -1;

	// aead
	private CryptoFacade aead = new CryptoFacade();
	/**
	 * Null until createFromSecret sets it; protectHeader, encrypt and deriveNextKeys all read it.
	 */
	private CipherSuite cipherSuite = null;
	private long packetNumber = 0;

	private QuicCryptoState()
	{
	}

	public void setPacketNumber(long packetNumber)
	{
		this.packetNumber = packetNumber;
	}

	public byte[] protectHeader(byte[] fakeHeader) throws Exception
	{
		if (cipherSuite.getId() == TlsConstants.TLS_CHACHA20_POLY1305_SHA256)
		{
			// The first 4 bytes of the sample are the block counter (little-endian) and the next 12 bytes the nonce;
			// the mask is the ChaCha20 keystream applied to five zero bytes.
			long initialCounter = StringUtil.readLong(fakeHeader, 0, 4, false);
			byte[] iv = StringUtil.subArray(fakeHeader, 4, 12);

			// Re-initialised on every ChaCha20 call because the counter and nonce come from each
			// new sample.
			aead.initSymmetricWith("chacha20", hpKey, iv, false, 1, 1, "ChaChaInitialCounter=" + initialCounter);
			fakeHeader = new byte[5];
		}
		else
		{
			// For AES the cipher is set up once with hpKey and then reused, so each later call
			// only encrypts the given sample.
			if (aead.isUninitialized())
				aead.initSymmetric("aes", hpKey, CryptoConfigBase.EMPTY_BYTES, true, 2, 1);
		}
		return aead.symEncrypt(fakeHeader, 0, fakeHeader.length, true);
	}

	/**
	 * Seals one packet payload with this level's key (RFC 9001, 5.3): the header is the associated
	 * data; returns the ciphertext followed by the 16-byte tag.
	 */
	public byte[] encrypt(byte[] plaintext, byte[] aad, byte[] nonce) throws Exception
	{
		// The nonce, key and header are set on the shared suite before every seal, so one call's
		// setup never carries into the next.
		cipherSuite.setupCipher(nonce, key, aad);
		return cipherSuite.encrypt(plaintext);
	}

	/** Opens one packet payload; a tag that does not match throws. */
	public byte[] decrypt(byte[] ciphertext, byte[] aad, byte[] nonce, byte[] tag) throws Exception
	{
		CipherEngine engine = new CipherEngine();
		engine.init(cipherSuite.getCipherName(), key, nonce, false, 1, 1);
		engine.setAead(nonce, 16, aad);
		// aeadDecrypt expects the tag appended to the ciphertext, so the two are joined into one
		// buffer; a local engine is used, leaving the shared cipherSuite untouched.
		byte[] sealed = new byte[ciphertext.length + tag.length];
		System.arraycopy(ciphertext, 0, sealed, 0, ciphertext.length);
		System.arraycopy(tag, 0, sealed, ciphertext.length, tag.length);
		return engine.aeadDecrypt(sealed, 0, sealed.length, true);
	}

	public static QuicCryptoState createFromSecret(byte[] secret, CipherSuite cipherSuite, long version) throws Exception
	{
		QuicCryptoState state = new QuicCryptoState();
		// A null suite falls back to 16-byte keys, hash id 3, 12-byte IVs and, further down,
		// AES-128-GCM.
		int keyLen = cipherSuite == null ? 16 : cipherSuite.getKeyBytes();
		int algo = cipherSuite == null ? 3 : cipherSuite.getHashId();
		int ivLen = cipherSuite == null ? 12 : cipherSuite.getIvLength();

		state.initialSecret = secret;
		state.key = expandLabel(algo, secret, keyLabel(version), keyLen);
		state.iv = expandLabel(algo, secret, ivLabel(version), ivLen);
		state.hpKey = expandLabel(algo, secret, hpLabel(version), keyLen);
		state.setPacketNumber(version);

		int id = cipherSuite == null ? TlsConstants.TLS_AES_128_GCM_SHA256 : cipherSuite.getId();
		if (id == TlsConstants.TLS_AES_128_GCM_SHA256 || id == TlsConstants.TLS_AES_256_GCM_SHA384)
		{
			// The GCM variant follows the key length rather than the id: 16 bytes selects
			// AES-128-GCM and anything else AES-256-GCM.
			state.cipherSuite = keyLen == 16 ? aes128GcmSuite() : aes256GcmSuite();
			state.cipherSuite.setIvs(state.key, CryptoConfigBase.EMPTY_BYTES);
		}
		else if (id == TlsConstants.TLS_CHACHA20_POLY1305_SHA256)
		{
			state.cipherSuite = chacha20Suite();
			state.cipherSuite.setIvs(state.key, CryptoConfigBase.EMPTY_BYTES);
		}
		else
			throw new ProviderException(202, "Unsupported cipher: " + cipherSuite.getName());
		return state;
	}

	public static QuicCryptoState deriveNextKeys(QuicCryptoState prev) throws Exception
	{
		// The new secret keeps the old secret's length and is expanded with the ku label; the hash
		// id comes from prev.cipherSuite, which is the suite rebuilt in createFromSecret.
		QuicCryptoState kt = QuicCryptoState.createFromSecret(expandLabel(prev.cipherSuite.getHashId(), prev.initialSecret, kuLabel(prev.packetNumber), prev.initialSecret.length),
				prev.cipherSuite, prev.packetNumber);
		// Only the secret, payload key and IV change on a key update; the header protection key is
		// copied over unchanged.
		kt.hpKey = StringUtil.copy(prev.hpKey);
		return kt;
	}

	public static byte[] expandLabel(int algo, byte[] secret, String label, int len)
	{
		// Uses an empty context and the TLS 1.3 label prefix, so the key, IV, hp and ku
		// derivations differ only in label and length.
		return CipherSuite.deriveSecret(algo, secret, StringUtil.toBytes(label), CryptoConfigBase.EMPTY_BYTES, len, TlsConstants.TLS13_LABEL_PREFIX);
	}

	public static CipherSuite aes128GcmSuite() throws Exception
	{
		return new CipherSuite("TLS_AES_128_GCM_SHA256", TlsConstants.TLS_AES_128_GCM_SHA256, 0, 3, "AES-GCM", 128, 1, 0,
				TlsConstants.TLS13);
	}

	public static CipherSuite aes256GcmSuite() throws Exception
	{
		return new CipherSuite("TLS_AES_256_GCM_SHA384", TlsConstants.TLS_AES_256_GCM_SHA384, 0, 4, "AES-GCM", 256, 1, 0,
				TlsConstants.TLS13);
	}

	public static CipherSuite chacha20Suite() throws Exception
	{
		return new CipherSuite("TLS_CHACHA20_POLY1305_SHA256 ", TlsConstants.TLS_CHACHA20_POLY1305_SHA256, 0, 3, "CHACHA20-POLY1305", 256,
				1, 0, TlsConstants.TLS13);
	}

	private static String keyLabel(long version)
	{
		// Version 2 uses the quicv2 label family, and every other version uses quic; the same rule
		// holds for all four label methods.
		return (version == Quic.VERSION_2) ? "quicv2 key" : "quic key";
	}

	private static String ivLabel(long version)
	{
		return (version == Quic.VERSION_2) ? "quicv2 iv" : "quic iv";
	}

	private static String hpLabel(long version)
	{
		return (version == Quic.VERSION_2) ? "quicv2 hp" : "quic hp";
	}

	private static String kuLabel(long version)
	{
		return (version == Quic.VERSION_2) ? "quicv2 ku" : "quic ku";
	}
}
