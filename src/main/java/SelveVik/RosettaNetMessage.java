package SelveVik;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The RosettaNet (RNIF 2.0) business message behind MessageProperties: its fields, and the
 * message built from them. The message is a multipart/related entity (type application/xml) of
 * the preamble, the delivery header, the service header and the service content, then the
 * attachment if one is given. EncryptionType 1 encrypts the payload (service content and
 * attachment), 2 the payload container (the service header too) into one S/MIME enveloped part;
 * with a signing certificate the whole entity is signed (multipart/signed). The setters are named
 * after the fields they set; each comment names the RNIF field.
 */
class RosettaNetMessage
{
	private static final String CRLF = "\r\n";

	private Object sync = null;

	// preamble, delivery header and service header fields
	private String standardName, standardVersion;
	private boolean secureTransportRequired;
	private String messageDateTime, partnerDomain, receiverId, receiverLocation, senderId, senderLocation, trackingId;
	private String actionCode, businessActivity, fromRole, fromService, toRole, toService, globalUsageCode;
	private String inReplyToActionCode, inReplyToTrackingId, knownInitiatingPartnerId, payloadBindingId;
	private String pipCode, pipInstanceId, pipVersion;
	private boolean authorizationRequired, nonRepudiationOfReceiptRequired, nonRepudiationRequired;
	// service content and attachment
	private String serviceContent, serviceContentFile;
	private String attachmentFile, attachmentContentType, attachmentDescription, attachmentContentId;
	// security and HTTP
	private String encryptingAlgorithm, signatureAlgorithm, certStore, certPassword, certSubject;
	private String encryptionCert, encryptionCertSubject, otherHeaders;
	private int encryptionType;
	private boolean useOaep;

	// configuration; reset keeps these
	private boolean contentIdWithBrackets = true;
	private boolean includePrologueAndDTD = true;
	private boolean applyBase64Encoding = false;
	private boolean prependCrlf = false;
	private boolean allowDifferentContentType = false;
	private boolean requireEncryption = false;
	private boolean requireSignature = false;
	private String freeFormTextAttribute = "";
	// RNIF 1.1 service header fields: kept and returned, the 2.0 message has no place for them
	private String globalProcessCode = "", fromPartnerClassificationCode = "", toPartnerClassificationCode = "";
	private String timeToAcknowledgeAcceptance = "", timeToAcknowledgeReceipt = "", timeToPerform = "";
	private String transactionCode = "", transactionId = "";

	// the message received (parseReceived): its service header and saved attachments
	private String attachmentOutputPath = "";
	private String receivedServiceHeader = "";
	private Vector receivedAttachments = new Vector();

	// the message last built; null once a field changes
	private byte[] requestBody = null;
	private String requestHeaders = "";
	private byte[] messageDigest = null;

	public RosettaNetMessage(Object sync)
	{
		this.sync = sync;
		reset();
	}

	public void reset()
	{
		standardName = standardVersion = "";
		secureTransportRequired = false;
		messageDateTime = partnerDomain = receiverId = receiverLocation = senderId = senderLocation = trackingId = "";
		actionCode = businessActivity = fromRole = fromService = toRole = toService = globalUsageCode = "";
		inReplyToActionCode = inReplyToTrackingId = knownInitiatingPartnerId = payloadBindingId = "";
		pipCode = pipInstanceId = pipVersion = "";
		authorizationRequired = nonRepudiationOfReceiptRequired = nonRepudiationRequired = false;
		serviceContent = serviceContentFile = "";
		attachmentFile = attachmentContentType = attachmentDescription = attachmentContentId = "";
		encryptingAlgorithm = "3DES";
		signatureAlgorithm = "sha-256";
		certStore = certPassword = certSubject = encryptionCert = encryptionCertSubject = otherHeaders = "";
		encryptionType = 0;
		useOaep = false;
		requestBody = null;
	}

