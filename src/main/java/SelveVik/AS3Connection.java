/*
 * Adapts the receiver engine to a connection whose transport runs through an FtpClientEngine,
 * built in the constructor with this object as its listener. Connect, disconnect, credentials,
 * server, timeout, certificate and security mode calls are passed to that engine, and the engine's
 * events are handed on to the optional BinaryDataSink. Configuration is resolved in layers: a few
 * names are handled here, four go to the base class, and all others go to the engine. The
 * AS3-prefixed header names are assigned after the base constructor runs, so they replace anything
 * it set.
 */
package SelveVik;

public class AS3Connection extends As2ReceiverEngine
  implements TlsEventListener, FtpClientListener
{
  /**
   * Set in the constructor; the delegating methods below use it without a null check.
   */
  FtpClientEngine callback = null;
  
  private boolean enabledFlag = false;
  private boolean pendingFlag = false;
  
  /**
   * Null unless the constructor argument is a BinaryDataSink; every event callback checks it and
   * drops the event when it is null.
   */
  private BinaryDataSink sink = null;
  
  private String description = "";
  
  public AS3Connection(Object sink, Object syncObject)
  {
    // The base class gets a do-nothing TLS listener rather than this object.
    super(new NoOpTlsEventListener(), syncObject);
    
    if ((sink instanceof BinaryDataSink)) {
      this.sink = ((BinaryDataSink)sink);
    }
    

    callback = new FtpClientEngine(this, syncObject);
    // A ProviderException from either setting is swallowed, so construction still completes.
    try
    {
      callback.setEventsEnabled(true);
      callback.setTransferMode(2);
    }
    catch (ProviderException ex) {}
    
    fromHeader = "AS3-From";
    toHeader = "AS3-To";
    versionHeader = "AS3-Version";
  }
  
  public void setLogName(String logName) {
    this.logName = logName;
  }
  
  public void setCustomName(String customName) {
    applyCustomName(customName);
  }
  
  /** A free text describing this receiver; no message or receipt carries it. */
  public void setDescription(String description) {
    this.description = description == null ? "" : description;
  }
  
  @Override
  public void onConnectionStatus(String key, int index, String value)
  {
    if (sink != null) {
      sink.writeNamedValue(key, index, value);
    }
  }
  
  @Override
  public void logMessage(int errorCode, String message)
  {
    if (sink != null) {
      sink.writeIntString(errorCode, message);
    }
  }
  
  @Override
  protected String getConfigValue(PropertyAccessor prop)
    throws ProviderException
  {
    // Each branch follows one rule: a bare property reads the value, otherwise the value is
    // written and an empty string is returned. SignatureType and EncryptionType only support
    // reading; their non-bare form changes nothing and yields an empty string.
    if (prop.matchesName("SignatureType")) {
      if (prop.isBare())
        return getSignatureType();
    } else if (prop.matchesName("EncryptionType")) {
      if (prop.isBare()) {
        return getEncryptionType();
      }
    } else if (prop.matchesName("UseIPv6")) {
      if (prop.isBare())
        return "" + callback.isUseIPv6();
      callback.setUseIPv6(prop.getBoolean());
    } else if (prop.matchesName("LogFilename")) {
      if (prop.isBare())
        return getLogFilename();
      setLogFilename(prop.getValue());
    } else if (prop.matchesName("Timeout")) {
      if (prop.isBare()) {
        return "" + callback.getTimeout();
      }
      callback.setTimeout(prop.getInt());
    } else if ((prop.matchesName("MaskSensitiveData")) || 
      (prop.matchesName("MaskSensitive")))
    {
      if (prop.isBare())
        return "" + callback.isMaskSensitiveData();
      callback.setMaskSensitiveData(prop.getBoolean());
    }
    else if (prop.matchesName("LogOptions"))
    {
      // Passed to the base class; for these four names this method itself returns the empty string
      // at the end.
      super.getConfigValue(prop);
    }
    else if (prop.matchesName("LogDebug"))
    {
      super.getConfigValue(prop);
    }
    else if (prop.matchesName("RequireEncrypt"))
    {
      super.getConfigValue(prop);
    }
    else if (prop.matchesName("RequireSign"))
    {
      super.getConfigValue(prop);
    }
    else {
      // Any name not listed above is resolved by the engine, not by the base class.
      return callback.getConfigValue(prop);
    }
    return "";
  }
  
  public void connect()
    throws ProviderException
  {
    callback.connect();
  }
  
  void disconnect() throws ProviderException {
    callback.disconnect();
  }
  
  public void setUserName(String userName) {
    callback.setUserName(userName);
  }
  
  public void setPassword(String password) {
    callback.setPassword(password);
  }
  
  public void setServer(String server) throws ProviderException {
    callback.setServer(server);
  }
  
  @Override
  public int getTimeout() {
    // The timeout is held by the engine; reads and writes through this object go straight to it.
    return callback.getTimeout();
  }
  
  @Override
  public void setTimeout(int secs) {
    callback.setTimeout(secs);
  }
  
  @Override
  public void onDirectoryEntry(String key, String value, boolean v, long size, String type)
  {
    if (sink != null) {
      sink.writeTimedEntry(key, value, v, size, type);
    }
  }
  
  @Override
  public void onTransferEnd(int value)
  {
    if (sink != null) {
      sink.writeInt(value);
    }
  }
  
  @Override
  public void writeBytes(String key, byte[] value)
  {
    if (sink != null) {
      sink.writeBytes(key, value);
    }
  }
  
  @Override
  public void onProtocolTrail(int index, String value)
  {
    if (sink != null) {
      sink.writeTypedString(index, value);
    }
  }
  
  @Override
  public void onTransferStart(int flag)
  {
    if (sink != null) {
      sink.writeTypeCode(flag);
    }
  }
  
  @Override
  public void onTransferProgress(int index, long size, int limit, byte[] data) {
    if (sink != null) {
      sink.writeBinaryBlock(index, size, limit, data);
    }
  }
  
  @Override
  public void onTlsStatus(String message) {
    if (sink != null) {
      sink.onTlsStatus(message);
    }
  }
  
  @Override
  public void onServerCertificate(byte[] signature, String type, String encrypt, String dn, boolean[] permFlags)
  {
    if (sink != null) {
      sink.onCertificate(signature, type, encrypt, dn, permFlags);
    }
  }
  
  // May run before the callback has been created
  public void setMaskSensitive(boolean value) throws ProviderException
  {
    if (callback != null)
      callback.setMaskSensitive(value);
  }
  
  @Override
  public void setCertificate(CertificateEntry entry) throws ProviderException {
    callback.setClientCertificate(entry);
  }
  
  public void setRequestedMode(int requestedMode) throws ProviderException {
    callback.setSecurityMode(requestedMode); // SSL start mode
  }
}
