/*
 * Block cipher with 8-byte blocks that expands the key into 32 subkeys once at construction and
 * passes each block with them to DesCore.encryptBlock.
 */
package SelveVik;

class DesEncryptTransform extends EncryptingBlockCipher
{
	private int[] subkeys = new int[32];

	DesEncryptTransform(byte[] key, byte[] iv, int mode, int padding, int flags)
	{
		super(iv, 8, 8, mode, padding, flags);

		DesCore.expand(key, 0, this.subkeys);

		this.keyReady = true;

		this.modeReady = true;
	}

	@Override
	protected void processBlock() throws Exception {
		DesCore.encryptBlock(this.block, this.subkeys);
	}
}
