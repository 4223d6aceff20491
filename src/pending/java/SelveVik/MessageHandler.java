package SelveVik;

import java.util.Vector;

/**
 * Class to encapsulate a message securely exchanged between two parties.
 * Often that is referred to as a message handler (MSH).
 */
public class MessageHandler extends BaseConnection2 {
	private int state;
	private int level;
	private int httpStatusCode;
	private TransferBuffer transferBuffer;
	private byte[] messageDigest;
	private MessageListener listener;
	private MessageSettings settings;
	private boolean normalizeCrlf;
	private int expectedVersion;
	private String responseToFile;
	private boolean closed;

	/**
	 * Instantiate the MessageHandler with an optional MessageListener and the calling context.
	 */
	public MessageHandler(Object listener, Object caller) {
		// The caller context goes to the base connection first, and the same caller is then handed
		// to MessageSettings below.
		super(caller);

		this.state = 0;
		this.level = 1;
		this.httpStatusCode = 200;
		this.transferBuffer = null;
		this.messageDigest = EMPTY_BYTES;
		this.listener = null;
		this.settings = null;
		this.normalizeCrlf = false;
		this.expectedVersion = 0;
		this.responseToFile = "";
		this.closed = false;
		// The transfer buffer and settings are created here, after the null defaults above. Every
		// setter and property therefore has a live object to delegate to from construction on.
		this.transferBuffer = new TransferBuffer();
		this.settings = new MessageSettings(caller);

		// The listener is accepted as Object. It is kept only when it implements MessageListener;
		// any other value, including null, leaves it null and log notifications are dropped.
		if (listener instanceof MessageListener)
			this.listener = ((MessageListener)listener);
	}

	/************** SETTERS */

	/**
	 * Get the signature algorithm.
	 */
	public String getSignatureAlgorithm() {
		// The stored algorithm code from the settings is converted back to a name for display.
		return StringUtil4.toName(settings.getSignatureAlgorithmCode());
	}

	/**
 	 * A unique identifier for the message being sent.
	 */
	public void setContentId(String contentId) throws ProtocolException {
		settings.setContentId(contentId);
	}

	/**
	 * The MIME type for the contents of the message.
	 */
	public void setContentType(String contentType) throws ProtocolException {
		settings.setContentType(contentType);
	}

	/**
	 * The algorithm to use to sign a message.
	 */
	public void setSignatureAlgorithm(String algorithm) throws ProtocolException {
		settings.setSignatureAlgorithm(algorithm);
	}

	/**
	 * The algorithm to use to encrypt a message.
	 */
	public void setEncryptionAlgorithm(String algorithm) throws ProtocolException {
		settings.setEncryptionAlgorithm(algorithm);
	}

	/**
	 * The algorithm to use to compress a message for transport (optional).
	 */
	public void setCompressionAlgorithm(String algorithm) throws ProtocolException {
		settings.setCompressionAlgorithm(algorithm);
	}

	/**
	 * The algorithm to use to create a digest (checksum) before signing the message.
	 */
	public void setDigestAlgorithm(String algorithm) throws ProtocolException {
		settings.setDigestAlgorithm(algorithm);
	}

	/**
	 * A private partner id for the party sending the message.
	 */
	public void setFromPartnerId(String senderPrivateId) throws ProtocolException {
		settings.setFromPartnerId(senderPrivateId);
	}

	/**
	 * A private partner id for the intended recipient of the message.
	 */
	public void setToPartnerId(String recipientPrivateId) throws ProtocolException {
		settings.setToPartnerId(recipientPrivateId);
	}

	/**
	 * The sender AS2 id.
	 */
	public void setAs2From(String senderAs2Id) throws ProtocolException {
		settings.setAs2From(senderAs2Id);
	}

	/**
	 * The recipient AS2 id.
	 */
	public void setAs2To(String recipientAs2Id) throws ProtocolException {
		settings.setAs2To(recipientAs2Id);
	}

	/**
	 * AS2 message subject.
	 */
	public void setSubject(String subject) throws ProtocolException {
		settings.setSubject(subject);
	}

	/**
	 * The AS2 message identification (outgoing).
	 */
	public void setMessageId(String messageId) throws ProtocolException {
		settings.setMessageId(messageId);
	}

	/**
	 * Like the other setters, this one only forwards to MessageSettings, which may reject the
	 * value with a ProtocolException.
	 */
	public void setRequestReceipt(boolean requestReceipt) throws ProtocolException {
		settings.setRequestReceipt(requestReceipt);
	}

	/**
	 * An optional human-readable text string associated with the message.
	 */
	public void setMessageText(String messageText) throws ProtocolException {
		settings.setMessageText(messageText);
	}

	/**
	 * The MDN 'disposition notification' or type to request for this outgoing AS2 message.
	 */
	public void setDispositionType(String dispositionType) throws ProtocolException {
		settings.setDispositionType(dispositionType);
	}

