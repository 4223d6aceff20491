package SelveVik;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * The AS2 receiver engine (RFC 4130) that the AS3 receiver (RFC 4823) builds on: a received
 * message (its header block and body) is unwrapped (decrypted, signature checked, decompressed)
 * by SmimeInboundProcessor, its payload goes to writeBytes, and the receipt is built as an MDN
 * (multipart/report of RFC 6522 with the message/disposition-notification part of RFC 8098,
 * carrying Received-Content-MIC as RFC 4130 7.3.1/7.4.3 define it).
 */
public class As2ReceiverEngine extends SecureTcpClient implements SmimeLogListener, TextHandler {
  protected static final String LOG_ALL = "all";
  protected static final String LOG_STATUS = "status";
  protected static final String LOG_ERRORS = "errors";
  protected static final String LOG_REQUEST = "request";
  protected static final String LOG_PAYLOAD = "payload";
  protected static final String LOG_MDN = "mdn";

  /** The names of the identity and version headers (AS3 uses AS3-From, AS3-To, AS3-Version). */
  protected String fromHeader = "AS2-From";
  protected String toHeader = "AS2-To";
  protected String versionHeader = "AS2-Version";
  /** The log directory; "" keeps no log files. */
  protected String logName = "";

  private String version = "1.2";
  private String logOptions = LOG_ALL;
  private boolean requireEncrypt = false;
  private boolean requireSign = false;
  private FileLogger storage = null;
  /** This side's certificate: decrypts what partners encrypt and signs the receipts. */
  private CertificateEntry decryptionCertificate = null;
  /** The partner's certificate, to check its signature. */
  private CertificateEntry signerCertificate = null;

  /** The message to process: its header block and body, as the transport received them. */
  private String requestHeaders = "";
  private byte[] request = new byte[0];

  // The last message received.
  private String as2From = "";
  private String as2To = "";
  private String messageId = "";
  private String signatureType = "";
  private String encryptionType = "";
  private String receivedMic = "";
  private byte[] payload = new byte[0];
  private String mdnHeaders = "";
  private byte[] mdnBody = new byte[0];

  public As2ReceiverEngine(Object listener, Object sync) {
    super(listener, sync);
    storage = new FileLogger(this);
    storage.setFileNameTemplate("%Timestamp%-received");
  }

  // ---- settings

  /** The version this side reports in its receipts (the version header's value). */
  protected void applyCustomName(String value) { version = value == null ? "" : value; }

  /** The signature of the last message: the digest (micalg) it was signed with, "" if unsigned. */
  public String getSignatureType() { return signatureType; }

  /** The cipher of the last message's envelope, "" if it was not encrypted. */
  public String getEncryptionType() { return encryptionType; }

  public String getLogFilename() { return storage.getFileNameTemplate(); }
  public void setLogFilename(String value) { storage.setFileNameTemplate(value); }

  public CertificateEntry getDecryptionCertificate() { return decryptionCertificate; }
  public void setDecryptionCertificate(CertificateEntry value) { decryptionCertificate = value; }
  /** The TLS client certificate of the transport (SSLCert). */
  public void setCertificate(CertificateEntry value) throws ProviderException { setClientCertificate(value); }
  public void setSignerCertificate(CertificateEntry value) { signerCertificate = value; }

  public void setRequestHeaders(String value) { requestHeaders = value == null ? "" : value; }
  public void setRequest(byte[] value) { request = value == null ? new byte[0] : value; }

  public String getAs2From() { return as2From; }
  public String getAs2To() { return as2To; }
  public String getMessageId() { return messageId; }
  public byte[] getPayload() { return payload; }
  public String getReceivedMic() { return receivedMic; }
  public String getMdnHeaders() { return mdnHeaders; }
  public byte[] getMdnBody() { return mdnBody; }

  protected boolean isLogEnabled(String option) {
    return logOptions.indexOf(LOG_ALL) != -1 || logOptions.indexOf(option) != -1;
  }

