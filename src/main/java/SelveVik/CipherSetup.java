package SelveVik;

public class CipherSetup extends SymmetricCipherBase
{
	@Override
	public void initAlgorithm(String algorithmName, byte[] key, byte[] iv, boolean isEncrypting, int cipherMode, int paddingMode, String param) throws CertificateParseException {
		// Matching is case-insensitive, so "AES" and "aes" select the same engine; any other name
		// throws before key or parameters are touched.
		String name = algorithmName.toLowerCase();
		if (name.equals("aes")) {
			engine = new AesCipherSuite();
		} else if (name.equals("3des") || name.equals("tripledes")) {
			engine = new TripleDesEngine();
		} else if (name.equals("des")) {
			engine = new DesSpec();
		} else if (name.equals("rc2")) {
			engine = new Rc2CipherSpec();
		} else if (name.equals("cast5") || name.equals("cast128")) {
			engine = new Cast5CipherSpec();
		} else if (name.equals("blowfish")) {
			engine = new BlowfishCipherSpec();
		} else if (name.equals("twofish")) {
			engine = new TwofishCipherSpec();
		} else if (name.equals("idea")) {
			engine = new IdeaCipherSpec();
		} else if (name.equals("rc4") || name.equals("arcfour")) {
			engine = new XorCipher();
		} else if (name.equals("tea")) {
			engine = new TeaCipher();
		} else if (name.equals("xtea") || name.equals("blocktea")) {
			engine = new XteaBlockCipher();
		} else if (name.equals("xxtea") || name.equals("correctedblocktea")) {
			engine = new XxteaCipher();
		} else if (name.equals("rijndael")) {
			engine = new RijndaelCipherSpec();
		} else if (name.equals("aes-gcm")) {
			engine = new AesGcmMode();
		} else if (name.equals("aes-ccm")) {
			engine = new CcmMode();
		} else if (name.equals("aes-ocb")) {
			engine = new AesOcbCipher();
		} else if (name.equals("chacha20")) {
			engine = new ChaCha20CipherSpec();
		} else if (name.equals("chacha20-poly1305")) {
			engine = new ChaCha20Poly1305CipherSpec();
		} else if (name.equals("salsa20")) {
			engine = new Salsa20CipherSpec();
		} else {
			throw new CertificateParseException("Could not create symmetric algorithm: \"" + algorithmName + "\" not supported.");
		}


		// are there some extra parameters?
		// format: "Name=Value[,...]"
		int feedbackBits2 = 0;
		long tweak = 0;
		int scrambleBits = 0;
		// Extra parameters come as "Name=Value" pairs joined by commas, for example
		// "BlockSize=16,FeedbackSize=8"; pairs without exactly one "=" are skipped.
		if (param.length() > 0) {
			String[] paramList = StringUtil2.split(param, ",");
			for (int i = 0; i < paramList.length; i++) {
				String[] paramPair = StringUtil2.split(paramList[i], "=");
				if (paramPair.length == 2) {

					TextBuffer name2 = new TextBuffer();
					TextBuffer value = new TextBuffer();
					name2.setText(paramPair[0]);
					value.setText(paramPair[1]);

					// Parameter names match case-insensitively, and unknown names are ignored
					// rather than rejected.
					if (name2.equalsIgnoreCase("AESXTSInitialTweak")) {
						tweak = value.toLong();
					} else if (name2.equalsIgnoreCase("AESXTSDataUnitLength")) {
						scrambleBits = value.toInt();
					} else if (name2.equalsIgnoreCase("ChaChaInitialCounter")) {
						// Parameters aimed at one engine type are ignored when another engine was
						// chosen.
						if (engine instanceof ChaCha20CipherSpec) {
							((ChaCha20CipherSpec)engine).setOffset(value.toLong());
						} else if (engine instanceof ChaCha20Poly1305CipherSpec) {
							((ChaCha20Poly1305CipherSpec)engine).setAad(value.toLong());
						}
					} else if (name2.equalsIgnoreCase("ChaCha20Algorithm")) {
						if (engine instanceof ChaCha20CipherSpec) {
							((ChaCha20CipherSpec)engine).setRounds(value.toInt());
						} else if (engine instanceof ChaCha20Poly1305CipherSpec) {
							((ChaCha20Poly1305CipherSpec)engine).isValidTagLength(value.toInt());
						}
					} else if (name2.equalsIgnoreCase("Salsa20Algorithm")) {
						if (engine instanceof Salsa20CipherSpec) {
							((Salsa20CipherSpec)engine).setCounterBits(value.toInt());
						}
					} else if (name2.equalsIgnoreCase("SalsaRounds")) {
						if (engine instanceof Salsa20CipherSpec) {
							((Salsa20CipherSpec)engine).setRounds(value.toInt());
						}
					} else if (name2.equalsIgnoreCase("TeaRounds")) {
						if (engine instanceof TeaCipher) {
							((TeaCipher)engine).setRounds(value.toInt());
						} else if (engine instanceof XteaBlockCipher) {
							((XteaBlockCipher)engine).setRounds(value.toInt());
						}
					} else if (name2.equalsIgnoreCase("XTEAAlgorithm")) {
						if (engine instanceof XteaBlockCipher) {
							((XteaBlockCipher)engine).setVariant(value.toInt());
						}
					} else if (name2.equalsIgnoreCase("BlockSize")) {
						engine.setBlockSize(value.toInt());
					} else if (name2.equalsIgnoreCase("FeedbackSize")) {
						// Held back and applied only after the key and IV are set.
						feedbackBits2 = value.toInt();
					}
				}
			}
		}

		// set the cipher parameters
		engine.setKey(key);
		// An empty IV leaves the engine's own IV in place.
		if (iv.length > 0)
			engine.setIv(iv);
		if (feedbackBits2 > 0)
			engine.setFeedbackSize(feedbackBits2);
		if (cipherMode > 0)
			engine.setMode(cipherMode);
		if (paddingMode > 0)
			engine.setPadding(paddingMode);

		// prepare the cipher
		forEncryption = isEncrypting;
		// The encryptor or decryptor is created only after every engine setting has been applied,
		// so settings must be made before this point.
		if (forEncryption) {
			cipher = engine.createEncryptor();
		} else {
			cipher = engine.createDecryptor();
		}

		// set up additional parameters
		if ((cipher instanceof BlockCipherMode)) {
			// Tweak and data-unit length are applied to the created cipher, not the engine, and
			// only when it is a BlockCipherMode; zero or negative values are ignored.
			if (tweak > 0) {
				((BlockCipherMode)cipher).setNonce(tweak);
			}
			if (scrambleBits > 0) {
				((BlockCipherMode)cipher).setUpdateBits(scrambleBits);
			}
		}
	}
}
