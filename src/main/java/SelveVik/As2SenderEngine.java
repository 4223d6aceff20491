package SelveVik;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

public class As2SenderEngine extends ComponentBase implements TextHandler, MimeFileListener
{
	// Variables
	protected byte[] micBytes = null;

	public EdiAttachment ediAttachment = new EdiAttachment();
	private CertificateExchangeXml certExchange = new CertificateExchangeXml();

	private String originator = "";
	private String recipient = "";

	protected boolean enabled = true;

	public String as2From = "";
	public String as2To = "";
	public String as2Version = "1.2";
	public String dispositionNotifyTo = "";
	public String dispositionNotificationOptions = "signed-receipt-protocol=optional, pkcs7-signature; " +
		"signed-receipt-micalg=optional, sha-256, sha1";
	public String receiptDeliveryOption = "";
	public int compressionFormat = 0;
	public String contentTypeOverride = "";
	protected MimeMessage mdn = null;
	protected MimeMessage defaultMdn = new MimeMessage();

	protected static String LOG_ALL = "all";
	protected static String LOG_STATUS = "status";
	protected static String LOG_ERRORS = "errors";
	protected static String LOG_REQUEST = "request";
	protected static String LOG_PAYLOAD = "payload";
	protected static String LOG_MDN = "mdn";
	protected static String LOG_ETAG = "etag";

	// Fields to store logging settings:
	private String logOptions = LOG_ALL;
	private boolean logHeadersToSeparateFile = false;

	public String signatureAlgorithm = "";
	protected FileLogger storage = null;

	public String directory = ""; 
	public String headerLabel = "";

	private Vector attachments = new Vector();

	public CertStoreConfig certificate = null;
	private CertStoreConfig fallbackCertificate = null;

	private int receiptSignerCertType = 0;

	/*
	 * Message-Id Handling Data.
	 */
	private String lastMessageId = "";

	public String encodedMessageId = "";
	public String messageId = "";

	private boolean hashLogNames = false;
	private boolean quoteEncodedMessageId = true;
	protected boolean messageIdUsed = false;

	private boolean binarySignature = false;

	private Vector headerNames = new Vector();
	private Vector headerValues = new Vector();

	public String subject = ""; 

	protected String debugInfo = "";

	protected String fromHeaderName = "AS2-From";
	protected String toHeaderName = "AS2-To";
	protected String versionHeaderName = "AS2-Version";
	protected String featuresHeaderName = "EDIINT-Features";
	protected String featuresValue = "CEM, multiple-attachments, AS2-Reliability";
	protected boolean applyBase64Encoding = false;

	private String[] headerKeywords = new String[16];

	protected String outgoingHeaders = "";
	private String pendingHeaderText = "";

	private boolean acceptAnySignerCert = false;

	private int sslAcceptServerCertType = 0;

	// the server certificate accepted when SSLAcceptServerCertType is 1
	private CertificateEntry sslAcceptServerCert = null;

	private ContentSource contentSource = null;
	protected SmimeConfig smime = null;
	private String encodeToTempDir = "";
	private File tempFile = null;
	private boolean sendContentTransferEncoding = true;
	private long contentLength = 0;
	private boolean includeHeaders = true;
	private String messageHeaders = "";

	private int cemMode = 0;
	private String customData = "";

	private boolean allowMdnWarnings = false;
	private boolean useQuotesInHeaders = true;
	private boolean normalizeMic = false;
	private boolean acceptAnyHashAlgorithm = false;
	private String requiredSignatureAlgorithms = "";

	private String rsaHashAlgorithm = "sha256";
	private String mgf1HashAlgorithm = "";
	private String oaepParams = "";


	private VirtualFileSink eventSink = null;

	private int micAlgorithm = 0;

	protected ArrayUtil rawCapture = null;
	protected ArrayUtil dataCapture = null;

	protected String inSituMyId = "";
	protected String dataDir = "";
	protected String inSituRequestDir = "";
	protected String inSituLogDir = "";
	protected String inSituStatusDir = "";
	protected String inSituArchiveDir = "";
	protected String inSituPayloadDir = "";


	// Methods
	public As2SenderEngine(Object target, Object config)
	{
		// A target that is a VirtualFileSink receives all events; otherwise the fire methods do
		// nothing.
		super(target, config);
		if (target instanceof VirtualFileSink)
			eventSink = (VirtualFileSink) target;
		storage = new FileLogger(this);
		contentSource = new ContentSource(null, config);
		smime = new SmimeConfig(config);
		initMessageId();
		initHeaderKeywords();

		setHttpVersion("1.1");
		setUserAgent("Example EDI AS2Sender Component - www.vendor.example");
		// Option flag value applied at construction; reset does not apply it again.
		setFlags(262144);
		storage.setFileNameTemplate("%Timestamp%-sent");
	}

	protected void initHeaderKeywords() {
		int i = 0;
		headerKeywords[i++] = "Accept";
		headerKeywords[i++] = "From";
		headerKeywords[i++] = "Referer";
		headerKeywords[i++] = "Pragma";
		headerKeywords[i++] = "Date";
		headerKeywords[i++] = toHeaderName;
		headerKeywords[i++] = fromHeaderName;
		headerKeywords[i++] = versionHeaderName;
		headerKeywords[i++] = featuresHeaderName;
		headerKeywords[i++] = "Subject";
		headerKeywords[i++] = "Message-Id";
		headerKeywords[i++] = "Disposition-Notification-To";
		headerKeywords[i++] = "Disposition-Notification-Options";
		headerKeywords[i++] = "Receipt-Delivery-Option";
		headerKeywords[i++] = "Host";
		headerKeywords[i++] = "Content-Length";
	}

	/**
	 * Returns the per-message state to its defaults and generates a new message id. Log options,
	 * certificates, header names and the flags set through configuration are kept.
	 */
	@Override
	public void reset() throws ProtocolException
	{
		super.disconnect();

		micBytes = null;
		ediAttachment = new EdiAttachment();
		as2From = "";
		as2To = "";
		as2Version = "1.2";
		dispositionNotifyTo = "";
		dispositionNotificationOptions = "signed-receipt-protocol=optional, pkcs7-signature; " +
			"signed-receipt-micalg=optional, sha-256, sha1";
		receiptDeliveryOption = "";
		compressionFormat = 0;
		mdn = null;
		lastMessageId = "";
		signatureAlgorithm = "";
		messageId = "";
		messageIdUsed = false;
		subject = "";
		pendingHeaderText = "";
		encodeToTempDir = "";
		setContentType(null);
		setTimeout(60);
		originator = "";
		recipient = "";

		headerNames = new Vector();
		headerValues = new Vector();

		contentSource.clear();
		sendContentTransferEncoding = true;
		includeHeaders = true;
		messageHeaders = "";

		initMessageId();
		storage.setFileNameTemplate("%Timestamp%-sent");
		smime.reset();
	}


	/*
	 * Properties
	 */
	public void setAs2From(String v)	{ as2From = v; }
	public void setAs2To(String v)		{ as2To = v; }
	public void setMessageId(String v)	{ messageId = v; }
	public String getAs2Version()		{ return as2Version; }
	public void onCancel(String v)		{ as2Version = v; }

	public int getCompressionFormat()	{ return compressionFormat; }
	public void setCompressionFormat(int algortihm) throws ProtocolException {
		if (algortihm == 0 || algortihm == 1)
			compressionFormat = algortihm;
		else
			throw new ProtocolException(511, "Unsupported compression format.");
	}

	public String getEncryptionAlgorithm()	{ return smime.getCipherAlgorithm(); }
	public void setEncryptionAlgorithm(String v) { smime.setCipher(v); }

	public void setLogDirectory(String v) throws ProtocolException { storage.setDirectory(v); }
	public String getLogOptions() { return logOptions; }
	public void findProxyHost(String v) { logOptions = v; }

	/**
	 * Plain substring match, so any option text that contains "all" turns on every category.
	 */
	protected boolean isLogEnabled(String option) {
		return (logOptions.indexOf(LOG_ALL) != -1 || logOptions.indexOf(option) != -1);
	}
	
	public String getDirectory() { return directory; }
	/**
	 * An empty value clears the directory. Otherwise the path is made canonical, given a trailing
	 * separator and created if it is missing; any failure is reported as error 614.
	 */
	public void onWarning(String v) throws ProtocolException {
		directory = "";
		if (v.equals(""))
			return;
		try {
			directory = new File(v).getCanonicalPath();
			if (!directory.endsWith(""+File.separatorChar)) {
				directory = directory + File.separatorChar;
			}
			if (!(new File(directory)).exists()) {
				new File(directory).mkdirs();
			}
		}
		catch (Exception ie){ throw new ProtocolException(614, ProtocolException.describe(ie)); }
	}

