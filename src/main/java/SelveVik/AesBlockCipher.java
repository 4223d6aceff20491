/*
 * Runs 16-byte blocks through an AES engine for the inherited block-cipher code, expanding the key
 * once in the constructor; cipherMode picks both the kept round-key array and the block direction.
 */
package SelveVik;

class AesBlockCipher extends DecryptingBlockCipher
{	
	private int[] roundKeys = new int[64];
	private int rounds = 10;	

	AesBlockCipher(byte[] key, byte[] iv, int padding, int feedbackSize, int counterPosition)
	{
		super(iv, 16, 16, padding, feedbackSize, counterPosition);

		// This keeps the round-key schedule that matches the direction processBlock will use, so
		// both mode tests must stay identical.
		if ((this.cipherMode == 4) || (this.cipherMode == 3) || (this.cipherMode == 6))
			rounds = AesEngine.expandKey(key, 0, key.length, roundKeys, new int[64]);
		else
			rounds = AesEngine.expandKey(key, 0, key.length, new int[64], roundKeys);

		keyInitialized = true;
		engineInitialized = true;
	}

	@Override
	protected void  processBlock() throws Exception
	{
		// Transforms the current block in place with the expanded key
		if ((cipherMode == 4) || (cipherMode == 3) || (cipherMode == 6))
			AesEngine.encryptBlock(block, roundKeys, rounds);
		else
			AesEngine.decryptBlock(block, roundKeys, rounds);
	}
}
