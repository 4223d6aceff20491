package SelveVik;

public class TeaCipherSpec extends BaseSession
{

	private int keyLength = 0;

	public TeaCipherSpec()
	{
		/* set ranges of valid sizes */
		keySizes = new KeySizeRange[] {new KeySizeRange(128,128,0)};
		ivSizes = new KeySizeRange[] {new KeySizeRange(64,64,0)};
		// The cipher key length starts at 64 while keyBits is 128; setKeyLength changes only this
		// value, which both codecs receive, not the size of key that generateKey produces.
		keyLength = 64;
		ivBits = 64;
		blockSize = 64;
		keyBits = 128;
		cipherMode = 1;
		paddingMode = 1;
	}

	/* fill the key with keyBits random bits */
	@Override
	public void generateKey() throws ProtocolException
	{
		// keyBits / 8 turns bits into bytes, so the default 128 bits gives a 16-byte key.
		setKey(RandomBytes.generate(keyBits / 8));
	}
	
	/* fill the IV with ivBits random bits */
	@Override
	public void generateIv() throws ProtocolException
	{
		// The default 64 IV bits gives an 8-byte IV, the same as the 64-bit block size.
		setIv(RandomBytes.generate(ivBits / 8));
	}

	public void setKeyLength(int keylen)
	{
		this.keyLength = keylen;
	}

	// keyLength is what the transforms take as the number of TEA cycles.
	public void setRounds(int rounds)
	{
		setKeyLength(rounds);
	}
	
	@Override
	public ChunkCodec createEncryptor(byte[] key,byte[] iv)
		throws ProtocolException
	{
		// Encryption and decryption are built by two different classes from the same key, IV,
		// modes and sizes.
		return new KeyedCbcCipher(key,iv,cipherMode,paddingMode,keyLength,blockSize);
	}
	
	@Override
	public ChunkCodec createDecryptor(byte[] key,byte[] iv)
		throws ProtocolException
	{
		return new BlockCipherEngine(key,iv,cipherMode,paddingMode,keyLength,blockSize);
	}

}
