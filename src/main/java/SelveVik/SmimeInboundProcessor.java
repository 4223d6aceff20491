package SelveVik;

/**
 *  @exclude
 * This class handles the processing chain for signed/compressed/encrypted data.<br>
 * Data is fed into the processor at the top (decryption) and pushed down the 
 * chain to decompression and to signature verification.
 */
class SmimeInboundProcessor extends ScriptSession implements Sink
{
	public static final byte colon_bytes[] = {':'};
	// Set to true if message may be encrypted or signed
	private boolean		autoDetect = false;
	// selects the digest computed over the content (0 = none)
	private
	int			digestAlgorithm = 0;

	// status variables used when processing the body
	private boolean decompressing = false;
	// should we decompress after verifying vs before verifying?
	private boolean decompressAfterVerify = false;
	private boolean startOfBody = true;

	// variables used when decrypting the body
	private boolean decrypting = false;
	// do we have all headers from decompression stage?
	private boolean decompressEnded = false;
	// do we have all headers from decryption stage? 
	private boolean decryptEnded = false;
	private boolean verifyEnded = false;
	// have the headers been added to the digest yet?
	private boolean headersChecked = false;
	private boolean trimHeaders = true;

	private boolean bodyStarted = false;

	private boolean encryptionRequired = false;
	private boolean signatureRequired = false; 

	// variables used when verifying the body
	private boolean verifying = false;

	private boolean strictDecrypt = true;
	private boolean encryptedMessage = false;

	private boolean allowPlain = false;

	private boolean checkChain = false;
	private boolean checkRevocation = false; 


	private byte[] digestBytes = new byte[0]; 
	// raw message headers
	private String rawHeaders = "";
	private String savedHeaders = "";
	private String currentHeaders = "";
	private String decryptHeaders = "";
	private String encryptionAlgorithm = "";
	private String keyAlgorithm = "";
	private String outputName = ""; 

	private String recipientCertName = "";       
	private String recipientCertFile = "";     


	private String signatureAlgorithm = "";
	private String signerCert = "";
	private String verifyHeaders = "";
	private String signerName = "";
	private String signerDigest = "";

	private ByteBuilder partialBuffer = null;

	private boolean chunkedEnabled = false;
	private boolean encodingDecode = true;

	private java.io.OutputStream outStream = null;
	private CertificateEntry decryptCert = null;

	// zero or more signing certificates
	private java.util.Vector signerCerts = null;
	// Certificate to use for rollover decryption           
	private CertificateEntry rolloverCert = null;
	// certificates reported by the verifier, retrieved
	// through getSignerList
	private java.util.Vector otherCerts = null;

	private CryptoFacade digest = new CryptoFacade();

	private CmsDecryptor decryptor = null;
	private MimeDecodingStream decompressor = null;
	private SmimeSignatureVerifier verifier = null;
	private boolean firstEncodingCheck = true;
	private Base64Decoder base64Decoder = null;
	private boolean firstQpCheck = true;
	private QuotedPrintableDecoder qpDecoder = null;
	private boolean useChainBuild = false;
	private boolean allowExpired = false;
	private boolean checkValidity = false;

	private LogSink logger = null;
	private
	int bufferSize = 0;
	private
	int encryptionVersion = 0;

	private SmimeLogListener context = null;

	private java.io.InputStream certStream = null;  
	private boolean detachedSignature = false; 
	private String requiredAlgorithms = "";
	private boolean flushOnWrite = false;

	/**
	 * Initializes a new SmimeInboundProcessor instance using default values.
	 * @param context A context implementor
	 * @param owner An owning object
	 * @param outputStream An output stream to write to	
	 */
	SmimeInboundProcessor(SmimeLogListener context, Object owner, java.io.OutputStream outputStream)
	{
		this(context, owner, outputStream, false, false, false);
	}
	/**
	 * Initializes a new SmimeInboundProcessor instance.
	 * @param context A context implementor
	 * @param owner An owning object
	 * @param outputStream An output stream to write to	
	 * @param autoDetect Set to true to automatically detect content type
	 */
	SmimeInboundProcessor(SmimeLogListener context, Object owner,
		java.io.OutputStream outputStream, boolean autoDetect)
	{
		this(context, owner, outputStream, autoDetect, false, false);
	}
	/**
	 * Initializes a new SmimeInboundProcessor instance.
	 * @param context A context implementor
	 * @param owner An owning object
	 * @param outputStream An output stream for writing data
	 * @param autoDetect Set to true to automatically detect content type
	 * @param encryptionRequired Set to true if encryption is required
	 * @param signatureRequired Set to true if signatures are required
	 */
	SmimeInboundProcessor(SmimeLogListener context, Object owner,
		java.io.OutputStream outputStream, boolean autoDetect, 
		boolean encryptionRequired, boolean signatureRequired)
	{
		super(owner);
		this.context = context;
		outStream = outputStream;
		this.autoDetect = autoDetect;
		this.encryptionRequired = encryptionRequired;
		this.signatureRequired = signatureRequired;
	}