	public String getReceiptDeliveryOption()	{ return receiptDeliveryOption; }
	public void prepareRequest(String v)		{ receiptDeliveryOption = v; }

	public String getDispositionNotificationOptions()	{ return dispositionNotificationOptions; }
	/**
	 * A bare hash name is expanded into full disposition options that request a signed receipt
	 * with that MIC hash. Any other text is stored as given.
	 */
	public void buildHttp2Headers(String v) {
		if (v.toLowerCase().equals("sha1") || v.toLowerCase().equals("sha-1")) {
			v = "signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional, sha1";
		} else if (v.toLowerCase().equals("md5")) {
			v = "signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional, md5";
		} else if (v.toLowerCase().equals("sha-256")) {
			v = "signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional, sha-256";
		} else if (v.toLowerCase().equals("sha-384")) {
			v = "signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional, sha-384";
		} else if (v.toLowerCase().equals("sha-512")) {
			v = "signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional, sha-512";
		} else if (v.toLowerCase().equals("sha-224")) {
			v = "signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional, sha-224";
		}
		dispositionNotificationOptions = v;
	}

	public void parseAuthHeader(String v) {
		dispositionNotifyTo = v;
	}

	/**
	 * Each CRLF-separated line must end with ", <hash>". The text before it becomes micBytes and
	 * the hash sets micAlgorithm, so when several lines are given the last one wins. A line with
	 * no recognized suffix throws error 524. An empty input clears micBytes but leaves
	 * micAlgorithm as it was.
	 */
	public void setHostInternal(String v) throws ProtocolException {
		if (v.equals("")) {
			micBytes = null;
		} else {
			StringTokenizer tok = new StringTokenizer(v, "\r\n");
			while(tok.hasMoreTokens()) {
				String line = tok.nextToken();
				if (line.endsWith(", sha1")) {
					micAlgorithm = 1;
					micBytes = StringUtil2.toBytes(line.substring(0, line.toLowerCase().indexOf(", sha1")));
				} else if (line.endsWith(", sha-1")) {
					micAlgorithm = 1;
					micBytes = StringUtil2.toBytes(line.substring(0, line.toLowerCase().indexOf(", sha-1")));
				} else if (line.endsWith(", md5")) {
					micAlgorithm = 2;
					micBytes = StringUtil2.toBytes(line.substring(0, line.toLowerCase().indexOf(", md5")));
				} else if (line.endsWith(", sha-256")) {
					micAlgorithm = 4;
					micBytes = StringUtil2.toBytes(line.substring(0, line.toLowerCase().indexOf(", sha-256")));
				} else if (line.endsWith(", sha-384")) {
					micAlgorithm = 5;
					micBytes = StringUtil2.toBytes(line.substring(0, line.toLowerCase().indexOf(", sha-384")));
				} else if (line.endsWith(", sha-512")) {
					micAlgorithm = 6;
					micBytes = StringUtil2.toBytes(line.substring(0, line.toLowerCase().indexOf(", sha-512")));
				} else if (line.endsWith(", sha-224")) {
					micAlgorithm = 3;
					micBytes = StringUtil2.toBytes(line.substring(0, line.toLowerCase().indexOf(", sha-224")));
				} else {
					String msg = "Unrecognized or absent hashing algorithm name in MIC value " + line;
					throw new ProtocolException(524, msg);
				}
			}
		}
	}

	/**
	 * With SSLAcceptServerCertType 1 the certificate is kept in this class's own field instead of
	 * being handled by the base class.
	 */
	@Override
	public void setSslAcceptServerCert(CertificateEntry cert) throws ProtocolException {
		if (sslAcceptServerCertType == 1)
			sslAcceptServerCert = cert;
		else
			super.setSslAcceptServerCert(cert);
	}

	@Override
	public CertificateEntry getSslAcceptServerCert() {
		if (sslAcceptServerCertType == 1)
			return sslAcceptServerCert;
		else
			return super.getSslAcceptServerCert();
	}

	/**
	 * AS2-From and AS2-To are swapped on purpose: in an MDN the partner's From header is this
	 * side's To. On any parse failure, and when no Message-Id is found, the MDN is logged if
	 * logging is enabled and error 611 is thrown.
	 */
	public void parseMdn(MimeMessage v) {
		mdn = v;
		try {
			Vector mdnHeaders = new Vector();
			HeaderBlock.parse(mdnHeaders, mdn.getHeaders());
			as2To = unquoteValue(SmimeProcessor.joinHeaders(mdnHeaders, fromHeaderName));
			as2From = unquoteValue(SmimeProcessor.joinHeaders(mdnHeaders, toHeaderName));
			messageId = mdn.getMessageId();
			if (hashLogNames) encodedMessageId = hashMessageId(messageId);
		}
		catch (Exception ex) {
			// A log file is opened here only when a log directory is set and no file is open yet,
			// because this path can run outside a send.
			if ((!storage.isDirectoryEmpty()) && (!storage.hasCurrentFile()))
					storage.openLogFile();
			String s = "Could not parse incoming message as an MDN: " + ProtocolException.describe(ex);
			if (isLogEnabled(LOG_STATUS)) storage.writeString(".log", s);
			if (isLogEnabled(LOG_ERRORS)) storage.writeString(".err", s);
			if (isLogEnabled(LOG_MDN)) {
				storage.writeBytesNamed(".mdn", StringUtil2.encodeString(mdn.getHeaders() + "\r\n"));
				storage.writeBytesNamed(".mdn", mdn.getData());
			}
			throw new ProtocolException(611, "Message was not a valid Message Disposition Notification.");
		}

		if (messageId == null || messageId.equals("")) {
			String s = "Could not parse Message Id in MDN.";
			if ((!storage.isDirectoryEmpty()) && (!storage.hasCurrentFile()))
				storage.openLogFile();
			if (isLogEnabled(LOG_STATUS)) storage.writeString(".log", s);
			if (isLogEnabled(LOG_ERRORS)) storage.writeString(".err", s);
			if (isLogEnabled(LOG_MDN)) {
				storage.writeBytesNamed(".mdn", StringUtil2.encodeString(mdn.getHeaders() + "\r\n"));
				storage.writeBytesNamed(".mdn", mdn.getData());
			}
			throw new ProtocolException(611, "Was not able to find a MessageId.");
		}
	}

	public Vector getRecipients() {
		return smime.getRecipients();
	}

	public String getSignatureAlgorithm() { return signatureAlgorithm; }

	/**
	 * A non-empty algorithm also rewrites the disposition options, so the MDN is requested with
	 * the same hash the message is signed with.
	 */
	public void maskPassword(String v) throws ProtocolException {
		try { signatureAlgorithm = IgnoreCaseUtils.normalizeHashAlgorithm(v); }
		catch (ProtocolException ex) { throw new ProtocolException(601, "Unsupported signature algorithm."); }
		
		if (signatureAlgorithm.length() > 0) buildHttp2Headers(signatureAlgorithm);
	}

	public CertificateEntry getSigningCertificate()  { return smime.getCertificate(); }
	public boolean requiresBody()  { return acceptAnySignerCert; }
	public void setAcceptAnySignerCert(boolean v) { acceptAnySignerCert = v; }
	public void setUsePss(boolean v) { smime.setHashedSignature(v); }
	public void authenticateServer(boolean v) { smime.setCipherEnabled(v); }

	public String getSubject() { return subject; }
	public void setSubject(String v) { subject = v; }

	public void setPendingHeaderText(String v) { pendingHeaderText = v; }

	public void setHeaderLabel(String v) { headerLabel = v; }
	public String getLogFileName() { return storage.getFileNameTemplate(); }
	public void setLogFileName(String v) { storage.setFileNameTemplate(v); }

	public void setRsaHashAlgorithm(String v) { rsaHashAlgorithm = v; }
	public String getRsaHashAlgorithm() { return rsaHashAlgorithm; }

	public String getMgf1HashAlgorithm() { return mgf1HashAlgorithm; }
	public void setMgf1HashAlgorithm(String v) { mgf1HashAlgorithm = v; }
	public void setOaepParams(String v) { oaepParams = v; }
	public String getOaepParams() { return oaepParams; }


	/**
	 * Both halves are random tokens; the host half is kept by refreshMessageId for the lifetime of
	 * the component.
	 */
	private void initMessageId() {
		String randomSegment = StringUtil2.createRandomId();
		String hostSegment = StringUtil2.createRandomId();

		messageId = randomSegment + "@" + hostSegment;
		messageIdUsed = false;
   }