	/**
	 * Forwards to the settings. Any ProtocolException it raises reaches the caller unchanged.
	 */
	public void setSignedReceipt(boolean signedReceipt) throws ProtocolException {
		settings.setSignedReceipt(signedReceipt);
	}

	public void setFromPartnerClassificationCode(String classificationCode) throws ProtocolException {
		settings.setFromPartnerClassificationCode(classificationCode);
	}

	public void setToPartnerClassificationCode(String classificationCode) throws ProtocolException {
		settings.setToPartnerClassificationCode(classificationCode);
	}

	public void setTransactionCode(String transactionCode) throws ProtocolException {
		settings.setTransactionCode(transactionCode);
	}

	public void setTransactionId(String transactionId) throws ProtocolException {
		settings.setTransactionId(transactionId);
	}

	public void setExpectedVersion(String expectedVersion) throws ProtocolException {
		settings.setExpectedVersion(expectedVersion);
	}

	public void setAllowDifferentContentType(String allowDifferentContentTypes) throws ProtocolException {
		settings.setAllowDifferentContentType(allowDifferentContentTypes);
	}

	public void setRequireSignature(String requireSignature) throws ProtocolException {
		settings.setRequireSignature(requireSignature);
	}

	public void setAsyncReceipt(boolean asyncReceipt) throws ProtocolException {
		settings.setAsyncReceipt(asyncReceipt);
	}

	public void setServiceHeader(String serviceHeader) throws ProtocolException {
		settings.setServiceHeader(serviceHeader);
	}

	public void setServiceName(String serviceName) throws ProtocolException {
		settings.setServiceName(serviceName);
	}

	public void setServiceVersion(String serviceVersion) throws ProtocolException {
		settings.setServiceVersion(serviceVersion);
	}

	public void setServiceCode(String serviceCode) throws ProtocolException {
		settings.setServiceCode(serviceCode);
	}

	public void setServiceLabel(String serviceLabel) throws ProtocolException {
		settings.setServiceLabel(serviceLabel);
	}

	public void setServiceDescription(String serviceDescription) throws ProtocolException {
		settings.setServiceDescription(serviceDescription);
	}

	/**
	 * The timeout is stored in the settings and not applied to this object directly.
	 */
	public void setTimeout(int timeout) throws ProtocolException {
		settings.setTimeout(timeout);
	}

	public void setServiceSuffix(String serviceSuffix) throws ProtocolException {
		settings.setServiceSuffix(serviceSuffix);
	}

	public void setServicePrefix(String servicePrefix) throws ProtocolException {
		settings.setServicePrefix(servicePrefix);
	}

	public void setServiceGroup(String serviceGroup) throws ProtocolException {
		settings.setServiceGroup(serviceGroup);
	}

	public void setServiceType(String serviceType) throws ProtocolException {
		settings.setServiceType(serviceType);
	}

	public void setServiceEnabled(boolean serviceEnabled) throws ProtocolException {
		settings.setServiceEnabled(serviceEnabled);
	}

	public void setRequireEncryption(boolean requireEncryption) throws ProtocolException {
		settings.setRequireEncryption(requireEncryption);
	}

	public void setServiceOwner(String serviceOwner) throws ProtocolException {
		settings.setServiceOwner(serviceOwner);
	}

	public void setServiceContact(String serviceContact) throws ProtocolException {
		settings.setServiceContact(serviceContact);
	}

	public void setServiceNote(String serviceNote) throws ProtocolException {
		settings.setServiceNote(serviceNote);
	}

	/**
	 * A string byte buffer to transfer.
	 */
	public void isCrLfClean(byte[] transferData) {
		// The given bytes become the body of the transfer buffer. TransferredData then reads this
		// body back through the property interface.
		this.transferBuffer.setBody(transferData);
	}

	/**
	 * A list of headers to include in the outgoing AS2 message.
	 */
	public void addHeaders(Vector headers) {
		// The whole vector is handed to the transfer buffer as its header parameters.
		// TransferredHeaders reads the same parameters back via toString().
		this.transferBuffer.setParams(headers);
	}

	/**
	 * A single header to add.
	 */
	public void addHeader(String header) {
		// A single header is wrapped in a fresh vector via HeaderBlock. It then goes through the
		// same path as addHeaders, so both calls behave the same way.
		Vector v = new Vector();
		HeaderBlock.add(v, header);
		addHeaders(v);
	}

	/******************* BASECONNECTION */