	/** 
	 * Sets the certificate to be used to decrypt the message.<br>
	 * If decryption has already started, the certificate must have a private key
	 * and is added to the decryptor.
	 * @param cert CertificateEntry to decrypt with
	 */
	public void setDecryptionCert(CertificateEntry cert)
	{
		decryptCert = cert;
		// A certificate set after decryption has started must have a private key; before that, it
		// is only stored and passed to the decryptor when the decryptor is created.
		if (decryptor != null && cert != null)
		{
			if (!cert.hasPrivateKey())
				throw new ProtocolException(10222,
					"No digital id was specified.");

			decryptor.addRecipient(cert);
		}
	}
        
        
	/**
	 * Set the rollover certificate.
	 * @param cert CertificateEntry to decrypt with
	 */      
	public void setRolloverCert(CertificateEntry cert)
	{
		rolloverCert = cert;
	}
	/**
	 * Sets the decryption mode.
	 * @param decryptMode Set to true to decrypt	
	 */
	public void setDecryptMode(boolean decryptMode)
	{
		decrypting = decryptMode;
	}
	/**
	 * If set, content without headers is treated as compressed data.
	 * @param allowPlain Treat content without headers as compressed data
	 */
	public void setAllowPlain(boolean allowPlain)
	{
		this.allowPlain = allowPlain;
	}
	/**
	 * Option passed on to the signature verifier.
	 * @param checkChain Value passed to the verifier
	 */
	public void setCheckChain(boolean checkChain)
	{
		this.checkChain = checkChain;
	}
	/**
	 * Option passed on to the signature verifier.
	 * @param checkRevocation Value passed to the verifier
	 */
	public void setCheckRevocation(boolean checkRevocation)
	{
		this.checkRevocation = checkRevocation;
	}
	/** Gets the encryption algorithm reported by the decryptor.
	 */
	public String getEncryptionAlgorithm()
	{
		return encryptionAlgorithm;
	}  
	/** The digest of the signed (or, unsigned, the plain) content: the MIC of RFC 4130 7.3.1. */
	public byte[] getDigest()
	{
		return digestBytes;
	}
	/** The digest taken of unsigned content (1 sha1, 2 md5, 3 sha-224, 4 sha-256, 5 sha-384, 6 sha-512). */
	public void setDigestAlgorithm(int code)
	{
		digestAlgorithm = code;
	}
	/** The key size in bits of the decrypted content-encryption key. */
	public int getEncryptionKeyBits()
	{
		return encryptionVersion;
	}
	/** The hash algorithm of the verified signature, "" when the message was not signed. */
	public String getSignatureAlgorithm()
	{
		return signatureAlgorithm;
	}
	/**
	 * Gets the name of the cipher for the given encryption algorithm OID.
	 * @param encryptionAlgorithmOid The algorithm OID
	 * @param keyBits The key length in bits
	 * @return A short cipher name, or the upper-cased OID if it is not known
	 * @exclude
	 */
	public static String cipherNameForOid(String encryptionAlgorithmOid, 
		int keyBits)
	{   
		// The compare is case-insensitive, which is a no-op for dotted digits. RC2 with any key
		// size other than 40, 64 or 128 falls through and the OID is returned.
		String encryptAlg = encryptionAlgorithmOid.toUpperCase();
		if (encryptAlg.equals("1.2.840.113549.3.2") && keyBits == 40)
			return "RC2CBC40";

		else
		if (encryptAlg.equals("1.2.840.113549.3.2") && keyBits == 64)
			return "RC2CBC64";

		else    
		if (encryptAlg.equals("1.2.840.113549.3.2") && keyBits == 128)
			return "RC2CBC128";

		if (encryptAlg.equals("2.16.840.1.101.3.4.1.2"))
			return "AESCBC128";
		else
		if (encryptAlg.equals("2.16.840.1.101.3.4.1.22"))
			return "AESCBC192";
		else
		if (encryptAlg.equals("2.16.840.1.101.3.4.1.42"))
			return "AESCBC256";
		else
		if (encryptAlg.equals("1.2.840.113549.3.7"))
			return "3DES";
		else
		if (encryptAlg.equals("1.3.14.3.2.7"))
			return "DES";
		else
		return encryptAlg;
	}

	/** 
	 * Gets the type of key encryption algorithm used to encrypt the session key.
	 */
	public String getKeyAlgorithm()
	{
		return keyAlgorithm;
	}
	/** 
	 * Gets the current headers.
	 */
	public String getCurrentHeaders()
	{
		return currentHeaders;
	}
	/**
	 * Set whether to trim the headers.
	 * @param trimHeaders Set to true if headers are to be trimmed, false otherwise.
	 */
	public void setTrimHeaders(boolean trimHeaders)
	{
		this.trimHeaders = trimHeaders;
	}

	/**
	 * Set the recipient name to identify the decryption certificate to use.
	 * @param name The recipient name
	 */
	public void setRecipientCertName(String name)
	{
		recipientCertName = name;
	}
	/**
	 * Set the recipient file to load the decryption certificate from.
	 * @param file The recipient file or resource
	 */
	public void setRecipientCertFile(String file)
	{
		recipientCertFile = file;
	}

	/**
	 * Get signer name reported by the signature verifier.
	 */
	public String getSignerName()
	{
		return signerName;
	}


	/** 
	 * Set to indicate if the next content bytes are signed.
	 * @param verifying To verify or not
	 */
	public void setVerifying(boolean verifying)
	{
		this.verifying = verifying;
	}

