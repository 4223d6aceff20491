/*
 * Gathers message-building settings and passes them to the format, header, preamble, S/MIME and
 * content components it creates in its constructor. Most setters forward to one component. Sender,
 * receiver, domain, tracking-id, version and anchor values go to two components, and setAllFlags
 * goes to three. Some flags and paths live only in this class. The output getters choose between
 * stored bytes and the content source based on the RNIF version. reset() returns the components
 * and certificates to their starting state, and it runs once at the end of construction.
 */
package SelveVik;

import java.util.Vector;

public class MessageSettings extends BaseConnection2
{
  private PreambleReader preambleReader = null;
  private DeliveryHeaderBuilder headerBuilder = null;
  private FormatSettings formatSettings = null;
  private SmimeProcessor smimeProcessor = null;
  private ContentSource contentSource = null;
  private DefaultStateHolder stateHolder = null;
  private DefaultStateHolder altStateHolder = null;
  private byte[] content = EMPTY_BYTES;
  /**
   * Starts at 2, but the constructor's call to reset() replaces it with 0.
   */
  private int encryptionType = 2;
  private String label = "";
  private String outputDir = "";
  private String tempName = "";
  private boolean useCrlf = false;
  private boolean prependCrlf = false;
  /**
   * Not changed in this class after construction. checkVersion accepts only 0 and 1, and at 1 the
   * output getters read from contentSource.
   */
  private int rnifVersion = 1;
  private byte[] defaultBytes = EMPTY_BYTES;
  private boolean autoValidate = true;
  private boolean strictMode = false;
  private boolean validateOnSend = false;
  private String versionText = "";

  public MessageSettings(Object connection)
  {
    super(connection);
    formatSettings = new FormatSettings(connection);
    headerBuilder = new DeliveryHeaderBuilder(connection);
    preambleReader = new PreambleReader(connection);
    smimeProcessor = new SmimeProcessor(null, connection);
    smimeProcessor.setBuilderFlag(true);
    smimeProcessor.setDigestName("sha-256");
    contentSource = new ContentSource(null, connection);
    contentSource.setEnabled(true);
    stateHolder = new DefaultStateHolder(connection);
    stateHolder.setEnabled(true);
    // reset() runs last so that every component it resets already exists. Any exception it throws
    // is dropped, so construction does not fail because of it.
    try
    {
      reset();
    }
    catch (Exception x)
    {
    }
  }

  public Vector getHeaders()
  {
    return formatSettings.getHeaders();
  }

  public boolean isUseCrlf()
  {
    return useCrlf;
  }

  public void setUseCrlf(boolean flag)
  {
    useCrlf = flag;
  }

  public boolean isPreambleEnabled()
  {
    return preambleReader.isValid();
  }

  /**
   * One flag drives three components at once: the preamble's valid state, the format's enabled
   * state and the header builder's startElement call.
   */
  public void setAllFlags(boolean flag)
  {
    preambleReader.setValid(flag);
    formatSettings.setEnabled(flag);
    headerBuilder.startElement(flag);
  }

  /**
   * Throws ProtocolException 3004 when rnifVersion is outside 0..1, so both output getters fail on
   * a bad version before reading anything.
   */
  private int validatedVersion()
  {
    checkVersion();
    return rnifVersion;
  }

  public boolean isStrictMode()
  {
    return strictMode;
  }

  public void setStrictMode(boolean flag)
  {
    strictMode = flag;
  }

  public boolean isValidateOnSend()
  {
    return validateOnSend;
  }

  public void setValidateOnSend(boolean flag)
  {
    validateOnSend = flag;
  }

  public String getDigestName()
  {
    return smimeProcessor.getDigestName();
  }

  public boolean isApplyBase64Encoding()
  {
    return smimeProcessor.isApplyBase64Encoding();
  }

  public void setApplyBase64Encoding(boolean flag)
  {
    smimeProcessor.setApplyBase64Encoding(flag);
  }

