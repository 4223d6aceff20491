/*
 * Provides an authenticated cipher spec whose encrypting and decrypting objects both hand block
 * work and finalisation to AesOcbCipher through their own GcmState. The constructor fixes the
 * block, key and tag ranges and defaults, createCipher and createCipherWithAad build the two
 * cipher objects, and generateKey and generateNonce fill the inherited key and nonce with random
 * bytes. Each cipher object keeps its tag in state.key. When decrypting, that field holds the
 * expected tag from the constructor or setData; when encrypting, finish writes the computed tag
 * there for getData to return.
 */
package SelveVik;

public class AesOcbCipherSpec extends AeadCipherBase {
	
	public AesOcbCipherSpec() throws ProtocolException {
		blockSizes = new KeySizeRange[] { new KeySizeRange(128, 128, 0) };
		keySizes = new KeySizeRange[] { new KeySizeRange(128, 256, 64) };
		validTagRanges = new KeySizeRange[] { new KeySizeRange(8, 128, 8) };
		keyBits = 256;
		blockBits = 128;
		tagBits = 128;
		// The default tag length of 96 is set after the range fields are assigned. getTagLength
		// later passes it to each cipher object, with tagBits as the blockSize argument.
		setTagLength(96);
	}
	
	@Override
	public ByteHolder createCipher(byte[] nonce, byte[] key, byte[] authTag) throws ProtocolException {
		// Each call builds a new encryptor with its own GcmState, so separate cipher objects share
		// no tag or block state.
		return new GcmEncryptor(nonce, key, authTag, getTagLength(), tagBits);
	}
	
	@Override
	public ByteHolder createCipherWithAad(byte[] key, byte[] salt, byte[] authTag, byte[] recordNumber) throws ProtocolException {
		// The decryptor gets the same tag length and tagBits as the encryptor; its expected tag
		// can still be replaced through setData before finish.
		return new GcmDecryptor(key, salt, authTag, recordNumber, getTagLength(), tagBits);
	}
	
	@Override
	public void generateKey() throws ProtocolException {
		// keyBits is 256 by default, so this draws 32 random bytes.
		byte[] encKey = RandomBytes.nextBytes(keyBits / 8);
		setKey(encKey);
	}
	
	@Override
	public void generateNonce() throws ProtocolException {
		// The nonce is always 11 random bytes, whatever keyBits or the tag length are.
		byte[] aadKey = RandomBytes.nextBytes(11);
		setNonce(aadKey);
	}
	
	class GcmDecryptor extends DecryptingBlockCipher implements ByteHolder {
		private final GcmState state = new GcmState();
		private final byte[] key;
		
		GcmDecryptor(byte[] key, byte[] iv, byte[] nonce, byte[] authTag, int tagLen, int blockSize) {
			super(iv, 16, 16, 1, 1, blockSize);
			this.requiresIv = true;
			this.requiresKey = true;
			this.authenticated = true;
			
			this.key = key;
			// The authTag constructor parameter becomes the expected tag that finish compares
			// against.
			state.key = authTag;
			AesOcbCipher.init(state, false, key, iv, nonce, tagLen);
		}
		
		@Override
		public void init(byte[] nonce, byte[] key, byte[] authTag, int recordNumber) throws ProtocolException {
			// Reinitialises the shared state for decryption, using the key stored at construction
			// rather than a key passed to this method.
			AesOcbCipher.init(state, false, this.key, nonce, key, recordNumber);
		}
		
		@Override
		protected void processBlock() throws Exception {}
		
		@Override
		protected void transformBlocks(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws Exception {
			AesOcbCipher.processBlocks(state, input, inOffset, length, output, outOffset);
		}
		
		@Override
		public byte[] finish(byte[] input, int offset, int length) throws Exception {
			String errMsg = "Failed to decrypt: invalid cipher/tag.";
			
			// Decryption goes ahead only when a tag was supplied or the tag length is zero. For
			// example, a tag length of 12 bytes with a 16-byte supplied tag fails with code 2001,
			// and an empty supplied tag with length 12 gives "Tag must be specified".
			if (state.key.length > 0 || state.nonceLength == 0) {
				if (state.nonceLength != state.key.length) {
					throw new ProviderException(2001, errMsg);
				} else {
					byte[] out = new byte[length];
					byte[] tag = new byte[state.nonceLength];
					System.arraycopy(input, offset, out, 0, length);
					
					// doFinal works on a copy of the input, so the caller's array is not written;
					// the computed tag goes into tag for the comparison below.
					AesOcbCipher.doFinal(state, out, tag);
					// Compares every tag byte before deciding, so the time taken does not depend on where a mismatch is.
					int diff = 0;
					for (int i = 0; i < state.nonceLength; i++) {
						diff |= tag[i] ^ state.key[i];
					}
					if (diff != 0) {
						throw new ProviderException(2001, errMsg);
					}
					// The decrypted bytes leave this method only after every tag byte has matched.
					return out;
				}
			} else {
				throw new ProviderException("Tag must be specified.");
			}
		}
		
		@Override
		public byte[] getData() {
			return state.key;
		}
		
		@Override
		public void setData(byte[] data) {
			// Replaces the expected tag, so it must be called before finish to count.
			state.key = data;
		}
	}
	
	class GcmEncryptor extends EncryptingBlockCipher implements ByteHolder {
		private final GcmState state = new GcmState();
		private final byte[] key;
		
		GcmEncryptor(byte[] key, byte[] iv, byte[] nonce, int tagLen, int blockSize) {
			super(iv, 16, 16, 1, 1, blockSize);
			this.requiresIv = true;
			this.requiresKey = true;
			this.authenticated = true;
			
			this.key = key;
			AesOcbCipher.init(state, true, key, iv, nonce, tagLen);
		}
		
		@Override
		protected void processBlock() throws Exception {}
		
		@Override
		protected void transformBlocks(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws Exception {
			AesOcbCipher.processBlocks(state, input, inOffset, length, output, outOffset);
		}
		
		@Override
		public byte[] finish(byte[] input, int offset, int length) throws Exception {
			byte[] out = new byte[length];
			// A new tag array is allocated on each finish, so a tag returned earlier by getData is
			// not overwritten.
			state.key = new byte[state.nonceLength];
			System.arraycopy(input, offset, out, 0, length);
			AesOcbCipher.doFinal(state, out, state.key);
			return out;
		}
		
		@Override
		public byte[] getData() {
			return state.key;
		}
		
		@Override
		public void setData(byte[] data) {
		}
	}
	
	
	/**
	 * Mutable working state shared with AesOcbCipher; the name nonceLength is used here as the tag
	 * length in bytes.
	 */
	class GcmState {
		public boolean initialized = false;
		/**
		 * Holds the expected tag when decrypting and the computed tag after an encrypting finish;
		 * it is null until one is set.
		 */
		public byte[] key = null;
		/**
		 * Starts at 12; finish uses it both as the tag array size and as the comparison length.
		 */
		public int nonceLength = 12;
		public int[] roundKeys = null;
		public int[] workKeys = null;
		public int blockCount = 0;
		public byte[] mac = null;
		public byte[] counter = new byte[16];
		public ByteBuilder cipherCore = null;
		public byte[] nonce = new byte[24];
		public byte[] hashKey = new byte[16];
		public byte[] initialCounter = new byte[16];
		public byte[] aad = null;
		public byte[] tagBuffer = null;
		public byte[] encryptedTag = null;
		public byte[] expectedTag = null;
		public byte[] lastBlock = new byte[16];
		public int bufferedCount = 0;
		public long aadLength = 0L;
		public long dataLength = 0L;
	}
}