	/**
	 * Gets or sets a configuration property by name.
	 * Returns the current value for a bare read, otherwise an empty string.
	 */
	@Override
	protected String getConfigValue(PropertyAccessor ca) throws ProtocolException {
		// Dispatches on the property name. A bare access reads and returns the current value. Any
		// other access writes the value and falls through to the empty-string return at the end.
		if (ca.matchesName("AttachmentOutputPath")) {
			// The attachment output path is stored in the settings and read back unchanged.
			if (ca.isBare()) return this.settings.getAttachmentOutputPath(); else this.settings.setAttachmentOutputPath(ca.getValue());
		} else if (ca.matchesName("MessageDigest") && ca.isBare()) return StringUtil2.bytesToString(this.messageDigest);
		else if (ca.matchesName("SignatureAlgorithm")) {
			if (ca.isBare()) return getSignatureAlgorithm(); else this.settings.configureSignatureAlgorithm(ca.getValue());
		} else if (ca.matchesName("NormalizeCRLF")) {
			// normalizeCrlf is kept on this object, not in the settings, and defaults to false.
			if (ca.isBare()) return this.normalizeCrlf + ""; else this.normalizeCrlf = ca.getBoolean();
		} else if (ca.matchesName("ContentIdWithBrackets")) {
			if (ca.isBare()) return this.settings.isContentIdWithBrackets() + ""; else this.settings.setContentIdWithBrackets(ca.getBoolean());
		} else if (ca.matchesName("IncludePrologueAndDTD")) {
			if (ca.isBare()) return this.settings.isIncludePrologueAndDTD() + ""; else this.settings.setIncludePrologueAndDTD(ca.getBoolean());
		} else if (ca.matchesName("TransferredHeaders")) {
			// TransferredHeaders and TransferredData can only be read here. A write with either
			// name matches the branch, changes nothing, and returns an empty string.
			if (ca.isBare()) return this.transferBuffer.getParams().toString();
		} else if (ca.matchesName("TransferredData")) {
			if (ca.isBare()) return StringUtil2.bytesToString(this.transferBuffer.getBody());
		} else if (ca.matchesName("HTTPStatusCode")) {
			// HTTPStatusCode starts at 200 and can be overwritten through this property. The value
			// comes from ca.getInt().
			if (ca.isBare()) return this.httpStatusCode + ""; else this.httpStatusCode = ca.getInt();
		} else if (ca.matchesName("GlobalProcessCode")) {
			if (ca.isBare()) return this.settings.getGlobalProcessCode(); else this.settings.setGlobalProcessCode(ca.getValue());
		} else if (ca.matchesName("FromPartnerClassificationCode")) {
			if (ca.isBare()) return this.settings.getFromPartnerClassificationCode(); else this.settings.configureFromPartnerClassificationCode(ca.getValue());
		} else if (ca.matchesName("ToPartnerClassificationCode")) {
			if (ca.isBare()) return this.settings.getToPartnerClassificationCode(); else this.settings.configureToPartnerClassificationCode(ca.getValue());
		} else if (ca.matchesName("TransactionCode")) {
			if (ca.isBare()) return this.settings.getTransactionCode(); else this.settings.configureTransactionCode(ca.getValue());
		} else if (ca.matchesName("TransactionId")) {
			if (ca.isBare()) return this.settings.getTransactionId(); else this.settings.configureTransactionId(ca.getValue());
		} else if (ca.matchesName("ExpectedVersion")) {
			// expectedVersion set here is an int kept on this object. setExpectedVersion(String)
			// stores its value in the settings instead, so the two are separate values.
			if (ca.isBare()) return this.expectedVersion + ""; else this.expectedVersion = ca.getInt();
		} else if (ca.matchesName("AllowDifferentContentType")) {
			if (ca.isBare()) return this.settings.isAllowDifferentContentType() + ""; else this.settings.configureAllowDifferentContentType(ca.getBoolean());
		} else if (ca.matchesName("RequireEncryption")) {
			if (ca.isBare()) return this.settings.isRequireEncryption() + ""; else this.settings.configureRequireEncryption(ca.getBoolean());
		} else if (ca.matchesName("RequireSignature")) {
			if (ca.isBare()) return this.settings.isRequireSignature() + ""; else this.settings.configureRequireSignature(ca.getBoolean());
		} else if (ca.matchesName("responseToFile")) {
			// responseToFile starts as an empty string. A read of a value never set therefore
			// returns an empty string.
			if (ca.isBare()) return this.responseToFile + ""; else this.responseToFile = ca.getValueString();
		} else if (ca.matchesName("ParsedServiceHeader")) {
			// ParsedServiceHeader can also only be read here. A write returns an empty string
			// without touching the settings.
			if (ca.isBare()) return this.settings.getParsedServiceHeader() + ""; else return "";
		} else if (ca.matchesName("AttachmentFilename") && ca.isBare()) {
			// The attachment is looked up by the accessor's index and cast to Attachment; a null
			// entry yields an empty string rather than a null return.
			Attachment att = (Attachment)this.settings.getAttachments().get(ca.getIndex());
			if (att == null) return ""; else return (att.getBasePath());
		} else return super.getConfigValue(ca); // must be at end; there are more attribs than the parent
		// Reached after any write, and after a read-only name is given a value. Callers therefore
		// always get an empty string back from a write.
		return "";
	}

	// send the onMessage() log notification
	@Override
	public void logMessage(int severity, String msg) {
		// Log output goes only to the listener. With no MessageListener given at construction,
		// messages are silently discarded.
		if (this.listener != null) this.listener.onMessage(severity, msg);
	}

}