	// ActionIdentity/GlobalBusinessActionCode
	public void setActionCode(String value) { actionCode = value; requestBody = null; }
	// ActionControl/isAuthorizationRequired
	public void setAuthorizationRequired(boolean value) { authorizationRequired = value; requestBody = null; }
	// ActivityControl/BusinessActivityIdentifier
	public void setBusinessActivity(String value) { businessActivity = value; requestBody = null; }
	// the signing certificate: password, PFX file, subject
	public void setCertPassword(String value) { certPassword = value; requestBody = null; }
	public void setCertStore(String value) { certStore = value; requestBody = null; }
	public void setCertSubject(String value) { certSubject = value; requestBody = null; }
	// the S/MIME cipher
	public void setEncryptingAlgorithm(String value) { encryptingAlgorithm = value; requestBody = null; }
	// the partner's encryption certificate (file or encoded text) and its subject ("" for any)
	public void setEncryptionCert(String value) { encryptionCert = value; requestBody = null; }
	public void setEncryptionCertSubject(String value) { encryptionCertSubject = value; requestBody = null; }

	/**
	 * 0 none, 1 the payload (service content and attachment), 2 the payload container (service
	 * header too).
	 */
	public void setEncryptionType(int value)
	{
		if (value < 0 || value > 2)
			throw new ProtocolException(3004, "Invalid encryption type value.");
		encryptionType = value;
		requestBody = null;
	}

	// MessageControl fromRole/GlobalPartnerRoleClassificationCode and fromService/GlobalBusinessServiceCode
	public void setFromRole(String value) { fromRole = value; requestBody = null; }
	public void setFromService(String value) { fromService = value; requestBody = null; }
	// ProcessControl/GlobalUsageCode: Test (when empty) or Production
	public void setGlobalUsageCode(String value) { globalUsageCode = value; requestBody = null; }
	// inReplyTo: the action code and tracking id of the message answered
	public void setInReplyToActionCode(String value) { inReplyToActionCode = value; requestBody = null; }
	public void setInReplyToTrackingId(String value) { inReplyToTrackingId = value; requestBody = null; }
	// KnownInitiatingPartner/PartnerIdentification/GlobalBusinessIdentifier
	public void setKnownInitiatingPartnerId(String value) { knownInitiatingPartnerId = value; requestBody = null; }
	// delivery header: receiver and sender (GlobalBusinessIdentifier, locationID), messageTrackingID
	public void setReceiverId(String value) { receiverId = value; requestBody = null; }
	public void setReceiverLocation(String value) { receiverLocation = value; requestBody = null; }
	public void setSenderId(String value) { senderId = value; requestBody = null; }
	public void setSenderLocation(String value) { senderLocation = value; requestBody = null; }
	public void setTrackingId(String value) { trackingId = value; requestBody = null; }
	// ActionControl/isNonRepudiationRequired
	public void setNonRepudiationRequired(boolean value) { nonRepudiationRequired = value; requestBody = null; }
	// ProcessControl/partnerDefinedPIPPayloadBindingId
	public void setPayloadBindingId(String value) { payloadBindingId = value; requestBody = null; }
	// pipCode, pipInstanceId, pipVersion
	public void setPipCode(String value) { pipCode = value; requestBody = null; }
	public void setPipInstanceId(String value) { pipInstanceId = value; requestBody = null; }
	public void setPipVersion(String value) { pipVersion = value; requestBody = null; }
	// the attachment: file, content type, Manifest description, Content-ID
	public void setAttachmentFile(String value) { attachmentFile = value; requestBody = null; }
	public void setAttachmentContentType(String value) { attachmentContentType = value; requestBody = null; }
	public void setAttachmentDescription(String value) { attachmentDescription = value; requestBody = null; }
	public void setAttachmentContentId(String value) { attachmentContentId = value; requestBody = null; }
	// ActionControl/isNonRepudiationOfReceiptRequired
	public void setNonRepudiationOfReceiptRequired(boolean value) { nonRepudiationOfReceiptRequired = value; requestBody = null; }
	// RSAES-OAEP key transport for the encryption
	public void setUseOaep(boolean value) { useOaep = value; requestBody = null; }
	// messageDateTime/DateTimeStamp; empty for the time of building
	public void setMessageDateTime(String value) { messageDateTime = value; requestBody = null; }
	// the service content: read from this file when no text is given
	public void setServiceContentFile(String value) { serviceContentFile = value; requestBody = null; }
	// DeliveryHeader/isSecureTransportRequired
	public void setSecureTransportRequired(boolean value) { secureTransportRequired = value; requestBody = null; }
	public void setServiceContent(String value) { serviceContent = value; requestBody = null; }
	// the digest for the signature and MessageDigest
	public void setSignatureAlgorithm(String value) { signatureAlgorithm = value; requestBody = null; }
	// preamble standardName/GlobalAdministeringAuthorityCode and standardVersion/VersionIdentifier
	public void setStandardName(String value) { standardName = value; requestBody = null; }
	public void setStandardVersion(String value) { standardVersion = value; requestBody = null; }
	// toRole/GlobalPartnerRoleClassificationCode and toService/GlobalBusinessServiceCode
	public void setToRole(String value) { toRole = value; requestBody = null; }
	public void setToService(String value) { toService = value; requestBody = null; }
	// PartnerIdentification/domain/FreeFormText (for example DUNS); empty writes none
	public void setPartnerDomain(String value) { partnerDomain = value; requestBody = null; }
	// header lines sent with the message
	public void setOtherHeaders(String value) { otherHeaders = value; requestBody = null; }

