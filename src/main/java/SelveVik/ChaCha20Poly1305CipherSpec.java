/*
 * Configures a ChaCha20-Poly1305 AEAD cipher with a fixed 256-bit key and a 128-bit tag. It builds
 * encrypting or decrypting ciphers, each of which passes every block, the final range and the tag
 * to its own ChaCha20Poly1305Engine. setAad, setEncrypted and isValidTagLength store values that
 * are copied into a cipher when it is created, so call them before createCipher or
 * createCipherWithAad.
 */
package SelveVik;

public class ChaCha20Poly1305CipherSpec extends AeadCipherBase
{
    /**
     * The encryptor exposes the computed tag through getData and refuses setData with a
     * ProviderException.
     */
    class ChaCha20Poly1305Encryptor extends EncryptingBlockCipher implements ByteHolder {
        private ChaCha20Poly1305Engine engine = new ChaCha20Poly1305Engine();
        
        ChaCha20Poly1305Encryptor(byte[] key, byte[] iv, byte[] aad, int tagLength, long aadLength, boolean encrypted, int tagBits) throws ProtocolException
        {
            super(iv, 16, 16, 1, 1, 16);
            
            initialized = true;
            cipherStarted = true;
            blockModeEnabled = true;

            // Gives the engine the requested tag length and starts it in encrypt mode; encrypted
            // and tagBits then tune it through setNoPadding and setKeyBits.
            engine.initialize(key, iv, aad, null, tagLength, aadLength, true);
            engine.setNoPadding(encrypted);
            engine.setKeyBits(tagBits);
        }

    	@Override
    	protected void processBlock() throws Exception {
    		block = engine.encrypt(block);
    	}

    	@Override
    	public byte[] finish(byte[] data, int offset, int length) throws Exception {
			return engine.processRange(data, offset, length);
		}
		@Override
		public byte[] getData() {
			return engine.getTag();
		}
		@Override
		public void setData(byte[] tag) {
			throw new ProviderException("Encrypt cannot set tag.");
		}
    }
    
    /**
     * The decryptor takes the expected tag in its constructor or later through setData, and init
     * can reinitialize its engine with a new key, IV, aad and tag length.
     */
    class ChaCha20Poly1305Decryptor extends DecryptingBlockCipher implements ByteHolder {
        private ChaCha20Poly1305Engine engine = new ChaCha20Poly1305Engine();
        
        ChaCha20Poly1305Decryptor(byte[] key, byte[] iv, byte[] aad, byte[] tag, long aadLength, boolean encrypted, int tagBits) throws ProtocolException
        {
            super(iv, 16, 16, 1, 1, 16);
            
            initialized = true;
            cipherStarted = true;
            blockModeEnabled = true;

            // Unlike the encryptor, this passes a fixed tag length of 16 to the engine, whatever
            // getTagLength returns.
            engine.initialize(key, iv, aad, tag, 16, aadLength, false);
            engine.setNoPadding(encrypted);
            engine.setKeyBits(tagBits);
        }
		@Override
		public void init(byte[] key, byte[] iv, byte[] aad, int tagLength) throws ProtocolException {
			engine.reinitialize(key, iv, aad, tagLength);
		}
    	@Override
    	protected void processBlock() throws Exception {
    		// This decrypts, unlike ChaCha20Poly1305Encryptor, which encrypts.
    		block = engine.decrypt(block);
    	}

    	@Override
    	public byte[] finish(byte[] data, int offset, int length) throws Exception {
			return engine.processRange(data, offset, length);
		}
		@Override
		public byte[] getData() {
			return engine.getTag();
		}
		@Override
		public void setData(byte[] tag) {
			engine.setTag(tag);
		}
    }
    
    private long aadLength = 0;
    private boolean encrypted = false;
    private int tagBitLength = 0;

    public ChaCha20Poly1305CipherSpec() throws ProtocolException {
        super();
        
        ivSizes = new KeySizeRange[] { new KeySizeRange(128, 128, 0) };
    	keySizes = new KeySizeRange[] { new KeySizeRange(256, 256, 0) };
    	// Only a 128-bit tag fits this range, and setTagLength(128) below selects it.
    	validTagRanges = new KeySizeRange[] { new KeySizeRange(128, 128, 64) };
    	
        keyBits = 256;
        ivBits = 128;
        blockBits = 128;
        
		encrypted = false;
        setTagLength(128);
    }

    @Override
    public void generateKey() throws ProtocolException {
        byte[] key = RandomBytes.generate(keyBits / 8);
        setKey(key);
    }

    
    @Override
    public void generateIv() throws ProtocolException {
        // Draws 12 random bytes and installs them through setNonce rather than setIv.
        byte[] key = RandomBytes.generate(12);
        setNonce(key);
    }

    /**
     * Stores length as tagBitLength; each cipher created afterwards hands it to its engine through
     * setKeyBits.
     */
    public void isValidTagLength(int length) {
      tagBitLength = length;
    }
    public void setAad(long length) {
      aadLength = length;
    }
    public void setEncrypted(boolean encrypted) {
    	this.encrypted = encrypted;
    }
    @Override
    public ByteHolder createCipher(byte[] key, byte[] iv, byte[] aad) throws ProtocolException {
        return new ChaCha20Poly1305Encryptor(key, iv, aad, getTagLength(), aadLength, encrypted, tagBitLength);
    }
    @Override
    public ByteHolder createCipherWithAad(byte[] key, byte[] iv, byte[] aad, byte[] tag) throws ProtocolException {
        // Builds a decryptor holding the given expected tag; aad and tag go straight to its
        // engine.
        return new ChaCha20Poly1305Decryptor(key, iv, aad, tag, aadLength, encrypted, tagBitLength);
    }
}
