/*
 * Block cipher that hands each buffered block to a Salsa20Cipher engine; the constructor sets up
 * the engine and marks key, IV and cipher as ready.
 */
package SelveVik;

class SecureCipher extends EncryptingBlockCipher {
	
	private Salsa20Cipher engine = new Salsa20Cipher();

	SecureCipher(byte[] key, byte[] iv, int leftIdx, int rIdx, long ctrInit, int blockSize, int saltPos)
	throws ProtocolException {
		super(iv, 64, 64, leftIdx, rIdx, 64);
		engine.setup(key, iv, ctrInit, blockSize, saltPos);
		keyReady = true;
		ivReady = true;
		initialized = true;
	}

	@Override
	protected void processBlock() throws Exception {
		// Each block is processed by the engine through the shared buffer.
		engine.process(buffer);
	}
	
	
	
	
	
}
