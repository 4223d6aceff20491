/*
 * Configures a block cipher with key and IV size ranges of (128, 256, 64), defaulting to a 256-bit
 * key, a 128-bit IV and 128 MAC bits. The factory methods pass mode, padding, the IV length in
 * bytes and the MAC bits to BlockDecoder or SymmetricKeyCipher.
 */
package SelveVik;

public class RijndaelCipherSpec extends AbstractCipherConfig {
	public RijndaelCipherSpec() {
		keySizes = new KeySizeRange[1];
		keySizes[0] = new KeySizeRange(128, 256, 64);
		ivSizes = new KeySizeRange[1];
		ivSizes[0] = new KeySizeRange(128, 256, 64);
		this.ivSize = 128;
		this.macBits = 128;
		this.keySize = 256;
		this.modeParam = 1;
		this.paddingParam = 1;
	}

	@Override
	public void initKey() throws ProtocolException {
		// Sizes are in bits, so the default 256 gives 32 random key bytes.
		setKey(RandomBytes.randomBytes(keySize / 8));
	}

	@Override
	public void initIv() throws ProtocolException {
		// The default ivSize of 128 gives 16 bytes.
		setIv(RandomBytes.randomBytes(ivSize / 8));
	}

	@Override
	public ChunkCodec createDecryptor(byte[] key, byte[] iv)
			throws ProtocolException {
		return new BlockDecoder(key, iv, modeParam, paddingParam, ivSize / 8, macBits);
	}

	@Override
	public ChunkCodec createEncryptor(byte[] key, byte[] iv)
			throws ProtocolException {

		return new SymmetricKeyCipher(key, iv, modeParam, paddingParam, ivSize / 8, macBits);
	}
}