	/**
	 * If messageId has no '@', substring(-1) throws and a completely new id is generated instead.
	 */
	private void refreshMessageId() {
		try {
			String randomSegment = StringUtil2.createRandomId();
			messageId = randomSegment + messageId.substring(messageId.indexOf('@'));
			messageIdUsed = false;
		}
		catch (Exception ex) { initMessageId(); }
	}

	@Override
	public void fireConnectionEvent(int statusCode, String description) {
		if (eventSink != null) eventSink.writeInfo(statusCode, description);
	}

	@Override
	public void fireProtocolEvent(int direction, String line) {
		if (eventSink != null) eventSink.writeWarning(direction, line);
	}
	
	@Override
	public void logMessage(int type, String message) {
		if (eventSink != null) eventSink.writeError(type, message);
	}
	
	@Override
	public void fireHeaderPair(String label, String value) {
		if (eventSink != null) eventSink.writeEntry(label, value);
	}
	
	@Override
	public void onTransferStart(int type) {
		if (eventSink != null) eventSink.setCount(type);
	}
	
	@Override
	public void onTransferEnd(int intValue) {
		if (eventSink != null) eventSink.setLevel(intValue);
	}

	/** ComponentBase's progress hook, raised as the Transfer event; the percentage is not known there (-1). */
	@Override
	public void fireProgress(int direction, long total, byte[] data) {
		onTransferProgress(direction, total, -1, data);
	}

	public void onTransferProgress(int type, long offset, int totalLength, byte[] data) {
		if (eventSink != null) eventSink.writeBlock(type, offset, totalLength, data);
	}

	@Override
	public void store(String message, byte[] data) {
		if (eventSink != null) eventSink.writeBytes(message, data);
	}

	/**
	 * An SSL negotiation line is copied into the status log only when it is logged from this
	 * component's own execution context.
	 */
	@Override
	public void onTlsStatus(String txtLine) {
		// SecureTcpClient's SSLStatus event; "own execution context" = the component's master thread
		super.onTlsStatus(txtLine);
		if (masterThread != null && HashtableUtil.currentThread() == masterThread
			&& isLogEnabled(LOG_STATUS)
			&& txtLine.contains("Negotiated SSL parameters")) {
			int offset = txtLine.indexOf("Negotiated SSL parameters");
			String sslMsg = txtLine.substring(offset);
			storage.writeString(".log", "\r\n" + sslMsg + "\r\n");
		}
	}

	@Override
	public void configure(String version, String reqText, boolean kAlive, boolean compReq, boolean svcRedir) {
	}

	@Override
	public void logRecord(String rs, String rd, String response, String rm) {}

	@Override
	public void logRecordBytes(String fragment, String name, String value, byte[] attributes) {
		if (eventSink != null)
			eventSink.writeFile(fragment, name, value, attributes);
	}

	/**
	 * When a capture buffer is set it also records the data, adding a line terminator after
	 * multi-field data.
	 */
	@Override
	public void fireDataEvent(byte[] bytes, boolean multiField) {
		if (dataCapture != null) {
			dataCapture.append(bytes);
			if (multiField) dataCapture.append(CRLF_BYTES); // HTTP line terminator
		}
		super.fireDataEvent(bytes, multiField);
	}

	@Override
	public void fireRawEvent(int intField, byte[] bytes) {
		if (rawCapture != null) {
			rawCapture.append(bytes);
		}
		super.fireRawEvent(intField, bytes);
	}

	public int indexOfHeader(String v) {
		for (int i = 0; i < headerNames.size(); i++) {
			if (v.equalsIgnoreCase((String) headerNames.elementAt(i))) return i;
		}
		return -1;
	}

	private boolean isKnownHeader(String headerName) {
		for (int i = 0; i < headerKeywords.length; i++) {
			if (headerName.equalsIgnoreCase(headerKeywords[i])) return true;
		}
		return false;
	}

	private void applyStoredHeaders() {
		int ix;

		if ((ix = indexOfHeader("Accept")) != -1)
			setAcceptHeader((String) headerValues.elementAt(ix));
		if ((ix = indexOfHeader("From")) != -1)
			setFrom((String) headerValues.elementAt(ix));
		if ((ix = indexOfHeader("Referer")) != -1)
			setReferer((String) headerValues.elementAt(ix));
		if ((ix = indexOfHeader("Pragma")) != -1)
			setPragma((String) headerValues.elementAt(ix));
	}

	/**
	 * Builds the AS2 header block. The identity, version, date, subject and Message-Id headers are
	 * written only while the To header name is set. A stored Date header overrides the current
	 * time. Custom headers are appended only when their names are not among the keywords this
	 * class writes itself.
	 */
	public String sendSocksV4Connect() {
		String ret = "";

		if (!toHeaderName.equals("")) {
			ret += SmimeProcessor.formatHeaderValue(toHeaderName, quoteValue(as2To));
			ret += SmimeProcessor.formatHeaderValue(fromHeaderName, quoteValue(as2From));
			ret += SmimeProcessor.formatHeaderValue(versionHeaderName, as2Version);
			ret += SmimeProcessor.formatHeaderValue(featuresHeaderName, featuresValue);

			int k;
			if ((k = indexOfHeader("Date")) == -1) {
				ret += SmimeProcessor.formatHeaderValue("Date", currentDateHeader());
			} else {
				ret += SmimeProcessor.formatHeaderValue("Date", (String) headerValues.elementAt(k));
			}

			ret += SmimeProcessor.formatHeaderValue("Subject", subject);
			ret += SmimeProcessor.formatHeaderValue("Message-Id", "<" + messageId + ">");
		}

		// Disposition-Notification-To is always passed to the formatter, even when empty; the
		// options and delivery headers follow only when an address is set.
		ret += SmimeProcessor.formatHeaderValue("Disposition-Notification-To", dispositionNotifyTo); 
		if (!dispositionNotifyTo.equals("")) {
			ret += SmimeProcessor.formatHeaderValue("Disposition-Notification-Options",
				dispositionNotificationOptions);
			ret += SmimeProcessor.formatHeaderValue("Receipt-delivery-option", receiptDeliveryOption);
		}
		for (int i = 0; i < headerNames.size(); i++) {
			if (!isKnownHeader((String) headerNames.elementAt(i))) {
				ret += SmimeProcessor.formatHeaderValue((String) headerNames.elementAt(i), (String) headerValues.elementAt(i));
			}
		}

		return ret;
	}

	private void resolveSignatureAlgorithm() {
		if (signatureAlgorithm.equals(""))
			signatureAlgorithm = detectHashAlgorithm(dispositionNotificationOptions, "sha-256");
		signatureAlgorithm = signatureAlgorithm.toLowerCase();
	}
	
	/**
	 * Picks the first hash name that appears in the options text, so earlier names win. For
	 * example "…micalg=optional, sha-256, sha1" contains "sha-256" before "sha1", which gives
	 * sha-256. The dashless forms are checked only when the dashed form is absent. Returns
	 * defaultAlg when the text is null, empty or names no known hash.
	 */
	public static String detectHashAlgorithm(String dnOptions, String defaultAlg) {
		String algName = defaultAlg;
		if (dnOptions != null && dnOptions.length() > 0) {
			dnOptions = dnOptions.toLowerCase();
			// Look for SHA1, MD5, SHA-256, SHA-384, SHA-512, or SHA-224 in disposition notification options
			int algEnd = dnOptions.indexOf("sha1");
			if (algEnd < 0) algEnd = dnOptions.indexOf("sha-1");
			int md5End = dnOptions.indexOf("md5");
			int sha256End = dnOptions.indexOf("sha-256");
			if (sha256End == -1) sha256End = dnOptions.indexOf("sha256");
			int sha384End = dnOptions.indexOf("sha-384");
			if (sha384End == -1) sha384End = dnOptions.indexOf("sha384");
			int sha512End = dnOptions.indexOf("sha-512");
			if (sha512End == -1) sha512End = dnOptions.indexOf("sha512");
			int sha224End = dnOptions.indexOf("sha-224");
			if (sha224End == -1) sha224End = dnOptions.indexOf("sha224");

			int idx = algEnd;
			// MAX_VALUE marks that no sha1 was found, so any other match replaces it in the min;
			// an idx of -1 can never occur after this point.
			if (idx == -1) idx = Integer.MAX_VALUE;
			if (md5End != -1) idx = Math.min(idx, md5End);
			if (sha256End != -1) idx = Math.min(idx, sha256End);
			if (sha384End != -1) idx = Math.min(idx, sha384End);
			if (sha512End != -1) idx = Math.min(idx, sha512End);
			if (sha224End != -1) idx = Math.min(idx, sha224End);

			if (idx == -1) return algName;
			if (idx == algEnd) algName = "sha1";
			else if (idx == md5End) algName = "md5";
			else if (idx == sha256End) algName = "sha-256";
			else if (idx == sha384End) algName = "sha-384";
			else if (idx == sha512End) algName = "sha-512";
			else if (idx == sha224End) algName = "sha-224";
		}
		return algName;
	}

