/*
 * Routes message settings into RosettaNetMessage stores and forwards HTTP client events to an
 * optional listener. The constructor builds both stores from the same options, calls reset, and
 * takes the owner as listener when it implements ServerEventListener; with any other owner, every
 * event callback does nothing. getConfigValue treats a bare setting as a read and a setting with a
 * value as a write: writes return an empty string, and names it doesn't handle go to the
 * superclass.
 */
package SelveVik;

import java.util.Vector;

/**
 * Wraps an HTTP client and forwards most setters straight to a RosettaNetMessage. A second store,
 * fallbackSettings, holds the options that getConfigValue reads and writes separately.
 */
public class MessageProperties extends HttpClient
{
	private int retryCount = 0;
	private int step = 1;
	private ServerEventListener listener = null;
	private Vector stagedItems = new Vector();
	private Vector historyItems = new Vector();
	private RosettaNetMessage settings = null;
	private RosettaNetMessage fallbackSettings = null;
	private CertificateEntry pendingHandler = null;
	private CertificateEntry tempHandler = null;
	private CertificateEntry cacheHandler = null;
	/**
	 * Read and written only through the UseSignerCert setting.
	 */
	private boolean useSignerCert = true;
	private String postFile = null;
	private boolean includeHeaders = true;

	public MessageProperties(Object owner, Object options) {
		super(owner, options);
		settings = new RosettaNetMessage(options);
		fallbackSettings = new RosettaNetMessage(options);
		
		try {
			// A ProviderException from reset is ignored, so it doesn't abort construction.
			reset();
		} catch (ProviderException ex) {
		}

		if (owner instanceof ServerEventListener)
			listener = (ServerEventListener)owner;
	}

	public void setMessageDateTime(String value) throws ProviderException
	{
		// Setters of this kind pass the value straight to settings; fallbackSettings never
		// receives it.
		settings.setMessageDateTime(value);
	}

	public void setEncryptingAlgorithm(String value) throws ProviderException
	{
		settings.setEncryptingAlgorithm(value);
	}

	public void setSignatureAlgorithm(String value)
	{
		// The algorithm name is normalized before it is stored. The other forwarders pass their argument
		// through unchanged.
		settings.setSignatureAlgorithm(TextUtil.normalize(value));
	}

	public void setAttachmentDescription(String value) throws ProviderException
	{
		settings.setAttachmentDescription(value);
	}

	public void setStandardName(String value) throws ProviderException
	{
		settings.setStandardName(value);
	}

	public void setEncryptionType(int value) throws ProviderException
	{
		settings.setEncryptionType(value);
	}

	public void setStandardVersion(String value) throws ProviderException
	{
		settings.setStandardVersion(value);
	}

	public void setCertSubject(String value) throws ProviderException
	{
		settings.setCertSubject(value);
	}

	public void setFromRole(String value) throws ProviderException
	{
		settings.setFromRole(value);
	}

	public void setFromService(String value) throws ProviderException
	{
		settings.setFromService(value);
	}

	public void setGlobalUsageCode(String value) throws ProviderException
	{
		settings.setGlobalUsageCode(value);
	}

	public void setInReplyToActionCode(String value) throws ProviderException
	{
		settings.setInReplyToActionCode(value);
	}

	public void setInReplyToTrackingId(String value) throws ProviderException
	{
		settings.setInReplyToTrackingId(value);
	}

	public void setKnownInitiatingPartnerId(String value) throws ProviderException
	{
		settings.setKnownInitiatingPartnerId(value);
	}

	public void setUseOaep(boolean value) throws ProviderException
	{
		settings.setUseOaep(value);
	}

	public void setAttachmentContentId(String value) throws ProviderException
	{
		settings.setAttachmentContentId(value);
	}

	public void setCertStore(String value) throws ProviderException
	{
		settings.setCertStore(value);
	}

	public void setAuthorizationRequired(boolean value) throws ProviderException
	{
		settings.setAuthorizationRequired(value);
	}

	public void setActionCode(String value) throws ProviderException
	{
		settings.setActionCode(value);
	}

	public void setBusinessActivity(String value) throws ProviderException
	{
		settings.setBusinessActivity(value);
	}

	public void setCertPassword(String value) throws ProviderException
	{
		settings.setCertPassword(value);
	}

	public void setUseSsl(boolean value) throws ProviderException
	{
		// The flag is stored on the message as secure-transport-required.
		settings.setSecureTransportRequired(value);
	}

	public void setServiceContentFile(String value) throws ProviderException
	{
		settings.setServiceContentFile(value);
	}

	public void setProxyHost(String value) throws ProviderException
	{
		// Despite the method name, only the message store receives this value, as its service
		// content.
		settings.setServiceContent(value);
	}

	public void setPartnerDomain(String value) throws ProviderException
	{
		settings.setPartnerDomain(value);
	}

	public void setEncryptionCertSubject(String value) throws ProviderException
	{
		settings.setEncryptionCertSubject(value);
	}

	public void setReceiverId(String value) throws ProviderException
	{
		settings.setReceiverId(value);
	}