	/** Gets the signer certificate from the signature verifier.<br>
	 * Returns null if verification was never started.
	 * @return CertificateEntry used to verify signature.
	 */
	public CertificateEntry getSignerCertificate()
	{
		return verifier != null ? verifier.getSignerCert() : null;
	}  
	/** Sets the list of certificates that may have signed the data
	 * and passes it on to the verifier.
	 * @param certs Vector containing certificates that may have signed the data. Can be null.
	 */
	public void setSignerCerts(java.util.Vector certs)
	{
		signerCerts = certs;
		if (verifier != null)
			verifier.setSignerCerts(certs);
	}
	/**
	 * Adds a certificate entry to the list of signers.  This creates
	 * the list of certs if not already created.
	 * @param cert certificate entry to add
	 */
	public void addSignerCert(CertificateEntry cert)
	{
		if (signerCerts == null)
			signerCerts = new java.util.Vector();

		// The same vector is passed again, so a verifier already running sees the new certificate.
		signerCerts.add(cert);
		setSignerCerts(signerCerts);
	}        
	/**
	 * Gets the list of certificates reported by the signature verifier.
	 * @return A vector of CertificateEntry objects
	 */
	public java.util.Vector getSignerList()
	{
		return otherCerts;
	}

	/**
	 * Option passed on to the signature verifier.
	 * @param useChainBuild Value passed to the verifier
	 */
	public void setUseChainBuild(boolean useChainBuild)
	{
		this.useChainBuild = useChainBuild;
	}

	/**
	 * Option passed on to the decryptor.
	 */
	public void setAllowExpired(boolean allowExpired)
	{
		this.allowExpired = allowExpired;
	}
        
	public void setCheckValidity(boolean checkValidity)  
	{
		this.checkValidity = checkValidity;
	}                                  

	/** 
	 * Option passed on to the decryptor.
	 */
	public void setStrictDecrypt(boolean strictDecrypt)
	{
		this.strictDecrypt = strictDecrypt;
	}
	/** 
	 * Gets the flag reported by the decryptor once decryption finished.
	 */
	public boolean isEncryptedMessage()
	{
		return encryptedMessage;
	}

	/** 
	 * Set to true to turn on auto decoding.
	 */
	public void setEncodingDecode(boolean encodingDecode)
	{
		this.encodingDecode = encodingDecode;
	}

	/**
	 * Set to true when the body may come with "Transfer-Encoding: chunked" (streamed transfer).
	 */
	public void setStreaming(boolean streaming)
	{
		this.chunkedEnabled = streaming;
	}

	/* 
	 * Process wrapper for content.
	 */
	public void feedData(byte buffer[], int offset, int length, boolean atEOF)
	{
		if (!atEOF)
		{
			// With decrypting set, the decryptor is created lazily on the first chunk; the digest
			// starts then, and currentHeaders is cleared so the decrypted layer's headers replace
			// the outer ones.
			if (decrypting)
			{
				if (decryptor == null)
				{
					decryptor = new CmsDecryptor(context, this, 
						decryptCert,
						recipientCertName, recipientCertFile);

					// The setter names do not match the fields passed in: strictDecrypt goes to
					// setFallbackAllowed and allowExpired goes to setRequireOaep. Follow the
					// calls, not the names.
					decryptor.setFallbackAllowed(strictDecrypt);
					decryptor.setRequireOaep(allowExpired);
					decryptor.setLogger(logger);

					if (rolloverCert != null)
						decryptor.addRecipient(rolloverCert);

					logText(".input", "==Decryptor==\r\n" +
						"   Cert         : " + (decryptCert == null? 
						"Null" :
						"Issuer(" + decryptCert.getIssuerName() + ") " +
						"SeriNum(" + decryptCert.getSubjectKeyId() + ") " +
						"Subject(" + decryptCert.getSubjectName() + ")") + "\r\n" +
						"   RecipientCert: " + recipientCertName + "\r\n" +
						"   RecipCertFile: " + recipientCertFile + "\r\n" +
						"   RolloverCert : " + (rolloverCert == null?
						"Null":
						"Issuer(" + rolloverCert.getIssuerName() + ") " +		
						"SeriNum(" + rolloverCert.getSubjectKeyId() + ") " +
						"Subject(" + rolloverCert.getSubjectName() + ")"));

					currentHeaders = "";
					initDigestAlgorithm();
				}

				decryptor.consumeInput(buffer, offset, length);	
			}
			else
			if (encryptionRequired)
			{
				throw new ProtocolException(773, 
					"Encryption was expected, and an unencrypted message was received.");
			}
			else
			{
				processDecrypt(buffer, offset, length, false);
			}	
		}

		// Finishing order matters. The decryptor is flushed first, so its trailing plaintext flows
		// down the chain. Then a decompressor that runs before verification is finished, so the
		// verifier has all of its input. Then verify. Then a decompressor that runs after
		// verification.
		if (atEOF)
		{
			if (decryptor != null)
			{
				logText(".debug", "\r\n===Start decryptor.finish()===\r\n");
				decryptor.finish();
				logText(".debug", "\r\n===End decryptor.finish()===\r\n");

				logIfEnabled(logger, 1, "Finished decrypting");

				encryptionAlgorithm = decryptor.getAlgorithmOid();
				keyAlgorithm = decryptor.getKeyEncryptionName();
				// encryptedMessage holds the decryptor's fallback flag, and encryptionVersion
				// holds the key size in bits.
				encryptedMessage = decryptor.getFallbackUsed();
				encryptionVersion = decryptor.getSecretKeyBits();
			}

			if (!decompressAfterVerify && decompressor != null)
			{
				decompressor.finish();
				logIfEnabled(logger, 1, "Finished decompressing");
			}

			if (verifier != null)
			{
				verifier.verify();			
				logIfEnabled(logger, 1, "Finished verifying");

				// The getter names do not match the fields they fill; for example, signerName
				// comes from getSmimeCaps and signerDigest from getSigningTime. Callers get the
				// values as assigned here.
				signatureAlgorithm = verifier.getHashName();
				otherCerts = verifier.getOtherCerts();
				digestBytes = verifier.getDigest();
				signerName = verifier.getSmimeCaps();
				signerCert = verifier.getSignatureAlgorithm();
				signerDigest = verifier.getSigningTime();

				// This check runs only when requiredAlgorithms is non-empty, which never happens
				// with the field's initial value.
				if (!StringUtil.isEmpty(requiredAlgorithms))
				{
					checkSignatureAlgorithms();
				}
			}

			if (decompressAfterVerify && decompressor != null)
			{
				decompressor.finish();
				logIfEnabled(logger, 1, "Finished decompressing");
			}
			// The local digest is finished only when no verification took place, matching the
			// guard in processContent.
			if (!verifying)
				finishDigest();
			waitRemaining();

			if (outStream != null)
			{
				try
				{
					outStream.flush();
				}
				catch (java.io.IOException e)
				{
					throw new ProtocolException(304,
						"Error writing data (" + 
						ProtocolException.describeTrimmed(e, true) + ").");
				}
			}
		}
	}