	public String getSignatureAlgorithm() { return signatureAlgorithm; }
	// where parseReceived saves the service content and attachments; "" saves none
	public String getAttachmentOutputPath() { return attachmentOutputPath; }
	public void setAttachmentOutputPath(String value) { attachmentOutputPath = value == null ? "" : value; }
	public String getParsedServiceHeader() { return receivedServiceHeader; }
	public Vector getAttachments() { return receivedAttachments; }

	public boolean getContentIdWithBrackets() { return contentIdWithBrackets; }
	public void setContentIdWithBrackets(boolean value) { contentIdWithBrackets = value; requestBody = null; }
	public boolean getIncludePrologueAndDTD() { return includePrologueAndDTD; }
	public void setIncludePrologueAndDTD(boolean value) { includePrologueAndDTD = value; requestBody = null; }
	// written in every FreeFormText element, for example xml:lang="EN"
	public String getFreeFormTextAttribute() { return freeFormTextAttribute; }
	public void setFreeFormTextAttribute(String value) { freeFormTextAttribute = value; requestBody = null; }
	public boolean getApplyBase64Encoding() { return applyBase64Encoding; }
	public void setApplyBase64Encoding(boolean value) { applyBase64Encoding = value; requestBody = null; }
	public boolean getAllowDifferentContentType() { return allowDifferentContentType; }
	public void setAllowDifferentContentType(boolean value) { allowDifferentContentType = value; }
	public boolean getRequireEncryption() { return requireEncryption; }
	public void setRequireEncryption(boolean value) { requireEncryption = value; }
	public boolean getRequireSignature() { return requireSignature; }
	public void setRequireSignature(boolean value) { requireSignature = value; }

	public String getGlobalProcessCode() { return globalProcessCode; }
	public void setGlobalProcessCode(String value) { globalProcessCode = value; }
	public String getFromPartnerClassificationCode() { return fromPartnerClassificationCode; }
	public void setFromPartnerClassificationCode(String value) { fromPartnerClassificationCode = value; }
	public String getToPartnerClassificationCode() { return toPartnerClassificationCode; }
	public void setToPartnerClassificationCode(String value) { toPartnerClassificationCode = value; }
	public String getTimeToAcknowledgeAcceptance() { return timeToAcknowledgeAcceptance; }
	public void setTimeToAcknowledgeAcceptance(String value) { timeToAcknowledgeAcceptance = value; }
	public String getTimeToAcknowledgeReceipt() { return timeToAcknowledgeReceipt; }
	public void setTimeToAcknowledgeReceipt(String value) { timeToAcknowledgeReceipt = value; }
	public String getTimeToPerform() { return timeToPerform; }
	public void setTimeToPerform(String value) { timeToPerform = value; }
	public String getTransactionCode() { return transactionCode; }
	public void setTransactionCode(String value) { transactionCode = value; }
	public String getTransactionId() { return transactionId; }
	public void setTransactionId(String value) { transactionId = value; }

	/** A bare attribute reads the option, one with a value sets it and gives "". */
	public String prependMessageWithCRLF(ConfigSetting attr)
	{
		if (attr.isBare())
			return "" + prependCrlf;
		prependCrlf = attr.getBoolean();
		requestBody = null;
		return "";
	}

	public String getRequestHeaders()
	{
		if (requestBody == null) build();
		return requestHeaders;
	}

	public byte[] getRequestBody()
	{
		if (requestBody == null) build();
		return requestBody;
	}

	/** The digest of the signed entity, or of the body when the message is not signed. */
	public byte[] getMessageDigest()
	{
		if (requestBody == null) build();
		return messageDigest;
	}

