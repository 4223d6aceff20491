/*
 * Wraps the JCE AES/GCM and AES/CCM transformations as an AEAD cipher for the surrounding cipher
 * framework. The outer class sets the key, IV and tag-size ranges, generates random keys and
 * 12-byte nonces, and hands out an encrypter or decrypter bound to a key, nonce and associated
 * data. Both inner classes build their JCE Cipher on the first update call and drop it after the
 * final call, so the next message starts fresh. The outer nonce field is shared state: encryption
 * leaves the tag in it, decryption reads the expected tag from it, and getData/setData expose it.
 */
package SelveVik;

import java.lang.reflect.Constructor;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**AEAD cipher delegating to the JCE AES/GCM or AES/CCM transformations.*/
class AeadCipher extends AeadCipherBase {
	/**
	 * Selects the tag-size range here and the transformation and key algorithm in the inner
	 * classes; "aesgcm", "aes-gcm" and "aes-ccm" are the names those checks test.
	 */
	private String algorithm;
	private String provider;
	private SecureRandomFiller random;
	public AeadCipher(String algorithm, String provider) throws ProtocolException {
		// A single IV size of 128 bits, and key sizes from 128 to 256 bits in 8-bit steps.
		ivSizes = new KeySize [] {new KeySize(128, 128, 0)};
		keySizes = new KeySize [] {new KeySize(128, 256, 8)};
		// GCM tags may be 96 to 128 bits and CCM tags 8 to 128 bits, both in 8-bit steps; any
		// other name leaves the inherited ranges untouched.
		if (algorithm.equals("aesgcm") || algorithm.equals("aes-gcm")) validTagRanges = new KeySize [] {new KeySize(96, 128, 8)};
		else if (algorithm.equals("aes-ccm")) validTagRanges = new KeySize [] {new KeySize(8, 128, 8)};
		keyBits = 256;
		ivBits = 128;
		blockBits = 128;
		this.algorithm = algorithm;
		this.provider = provider;
		// Defaults to a 96-bit tag, which is inside both ranges set above.
		setTagLength(96);
		random = new SecureRandomFiller(true, provider, null);
	}
	@Override
	public void generateKey() throws ProtocolException {
		// Key length follows keyBits, so with the default of 256 the new key is 32 random bytes.
		byte [] newKey = new byte[keyBits / 8];
		random.fillRandom(newKey);
		setKey(newKey);
	}
	/**Generates a new IV.
	 * @throws ProtocolException */
	@Override
	public void generateNonce() throws ProtocolException {
		// The nonce is always 12 bytes, independent of ivBits.
		byte [] newNonce = new byte [12];
		random.fillRandom(newNonce);
		setNonce(newNonce);
	}
	@Override
	public ByteHolder createCipher(byte [] key, byte [] nonce, byte [] aad) throws ProtocolException {
		checkJavaVersion();
		SecretKeySpec cipherKey = null;
		// The three AES names get an "AES" key spec; any other name gets a key spec labelled
		// "ChaCha20-Poly1305", but the cipher built later still uses an AES transformation.
		if (algorithm.equals("aesgcm") || algorithm.equals("aes-gcm") || algorithm.equals("aes-ccm")) {
			cipherKey = new SecretKeySpec(key, "AES");
		} else {
			cipherKey = new SecretKeySpec(key, "ChaCha20-Poly1305");
		}
		// The encrypter takes the tag length in force at this moment; changing it later through
		// the outer setter also changes what the encrypter uses.
		return new GcmEncrypter(cipherKey, nonce, aad, getTagLength(), blockBits, provider);
	}
	@Override
	public ByteHolder createCipherWithAad(byte [] key, byte [] nonce, byte [] aad, byte [] tag) throws ProtocolException {
		checkJavaVersion();
		SecretKeySpec cipherKey = null;
		if (algorithm.equals("aesgcm") || algorithm.equals("aes-gcm") || algorithm.equals("aes-ccm")) {
			cipherKey = new SecretKeySpec(key, "AES");
		} else {
			cipherKey = new SecretKeySpec(key, "ChaCha20-Poly1305");
		}
		return new GcmDecrypter(cipherKey, nonce, aad, tag, getTagLength(), blockBits, provider);
	}
	public static void checkJavaVersion() throws ProtocolException {
		if (CryptoConfigBase.isDalvik()) return;
		int majorVersion = 0;
		int i = 0;
		// Parses the major version from both schemes, for example "1.8.0_292" becomes "8.0_292"
		// and yields 8, "17.0.2" yields 17, and "21-ea" has no dot and is cut at the hyphen to
		// yield 21.
		String ver = System.getProperty("java.version");
		if (ver.startsWith("1.")) ver = StringUtil.substring(ver, 2);
		int firstDot = ver.indexOf('.');
		int firstHyphen = ver.indexOf('-');
		majorVersion = Integer.parseInt(ver.substring(0, firstDot > -1 ? firstDot : (firstHyphen > -1 ? firstHyphen : ver.length())));
		// So a "1.6.x" runtime yields 6 and is refused; checks are skipped entirely on Dalvik.
		if (majorVersion <= 6) throw new ProtocolException("AEAD cipher only support after Java SE 7.");
	}
	/**Provider class for encryption with GCM algorithm.*/
	class GcmEncrypter extends EncryptingBlockCipher implements ByteHolder {
		private Cipher cipher;
		private byte [] nonce = null;
		private byte [] aad = null;
		private SecretKey key = null;
		private String providerName;
		/**
		 * Create a new encrypter.
		 * @param key - Shared symmetric encryption key.
		 * @param nonce - Nonce used for encryption.
		 * @param aad - Additional authenticated data.
		 * @param tagLength - Length of the authentication tag.
		 * @param blockBits - Number of bits per block.
		 * @param providerName - JCE provider name, or null for the default.
		 * @throws ProtocolException If an error occurred.
		 */
		protected GcmEncrypter(SecretKey key, byte [] nonce, byte [] aad, int tagLength, int blockBits, String providerName) throws ProtocolException {
			super(nonce, 16, 16, 1, 1, blockBits);
			keyRequired = true;
			ivRequired = true;
			tagRequired = true;
			this.key = key;
			this.nonce = nonce;
			this.aad = aad;
			this.providerName = providerName;
			// The tag length is stored on the outer instance, so it is shared with any other
			// encrypter or decrypter from the same AeadCipher.
			AeadCipher.this.setTagLength(tagLength);
			cipher = null;
		}
		@Override
		protected void processBlock() throws Exception {
			// Block-wise processing always throws; data goes through process, encrypt and the JCE
			// Cipher instead.
			throw new ProtocolException("Fips should not call encrypt.");
		}
		@SuppressWarnings("unchecked")
		protected int encryptUpdate(byte [] input, int inputOffset, int length, byte [] output, int outputOffset) throws Exception {
			// The JCE cipher is created on the first update after construction or after
			// finishEncrypt, using the nonce and AAD held at that time.
			if (cipher == null) {
				String algorithmName;
				String specClassName;
				if (AeadCipher.this.algorithm.equals("aes-ccm")) {
					algorithmName = "AES/CCM/NoPadding";
					specClassName = "javax.crypto.spec.GCMParameterSpec";
				} else {
					algorithmName = "AES/GCM/NoPadding";
					specClassName = "javax.crypto.spec.GCMParameterSpec";
				}
				if (providerName == null) cipher = Cipher.getInstance(algorithmName);
				else cipher = Cipher.getInstance(algorithmName, providerName);
				Class<AlgorithmParameterSpec> specClass = (Class<AlgorithmParameterSpec>)Class.forName(specClassName);
				Constructor<AlgorithmParameterSpec> specClassConstructor = specClass.getConstructor(int.class, byte [].class);
				// The spec takes the tag length in bits and the nonce; it is built by reflection
				// from its class name.
				AlgorithmParameterSpec spec = specClassConstructor.newInstance(AeadCipher.this.getTagLength(), nonce);
				cipher.init(Cipher.ENCRYPT_MODE, key, spec);
				// AAD must be supplied before the first update, which is why it is set right after
				// init.
				Cipher.class.getMethod("updateAAD", byte [].class).invoke(cipher, (Object)aad);
			}
			return cipher.update(input, inputOffset, length, output, outputOffset);
		}
		protected byte [] finishEncrypt(byte [] plainServer, int plIndex, int reqLength) throws Exception {
			// Rejects a range that runs past the end of the input before any cipher work starts.
			if (plIndex + reqLength > plainServer.length) throw new Exception("Offset and length combination goes beyond bounds of array.");
			byte [] cipherText = new byte [reqLength];
			int bytesEncrypted = encryptUpdate(plainServer, plIndex, reqLength, cipherText, 0);
			// doFinal returns any cipher text the update kept back followed by the tag, and it is
			// stored in the shared nonce field.
			AeadCipher.this.nonce = cipher.doFinal();
			// Clearing the cipher makes the next update build a new one with a fresh init.
			cipher = null;
			// The bytes from doFinal minus the tag bytes must equal the cipher text still owed;
			// for example reqLength 20, 16 bytes from update and a 96-bit tag give 16 bytes from
			// doFinal, and 16 - 12 = 4 = 20 - 16.
			if (AeadCipher.this.nonce.length - AeadCipher.this.getTagLength() / 8 != reqLength - bytesEncrypted) throw new Exception("Tag size invalid.");
			if (bytesEncrypted < reqLength) {
				// doFinal returns the remaining cipher text followed by the tag
				System.arraycopy(AeadCipher.this.nonce, 0, cipherText, bytesEncrypted, reqLength - bytesEncrypted);
				// In that example the first 4 bytes fill cipherText[16..19] and the last 12 bytes
				// remain as the tag.
				AeadCipher.this.nonce = StringUtil.subBytes(AeadCipher.this.nonce, reqLength - bytesEncrypted, AeadCipher.this.nonce.length - (reqLength - bytesEncrypted));
			}
			return cipherText;
		}
		@Override
		public int process(byte [] plainServer, int plIndex, int reqLength, byte [] cipherText, int croffset) throws Exception {
			return encryptUpdate(plainServer, plIndex, reqLength, cipherText, croffset);
		}
		@Override
		public byte [] encrypt(byte [] plainServer, int plIndex, int reqLength) throws Exception {
			return finishEncrypt(plainServer, plIndex, reqLength);
		}
		@Override
		public byte [] getData() {
			return AeadCipher.this.nonce;
		}
		@Override
		public void setData(byte [] tag) {
		}
	}
	/**Provider class for decryption with GCM algorithm.*/
	class GcmDecrypter extends CtrBaseCipher implements ByteHolder {
		private Cipher cipher;
		private byte [] nonce = null;
		private byte [] aad = null;
		private SecretKey key = null;
		private String providerName;
		/**
		 * Create a new decrypter.
		 * @param key - Shared symmetric encryption key.
		 * @param nonce - Nonce used for encryption.
		 * @param aad - Additional authenticated data.
		 * @param tag - Authentication tag.
		 * @param tagLength - Length of the authentication tag.
		 * @param blockBits - Number of bits per block.
		 * @param providerName - JCE provider name, or null for the default.
		 * @throws ProtocolException If an error occurred.
		 */
		protected GcmDecrypter(SecretKey key, byte [] nonce, byte [] aad, byte [] tag, int tagLength, int blockBits, String providerName) throws ProtocolException {
			super(nonce, 16, 16, 1, 1, blockBits);
			keyRequired = true;
			ivRequired = true;
			tagRequired = true;
			this.key = key;
			this.nonce = nonce;
			this.aad = aad;
			// The expected tag lives in the outer nonce field, where finishDecrypt and getData
			// read it.
			AeadCipher.this.nonce = tag;
			this.providerName = providerName;
			AeadCipher.this.setTagLength(tagLength);
			cipher = null;
		}
		/**Re-initializes the decrypter parameters.
		 * @param nonce - Nonce to use in the authenticated encryption.
		 * @param aad - Additional authenticated data.
		 * @param tag - Authentication tag.
		 * @param tagLength - Length of the authentication tag.
		 */
		@Override
		public void init(byte [] nonce, byte [] aad, byte [] tag, int tagLength) throws ProtocolException {
			// Does not reset the cipher, so new values only take effect when the next update
			// creates one, which happens after construction or after finishDecrypt.
			this.nonce = nonce;
			this.aad = aad;
			AeadCipher.this.nonce = tag;
			AeadCipher.this.setTagLength(tagLength);
		}
		@Override
		protected void processBlock() throws Exception {
			throw new ProtocolException("Fips should not call decrypt.");
		}
		@SuppressWarnings("unchecked")
		protected int decryptUpdate(byte [] input, int inputOffset, int inputLen, byte [] output, int outputOffset) throws Exception {
			if (cipher == null) {
				String algorithmName;
				String specClassName;
				if (AeadCipher.this.algorithm.equals("aes-ccm")) {
					algorithmName = "AES/CCM/NoPadding";
					specClassName = "javax.crypto.spec.GCMParameterSpec";
				} else {
					algorithmName = "AES/GCM/NoPadding";
					specClassName = "javax.crypto.spec.GCMParameterSpec";
				}
				if (providerName == null) cipher = Cipher.getInstance(algorithmName);
				else cipher = Cipher.getInstance(algorithmName, providerName);
				Class<AlgorithmParameterSpec> specClass = (Class<AlgorithmParameterSpec>)Class.forName(specClassName);
				Constructor<AlgorithmParameterSpec> specClassConstructor = specClass.getConstructor(int.class, byte [].class);
				AlgorithmParameterSpec spec = specClassConstructor.newInstance(AeadCipher.this.getTagLength(), nonce);
				cipher.init(Cipher.DECRYPT_MODE, key, spec);
				Cipher.class.getMethod("updateAAD", byte [].class).invoke(cipher, (Object)aad);
			}
			return cipher.update(input, inputOffset, inputLen, output, outputOffset);
		}
		protected byte [] finishDecrypt(byte [] encrypted, int offset, int length) throws Exception {
			if (offset + length > encrypted.length) throw new Exception("Offset and length combination goes beyond bounds of array.");
			// An empty tag is accepted only when the tag length is zero.
			if (AeadCipher.this.nonce.length <= 0 && AeadCipher.this.getTagLength() != 0) throw new ProviderException("Tag must be specified.");
			String errorMessage = "Failed to decrypt: invalid cipher/tag.";
			// The tag byte count must equal the tag length in bits divided by 8, for example 12
			// bytes for 96 bits; otherwise it fails with code 2001.
			if (AeadCipher.this.getTagLength() / 8 != AeadCipher.this.nonce.length) throw new ProviderException(2001, errorMessage);
			byte [] plainText = new byte [length];
			// The JCE cipher may hold back plain text until doFinal has checked the tag, so this
			// count can be 0.
			int bytesDecrypted = decryptUpdate(encrypted, offset, length, plainText, 0);
			// the tag is fed last so the cipher can verify it
			byte [] rest = cipher.doFinal(AeadCipher.this.nonce);
			cipher = null;
			// With nothing from update, doFinal's output is the whole plain text; otherwise both
			// parts are joined in order.
			if (bytesDecrypted == 0) return rest;
			byte [] result = new byte [bytesDecrypted + rest.length];
			System.arraycopy(plainText, 0, result, 0, bytesDecrypted);
			System.arraycopy(rest, 0, result, bytesDecrypted, rest.length);
			return result;
		}
		@Override
		public byte [] decrypt(byte [] encrypted, int offset, int length) throws Exception {
			return finishDecrypt(encrypted, offset, length);
		}
		@Override
		public int process(byte [] encrypted, int offset, int length, byte [] plainText, int ptOffset) throws Exception {
			return decryptUpdate(encrypted, offset, length, plainText, ptOffset);
		}
		@Override
		public byte [] getData() {
			return AeadCipher.this.nonce;
		}
		@Override
		public void setData(byte [] newTag) {
			AeadCipher.this.nonce = newTag;
		}
	}
}
