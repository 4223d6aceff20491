/*
 * Configures Blowfish: allowed key and IV sizes, default lengths, random key and IV generation,
 * and factories for encrypt and decrypt transforms. Mode and padding set through the overrides are
 * copied into each transform when it is built, so set them before calling the factories.
 */
package SelveVik;

public class BlowfishCipherSpec extends BaseSession
{
	private int lanes;
	private int stepCount;
	public BlowfishCipherSpec() {
		// The key floor is 112 bits, or 32 when CryptoConfigBase.allowWeakKeyLengths is set, and
		// the ceiling is 448.
		keySizes = new KeySizeRange[] { new KeySizeRange(CryptoConfigBase.allowWeakKeyLengths ? 32 : 112, 448, 1)};
		ivSizes = new KeySizeRange[] { new KeySizeRange(64, 64, 0)};

		ivBits = 64;
		blockBits = 64;
		keyBits = 128;
		lanes = 1;
		stepCount = 1;
	}
	
	@Override
	public ChunkCodec createEncryptor(final byte[] key, final byte[] iv) throws ProtocolException
	{
		return new BlowfishEncryptTransform(key, iv, lanes, stepCount, blockBits);
	}
	
	@Override
	public ChunkCodec createDecryptor(final byte[] key, final byte[] iv) throws ProtocolException
	{
		return new BlowfishDecryptTransform(key, iv, lanes, stepCount, blockBits);
	}
	
    @Override
    public void generateKey() throws ProtocolException {
        // A keyBits of 128 gives a 16-byte key, and generateIv draws 64 / 8 = 8 bytes.
        byte[] key = RandomBytes.generate(keyBits / 8);
        setKey(key);
    }
    
    @Override
    public void generateIv() throws ProtocolException {
        byte[] key = RandomBytes.generate(ivBits / 8);
        setIv(key);
    }

	@Override
	public void setKey(byte[] key) throws ProtocolException {
		super.setKey(key);
	}

	// lanes and stepCount are the cipher mode and padding the transforms are built with.
	@Override
	public void setMode(int mode) {
		super.setMode(mode);
		lanes = mode;
	}

	@Override
	public void setPadding(int padding) {
		super.setPadding(padding);
		stepCount = padding;
	}
}
