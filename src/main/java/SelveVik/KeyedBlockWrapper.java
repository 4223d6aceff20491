/*
 * Runs Rc2Core on each block for CtrBaseCipher, expanding the key once into keyWords; modes 3 and
 * 4 use crypt, and any other mode uses decrypt.
 */
package SelveVik;

class KeyedBlockWrapper extends CtrBaseCipher {
	private int[] keyWords;

	KeyedBlockWrapper(byte[] key, byte[] iv, int macType, int option1, int option2) {
		super(iv, 8, 8, macType, option1, option2);
		this.keyWords = Rc2Core.expandKey(key);
		super.hasKey = true;
		super.hasIv = true;
	}

	@Override
	protected void processBlock() throws Exception {
		if (super.mode == 4 || super.mode == 3) {
			Rc2Core.crypt(block, keyWords);
		} else {
			Rc2Core.decrypt(block, keyWords);
		}
	}
}