	/** 
	 * Processes the provided InputStream, writing data to the new output stream.
	 * @param headers The raw message headers
	 * @param inStream The input stream to read from
	 */
	public void processMessage(String headers, java.io.InputStream inStream)
	{
		rawHeaders = headers;

		// Chunk decoding applies only when the header appears as a full line after the first line,
		// with exactly one space after the colon.
		if (chunkedEnabled && rawHeaders.toLowerCase().contains("\r\ntransfer-encoding: chunked\r\n"))
		{
			inStream = new LengthPrefixedInputStream(inStream);
		}

		currentHeaders = headers;
		logText(".input", "==Headers==\r\n" + headers);

		// Decryption starts when setDecryptMode was called. With autoDetect, it also starts when
		// the headers contain both application/pkcs7-mime and enveloped-data. Otherwise, if
		// encryption is required, the message is rejected here, before any body is read.
		if (!decrypting &&
			(!autoDetect ||     (currentHeaders.toLowerCase().indexOf("application/pkcs7-mime") == -1 || 
			currentHeaders.toLowerCase().indexOf("enveloped-data") == -1)))
		{
			if (encryptionRequired)
			{
				throw new ProtocolException(773,
					"Encryption was expected, and an unencrypted message was received.");
			}
		}
		else
		{	    
			logIfEnabled(logger, 1, "Beginning decryption");
			decryptHeaders = currentHeaders;
			decrypting = true; 
			decryptor = new CmsDecryptor(context, this, 
				decryptCert, recipientCertName, recipientCertFile);

			decryptor.setFallbackAllowed(strictDecrypt);
			decryptor.setRequireOaep(allowExpired);
			decryptor.setLogger(logger);

			if (rolloverCert != null)
				decryptor.addRecipient(rolloverCert);

			logText(".input", "==Decryptor==\r\n" +
				"   Cert         : " + (decryptCert == null? 
				"Null" :
				"Issuer(" + decryptCert.getIssuerName() + ") " +
				"SeriNum(" + decryptCert.getSubjectKeyId() + ") " +
				"Subject(" + decryptCert.getSubjectName() + ")") + "\r\n" +
				"   RecipientCert: " + recipientCertName + "\r\n" +
				"   RecipCertFile: " + recipientCertFile + "\r\n" +
				"   RolloverCert : " + (rolloverCert == null?
				"Null":
				"Issuer(" + rolloverCert.getIssuerName() + ") " +		
				"SeriNum(" + rolloverCert.getSubjectKeyId() + ") " +
				"Subject(" + rolloverCert.getSubjectName() + ")"));

			currentHeaders = "";

			initDigestAlgorithm();
		}

		logText(".input", "\r\n\r\n==Input Content==\r\n");

		int count = 0;
		byte buffer[] = new byte[256 * 1024];

		try
		{		
			// read returning 0 also ends the loop, which is the same as EOF here; a stream that
			// can return 0 before the end would lose data.
			while ((count = inStream.read(buffer)) > 0)
			{
				logBytes(".input", buffer, 0, count);
				logText(".debug", "\r\n===Read " + count + " bytes===\r\n");
				logBytes(".debug", buffer, 0, count);

				if (decryptor != null)
					decryptor.consumeInput(buffer, 0, count);
				else
					processDecrypt(buffer, 0, count, false);

				// Lets work queued by this ScriptSession run between 256 KB chunks.
				waitFor(0);
			}

			if (decryptor != null)
			{
				logText(".debug", "\r\n===Start decryptor.finish()===\r\n");
				decryptor.finish();
				logText(".debug", "\r\n===End decryptor.finish()===\r\n");

				logIfEnabled(logger, 1, "Finished decrypting");
				encryptionAlgorithm = decryptor.getAlgorithmOid();
				keyAlgorithm = decryptor.getKeyEncryptionName();
				encryptedMessage = decryptor.getFallbackUsed();
				encryptionVersion = decryptor.getSecretKeyBits();
			}

			if (!decompressAfterVerify && decompressor != null)
			{
				decompressor.finish();
				logIfEnabled(logger, 1, "Finished decompressing");
			}

			if (verifier != null)
			{
				verifier.verify();			
				logIfEnabled(logger, 1, "Finished verifying");

				signatureAlgorithm = verifier.getHashName();
				otherCerts = verifier.getOtherCerts();
				digestBytes = verifier.getDigest();
				signerName = verifier.getSmimeCaps();
				signerCert = verifier.getSignatureAlgorithm();
				signerDigest = verifier.getSigningTime();

				if (!StringUtil.isEmpty(requiredAlgorithms))
				{
					checkSignatureAlgorithms();
				}
			}

			if (decompressAfterVerify && decompressor != null)
			{
				decompressor.finish();
				logIfEnabled(logger, 1, "Finished decompressing");
			}
			if (!verifying)
				finishDigest();
			waitRemaining();

			if (outStream != null)
			{
				try
				{
					outStream.flush();		
				}
				catch (java.io.IOException e)
				{
					throw new ProtocolException(304,
						"Error writing data (" + 
						ProtocolException.describeTrimmed(e, true) + ").");
				}
			}
		}
		catch (java.io.IOException e)
		{
			// Timeouts get a fixed message. Other IOExceptions without a message use toString so
			// the exception type is not lost.
			if (e instanceof java.net.SocketTimeoutException)
			{
				String msg = "Connection Timeout";
				if (!StringUtil.isEmpty(e.getMessage()))
					msg += ": " + e.getMessage();
				else
					msg += ".";

				throw new ProtocolException(e, msg); 
			}
			if (StringUtil.isEmpty(e.getMessage()))
				throw new ProtocolException(e, e.toString());
			else
				throw new ProtocolException(e);
		}
	}

