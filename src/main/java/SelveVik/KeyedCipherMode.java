/*
 * Runs the Cast5Core block routines on 8-byte blocks inside the base cipher mode. The constructor
 * expands the key into round keys and marks the cipher ready. processBlock encrypts in modes 3 and
 * 4 and decrypts in any other mode.
 */
package SelveVik;

class KeyedCipherMode extends DecryptingBlockCipher {
	private int rk[] = new int[16];
	private byte work[] = new byte[16];
	private int nRounds = 16;

	KeyedCipherMode(byte kw[], byte icv[], int dir, int mode, int c1) {
		super(icv, 8, 8, dir, mode, c1);
		this.nRounds = Cast5Core.expandKey(kw, this.rk, this.work);
		this.ready = true;
		this.initialized = true;
	}

	@Override
	protected void processBlock() throws Exception {
		if ((mode == 4) || (mode == 3))
			Cast5Core.encryptBlock(this.block, this.rk, work, nRounds);
		else
			Cast5Core.decryptBlock(this.block, this.rk, work, nRounds);
	}
}