  public byte[] getContent()
  {
    // Returns the shared empty array if the content field is null.
    return (content != null) ? content : EMPTY_BYTES;
  }

  public String getEncodingName()
  {
    return formatSettings.getEncodingName();
  }

  public String getCharset()
  {
    return formatSettings.getCharset();
  }

  public String getCharsetName()
  {
    return formatSettings.getCharsetName();
  }

  public String getContentType()
  {
    return formatSettings.getContentType();
  }

  public String getTransferEncoding()
  {
    return formatSettings.getTransferEncoding();
  }

  public String getMessageId()
  {
    return formatSettings.getMessageId();
  }

  public String getSignatureName()
  {
    return formatSettings.getSignatureName();
  }

  public String getSignerName()
  {
    return formatSettings.getSignerName();
  }

  public void setLabel(String lbl) throws ProtocolException
  {
    label = lbl;
  }

  public void setEncryptionType(int encryptionType)
    throws ProtocolException
  {
    // Accepts only 0, 1 and 2. Any other value throws error 3004 and leaves the current type
    // unchanged.
    if (encryptionType >= 0 && encryptionType < 3)
    {
      this.encryptionType = encryptionType;
    }
    else
    {
      throw new ProtocolException(3004, "Invalid encryption type value.");
    }
  }

  public void setCipherName(String name) throws ProtocolException
  {
    smimeProcessor.setCipherName(name);
  }

  public void setRecipientCert(CertStoreConfig cert)
    throws ProtocolException
  {
    // Replaces the whole recipient list. The list is cleared first, then holds just this
    // certificate, or stays empty when the argument is null.
    smimeProcessor.getRecipientCerts().clear();
    if (cert != null)
    {
      smimeProcessor.getRecipientCerts().addElement(cert);
    }
  }

  public void setSigningCert(CertStoreConfig cert)
    throws ProtocolException
  {
    // Null skips the check and is passed on. A non-null certificate without a private key throws
    // 10223 before smimeProcessor is touched.
    if (cert != null && !cert.hasPrivateKey())
    {
      throw new ProtocolException(10223, "Certificate must have a private key.");
    }
    smimeProcessor.setSigningId(cert);
  }

  public void setCertificate(CertStoreConfig cert) throws ProtocolException
  {
    smimeProcessor.setCertificate(cert);
  }

  public void setDigestName(String name)
  {
    smimeProcessor.setDigestName(name);
  }

  public void setPreamblePath(String path)
    throws ProtocolException
  {
    // Null or empty paths are ignored, and the preamble reader is not called.
    if (!StringUtil2.isNullOrEmpty(path))
    {
      preambleReader.resolveElement(path, true);
    }
  }

  public void setPreambleEncoding(String name)
    throws ProtocolException
  {
    preambleReader.setGlobalAuthority(name);
  }

  public void setPreambleTerminator(String str)
    throws ProtocolException
  {
    preambleReader.setVersion(str);
  }

  public void setHeaderName(String name) throws ProtocolException
  {
    // Uses the same null-or-empty guard as setPreamblePath.
    if (!StringUtil2.isNullOrEmpty(name))
    {
      headerBuilder.resolveElement(name, true);
    }
  }

  public byte[] getOutputBytes() throws ProtocolException
  {
    // Version 0 returns defaultBytes and version 1 returns the content source's bytes. At the
    // initial version 1, the bytes come from contentSource.
    return (validatedVersion() == 0) ? defaultBytes : contentSource.getBytes();
  }

  public String getOutputText()
  {
    // Only version 1 yields text. Version 0 gives an empty string; it does not return defaultBytes
    // as text.
    return (validatedVersion() == 1) ? contentSource.getText() : "";
  }

  public void setSenderId(String senderId) throws ProtocolException
  {
    // The sender id is split as a qualified name by the header builder, and is also passed to
    // preambleReader.setTimestamp.
    headerBuilder.splitQName(senderId);
    preambleReader.setTimestamp(senderId);
  }