	/**
	 *  @exclude
	 * Processes data at the decryption stage.
	 * @param inputStream A raw data buffer
	 * @param isEof True if EOF
	 */
	@Override
	public void processDecrypt(byte inputStream[], int offset, int length, boolean isEof)
	{
		// Data is logged at this stage only when it comes from the decryptor, so plain input is
		// not written to the decrypt log.
		if (decryptor != null)
			logBytes(".decrypt", inputStream, offset, length);

		// While decrypting, bytes are held until the decrypted header block is complete;
		// currentHeaders then holds the inner headers that the checks below look at.
		if (decrypting && !decryptEnded)
		{
			inputStream = bufferHeaders(inputStream, offset, length, isEof);
			offset = 0;
			length = inputStream.length;

			if (!decryptEnded)
				return;				// still don't have all headers			

			if (!StringUtil.isEmpty(currentHeaders))
				logIfEnabled(logger, 2, 
					"FoundDecryptedHeaders: \r\n-----\r\n" + 
					currentHeaders + "\r\n-----");
		}

		// A compressed layer is recognized only once, and only before verification starts. With
		// allowPlain, an empty header block is also treated as compressed data.
		if (decompressor == null && verifier == null &&
			((currentHeaders.length() == 0 && allowPlain) || 
			currentHeaders.toLowerCase().indexOf("application/pkcs7-mime") != -1 && 
			currentHeaders.toLowerCase().indexOf("compressed-data") != -1))
		{ 
			savedHeaders = currentHeaders;
			decompressing = true;
			// Decompressing before verifying: the decompressor's output goes to processDecompress,
			// so the signature is checked on the decompressed content.
			decompressAfterVerify = false;
			decompressor = new MimeDecodingStream(this, 
				currentHeaders, decompressAfterVerify);

			currentHeaders = "";
			initDigestAlgorithm();
			logIfEnabled(logger, 1, "Beginning decompression");
		}

		// Once a decompressor exists, raw bytes go to it; otherwise they drop straight to the next
		// stage.
		if (!decompressAfterVerify && decompressor != null)
			decompressor.decompress(inputStream, offset, length);
		else
			processDecompress(inputStream, offset, length, isEof);
	}

	/** 
	 * Used when decompressing (and not verifying)
	 */
	@Override
	public void processDecompress(byte inputStream[], int offset, int length, boolean isEof)
	{
		if (!decompressAfterVerify && decompressor != null)
			logBytes(".decompress", inputStream, offset, length);

		if (decompressing && !decompressAfterVerify && !decompressEnded)
		{
			inputStream = bufferHeaders(inputStream, offset, length, isEof);
			offset = 0;
			length = inputStream.length;

			if (!decompressEnded)
				return;				// still don't have all headers			

			if (!StringUtil.isEmpty(currentHeaders))
				logIfEnabled(logger, 1, 
					"FoundDecompressedHeaders: \r\n-----\r\n" + 
					currentHeaders + "\r\n-----");
		}
		if (verifier == null)
		{
			// With autoDetect off, verification happens only if setVerifying was called. With it
			// on, a multipart/signed or signed-data header also starts it. When it does not start
			// and signatureRequired is set, an exception is thrown.
			if (!verifying &&
				(!autoDetect ||	(currentHeaders.toLowerCase().indexOf("multipart/signed") == -1 
				&& currentHeaders.toLowerCase().indexOf("signed-data") == -1)))
			{
				if (signatureRequired)
				{
					throw new ProtocolException(773,
						"A signature was expected and not provided.");
				}
			}
			else 
			{
				logIfEnabled(logger, 1, "Beginning verification");

				verifyHeaders = currentHeaders;
				verifying = true;
				// The verifier takes currentHeaders before they are cleared, so the signed layer's
				// headers are kept in verifyHeaders and in the verifier.
				verifier = new SmimeSignatureVerifier(context, this, signerCerts, currentHeaders, detachedSignature);  
				verifier.setCanonicalize(useChainBuild);
				verifier.setRequirePss(checkValidity);
				verifier.setDetachedContent(certStream);
				verifier.setLogger(logger);
				verifier.setCertOnly(checkChain);
				verifier.setCheckPolicy(checkRevocation);
				currentHeaders = "";
			}
		}

		if (verifier != null)
			verifier.feedSignature(inputStream, offset, length);
		else
			processVerify(inputStream, offset, length, isEof);	
	}