  @Override
  protected String getConfigValue(PropertyAccessor attr) throws ProviderException {
    if (attr.matchesName("LogOptions")) {
      if (attr.isBare()) {
        return logOptions;
      }
      logOptions = attr.getValue().toLowerCase();
    } else if (attr.matchesName("LogDebug")) {
      if (attr.isBare()) {
        return "" + storage.isEnabled();
      }
      storage.setEnabled(attr.getBoolean());
    } else if (attr.matchesName("RequireEncrypt")) {
      if (attr.isBare()) {
        return "" + requireEncrypt;
      }
      requireEncrypt = attr.getBoolean();
    } else if (attr.matchesName("RequireSign")) {
      if (attr.isBare()) {
        return "" + requireSign;
      }
      requireSign = attr.getBoolean();
    } else {
      return super.getConfigValue(attr);
    }
    return "";
  }

  // ---- receiving

  /** Processes the message set with setRequestHeaders and setRequest. */
  public void processRequest() throws ProviderException {
    processRequest(requestHeaders, request);
  }

  /**
   * Processes one received message: the identity headers and Message-ID are read, the body is
   * unwrapped (an unencrypted or unsigned message fails when RequireEncrypt/RequireSign is set),
   * the payload goes to writeBytes, and the receipt is built (see buildMdn). A failure still
   * builds a receipt, with a "processed/error" disposition, before the error is raised.
   */
  public void processRequest(String headers, byte[] body) throws ProviderException {
    Vector h = new Vector();
    HeaderBlock.parse(h, headers);
    as2From = unquote(HeaderBlock.getHeaderText(h, fromHeader));
    as2To = unquote(HeaderBlock.getHeaderText(h, toHeader));
    messageId = HeaderBlock.getHeaderText(h, "Message-ID").trim();
    signatureType = "";
    encryptionType = "";
    receivedMic = "";
    payload = new byte[0];
    if (!logName.equals("")) {
      storage.setDirectory(logName);
      storage.openLogFile();
    } else {
      storage.clearCurrentFile();
    }
    if (isLogEnabled(LOG_REQUEST) && storage.hasCurrentFile()) {
      storage.writeString(".req", headers + "\r\n");
      storage.writeBytesNamed(".req", body);
    }

    String options = HeaderBlock.getHeaderText(h, "Disposition-Notification-Options");
    String micAlg = micAlgorithm(options);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Auto-detect: decryption starts on enveloped-data, verification on multipart/signed.
    SmimeInboundProcessor proc = new SmimeInboundProcessor(this, this, out, true, requireEncrypt, requireSign);
    proc.setDecryptionCert(decryptionCertificate);
    proc.setAllowPlain(true);
    if (signerCertificate != null) {
      proc.addSignerCert(signerCertificate);
    }
    // The digest of an unsigned message's content, for its MIC (RFC 4130 7.3.1).
    proc.setDigestAlgorithm(micCode(micAlg));
    ProviderException failure = null;
    try {
      proc.processMessage(contentHeaders(h), new ByteArrayInputStream(body));
      payload = out.toByteArray();
      if (!proc.getEncryptionAlgorithm().equals("")) {
        encryptionType = SmimeInboundProcessor.cipherNameForOid(proc.getEncryptionAlgorithm(), proc.getEncryptionKeyBits());
      }
      signatureType = proc.getSignatureAlgorithm();
      byte[] digest = proc.getDigest();
      if (digest.length > 0) {
        String alg = signatureType.length() > 0 ? signatureType : micAlg;
        receivedMic = StringUtil2.fromBytes(StringUtil2.encode(1, digest)) + ", " + alg.toLowerCase();
      }
      if (isLogEnabled(LOG_PAYLOAD) && storage.hasCurrentFile()) {
        storage.writeBytesNamed(".dat", payload);
      }
      writeBytes(messageId, payload);
    } catch (ProviderException ex) {
      failure = ex;
      if (isLogEnabled(LOG_ERRORS) && storage.hasCurrentFile()) {
        storage.writeString(".err", ProviderException.describe(ex));
      }
    }
    buildMdn(h, failure);
    if (failure != null) {
      throw failure;
    }
  }

