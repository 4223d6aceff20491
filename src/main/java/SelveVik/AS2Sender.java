/*
 * Wraps an As2SenderEngine as a sending component and relays the engine's callbacks to an optional
 * StreamEventListener. The constructors chain down to the three-argument form, which creates the
 * engine with this object as its sink and loads default settings. Setters that touch the
 * certificate store, and the settings lookup, turn the engine's checked ProtocolException into an
 * unchecked ErrorCodeException. Every VirtualFileSink callback is forwarded to the matching
 * listener method, or dropped when no listener was given.
 */
package SelveVik;

public class AS2Sender implements VirtualFileSink
{
  private As2SenderEngine component = null;
  private StreamEventListener listener = null;
  
  public AS2Sender()
  {
    this(null);
  }
  
  public AS2Sender(StreamEventListener listener)
  {
    this(listener, null);
  }
  
  public AS2Sender(StreamEventListener listener, Object source)
  {
    this.listener = listener;
    try
    {
      // The engine reports events back through this object; when no source is given, this wrapper
      // also stands as the event source.
      this.component = new As2SenderEngine(this, source == null ? this : source);
      // The flag stays set while defaults are loaded and is cleared after the try block, so it is
      // reset even when a default setter throws, since that ProtocolException is swallowed here.
      this.component.initializing = true;
      this.component.onStatus(false);
      this.component.setAs2From("");
      this.component.setAs2To("");
      this.component.setSubject("");
      this.component.setCompressionFormat(0);
      this.component.setEncryptionAlgorithm("3DES");
      this.component.setLogDirectory("");
      this.component.setMessageId("");
      this.component.parseAuthHeader("");
      // Default receipt request: signed receipts over pkcs7-signature with sha-256 as the digest,
      // both marked optional.
      this.component.buildHttp2Headers("signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional, sha-256");
      this.component.prepareRequest("");
      this.component.setLocalHost("");
      this.component.setUser("");
      this.component.maskPassword("sha-256");
      this.component.setAuthScheme(0);
      this.component.setPassword("");
      this.component.setTimeout(60);
      this.component.setUrl("");
      this.component.authenticateServer(false); // UseOAEP
      this.component.setUsePss(false);
      this.component.setUserAgent("IPWorks EDI AS2Sender Component - www.nsoftware.com");
    }
    catch (ProtocolException ignored) {}
    this.component.initializing = false;
  }
  
  public void setFromAddress(String address)
  {
    try
    {
      // Replaces the engine's certificate store with one built from this single string; engine
      // failures surface as an unchecked ErrorCodeException.
      this.component.setCertStore(new CertStoreConfig(address));
    }
    catch (ProtocolException error)
    {
      throw new ErrorCodeException(error);
    }
  }
  
  public void setHeader(int storeType, String store, String password, String subject)
  {
    try
    {
      // Same as the one-argument form, but the store is described by type, location, password and
      // subject.
      this.component.setCertStore(new CertStoreConfig(storeType, store, password, subject));
    }
    catch (ProtocolException error)
    {
      throw new ErrorCodeException(error);
    }
  }
  
  public String getSetting(String setting)
  {
    try
    {
      // Looks a configuration value up by name in the engine.
      return this.component.getConfigValueByName(setting);
    }
    catch (ProtocolException error)
    {
      throw new ErrorCodeException(error);
    }
  }
  
  @Override
  public void writeInfo(int code, String message)
  {
    // Each callback below forwards its arguments unchanged to the listener and does nothing when
    // the wrapper was built without one.
    if (this.listener != null) {
      this.listener.logMessage(code, message);
    }
  }
  
  @Override
  public void writeWarning(int code, String message)
  {
    if (this.listener != null) {
      this.listener.logWarning(code, message);
    }
  }
  
  @Override
  public void setLevel(int level)
  {
    if (this.listener != null) {
      this.listener.setLogLevel(level);
    }
  }
  
  @Override
  public void writeError(int code, String message)
  {
    if (this.listener != null) {
      this.listener.logError(code, message);
    }
  }
  
  @Override
  public void writeEntry(String name, String value)
  {
    if (this.listener != null) {
      this.listener.putProperty(name, value);
    }
  }
  
  @Override
  public void writeBytes(String name, byte[] data)
  {
    if (this.listener != null) {
      this.listener.putBinary(name, data);
    }
  }
  
  @Override
  public void writeFile(String first, String second, String third, byte[] data)
  {
    if (this.listener != null) {
      this.listener.putEntry(first, second, third, data);
    }
  }
  
  @Override
  public void onServerCertificate(byte[] data, String first, String second, String third, boolean[] flags)
  {
    if (this.listener != null) {
      this.listener.writeFields(data, first, second, third, flags);
    }
  }
  
  @Override
  public void onTlsStatus(String text)
  {
    if (this.listener != null) {
      this.listener.logText(text);
    }
  }
  
  @Override
  public void setCount(int count)
  {
    if (this.listener != null) {
      this.listener.setCount(count);
    }
  }
  
  @Override
  public void writeBlock(int direction, long offset, int percent, byte[] data)
  {
    if (this.listener != null) {
      this.listener.writeBlock(direction, offset, percent, data);
    }
  }
}
