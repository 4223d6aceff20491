package SelveVik;

import java.lang.reflect.InvocationTargetException;

/**
 * This class provides encryption and signing functionality for
 * PGP data.
 */
public class PgpProvider extends CryptoConfigBase implements EventListener3 {
	/**
	 * The PGP engine used for verification.
	 */
	private PgpMessageProcessor engine;
	/**
	 * The name of the IPWorks GIS provider which is used.
	 */
	private String providerName = "IPWorksGISBPGPProvider";
	/**
	 * True if the output should be armored.
	 */
	private boolean armored = true;
	/**
	 * The name of the class which handles the delegation.
	 */
	private Class callbackClass = null;
	/**
	 * The refernce to the instance which is used.
	 */
	private Object callbackInstance = null;
	/**
	 * Can be used to pass data to and from the provider.
	 */
	private byte[] data = new byte[0];
	/**
	 * The content type which was used.
	 */
	private String contentType = "";
	/**
	 * Whether to quote the boundary.
	 */
	private boolean quoteBoundary = false;
	/**
	 * Whether the signed part keeps its content type header.
	 */
	private boolean includeHeaders = true;
	/**
	 * Removes the content headers from the output.
	 */
	private boolean stripHeaders = false;
	/**
	 * Prepend the original Content-Type header to the encrypted text or not.
	 */
	private boolean prependEncryptHeader = true;
	/**
	 * Prepend the original Content-Type header to the signed text or not.
	 */
	private boolean prependSignHeader = false;
	/**
	 * Prepend the original Content-Type header to the verifying text or not.
	 */
	private boolean prependVerifyHeader = false;
	/**
	 * Specifies the recipient key in raw (no file) format.
	 */
	private byte[] recipientKey = null;
	/**
	 * Specifies the signer key in raw (no file) format.
	 */
	private byte[] signerKey = null;
	/**
	 * The recipient id we have to use.
	 */
	private String recipientId = "";
	/**
	 * The recipient email we have to use.
	 */
	private String recipientEmail = "";
	/**
	 * The id of the signer.
	 */
	private String signerId = "";
	/**
	 * The email of the signer.
	 */
	private String signerEmail = "";
	/**
	 * The name of the hash algorithm.
	 */
	private String hashAlgorithm = "sha256";
	/**
	 * The name of the pgp encryption algorithm.
	 */
	private String keyFingerprint = "";
	/**
	 * The value passed to the engine as compression algorithm.
	 */
	private String recipientFingerprint = "";
	/**
	 * The algorithm for the dsa.
	 */
	private String dsaHashAlgorithm = "";
	/**
	 * Whether to process also expired keys or not.
	 */
	private boolean allowExpired = false;
	/**
	 * Whether to process also revoked keys or not.
	 */
	private boolean allowRevoked = false;
	/**
	 * The callback object.
	 */
	private EventListener3 delegate = null;

	/**
	 * The iteration count to be used.
	 */
	private int iterationCount = 1;
	
  /**
   * Generate a PgpProvider instance from the specified configuration.
   *
   * @param listenerObject The listener to use.
   * @param bundle The configuration to use.
   */
	public PgpProvider(Object listenerObject, Object bundle) {
		super(bundle);

    engine = new PgpMessageProcessor(this, bundle);

		if (listenerObject instanceof EventListener3)
			delegate = (EventListener3) listenerObject;
	}

	/**
	 * @return the iterationCount
	 */
	public int getIterationCount() {
		return this.iterationCount;
	}

	/**
	 * @param iterationCount the iterationCount to set
	 */
	public void setIterationCount(int iterationCount) {
		this.iterationCount = iterationCount;
		// The iteration count is also passed to the engine as its log level, both here and in
		// configureEngine.
		this.engine.setLogLevel(this.iterationCount);
	}

	/**
	 * Sets the recipient key.
	 *
	 * @param newValue The new array.
	 */
	public void setRecipientKey(byte[] newValue) {
		recipientKey = newValue;
	}

	/**
	 * Sets the signer key.
	 *
	 * @param newValue The new array.
	 */
	public void setSignerKey(byte[] newValue) {
		signerKey = newValue;
	}

	/**
	 * Returns the data that this component works with.
	 *
	 * @return The current data.
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * Sets the data that this component works with.
	 *
	 * @param newValue The new data that has to be processed.
	 */
	public void setData(byte[] newValue) {
		data = newValue;
	}