  public void setReceiverId(String value) throws ProtocolException
  {
    headerBuilder.setReceiverId(value);
    formatSettings.setReceiverId(value);
  }

  public void setEncodingOption(String value) throws ProtocolException
  {
    formatSettings.setEncodingOption(value);
  }

  public void setContentOption(String value) throws ProtocolException
  {
    formatSettings.setContentOption(value);
  }

  public void setTransferOption(String value) throws ProtocolException
  {
    formatSettings.setTransferOption(value);
  }

  public void setSignatureOption(String value)
    throws ProtocolException
  {
    headerBuilder.lookupPrefix(value);
  }

  public void setDomainOption(String value) throws ProtocolException
  {
    headerBuilder.stripPrefix(value);
    formatSettings.setDomainOption(value);
  }

  public void setIdOption(String value) throws ProtocolException
  {
    formatSettings.setIdOption(value);
  }

  public void setAttrName(String attrName)
    throws ProtocolException
  {
    headerBuilder.parseAttrName(attrName);
  }

  public void setTrackingId(String msgId)
    throws ProtocolException
  {
    headerBuilder.setTrackingId(msgId);
    formatSettings.setTrackingId(msgId);
  }

  public void setHeaderFlag(boolean flag) throws ProtocolException
  {
    headerBuilder.endElement(flag);
  }

  public void setFormatPath(String path)
    throws ProtocolException
  {
    // Uses the same null-or-empty guard as setPreamblePath.
    if (!StringUtil2.isNullOrEmpty(path))
    {
      formatSettings.resolveElement(path, true);
    }
  }

  public void setFormatFlag(boolean flag)
    throws ProtocolException
  {
    formatSettings.setFormatFlag(flag);
  }

  public void setFormatName(String name)
    throws ProtocolException
  {
    formatSettings.setFormatName(name);
  }

  public void setFormatSuffix(String suffix)
    throws ProtocolException
  {
    formatSettings.setFormatSuffix(suffix);
  }

  public void setFormatPrefix(String prefix)
    throws ProtocolException
  {
    formatSettings.setFormatPrefix(prefix);
  }

  public void setFormatCode(String code)
    throws ProtocolException
  {
    formatSettings.setFormatCode(code);
  }

  public void setFormatEnabled(boolean flag)
    throws ProtocolException
  {
    formatSettings.setFormatEnabled(flag);
  }

  public void setFormatValue(String value)
    throws ProtocolException
  {
    formatSettings.setFormatValue(value);
  }

  public void setFormatTag(String value) throws ProtocolException
  {
    formatSettings.setFormatTag(value);
  }

  public void setFormatKey(String value) throws ProtocolException
  {
    formatSettings.setFormatKey(value);
  }

  public void setFormatGroup(String value)
    throws ProtocolException
  {
    formatSettings.setFormatGroup(value);
  }

  public void setFormatDisabled(boolean flag)
    throws ProtocolException
  {
    formatSettings.setFormatDisabled(flag);
  }

  public void setFormatExtra(String value) throws ProtocolException
  {
    formatSettings.setFormatExtra(value);
  }

  public void setFormatRoot(String value) throws ProtocolException
  {
    formatSettings.setFormatRoot(value);
  }

  public void setFormatNode(String value) throws ProtocolException
  {
    formatSettings.setFormatNode(value);
  }

  public void setFormatLeaf(String value) throws ProtocolException
  {
    formatSettings.setFormatLeaf(value);
  }

  public void setFormatHead(String value) throws ProtocolException
  {
    formatSettings.setFormatHead(value);
  }

  public void setFormatTail(String value) throws ProtocolException
  {
    formatSettings.setFormatTail(value);
  }

  public void setVersionAndType(int value) throws ProtocolException
  {
    formatSettings.setVersionAndType(value);
    // The same int sets the format's version and type and the preamble reader's usage.
    preambleReader.setUsage(value);
  }

