package SelveVik;

// Cipher mode that runs each block through the engine with an expanded key schedule.
class KeyedStreamCipher extends EncryptingBlockCipher
{
	/**
	 * The key schedule is expanded once here and reused for every block.
	 */
	private int[] keyTable = new int[64];

	private int rounds = 10;

	KeyedStreamCipher(byte[] key, byte[] iv, int modeBits, int blockBits, int blocks)
	{
		super(iv, 16, 16, modeBits, blockBits, blocks);

		// expandKey returns the round count, so the default of 10 is replaced to match the key
		// size.
		rounds = AesEngine.expandKey(key, 0, key.length, keyTable, new int[64]);

		initialized = true;
		keyed = true;
	}

	@Override
	protected void processBlock()
			throws Exception
	{
		// Each block is only ever encrypted, even when decrypting, as the base mode drives the
		// data through the block.
		AesEngine.encryptBlock(block, keyTable, rounds);
	}
}