	/**
	 * Returns the content type of the mime
	 * object. Can be set by the user or generated
	 * depending on the mime type.
	 *
	 * @return The name.
	 */
	public String getContentType() {
		return this.contentType;
	}

	/**
	 * Sets the content type of the object mime type that
	 * is supposed to be used in the data stream.
	 *
	 * @param name The non null name.
	 */
	public void setContentType(String name) {
		this.contentType = name;
	}

	/**
	 * Sets the flag whether we have to quote the
	 * boundary or not.
	 * @param quoteBoundary True if the boundary should be quoted.
	 */
	public void setQuoteBoundary(boolean quoteBoundary) {
		this.quoteBoundary = quoteBoundary;
	}

	/**
	 * Strips the headers on output.
	 * @param stripHeaders True if we have to strip the headers.
	 */
	public void setStripHeaders(boolean stripHeaders) {
		this.stripHeaders = stripHeaders;
	}

	/**
	 * Returns whether the signed part keeps its content type header.
	 *
	 * @return True by default.
	 */
	public boolean isIncludeHeaders() {
		return this.includeHeaders;
	}

	/**
	 * Specifies whether the signed part keeps its content type header.
	 *
	 * @param newValue True by default.
	 */
	public void setIncludeHeaders(boolean newValue) {
		this.includeHeaders = newValue;
	}

	/**
	 * Prepend the original Content-Type header to the encrypted text or not.
	 * @return the prependEncryptHeader
	 */
	public boolean isPrependEncryptHeader() {
		return this.prependEncryptHeader;
	}

	/**
	 * Prepend the original Content-Type header to the encrypted text or not.
	 * @param prependEncryptHeader the prependEncryptHeader to set
	 */
	public void setPrependEncryptHeader(boolean prependEncryptHeader) {
		this.prependEncryptHeader = prependEncryptHeader;
	}

	/**
	 * Whether the output is armored.
	 * @return the armored
	 */
	public boolean isArmored() {
		return this.armored;
	}

	/**
	 * @param armored the armored to set
	 */
	public void setArmored(boolean armored) {
		this.armored = armored;
	}

	/**
	 * Select whether the Content-Type header is prepended to the signed text. Defaults to False.
	 * @return the prependSignHeader
	 */
	public boolean isPrependSignHeader() {
		return this.prependSignHeader;
	}

	/**
	 * Select whether the Content-Type header is prepended to the signed text. Defaults to False.
	 * @param prependSignHeader the prependSignHeader to set
	 */
	public void setPrependSignHeader(boolean prependSignHeader) {
		this.prependSignHeader = prependSignHeader;
	}

	/**
	 * Whether to include the message headers for the verify data or not.
	 * @return the prependVerifyHeader
	 */
	public boolean isPrependVerifyHeader() {
		return this.prependVerifyHeader;
	}

	/**
	 * Whether to include the message headers for the verify data or not.
	 * @param prependVerifyHeader the prependVerifyHeader to set
	 */
	public void setPrependVerifyHeader(boolean prependVerifyHeader) {
		this.prependVerifyHeader = prependVerifyHeader;
	}

	/**
	 * Whether we allow to process expired keys or not.
	 * @return the allowExpired
	 */
	public boolean isAllowExpired() {
		return this.allowExpired;
	}

	/**
	 * Whether we allow to process expired keys or not.
	 * @param allowExpired the allowExpired to set
	 */
	public void setAllowExpired(boolean allowExpired) {
		this.allowExpired = allowExpired;
	}

	/**
	 * Whether to allow to process revoked keys or not.
	 * @return the allowRevoked
	 */
	public boolean isAllowRevoked() {
		return this.allowRevoked;
	}

	/**
	 * Whether to allow to process revoked keys or not.
	 * @param allowRevoked the allowRevoked to set
	 */
	public void setAllowRevoked(boolean allowRevoked) {
		this.allowRevoked = allowRevoked;
	}

	/**
	 * Maps the names pgp-sha1 and pgp-md5 to sha1 and md5.
	 *
	 * @param name The name of the algorithm.
	 * @return The corrected name.
	 */
	private static String normalizeHashName(String name) {
		String check = name.toLowerCase();
		// Matching ignores case, and any other name is returned exactly as given.
		if (check.equals("pgp-sha1"))
			return "sha1";
		if (check.equals("pgp-md5"))
			return "md5";
		return name;
	}

