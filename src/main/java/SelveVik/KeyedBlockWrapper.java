package SelveVik;

class KeyedBlockWrapper extends CtrBaseCipher {
	private int[] keyWords;

	KeyedBlockWrapper(byte[] key, byte[] iv, int macType, int option1, int option2) {
		super(iv, 8, 8, macType, option1, option2);
		this.keyWords = Block64Cipher.expandKey(key);
		super.hasKey = true;
		super.hasIv = true;
	}

	@Override
	protected void processBlock() throws Exception {
		if (super.mode == 4 || super.mode == 3) {
			Block64Cipher.crypt(block, keyWords);
		} else {
			Block64Cipher.decrypt(block, keyWords);
		}
	}
}