	/**
	 * A MIC code is chosen only when the message is signed or a receipt with options is requested.
	 * The codes follow the same mapping as setHostInternal: sha1 1, md5 2, sha-224 3, sha-256 4,
	 * sha-384 5, sha-512 6. Any other name leaves 0.
	 */
	private void resolveMicAlgorithm() {
		micAlgorithm = 0;
		if (getSigningCertificate() != null ||
				(!dispositionNotifyTo.equals("")) && (!dispositionNotificationOptions.equals(""))) {
			String alg = signatureAlgorithm.toLowerCase();
			if (alg.equals("sha1")) micAlgorithm = 1;
			else if (alg.equals("md5")) micAlgorithm = 2;
			else if (alg.equals("sha-256")) micAlgorithm = 4;
			else if (alg.equals("sha-384")) micAlgorithm = 5;
			else if (alg.equals("sha-512")) micAlgorithm = 6;
			else if (alg.equals("sha-224")) micAlgorithm = 3;
		}
	}

	/**
	 * Formats an RFC-style HTTP date in GMT, for example "Tue, 03 Jun 2025 14:05:09 GMT".
	 */
	static String currentDateHeader() {
		DateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", new Locale(""));
		fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		return fmt.format(new Date());
	}

	/**
	 * The file must hold headers, then CRLFCRLF, then the body. A separator at offset 0, meaning
	 * no headers, is rejected just like a missing one.
	 */
	private void loadMdnFile(String v) throws ProtocolException {
		InputStream in = null;
		ArrayUtil result = new ArrayUtil();
		try {
			in = new FileInputStream(v);
			byte[] buf = new byte[4096];
			int nbrRead = in.read(buf);
			while (nbrRead > 0) { result.append(buf, 0, nbrRead); nbrRead = in.read(buf); }
		}
		catch (ProtocolException ex) { throw ex; }
		catch (Exception e) {throw new ProtocolException(305, "Failed to process MDN file (" + ProtocolException.describe(e) + ").");}
		finally {
			if (in != null) {
				try { in.close(); in = null; }
				catch (Exception ee) { }
			}
		}

		int headersEnd = result.indexOf(AbstractStore.DOUBLE_CRLF_BYTES);
		if (headersEnd > 0) {
			String headersBlock = StringUtil2.fromBytes(result.copyRange(0, headersEnd));
			byte[] body = result.copyFrom(headersEnd + AbstractStore.DOUBLE_CRLF_BYTES.length);
			parseMdn(new MimeMessage(headersBlock, body, false));
		} else throw new ProtocolException(305, "Cannot find headers separator(CRLFCRLF) of MDN file.");
	}

	/**
	 * Scanning resumes after the inserted text, so a replacement that contains v is not replaced
	 * again. An empty v would loop forever, because the index never moves past it.
	 */
	public static String replaceAll(String source, String v, String r) {
		int index = 0;
		String ret = source;
		while (true) {
			if ((index = ret.indexOf(v, index)) != -1) {
				ret = ret.substring(0, index) + r + ret.substring(index + v.length());
				index += r.length();
			} else return ret;
		}
	}

	public static String unfoldHeader(String source) {
		return replaceAll(replaceAll(source, "\r\n ", " "), "\r\n\t", "\t");
	}

	/**
	 * Quotes only values that contain a space, a backslash or a double quote, escaping backslashes
	 * first so the escapes added for quotes are not doubled. For example a b"c becomes "a b\"c".
	 */
	public static String quoteValue(String source) {
		if (source == null || source.length() == 0) return source;

		boolean needQuotes = source.indexOf(" ") != -1 ||
			source.indexOf("\\") != -1 || source.indexOf("\"") != -1;

		if (!needQuotes) return source;
		else {
			String ret = replaceAll(source, "\\", "\\\\");
			ret = replaceAll(ret, "\"", "\\\"");
			return "\"" + ret + "\"";
		}
	}

	/**
	 * Applies only when the value starts with a quote. A missing closing quote drops just the
	 * opening one. The last character is checked on the untrimmed text but removed from the
	 * trimmed text, so trailing spaces change which character is cut.
	 */
	public static String unquoteValue(String source) {
		if (source == null || source.length() == 0) return source;
		if (source.charAt(0) != '\"') return source;

		String trimmed = source.trim();
		if (source.charAt(source.length()-1) == '\"') {
			trimmed = trimmed.substring(1, trimmed.length()-1);
		}
		else trimmed = trimmed.substring(1, trimmed.length());
		trimmed = replaceAll(trimmed, "\\\"", "\"");
		trimmed = replaceAll(trimmed, "\\\\", "\\");

		return trimmed;
	}

	protected String getOriginator() { return as2From; }
	protected String getRecipient() { return as2To; }