  /**
   * The receipt (RFC 8098 3, RFC 4130 7.4): a human-readable part and the disposition fields
   * Reporting-UA, Original-Recipient, Final-Recipient, Original-Message-ID, Disposition and, on
   * success, Received-Content-MIC. It is signed (multipart/signed) when the sender asked for a
   * signed receipt and this side has a certificate.
   */
  private void buildMdn(Vector requestHeaders, ProviderException failure) throws ProviderException {
    String boundary = "----=_Part_" + StringUtil2.fromBytes(StringUtil2.encode(8, RandomBytes.nextBytes(8)));
    String disposition = "automatic-action/MDN-sent-automatically; processed"
        + (failure == null ? "" : "/error: " + errorModifier(failure));
    StringBuilder text = new StringBuilder();
    text.append("--").append(boundary).append("\r\n");
    text.append("Content-Type: text/plain\r\n\r\n");
    text.append(failure == null
        ? "The message with Message-ID " + messageId + " was received and processed."
        : "The message with Message-ID " + messageId + " could not be processed: " + ProviderException.describe(failure));
    text.append("\r\n\r\n--").append(boundary).append("\r\n");
    text.append("Content-Type: message/disposition-notification\r\n\r\n");
    text.append("Reporting-UA: ").append(as2To).append("\r\n");
    text.append("Original-Recipient: rfc822; ").append(as2To).append("\r\n");
    text.append("Final-Recipient: rfc822; ").append(as2To).append("\r\n");
    text.append("Original-Message-ID: ").append(messageId).append("\r\n");
    text.append("Disposition: ").append(disposition).append("\r\n");
    if (failure == null && receivedMic.length() > 0) {
      text.append("Received-Content-MIC: ").append(receivedMic).append("\r\n");
    }
    text.append("\r\n--").append(boundary).append("--\r\n");
    String reportType = "multipart/report; report-type=disposition-notification; boundary=\"" + boundary + "\"";

    StringBuilder head = new StringBuilder();
    head.append(versionHeader).append(": ").append(version).append("\r\n");
    head.append(fromHeader).append(": ").append(quote(as2To)).append("\r\n");
    head.append(toHeader).append(": ").append(quote(as2From)).append("\r\n");
    head.append("Message-ID: <").append(StringUtil2.fromBytes(StringUtil2.encode(8, RandomBytes.nextBytes(16))))
        .append("@").append(as2To.replace(' ', '_')).append(">\r\n");
    head.append("MIME-Version: 1.0\r\n");

    byte[] report = StringUtil2.toBytes(text.toString());
    String options = HeaderBlock.getHeaderText(requestHeaders, "Disposition-Notification-Options").toLowerCase();
    if (options.indexOf("signed-receipt-protocol") != -1 && options.indexOf("pkcs7-signature") != -1 && decryptionCertificate != null) {
      SmimeConfig smime = new SmimeConfig(this);
      smime.setCertificate(decryptionCertificate);
      smime.setHashName(micAlgorithm(options));
      try {
        String inner = "Content-Type: " + reportType + "\r\n\r\n";
        ByteArrayOutputStream entity = new ByteArrayOutputStream();
        entity.write(StringUtil2.toBytes(inner));
        entity.write(report);
        java.io.InputStream signed = smime.wrapStream(new ByteArrayInputStream(entity.toByteArray()),
            false, false, true, "", false, micCode(micAlgorithm(options)));
        mdnBody = StringUtil.readFully(signed);
      } catch (java.io.IOException ex) {
        throw new ProviderException(304, "Cannot sign the receipt: " + ProviderException.describe(ex));
      }
      mdnHeaders = head + smime.getHeaders();
    } else {
      mdnHeaders = head + "Content-Type: " + reportType + "\r\n";
      mdnBody = report;
    }
    if (isLogEnabled(LOG_MDN) && storage.hasCurrentFile()) {
      storage.writeString(".mdn", mdnHeaders + "\r\n");
      storage.writeBytesNamed(".mdn", mdnBody);
    }
  }