	private void build()
	{
		String tracking = trackingId.length() > 0 ? trackingId : StringUtil.createRandomId();
		String date = messageDateTime;
		if (date.length() == 0) {
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			date = format.format(new Date());
		}

		byte[] content = StringUtil.getBytes(serviceContent, "UTF-8");
		if (serviceContent.length() == 0 && serviceContentFile.length() > 0)
			content = readFile(serviceContentFile);
		if (content.length == 0)
			throw new ProtocolException(3007, "No service content: set it or its file.");

		Vector payload = new Vector();
		payload.addElement(new MimeBodyPart(xmlPart("RN-Service-Content"), 0, content));
		String manifest = "";
		if (attachmentFile.length() > 0) {
			String[] guessed = MimeBodyPart.getMimeTypeForFile(attachmentFile);
			String type = attachmentContentType.length() > 0 ? attachmentContentType :
				guessed != null ? guessed[0] : "application/octet-stream";
			String cid = attachmentContentId.length() > 0 ? attachmentContentId : StringUtil.createRandomId();
			payload.addElement(new MimeBodyPart("Content-Type: " + type + CRLF + "Content-Transfer-Encoding: binary" + CRLF
				+ "Content-ID: " + (contentIdWithBrackets ? "<" + cid + ">" : cid) + CRLF
				+ "Content-Disposition: attachment; filename=\"" + new File(attachmentFile).getName() + "\"" + CRLF,
				0, readFile(attachmentFile)));
			manifest = el("Attachment", (attachmentDescription.length() > 0 ? el("description", freeFormText(attachmentDescription)) : "")
				+ text("GlobalMimeTypeQualifierCode", type) + text("UniversalResourceIdentifier", cid));
		}
		manifest = el("Manifest", manifest + el("numberOfAttachments", text("CountableAmount", "" + (payload.size() - 1))));

		String preamble = prologue("Preamble") + el("Preamble",
			el("standardName", text("GlobalAdministeringAuthorityCode", standardName.length() > 0 ? standardName : "RosettaNet"))
			+ el("standardVersion", text("VersionIdentifier", standardVersion.length() > 0 ? standardVersion : "V02.00")));
		String delivery = prologue("DeliveryHeader") + el("DeliveryHeader", affirmation("isSecureTransportRequired", secureTransportRequired)
			+ el("messageDateTime", text("DateTimeStamp", date))
			+ el("messageReceiverIdentification", partner(receiverId, receiverLocation))
			+ el("messageSenderIdentification", partner(senderId, senderLocation))
			+ el("messageTrackingID", text("InstanceIdentifier", tracking)));
		String action = el("ActionControl", el("ActionIdentity", text("GlobalBusinessActionCode", actionCode))
			+ affirmation("isAuthorizationRequired", authorizationRequired)
			+ affirmation("isNonRepudiationOfReceiptRequired", nonRepudiationOfReceiptRequired)
			+ affirmation("isNonRepudiationRequired", nonRepudiationRequired));
		String inReplyTo = inReplyToActionCode.length() + inReplyToTrackingId.length() == 0 ? "" :
			el("inReplyTo", el("ActionControl", el("ActionIdentity", text("GlobalBusinessActionCode", inReplyToActionCode))
				+ el("messageTrackingID", text("InstanceIdentifier", inReplyToTrackingId))));
		String service = prologue("ServiceHeader") + el("ServiceHeader", el("ProcessControl",
			el("ActivityControl", text("BusinessActivityIdentifier", businessActivity)
				+ el("MessageControl", action
					+ el("fromRole", text("GlobalPartnerRoleClassificationCode", fromRole))
					+ el("fromService", text("GlobalBusinessServiceCode", fromService))
					+ inReplyTo + manifest
					+ el("toRole", text("GlobalPartnerRoleClassificationCode", toRole))
					+ el("toService", text("GlobalBusinessServiceCode", toService))))
			+ text("GlobalUsageCode", globalUsageCode.length() > 0 ? globalUsageCode : "Test")
			+ (knownInitiatingPartnerId.length() > 0 ? el("KnownInitiatingPartner", partner(knownInitiatingPartnerId, "")) : "")
			+ (payloadBindingId.length() > 0 ? el("partnerDefinedPIPPayloadBindingId", text("ProprietaryReferenceIdentifier", payloadBindingId)) : "")
			+ el("pipCode", text("GlobalProcessIndicatorCode", pipCode))
			+ el("pipInstanceId", text("InstanceIdentifier", pipInstanceId.length() > 0 ? pipInstanceId : tracking))
			+ el("pipVersion", text("VersionIdentifier", pipVersion))));

		Vector parts = new Vector();
		parts.addElement(new MimeBodyPart(xmlPart("RN-Preamble"), 0, StringUtil.getBytes(preamble, "UTF-8")));
		parts.addElement(new MimeBodyPart(xmlPart("RN-Delivery-Header"), 0, StringUtil.getBytes(delivery, "UTF-8")));
		MimeBodyPart serviceHeader = new MimeBodyPart(xmlPart("RN-Service-Header"), 0, StringUtil.getBytes(service, "UTF-8"));
		if (encryptionType == 0) {
			parts.addElement(serviceHeader);
			parts.addAll(payload);
		} else {
			if (encryptionType == 2) payload.insertElementAt(serviceHeader, 0);
			else parts.addElement(serviceHeader);
			String boundary = "RN-" + StringUtil.createRandomId();
			SmimeProcessor smime = new SmimeProcessor(null, sync);
			smime.setCipherName(encryptingAlgorithm);
			smime.setUseOaep(useOaep);
			smime.setApplyBase64Encoding(applyBase64Encoding);
			smime.getRecipientCerts().addElement(new CertStoreConfig(8, encryptionCert, "", encryptionCertSubject.length() > 0 ? encryptionCertSubject : "*"));
			smime.addInputHeader("Content-Type: " + relatedType(boundary) + CRLF);
			smime.setInputBytes(multipart(payload, boundary));
			smime.runMode(2);
			parts.addElement(new MimeBodyPart(smimeHeaders(smime, false), 0, smime.getOutputBytes()));
		}

		String boundary = "RN-" + StringUtil.createRandomId();
		String headers = "MIME-Version: 1.0" + CRLF + "Content-Type: " + relatedType(boundary) + CRLF;
		byte[] body = multipart(parts, boundary);
		byte[] signed = body;
		if (certStore.length() > 0) {
			SmimeProcessor smime = new SmimeProcessor(null, sync);
			smime.setDigestName(signatureAlgorithm);
			smime.setApplyBase64Encoding(applyBase64Encoding);
			smime.setSigningId(new CertStoreConfig(2, certStore, certPassword, certSubject));
			smime.addInputHeader("Content-Type: " + relatedType(boundary) + CRLF);
			smime.setInputBytes(body);
			smime.runMode(3);
			headers = smimeHeaders(smime, true);
			body = smime.getOutputBytes();
			// the signed entity is the first part of the multipart/signed body, headers included
			ContentSource mime = new ContentSource(null, sync);
			mime.setContentType(headerValue(headers, "Content-Type"));
			mime.setMessage(body);
			mime.setStripHeaders(false);
			mime.setRawMode(true);
			mime.decode();
			signed = mime.getPart(0).getContentBytes();
		}
		messageDigest = CipherEngine.digest(signatureAlgorithm, signed);

		String extra = otherHeaders;
		if (extra.length() > 0 && !extra.endsWith(CRLF)) extra += CRLF;
		requestHeaders = headers + "x-RN-Version: RosettaNet/V02.00" + CRLF + extra;
		if (prependCrlf) {
			byte[] withCrlf = new byte[body.length + 2];
			withCrlf[0] = '\r';
			withCrlf[1] = '\n';
			System.arraycopy(body, 0, withCrlf, 2, body.length);
			body = withCrlf;
		}
		requestBody = body;
	}