	@Override
	protected String getConfigValue(PropertyAccessor attr) throws ProtocolException {
		if (attr.matchesName("AS2Version")) {
			if (attr.isBare()) {
				return getAs2Version();
			}
			else {
				onCancel(attr.getValueString());
			}
		}
		else if (attr.matchesName("AuthScheme")) {
			if (attr.isBare()) {
				return "" + getAuthScheme();
			}
			else {
				setAuthScheme(attr.getInt());
			}
		}
		else if (attr.matchesName("BinarySignature")) {
			if (attr.isBare()) {
				return ""+binarySignature;
			}
			else {
				binarySignature = attr.getBoolean();
			}
		}
		else if (attr.matchesName("Data-Dir")) {
			dataDir = attr.getValueString();
		}
		else if (attr.matchesName("DebugInfo")) {
			return debugInfo;
		}
		else if (attr.matchesName("AcceptAnySignerCert")) {
			if (attr.isBare()) {
				return ""+requiresBody();
			}
			else {
				setAcceptAnySignerCert(attr.getBoolean());
			}
		}
		else if (attr.matchesName("FollowRedirects")) {
			if (attr.isBare()) {
				return ""+getFollowRedirects();
			}
			else {
				setFollowRedirects(attr.getInt());
			}
		}
		else if (attr.matchesName("From")) {
			if (attr.isBare()) {
				return getFrom();
			}
			else {
				setFrom(attr.getValue());
			}
		}
		else if (attr.matchesName("GetSSLUrl")) {
			if (attr.isBare()) {
				return "";
			}
			else {
				fetchSslUrl(attr.getValue());
			}
		}
		else if (attr.matchesName("InSitu-Archive-Dir")) {
			inSituArchiveDir = attr.getValueString();
		}
		else if (attr.matchesName("InSitu-File")) {
		}
		else if (attr.matchesName("InSitu-Log-Dir")) {
			inSituLogDir = attr.getValueString();
		}
		else if (attr.matchesName("InSitu-MyId")) {
			inSituMyId = attr.getValueString();
		}
		else if (attr.matchesName("InSitu-Originator")) {
			return "";
		}
		else if (attr.matchesName("InSitu-Payload-Dir")) {
			inSituPayloadDir = attr.getValueString();
		}
		else if (attr.matchesName("InSitu-Recipient")) {
			return "";
		}
		else if (attr.matchesName("InSitu-Request-Dir")) {
			inSituRequestDir = attr.getValueString();
		}
		else if (attr.matchesName("InSitu-Start")) {
		}
		else if (attr.matchesName("InSitu-Status-Dir")) {
			inSituStatusDir = attr.getValueString();
		}
		else if (attr.matchesName("LogOptions")) {
			if (attr.isBare()) {
				return getLogOptions();
			}
			else {
				findProxyHost(attr.getValueString().toLowerCase());
			}
		}
		else if (attr.matchesName("Password")) {
			if (attr.isBare()) {
				return getPassword();
			}
			else {
				setPassword(attr.getValue());
			}
		}
		else if (attr.matchesName("PostToFile")) {
			if (attr.isBare()) {
				return "";
			}
			else {
				String fileName = attr.getValueString();
				String proc = "";
				// The value may carry a ";cemreq" or ";cemres" suffix to post a certificate
				// exchange. A ';' at position 0 is not treated as a separator.
				int p = fileName.indexOf(";");
				if (p > 0) {
					proc = fileName.substring(p + 1);
					fileName = fileName.substring(0, p);
				}
				if (proc.equalsIgnoreCase("cemreq")) cemMode = 1;
				else if (proc.equalsIgnoreCase("cemres")) cemMode = 2;
				// The finally block resets cemMode to 0 so a failed post cannot leave later sends
				// in certificate exchange mode.
				try {
					postToFile(fileName);
				}
				finally {
					cemMode = 0;
				}
			}
		}
		else if (attr.matchesName("IncludeHeaders")) {
			if (attr.isBare()) {
				return includeHeaders ? "True" : "False";
			}
			else {
				includeHeaders = attr.getBoolean();
			}
		}
		else if (attr.matchesName("MDNFile")) {
			if (attr.isBare()) {
				return "";
			}
			else {
				loadMdnFile(attr.getValueString());
			}
		}
		else if (attr.matchesName("MessageHeaders") && attr.isBare()) {
			return messageHeaders;
		}
		else if (attr.matchesName("Subject")) {
			if (attr.isBare()) {
				return getSubject();
			}
			else {
				setSubject(attr.getValue());
			}
		}
		else if (attr.matchesName("User")) {
			if (attr.isBare()) {
				return getUser();
			}
			else {
				setUser(attr.getValue());
			}
		}
		else if (attr.matchesName("UserAgent")) {
			if (attr.isBare()) {
				return getUserAgent();
			}
			else {
				setUserAgent(attr.getValue());
			}
		}
		else if (attr.matchesName("EncodedMessageId")) {
			if (attr.isBare()) {
				return encodedMessageId;
			}
			else {
				encodedMessageId = attr.getValue();
			}
		}
		else if (attr.matchesName("HashLogNames")) {
			if (attr.isBare()) {
				return ""+hashLogNames;
			}
			else {
				hashLogNames = attr.getBoolean();
			}
		}
		else if (attr.matchesName("QuoteEncodedMessageId")) {
			if (attr.isBare()) {
				return ""+quoteEncodedMessageId;
			}
			else {
				quoteEncodedMessageId = attr.getBoolean();
			}
		}
		else if (attr.matchesName("EncodeToTempDir")) {
			if (attr.isBare()) {
				return encodeToTempDir;
			}
			else {
				encodeToTempDir = attr.getValue();
			}
		}
		else if (attr.matchesName("LogFilename")) {
			if (attr.isBare()) {
				return getLogFileName();
			}
			else {
				setLogFileName(attr.getValue());
			}
		}
		else if (attr.matchesName("SendContentTransferEncoding")) {
			if (attr.isBare()) {
				return ""+sendContentTransferEncoding;
			}
			else {
				sendContentTransferEncoding = attr.getBoolean();
			}
		}
		else if (attr.matchesName("CompressFirst")) {
			if (attr.isBare()) {
				return ""+smime.isCompressFirst();
			}
			else {
				smime.setCompressFirst(attr.getBoolean());
			}
		}
		else if (attr.matchesName("UsePSS")) {
			if (attr.isBare()) {
				return ""+smime.isHashedSignature();
			}
			else {
				smime.setHashedSignature(attr.getBoolean());
			}
		}
		else if (attr.matchesName("LogDebug")) {
			if (attr.isBare()) {
				return ""+storage.isEnabled();
			}
			else {
				storage.setEnabled(attr.getBoolean());
			}
		}
		else if (attr.matchesName("LogHeadersToSeparateFile")) {
			if (attr.isBare()) {
				return ""+logHeadersToSeparateFile;
			}
			else {
				logHeadersToSeparateFile = attr.getBoolean();
			}
		}
		else if (attr.matchesName("CEMRequestId") && attr.isBare()) {
			return certExchange.getRequestId();
		}
		else if (attr.matchesName("CEMNormalizeIssuer")) {
			if (attr.isBare()) {
				return ""+certExchange.isIncludeDetails();
			}
			else {
				certExchange.setIncludeDetails(attr.getBoolean());
			}
		}
		else if (attr.matchesName("SSLAcceptServerCertType")) {
			if (attr.isBare()) {
				return ""+sslAcceptServerCertType;
			}
			else {
				sslAcceptServerCertType = attr.getInt();
			}
		}
		else if (attr.matchesName("ReceiptSignerCertType")) {
			if (attr.isBare()) {
				return ""+receiptSignerCertType;
			}
			else {
				receiptSignerCertType = attr.getInt();
			}
		}
		else if (attr.matchesName("CustomData")) {
			if (attr.isBare()) {
				return customData;
			}
			else {
				customData = attr.getValue();
			}
		}
		else if (attr.matchesName("MDNDisposition") && attr.isBare()) {
			return mdn == null ? "" : mdn.getDisposition();
		}
		else if (attr.matchesName("AllowMDNWarnings")) {
			if (attr.isBare()) {
				return ""+allowMdnWarnings;
			}
			else {
				allowMdnWarnings = attr.getBoolean();
			}
		}
		else if (attr.matchesName("WrapDigestInfo")) {
			if (attr.isBare()) {
				return ""+smime.isIncludeContent();
			}
			else {
				smime.setIncludeContent(attr.getBoolean());
			}
		}
		else if (attr.matchesName("UseOAEP")) {
			if (attr.isBare()) {
				return ""+smime.isCipherEnabled();
			}
			else {
				smime.setCipherEnabled(attr.getBoolean());
			}
		}
		else if (attr.matchesName("NormalizeMIC")) {
			if (attr.isBare()) {
				return ""+normalizeMic;
			}
			else {
				normalizeMic = attr.getBoolean();
			}
		}
		else if (attr.matchesName("RSAHashAlgorithm")
			|| attr.matchesName("OAEPRSAHashAlgorithm")) {
			if (attr.isBare()) {
				return ""+getRsaHashAlgorithm();
			}
			else {
				setRsaHashAlgorithm(attr.getValueString());
			}
		}
		else if (attr.matchesName("MGF1HashAlgorithm")
			|| attr.matchesName("OAEPMGF1HashAlgorithm")) {
			if (attr.isBare()) {
				return ""+getMgf1HashAlgorithm();
			}
			else {
				setMgf1HashAlgorithm(attr.getValueString());
			}
		}
		else if (attr.matchesName("OAEPParams")) {
			if (attr.isBare()) {
				return ""+getOaepParams();
			}
			else {
				setOaepParams(attr.getValueString());
			}
		}
		else if (attr.matchesName("ApplyB64Encoding")) {
			if (attr.isBare()) {
				return ""+applyBase64Encoding;
			}
			else {
				applyBase64Encoding = attr.getBoolean();
			}
		}
		else if (attr.matchesName("AcceptAnyHashAlgorithm")) {
			if (attr.isBare()) {
				return ""+acceptAnyHashAlgorithm;
			}
			else {
				acceptAnyHashAlgorithm = attr.getBoolean();
			}
		}
		else if (attr.matchesName("RequiredSignatureAlgorithms")) {
			if (attr.isBare()) {
				return requiredSignatureAlgorithms;
			}
			else {
				requiredSignatureAlgorithms = attr.getValueString();
			}
		}
		else if (attr.matchesName("UseQuotesInHeaders")) {
			if (attr.isBare()) {
				return "" + useQuotesInHeaders;
			}
			else {
				useQuotesInHeaders = attr.getBoolean();
			}
		}
		else {
			// Settings not matched above are tried here, and anything still unknown is passed on
			// to the base class.
			if(attr.matchesName("LazyCreateLogFile")) {
				if(attr.isBare()) {
					return ""+storage.getOverwrite();
				}
				storage.setOverwrite(attr.getBoolean());
				return "";
			} else if(attr.matchesName("IgnoreLoggingErrors")) {
				if(attr.isBare()) {
					return ""+storage.getIgnoreErrors();
				}
				storage.setIgnoreErrors(attr.getBoolean());
				return "";
			}else if(attr.matchesName("SignerInfoStrictVersionCheck")) {
				// This flag is static, so changing it affects every instance in the process.
				if (attr.isBare()) {
					return "" + HandshakeMessage.strictVersionCheck;
				}
				HandshakeMessage.strictVersionCheck = attr.getBoolean();
				return "";
			}
			else {
				return super.getConfigValue(attr);
			}
		}
		return "";
	}

