package SelveVik;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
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
	private RosettaNetMessage settings;
	private boolean normalizeCrlf;
	private int expectedVersion;
	private String responseToFile;
	private boolean closed;
	// true once the transferred message is parsed; cleared when its data or headers change
	private boolean received;

	/**
	 * Instantiate the MessageHandler with an optional MessageListener and the calling context.
	 */
	public MessageHandler(Object listener, Object caller) {
		// The caller context goes to the base connection first, and the same caller is then handed
		// to the RNIF settings (RosettaNetMessage) below.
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
		this.received = false;
		// The transfer buffer and settings are created here, after the null defaults above. Every
		// setter and property therefore has a live object to delegate to from construction on.
		this.transferBuffer = new TransferBuffer();
		this.settings = new RosettaNetMessage(caller);

		// The listener is accepted as Object. It is kept only when it implements MessageListener;
		// any other value, including null, leaves it null and log notifications are dropped.
		if (listener instanceof MessageListener)
			this.listener = ((MessageListener)listener);
	}

	/************** SETTERS */

	// The setters set the fields of the RNIF settings (RosettaNetMessage) they are named after.

	/**
	 * Get the signature algorithm.
	 */
	public String getSignatureAlgorithm() {
		return settings.getSignatureAlgorithm();
	}

	/**
	 * The message date and time (messageDateTime/DateTimeStamp).
	 */
	public void setMessageDateTime(String value) throws ProtocolException {
		settings.setMessageDateTime(value);
	}

	/**
	 * The S/MIME content cipher.
	 */
	public void setEncryptingAlgorithm(String value) throws ProtocolException {
		settings.setEncryptingAlgorithm(value);
	}

	/**
	 * The Manifest description of the attachment.
	 */
	public void setAttachmentDescription(String value) throws ProtocolException {
		settings.setAttachmentDescription(value);
	}

	/**
	 * The digest for the signature and MessageDigest.
	 */
	public void setSignatureAlgorithm(String value) throws ProtocolException {
		settings.setSignatureAlgorithm(value);
	}

	/**
	 * The preamble standardName (GlobalAdministeringAuthorityCode).
	 */
	public void setStandardName(String value) throws ProtocolException {
		settings.setStandardName(value);
	}

	/**
	 * The subject of this side's certificate.
	 */
	public void setCertSubject(String value) throws ProtocolException {
		settings.setCertSubject(value);
	}

	/**
	 * fromRole/GlobalPartnerRoleClassificationCode.
	 */
	public void setFromRole(String value) throws ProtocolException {
		settings.setFromRole(value);
	}

	/**
	 * fromService/GlobalBusinessServiceCode.
	 */
	public void setFromService(String value) throws ProtocolException {
		settings.setFromService(value);
	}

	/**
	 * ProcessControl/GlobalUsageCode.
	 */
	public void setGlobalUsageCode(String value) throws ProtocolException {
		settings.setGlobalUsageCode(value);
	}

	/**
	 * The action code of the message answered (inReplyTo).
	 */
	public void setInReplyToActionCode(String value) throws ProtocolException {
		settings.setInReplyToActionCode(value);
	}

	/**
	 * The tracking id of the message answered (inReplyTo).
	 */
	public void setInReplyToTrackingId(String value) throws ProtocolException {
		settings.setInReplyToTrackingId(value);
	}

	/**
	 * KnownInitiatingPartner/PartnerIdentification/GlobalBusinessIdentifier.
	 */
	public void setKnownInitiatingPartnerId(String value) throws ProtocolException {
		settings.setKnownInitiatingPartnerId(value);
	}

	/**
	 * The Content-ID of the attachment.
	 */
	public void setAttachmentContentId(String value) throws ProtocolException {
		settings.setAttachmentContentId(value);
	}

	/**
	 * The file (PFX) of this side's certificate.
	 */
	public void setCertStore(String value) throws ProtocolException {
		settings.setCertStore(value);
	}

	public void setActionCode(String value) throws ProtocolException {
		settings.setActionCode(value);
	}

	public void setBusinessActivity(String value) throws ProtocolException {
		settings.setBusinessActivity(value);
	}

	public void setCertPassword(String value) throws ProtocolException {
		settings.setCertPassword(value);
	}

	public void setServiceContentFile(String value) throws ProtocolException {
		settings.setServiceContentFile(value);
	}

	public void setServiceContent(String value) throws ProtocolException {
		settings.setServiceContent(value);
	}

	public void setEncryptionCert(String value) throws ProtocolException {
		settings.setEncryptionCert(value);
	}

	public void setEncryptionCertSubject(String value) throws ProtocolException {
		settings.setEncryptionCertSubject(value);
	}

	public void setReceiverId(String value) throws ProtocolException {
		settings.setReceiverId(value);
	}

	public void setReceiverLocation(String value) throws ProtocolException {
		settings.setReceiverLocation(value);
	}

	public void setSenderId(String value) throws ProtocolException {
		settings.setSenderId(value);
	}

	public void setSenderLocation(String value) throws ProtocolException {
		settings.setSenderLocation(value);
	}

	public void setStandardVersion(String value) throws ProtocolException {
		settings.setStandardVersion(value);
	}

	public void setToRole(String value) throws ProtocolException {
		settings.setToRole(value);
	}

	/**
	 * The RNIF settings hold no timeout: it is the component's own.
	 */
	public void setTimeout(int timeout) throws ProtocolException {
		super.setTimeout(timeout);
	}

	public void setPipCode(String value) throws ProtocolException {
		settings.setPipCode(value);
	}

	public void setPipVersion(String value) throws ProtocolException {
		settings.setPipVersion(value);
	}

	public void setAttachmentFile(String value) throws ProtocolException {
		settings.setAttachmentFile(value);
	}

	public void setAttachmentContentType(String value) throws ProtocolException {
		settings.setAttachmentContentType(value);
	}

	public void setSecureTransportRequired(boolean value) throws ProtocolException {
		settings.setSecureTransportRequired(value);
	}

	public void setTrackingId(String value) throws ProtocolException {
		settings.setTrackingId(value);
	}

	public void setPayloadBindingId(String value) throws ProtocolException {
		settings.setPayloadBindingId(value);
	}

	public void setPipInstanceId(String value) throws ProtocolException {
		settings.setPipInstanceId(value);
	}

	// The other setters the wrapper gives defaults; their RNIF fields are in RosettaNetMessage.
	public void setAuthorizationRequired(boolean value) throws ProtocolException { settings.setAuthorizationRequired(value); }
	public void setEncryptionType(int encryptionType) throws ProtocolException { settings.setEncryptionType(encryptionType); }
	public void setNonRepudiationRequired(boolean value) throws ProtocolException { settings.setNonRepudiationRequired(value); }
	public void setNonRepudiationOfReceiptRequired(boolean value) throws ProtocolException { settings.setNonRepudiationOfReceiptRequired(value); }
	public void setUseOaep(boolean value) throws ProtocolException { settings.setUseOaep(value); }

	/**
	 * The body of the received message (TransferredData).
	 */
	public void setTransferredData(byte[] transferData) {
		// The given bytes become the body of the transfer buffer. TransferredData then reads this
		// body back through the property interface.
		this.transferBuffer.setBody(transferData);
		this.received = false;
	}

	/**
	 * The header lines of the received message (TransferredHeaders).
	 */
	public void addHeaders(Vector headers) {
		// The whole vector is handed to the transfer buffer as its header parameters.
		// TransferredHeaders reads the same parameters back via toString().
		this.transferBuffer.setParams(headers);
		this.received = false;
	}

	/**
	 * A single header to add.
	 */
	public void addHeader(String header) {
		// A single header is wrapped in a fresh vector via HeaderBlock. It then goes through the
		// same path as addHeaders, so both calls behave the same way.
		Vector v = new Vector();
		HeaderBlock.parse(v, header);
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
		} else if (ca.matchesName("MessageDigest") && ca.isBare()) {
			receive();
			return StringUtil2.bytesToString(this.messageDigest);
		}
		else if (ca.matchesName("SignatureAlgorithm")) {
			if (ca.isBare()) return getSignatureAlgorithm(); else this.settings.setSignatureAlgorithm(ca.getValue());
		} else if (ca.matchesName("NormalizeCRLF")) {
			// normalizeCrlf is kept on this object, not in the settings, and defaults to false.
			if (ca.isBare()) return this.normalizeCrlf + ""; else this.normalizeCrlf = ca.getBoolean();
		} else if (ca.matchesName("ContentIdWithBrackets")) {
			if (ca.isBare()) return this.settings.getContentIdWithBrackets() + ""; else this.settings.setContentIdWithBrackets(ca.getBoolean());
		} else if (ca.matchesName("IncludePrologueAndDTD")) {
			if (ca.isBare()) return this.settings.getIncludePrologueAndDTD() + ""; else this.settings.setIncludePrologueAndDTD(ca.getBoolean());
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
			if (ca.isBare()) return this.settings.getFromPartnerClassificationCode(); else this.settings.setFromPartnerClassificationCode(ca.getValue());
		} else if (ca.matchesName("ToPartnerClassificationCode")) {
			if (ca.isBare()) return this.settings.getToPartnerClassificationCode(); else this.settings.setToPartnerClassificationCode(ca.getValue());
		} else if (ca.matchesName("TransactionCode")) {
			if (ca.isBare()) return this.settings.getTransactionCode(); else this.settings.setTransactionCode(ca.getValue());
		} else if (ca.matchesName("TransactionId")) {
			if (ca.isBare()) return this.settings.getTransactionId(); else this.settings.setTransactionId(ca.getValue());
		} else if (ca.matchesName("ExpectedVersion")) {
			// expectedVersion set here is an int kept on this object.
			if (ca.isBare()) return this.expectedVersion + ""; else this.expectedVersion = ca.getInt();
		} else if (ca.matchesName("AllowDifferentContentType")) {
			if (ca.isBare()) return this.settings.getAllowDifferentContentType() + ""; else this.settings.setAllowDifferentContentType(ca.getBoolean());
		} else if (ca.matchesName("RequireEncryption")) {
			if (ca.isBare()) return this.settings.getRequireEncryption() + ""; else this.settings.setRequireEncryption(ca.getBoolean());
		} else if (ca.matchesName("RequireSignature")) {
			if (ca.isBare()) return this.settings.getRequireSignature() + ""; else this.settings.setRequireSignature(ca.getBoolean());
		} else if (ca.matchesName("responseToFile")) {
			// responseToFile starts as an empty string. A read of a value never set therefore
			// returns an empty string.
			if (ca.isBare()) return this.responseToFile + ""; else this.responseToFile = ca.getValueString();
		} else if (ca.matchesName("ParsedServiceHeader")) {
			// ParsedServiceHeader can also only be read here. A write returns an empty string
			// without touching the settings.
			if (ca.isBare()) { receive(); return this.settings.getParsedServiceHeader() + ""; } else return "";
		} else if (ca.matchesName("AttachmentFilename") && ca.isBare()) {
			// The attachment is looked up by the accessor's index and cast to Attachment; a null
			// entry yields an empty string rather than a null return.
			receive();
			Attachment att = (Attachment)this.settings.getAttachments().get(ca.getIndex());
			if (att == null) return ""; else return (att.getFileName());
		} else return super.getConfigValue(ca); // must be at end; there are more attribs than the parent
		// Reached after any write, and after a read-only name is given a value. Callers therefore
		// always get an empty string back from a write.
		return "";
	}

	/**
	 * Parses the transferred message (TransferredHeaders and TransferredData) once after either
	 * changed: the settings read it, and the digest of its signed entity becomes MessageDigest.
	 * With NormalizeCRLF, bare CR or LF line ends in the data are made CRLF first.
	 */
	private void receive() throws ProtocolException {
		byte[] body = this.transferBuffer.getBody();
		if (this.received || body.length == 0) return;
		if (this.normalizeCrlf) {
			try {
				LineEndingInputStream in = new LineEndingInputStream(new ByteArrayInputStream(body));
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				for (int ch; (ch = in.read()) != -1; ) out.write(ch);
				body = out.toByteArray();
			} catch (IOException e) {
				throw new ProtocolException(3006, ProtocolException.describe(e));
			}
		}
		this.messageDigest = this.settings.parseReceived(this.transferBuffer.getParams().toString(), body);
		this.received = true;
	}

	// send the onMessage() log notification
	@Override
	public void logMessage(int severity, String msg) {
		// Log output goes only to the listener. With no MessageListener given at construction,
		// messages are silently discarded.
		if (this.listener != null) this.listener.onMessage(severity, msg);
	}

}