	/** 
	 * Used when verifying the signature on the content.
	 */
	@Override
	public void processVerify(byte inputStream[], int offset, int length, boolean isEof)
	{
		if (verifier != null)
			logBytes(".verify", inputStream, offset, length);

		if (verifying && !verifyEnded)
		{
			inputStream = bufferHeaders(inputStream, offset, length, isEof);
			offset = 0;
			length = inputStream.length;

			if (!verifyEnded)
				return;				// still don't have all headers			

			if (!StringUtil.isEmpty(currentHeaders))
				logIfEnabled(logger, 2,
					"FoundVerifiedHeaders: \r\n-----\r\n" + 
					currentHeaders + "\r\n-----");
		}

		// Compressed data found inside the signed content is decompressed after verification; in
		// that case processContent does the header buffering for the decompressed layer.
		if (decompressor == null && verifier != null &&
			currentHeaders.toLowerCase().indexOf("application/pkcs7-mime") != -1 &&
			currentHeaders.toLowerCase().indexOf("compressed-data") != -1)
		{
			savedHeaders = currentHeaders;
			decompressing = true;
			decompressAfterVerify = true;
			decompressor = new MimeDecodingStream(this, 
				currentHeaders, decompressAfterVerify);

			currentHeaders = "";
			initDigestAlgorithm();
			logIfEnabled(logger, 1, "Beginning decompression");
		}

		if (decompressAfterVerify && decompressor != null)
			decompressor.decompress(inputStream, offset, length);
		else
			processContent(inputStream, offset, length, isEof);	
	}

	/** 
	 * Used when we are finally able to read the content bytes. 
	 */
	@Override
	public void processContent(byte inputStream[], int offset, int length, boolean isEof) 
	{
		if (decompressAfterVerify && decompressor != null)
			logBytes(".decompress", inputStream, offset, length);

		// In the decompress-after-verify path, advanceStage ends this buffering through its final
		// else branch, which sets decompressEnded.
		if (decompressAfterVerify && !decompressEnded)
		{
			inputStream = bufferHeaders(inputStream, offset, length, isEof);
			offset = 0;
			length = inputStream.length;

			if (!decompressEnded)
				return;				// still don't have all headers			
		}


		// The local digest runs only over unsigned content; when verifying, the verifier computes
		// its own digest.
		if (!verifying)
		{
			if (digestAlgorithm != 0)
			{
				if (!headersChecked)
				{
					// Add the headers to the digest once
					isCrLfClean(StringUtil.getHeaderBytes(currentHeaders + "\r\n" + "\r\n"));
					headersChecked = true;
				}

				// The bytes are copied into a new array, so the offset is reset to 0 before
				// hashing and decoding.
				byte clean[] = StringUtil.subArray(inputStream, offset, length);
				inputStream = clean;
				offset = 0;
				length = inputStream.length;

				updateDigestRange(inputStream, offset, length); 
			}
		}

		// The transfer encoding is checked only on the first content call; a decoder created here
		// then decodes every later chunk, so a chunk split across calls must be handled inside the
		// decoder.
		if (firstEncodingCheck)
		{
			if (currentHeaders.toLowerCase().contains(
				"content-transfer-encoding: base64") && !bodyStarted && encodingDecode)
			{
				base64Decoder = new Base64Decoder();

				logIfEnabled(logger, 2, 
					"The encapsulated message is Base64 encoded");
			}	
			firstEncodingCheck = false;
		}

		// Base64 decoding runs before quoted-printable, so if both headers were present the QP
		// decoder would see base64 output.
		if (base64Decoder != null)
		{
			inputStream = base64Decoder.decode(inputStream, offset, length);
			offset = 0;
			length = inputStream.length;
		}

		if (firstQpCheck)
		{
			if (currentHeaders.toLowerCase().contains(
				"content-transfer-encoding: quoted-printable") && !bodyStarted && encodingDecode)
			{
				qpDecoder = new QuotedPrintableDecoder();

				logIfEnabled(logger, 2, 
					"The encapsulated message is quoted-printable encoded");
			}
			firstQpCheck = false;
		}

		if (qpDecoder != null)
		{
			inputStream = qpDecoder.decode(inputStream, offset, length);
			offset = 0;
			length = inputStream.length;
		}
		// bodyStarted is never set to true in this class, so this wrapping runs only if a subclass
		// or other member sets it. It wraps outStream once, and the old stream becomes the inner
		// target of MimeFileWriter.
		if (bodyStarted)
		{
			bodyStarted = false;
			TeeOutputStream dataStream = null;
			if (logger != null)
				dataStream = new TeeOutputStream(null, logger, ".dat");

			outStream = new MimeFileWriter(outputName, currentHeaders, 
				startOfBody, dataStream, outStream, context, rawHeaders, bufferSize);
			((MimeFileWriter)outStream).setRaw(flushOnWrite); 
		}

		try
		{
			// Nothing is written if no output stream was supplied.
			if (outStream != null)
				outStream.write(inputStream, offset, length);
		}
		catch (java.io.IOException e)
		{
			throw new ProtocolException(304,
				"Error writing data (" + 
				ProtocolException.describeTrimmed(e, true) + ").");
		}
	}