	/**
	 * Encrypts the data, optionally as a PGP/MIME message.
	 *
	 * @param mode True to create a multipart/encrypted message.
	 * @param signData True if we have to sign the data as well.
	 */
	public void encryptMessage(boolean mode, boolean signData) throws ProviderException {
		// Create the header part.
		ByteBuilder bb = new ByteBuilder();
		// The content type header is prepended only in MIME mode, and only when
		// prependEncryptHeader is set.
		if (this.prependEncryptHeader && mode) {
			// Prepend the content-type header if we have to.
			bb.append(StringUtil.encodeString(this.contentType));
			bb.append(CRLF_BYTES);
		}
		bb.append(data);

		// Set the data to be encrypted.
		byte[] enc = this.encryptData(bb.toBytes(), signData);

		// Depending on the mode, we have to create the
		// new data.
		if (mode) {
			ContentSource mime = new ContentSource(null, this);
			mime.setWriteHeaders(false);
			mime.setQuoteBoundary(this.quoteBoundary);
			mime.setStripHeaders(this.stripHeaders);
			mime.getParts().addElement(new MimeBodyPart("Content-Type: application/pgp-encrypted",
					0, StringUtil.getBytes("Version: 1\r\n")));
			mime.getParts().addElement(new MimeBodyPart("Content-Type: application/octet-stream",
					0, enc));
			mime.encode();
			// The data.
			this.data = mime.getMessage();
			// The content Type.
			this.contentType = "Content-Type: multipart/encrypted; " +
					"protocol=\"application/pgp-encrypted\"; " +
					"boundary=" + (!this.quoteBoundary ? "\"" : "") +
					mime.getBoundary() +
					(!this.quoteBoundary ? "\"" : "");
		} else
			this.data = StringUtil.normalizeBytes(enc);
	}

	/**
	 * Sign the message.
	 *
	 * @param signData
	 *            True to create a multipart/signed message.
	 * @throws ProviderException
	 *             If there was a processing error.
	 */
	public void signMessage(boolean signData) throws ProviderException {
		// Create the header part.
		ByteBuilder bb = new ByteBuilder();
		// The signature covers the optional header plus the data. A verifier must rebuild the same
		// bytes, which prependVerifyHeader does.
		if (this.prependSignHeader && signData) {
			// Prepend the content-type header if we have to.
			bb.append(StringUtil.encodeString(this.contentType));
			bb.append(CRLF_BYTES);
		}
		bb.append(this.data);

		// Compute the signature.
		byte[] sig = this.signData(bb.toBytes());

		// Depending on the mode, we have to create the
		// new data.
		if (signData) {
			ContentSource mime = new ContentSource(null, this);
			mime.setWriteHeaders(false);
			mime.setQuoteBoundary(this.quoteBoundary);
			mime.setStripHeaders(this.stripHeaders);
			// Generate the correct entry.
			if (this.includeHeaders)
				mime.getParts().addElement(new MimeBodyPart(this.contentType,
						0, this.data));
			else {
				MimeBodyPart part = new MimeBodyPart("",
						-1, this.data);
				// The part is written without headers.
				part.setHeadersFromString("");
				mime.getParts().addElement(part);
			}
			mime.getParts().addElement(new MimeBodyPart("Content-Type: application/pgp-signature",
					0, sig));
			mime.encode();
			this.data = mime.getMessage();
			// The content type which is supposed to be used.
			this.contentType = "Content-Type: multipart/signed; " +
					"protocol=\"application/pgp-signature\"; " +
					"micalg=" + this.hashAlgorithm + "; " +
					"boundary=" + (!this.quoteBoundary ? "\"" : "") +
					mime.getBoundary() +
					(!this.quoteBoundary ? "\"" : "") +
					"\r\n";
		} else
			// Generate the raw data.
			this.data = StringUtil.normalizeBytes(sig);
	}

