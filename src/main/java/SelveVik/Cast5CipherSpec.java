package SelveVik;

public class Cast5CipherSpec extends AbstractCipherConfig {
	/**
	 * Sets up the key and IV size limits and the default sizes, mode and padding.
	 */
	public Cast5CipherSpec() {
		// The key may be 112 to 128 bits, or 40 to 128 bits when weak key lengths are allowed,
		// with a step of 8. The IV is fixed at 64 bits, matching the 64-bit block.
		keySizes = new KeySizeRange[] { new KeySizeRange(
				CryptoConfigBase.allowWeakKeyLengths ? 40 : 112, 128, 8) };
		ivSizes = new KeySizeRange[] { new KeySizeRange(64, 64, 0) };
		ivSize = 64;
		blockSize = 64;
		keySize = 128;
		mode = 1;
		padding = 1;
	}

	/**
	 * Creates the decrypting codec.
	 * 
	 * @param key
	 *            key bytes.
	 * @param iv
	 *            initialization vector.
	 * @return codec using the current mode, padding and block size.
	 * @throws ProtocolException
	 */
	@Override
	public ChunkCodec createDecryptor(byte[] key,
			byte[] iv)
			throws ProtocolException {

		// Decryption uses KeyedCipherMode while encryption uses Cast5EncryptTransform. Both take the
		// current mode, padding and block size.
		return new KeyedCipherMode(key, iv, mode, padding, blockSize);
	}

	/**
	 * Creates the encrypting codec.
	 * 
	 * @param key
	 *            key bytes.
	 * @param iv
	 *            initialization vector.
	 * @return codec using the current mode, padding and block size.
	 * @throws ProtocolException
	 */
	@Override
	public ChunkCodec createEncryptor(byte[] key,
			byte[] iv)
			throws ProtocolException {

		return new Cast5EncryptTransform(key, iv, mode, padding, blockSize);
	}

	/**
	 * Generate and save new key data of the appropriate size.
	 */
	@Override
	public void generateKey()
			throws ProtocolException {
		// Sizes are in bits, so the default 128-bit key produces 16 random bytes.
		setKey(RandomBytes.randomBytes(keySize / 8));
	}

	/**
	 * Generate and save a new initialization vector of the current size.
	 */
	@Override
	public void generateIv()
			throws ProtocolException {
		// A 64-bit IV produces 8 random bytes.
		setIv(RandomBytes.randomBytes(ivSize / 8));
	}

	/**
	 * Stores the key bytes.
	 * 
	 * @throws ProtocolException
	 * 
	 * @param data
	 *            key bytes
	 */
	@Override
	public void setKey(byte[] data)
			throws ProtocolException {
		super.setKey(data);
	}
}