	/**
	 * Closes the underlying output stream.
	 */
	public void closeOutput()
	{
		if (outStream != null)
		{
			try
			{
				outStream.close();
			}
			catch (java.io.IOException e)
			{
				throw new ProtocolException(304,
					"Error writing data (" + 
					ProtocolException.describeTrimmed(e, true) + ").");
			}
		}		
	}

	private void initDigestAlgorithm()
		throws ProtocolException
	{
		try
		{
			// Initiate the correct digest method.
			digest = new CryptoFacade();

			// Code 2 selects MD5 only outside FIPS-compliant mode; in that mode the digest stays
			// uninitialized and the digest helpers below do nothing.
			if (digestAlgorithm == 2 && !CryptoConfigBase.fipsCompliantApi)
				digest.initDigest("md5");

			if (digestAlgorithm == 1)
				digest.initDigest("sha1");		

			if (digestAlgorithm == 4)
				digest.initDigest("sha-256"); 

			if (digestAlgorithm == 5)
				digest.initDigest("sha-384");

			if (digestAlgorithm == 6)
				digest.initDigest("sha-512");

			// A digestAlgorithm value that none of these branches match leaves the new digest
			// uninitialized, so nothing is hashed and digestBytes keeps its previous value.
			if (digestAlgorithm == 3)
				digest.initDigest("sha-224");

		}
		catch (Exception ex)
		{
			throw new ProtocolException(10220,
				"Unknown crypto error: " + ProtocolException.describe(ex));
		}
	}

	private void isCrLfClean(byte bytes[])
		throws ProtocolException
	{
		// Digest helpers do nothing when no algorithm was set up, so callers need not check
		// digestAlgorithm again.
		if (!digest.isUninitialized())
		{
			try
			{
				digest.updateDigest(bytes, false);

			}
			catch (CryptoException ex)
			{
				throw new ProtocolException(ex);
			}
		}
	}

	private void updateDigestRange(byte bytes[], int offset, int length)
		throws ProtocolException
	{
		if (!digest.isUninitialized())
		{
			try
			{
				digest.updateDigestRange(bytes, offset, length, false);
			}
			catch (CryptoException ex)
			{
				throw new ProtocolException(ex);
			}
		}
	}

	private void finishDigest()
		throws ProtocolException
	{
		if (!digest.isUninitialized())
		{
			try
			{
				// Finish the digest and keep its value
				digest.updateDigest(EMPTY_BYTES, true);
				digestBytes = digest.getDigestValue();
			}
			catch (CryptoException ex)
			{
				throw new ProtocolException(ex);
			}
		}
	}



	private String decodeHeaderBytes(byte bytes[])
	{
		// Same round-trip test as looksLikeHeaders: non-ASCII bytes are decoded as characters only
		// if re-encoding reproduces them exactly, otherwise they are read as ASCII.
		boolean ascii = true;
		for (int i=0; i < bytes.length; i++)
		{
			if ((bytes[i] & 0x80) != 0)
			{
				ascii = false;
				break;
			}
		}

		if (!ascii)
		{
			String h = StringUtil.decodeChars(bytes);
			if (StringUtil.bytesEqual(bytes, StringUtil.encodeChars(h)))
				return h;
		}
		return StringUtil.decodeAscii(bytes);
	}

	private byte[] bufferHeaders(byte inputData[], int offset, int length,  boolean isEof)
	{
		if (partialBuffer == null)
			partialBuffer = new ByteBuilder();
		partialBuffer.append(inputData, offset, length);

		// The header block ends at the first blank line; a match at index 0 (buffer opens with a
		// blank line) is not taken as headers and falls to the size or EOF check below.
		int ndx = partialBuffer.indexOf(CryptoConfigBase.DOUBLE_CRLF_BYTES);
		byte outBytes[] = new byte[0];
		if (ndx > 0)
		{
			if (looksLikeHeaders(partialBuffer.copyRange(0, ndx), true))
			{
				currentHeaders = decodeHeaderBytes(
					partialBuffer.copyRange(0, ndx));

				// Skips the four bytes of the CRLF CRLF separator, so the stage below receives
				// only body bytes and never the blank line.
				outBytes = partialBuffer.copyFrom(ndx + 4);
			}
			else
				outBytes = partialBuffer.toBytes();

			// Clearing the buffer and advancing the stage together means each stage buffers
			// headers only once; later calls see the stage flag set and pass bytes straight
			// through.
			partialBuffer = null;
			advanceStage();
		}
		else
		if (isEof || (partialBuffer.length() > 4096 && 
			!looksLikeHeaders(partialBuffer.toBytes(), false)))
		{
			// probably not headers			
			outBytes = partialBuffer.toBytes();
			partialBuffer = null;
			advanceStage();
		}
		return outBytes;
	}

