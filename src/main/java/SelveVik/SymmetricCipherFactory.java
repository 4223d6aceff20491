/*
 * Configures a symmetric cipher from an algorithm name and an optional JCA provider, then builds
 * encrypting and decrypting codecs on javax.crypto.Cipher. The constructor sets key and IV size
 * ranges, default key and IV bits, and mode and padding codes per algorithm. initKey and initIv
 * generate a key and an IV of those sizes. The inner cipher classes turn the codes into a
 * transformation string through transformName and create their Cipher lazily on first use.
 */
package SelveVik;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class SymmetricCipherFactory
   extends AbstractCipherConfig {
	
	private String algorithm;
	private String provider;
	private SecureRandomFiller randomSource;
	private KeyGenerator keyGenerator = null;
	
	public SymmetricCipherFactory(String algorithm, String provider) {
		// Upper-casing makes the name matching case-insensitive; the triple DES and RC4 names are
		// later replaced by DESede and ARCFOUR.
		this.algorithm = algorithm.toUpperCase();
		this.provider = provider;
		if (this.algorithm.equals("AES")) {
			// AES allows 128 to 256-bit keys in steps of 64 with a fixed 128-bit IV. The default
			// key is 256 bits, mode code 1 is CBC per modeName, and padding code 1 is NoPadding.
			KeySizeRange[] keyRanges = new KeySizeRange[] {new KeySizeRange(128, 256, 64)};
			this.keySizes = keyRanges;
			KeySizeRange[] ivRanges = new KeySizeRange[] {new KeySizeRange(128, 128, 0)};
			this.ivSizes = ivRanges;
			this.ivBits = 128;
			this.feedbackBits = 128;
			this.keyBits = 256;
			this.cipherMode = 1;
			this.paddingMode = 1;
		}  else if (!this.algorithm.equals("3DES") && !this.algorithm.equals("TRIPLEDES")) {
			if (this.algorithm.equals("DES")) {
				KeySizeRange[] keyRanges = new KeySizeRange[] {new KeySizeRange(64, 64, 0)};
				this.keySizes = keyRanges;
				KeySizeRange[] ivRanges = new KeySizeRange[] {new KeySizeRange(64, 64, 0)};
				this.ivSizes = ivRanges;
				this.ivBits = 64;
				this.feedbackBits = 64;
				this.keyBits = 64;
				this.cipherMode = 1;
				this.paddingMode = 1;
			}  else if (this.algorithm.equals("BLOWFISH")) {
				// The minimum key length falls from 112 to 32 bits when weak key lengths are
				// allowed globally.
				KeySizeRange[] keyRanges = new KeySizeRange[] {new KeySizeRange(CryptoConfigBase.allowWeakKeyLengths ? 32 : 112, 448, 1)};
				this.keySizes = keyRanges;
				KeySizeRange[] ivRanges = new KeySizeRange[] {new KeySizeRange(64, 64, 0)};
				this.ivSizes = ivRanges;
				this.ivBits = 64;
				this.feedbackBits = 64;
				this.keyBits = 128;
				this.cipherMode = 1;
				this.paddingMode = 1;
			}  else if (this.algorithm.equals("RC2")) {
				KeySizeRange[] keyRanges = new KeySizeRange[] {new KeySizeRange(CryptoConfigBase.allowWeakKeyLengths ? 8 : 112, 128, 8)};
				this.keySizes = keyRanges;
				KeySizeRange[] ivRanges = new KeySizeRange[] {new KeySizeRange(64, 64, 0)};
				this.ivSizes = ivRanges;
				this.ivBits = 64;
				this.feedbackBits = 64;
				this.keyBits = 64;
				this.cipherMode = 1;
				this.paddingMode = 1;
			}  else if (this.algorithm.equals("RC4") || this.algorithm.equals("ARCFOUR")) {
				this.algorithm = "ARCFOUR";
				KeySizeRange[] keyRanges = new KeySizeRange[] {new KeySizeRange(CryptoConfigBase.allowWeakKeyLengths ? 8 : 112, 2048, 8)};
				this.keySizes = keyRanges;
				KeySizeRange[] ivRanges = new KeySizeRange[] {new KeySizeRange(8, 2048, 8)};
				this.ivSizes = ivRanges;
				this.ivBits = 64;
				this.feedbackBits = 64;
				this.keyBits = 128;
				// Mode code 2 is ECB, and transformName maps RC4 to ARCFOUR/ECB/NoPadding
				// regardless of mode.
				this.cipherMode = 2;
				this.paddingMode = 1;
			}
		}  else {
			// Triple DES accepts 128- or 192-bit keys, and the cipher classes widen a 16-byte key
			// to 24 bytes. No IV range is set here, though ivBits is 64.
			this.algorithm = "DESede";
			KeySizeRange[] keyRanges = new KeySizeRange[] {new KeySizeRange(128, 192, 64)};
			this.keySizes = keyRanges;
			this.keyBits = 128;
			this.ivBits = 64;
			this.feedbackBits = 64;
			this.cipherMode = 1;
			this.paddingMode = 1;
		}
		// IV bytes come from this filler, built with the same provider.
		this.randomSource = new SecureRandomFiller(true, provider, null);
	}
	
	@Override
	public void initKey() throws ProtocolException {
		// The KeyGenerator is created and sized once and then reused. A lookup failure is rethrown
		// as ProtocolException carrying the original message.
		if (this.keyGenerator == null) {
			try {
				if (this.provider != null) this.keyGenerator = KeyGenerator.getInstance(this.algorithm, this.provider);
				else this.keyGenerator = KeyGenerator.getInstance(this.algorithm);
			}
			catch (Exception e) {
				throw new ProtocolException(e.getMessage());
			}
			this.keyGenerator.init(this.keyBits);
		}
		this.setKey(this.keyGenerator.generateKey().getEncoded());
	}
	
	@Override
	public void initIv() throws ProtocolException {
		// The IV is ivBits/8 bytes, for example 16 for AES and 8 for DES.
		byte[] iv = new byte[this.ivBits / 8];
		this.randomSource.fillRandom(iv);
		this.setIv(iv);
	}
	
	@Override
	public ChunkCodec createEncryptor(byte[] key, byte[] iv) throws ProtocolException {
		// Block size is ivBits/8, so AES codecs use 16-byte blocks.
		return this.new EncryptCipher(key, iv, this.cipherMode, this.paddingMode, this.ivBits / 8, this.feedbackBits, this.algorithm, this.provider);
	}
	
	@Override
	public ChunkCodec createDecryptor(byte[] key, byte[] iv) throws ProtocolException {
		return this.new DecryptCipher(key, iv, this.cipherMode, this.paddingMode, this.ivBits / 8, this.feedbackBits, this.algorithm, this.provider);
	}
	
	public static String transformName(String algorithm, int mode, int padding, int feedbackBits, String provider) {
		// GCM and CCM names map to fixed NoPadding transforms. OFB always uses NoPadding, and OFB
		// and CFB append the feedback bits. For example, AES with mode 4, padding 2, 128 bits and
		// no provider gives AES/CFB128/PKCS5Padding.
		if (!algorithm.equalsIgnoreCase("aes-gcm") && !algorithm.equalsIgnoreCase("aesgcm")) {
			if (algorithm.equalsIgnoreCase("aesccm")) return "AES/CCM/NoPadding";
			if (algorithm.equalsIgnoreCase("RC4") || algorithm.equalsIgnoreCase("ARCFOUR")) return "ARCFOUR/ECB/NoPadding";
			if (algorithm.equalsIgnoreCase("3DES") || algorithm.equalsIgnoreCase("TRIPLEDES")) algorithm = "DESede";
			if (mode == 3) return algorithm + "/" + modeName(mode) + feedbackBits + "/" + "NoPadding";
			if (mode == 4) return algorithm + "/" + modeName(mode) + feedbackBits + "/" + paddingName(padding, provider);
			return algorithm + "/" + modeName(mode) + "/" + paddingName(padding, provider);
		}  return "AES/GCM/NoPadding";
	}
	
	public static String modeName(int mode) {
		switch (mode) {
		case 1 -> {
				return "CBC";
			}
		case 2 -> {
				return "ECB";
			}
		case 3 -> {
				return "OFB";
			}
		case 4 -> {
				return "CFB";
			}
		case 5 -> {
				return "CTS";
			}
		case 6 -> {
				return "CTR";
			}
		}
		// An unknown mode code yields an empty mode name.
		return "";
	}
	
	public static String paddingName(int padding, String provider) {
		switch (padding) {
		case 1 -> {
				return "NoPadding";
			}
		case 2 -> {
				// Without a provider the name is PKCS5Padding; with any provider it is
				// PKCS7Padding.
				if (provider == null) return "PKCS5Padding";
				return "PKCS7Padding";
			}
		case 3 -> {
				return "ZeroBytePadding";
			}
		case 4 -> {
				return "X9.23Padding";
			}
		case 5 -> {
				// Only the BCFIPS provider gets the hyphenated ISO10126-2 name.
				if (provider != null && provider.equals("BCFIPS")) return "ISO10126-2Padding";
				return "ISO10126Padding";
			}
		}
		return "";
	}

     class EncryptCipher
        extends EncryptingBlockCipher {
          private Cipher cipher = null;
 
          private String algorithm;

          private String transform;
 
          private byte[] key;
 
          private String provider;

          EncryptCipher(byte[] key, byte[] iv, int mode, int padding, int blockSize, int feedbackBits, String algorithm, String provider) throws ProtocolException {
               super(iv, blockSize, blockSize, mode, padding, feedbackBits);
               this.algorithm = algorithm;
               this.transform = SymmetricCipherFactory.transformName(algorithm, mode, padding, feedbackBits, provider);
               // Setting count to 2 makes initCipher pass no IV.
               if (algorithm.equalsIgnoreCase("arcfour")) this.count = 2;
                // two-key triple DES: repeat the first key part as the third
                if (algorithm.equalsIgnoreCase("DESede") && key.length == 16) {
                     // Bytes 0–15 are copied unchanged, then bytes 0–7 again into 16–23.
                     this.key = new byte[24];
                      System.arraycopy(key, 0, this.key, 0, 16);
                       System.arraycopy(key, 0, this.key, 16, 8);
                 } else {
                     this.key = key;
                }
                this.provider = provider;
         }
 
          @Override
          public int process(byte[] input, int offset, int length, byte[] output, int outputOffset) throws Exception {
                // The Cipher is created on first use, so a bad transform, provider or key surfaces
                // on the first process or doFinal call, not in the constructor.
                this.initCipher();
                byte[] chunk = this.cipher.update(input, offset, length);
               // update returns null when it buffers input without producing output; nothing is
               // then written and 0 is returned.
               if (chunk == null) return 0;
                // The output array must hold chunk.length bytes from outputOffset.
                System.arraycopy(chunk, 0, output, outputOffset, chunk.length);
              return chunk.length;
         }
 
          @Override
                public byte[] doFinal(byte[] input, int offset, int length) throws Exception {
                this.initCipher();
               // doFinal processes any buffered input plus this input, then resets the Cipher for
               // reuse with the same key and IV.
               return this.cipher.doFinal(input, offset, length);
          }
 
          private void initCipher() throws Exception {
               if (this.cipher != null) return;
                if (this.provider != null) this.cipher = Cipher.getInstance(this.transform, this.provider);
                else this.cipher = Cipher.getInstance(this.transform);
               // Mode 1 is Cipher.ENCRYPT_MODE.
               // ECB takes no IV either.
               this.cipher.init(1, new SecretKeySpec(this.key, this.algorithm), this.count == 2 || this.transform.contains("/ECB/") ? null : new IvParameterSpec(this.iv));
         }
 
          @Override
                protected void processBlock() throws Exception {
               // Block-level processing is not used; all work goes through the Cipher.
               throw new ProviderException("Fips should not call encrypt.");
           }
      }
 
     class DecryptCipher
        extends DecryptingBlockCipher {
          private Cipher cipher = null;
 
          private String algorithm;

          private String transform;
 
          private byte[] key;
 
          private String provider;

          /**
           * Mirrors EncryptCipher, except that its Cipher is initialized with mode 2,
           * Cipher.DECRYPT_MODE.
           */
          DecryptCipher(byte[] key, byte[] iv, int mode, int padding, int blockSize, int feedbackBits, String algorithm, String provider) throws ProtocolException {
               super(iv, blockSize, blockSize, mode, padding, feedbackBits);
               this.algorithm = algorithm;
               this.transform = SymmetricCipherFactory.transformName(algorithm, mode, padding, feedbackBits, provider);
               if (algorithm.equalsIgnoreCase("arcfour")) this.count = 2;
                // two-key triple DES: repeat the first key part as the third
                if (algorithm.equalsIgnoreCase("DESede") && key.length == 16) {
                     this.key = new byte[24];
                      System.arraycopy(key, 0, this.key, 0, 16);
                       System.arraycopy(key, 0, this.key, 16, 8);
                 } else {
                     this.key = key;
                }
                this.provider = provider;
         }
 
          @Override
          public int process(byte[] input, int offset, int length, byte[] output, int outputOffset) throws Exception {
                this.initCipher();
               byte[] chunk = this.cipher.update(input, offset, length);
                if (chunk == null) return 0;
                System.arraycopy(chunk, 0, output, outputOffset, chunk.length);
               return chunk.length;
          }
 
                @Override
           public byte[] doFinal(byte[] input, int offset, int length) throws Exception {
                this.initCipher();
               return this.cipher.doFinal(input, offset, length);
         }
 
          private void initCipher() throws Exception {
                if (this.cipher != null) return;
               if (this.provider != null) this.cipher = Cipher.getInstance(this.transform, this.provider);
                else this.cipher = Cipher.getInstance(this.transform);
               this.cipher.init(2, new SecretKeySpec(this.key, this.algorithm), this.count == 2 || this.transform.contains("/ECB/") ? null : new IvParameterSpec(this.iv));
         }
 
          @Override
                protected void processBlock() throws Exception {
                throw new ProviderException("Fips should not call decrypt.");
         }
     }
}
