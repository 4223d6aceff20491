/*
 * Configures DES with a 64-bit key, IV and block size, and creates encrypt and decrypt transforms
 * from those settings. Creating either transform throws unless
 * CryptoConfigBase.allowWeakAlgorithms is set. Keys are checked for weak and semi-weak values
 * whenever one is set, which includes keys made by generateKey.
 */
package SelveVik;

public class DesSpec extends BaseSession {

	public DesSpec() {
		keySizes = new KeySizeRange[] { new KeySizeRange(64, 64, 0) };
		ivSizes = new KeySizeRange[] { new KeySizeRange(64, 64, 0) };
		ivSize = 64;
		blockSize = 64;
		keySize = 64;
		mode = 1;
		padding = 1;
	}

	@Override
	public ChunkCodec createEncryptor(byte[] secretKey, byte[] iv) throws ProtocolException {
		if(!CryptoConfigBase.allowWeakAlgorithms) throw new ProtocolException("DES is deprecated.");
		return new DesEncryptTransform(secretKey, iv, mode, padding, blockSize);
	}

	@Override
	public ChunkCodec createDecryptor(byte[] secretKey, byte[] iv) throws ProtocolException {
		if(!CryptoConfigBase.allowWeakAlgorithms) throw new ProtocolException("DES is deprecated.");
		return new DesDecryptTransform(secretKey, iv, mode, padding, blockSize);
	}

	@Override
	public void generateKey() throws ProtocolException {
		// 64 bits / 8 = 8 random bytes; because this goes through setKey, a random weak key throws
		// instead of being replaced.
		setKey(RandomBytes.generateBytes(keySize / 8));
	}

	@Override
	public void generateIv() throws ProtocolException {
		// 64 bits / 8 = 8 random IV bytes.
		setIv(RandomBytes.generateBytes(ivSize / 8));
	}

	@Override
	public void setKey(byte[] key) throws ProtocolException {
		rejectWeakKey(key, 0);
		super.setKey(key);
	}

	protected static void rejectWeakKey(byte[] key, int keyOffset) throws ProtocolException {
		if (RandomBytes.isWeakKey(key, 0) || RandomBytes.isSemiWeakKey(key, 0)) throw new ProtocolException("Invalid key: too weak.");
	}

	/** Sets the low bit of each of the 8 key bytes at offset so that every byte has odd parity. */
	protected static void adjustParity(byte[] key, int offset) {
		for (int i = offset; i < offset + 8; i++) {
			// Example: 0x03 clears to 0x02, which has one set bit, so it stays 0x02; 0x00 has zero
			// set bits and becomes 0x01.
			int b = key[i] & 0xFE;
			key[i] = (byte) (Integer.bitCount(b) % 2 == 0 ? b | 1 : b);
		}
	}
}