  public void setFormatAlias(String value) throws ProtocolException
  {
    formatSettings.setFormatAlias(value);
  }

  public void setFormatLabel(String value) throws ProtocolException
  {
    formatSettings.setFormatLabel(value);
  }

  public void setFormatTitle(String value) throws ProtocolException
  {
    formatSettings.setFormatTitle(value);
  }

  public void setFormatDetail(String value) throws ProtocolException
  {
    formatSettings.setFormatDetail(value);
  }

  public void setFormatNote(String value) throws ProtocolException
  {
    formatSettings.setFormatNote(value);
  }

  public void setFormatOption(boolean flag) throws ProtocolException
  {
    formatSettings.setFormatOption(flag);
  }

  public void setFormatOwner(String value) throws ProtocolException
  {
    formatSettings.setFormatOwner(value);
  }

  public void setFormatSource(String value) throws ProtocolException
  {
    formatSettings.setFormatSource(value);
  }

  public void setFormatTarget(String value) throws ProtocolException
  {
    formatSettings.setFormatTarget(value);
  }

  public void setFormatUnit(String value) throws ProtocolException
  {
    formatSettings.setFormatUnit(value);
  }

  public void setFormatScope(String value) throws ProtocolException
  {
    formatSettings.setFormatScope(value);
  }

  public void setFormatRange(String value) throws ProtocolException
  {
    formatSettings.setFormatRange(value);
  }

  public String getFormatText()
  {
    return formatSettings.getFormatText();
  }

  public void setFormatAnchor(String name)
  {
    headerBuilder.lookupAttrPrefix(name);
    formatSettings.setFormatAnchor(name);
  }

  public boolean isAutoValidate()
  {
    return autoValidate;
  }

  public void setAutoValidate(boolean value)
  {
    autoValidate = value;
  }

  public String getVersionText()
  {
    return versionText;
  }

  private void checkVersion() throws ProtocolException
  {
    if (rnifVersion < 0 || rnifVersion >= 2)
    {
      throw new ProtocolException(3004, "Invalid RNIF version value.");
    }
  }

  @Override
  protected String getConfigValue(PropertyAccessor p)
  {
    // Handles the PrependMessageWithCRLF setting here. A bare accessor reads it back as "true" or
    // "false". Any other accessor sets it from the accessor's boolean and returns an empty string.
    if (p.matchesName("PrependMessageWithCRLF"))
    {
      if (p.isBare())
      {
        return "" + prependCrlf;
      }
      prependCrlf = p.getBoolean();
      return "";
    }
    // Every other setting name is handled by the base class.
    return super.getConfigValue(p);
  }

  public void setOutputDir(String p)
  {
    // Adds a trailing backslash unless the path already ends in / or \. For example, "out" becomes
    // "out\" and "out/" stays as it is.
    if (p != null && (p.endsWith("/") || p.endsWith("\\")))
    {
      outputDir = p;
    }
    else
    {
      outputDir = p + "\\";
    }
  }

  public String getOutputDir()
  {
    return outputDir;
  }

  /**
   * reset() does not touch flags such as useCrlf, strictMode, autoValidate and prependCrlf, nor
   * the label or the output directory.
   */
  public void reset() throws ProtocolException
  {
    // Type 0 is in range, so reset never fails at this first step.
    setEncryptionType(0);
    contentSource.clear();
    stateHolder.clear();
    smimeProcessor.reset();
    // Null passes the private-key check in setSigningCert, and setRecipientCert(null) leaves the
    // recipient list empty.
    setSigningCert(null);
    setCertificate(null);
    setRecipientCert(null);
    preambleReader.reset();
    headerBuilder.reset();
    formatSettings.reset();
    // Headers are cleared after formatSettings.reset(), so the list is empty whatever that reset
    // keeps.
    formatSettings.getHeaders().clear();
    versionText = "";
  }
}