	private void advanceStage()
	{
		// Marks the end of headers for the innermost stage still buffering, in chain order:
		// decryption, then decompression before verifying, then verification, and otherwise
		// decompression after verifying. The order must match the order in which the process
		// methods call bufferHeaders.
		if (decrypting && !decryptEnded)
			decryptEnded = true;
		else if (decompressing && !decompressAfterVerify && !decompressEnded)
			decompressEnded = true;
		else if (verifying && !verifyEnded)
			verifyEnded = true;
		else
			decompressEnded = true;
	}

	/**
	 * Checks if given data looks like it has headers.
	 * @param bytes The data buffer to check
	 * @param containsDoubleCrLf True if double CrLf present
	 * @return True if looks like headers
	 */
	public static boolean looksLikeHeaders(byte bytes[],  boolean containsDoubleCrLf)
	{
		// With no blank line seen, only the bytes up to the last CRLF are parsed, so a header line
		// cut off at the end of a chunk does not fail the check.
		if (!containsDoubleCrLf)
		{
			// containsDoubleCrLf only tells us if we have enough for headers
			// or not
			int ndx = ByteBuilder.lastIndexOf(bytes, CryptoConfigBase.CRLF_BYTES);
			if (ndx < 0)
				return false;

			bytes = StringUtil.subArray(bytes, 0, ndx);
		}

		boolean ascii = true;
		for (int i=0; i < bytes.length; i++)
		{
			if ((bytes[i] & 0x80) != 0)
			{
				ascii = false;
				break;
			}
		}

		String headerString = "";
		// Non-ASCII header bytes are accepted only if decoding and re-encoding gives back the same
		// bytes; otherwise the data is treated as body.
		if (!ascii)
		{
			String h = StringUtil.decodeChars(bytes);
			if (!StringUtil.bytesEqual(bytes, StringUtil.encodeChars(h)))
				return false;

			headerString = h;
		}
		else
			headerString = StringUtil.decodeAscii(bytes);

		java.util.Vector results = new java.util.Vector();
		String continuations[] = {null};

		HeaderParser.parse(results, headerString, continuations);
		// A pending continuation or an empty result means the text did not end on a complete
		// header, so it is not treated as headers.
		if (continuations[0] == null && results.size() != 0)
		{
			for (int i=0; i < results.size(); i++)
			{
				SpacedText s = (SpacedText)results.elementAt(i);
				String label = s.getLabel();
				for (int j=0; j < label.length(); j++)
				{
					char c = label.charAt(j);

					// Whitespace inside a header name means the line is not a real header, for
					// example a body line that happens to contain a colon.
					if (c == 13 || c == 10 || c == 9 || c == ' ')
						return false;

					// Control characters and 0x7F-0xFF are not allowed in header names
					if ((c < ' ' || (c > '~' && c <= '\u00ff')) &&
						c != '\r' && c != '\n' && c != '\t')
						return false;
				}
			}			
			// all the header names look printable
			return true;
		}
		return false; 
	}

	private static void logIfEnabled(LogSink logger, int detail, String text)
	{
		if (logger != null && logger.getLevel() >= detail && logger.isEnabled())
			logger.log(detail, text, "INFO");
	}

	private void logText(String extension, String text)
	{
		if (logger != null && logger.isEnabled())
		{
			byte b[] = StringUtil.getBytes(text);
			logger.writeBytes(extension, b, 0, b.length);
		}
	}

	private void logBytes(String extension, byte b[], int offset, int count)
	{
		if (logger != null && logger.isEnabled())
		{            
			logger.writeBytes(extension, b, offset, count);
		}
	}

	private void checkSignatureAlgorithms()
	{

		// Each listed name is compared by OID with the verifier's hash name. Names that fail to
		// map are skipped, so a list made up only of unknown names always throws.
		String[] algs = StringUtil.split(requiredAlgorithms, ",");
		if (algs != null)
		{
			boolean foundAlgorithm = false;

			for (int i = 0; i < algs.length; i++)
			{		
				String alg = algs[i];

				try 
				{
					if (StringUtil.stringsEqual(
						AlgorithmOids.hashNameToOid(alg), 
						AlgorithmOids.hashNameToOid(signatureAlgorithm)))
					{						
						foundAlgorithm = true;
						break;
					}

				}

				catch (Exception e)
				{
					// Do nothing
				}				
			}

			if (!foundAlgorithm)
				throw new ProtocolException(
					10194,
					"The required signature algorithms are: " + requiredAlgorithms + " , but the " +
					"signature algorithms is: " + signatureAlgorithm);
		}
	}

	/**
	 * Checks if given data looks like printable text.
	 * @param bytes The data buffer to check
	 * @param offset Offset in buffer
	 * @param length The number of length
	 * @return True if printable text
	 */
	public static boolean isPrintableText(byte bytes[], int offset, int length)
		throws ProtocolException
	{
		// We check only the first 5k of data
		int maxlen = (length < 5000? length : 5000);

		// The loop bound is maxlen, not offset + maxlen, so with a non-zero offset fewer than 5000
		// bytes are checked. For example, offset 100 and length 200 checks only bytes 100 to 199.
		for (int i=offset; i < maxlen; i++)
		{
			if ((bytes[i] < '+' && bytes[i] != ' ' && bytes[i] != '\r' && bytes[i] != '\n' && bytes[i] != '\t') || 
				bytes[i] > 'z')
			{
				return false;
			}
		}
		return true;
	}

}