  /** The disposition error modifiers of RFC 4130 7.5.3. */
  private static String errorModifier(ProviderException failure) {
    String text = ProviderException.describe(failure).toLowerCase();
    if (failure.getErrorCode() == 773) {
      return "insufficient-message-security";
    }
    if (text.indexOf("decompress") != -1) {
      return "decompression-failed";
    }
    if (text.indexOf("signature") != -1 || text.indexOf("verif") != -1) {
      return "authentication-failed";
    }
    if (text.indexOf("decrypt") != -1) {
      return "decryption-failed";
    }
    return "unexpected-processing-error";
  }

  /** The MIME header fields of the body (Content-*), as SmimeInboundProcessor reads them. */
  private static String contentHeaders(Vector headers) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < headers.size(); i++) {
      SpacedText field = (SpacedText) headers.elementAt(i);
      if (field.getLabel().toLowerCase().startsWith("content-") || field.getLabel().equalsIgnoreCase("MIME-Version")) {
        sb.append(field.getLabel()).append(": ").append(field.getText()).append("\r\n");
      }
    }
    return sb.toString();
  }

  /**
   * The first signed-receipt-micalg the sender lists that this side supports (RFC 4130 7.3),
   * sha-256 when none is listed.
   */
  static String micAlgorithm(String options) {
    String lower = options.toLowerCase();
    int at = lower.indexOf("signed-receipt-micalg");
    if (at != -1) {
      int end = lower.indexOf(';', at);
      String[] parts = (end == -1 ? lower.substring(at) : lower.substring(at, end)).split("[=,]");
      for (int i = 1; i < parts.length; i++) {
        String alg = parts[i].trim();
        if (micCode(alg) != 0) {
          return alg;
        }
      }
    }
    return "sha-256";
  }

  /** SmimeInboundProcessor's digest codes: sha1 1, md5 2, sha-224 3, sha-256 4, sha-384 5, sha-512 6. */
  static int micCode(String alg) {
    String a = alg.toLowerCase().replace("-", "");
    if (a.equals("sha1")) return 1;
    if (a.equals("md5")) return 2;
    if (a.equals("sha224")) return 3;
    if (a.equals("sha256")) return 4;
    if (a.equals("sha384")) return 5;
    if (a.equals("sha512")) return 6;
    return 0;
  }

  private static String unquote(String value) {
    String v = value.trim();
    return v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
  }

  /** AS2 names with spaces are quoted (RFC 4130 6.2). */
  private static String quote(String value) {
    return value.indexOf(' ') != -1 ? "\"" + value + "\"" : value;
  }

  // ---- events

  /**
   * The received payload (named by its Message-ID). The engine keeps it (getPayload); subclasses
   * relay it to their listener.
   */
  public void writeBytes(String name, byte[] data) {
    payload = data;
  }

  @Override
  public void logMessage(int level, String message) {
    if (isLogEnabled(LOG_STATUS) && storage.hasCurrentFile()) {
      storage.writeString(".log", message + "\r\n");
    }
  }

  @Override
  public void logRecord(String source, String type, String name, String text) {
    if (isLogEnabled(LOG_STATUS) && storage.hasCurrentFile()) {
      storage.writeString(type, text);
    }
  }

  @Override
  public void logRecordBytes(String source, String type, String name, byte[] data) {
    if (isLogEnabled(LOG_STATUS) && storage.hasCurrentFile()) {
      storage.writeBytesNamed(type, data);
    }
  }

  /** Log file name tags: AS2From, AS2To, MessageId. */
  @Override
  public boolean accept(StringBuffer sb, String tag) {
    if (tag.equalsIgnoreCase("AS2From")) {
      sb.append(MimeBodyPart.sanitizeFileName(as2From));
    } else if (tag.equalsIgnoreCase("AS2To")) {
      sb.append(MimeBodyPart.sanitizeFileName(as2To));
    } else if (tag.equalsIgnoreCase("MessageId")) {
      String id = messageId.startsWith("<") && messageId.endsWith(">") ? messageId.substring(1, messageId.length() - 1) : messageId;
      sb.append(id.length() == 0 ? "NULL" : MimeBodyPart.sanitizeFileName(id));
    } else {
      return false;
    }
    return true;
  }

  @Override
  public void store(String path, byte[] data) {
    writeBytes(path, data);
  }
}
