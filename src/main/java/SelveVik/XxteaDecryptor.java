package SelveVik;

/**
 * Runs a block mode over an XTEA core with a fixed four-word key.
 */
class XxteaDecryptor extends DecryptingBlockCipher {

	private int[] keyWords = new int[4];

	XxteaDecryptor(byte[] key, byte[] iv, int segment, int mode, int xorData, int validation2) {
		// xorData is passed for two parameters of the base constructor.
		super(iv, xorData, xorData, segment, mode, validation2);
		XxteaCipher.bytesToInts(key, this.keyWords);
		this.forEncryption = true;
		this.initialised = true;
	}

	@Override
	protected void processBlock() throws Exception {
		// Modes 3 and 4 use the decrypt primitive even though forEncryption stays true.
		if (this.mode == 4 || this.mode == 3) {
			XxteaCipher.decrypt(this.block, this.keyWords);
			return;
		}
		XxteaCipher.encrypt(this.block, this.keyWords);
	}
}