	/**
	 * Reads a received RNIF 2.0 message (its header lines and body). A multipart/signed entity is
	 * verified with the partner's certificate and its first part is the message. The
	 * multipart/related message holds the preamble, the delivery header, then the service header
	 * and the payload, or one enveloped part in their place: the payload (EncryptionType 1) or the
	 * payload container with the service header (2), decrypted with this side's certificate.
	 * The service header is kept; the service content and the attachments are saved under
	 * AttachmentOutputPath when it is set. Returns the digest of the signed entity (the micalg of
	 * the signature), or of the body when it is not signed.
	 */
	public byte[] parseReceived(String headers, byte[] body)
	{
		receivedServiceHeader = "";
		receivedAttachments.clear();
		String type = headerValue(headers, "Content-Type");
		if (type.length() == 0)
			throw new ProtocolException(3007, "The received message has no Content-Type header.");
		byte[] entity = body;
		String digestName = signatureAlgorithm.length() > 0 ? signatureAlgorithm : "sha-256";
		if (type.toLowerCase().startsWith("multipart/signed")) {
			SmimeProcessor smime = new SmimeProcessor(null, sync);
			if (encryptionCert.length() > 0)
				smime.setCertificate(new CertStoreConfig(8, encryptionCert, "", encryptionCertSubject.length() > 0 ? encryptionCertSubject : "*"));
			smime.addInputHeader("Content-Type: " + type + CRLF);
			smime.setInputBytes(body);
			smime.runMode(6);
			ContentSource mime = new ContentSource(null, sync);
			mime.setContentType(type);
			mime.setMessage(body);
			mime.setStripHeaders(false);
			mime.setRawMode(true);
			mime.decode();
			entity = mime.getPart(0).getContentBytes();
			int semi = type.indexOf(';');
			String micalg = semi < 0 ? null : HeaderParameter.getParameterValue(HeaderParameter.parseHeaderParameters(type.substring(semi + 1)), "micalg");
			if (micalg != null && micalg.length() > 0) digestName = micalg;
			type = null;
		} else if (requireSignature)
			throw new ProtocolException(3010, "The received message is not signed.");
		byte[] digest = CipherEngine.digest(digestName, entity);

		Vector parts = related(type, entity);
		if (parts.size() < 3)
			throw new ProtocolException(3007, "The received message has " + parts.size() + " parts: the preamble, the delivery header and the service header are required.");
		checkXml((MimeBodyPart) parts.elementAt(0), "preamble");
		checkXml((MimeBodyPart) parts.elementAt(1), "delivery header");
		boolean encrypted = false;
		Vector payload = new Vector();
		for (int i = 2; i < parts.size(); i++) {
			MimeBodyPart part = (MimeBodyPart) parts.elementAt(i);
			if (part.getContentType().toLowerCase().indexOf("pkcs7-mime") >= 0) {
				encrypted = true;
				payload.addAll(decrypt(part));
			} else
				payload.addElement(part);
		}
		if (requireEncryption && !encrypted)
			throw new ProtocolException(3011, "The received message is not encrypted.");
		if (payload.size() == 0)
			throw new ProtocolException(3007, "The received message has no service header.");
		MimeBodyPart serviceHeader = (MimeBodyPart) payload.remove(0);
		checkXml(serviceHeader, "service header");
		receivedServiceHeader = StringUtil.bytesToString(serviceHeader.getContentBytes());

		// the service content first, then the attachments the manifest lists
		for (int i = 0; i < payload.size(); i++) {
			MimeBodyPart part = (MimeBodyPart) payload.elementAt(i);
			if (i == 0) checkXml(part, "service content");
			String name = part.getFileName();
			if (name == null || name.length() == 0) {
				String cid = part.getContentId() == null ? "" : part.getContentId().trim();
				if (cid.startsWith("<") && cid.endsWith(">")) cid = cid.substring(1, cid.length() - 1);
				name = i == 0 ? "ServiceContent.xml" : cid.length() > 0 ? cid : "attachment" + i;
			}
			name = MimeBodyPart.sanitizeFileName(name);
			String path = name;
			if (attachmentOutputPath.length() > 0) {
				path = new File(attachmentOutputPath, name).getPath();
				try {
					Files.write(new File(path).toPath(), part.getContentBytes());
				} catch (IOException e) {
					throw new ProtocolException(3006, "Cannot write " + path + ": " + ProtocolException.describe(e));
				}
			}
			if (i > 0) receivedAttachments.addElement(new Attachment(path, name, null, ""));
		}
		return digest;
	}