	public void setNonRepudiationOfReceiptRequired(boolean value) throws ProviderException
	{
		settings.setNonRepudiationOfReceiptRequired(value);
	}

	public void setReceiverLocation(String value) throws ProviderException
	{
		settings.setReceiverLocation(value);
	}

	public void setSenderId(String value) throws ProviderException
	{
		settings.setSenderId(value);
	}

	public void setSenderLocation(String value) throws ProviderException
	{
		settings.setSenderLocation(value);
	}

	public void setToRole(String value) throws ProviderException
	{
		settings.setToRole(value);
	}

	public void setToService(String value) throws ProviderException
	{
		settings.setToService(value);
	}

	public void setPipCode(String value) throws ProviderException
	{
		settings.setPipCode(value);
	}

	public void setPipVersion(String value) throws ProviderException
	{
		settings.setPipVersion(value);
	}

	public void setAttachmentFile(String value) throws ProviderException
	{
		settings.setAttachmentFile(value);
	}

	public void setAttachmentContentType(String value) throws ProviderException
	{
		settings.setAttachmentContentType(value);
	}

	public void setTrackingId(String value) throws ProviderException
	{
		settings.setTrackingId(value);
	}

	public void setExtraAttribute(String value) throws ProviderException
	{
		// The value becomes the message's other headers.
		settings.setOtherHeaders(value);
	}

	public void setPipInstanceId(String value) throws ProviderException
	{
		settings.setPipInstanceId(value);
	}

	public void setEncryptionCert(String value) throws ProviderException
	{
		settings.setEncryptionCert(value);
	}

	public void setPayloadBindingId(String value) throws ProviderException
	{
		settings.setPayloadBindingId(value);
	}

	public void setNonRepudiationRequired(boolean value) throws ProviderException
	{
		settings.setNonRepudiationRequired(value);
	}