	/**
	 * Verifies the signed data.
	 * 
	 * @return True if verification was successful.
	 */
	public boolean verifySignedData() throws ProviderException {
		byte[] detachedSig = null;
		byte[] plainData = null;
		try {
			// Create a new mime object.
			ContentSource mime = new ContentSource(null, this);
			// Set the headers.
			mime.setQuoteBoundary(this.quoteBoundary);
			// Parts give their bodies (ContentSource's default): the signed text and the armored signature.
			// First check whether this is the signed pgp
			// data or not,
			if (this.contentType.toLowerCase().indexOf("application/pgp-signature") == -1)
				throw new ProviderException(0, "Data is not PGP signed data.");
			// Set the data.
			mime.setContentType(this.contentType);
			mime.setMessage(this.data);
			// Load the data.
			mime.decode();
			// Now we have to remove the plain part and use
			// it for verification.
			this.data = mime.getPart(0).getData();
			this.contentType = mime.getPart(0).getHeaderString();
			// The detached signature.
			detachedSig = mime.getPart(1).getData();

			// Check whether we have the correct content type.
			if (mime.getPart(1).getContentType().toLowerCase().indexOf("application/pgp-signature") == -1)
				throw new ProviderException(
						0,
						"Unable to find PGP signature.");
			// Now we have to set the data.
			ByteBuilder bb = new ByteBuilder();
			if (this.prependVerifyHeader) {
				bb.append(StringUtil.encodeString(this.contentType));
				bb.append(CRLF_BYTES);
			}
			bb.append(this.data);
			plainData = bb.toBytes();
		} catch (Throwable t) {
			// Errors raised through reflection are unwrapped to their cause before they are
			// reported under code 665.
			while (t instanceof InvocationTargetException)
				t = t.getCause();
			String msg = "Unable to verify signature: "
					+ ProviderException.describe(t);
			throw new ProviderException(t, 665, msg);
		}
		// Verify the signature with the stream.
		return this.verifyDetachedSignature(detachedSig, plainData);
	}

	/**
	 * Configures the PgpMessageProcessor which is used for this data object.
	 * 
	 * @param engine
	 *            The engine which is supposed to be used.
	 */
	private void configureEngine(PgpMessageProcessor engine) throws Exception {
		// Reset the engine.
		engine.reset();

		// Set to auto select.
		engine.getConfigValueByName(
				"AutoSelectDSASignatureHashAlgorithm=true");
		engine.setLogLevel(this.iterationCount);

		// Check whether we have a recipient key.
		PgpKey2 recipient = null, signer = null;
		// Without raw key bytes, both keys are looked up by recipientId. With raw key bytes, both
		// are built from the recipient and signer key bytes.
		if (null == this.recipientKey || this.recipientKey.length <= 0) {
			recipient = new PgpKey2(this.recipientId);
			signer = new PgpKey2(this.recipientId);
		} else {
			recipient = new PgpKey2(this.recipientKey, this.signerKey, "*");
			signer = new PgpKey2(this.recipientKey, this.signerKey, "*");
		}
		
		// Add the user ids to the signer keys.
		recipient.setComment(this.recipientEmail);
		// The signing list holds the recipient object with signerId selected. The encryption and
		// verification lists share the signer object with signerEmail selected.
		recipient.selectUserId(this.signerId);
		engine.getSigningKeys().add(recipient);

		// Add the signer id.
		signer.selectUserId(this.signerEmail);
		engine.getEncryptionKeys().add(signer);
		engine.getVerificationKeys().add(signer);

		// Set the output to armored.
		engine.setArmored(true);
		// The engine option for old packet types follows allowExpired, and forcing v3 signatures
		// follows allowRevoked.
		engine.setAllowOldPacketType(this.allowExpired);
		engine.setForceV3Signature(this.allowRevoked);

		// Set all algorithm settings we have to (if necessary at all)
		if (!StringUtil.isEmpty(this.recipientFingerprint))
			engine.setCompressionAlgorithm(this.recipientFingerprint);
		if (!StringUtil.isEmpty(this.keyFingerprint))
			engine.setEncryptionAlgorithm(this.keyFingerprint);
		if (!StringUtil.isEmpty(this.hashAlgorithm))
			engine.setHashAlgorithm(PgpProvider.normalizeHashName(this.hashAlgorithm));
		// A set dsaHashAlgorithm overrides the auto-select config that was set first.
		if (!StringUtil.isEmpty(this.dsaHashAlgorithm))
			engine.getConfigValueByName(
					"AutoSelectDSASignatureHashAlgorithm=" +
							this.dsaHashAlgorithm);
	}