	/** The parts of a multipart/related entity: of its whole text when type is null. */
	private Vector related(String type, byte[] entity)
	{
		ContentSource mime = new ContentSource(null, sync);
		if (type == null)
			mime.setInput(entity);
		else {
			mime.setContentType(type);
			mime.setMessage(entity);
		}
		mime.decode();
		if (!mime.getContentType().toLowerCase().startsWith("multipart/related") && !allowDifferentContentType)
			throw new ProtocolException(3009, "The received message is " + mime.getContentType() + ", not multipart/related.");
		for (int i = 0; i < mime.getPartCount(); i++) mime.getPart(i).getContentBytes();
		return new Vector(mime.getParts());
	}

	/** The parts of an enveloped (S/MIME) part, decrypted with this side's certificate. */
	private Vector decrypt(MimeBodyPart part)
	{
		SmimeProcessor smime = new SmimeProcessor(null, sync);
		smime.setSigningId(new CertStoreConfig(2, certStore, certPassword, certSubject));
		smime.setApplyBase64Encoding(applyBase64Encoding);
		// the body is already transfer-decoded, so only the type goes with it
		smime.addInputHeader("Content-Type: " + headerValue(part.getHeaderString(), "Content-Type") + CRLF);
		smime.setInputBytes(part.getContentBytes());
		smime.runMode(5);
		return related(headerValue(smimeHeaders(smime, false), "Content-Type"), smime.getOutputBytes());
	}

