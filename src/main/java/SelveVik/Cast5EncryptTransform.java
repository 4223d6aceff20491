/*
 * Encrypting block transform: the constructor runs Cast5Core.expandKey to fill workKeys and
 * keyBuffer and take the round count, marks itself keyed and encrypting, and processBlock then
 * encrypts the inherited block with those values.
 */
package SelveVik;

class Cast5EncryptTransform extends EncryptingBlockCipher {
	private int[] workKeys = new int[16];
	private byte[] keyBuffer = new byte[16];
	private int rounds = 16;

	Cast5EncryptTransform(byte[] initialKey, byte[] iv, int ctrMode, int startIdx, int endIdx) {
		super(iv, 8, 8, ctrMode, startIdx, endIdx);

		// Key schedule fills the subkeys and yields the round count
		rounds = Cast5Core.expandKey(initialKey, workKeys, keyBuffer);

		keyed = true;
		encrypting = true;
	}

	@Override
	protected void processBlock() throws Exception {
		Cast5Core.encryptBlock(block, workKeys, keyBuffer, rounds);
	}
}
