/*
 * Holds an XTEA cipher setup with a 128-bit key and a 64-bit block and IV. It generates random
 * keys and IVs of those sizes and hands its settings to new encrypt or decrypt transforms.
 */
package SelveVik;

/**
 * Provides a factory for creating encryption and decryption engines.
 */
public class XteaCipherSpec extends BaseSession
{


	private int ivSize = 0;

	private int tagSize = 0;
	

	public XteaCipherSpec()
	{
		super();
		this.keySizes = new KeySizeRange[] { new KeySizeRange(128, 128, 0) };
		this.ivSizes = new KeySizeRange[] { new KeySizeRange(64, 64, 0) };
		this.ivSize = 64;
		this.ivBits = 64;
		this.blockBits = 64;
		this.keyBits = 128;
		this.cipherMode = 1;
		this.paddingMode = 1;
	}
	

	/**
	 * keyBits / 8 gives 128 / 8 = 16 random bytes; generateIv likewise makes 64 / 8 = 8.
	 */
	@Override
	public void generateKey() throws ProtocolException
	{
		this.setKey(RandomBytes.randomBytes(this.keyBits / 8));
	}
	

	@Override
	public void generateIv() throws ProtocolException
	{
		this.setIv(RandomBytes.randomBytes(this.ivBits / 8));
	}
	

	public void setIvSize(int ivSize)
	{
		this.ivSize = ivSize;
	}
	

	public void setTagSize(int tagSize)
	{
		this.tagSize = tagSize;
	}

	// The transforms take ivSize as the number of XTEA cycles and tagSize as the variant
	// (XteaBlockCipher's edflag).
	public void setRounds(int rounds)
	{
		setIvSize(rounds);
	}

	public void setVariant(int variant)
	{
		setTagSize(variant);
	}
	

	/**
	 * Both factories pass the same settings in the same order, so values set through setRounds or
	 * setVariant reach the encryptor and the decryptor alike.
	 */
	@Override
	public ChunkCodec createDecryptor(byte[] key, byte[] iv) throws ProtocolException
	{
		return new CipherDecryptor(
				key,
				iv,
				this.cipherMode,
				this.paddingMode,
				this.ivSize,
				this.tagSize,
				this.blockBits);
	}
	

	@Override
	public ChunkCodec createEncryptor(byte[] key, byte[] iv) throws ProtocolException
	{
		return new XteaEncryptTransform(
				key,
				iv,
				this.cipherMode,
				this.paddingMode,
				this.ivSize,
				this.tagSize,
				this.blockBits);
	}
	
}
