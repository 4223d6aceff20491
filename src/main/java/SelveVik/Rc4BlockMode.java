package SelveVik;

class Rc4BlockMode
	extends EncryptingBlockCipher
{
	private Rc4Engine rc4;

	/**
	 * Constructs block cipher mode for the specified algorithm.
	 * @param key the cipher key.
	 * @param iv the initialization vector.
	 * @param implBlockSize the subsequent implicit block size.
	 * @param minimumTagLength the minimum tag length in bytes.
	 */
	Rc4BlockMode(byte[] key, byte[] iv, int implBlockSize,
		int minimumTagLength)
	{
		// The three 8 values fix the block and step sizes this stream mode runs with; the key goes
		// only to the RC4 instance.
		super(iv, 8, 8, implBlockSize, minimumTagLength, 8);

		this.rc4 = new Rc4Engine();

		rc4.init(key);

		this.usesKey = true;
		this.usesIv = true;
		// Marks the mode as a stream cipher, so each block is XORed with keystream instead of
		// being block-encrypted.
		this.streamMode = true;
	}

	/**
	 * Process one block.
	 */
	@Override
	protected void processBlock()
		throws Exception
	{
		// Keystream position advances with every block, so blocks must be processed in stream
		// order.
		XorCipher.xorKeystream(block, rc4);
	}
}
