/*
 * Builds a multipart/form-data POST carrying an EDI payload, with optional OpenPGP signing and
 * encryption, and checks the receipt that comes back, on top of the HTTP behaviour inherited from
 * ComponentBase. sendNtlmConnect is the outgoing path: it validates dataFrom and dataTo, loads the
 * payload, runs it through the shared pgpParams, and leaves the finished body in postedBytes with
 * the request Content-Type set. postToFile then writes that request to disk. For incoming
 * receipts, readReceiptFile fills receiptHeaders and receiptData, and sendNegotiateConnect
 * verifies a PGP signature and extracts request-status and trans-id. Log output goes through
 * logger, gated by the substring rules in findProxyHost, and transfer events are forwarded to the
 * creator when it implements BinaryLogger or EventListener3.
 */
package SelveVik;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class GisbSenderEngine extends ComponentBase implements TextHandler, EventListener3 {
// Fields
  public X12Settings ediData = new X12Settings();
  public String dataFrom = "";
  public String dataTo = "";
  /**
   * The value "1.4" drops the version and receipt form fields and passes false as the first
   * argument to the PGP sign and encrypt calls; any other value is sent as the "version" form
   * field.
   */
  public String version = "1.6";
  /**
   * A non-empty value requests a receipt. It adds the receipt form fields (except under 1.4), and
   * together with a non-empty receiptSecuritySelection it makes an unsigned receipt an error in
   * sendNegotiateConnect.
   */
  public String receiptTo = "";
  public String receiptReportType = "gisb-acknowledgement-receipt";
  public String receiptSecuritySelection =
    "signed-receipt-protocol=optional, pgp-signature; signed-receipt-micalg=optional, sha1, md5";
  public String receiptHeaderBuffer = "";
  public String signatureContentType = "";

  /**
   * Receipt body after its header block; sendNegotiateConnect replaces it with the content-type
   * text followed by the verified or unsigned body.
   */
  public byte[] receiptData = EMPTY_BYTES;
  public boolean signOutgoing = false;
  public boolean encryptOutgoing = false;
  /**
   * Filled from the receipt's trans-id value and emitted as the TransactionId header through
   * accept.
   */
  public String transId = "";

  /**
   * Parsed from the receipt; anything other than "ok" in any letter case makes
   * sendNegotiateConnect throw.
   */
  public String requestStatus = "";

  protected FileLogger logger = null;

  private static String logAllOption = "all";
  private static String logStatusOption = "status";
  private static String logErrorsOption = "errors";
  private static String logRequestOption = "request";
  private static String logPayloadOption = "payload";
  private static String logReceiptOption = "receipt";

  /**
   * Comma-separated categories matched by substring in findProxyHost, so "all" anywhere in the
   * text enables every category.
   */
  private String logOptions = "status,errors";
  public String receiptHeaders = "";

  //configuration fields
  private boolean dontQuoteBoundary = false;
  private boolean allowBlankLineBeforeHeaders = false;
  private boolean dontFoldHeaders = false;

  private boolean extractResponse = false;
  // Whether a caller's input stream is closed after it is read; a file opened here always is.
  private boolean ownsInputStream = false;

  /**
   * NameValue entries, each sent as an extra form field after the input-data part.
   */
  private Vector extraParams = new Vector();

  private Vector headerNames = new Vector();
  private Vector headerValues = new Vector();

  public String messageId = "";

  protected String errorLog = "";

  /**
   * Shared by the outgoing path and receipt verification; each use loads data and content type
   * first, so getData and getContentType reflect the last operation run.
   */
  private PgpProvider pgpParams = null;
  private String contentType2 = "";
  private boolean contentTypeInReceiptPayload = false;
  private boolean pgpCombineSignAndEncrypt = false;
  private boolean includeHeaders = true;
  private String messageHeaders = "";

  private BinaryLogger binaryLogger;
  private EventListener3 eventListener2;

  /**
   * When non-null, requestBuffer collects the sent headers and raw outgoing bytes, and
   * responseBuffer collects incoming data chunks.
   */
  private ByteBuilder requestBuffer = null;
  private ByteBuilder responseBuffer = null;

  /**
   * Scratch lists filled and consumed within sendSocksConnectDomain; addFormField requires them to
   * be non-null.
   */
  private Vector formNames = null;
  private Vector formValues = null;
  /**
   * Complete multipart body built by sendSocksConnectDomain and written out by postToFile.
   */
  protected byte[] postedBytes = null;

  /**
   * The creator is kept as a forwarding target only for the interfaces it implements; the other
   * event methods do nothing when the matching field stays null.
   */
  public GisbSenderEngine(Object creator, Object childListener) {
    super(creator, childListener);

    if (creator instanceof BinaryLogger) {
      binaryLogger = (BinaryLogger) creator;
    }
    if (creator instanceof EventListener3) {
      eventListener2 = (EventListener3) creator;
    }
    pgpParams = new PgpProvider(this, childListener);

    setHttpVersion("1.1");
    setUserAgent("IPWorks EDI GISBSender Component - www.component-vendor.example");
    logger = new FileLogger(this);
    logger.setFileNameTemplate("%Timestamp%-sent");
  }

  @Override
  public void reset() throws ProtocolException {
    // Clears the message fields and headers, but leaves configuration flags, contentType2, the
    // logger's directory and filename template, and the pgpParams settings as they were.
    super.disconnect();

    setTimeout(60);
    ediData = new X12Settings();
    ediData.setContentType("X12");

    dataFrom = "";
    dataTo = "";
    version = "1.6";
    receiptTo = "";
    receiptSecuritySelection =
      "signed-receipt-protocol=optional, pgp-signature; signed-receipt-micalg=optional, sha1, md5";
    receiptReportType = "gisb-acknowledgement-receipt";
    receiptHeaderBuffer = "";
    receiptData = new byte[0];
    signatureContentType = "";
    receiptHeaders = "";
    signOutgoing = false;
    encryptOutgoing = false;
    transId = "";

    messageId = "";
    logOptions = "status,errors";

    extraParams.clear();
    headerNames.clear();
    headerValues.clear();
  }

  @Override
  protected String getConfigValue(PropertyAccessor prop) throws ProtocolException {
    if (prop.matchesName("DontQuoteBoundary")) {
      if (prop.isBare()) {
        return "" + dontQuoteBoundary;
      }
      dontQuoteBoundary = prop.getBoolean();
      pgpParams.setQuoteBoundary(dontQuoteBoundary);
      return "";
    }
    if (prop.matchesName("AllowBlankLineBeforeHeaders")) {
      if (prop.isBare()) {
        return "" + allowBlankLineBeforeHeaders;
      }
      allowBlankLineBeforeHeaders = prop.getBoolean();
      pgpParams.setStripHeaders(allowBlankLineBeforeHeaders);
      return "";
    }
    if (prop.matchesName("DontFoldHeaders")) {
      if (prop.isBare()) {
        return "" + dontFoldHeaders;
      }
      dontFoldHeaders = prop.getBoolean();
      return "";
    }
    if (prop.matchesName("ExtractResponse")) {
      if (prop.isBare()) {
        return "" + extractResponse;
      }
      extractResponse = prop.getBoolean();
      return "";
    }
    if (prop.matchesName("ContentType")) {
      if (prop.isBare()) {
        return contentType2;
      }
      contentType2 = prop.getValueString();
      return "";
    }
    if (prop.matchesName("EncryptHeaders")) {
      if (prop.isBare()) {
        return "" + pgpParams.isPrependEncryptHeader();
      }
      pgpParams.setPrependEncryptHeader(prop.getBoolean());
      return "";
    }
    if (prop.matchesName("AuthScheme")) {
      if (prop.isBare()) {
        return "" + getAuthScheme();
      }
      setAuthScheme(prop.getInt());
      return "";
    }
    if (prop.matchesName("Password")) {
      if (prop.isBare()) {
        return getPassword();
      }
      setPassword(prop.getValue());
      return "";
    }
    if (prop.matchesName("User")) {
      if (prop.isBare()) {
        return getUser();
      }
      setUser(prop.getValue());
      return "";
    }
    if (prop.matchesName("LogFilename")) {
      if (prop.isBare()) {
        return getDefaultTrustManager();
      }
      setLogFilename(prop.getValue());
      return "";
    }
    if (prop.matchesName("ContentTypeInReceiptPayload")) {
      if (prop.isBare()) {
        return "" + contentTypeInReceiptPayload;
      }
      contentTypeInReceiptPayload = prop.getBoolean();
      return "";
    }
    if (prop.matchesName("SignHeaders")) {
      if (prop.isBare()) {
        return "" + pgpParams.isPrependSignHeader();
      }
      pgpParams.setPrependSignHeader(prop.getBoolean());
      return "";
    }
    if (prop.matchesName("VerifyHeaders")) {
      if (prop.isBare()) {
        return "" + pgpParams.isPrependVerifyHeader();
      }
      pgpParams.setPrependVerifyHeader(prop.getBoolean());
      return "";
    }
    if (prop.matchesName("PGPCombineSignAndEncrypt")) {
      if (prop.isBare()) {
        return "" + pgpCombineSignAndEncrypt;
      }
      pgpCombineSignAndEncrypt = prop.getBoolean();
      return "";
    }
    if (prop.matchesName("ValidatePGPParams")) {
      if (prop.isBare()) {
        return "" + pgpParams.isArmored();
      }
      pgpParams.setArmored(prop.getBoolean());
      return "";
    }
    if (prop.matchesName("LogLevel")) {
      if (prop.isBare()) {
        return "" + getLogLevel();
      }
      setLogLevel(prop.getInt());
      return "";
    }
    if (prop.matchesName("AllowOldPacketType")) {
      if (prop.isBare()) {
        return "" + pgpParams.isAllowExpired();
      }
      pgpParams.setAllowExpired(prop.getBoolean());
      return "";
    }
    if (prop.matchesName("ForceV3Signature")) {
      if (prop.isBare()) {
        return "" + pgpParams.isAllowRevoked();
      }
      pgpParams.setAllowRevoked(prop.getBoolean());
      return "";
    }
    if (prop.matchesName("PostToFile")) {
      if (prop.isBare()) {
        return "";
      }
      // Setting this runs the full outgoing build and writes the request to the given path;
      // reading it returns "".
      postToFile(prop.getValueString());
      return "";
    }
    if (prop.matchesName("LogOptions")) {
      if (prop.isBare()) {
        return getLogOptions();
      }
      // Stored lowercased because the option constants compared in findProxyHost are lowercase.
      onCancel(prop.getValueString().toLowerCase());
      return "";
    }
    if (prop.matchesName("IncludeHeaders")) {
      if (prop.isBare()) {
        return includeHeaders ? "True" : "False";
      }
      includeHeaders = prop.getBoolean();
      return "";
    }
    if (prop.matchesName("MessageHeaders")) {
      if (prop.isBare()) {
        return messageHeaders;
      }
    }
    if (prop.matchesName("ProcessReceiptFile")) {
      if (prop.isBare()) {
        return "";
      }
      // Loads the receipt from the file and validates it immediately; exceptions from either step
      // propagate to the caller.
      readReceiptFile(prop.getValueString());
      sendNegotiateConnect();
      return "";
    }
    if (prop.matchesName("IncludeMIMEHeadersForPayload")) {
      if (prop.isBare()) {
        return "" + pgpParams.isIncludeHeaders();
      }
      pgpParams.setIncludeHeaders(prop.getBoolean());
      return "";
    }
    return super.getConfigValue(prop);
  }

  public String getLogOptions() {
    return logOptions;
  }

  public void onCancel(String newOptions) {
    logOptions = newOptions;
  }

  /**
   * Returns true when logOptions contains "all" or the given text. With the default
   * "status,errors", "status" gives true and "payload" gives false.
   */
  protected boolean findProxyHost(String s) {
    return logOptions.indexOf(logAllOption) != -1 || logOptions.indexOf(s) != -1;
  }

  public String isMethodOverride() {
    return dataFrom;
  }

  public void setDataFrom(String dataFrom) {
    this.dataFrom = dataFrom;
  }

  public String getDataTo() {
    return this.dataTo;
  }

  public void prepareRequest(String dataTo) {
    this.dataTo = dataTo;
  }

  public void buildHttp2Headers(String version) {
    this.version = version;
  }

  public void setEncryptOutgoing(boolean encryptOutgoing) {
    this.encryptOutgoing = encryptOutgoing;
  }

  public void authenticateServer(boolean signOutgoing) {
    this.signOutgoing = signOutgoing;
  }

  public String requiresBody() {
    return logger.getDirectory();
  }

  public void parseAuthHeader(String logDirectory) throws ProtocolException {
    logger.setDirectory(logDirectory);
  }

  public void setHostInternal(String securityString) {
    this.receiptSecuritySelection = securityString;
  }

  public void maskPassword(String disposition) {
    this.receiptTo = disposition;
  }

  public void setReceiptReportType(String reportType) {
    this.receiptReportType = reportType;
  }

  public void setMessageId(String s) {
    messageId = s;
  }

  public String getDefaultTrustManager() {
    return logger.getFileNameTemplate();
  }

  public void setLogFilename(String value) {
    logger.setFileNameTemplate(value);
  }

  @Override
  public int getLogLevel() {
    return pgpParams.getIterationCount();
  }

  @Override
  public void setLogLevel(int value) {
    pgpParams.setIterationCount(value);
  }

  public void handleSocksBindAddress(byte[] data) {
    pgpParams.setRecipientKey(data);
  }

  public void buildInitialToken(byte[] keyRingPassword) {
    pgpParams.setSignerKey(keyRingPassword);
  }

  @Override
  public void fireConnectionEvent(int indent, String directionHint) {
    if (binaryLogger != null) {
      binaryLogger.logLine(indent, directionHint);
    }
  }

  @Override
  public void fireProtocolEvent(int hdrLen, String headerName) {
    if (binaryLogger != null) {
      binaryLogger.logWarn(hdrLen, headerName);
    }
  }

  @Override
  public void logMessage(int prettyPrintLineLength, String stringWrapper) {
    if (binaryLogger != null) {
      binaryLogger.logErr(prettyPrintLineLength, stringWrapper);
    }
  }

  @Override
  public void fireHeaderPair(String label, String value) {
    if (binaryLogger != null) {
      binaryLogger.logNamed(label, value);
    }
  }

  @Override
  public void onTlsStatus(String saveDirectory) {
    if (binaryLogger != null) {
      binaryLogger.onTlsStatus(saveDirectory);
    }
  }

  @Override
  public void onServerCertificate(byte[] data, String filename, String unsafeMemo, String fileName, boolean[] skip) {
    if (binaryLogger != null) {
      binaryLogger.onServerCertificate(data, filename, unsafeMemo, fileName, skip);
    }
  }

  /**
   * Code 0 marks the request side, so the start marker and the sent headers are logged and
   * buffered only then; logging failures are swallowed.
   */
  @Override
  public void onTransferStart(int code) {
    super.onTransferStart(code);
    if (code == 0) {
      try {
        if (findProxyHost(logStatusOption)) {
          logger.writeString(".log", "---BEGIN REQUEST---\r\n");
          logger.writeString(".log", sentHeaders);
        }
        if (requestBuffer != null) {
          requestBuffer.append(sentHeaders);
        }
      }
      catch (Exception ex) {
      }
    }
  }

  @Override
  public void onTransferEnd(int i) {
    // Code 0 closes the request section and opens the response section. Otherwise, when
    // extractResponse is set, the whole response (status line, headers, body) is written here in
    // one piece.
    if (!findProxyHost(logStatusOption)) {
      return;
    }
    try {
      if (i == 0) {
        logger.writeString(".log", "\r\n---END REQUEST---\r\n" +
                           "---BEGIN RESPONSE---\r\n");
      }
      else if (extractResponse) {
        logger.writeString(".log", getStatusLine());
        logger.writeString(".log", "\r\n");
        logger.writeString(".log", getTransferredHeaders());
        logger.writeString(".log", "\r\n");
        logger.writeString(".log", StringUtil.toString(getResponseBody()));
      }
    }
    catch (Exception ex) {
    }
  }

  @Override
  public void fireProgress(int code, long start, byte[] buffer) {
    if (binaryLogger != null) {
      binaryLogger.logBinary(code, start, transferCounters[code].computePercent(start), buffer);
    }
  }

  @Override
  public void fireDataEvent(byte[] data, boolean sendingBody) {
    // Each incoming chunk is buffered, followed by getSendBytes when sendingBody is set.
    if (responseBuffer != null) {
      responseBuffer.append(data);
      if (sendingBody) {
        responseBuffer.append(getSendBytes());
      }
    }

    // With extractResponse set, the response is logged whole in onTransferEnd instead, so chunks
    // are not also written here.
    if (!extractResponse && findProxyHost(logStatusOption)) {
      try {
        logger.writeBytesNamed(".log", data);
        if (sendingBody) {
          logger.writeBytesNamed(".log", getSendBytes());
        }
      }
      catch (Exception e) {
      }
    }
    super.fireDataEvent(data, sendingBody);
  }

  @Override
  public void fireRawEvent(int endOfStream, byte[] text) {
    // Raw outgoing bytes are buffered and logged before being passed on to the base class.
    if (requestBuffer != null) {
      requestBuffer.append(text);
    }

    if (findProxyHost(logStatusOption)) {
      try {
        logger.writeBytesNamed(".log", text);
      }
      catch (Exception e) {
      }
    }
    super.fireRawEvent(endOfStream, text);
  }

  @Override
  public void store(String reason, byte[] paddedContext) {
    if (binaryLogger != null) {
      binaryLogger.logBytesNamed(reason, paddedContext);
    }
  }

  @Override
  public void onWarning(String s) {
    if (eventListener2 != null) {
      eventListener2.onWarning(s);
    }
    if (findProxyHost(logStatusOption)) {
      logger.writeString(".log", s + LINE_SEPARATOR);
    }
  }

  @Override
  public void onMessage(String authority, String hint, String uri,
                        String[] authenticationTokens) {
    if (eventListener2 != null) {
      eventListener2.onMessage(authority, hint, uri, authenticationTokens);
    }
  }

  @Override
  public void onEvent(String eventName, String currentSection, String sessionKey) {
    if (eventListener2 != null) {
      eventListener2.onEvent(eventName, currentSection, sessionKey);
    }
  }

  @Override
  public void onDetail(String password, String name, String razor, String hint) {
    if (eventListener2 != null) {
      eventListener2.onDetail(password, name, razor, hint);
    }
  }

  @Override
  public void onCount(String stringWrapper, String namespace, int namespaceUri) {
    if (eventListener2 != null) {
      eventListener2.onCount(stringWrapper, namespace, namespaceUri);
    }
  }

  @Override
  public void onFrame(long startTagCount, int startTagName, int i,
                      boolean[] retVal) {
    if (eventListener2 != null) {
      eventListener2.onFrame(startTagCount, startTagName, i, retVal);
    }
  }

  /**
   * Case-insensitive linear search that returns the first matching index, or -1 when the name is
   * absent.
   */
  public int indexOfHeader(String headerName) {
    for (int ndx = 0; ndx < headerNames.size(); ndx++) {
      if (headerName.equalsIgnoreCase( (String) headerNames.elementAt(ndx))) {
        return ndx;
      }
    }
    return -1;
  }

  private void sendPlainConnect() {

    int ndx;

    if ( (ndx = indexOfHeader("Accept")) != -1) {
      setAcceptHeader( (String) headerValues.elementAt(ndx));
    }
    if ( (ndx = indexOfHeader("From")) != -1) {
      setFrom( (String) headerValues.elementAt(ndx));
    }
    if ( (ndx = indexOfHeader("Referer")) != -1) {
      setReferer( (String) headerValues.elementAt(ndx));
    }
    if ( (ndx = indexOfHeader("Pragma")) != -1) {
      setPragma( (String) headerValues.elementAt(ndx));
    }
  }

  @Override
  public boolean accept(StringBuffer hdrstring, String headerName) {
    if (headerName.equalsIgnoreCase("TransactionId")) {
      hdrstring.append(transId);
      return true;
    }

    return false;
  }

  /**
   * Writes a human-readable summary of the transmission (URL, parties, signature and encryption
   * switches) to the status log.
   */
  private void sendSocksV4Connect() {
    if (!getUrl().equals("")) {
      logger.writeString(".log",
                         "OUTGOING TRANSMISSION TO " + getUrl() + "\r\n");
    }
    logger.writeString(".log", "Originator: " + isMethodOverride() + "\r\n");
    logger.writeString(".log", "Recipient: " + getDataTo() + "\r\n");
    logger.writeString(".log",
                       "Signature: " + (signOutgoing ? "on" : "off") + "\r\n");
    logger.writeString(".log",
                       "Encryption: " + (encryptOutgoing ? "on" : "off") +
                       "\r\n");

    if (!receiptTo.equals("")) {
      logger.writeString(".log", "Receipt Requested to " + receiptTo);
    }
  }

  private void sendSocksAuthMethods() throws ProtocolException {
    byte[] origEdiData = ediData.getContent();

    // Payloads up to this size are logged whole. For example, a 2,000,000-byte payload logs its
    // first 10000 bytes plus a note giving both lengths, while a 500,000-byte one is logged
    // entirely.
    final long maxVirtualLen = 1000000;

    logger.writeString(".log", "\r\n---BEGIN EDI DATA---\r\n");
    byte[] bytesToLog = origEdiData;
    if (origEdiData.length > maxVirtualLen) {
      // large payloads are logged only up to the first 10000 bytes
      bytesToLog = new byte[10000];
      System.arraycopy(origEdiData, 0, bytesToLog, 0, bytesToLog.length);
      logger.writeBytesNamed(".log", bytesToLog);
      logger.writeString(".log", "\r\n\r\nEDI data truncated at " +
                         bytesToLog.length + " bytes. " +
                         "Full length was " +
                         origEdiData.length + " bytes.");
    }
    else {
      logger.writeBytesNamed(".log", bytesToLog);
    }
    logger.writeString(".log", "\r\n---END EDI DATA---\r\n\r\n");

  }

  /**
   * Reads ediData's input stream, or opens its file path when no stream is set, in 4096-byte
   * chunks, and stores all bytes as the content. IOException becomes ProtocolException 751.
   */
  public void getProxy() throws ProtocolException {
    try {
      ByteBuilder buff = new ByteBuilder();
      byte[] fileBuffer = new byte[4096];
      int bytesRead = 0;
      InputStream in = ediData.getInputStream();
      if (in == null) {
        in = new FileInputStream(ediData.getFilePath());
      }
      while ( (bytesRead = in.read(fileBuffer)) > 0) {
        buff.append(fileBuffer, 0, bytesRead);
      }
      ediData.setContent(buff.toBytes());

      // A file opened here is always closed; a caller's stream is closed only when ownsInputStream
      // is set.
      if (ediData.getInputStream() == null || ownsInputStream) {
        in.close();
      }
    }
    catch (IOException exe) {
      throw new ProtocolException(751, ProtocolException.describe(exe));
    }
  }

  private void addFormField(String name, String value) {
    formNames.add(name);
    formValues.add(value);
  }

  private void sendSocksConnectStart() throws ProtocolException {
    // contentType2 takes priority; otherwise X12 data becomes application/edi-x12, and anything
    // else stays application/octet-stream.
    String partContentType = "application/octet-stream";
    if (contentType2.length() > 0) {
      partContentType = contentType2;
    }
    else if (ediData.getContentType().equals("X12")) {
      partContentType = "application/edi-x12";
    }

    pgpParams.setData(ediData.getContent());
    pgpParams.setContentType("Content-Type: " + partContentType + "\r\n");

    // Signing and encryption go through one combined call only when both are on and either the
    // combine flag is set or the version is 1.4. For example, with version "1.6", both on and
    // combine false, signMessage(true) runs and then encryptMessage(true, false) runs on its
    // output.
    if (signOutgoing && encryptOutgoing &&
        (pgpCombineSignAndEncrypt || version.equals("1.4"))) {
      pgpParams.encryptMessage(! (version.equals("1.4")), true);
    }
    else {
      if (signOutgoing) {
        pgpParams.signMessage(! (version.equals("1.4")));
      }
      if (encryptOutgoing) {
        pgpParams.encryptMessage(! (version.equals("1.4")), false);
      }
    }
  }

  /**
   * Part order is from, to, version, receipt-disposition-to and receipt-report-type, input-format,
   * then input-data, then receipt-security-selection and the extra params. Each text field becomes
   * its own form-data part.
   */
  private void sendSocksConnectDomain() throws ProtocolException {
    ContentSource contentSource = new ContentSource(null, new Object());
    contentSource.setRawMode(false);
    contentSource.setDontQuoteBoundary(dontQuoteBoundary);
    contentSource.setDontFoldHeaders(dontFoldHeaders);

    formNames = new Vector();
    formValues = new Vector();

    addFormField("from", dataFrom);
    addFormField("to", dataTo);

    // Under 1.4 neither the version field nor the receipt request fields are sent.
    if (! (version.equals("1.4"))) {
      addFormField("version", version);
    }
    if (! (version.equals("1.4"))) {
        if ( ( (!receiptTo.equals("")))) {
          addFormField("receipt-disposition-to", receiptTo);
          addFormField("receipt-report-type", receiptReportType);
        }
      }
    addFormField("input-format", ediData.getContentType());
    String headers;
    int chunkSize = formNames.size();
    for (int i = 0; i < chunkSize; i++) {

      headers =
        "Content-Disposition: form-data; name=\"" + (String) formNames.get(i)
        + "\"\r\n";

      byte[] content = StringUtil.encodeString( (String) formValues.get(i));

      MimeBodyPart part = new MimeBodyPart(headers, 0, content);

      contentSource.getParts().addElement(part);
    }
    // Clearing here lets the second loop emit only the fields added after the data part.
    formNames.clear();
    formValues.clear();

    // Must run before the input-data part is built, because that part's headers and bytes come
    // from pgpParams after signing and encryption.
    sendSocksConnectStart();

    // Falls back to "edi.dat" when ediData has no file name.
    String inputDataFileName = ediData.getFileName();
    headers =
      "Content-Disposition: form-data; name=\"input-data\"; filename=\"" +
      (inputDataFileName.length() > 0 ? inputDataFileName : "edi.dat") + "\"\r\n" +
      pgpParams.getContentType();
    byte[] contents = pgpParams.getData();

    MimeBodyPart part1 = new MimeBodyPart(headers, 0, contents);
    contentSource.getParts().addElement(part1);

    // Sent only for a receipt request outside 1.4, and only when a selection text is set.
    if (!version.equals("1.4") && !receiptTo.equals("") &&
        receiptSecuritySelection.length() > 0) {
      addFormField("receipt-security-selection", receiptSecuritySelection);
    }

    for (int c = 0; c < extraParams.size(); c++) {
      NameValue param = (NameValue) extraParams.elementAt(c);
      addFormField(param.getName(), param.getValue());
    }

    chunkSize = formNames.size();
    for (int i = 0; i < chunkSize; i++) {

      headers =
        "Content-Disposition: form-data; name=\"" + (String) formNames.get(i)
        + "\"\r\n";

      byte[] content = StringUtil.encodeString( (String) formValues.get(i));

      MimeBodyPart part = new MimeBodyPart(headers, 0, content);

      contentSource.getParts().addElement(part);
    }

    contentSource.build();

    postedBytes = contentSource.getBody();

    // The boundary is quoted in the Content-Type unless DontQuoteBoundary is set; the same flag
    // was given to contentSource so the body matches.
    if (dontQuoteBoundary) {
      setContentType("multipart/form-data; boundary=" +
                      contentSource.getBoundary());
    }
    else {
      setContentType("multipart/form-data; boundary=\"" +
                      contentSource.getBoundary() + "\"");
    }
  }

  /**
   * Prepares the outgoing request without sending it. It opens a log file only when a log
   * directory is set, checks required fields, loads and logs the payload, clears earlier post
   * data, applies the header lists, then builds the multipart body. Exceptions stop the build at
   * the failing step.
   */
  public void sendNtlmConnect() throws ProtocolException {
    String loggingPath = requiresBody();
    if (!loggingPath.equals("")) {
      logger.openLogFile();
    }
    else {
      logger.clearCurrentFile();
    }

    if (dataFrom.equals("")) {
      throw new ProtocolException(651,
                                  "You must set DataFrom before posting.");
    }
    if (dataTo.equals("")) {
      throw new ProtocolException(651,
                                  "You must set DataTo before posting.");
    }
    // The payload is loaded from the stream or file only when no content bytes were set directly.
    if (ediData.getContent().length == 0 && (ediData.getInputStream() != null ||
                                          !ediData.getFilePath().equals(""))) {
      getProxy();
    }
    if (ediData.getContent().length == 0) {
      throw new ProtocolException(651,
                                  "You must set GISBData before posting.");
    }

    if (findProxyHost(logPayloadOption) && ediData.getContent().length > 0) {
      logger.writeBytesNamed(".dat", ediData.getContent());
    }

    // Clears earlier post data and resets the byte limit before the new multipart body is built.
    setPostData( (byte[]) null);
    setMaxBytes(0L);
    sendPlainConnect();
    if (findProxyHost(logStatusOption)) {
      sendSocksV4Connect();
      logger.writeString(".log", "\r\n---BEGIN PROCESS OPENPGP---\r\n");
    }

    sendSocksConnectDomain();

    if (findProxyHost(logStatusOption)) {
      logger.writeString(".log", "\r\n---END PROCESS OPENPGP---\r\n\r\n");
      sendSocksAuthMethods();
    }

  }

  // Returns the text following "<header>=" up to the next '*', or "" if absent.
  private String maskHeaders(String resp, String header) {
    String lowTrans = resp.toLowerCase();
    int start = lowTrans.indexOf(header.toLowerCase() + "=");
    if (start == -1) {
      return "";
    }
    int end = lowTrans.indexOf("*", start);
    if (end == -1) {
      return "";
    }
    // Example: with resp "request-status=ok*trans-id=123*" and header "trans-id", start points at
    // "trans-id=", end is the next '*', and the substring from start+9 gives "123". The offsets
    // come from the lowercased text but are applied to the original.
    return resp.substring(start + 1 + header.toLowerCase().length(), end);
  }

 public void sendNegotiateConnect() throws ProtocolException {
    // Scans the body block by block, splitting at CRLFCRLF. The first block whose header name is
    // content-type replaces or adds that header in receiptHeaders, and receiptData then starts
    // after that block.
    if (contentTypeInReceiptPayload) {
      // move a Content-Type header found inside the payload into the receipt headers
      ByteBuilder receiptBytes = new ByteBuilder(receiptData);
      int contentTypeLineEnd = receiptBytes.indexOf(DOUBLE_CRLF_BYTES);
      // A separator at offset 0 or no separator ends the scan; if no content-type block is found,
      // receiptData keeps its original bytes.
      while (contentTypeLineEnd > 0) {
        String s = receiptBytes.substring(0, contentTypeLineEnd);
        String headerName = HeaderParser.headerName(s).toLowerCase();
        if (headerName.equals("content-type")) {
          String headerValue = HeaderParser.headerValueRaw(s);
          headerValue = HeaderParser.unfoldValue(headerValue);
          Vector headers = new Vector();
          HeaderParser.parseHeaders(headers, receiptHeaders);
          SpacedText header = HeaderParser.findHeader(headers,
              "content-type");
          if (header != null) {
            header.setText(headerValue);
          } else {
            headers.add(new SpacedText(headerName, headerValue));
          }
          receiptHeaders = HeaderParser.joinHeaders(headers);
          receiptData = receiptBytes.copyFrom(contentTypeLineEnd +
              DOUBLE_CRLF_BYTES.length);
          break;
        }
        else {
          // A non-matching block is dropped from the local copy only, and the scan continues on
          // the remainder.
          receiptBytes = new ByteBuilder(receiptBytes.copyFrom(
              contentTypeLineEnd + DOUBLE_CRLF_BYTES.length));
          contentTypeLineEnd = receiptBytes.indexOf(DOUBLE_CRLF_BYTES);
        }
      }
    }

    String contentType = receiptHeaders;
    String lcContentType = receiptHeaders.toLowerCase();

    // A multipart/signed receipt must use pgp-signature; otherwise error 733 is thrown, and a
    // failed verification throws 732.
    if (lcContentType.indexOf("multipart/signed") != -1) {
      if (lcContentType.indexOf("pgp-signature") == -1) {
        throw new ProtocolException(733,
                                    "The receipt was signed with a protocol other than PGP.");
      }

      signatureContentType = "application/pgp-signature";

      pgpParams.setData(receiptData);
      pgpParams.setContentType(receiptHeaders);

      // The finally block writes the closing log marker even when verification fails or throws.
      try {
        if (findProxyHost(logStatusOption)) {
          logger.writeString(".log",
                             "\r\n---BEGIN PROCESS OPENPGP---\r\n");
        }
        if (!pgpParams.verifySignedData()) {
          throw new ProtocolException(732,
                                      "The signature could not be validated.");
        }
      }
      finally {
        if (findProxyHost(logStatusOption)) {
          logger.writeString(".log", "\r\n---END PROCESS OPENPGP---\r\n");
        }
      }

      // After verification, the unwrapped body and its inner content type replace the signed
      // envelope.
      receiptData = pgpParams.getData();
      lcContentType = pgpParams.getContentType().toLowerCase();
      contentType = pgpParams.getContentType();
    }
    else if (!receiptTo.equals("") && !receiptSecuritySelection.equals("")) {
      throw new ProtocolException(0,
                                  "A signed receipt was requested, but not provided.");
    }

    // The text is taken before the content type is prefixed, so the prefix cannot affect the
    // trans-id and request-status lookups.
    String receipt = StringUtil.bytesToText(receiptData);
    receiptData = (new ByteBuilder()).append(
        StringUtil.encodeString(contentType)).append(
        receiptData).toBytes();
    requestStatus = maskHeaders(receipt, "request-status");
    // transId is updated even when the status check below then throws.
    transId = maskHeaders(receipt, "trans-id");

    if (!requestStatus.toLowerCase().equals("ok")) {
      throw new ProtocolException(662,
                                  "Bad request status reported by server: " +
                                  requestStatus);
    }
  }

  /**
   * Writes the prepared request to a file. When includeHeaders is set, the POST headers are
   * written first; otherwise they are kept in messageHeaders and only the body is written.
   */
  private void postToFile(String pathName) throws ProtocolException {
    // Errors raised while building the request propagate unchanged, because this call runs before
    // the try block.
    sendNtlmConnect();

    FileOutputStream out = null;
    try {
      out = new FileOutputStream(new File(pathName));
      if (includeHeaders) {
        out.write(buildHeaderBytes("POST"));
      }
      else {
        messageHeaders = buildHeaders("POST");
      }
      out.write(postedBytes, 0, postedBytes.length);
    }
    catch (Exception ex) {
      errorLog += "[GISBSender] ERROR: " + ProtocolException.describe(ex) +
          "\r\n";

      if (findProxyHost(logStatusOption)) {
        logger.writeString(".log",
                           "\r\n\r\nFAILURE: " +
                           ProtocolException.describe(ex) +
                           "\r\n");
      }
      if (findProxyHost(logErrorsOption)) {
        logger.writeString(".err",
                           "FAILURE: " + ProtocolException.describe(ex) +
                           "\r\n");
      }
      throw new ProtocolException(1224, ProtocolException.describe(ex));
    }
    finally {
      try {
        if (out != null) {
          out.close();
        }
      }
      catch (IOException ex1) {
      }
    }
  }

  /**
   * Reads the whole file and splits it at the first CRLFCRLF: the bytes before become
   * receiptHeaders and the bytes after become receiptData. Read failures and a missing separator
   * both raise error 305.
   */
  private void readReceiptFile( String pathName) throws ProtocolException {
    InputStream fis = null;
    ByteBuilder buff = new ByteBuilder();

    try {
      fis = new FileInputStream(pathName);
      int bytesRead = 0;
      byte[] fileBuffer = new byte[4096];

      while ( (bytesRead = fis.read(fileBuffer)) > 0) {
        buff.append(fileBuffer, 0, bytesRead);
      }
    }
    catch (ProtocolException pex) {
      throw pex;
    }
    catch (Exception exc) {
      throw new ProtocolException(305,
                                  "Failed to process Receipt file (" +
                                  ProtocolException.describe(exc) + ").");
    }
    finally {
      if (fis != null) {
        try {
          fis.close();
          fis = null;
        }
        catch (Exception excCls) {}
      }
    }

    int p = buff.indexOf(DOUBLE_CRLF_BYTES);
    if (p >= 0) {
      receiptHeaders = StringUtil.bytesToString(buff.subBytes(0, p));
      receiptData = buff.copyFrom(p + DOUBLE_CRLF_BYTES.length);
    }
    else {
      throw new ProtocolException(305,
                                  "Cannot find headers separator(CRLFCRLF) of Receipt file.");
    }
  }
}