	/**
	 * Encrypts specified data.
	 * 
	 * @param data
	 *            The data.
	 * @param signData
	 *            True if we have to sign the data.
	 * @throws ProviderException
	 *             If there was an error.
	 */
	private byte[] encryptData(byte[] data, boolean signData)
			throws ProviderException {
		try {
			// Create the pgp engine.
			PgpMessageProcessor engine = new PgpMessageProcessor(this, this.syncObject);
			this.configureEngine(engine);

			// Add the data.
			engine.setInputMessage(data);
			if (signData)
				engine.encryptAndSign();
			else
				engine.encrypt();
			return engine.getOutputMessage();
		} catch (Throwable t) {
			String msg = "Failure to " + (signData ? "sign and encrypt" : "encrypt") + " message: "
					+ ProviderException.describe(t);
			throw new ProviderException(t, 665, msg);
		}
	}

	/**
	 * Signs the data that was supplied by the user.
	 * 
	 * @param data
	 *            The data to sign.
	 * @throws ProviderException
	 *             If there was an error.
	 */
	private byte[] signData(byte[] data)
			throws ProviderException {
		try {
			// Sign the data.
			PgpMessageProcessor engine = new PgpMessageProcessor(this, this.syncObject);
			this.configureEngine(engine);

			// Now sign the message and get the signature only.
			engine.setInputMessage(data);
			engine.setDetachedSignature(true);
			engine.sign();
			return engine.getOutputMessage();
		} catch (Throwable t) {
			String msg = "Unable to compute signature: "
					+ ProviderException.describe(t);
			throw new ProviderException(t, 665, msg);
		}
	}

	/**
	 * Verify the signature.
	 * 
	 * @param signatureData
	 *            The signature data.
	 * @param plainData
	 *            The data which is supposed to be verified.
	 * @return True if everything can be verified.
	 */
	private boolean verifyDetachedSignature(byte[] signatureData, byte[] plainData)
			throws ProviderException {
		try {
			// Configure the engine.
			this.configureEngine(this.engine);

			// Now process.
			this.engine.getConfigValueByName("DetachedSignatureData=" + StringUtil.bytesToString(StringUtil.encode(
					8, signatureData)));
			engine.setDetachedSignature(true);
			engine.setInputMessage(plainData);
			engine.verify();

			// Success.
			return true;
		} catch (Throwable t) {
			String msg = "Unable to decrypt: " + ProviderException.describe(t);
			throw new ProviderException(t, 665, msg);
		}
	}

	@Override
	public void onMessage(String endpoint, String refId, String s, String[] as) {
		if (null != this.delegate) {
			this.delegate.onMessage(endpoint, refId, s, as);
		}
	}

	@Override
	public void onEvent(String endpoint, String refId, String refEntry) {
		// Use the reported user id for the signing key if no signer id was set.
		if (StringUtil.isEmpty(this.signerId) && this.engine.getSigningKeys().size() > 0) {
			((PgpKey2) this.engine.getSigningKeys().get(0)).selectUserId(endpoint);
		}

		// Relay to the callback.
		if (null != this.delegate) {
			this.delegate.onEvent(endpoint, refId, refEntry);
		}
	}

	@Override
	public void onDetail(String endpoint, String refId, String s, String s1) {
		// Use the reported user id for the verification key if no signer email was set.
		if (StringUtil.isEmpty(this.signerEmail) && this.engine.getVerificationKeys().size() > 0) {
			((PgpKey2) this.engine.getVerificationKeys().get(0)).selectUserId(endpoint);
		}

		// fire event.
		if (null != this.delegate) {
			this.delegate.onDetail(endpoint, refId, s, s1);
		}
	}

	@Override
	public void onCount(String endpoint, String refId, int count) {
		if (null != this.delegate) {
			this.delegate.onCount(endpoint, refId, count);
		}
	}

	@Override
	public void onWarning(String msg) {
		if (null != this.delegate) {
			this.delegate.onWarning(msg);
		}
	}

	@Override
	public void onFrame(long processed, int secs, int bytesPerSec, boolean[] isOverall) {
		if (null != this.delegate) {
			this.delegate.onFrame(processed, secs, bytesPerSec, isOverall);
		}
	}
}
