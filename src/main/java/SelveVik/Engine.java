/*
 * Wraps a CipherEngine to sign, verify and derive shared secrets with elliptic-curve keys. Callers
 * set inputs and results in TextBuffer fields before an operation and read them afterwards. Keys
 * reach the engine from the three CryptoState stores, which loadKey or the setters fill, or from a
 * certificate when the matching store is empty. sign and verify hash the input (a file, a byte
 * array or a stream) into inputData through processStream unless a hash value was given, while
 * pure EdDSA reads the whole input and signs it directly. encrypt derives a secret from the
 * private key and the recipient key in the way operationType selects. getConfigValue exposes
 * further settings by name.
 */
package SelveVik;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Engine extends AbstractStore
{
	/**
	 * Replaced with a fresh instance whenever setCngMode or a FIPS setting change takes effect, so
	 * any key it held is dropped then.
	 */
	private CipherEngine engine;
	/**
	 * Holds the private key used by sign and encrypt; loadKey fills it only when the loaded key
	 * carries private bytes.
	 */
	private CryptoState keyStore = new CryptoState();
	/**
	 * Public key used by verify; loadKey fills it from every loaded key.
	 */
	private CryptoState signerKeyStore = new CryptoState();
	/**
	 * Public key of the other party for encrypt; when not empty it is used in place of
	 * recipientCertificate.
	 */
	private CryptoState recipientKeyStore = new CryptoState();
	/**
	 * Kept raw or encoded according to base64Output, and verify reads it in that same form.
	 */
	private TextBuffer signature = new TextBuffer();
	/**
	 * Hash value to sign or verify; validateInput overwrites it with the digest of the input when
	 * a file, byte array or stream is set.
	 */
	private TextBuffer inputData = new TextBuffer();
	private TextBuffer outputData = new TextBuffer(); // Derived secret
	/**
	 * Index that getHashName maps to a digest name; reset sets 2, which maps to SHA256.
	 */
	private int hashAlgorithm;
	/**
	 * Selects the derivation in encrypt: 13 and 99 have their own branches and other values go to
	 * ecdhDeriveWith; reset sets 1.
	 */
	private int operationType;
	/**
	 * When true, digests, signatures and derived secrets are stored through Utils.encode, and hash
	 * values and signatures are decoded before use.
	 */
	private boolean base64Output;
	private TextBuffer hmacKey = new TextBuffer();
	private int keyOffset;
	private int saltLength;
	private TextBuffer kdfName = new TextBuffer();
	private int kdfDigest;
	/**
	 * Defaults to 256 in the constructor; reset leaves it alone, so only the EncryptionKeySize
	 * setting changes it.
	 */
	private int encryptionKeySize;
	private int hmacKeySize;
	/**
	 * Receives the bytes of an in-memory output stream when closeStreams closes it.
	 */
	private TextBuffer outputBytes = new TextBuffer();
	private TextBuffer outputFile = new TextBuffer();
	private boolean overwrite;
	/**
	 * Stays null when the constructor's callback is not a listener, and then progress and log
	 * events are dropped.
	 */
	private EngineProgressListener progressListener = null;
	/**
	 * A null value makes openStreams open one from inputFile or inputBytes; a caller-supplied
	 * stream stays set across runs unless closeStreams closes it.
	 */
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	/**
	 * Decided per run by openStreams: true for a stream it opened, otherwise copied from
	 * closeOutputAfterProcessing.
	 */
	private boolean closeOutputStream = false;
	private boolean closeOutputAfterProcessing;
	private TextBuffer inputFile = new TextBuffer();
	private TextBuffer inputBytes = new TextBuffer();
	/**
	 * Set by openStreams; -1 when the size could not be found.
	 */
	private long totalBytes;
	private long processedBytes;
	private CertificateEntry privateKeyCertificate = null;
	private CertificateEntry publicKeyCertificate = null;
	/**
	 * Read by encrypt only when recipientKeyStore is empty.
	 */
	private CertStoreConfig recipientCertificate = null;
	/**
	 * Tells closeStreams whether to close inputStream; always true for streams openStreams creates
	 * itself.
	 */
	private boolean inputStreamOwned = false;
	private boolean closeInputStreamAfterProcessing;

	/**
	 * Passed to ecdhDeriveWith for every operationType except 12, which passes tlsLabel in this
	 * position.
	 */
	private TextBuffer prependSecret = new TextBuffer();
	private TextBuffer appendSecret = new TextBuffer();
	private TextBuffer hmacKeyValue = new TextBuffer();
	/**
	 * Used only when operationType is 12, in place of prependSecret and appendSecret.
	 */
	private TextBuffer tlsLabel = new TextBuffer();
	private TextBuffer tlsSeed = new TextBuffer();
	/**
	 * Y coordinate from the last operationType 99 derivation, stored encoded; readable through the
	 * RawY setting.
	 */
	private TextBuffer rawY = new TextBuffer();
	/**
	 * Scratch buffer for exportEcKey; after a call it holds the encoded text that was returned.
	 */
	private TextBuffer publicKeyEncoding = new TextBuffer();
	/**
	 * The Concat fields are the inputs of the operationType 13 branch in encrypt.
	 */
	private TextBuffer concatAlgorithmId = new TextBuffer();
	private TextBuffer concatPartyUInfo = new TextBuffer();
	private TextBuffer concatPartyVInfo = new TextBuffer();
	private TextBuffer concatSuppPubInfo = new TextBuffer();
	private TextBuffer concatSuppPrivInfo = new TextBuffer();
	private TextBuffer concatHashAlgorithm = new TextBuffer();
	private TextBuffer kdfOptionalInfo = new TextBuffer();
	private TextBuffer hmacOptionalInfo = new TextBuffer();
	/**
	 * Passed to edSignContext when signing on curves other than the two Ed curve ids.
	 */
	private int ecdsaSignatureFormat;
	private boolean useEciesOldKdf;
	private boolean useAesGcm;
	private boolean aesGcmAllZeroIv;
	private boolean cngMode;
	/**
	 * Besides its own use, switches Ed curves from pure EdDSA to hash-then-sign (see isPureEdDsa)
	 * and fixes the digest in getHashName.
	 */
	private boolean encodeCompressed;
	/**
	 * Applied to each key before it is handed to engine.
	 */
	private boolean strictValidation;
	private TextBuffer edDsaContext = new TextBuffer();

	/**
	 * Only a callback that implements EngineProgressListener receives progress and log events; any other
	 * object is ignored.
	 */
	public Engine(Object callback, Object providerStore)
	{
		super(providerStore);

		if (callback instanceof EngineProgressListener) progressListener = (EngineProgressListener) callback;
		hmacKeyValue.clear();
		prependSecret.clear();
		appendSecret.clear();
		tlsSeed.clear();
		tlsLabel.clear();
		rawY.clear();
		concatAlgorithmId.clear();
		concatPartyUInfo.clear();
		concatPartyVInfo.clear();
		concatSuppPubInfo.clear();
		concatSuppPrivInfo.clear();
		concatHashAlgorithm.clear();
		edDsaContext.clear();
		ecdsaSignatureFormat = 0;
		encryptionKeySize = 256;
		hmacKeySize = 0;
		// Caller-supplied streams are closed after processing unless the
		// CloseInputStreamAfterProcessing or CloseOutputStreamAfterProcessing settings change
		// these.
		closeInputStreamAfterProcessing = true;
		closeOutputAfterProcessing = true;
		useEciesOldKdf = false;
		useAesGcm = false;
		aesGcmAllZeroIv = false;
		// engine must exist before setCngMode, which may replace it, and before reset, which calls
		// engine.resetKey.
		engine = new CipherEngine();
		setCngMode(false);
		encodeCompressed = false;
		strictValidation = false;
		// reset sets the per-operation defaults; the fields set above are kept by later calls to
		// reset.
		reset();
	}

	/**
	 * Clears the other input sources so validateInput treats inputData as a ready hash value
	 * rather than hashing a file or stream.
	 */
	public void setInputData(byte[] value)
	{
		inputStream = null;
		inputBytes.clear();
		inputFile.clear();
		inputData.setBytes(value);
	}

	public byte[] getSignature() { return signature.getBytes(); }
	public void setSignature(byte[] value) { signature.setBytes(value); }
	public byte[] getOutputData() { return outputData.getBytes(); }
	public void setHashAlgorithm(int value) { hashAlgorithm = value; }
	public void setKeyOffset(int inKeyOffset) { keyOffset = inKeyOffset; }
	public void setKdfName(String inKdfName) { kdfName.setString(inKdfName); }
	public void setKdfDigest(int inKdfDigest) { kdfDigest = inKdfDigest; }
	public void setSaltLength(int inSaltLength) { saltLength = inSaltLength; }
	/**
	 * Clearing inputData makes validateInput hash these bytes; when inputFile is also set,
	 * openStreams reads the file instead.
	 */
	public void setInputBytes(byte[] value) { inputData.clear(); inputBytes.setBytes(value); }
	public void setInputFile(String value) { inputData.clear(); inputFile.setString(value); }
	public void setOutputFile(String value) { outputFile.setString(value); }
	public void setOverwrite(boolean value) { overwrite = value; }
	public void setHmacKey(byte[] value) { hmacKey.setBytes(value); }
	/**
	 * Curve of the engine's current key, so its value depends on which key was last set on engine.
	 */
	public int getCurveId() { return engine.getEdDsaKey().curve; }
	public void setBase64Output(boolean value) { base64Output = value; }
	public void setOperationType(int value) { operationType = value; }
	public void setConcatHashAlgorithm(String value) { concatHashAlgorithm.setString(value); }
	/**
	 * Text whose first two characters are encoded characters is decoded; getHashKeyValue-style
	 * reads return the bytes encoded again.
	 */
	public void setHmacKeyValue(String value) { setBytesFromString(value, hmacKeyValue); }
	public String getHmacKeyValue() { TextBuffer buffer = new TextBuffer(); Utils.encode(hmacKeyValue.getBytes(), hmacKeyValue.length(), buffer); return buffer.getString(); }

	/**
	 * Decodes and parses the key text, sets it on engine, then copies it into the stores so sign,
	 * verify and encrypt can use it without a certificate.
	 */
	public void loadKey(String key)
	{
		TextBuffer tbKey = new TextBuffer();
		EcKeyParams providerKey = new EcKeyParams();

		tbKey.setString(key);

		// Only text whose first two characters pass Utils.isEncodedChar is decoded and parsed;
		// other text leaves providerKey as newly constructed.
		if (tbKey.length() >= 2 && Utils.isEncodedChar(tbKey.charAt(0)) && Utils.isEncodedChar(tbKey.charAt(1)))
		{
			tbKey.clear();
			Utils.decode(key, tbKey);
			providerKey.loadEncoded(tbKey.getBytes());
			engine.resetKey();
		}

		try
		{
			providerKey.setStrictValidation(strictValidation);
			engine.setEcKey(providerKey);

			// Storing the private half only when present means a public-only key leaves keyStore
			// as it was.
			if (providerKey.privateKey != null && providerKey.privateKey.length > 0)
				keyStore.storeKey(providerKey, true);

			// Every loaded key also becomes the signer and recipient key, so one call prepares
			// verify and encrypt against the same key.
			signerKeyStore.storeKey(providerKey, false);
			recipientKeyStore.storeKey(providerKey, false);
		}
		catch (ProtocolException exc)
		{
			throw new ProviderException(exc);
		}
	}

	/**
	 * Throws under the FIPS API; exports from the engine's current key and returns it encoded,
	 * with publicKeyEncoding as both source and destination of the encoding.
	 */
	public String exportEcKey(boolean blnPrivate, boolean blnECDH)
	{
		checkFipsSupport();
		publicKeyEncoding.setBytes(engine.getEdDsaKey().export(blnPrivate, blnECDH));
		Utils.encode(publicKeyEncoding.getBytes(), publicKeyEncoding.length(), publicKeyEncoding);
		return publicKeyEncoding.getString();
	}

	public void setTlsSeed(String value)
	{
		setBytesFromString(value, tlsSeed);
	}

	/**
	 * Converts the curve's byte length to bits, so a 32-byte length gives 256; curve id 2 is
	 * special-cased to report 521 rather than a multiple of eight.
	 */
	public int getKeySizeBits()
	{
		int bytesLen = EcKeyParams.getKeyLength(getCurveId());
		return (getCurveId() == 2) ? 521 : (bytesLen * 8);
	}

	public void setConcatAlgorithmIdBytes(byte[] value) { concatAlgorithmId.setBytes(value); }
	public void setConcatAlgorithmId(String value) { setBytesFromString(value, concatAlgorithmId); }
	public void setConcatPartyUInfoBytes(byte[] value) { concatPartyUInfo.setBytes(value); }
	public void setConcatPartyUInfo(String value) { setBytesFromString(value, concatPartyUInfo); }
	public void setConcatPartyVInfoBytes(byte[] value) { concatPartyVInfo.setBytes(value); }
	public void setConcatPartyVInfo(String value) { setBytesFromString(value, concatPartyVInfo); }
	public void setConcatSuppPubInfoBytes(byte[] value) { concatSuppPubInfo.setBytes(value); }
	public void setConcatSuppPubInfo(String value) { setBytesFromString(value, concatSuppPubInfo); }
	public void setConcatSuppPrivInfoBytes(byte[] value) { concatSuppPrivInfo.setBytes(value); }
	public void setConcatSuppPrivInfo(String value) { setBytesFromString(value, concatSuppPrivInfo); }
	public void setKdfOptionalInfo(String value) { setBytesFromString(value, kdfOptionalInfo); }
	public void setHmacOptionalInfo(String value) { setBytesFromString(value, hmacOptionalInfo); }
	/**
	 * Throws under the FIPS API before touching the buffer; clearing first means a failed decode
	 * cannot leave the old context behind.
	 */
	public void setEdDsaContext(String value) { checkFipsSupport(); edDsaContext.clear(); setBytesFromString(value, edDsaContext); }
	public void setEncodeCompressed(boolean value) { encodeCompressed = value; }
	public boolean isEncodeCompressed() { return encodeCompressed; }
	/**
	 * Replaces the store object itself, so later loadKey calls write into the caller's
	 * CryptoState.
	 */
	public void setKeyStore(CryptoState value) { keyStore = value; }
	public void setRecipientKeyStore(CryptoState value) { recipientKeyStore = value; }

	/**
	 * Returns at once when needsSecurityCheck already equals !value. Otherwise the inherited flag
	 * is set to !value, and under the FIPS API nothing more happens. Outside it, asking for true
	 * throws 702 after the flag has been set, and false replaces engine and drops its key.
	 */
	public void setCngMode(boolean value)
	{
		if (needsSecurityCheck() == !value) return;
		setInternalApiFlag(!value);
		if (fipsCompliantApi) return;

		if (value)
		{
			throw new ProviderException(702, "Function not available in CNG.");
		}

		cngMode = value;
		engine = new CipherEngine();
	}

	public void setStrictValidation(boolean value) { strictValidation = value; }

	public boolean isStrictValidation() { return strictValidation; }

	public void setPrivateKeyCertificate(CertificateEntry certificate)
	{
		privateKeyCertificate = certificate;
	}

	public void setPublicKeyCertificate(CertificateEntry certificate)
	{
		publicKeyCertificate = certificate;
	}

	/**
	 * Each name is tested in turn: a bare accessor reads and returns the value as text, otherwise
	 * the value is written. Names guarded by !isBare are write-only and Curve, KeySize and RawY
	 * are read-only. A name that fails every test, including a bare read of a write-only name,
	 * goes to AbstractStore.
	 */
	@Override
	protected String getConfigValue(PropertyAccessor accessor) throws ProviderException
	{
		if (accessor.matchesName("CloseInputStreamAfterProcessing"))
		{
			if (accessor.isBare())
				return "" + closeInputStreamAfterProcessing;
			else
				closeInputStreamAfterProcessing = accessor.getBoolean();
		}
		else
		if (accessor.matchesName("CloseOutputStreamAfterProcessing"))
		{
			if (accessor.isBare())
				return "" + closeOutputAfterProcessing;
			else
				closeOutputAfterProcessing = accessor.getBoolean();
		}
		else
		if (accessor.isBare() && accessor.matchesName("Curve"))
		{
			return "" + getCurveName();
		}
		else
		if (accessor.isBare() && accessor.matchesName("KeySize"))
		{
			return "" + getKeySizeBits();
		}
		else
		if (accessor.matchesName("PrependSecret"))
		{
			if (accessor.isBare())
				return "" + prependSecret.getString();
			else
				prependSecret.setString(accessor.getValueString());
		}
		else
		if (accessor.matchesName("AppendSecret"))
		{
			if (accessor.isBare())
				return "" + appendSecret.getString();
			else
				appendSecret.setString(accessor.getValueString());
		}
		else
		if (accessor.matchesName("TLSLabel"))
		{
			if (accessor.isBare())
				return "" + tlsLabel.getString();
			else
				tlsLabel.setString(accessor.getValueString());
		}
		else
		if (accessor.matchesName("HMACKey"))
		{
			// Reads return the key encoded, the same form the setter accepts.
			if (accessor.isBare())
				return "" + getHmacKeyValue();
			else
				setHmacKeyValue(accessor.getValue());
		}
		else
		if (accessor.matchesName("TLSSeed") && !accessor.isBare())
		{
			setTlsSeed(accessor.getValue());
		}
		else
		if (accessor.matchesName("HMACKey") && !accessor.isBare())
		{
			setHmacKeyValue(accessor.getValue());
		}
		else
		if (accessor.matchesName("CNGECDSAKey"))
		{
			// Reading exports the public key, and writing loads a key into all three stores
			// through loadKey; CNGECDHKey differs only in the export flag it passes.
			if (accessor.isBare())
				return "" + exportEcKey(false, false);
			else
				loadKey(accessor.getValue());
		}
		else
		if (accessor.matchesName("CNGECDHKey"))
		{
			if (accessor.isBare())
				return "" + exportEcKey(false, true);
			else
				loadKey(accessor.getValue());
		}
		else
		if (accessor.matchesName("UseFIPSCompliantAPI"))
		{
			if (accessor.isBare())
			{
				return super.getConfigValue(accessor);
			}

			// Only a real change reaches the superclass and replaces engine, so writing the
			// current value keeps the loaded key.
			if (fipsCompliantApi != accessor.getBoolean())
			{
				super.getConfigValue(accessor);
				engine = new CipherEngine();
			}
		}
		else
		if (accessor.matchesName("ConcatAlgorithmId") && !accessor.isBare())
		{
			setConcatAlgorithmId(accessor.getValue());
		}
		else
		if (accessor.matchesName("ConcatPartyUInfo") && !accessor.isBare())
		{
			setConcatPartyUInfo(accessor.getValue());
		}
		else
		if (accessor.matchesName("ConcatPartyVInfo") && !accessor.isBare())
		{
			setConcatPartyVInfo(accessor.getValue());
		}
		else
		if (accessor.matchesName("ConcatSuppPubInfo") && !accessor.isBare())
		{
			setConcatSuppPubInfo(accessor.getValue());
		}
		else
		if (accessor.matchesName("ConcatSuppPrivInfo") && !accessor.isBare())
		{
			setConcatSuppPrivInfo(accessor.getValue());
		}
		else
		if (accessor.matchesName("ConcatHashAlgorithm"))
		{
			if (accessor.isBare())
				return concatHashAlgorithm.getString();
			else
				concatHashAlgorithm.setString(accessor.getValue());
		}
		else
		if (accessor.matchesName("UseInternalSecurityAPI"))
		{
			// Writes pass the inverted value to setCngMode, so writing true here turns CNG mode
			// off; reads return the inherited flags.
			if (accessor.isBare())
				return "" + flags;
			else
				setCngMode(!accessor.getBoolean());
		}
		else
		if (accessor.matchesName("ECDSASignatureFormat"))
		{
			if (accessor.isBare())
				return "" + ecdsaSignatureFormat;
			else
				ecdsaSignatureFormat = accessor.getInt();
		}
		else
		if (!accessor.isBare() && accessor.matchesName("KDFOptionalInfo"))
		{
			setKdfOptionalInfo(accessor.getValue());
		}
		else
		if (!accessor.isBare() && accessor.matchesName("HMACOptionalInfo"))
		{
			setHmacOptionalInfo(accessor.getValue());
		}
		else
		if (accessor.matchesName("StrictKeyValidation"))
		{
			if (accessor.isBare())
				return "" + isStrictValidation();
			else
				setStrictValidation(accessor.getBoolean());
		}
		else
		if (accessor.matchesName("EncryptionKeySize"))
		{
			if (accessor.isBare())
				return "" + encryptionKeySize;
			else
				encryptionKeySize = accessor.getInt();
		}
		else
		if (accessor.matchesName("HMACKeySize"))
		{
			if (accessor.isBare())
				return "" + hmacKeySize;
			else
				hmacKeySize = accessor.getInt();
		}
		else
		if (!accessor.isBare() && accessor.matchesName("EdDSAContext"))
		{
			setEdDsaContext(accessor.getValue());
		}
		else
		if (accessor.matchesName("useECIESOldKeyDerivation"))
		{
			if (accessor.isBare())
				return "" + useEciesOldKdf;
			else
				useEciesOldKdf = accessor.getBoolean();
		}
		else
		if (accessor.matchesName("UseAESGCM"))
		{
			if (accessor.isBare())
				return "" + useAesGcm;
			else
			useAesGcm = accessor.getBoolean();
		}
		else
		if (accessor.matchesName("AESGCMUseAllZeroIV"))
		{
			if (accessor.isBare())
				return "" + aesGcmAllZeroIv;
			else
			aesGcmAllZeroIv = accessor.getBoolean();
		}
		else
		if (accessor.matchesName("RawY") && accessor.isBare())
		{
			if (accessor.isBare())
				return rawY.getString();
		}
		else
		{
			return super.getConfigValue(accessor);
		}

		// Every write branch ends here, so writes return an empty string.
		return "";
	}

	/**
	 * The private key must be loaded first because isPureEdDsa reads the curve from engine's
	 * current key. Pure EdDSA signs the whole input; other cases sign a hash value, which
	 * validateInput computes when an input source is set.
	 */
	public void sign()
	{
		loadPrivateKey();

		if (isPureEdDsa())
		{
			signStream();
		}
		else
		{
			validateInput();
			signHash();
		}
	}

	/**
	 * Loads the signer key before isPureEdDsa for the same reason as sign, since the curve test
	 * reads engine's current key.
	 */
	public boolean verify()
	{
		loadSignerKey();

		if (isPureEdDsa())
		{
			return verifyStream();
		}

		validateInput();
		return verifyHash();
	}

	public void encrypt() throws ProviderException
	{
		EcKeyParams remoteKey = new EcKeyParams();
		loadPrivateKey();
		boolean recipientKeyIsFile = recipientCertificate != null;

		// The recipient store takes priority, and the certificate is used only when the store is
		// empty.
		if (!recipientKeyIsFile && recipientKeyStore.isEmpty())
		{
			throw new ProviderException(102, "No recipientKey specified.");
		}

		if (recipientKeyIsFile && recipientKeyStore.isEmpty())
		{
			remoteKey = getKeyFromCertificate(recipientCertificate);
		}
		else
		{
			recipientKeyStore.copyTo(remoteKey, false);
		}

		byte[] derivedSecret = null;

		try
		{
			if (operationType == 13) // Concatenation KDF
			{
				derivedSecret = engine.ecKdf(remoteKey, concatHashAlgorithm.getString(),
				                             concatAlgorithmId.getBytes(), concatPartyUInfo.getBytes(), concatPartyVInfo.getBytes(),
				                             concatSuppPubInfo.getBytes(), concatSuppPrivInfo.getBytes());
			}
			else if (operationType == 99 // Raw secret plus Y coordinate
			    && !remoteKey.isCurve25519()
			    && !remoteKey.isCurve448())
			{
				byte[][] value = engine.ecdhRawSecret(remoteKey);
				derivedSecret = value[0];
				rawY.setBytes(value[1]);
				// rawY is encoded whatever base64Output says, while the returned secret follows
				// base64Output below.
				Utils.encode(rawY.getBytes(), rawY.length(), rawY);
			}
			else
			{
				// Every other operationType ends here, as does type 99 when the remote key is on
				// curve25519 or curve448; type 12 passes tlsLabel and tlsSeed where the others
				// pass prependSecret and appendSecret.
				derivedSecret = engine.ecdhDeriveWith(remoteKey, operationType,
				                             (operationType == 12 ? tlsLabel.getBytes() : prependSecret.getBytes()),
				                             (operationType == 12 ? tlsSeed.getBytes() : appendSecret.getBytes()),
				                             hmacKeyValue.getBytes());
			}
		}
		catch (ProtocolException exc)
		{
			throw new ProviderException(exc);
		}

		outputData.setBytes(derivedSecret);

		if (base64Output)
			Utils.encode(outputData.getBytes(), outputData.length(), outputData);
	}

	public static EcKeyParams getKeyFromCertificate(CertificateEntry certificate)
	{
		return getKeyFromCertificate(certificate, false);
	}
		
	/**
	 * Key algorithm 4 takes the Ed key path, and any other goes through the optional EC
	 * extraction, whose second argument is true when the private part is not wanted. Any failure,
	 * including a cast that does not fit, becomes error 121.
	 */
	public static EcKeyParams getKeyFromCertificate(CertificateEntry certificate, boolean blnExportPrivate)
	{
		try
		{
			return certificate.getKeyAlgorithm() == 4
				? (EcKeyParams) CertUtil.extractEdKey(certificate)
				: (EcKeyParams) CertUtil.extractEcKeyOptional(certificate, !blnExportPrivate);
		}
		catch (Exception exc)
		{
			throw new ProviderException(121, "The specified certificate is not suitable for this operation.");
		}
	}

	/**
	 * Clears keys, inputs and outputs and closes owned streams. Settings from the constructor and
	 * getConfigValue, such as the KDF parts, TLS values, signature format and stream-close flags,
	 * are kept; encodeCompressed is the exception and returns to false.
	 */
	protected void reset() throws ProviderException
	{
		engine.resetKey();
		keyStore.clear();
		signerKeyStore.clear();
		recipientKeyStore.clear();
		inputData.clear();
		signature.clear();
		outputData.clear();
		inputBytes.clear();
		inputFile.clear();
		outputFile.clear();
		hmacKey.clear();
		setEncodeCompressed(false);
		closeStreams();
		keyOffset = 0;
		saltLength = 2;
		kdfName.setString("KDF2");
		kdfDigest = 2;
		operationType = 1;
		hashAlgorithm = 2;
		totalBytes = 0;
		processedBytes = 0;
		base64Output = false;
		overwrite = false;
	}

	private void loadPrivateKey()
	{
		EcKeyParams providerKey = null;
		boolean keyIsFile = privateKeyCertificate != null;

		// Without a certificate the store must hold a private key; with one, a store that is not
		// empty is still used in place of the certificate.
		if (!keyIsFile && keyStore.isPrivateKeyEmpty())
		{
			throw new ProviderException(102, "No Key specified.");
		}

		providerKey = new EcKeyParams();
		// A store holding only a public key is chosen over the certificate here and then fails the
		// private-key check below.
		if (keyIsFile && keyStore.isEmpty())
		{
			providerKey = getKeyFromCertificate(privateKeyCertificate);
		}
		else
		{
			// Inline CertStore
			keyStore.copyTo(providerKey, true); // Private key
		}

		try
		{
			providerKey.setStrictValidation(strictValidation);

			if (!providerKey.hasPrivateKey())
			{
				throw new ProviderException(102, "The specified key doesn't contain a private key.");
			}

			// Setting the key on engine makes it the key that getCurveId, and so the Ed curve
			// tests, read afterwards.
			engine.setEcKey(providerKey);
		}
		catch (ProtocolException exc)
		{
			throw new ProviderException(exc);
		}
	}

	private void loadSignerKey()
	{
		EcKeyParams key = null;
		boolean keyIsFile = publicKeyCertificate != null;

		// As in loadPrivateKey, a non-empty signerKeyStore is used even when publicKeyCertificate
		// is set.
		if (!keyIsFile && signerKeyStore.isEmpty())
		{
			throw new ProviderException(102, "No SignerKey specified.");
		}

		key = new EcKeyParams();
		if (keyIsFile && signerKeyStore.isEmpty())
		{
			key = getKeyFromCertificate(publicKeyCertificate);
		}
		else
		{
			// Inline CertStore
			signerKeyStore.copyTo(key, false); // Public key
		}

		try
		{
			key.setStrictValidation(strictValidation);
			engine.setEcKey(key);
		}
		catch (ProtocolException exc)
		{
			throw new ProviderException(exc);
		}
	}

	/**
	 * A set file, byte array or stream takes priority over a hash value already in inputData,
	 * which is replaced by the digest. Encoding the digest when base64Output is on lets signHash
	 * and verifyHash decode inputData the same way as a hash the caller supplied.
	 */
	private void validateInput()
	{
		if (inputFile.length() > 0 || inputBytes.length() > 0 || inputStream != null)
		{
			// Hash the input into inputData
			processStream(inputData);

			if (base64Output)
				Utils.encode(inputData.getBytes(), inputData.length(), inputData);
		}
		else
		if (inputData.length() <= 0)
		{
			throw new ProviderException(113, "Input data or HashValue must be specified.");
		}
	}

	private void openStreams()
	{
		boolean inputIsFile = false;
		processedBytes = 0;
		totalBytes = 0;

		// The existence check comes before any stream is opened, so refusing leaves nothing open.
		if (outputStream == null
			&& outputFile.length() > 0 && !overwrite
			&& new java.io.File(outputFile.getString()).exists())
		{
			throw new ProviderException(111, "OutputFile already exists and Overwrite is False.");
		}

		closeOutputStream = false;
		inputStreamOwned = false;

		if (inputStream == null)
		{
			inputStreamOwned = true;
			if (inputFile.length() > 0)
			{
				inputIsFile = true;
				try { inputStream = new FileInputStream(inputFile.getString()); }
				catch (FileNotFoundException exc) { throw new ProviderException(305, "An I/O exception has occurred: " + ProviderException.describe(exc)); }
			}
			else
			{
				inputStream = new ByteArrayInputStream(inputBytes.getBytes());
			}
		}
		else
		{
			// A caller's stream is closed afterwards only when closeInputStreamAfterProcessing
			// allows it.
			inputStreamOwned = closeInputStreamAfterProcessing;
		}

		try
		{
			// For files the size comes from the file system, and for other streams from
			// available(); any failure records -1, which makes updateProgress report a percent of
			// -1.
			if (inputIsFile) totalBytes = new java.io.File(inputFile.getString()).length();
			else totalBytes = inputStream.available();
		}
		catch(Exception e)
		{
			totalBytes = -1;
		}

		if (outputStream == null)
		{
			closeOutputStream = true;
			if (outputFile.length() > 0)
			{
				try { outputStream =new FileOutputStream(outputFile.getString()); }
				catch (FileNotFoundException exc) { throw new ProviderException(306, "An I/O exception has occurred: " + ProviderException.describe(exc)); }
			}
			else
			{
				outputStream = new ByteArrayOutputStream();
			}
		}
		else
		{
			closeOutputStream = closeOutputAfterProcessing;
		}
	}

	private void closeStreams()
	{
		try
		{
			if (inputStreamOwned && inputStream != null)
			{
				inputStream.close();
				// Nulling it makes the next openStreams open a fresh stream from inputFile or
				// inputBytes.
				inputStream = null;
			}

			if (closeOutputStream && outputStream != null)
			{
				if (outputStream instanceof ByteArrayOutputStream)
				{
					// In-memory output is copied into outputBytes before the stream is closed and
					// dropped.
					outputBytes.setBytes(((ByteArrayOutputStream) outputStream).toByteArray());
				}

				outputStream.close();
				outputStream = null;
			}
		}
		catch (IOException exc)
		{
			throw new ProviderException(304, "Error writing data.");
		}
	}

	/**
	 * Uses its own CipherEngine so the keyed engine is left untouched. Reads in 256 KiB chunks
	 * until read returns no bytes, reports progress after each read, then finishes the digest with
	 * an empty final update and stores the result in value.
	 */
	private void processStream(TextBuffer value)
	{
		String hashName = getHashName(hashAlgorithm);
		byte[] buffer = new byte[256*1024];
		int numBytes = 0;
		CipherEngine streamEngine = new CipherEngine();
		openStreams();

		try
		{
			streamEngine.initDigest(hashName);

			do
			{
				numBytes = inputStream.read(buffer);
				if (numBytes > 0)
					streamEngine.updateDigestRange(buffer, 0, numBytes, false);
				// Called for the final read too; updateProgress ignores its zero or negative
				// count.
				updateProgress(numBytes);
			}
			while (numBytes > 0);

			streamEngine.updateDigestRange(EMPTY_BYTES, 0, 0, true);
			value.setBytes(streamEngine.getDigestValue());
		}
		catch (IOException exc)
		{
			throw new ProviderException(104, "An I/O exception has occurred: " + ProviderException.describe(exc));
		}
		catch (ProtocolException e)
		{
			throw new ProviderException(106, ProviderException.describe(e));
		}
		finally
		{
			// Runs on failure as well, so owned streams are closed even when hashing throws.
			closeStreams();
		}
	}

	private void signHash()
	{
		TextBuffer hashBytes = new TextBuffer();
		signature.clear();

		// With base64Output on, inputData holds encoded text, from validateInput or from the
		// caller, so it is decoded before signing.
		if (base64Output)
			Utils.decode(inputData.getString(), hashBytes);
		else
			hashBytes.copyBytes(inputData.getBytes(), inputData.length());

		try
		{
			// Ed curves reach this method only when encodeCompressed is on, because pure EdDSA
			// goes to signStream, so edSignWith receives true here.
			if (isEdCurve())
			{
				checkFipsSupport();
				signature.setBytes(engine.edSignWith(hashBytes.getBytes(), encodeCompressed, edDsaContext.getBytes()));
			}
			else
			{
				signature.setBytes(engine.edSignContext(hashBytes.getBytes(), ecdsaSignatureFormat));
			}
		}
		catch (ProtocolException exc)
		{
			throw new ProviderException(exc);
		}

		if (base64Output)
			Utils.encode(signature.getBytes(), signature.length(), signature);
	}

	private boolean verifyHash()
	{
		TextBuffer hashBytes = new TextBuffer();
		TextBuffer signatureBytes = new TextBuffer();

		// The signature must be set before verifying; an empty one throws 124 before any decoding.
		if (signature.length() <= 0)
		{
			throw new ProviderException(124, "HashSignature must be specified.");
		}

		// Both the hash and the signature are decoded under base64Output, matching how signHash
		// and validateInput stored them.
		if (base64Output)
		{
			Utils.decode(inputData.getString(), hashBytes);
			Utils.decode(signature.getString(), signatureBytes);
		}
		else
		{
			hashBytes.copyBytes(inputData.getBytes(), inputData.length());
			signatureBytes.copyBytes(signature.getBytes(), signature.length());
		}

		try
		{
			if (isEdCurve())
			{
				checkFipsSupport();
				return engine.edVerifyWith(hashBytes.getBytes(), signatureBytes.getBytes(), encodeCompressed, edDsaContext.getBytes());
			}
			else
			{
				return engine.edVerify(hashBytes.getBytes(), signatureBytes.getBytes());
			}
		}
		catch (ProtocolException exc)
		{
			throw new ProviderException(exc);
		}
	}

	/**
	 * Reads the whole input into memory, because the Ed call takes the full message rather than a
	 * digest. It passes false for the flag, since this path runs only when encodeCompressed is
	 * off. Streams are closed in finally whether signing succeeds or throws.
	 */
	private void signStream()
	{
		checkFipsSupport();
		signature.clear();
		TextBuffer fileBuffer = new TextBuffer();

		openStreams();
		Utils.readAll(inputStream, fileBuffer);

		try
		{
			signature.setBytes(engine.edSignWith(fileBuffer.getBytes(), false, edDsaContext.getBytes()));

			if (base64Output)
				Utils.encode(signature.getBytes(), signature.length(), signature);
		}
		catch (ProtocolException exc)
		{
			throw new ProviderException(exc);
		}
		finally
		{
			closeStreams();
		}
	}

	/**
	 * Mirrors signStream for verification: the signature is decoded under base64Output, the whole
	 * input is read, and the result of edVerifyWith is returned after the streams are closed.
	 */
	private boolean verifyStream()
	{
		checkFipsSupport();
		TextBuffer fileBuffer = new TextBuffer();
		TextBuffer signatureBytes = new TextBuffer();
		loadSignerKey();

		if (signature.length() <= 0)
		{
			throw new ProviderException(124, "HashSignature must be specified.");
		}

		if (base64Output)
			Utils.decode(signature.getString(), signatureBytes);
		else
			signatureBytes.copyBytes(signature.getBytes(), signature.length());

		try
		{
			openStreams();
			Utils.readAll(inputStream, fileBuffer);
			return engine.edVerifyWith(fileBuffer.getBytes(), signatureBytes.getBytes(), false, edDsaContext.getBytes());
		}
		catch (ProtocolException exc)
		{
			throw new ProviderException(exc);
		}
		finally
		{
			closeStreams();
		}
	}

	/**
	 * For Ed curves with encodeCompressed on, the digest is fixed by the curve and hashAlgorithm
	 * is ignored: curve 3 gives SHA512 and curve 4 gives SHAKE256. Otherwise the index maps to a
	 * name, so reset's default 2 gives SHA256, and an unknown index gives an empty name that is
	 * passed on to initDigest.
	 */
	private String getHashName(int hashValue)
	{
		int curveId = getCurveId();

		if (curveId == 3 && isEncodeCompressed()) return "SHA512";
		if (curveId == 4 && isEncodeCompressed()) return "SHAKE256";

		switch (hashValue)
		{
			case 0: return "SHA1";
			case 1: return "SHA224";
			case 2: return "SHA256";
			case 3: return "SHA384";
			case 4: return "SHA512";
			case 5: return "MD2";
			case 6: return "MD4";
			case 7: return "MD5";
			case 8: return "MD5SHA1";
			case 9: return "RIPEMD160";
			default: return "";
		}
	}

	/**
	 * Ids 3 and 5 both report curve25519 and ids 4 and 6 both report curve448; other ids are named
	 * by EcKeyParams.
	 */
	private String getCurveName()
	{
		int curveId = getCurveId();

		switch (curveId)
		{
			case 3:
			case 5:
				return "curve25519";
			case 4:
			case 6:
				return "curve448";
			default:
				return EcKeyParams.getCurveName(curveId);
		}
	}

	/**
	 * Stores the text as given unless its first two characters are encoded characters, in which
	 * case the whole string is decoded into the buffer. Strings shorter than two characters are
	 * always kept as text.
	 */
	private void setBytesFromString(String value, TextBuffer bytesBuffer)
	{
		bytesBuffer.setString(value);
		if (bytesBuffer.length() >= 2
			&& Utils.isEncodedChar(bytesBuffer.charAt(0))
			&& Utils.isEncodedChar(bytesBuffer.charAt(1)))
		{
			bytesBuffer.clear();
			Utils.decode(value, bytesBuffer);
		}
	}

	private boolean isEdCurve()
	{
		int curveId = getCurveId();
		return curveId == 3 || curveId == 4;
	}

	private boolean isPureEdDsa()
	{
		// True only for Ed curves with encodeCompressed off; these sign the whole message, while
		// other keys sign a hash.
		return isEdCurve() && !isEncodeCompressed();
	}

	/**
	 * Guards exportEcKey, setEdDsaContext and the Ed signing and verifying paths.
	 */
	void checkFipsSupport()
	{
		// Check if cryptography classes are blocked by setting.
		if (fipsCompliantApi)
		{
			throw new ProviderException("FIPS does not support this algorithm.");
		}
	}

	public void updateProgress(long value)
	{
		// Non-positive counts, such as the end-of-stream read, add nothing and fire no event.
		if (value <= 0) return;

		processedBytes += value;
		int percent = -1;

		if (totalBytes > 0)
		{
			// Computed in long so large files do not overflow; for example 300 of 1200 bytes gives
			// 30000 / 1200 = 25. The value is capped at 100 because the size estimate can be lower
			// than the bytes actually read, and it stays -1 when the size is unknown or zero.
			percent = (int) ((processedBytes * 100) / totalBytes);
			if (percent > 100) percent = 100;
		}

		onProgress(processedBytes, percent);
	}

	@Override
	public void logMessage(int level, String message)
	{
		if (progressListener != null) progressListener.onLog(level, message);
	}

	public void onProgress(long bytesDone, int percent)
	{
		if (progressListener != null) progressListener.onProgress(bytesDone, percent);
	}
}