	/** The RNIF parts are XML (application/xml); AllowDifferentContentType accepts other types. */
	private void checkXml(MimeBodyPart part, String what)
	{
		String type = part.getContentType().toLowerCase();
		if (!allowDifferentContentType && !type.equals("application/xml"))
			throw new ProtocolException(3009, "The " + what + " is " + type + ", not application/xml.");
	}

	private static String relatedType(String boundary)
	{
		return "multipart/related; boundary=\"" + boundary + "\"; type=\"application/xml\"";
	}

	private static String xmlPart(String location)
	{
		return "Content-Type: application/xml" + CRLF + "Content-Location: " + location + CRLF;
	}

	private byte[] multipart(Vector parts, String boundary)
	{
		ContentSource mime = new ContentSource(null, sync);
		mime.setRawMode(true);
		mime.setWriteHeaders(false);
		mime.setBoundary(boundary);
		mime.getParts().addAll(parts);
		mime.encode();
		return mime.getBody();
	}

	/** The header lines S/MIME gave for its output, unfolded, without MIME-Version unless asked. */
	private static String smimeHeaders(SmimeProcessor smime, boolean mimeVersion)
	{
		Vector lines = new Vector();
		HeaderBlock.parse(lines, smime.formatHeaderList(smime.outputHeaders));
		StringBuilder b = new StringBuilder(mimeVersion ? "MIME-Version: 1.0" + CRLF : "");
		for (int i = 0; i < lines.size(); i++) {
			SpacedText line = (SpacedText) lines.elementAt(i);
			if (line.getLabel().length() > 0 && !line.getLabel().equalsIgnoreCase("MIME-Version"))
				b.append(line.getLabel()).append(": ").append(line.getText().replaceAll("\r\n[ \t]+", " ")).append(CRLF);
		}
		return b.toString();
	}

	private static String headerValue(String headers, String name)
	{
		Vector lines = new Vector();
		HeaderBlock.parse(lines, headers);
		for (int i = 0; i < lines.size(); i++) {
			SpacedText line = (SpacedText) lines.elementAt(i);
			if (line.getLabel().equalsIgnoreCase(name)) return line.getText();
		}
		return "";
	}

	private static byte[] readFile(String path)
	{
		try {
			return Files.readAllBytes(new File(path).toPath());
		} catch (IOException e) {
			throw new ProtocolException(3006, "Cannot read " + path + ": " + ProtocolException.describe(e));
		}
	}

	private String prologue(String root)
	{
		return includePrologueAndDTD ? "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + CRLF
			+ "<!DOCTYPE " + root + " SYSTEM \"" + root + "_MS_V02_00.dtd\">" + CRLF : "";
	}

	private static String el(String name, String markup)
	{
		return "<" + name + ">" + markup + "</" + name + ">";
	}

	private static String text(String name, String value)
	{
		return el(name, StringUtil.escapeXml(value, false));
	}

	private static String affirmation(String name, boolean value)
	{
		return el(name, text("AffirmationIndicator", value ? "Yes" : "No"));
	}

	private String freeFormText(String value)
	{
		String attribute = freeFormTextAttribute.length() > 0 ? " " + freeFormTextAttribute : "";
		return "<FreeFormText" + attribute + ">" + StringUtil.escapeXml(value, false) + "</FreeFormText>";
	}

	private String partner(String id, String location)
	{
		return el("PartnerIdentification", (partnerDomain.length() > 0 ? el("domain", freeFormText(partnerDomain)) : "")
			+ text("GlobalBusinessIdentifier", id)
			+ (location.length() > 0 ? el("locationID", text("Value", location)) : ""));
	}
}