	/**
	 * Reads the whole stream so its length is known before any header is written. With no
	 * EncodeToTempDir the data stays in memory; otherwise it is written to a temp file that
	 * postToFile deletes later. Either way the source stream is closed and contentLength holds the
	 * byte count.
	 */
	private InputStream bufferStream(InputStream stream) throws ProtocolException {
		tempFile = null;
		OutputStream out = null;
		contentLength = 0;
		try {
			if (encodeToTempDir == null || encodeToTempDir.length() == 0) {
				ArrayUtil data = new ArrayUtil();
				byte[] readBuf = new byte[65536];
				int nbrRead = stream.read(readBuf, 0, readBuf.length);
				while (nbrRead > 0) {
					data.append(readBuf, 0, nbrRead);
					contentLength += nbrRead;
					nbrRead = stream.read(readBuf, 0, readBuf.length);
				}
				return new ByteArrayInputStream(data.getBuffer(), 0, data.length());
			} else {
				tempFile = File.createTempFile("as2", ".tmp", encodeToTempDir.length() == 0 ? null : new File(encodeToTempDir));
				out = new FileOutputStream(tempFile, false);
				byte[] data = new byte[4096];
				int nbrRead = stream.read(data, 0, data.length);
				while (nbrRead > 0) {
					out.write(data, 0, nbrRead);
					contentLength += nbrRead;
					nbrRead = stream.read(data, 0, data.length);
				}
				out.flush();
				out.close();
				out = null;
				return new FileInputStream(tempFile);				
			}
		}
		catch (IOException ioe) {
			throw new ProtocolException(751, ProtocolException.describe(ioe));
		}
		finally {
			if (out != null) {
				try { out.close(); out = null;	}
				catch (IOException e) {}
			}
			if (stream != null) {
				try { stream.close(); stream = null; }
				catch (IOException e) {}
			}
		}
	}

	/**
	 * Wraps the main EDI data and each extra attachment into one multipart/related body. Parts get
	 * content ids mime-part-0, mime-part-1 and so on in order, and index 0 is always the main EDI
	 * part, named as the start part.
	 */
	private InputStream buildMultipart(InputStream stream) throws ProtocolException {
		if (stream == null) throw new ProtocolException(613, "EDI Data not specified.");
		byte[] content = null;
		try {
			MimeBodyPart main = new MimeBodyPart(stream);
			if (useQuotesInHeaders) {
				main.parseDisposition("attachment; name=\"" + ediAttachment.getFileName() + "\"; " +
					"filename=\"" + ediAttachment.getFileName() + "\"");
			} else {
				main.parseDisposition("attachment; name=" + ediAttachment.getFileName() + "; " +
					"filename=" + ediAttachment.getFileName());
			}
			if (ediAttachment.getContentType() == null || ediAttachment.getContentType().equals(""))
				main.setContentType("application/octet-stream");
			else
				main.setContentType(ediAttachment.getContentType());

			Vector parts = contentSource.getParts();
			// The shared parts list is cleared so parts from an earlier send are not carried into
			// this one.
			parts.clear();
			parts.addElement(main);
			
			for (int i = 0; i < attachments.size(); i++) {
				ContentStream attInfo = (ContentStream)(attachments.elementAt(i));
				MimeBodyPart part = new MimeBodyPart();
				if (attInfo.getInputStream() != null) {
					part.setInputStream(attInfo.getInputStream());
					part.setFileName(attInfo.getFile());
					part.parseDisposition("attachment");
				} else {
					part.setFilePath(attInfo.getFile());
				}
				if (!StringUtil2.isEmpty(attInfo.getName())) {
					part.setName(attInfo.getName());
					if (StringUtil2.isEmpty(part.getFileName()))
						part.setFileName(attInfo.getName());
				}
				String cType = attInfo.getContentType();
				if (cType != null && cType.length() > 0) part.setContentType(attInfo.getContentType());
				parts.addElement(part);
			}

			for (int i = 0; i < parts.size(); i++) {
				MimeBodyPart part = (MimeBodyPart) parts.elementAt(i);
				part.parseContentTypeParams("");
				part.setContentId("<mime-part-" + i + ">");
				// Encoding index 2 is used when ApplyB64Encoding is set, otherwise 4; the same
				// index 2 is used for the base64-only body in buildRequestStream.
				if (applyBase64Encoding) {
					part.setEncodingIndex(2);
				} else {
					part.setEncodingIndex(4);
				}
			}
			contentSource.build();
			if (useQuotesInHeaders) {
				contentTypeOverride = "multipart/related;  " +  "boundary=\"" + contentSource.getBoundary() + "\"; " +
					" start=\"" + main.getContentId() + "\"; " + " type=\"" + main.getContentType() + "\"";
			} else {
				contentTypeOverride = "multipart/related;  " +  "boundary=" + contentSource.getBoundary() + "; " +
					" start=" + main.getContentId() + "; " + " type=" + main.getContentType();
			}
			content = contentSource.getBody();
		}
		finally {
			try { stream.close(); stream = null; }
			catch (IOException ioe) {}
			contentSource.clear();
		}
		
		// Skip a leading CRLF produced before the first boundary
		int offDataStart = 0;
		// Dropping these two bytes makes the body begin directly at the first boundary line.
		if (content[0] == '\r' && content[1] == '\n') offDataStart = 2;

		return new ByteArrayInputStream(content, offDataStart, content.length - offDataStart);
	}

	/**
	 * Builds a certificate exchange message: the XML part comes first and, for a request only, is
	 * followed by one certs-only part per certificate. The boundary is returned through
	 * boundaryRet[0] so the caller can write it into the Content-Type.
	 */
	private InputStream buildCertExchangeStream(String[] boundaryRet) throws ProtocolException {
		boolean addCerts = cemMode == 1;
		Vector certs = certExchange.getCertificates();
		certExchange.setPartnerName(as2From);
		String xml = addCerts? certExchange.toRequestXml() : certExchange.toResponseXml();
		ContentSource mpw = new ContentSource(null, new Object());
		Vector mb = mpw.getParts();
		mpw.setWriteHeaders(false);

		MimeBodyPart xmlPart = new MimeBodyPart();
		xmlPart.setContent(StringUtil2.toUtf8Bytes(xml));
		xmlPart.setContentType("application/ediint-cert-exchange+xml");
		xmlPart.setContentId("<" + CertificateExchangeXml.generateId() + ".xml>");
		xmlPart.setEncoding("");
		mb.add(xmlPart);

		for (int i = 0; addCerts && i < certs.size(); i++) {
			TrustMessage tm = (TrustMessage) certs.get(i);
			MimeBodyPart certPart = new MimeBodyPart();
			certPart.setContent(tm.getCertificate());
			certPart.setContentType("application/pkcs7-mime; smime-type=certs-only");
			certPart.setContentId("<" + tm.getContentId() + ">");
			certPart.setEncoding("");
			mb.add(certPart);
		}

		mpw.build();
		boundaryRet[0] = mpw.getBoundary();
		return new ByteArrayInputStream(mpw.getBody());
	}

	/**
	 * Expands log file name tags. For MessageId, any enclosing angle brackets are removed before
	 * hashing or formatting, and an empty id becomes the literal NULL. Returns false for tags this
	 * class does not handle.
	 */
	@Override
	public boolean accept(StringBuffer sb, String tag) {
		if (tag.equalsIgnoreCase("AS2To"))
			sb.append(as2To);
		else if (tag.equalsIgnoreCase("MessageId")) {
			String emId = messageId;
			if (emId != null && emId.length() != 0) {
				int emBeg = 0;
				if (emId.length() > 0 && emId.charAt(0) == '<') emBeg++;
				int emEnd = emId.length();
				if (emId.charAt(emEnd - 1) == '>') emEnd--;
				emId = emId.substring(emBeg, emEnd);

				if (hashLogNames)
					encodedMessageId = hashMessageId(emId);
				else
					encodedMessageId = MimeBodyPart.sanitizeFileName(emId);
			} else {
				encodedMessageId = "NULL";
			}

			if (quoteEncodedMessageId) sb.append("{" + encodedMessageId + "}");
			else sb.append(encodedMessageId);
		}
		else if (tag.equalsIgnoreCase("CustomData")) {
			sb.append(customData);
		}
		else return false;
		return true;
	}
	
	public static String hashMessageId(String messageId) {
		try {
			return StringUtil2.fromBytes(StringUtil2.encode(8, CipherEngine.digest("sha1", StringUtil2.toBytes(messageId))));
		}
		catch (Exception ex) { throw new ProtocolException(ex); }
	}
	
	public InputStream openRequestStream() throws ProtocolException {
		return buildRequestStream(true);
	}

