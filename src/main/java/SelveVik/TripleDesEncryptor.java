package SelveVik;

/**
 * Wraps a MessageHandler and forwards its status messages to an optional TripleDesEncryptorListener. Content
 * type is preset to "3DES".
 */
public class TripleDesEncryptor implements MessageListener {
	private MessageHandler engine;
	private TripleDesEncryptorListener listener;

	public TripleDesEncryptor() {
		this(null);
	}

	public TripleDesEncryptor(final TripleDesEncryptorListener aListener) {
		this(aListener, null);
	}

	/**
	 * When aToken is null the encryptor itself is passed as the token. A ProviderException during
	 * setup is swallowed, so the object is still built with whatever settings were applied before
	 * the failure.
	 */
	public TripleDesEncryptor(final TripleDesEncryptorListener aListener,
			final Object aToken) {
		engine = null;
		listener = null;
		listener = aListener;

		try {
			engine = new MessageHandler(this, (aToken == null) ? this : aToken);
			// The initializing flag is held true for the whole block of setter calls and cleared
			// afterwards.
			this.engine.initializing = true;
			this.engine.onStatus(false);
			this.engine.setFromPartnerClassificationCode("");
			this.engine.setIncludePrologueAndDtd(false);
			this.engine.setToPartnerClassificationCode("");
			this.engine.setTransactionCode("");
			this.engine.setDispositionType("");
			this.engine.setDigestAlgorithm("");
			this.engine.setContentType("3DES");
			this.engine.setAllowDifferentContentType("");
			this.engine.setRequireSignature("");
			this.engine.isSimulable(0);
			this.engine.setFromPartnerId("");
			this.engine.setToPartnerId("");
			this.engine.setAs2From("");
			this.engine.setAs2To("");
			this.engine.setSubject("");
			this.engine.setMessageId("");
			this.engine.setServiceHeader("");
			this.engine.setServiceName("");
			this.engine.setServiceVersion("");
			this.engine.setServiceCode("");
			this.engine.setServiceOwner("");
			this.engine.setRequireCompression(false);
			this.engine.setServiceContact("");
			this.engine.setServiceSuffix("");
			this.engine.setServiceNote("");
			this.engine.setServicePrefix("");
			this.engine.setServiceGroup("");
			this.engine.setServiceType("");
			this.engine.setSignatureAlgorithm("");
			this.engine.setNormalizeCrlf(false);
			this.engine.isCrLfClean(new byte[0]);
			this.engine.addHeader("");
			this.engine.setContentIdWithBrackets(false);
			this.engine.setContentId("");
			this.engine.setMessageText("");
			this.engine.setTransactionId("");
			this.engine.setRequireEncryption(false);
			this.engine.setExpectedVersion("");
			this.engine.setEncryptionAlgorithm("");
			this.engine.setCompressionAlgorithm("");
			this.engine.setServiceLabel("");
			this.engine.setServiceDescription("");
		} catch (ProviderException ex) {
		}

		// This runs after the try block. If the MessageHandler constructor itself threw, engine is
		// still null here and this line raises a NullPointerException.
		engine.initializing = false;
	}

	/**
	 * Looks the name up through getConfigValueByName and rethrows a ProviderException as an
	 * unchecked ErrorCodeException.
	 */
	public String decrypt(final String aKey) {
		try {
			return engine.getConfigValueByName(aKey);
		} catch (ProviderException ex) {
			throw new ErrorCodeException(ex);
		}
	}

	@Override
	public void onMessage(final int code, final String message) {
		if (listener != null) {
			listener.onEvent(code, message);
		}
	}
}
