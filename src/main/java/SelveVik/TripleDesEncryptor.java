/*
 * Builds a MessageHandler with itself as message listener. While the handler's initializing flag
 * is set, it clears the identity, certificate, attachment and service settings to empty strings,
 * false or an empty array, with encryption type 0. decrypt reads a named configuration value from
 * the handler and rethrows provider failures unchecked.
 */
package SelveVik;

/**
 * Wraps a MessageHandler and forwards its status messages to an optional TripleDesEncryptorListener. The S/MIME
 * cipher is preset to "3DES".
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

	public TripleDesEncryptor(final TripleDesEncryptorListener aListener,
			final Object aToken) {
		engine = null;
		listener = null;
		listener = aListener;

		try {
			// When no token is given, the encryptor itself is passed as the second argument.
			engine = new MessageHandler(this, (aToken == null) ? this : aToken);
			// A ProviderException from any call in this block skips the calls after it and is
			// ignored.
			this.engine.initializing = true;
			this.engine.onStatus(false);
			this.engine.setActionCode("");
			this.engine.setAuthorizationRequired(false);
			this.engine.setBusinessActivity("");
			this.engine.setCertPassword("");
			this.engine.setCertStore("");
			this.engine.setCertSubject("");
			this.engine.setEncryptingAlgorithm("3DES");
			this.engine.setEncryptionCert("");
			this.engine.setEncryptionCertSubject("");
			this.engine.setEncryptionType(0);
			this.engine.setFromRole("");
			this.engine.setFromService("");
			this.engine.setGlobalUsageCode("");
			this.engine.setInReplyToActionCode("");
			this.engine.setInReplyToTrackingId("");
			this.engine.setKnownInitiatingPartnerId("");
			this.engine.setReceiverId("");
			this.engine.setReceiverLocation("");
			this.engine.setSenderId("");
			this.engine.setSenderLocation("");
			this.engine.setTrackingId("");
			this.engine.setNonRepudiationRequired(false);
			this.engine.setPayloadBindingId("");
			this.engine.setPipCode("");
			this.engine.setPipInstanceId("");
			this.engine.setPipVersion("");
			this.engine.setAttachmentFile("");
			this.engine.setAttachmentContentType("");
			this.engine.setAttachmentDescription("");
			this.engine.setNonRepudiationOfReceiptRequired(false);
			this.engine.setTransferredData(new byte[0]);
			this.engine.addHeader("");
			this.engine.setUseOaep(false);
			this.engine.setMessageDateTime("");
			this.engine.setAttachmentContentId("");
			this.engine.setServiceContentFile("");
			this.engine.setSecureTransportRequired(false);
			this.engine.setServiceContent("");
			this.engine.setSignatureAlgorithm("");
			this.engine.setStandardName("");
			this.engine.setStandardVersion("");
			this.engine.setToRole("");
		} catch (ProviderException ex) {
		}

		// Ends the initialization phase even after a ProviderException was ignored above.
		engine.initializing = false;
	}

	public String decrypt(final String aKey) {
		try {
			return engine.getConfigValueByName(aKey);
		} catch (ProviderException ex) {
			// Wraps the checked ProviderException, so callers need not declare it.
			throw new ErrorCodeException(ex);
		}
	}

	@Override
	public void onMessage(final int code, final String message) {
		if (listener != null) {
			// Status codes and text reach the listener's onEvent; with no listener they are
			// dropped.
			listener.onEvent(code, message);
		}
	}
}