	/**
	 * Builds the outgoing body and header text. Order matters: the payload stream is chosen first,
	 * then the hash and MIC algorithms are resolved, then the message id is refreshed and headers
	 * are composed, and only then is the stream wrapped for signing, encryption or compression.
	 * The wrapping step reads signatureAlgorithm and micAlgorithm, so they must be settled before
	 * it.
	 */
	private InputStream buildRequestStream(boolean setLogFile) {
		// Cleared so a MIC left over from an earlier send is never reported for this message; it
		// is filled again either by the base64 branch below or after the stream is drained.
		micBytes = null;

		InputStream stream;

		setContentType(null);

		debugInfo += "[ --- CAS2Sender --- ]\r\n";
		debugInfo += " AS2From = " + as2From + "\r\n";
		debugInfo += " AS2To = " + as2To + "\r\n";
		debugInfo += " URL: " + getUrl() + "\r\n";

		if (!storage.isDirectoryEmpty())
			storage.openLogFile();
		else
			storage.clearCurrentFile();

		// The AS2-From and AS2-To checks apply only while their header names are non-empty;
		// clearing a header name turns off both the header and the requirement.
		if (!fromHeaderName.equals("") && as2From.equals("")) {
			throw new ProtocolException(651, "You must set AS2From before posting.");
		}
		if (!toHeaderName.equals("") && as2To.equals("")) {
			throw new ProtocolException(651, "You must set AS2To before posting.");
		}

		String[] pContentId = new String[]{""};
		// cemMode 0 is an ordinary EDI post. Modes 1 and 2 are set only for the length of a
		// PostToFile call and send a certificate exchange request or response instead.
		if (cemMode == 0) {
			stream = ediAttachment.getInputStream();
			// Source precedence is an explicit stream, then a file path, then in-memory content.
			// If none is set the stream stays null, and buildMultipart rejects that only when
			// attachments exist.
			if (stream == null) {
				if (ediAttachment.getFilePath() != null && ediAttachment.getFilePath().length() > 0) {
					try {
						stream = new FileInputStream(ediAttachment.getFilePath());
					}
					catch (IOException e)	{
						String msg = "Could not open EDI data file: " + ProtocolException.describe(e);
						throw new ProtocolException(e, 303, msg);
					}
				} else if (ediAttachment.getContent() != null) {
					stream = new ByteArrayInputStream(ediAttachment.getContent());
				}
			}

			// Extra attachments turn the body into multipart/related. buildMultipart also sets
			// contentTypeOverride, which the header code below picks up in place of the
			// attachment's own content type.
			if (attachments.size() > 0) stream = buildMultipart(stream);

		} else {
			stream = buildCertExchangeStream(pContentId);
		}

		resolveSignatureAlgorithm();
		resolveMicAlgorithm();


		setPostData((byte[] )null);
		setMaxBytes((long)0);

		// Posting twice with the same id would reuse a Message-Id, so the random part before '@'
		// is renewed while the host part is kept.
		if (lastMessageId.equals(messageId)) refreshMessageId();
		lastMessageId = messageId;
		applyStoredHeaders();
		outgoingHeaders = sendSocksV4Connect();

		boolean sign = false;
		boolean compress = false;
		boolean encrypt = false;

		// Encryption needs both at least one recipient and a non-empty cipher name; either alone
		// leaves the body unencrypted.
		if (getRecipients().size() > 0 && !getEncryptionAlgorithm().equals("")) encrypt = true;
		if (getSigningCertificate() != null) sign = true;
		if (getCompressionFormat() == 1) compress = true;

		debugInfo += "[AS2Sender] Sign: " + sign + " Encrypt: " + encrypt + " Compress: " + compress + "\r\n";

		if (isLogEnabled(LOG_STATUS)) {
			if (!getUrl().equals("")) storage.writeString(".log", "OUTGOING TRANSMISSION TO " + getUrl() + "\r\n");
			storage.writeString(".log", "Originator: " + getOriginator() + "\r\n");
			storage.writeString(".log", "Recipient: " + getRecipient() + "\r\n");
			storage.writeString(".log", "Signature: " + (sign ? "on (" + getSignatureAlgorithm() + ")" : "off") + "\r\n");
			storage.writeString(".log", "Encryption: " + (encrypt ? "on (" + getEncryptionAlgorithm() + ")" : "off") + "\r\n");
			storage.writeString(".log", "Compression: " + (compress ? "on" : "off") + "\r\n");
			storage.writeString(".log", "Filename: " + ediAttachment.getFileName() + "\r\n");

			storage.writeString(".log", "MDN Requested: ");
			// An empty receipt delivery option with a notify address means a synchronous MDN in
			// the same HTTP response; a non-empty option names an asynchronous return address.
			if (!dispositionNotifyTo.equals("") && receiptDeliveryOption.equals("")) {
				storage.writeString(".log", "Synchronous\r\n");
			} else if (!dispositionNotifyTo.equals("")) {
				storage.writeString(".log", "Asynchronous: " + receiptDeliveryOption + "\r\n");
			} else
				storage.writeString(".log", "None\r\n");
			if (!dispositionNotifyTo.equals(""))
				storage.writeString(".log", "MDN Signature: " + (
					dispositionNotificationOptions.toLowerCase().indexOf("signed-receipt-protocol") != -1? "on" : "off"));
		}
		smime.setLogger(isLogEnabled(LOG_PAYLOAD) ? storage : null);
		smime.setDigestAlgorithm(getRsaHashAlgorithm());
		smime.setCipherParam(getMgf1HashAlgorithm());
		smime.setRecipientParam(getOaepParams());

		// The payload log wraps the stream before S/MIME processing, so the .dat file holds the
		// plain content, not the signed or encrypted bytes.
		if (isLogEnabled(LOG_PAYLOAD)) stream =
			new ObservedInputStream(stream, storage, ".dat");

		
		InputStream smimeStream;
		if (sign || encrypt || compress) {
			// Sending signed, encrypted or compressed
			String extraContentTypeHeaders = "";
			// For a normal post the inner MIME headers go inside the signed or encrypted entity.
			// Without an override they describe the single attachment; with one they carry the
			// multipart/related type from buildMultipart.
			if (cemMode == 0) {
				if (contentTypeOverride.equals("")) {
					extraContentTypeHeaders = extraContentTypeHeaders +
						(useQuotesInHeaders?
							SmimeProcessor.formatHeaderValue("Content-Type", ediAttachment.getContentType()) +
								( sendContentTransferEncoding ? SmimeProcessor.formatHeaderValue("Content-Transfer-Encoding", "binary") : "") +
								SmimeProcessor.formatHeaderValue("Content-Disposition", "Attachment; filename=\"" + ediAttachment.getFileName() + "\"") :
							SmimeProcessor.formatHeaderValue("Content-Type", ediAttachment.getContentType()) +
								( sendContentTransferEncoding ? SmimeProcessor.formatHeaderValue("Content-Transfer-Encoding", "binary") : "") +
								SmimeProcessor.formatHeaderValue("Content-Disposition", "Attachment; filename=" + ediAttachment.getFileName())
							);
				} else {
					extraContentTypeHeaders = extraContentTypeHeaders +
						SmimeProcessor.formatHeaderValue("Content-Type", contentTypeOverride) + "\r\n";
				}
			} else {
				// pContentId[0] holds the multipart boundary returned by buildCertExchangeStream,
				// even though its name suggests a content id.
				if (useQuotesInHeaders)
					extraContentTypeHeaders +=
						SmimeProcessor.formatHeaderValue("Content-Type", "multipart/related; " +
							"type=\"application/ediint-cert-exchange+xml\"; " +
							"boundary=\"" + pContentId[0] + "\"");
				else
					extraContentTypeHeaders +=
						SmimeProcessor.formatHeaderValue("Content-Type", "multipart/related; " +
							"type=application/ediint-cert-exchange+xml; " +
							"boundary=" + pContentId[0]);
			}
			if (binarySignature)
				smime.setEmbedCerts(true);
			smime.setHashName(signatureAlgorithm);
			smimeStream = smime.wrapStream(stream, encrypt, compress, sign, 
				extraContentTypeHeaders, applyBase64Encoding, micAlgorithm);
			String bodyHeaders = smime.getHeaders();
			// When quoting is turned off, every double quote is removed from the S/MIME headers as
			// well, so values made here and values made by the S/MIME layer stay consistent.
			if (!useQuotesInHeaders) {
				bodyHeaders = bodyHeaders.replace("\"", "");
			}
			// Folded header lines are joined back into single lines before being appended to the
			// HTTP headers.
			outgoingHeaders += unfoldHeader(bodyHeaders);
		} else {
			//Not encrypting or signing...
			if (!applyBase64Encoding) {
				smimeStream = smime.wrapStream(stream, encrypt, compress, sign, "", applyBase64Encoding, micAlgorithm);
				if (cemMode == 0) {
					if (!ediAttachment.getFileName().equals("")) {
						if (useQuotesInHeaders) {
							outgoingHeaders += SmimeProcessor.formatHeaderValue("Content-Disposition", 
								"Attachment; filename=\"" + ediAttachment.getFileName() + "\"");
						} else {
							outgoingHeaders += SmimeProcessor.formatHeaderValue("Content-Disposition", 
								"Attachment; filename=" + ediAttachment.getFileName());
						}
					}
					if (contentTypeOverride.equals("")) {
						outgoingHeaders += SmimeProcessor.formatHeaderValue("Content-Type", ediAttachment.getContentType());
					} else {
						outgoingHeaders += SmimeProcessor.formatHeaderValue("Content-Type", contentTypeOverride);
					}
				} else {
					// Cert Exchange
					if (useQuotesInHeaders) {
						outgoingHeaders += SmimeProcessor.formatHeaderValue("Content-Type", "multipart/related; " +
							"type=\"application/ediint-cert-exchange+xml\"; " +
							"boundary=\"" + pContentId[0] + "\"");
					} else {
						outgoingHeaders += SmimeProcessor.formatHeaderValue("Content-Type", "multipart/related; " +
							"type=application/ediint-cert-exchange+xml; " +
							"boundary=" + pContentId[0]);
					}
				}
			} else {
				// With base64 requested but no signing, encryption or compression, the body is
				// built here as a single MIME part. The digest is taken while the part is written,
				// so micBytes is ready once writeTo returns, and micAlgorithm is forced to 1 to
				// match.
				MdnDigestInputStream digestStream =
					new MdnDigestInputStream(stream, "", 1);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ContentSource mpw = new ContentSource(null, new Object());
				MimeBodyPart part = new MimeBodyPart();
				part.setEncodingIndex(2);
				if (contentTypeOverride.equals("")) {
					part.setContentType(this.ediAttachment.getContentType());
				} else {
					part.setContentType(contentTypeOverride);
				}
				part.setInputStream(digestStream);
				mpw.getParts().addElement(part);
				// The one part is the whole body: its fields go out with the HTTP headers and its
				// content, read through the digest, is written base64-encoded (RFC 2045 6.8).
				try {
					baos.write(java.util.Base64.getMimeEncoder(76, CRLF_BYTES).encode(StringUtil.readFully(digestStream)));
				} catch (IOException ioe) {
					throw new ProtocolException(ioe, 751, "Error reading stream.");
				}
				outgoingHeaders += part.getHeaderString();
				micAlgorithm = 1;
				micBytes = StringUtil2.encode(1, digestStream.getDigest()); // base64 MIC (RFC 4130 7.3.1)
				smimeStream = toInputStream(baos);
			}
		}

		// Per-message part headers are set only when both a directory and a receipt delivery
		// option are set. The id passed is the raw messageId, hashed if hashLogNames is on.
		if (getDirectory().equals("") == false && (!getReceiptDeliveryOption().equals(""))) {
			encodedMessageId = messageId;
			if(hashLogNames)
			{
				encodedMessageId = hashMessageId(encodedMessageId);
			}
			smime.setPartHeaders(getDirectory(), getDispositionNotificationOptions(), encodedMessageId, customData);
		}

		stream = smimeStream;
		// The request log needs the header block to end with a blank line. Line breaks are added
		// until the text ends in CRLFCRLF, so empty headers still give a blank line.
		if (setLogFile && isLogEnabled(LOG_REQUEST)) {
			String metaHeaders = outgoingHeaders;
			while (!metaHeaders.endsWith("\r\n\r\n")) metaHeaders += "\r\n";
			if (logHeadersToSeparateFile) storage.writeString(".headers", metaHeaders);
			stream = new ObservedInputStream(stream, storage, ".req",
					logHeadersToSeparateFile ? null : metaHeaders, true);
		}
		return stream;
	}