	@Override
	protected String getConfigValue(ConfigSetting attrVal) throws ProviderException
	{
		// MessageDigest is read-only. Only the bare form returns the digest as hex; a form with a
		// value matches nothing in the chain below and goes to the superclass.
		if (attrVal.matchesName("MessageDigest") && attrVal.isBare()) {
			byte[] digest = settings.getMessageDigest();
			return StringUtil.toHex(digest);
		}
		if (attrVal.matchesName("PrependMessageWithCRLF")) {
			// PrependMessageWithCRLF is handed to the message whole, for reads and writes alike.
			return settings.prependMessageWithCRLF(attrVal);
		}
		if (attrVal.matchesName("HTTPStatusLine") && attrVal.isBare()) {
			return getStatusLine();
		}
		if (attrVal.matchesName("ContentIdWithBrackets")) {
			if (attrVal.isBare())
				return "" + settings.getContentIdWithBrackets();
			else {
				// ContentIdWithBrackets is the only setting written to both stores.
				settings.setContentIdWithBrackets(attrVal.getBoolean());
				fallbackSettings.setContentIdWithBrackets(attrVal.getBoolean());
			}
		} else if (attrVal.matchesName("IncludePrologueAndDTD")) {
			if (attrVal.isBare())
				return "" + settings.getIncludePrologueAndDTD();
			else
				settings.setIncludePrologueAndDTD(attrVal.getBoolean());
		} else if (attrVal.matchesName("FreeFormTextAttribute")) {
			if (attrVal.isBare())
				return "" + settings.getFreeFormTextAttribute();
			else
				settings.setFreeFormTextAttribute(attrVal.getValue());
		} else if (attrVal.matchesName("RequestHeaders")) {
			// RequestHeaders and RequestBody are read-only. A form with a value matches here, sets
			// nothing and returns an empty string instead of reaching the superclass.
			if (attrVal.isBare())
				return settings.getRequestHeaders();
		} else if (attrVal.matchesName("RequestBody")) {
			if (attrVal.isBare()) {
				byte[] body = settings.getRequestBody();
				return StringUtil.toHex(body);
			}
		} else if (attrVal.matchesName("AuthScheme")) {
			// AuthScheme, Password and User read and write the HTTP client's own state, not the
			// message stores.
			if (attrVal.isBare())
				return "" + getAuthScheme();
			else
				setAuthScheme(attrVal.getInt());
		} else if (attrVal.matchesName("Password")) {
			if (attrVal.isBare())
				return getPassword();
			else
				setPassword(attrVal.getValue());
		} else if (attrVal.matchesName("User")) {
			if (attrVal.isBare())
				return getUser();
			else
				setUser(attrVal.getValue());
		} else if (attrVal.matchesName("ApplyBase64Encoding")) {
			if (attrVal.isBare())
				return "" + settings.getApplyBase64Encoding();
			else
				settings.setApplyBase64Encoding(attrVal.getBoolean());
		} else if (attrVal.matchesName("GlobalProcessCode")) {
			if (attrVal.isBare())
				return settings.getGlobalProcessCode();
			else
				settings.setGlobalProcessCode(attrVal.getValue());
		} else if (attrVal.matchesName("FromPartnerClassificationCode")) {
			if (attrVal.isBare())
				return settings.getFromPartnerClassificationCode();
			else
				settings.setFromPartnerClassificationCode(attrVal.getValue());
		} else if (attrVal.matchesName("ToPartnerClassificationCode")) {
			if (attrVal.isBare())
				return settings.getToPartnerClassificationCode();
			else
				settings.setToPartnerClassificationCode(attrVal.getValue());
		} else if (attrVal.matchesName("TimeToAcknowledgeAcceptance")) {
			if (attrVal.isBare())
				return settings.getTimeToAcknowledgeAcceptance();
			else
				settings.setTimeToAcknowledgeAcceptance(attrVal.getValue());
		} else if (attrVal.matchesName("TimeToAcknowledgeReceipt")) {
			if (attrVal.isBare())
				return settings.getTimeToAcknowledgeReceipt();
			else
				settings.setTimeToAcknowledgeReceipt(attrVal.getValue());
		} else if (attrVal.matchesName("TimeToPerform")) {
			if (attrVal.isBare())
				return settings.getTimeToPerform();
			else
				settings.setTimeToPerform(attrVal.getValue());
		} else if (attrVal.matchesName("TransactionCode")) {
			if (attrVal.isBare())
				return settings.getTransactionCode();
			else
				settings.setTransactionCode(attrVal.getValue());
		} else if (attrVal.matchesName("TransactionId")) {
			if (attrVal.isBare())
				return settings.getTransactionId();
			else
				settings.setTransactionId(attrVal.getValue());
		} else if (attrVal.matchesName("AllowDifferentContentType")) {
			// AllowDifferentContentType, RequireEncryption and RequireSignature live only in
			// fallbackSettings, which reset doesn't touch.
			if (attrVal.isBare())
				return "" + fallbackSettings.getAllowDifferentContentType();
			else
				fallbackSettings.setAllowDifferentContentType(attrVal.getBoolean());
		} else if (attrVal.matchesName("UseSignerCert")) {
			if (attrVal.isBare())
				return "" + useSignerCert;
			else
				useSignerCert = attrVal.getBoolean();
		} else if (attrVal.matchesName("RequireEncryption")) {
			if (attrVal.isBare())
				return "" + fallbackSettings.getRequireEncryption();
			else
				fallbackSettings.setRequireEncryption(attrVal.getBoolean());
		} else if (attrVal.matchesName("RequireSignature")) {
			if (attrVal.isBare())
				return "" + fallbackSettings.getRequireSignature();
			else
				fallbackSettings.setRequireSignature(attrVal.getBoolean());
		} else if (attrVal.matchesName("PostToFile")) {
			// Returns null until a value is set, and again after reset.
			if (attrVal.isBare())
				return postFile;
			else
				postFile = attrVal.getValueString();
		} else if (attrVal.matchesName("IncludeHeaders")) {
			if (attrVal.isBare()) {
				// IncludeHeaders reads back as "True" or "False", while the other boolean settings
				// use Java's "true" and "false".
				return includeHeaders ? "True" : "False";
			}
			else
				includeHeaders = attrVal.getBoolean();
		} else
			return super.getConfigValue(attrVal);

		// Every handled write ends here.
		return "";
	}

	@Override
	public void reset() throws ProviderException
	{
		// Only settings, postFile, includeHeaders and the timeout are reset; fallbackSettings and
		// useSignerCert keep their values.
		settings.reset();
		postFile = null;
		includeHeaders = true;
		setTimeout(60);
	}

	@Override
	public void fireConnectionEvent(int error, String message)
	{
		// Connection events reach the listener as errors and protocol events as warnings.
		if (listener != null) {
			listener.logError(error, message);
		}
	}

	@Override
	public void fireProtocolEvent(int error, String message)
	{
		if (listener != null) {
			listener.logWarning(error, message);
		}
	}

	@Override
	public void fireAuthPrompt(String prompt, boolean[] authType)
	{
		if (listener != null) {
			listener.reportFlags(prompt, authType);
		}
	}

	@Override
	public void fireCookie(String name, String value, String domain, String path, String expires, boolean secure)
	{
		if (listener != null) {
			listener.reportEntry(name, value, domain, path, expires, secure);
		}
	}

	@Override
	public void fireProgress(int direction, long progress, byte[] buf)
	{
		if (listener != null) {
			// transferCounters[direction] supplies the percentage, so direction must be a valid
			// index into that array.
			listener.reportBlock(direction, progress, transferCounters[direction].computePercent(progress), buf);
		}
	}

	@Override
	public void onTlsStatus(String message)
	{
		if (listener != null) {
			listener.onTlsStatus(message);
		}
	}

	@Override
	public void onServerCertificate(byte[] alias, String password, String kid, String val, boolean[] issuer)
	{
		if (listener != null) {
			listener.onServerCertificate(alias, password, kid, val, issuer);
		}
	}

	@Override
	public void logMessage(int logLevel, String message)
	{
		if (listener != null) {
			listener.logInfo(logLevel, message);
		}
	}
}