	/**
	 * Writes the complete request to a file instead of posting it. With includeHeaders the body
	 * must be fully buffered first, because Content-Length is written ahead of the body. Without
	 * it the length is counted while copying and only the header text is kept in messageHeaders.
	 */
	private void postToFile(String fileName) throws ProtocolException {
		resetTransferState();
		InputStream in = openRequestStream();
		FileOutputStream out = null;
		try {
			File dataFile = new File(fileName);
			out = new FileOutputStream(dataFile);
			if (includeHeaders) {
				in = bufferStream(in);
				setOtherHeaders("Content-Length: " + contentLength + "\r\n" + outgoingHeaders);
				out.write(buildHeaderBytes("POST"));

				byte[] readBuf = new byte[4096];
				int nbrRead = in.read(readBuf, 0, readBuf.length);
				while (nbrRead > 0) {
					out.write(readBuf, 0, nbrRead);
					nbrRead = in.read(readBuf, 0, readBuf.length);
				}
			} else {
				byte[] readBuf = new byte[4096];
				long bytesSoFar = 0;
				int nbrRead = in.read(readBuf, 0, readBuf.length);
				while (nbrRead > 0) {
					out.write(readBuf, 0, nbrRead);
					bytesSoFar += nbrRead;
					nbrRead = in.read(readBuf, 0, readBuf.length);
				}
				setOtherHeaders("Content-Length: " + bytesSoFar + "\r\n" + outgoingHeaders);
				messageHeaders = buildHeaders("POST");
			}
		}
		catch (Exception e) {
			throw new ProtocolException(614, ProtocolException.describe(e));
		}
		finally {
			try {
				// The MIC is taken from the S/MIME layer only when the base64 path did not already
				// set it, and only after the stream is fully read, because the signature exists
				// only then.
				if (micBytes == null) micBytes = smime.getSignatureBytes();
				in.close();
				// The temp file is created only by bufferStream when EncodeToTempDir is set, and
				// is deleted once the request has been written out.
				if (tempFile != null) {
					try {
						tempFile.delete();
						tempFile = null;
					} catch (Exception ignore) {}
				}
			} catch (IOException ioe2) {}
			try {
				if (out != null) {
					out.close();
					out = null;
				}
			} catch (IOException ioe1) {}
		}
	}

	public InputStream toInputStream(ByteArrayOutputStream baos) throws ProtocolException {
		try {
			baos.flush(); 
			return new ByteArrayInputStream(baos.toByteArray());
		} catch (IOException ioe2) {
			throw new ProtocolException(ioe2, 751, "Error reading stream." );
		}
	}

	/**
	 * Returns false when there is no content, no encoding, or the encoding is neither gzip nor
	 * deflate. For gzip the header is skipped by hand: magic bytes 31, 0x8b, method 8; then the
	 * flags, six fixed bytes, and the optional extra, name, comment and header CRC fields selected
	 * by the flag bits.
	 */
	public static boolean decompressContent(byte[] content, String encoding, ByteArrayOutputStream out)
		throws ProtocolException {
		if (content != null && content.length > 0 && StringUtil2.isEmpty(encoding) == false) {
			encoding = encoding.toLowerCase();
			if (!encoding.contains("gzip") && !encoding.contains("deflate")) return false;

			int offset = 0;
			if (encoding.contains("gzip") ) {
				if (content[offset++] != (byte)31 || content[offset++] != (byte)0x8b || content[offset++] != (byte)8) {
					throw new ProtocolException(102, "The GZIP header is invalid.");
				}
				byte flg = content[offset++];
				// Flag bits in mask 0xD0 are rejected as an invalid header.
				if ((flg & (byte)0xD0) != 0) {
					throw new ProtocolException(102, "The GZIP header is invalid.");
				}

				offset += 4; // mtime
				offset++; // xfl
				offset++; // os

				if ((flg & 0x04) != 0) {
					byte b = content[offset++];
					if (b == -1) { throw new ProtocolException(102, "The GZIP header is invalid."); }
					int xlen = (byte)(b & 0xff);
					b = content[offset++];
					if (b == -1) { throw new ProtocolException(102, "The GZIP header is invalid."); }
					xlen += ((byte)(b & 0xff)) << 8;
					for (int i = 0; i < xlen; i++) offset++; // extra info
				}
				if ((flg & 0x08) != 0) {
					while (offset < content.length && content[offset++] != 0); // skip file name
				}
				if ((flg & 0x10) != 0) {
					while (offset < content.length && content[offset++] != 0); // skip comment
				}
				if ((flg & 0x02) != 0) { // checksum
					offset++;
					offset++;
				}
			}
			Buffer inflater = new Buffer();
			byte[] szBuffer = new byte[65536];
			long nSize = 0;
			int nTotalWrite = 0;

			inflater.setInput(content, offset, content.length - offset);
			do {
				nSize = inflater.read(szBuffer, nTotalWrite, szBuffer.length);
				out.write(szBuffer, 0, (int) nSize);
			}
			while (inflater.available() > 0);
			return true;
		}
		return false;
	}
}
