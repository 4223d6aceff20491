/*
 * Wraps an S3Client behind setters and getters and relays the client's events to an optional
 * S3ClientListener. The constructor applies defaults while the client's initializing flag is set.
 * Most setters then pass one value to the client or to its proxy, firewall or service settings
 * objects. Enum-name setters turn case-insensitive names into integer codes before delegating.
 * ProtocolException becomes CryptoRuntimeException. ProviderException becomes ErrorCodeException
 * in the service calls and CryptoRuntimeException in config.
 */
package SelveVik;

public class S3ClientFacade implements ResultReporter {

  public S3ClientFacade() {
    // Builds the facade with no listener and no parent, so events are dropped and the facade
    // serves as the client's parent.
    this(null);
  }

  public S3ClientFacade(S3ClientListener h) {
    this(h, null);
  }

  public S3ClientFacade(S3ClientListener h, Object parent) {
    super();
    m_listener = h;
    try {
      // A null parent makes the facade its own parent. The facade also goes in as the first
      // argument, the ResultReporter whose on* overrides below forward to m_listener.
      m_client = new S3Client(this, parent != null ? parent : this);
      // The defaults are applied while this flag is set, and it is cleared after the try block.
      m_client.initializing = true;
      m_client.setActive(false);
      m_client.setProxyHost("");
      m_client.setLocalPort(0);
      m_client.setProxyUser("");
      m_client.setCannedAcl(0);
      m_client.setFollowRedirects(0);
      m_client.setFlags(0);
      m_client.setLocalFile("");
      m_client.setSecure(false);
      m_client.setRegion("us-east-1");
      m_client.setBucketName("");
      m_client.setTimeoutSeconds(0);
      m_client.setMaxRetries(60);
    }
    catch (ProtocolException e) {
    }
    // Reached even when a default setter threw, because that ProtocolException is swallowed; any
    // defaults after the failing call are left unset.
    m_client.initializing = false;
  }

  public void setProxyHost(String value) {
    try {
      m_client.setProxyHost(value);
    }
    catch (ProtocolException e) {
      // CryptoRuntimeException is unchecked, as the missing throws clause shows, so callers need
      // not declare it. The setters below repeat this wrapping.
      throw new CryptoRuntimeException(e);
    }
  }

  public void setProxyUser(String value) {
    try {
      m_client.setProxyUser(value);
    }
    catch (ProtocolException e) {
      throw new CryptoRuntimeException(e);
    }
  }

  public void setProxyPort(int value) {
    try {
      m_client.getProxySettings().setPort(value);
    }
    catch (ProtocolException e) {
      throw new CryptoRuntimeException(e);
    }
  }

  /**
   * Names match case-insensitively and map to codes NONE 0, TUNNEL 1, SOCKS4 2, SOCKS5 3 and
   * SOCKS4A 10. The code is stored as the firewall type.
   */
  public void setProxyType(String value) {
    try {
      // The null check and an unknown name both throw inside the try, so they surface as
      // CryptoRuntimeException wrapping the ProtocolException. "socks5" gives type 3, while "HTTP"
      // fails.
      if (null == value)
        throw new ProtocolException("The Enum string value can't be null.");
      if (value.equalsIgnoreCase("NONE"))
        m_client.getFirewall().setType(0);
      else if (value.equalsIgnoreCase("TUNNEL"))
        m_client.getFirewall().setType(1);
      else if (value.equalsIgnoreCase("SOCKS4"))
        m_client.getFirewall().setType(2);
      else if (value.equalsIgnoreCase("SOCKS5"))
        m_client.getFirewall().setType(3);
      else if (value.equalsIgnoreCase("SOCKS4A"))
        m_client.getFirewall().setType(10);
      else
        throw new ProtocolException("The Enum string value '" + value + "' is invalid.");
    }
    catch (ProtocolException e) {
      throw new CryptoRuntimeException(e);
    }
  }

  public void setProxyServer(String value) {
    try {
      m_client.getProxySettings().setServer(value);
    }
    catch (ProtocolException e) {
      throw new CryptoRuntimeException(e);
    }
  }

  public void setProxyPassword(String value) {
    try {
      m_client.getProxySettings().setPassword(value);
    }
    catch (ProtocolException e) {
      throw new CryptoRuntimeException(e);
    }
  }

  public void setConnectionLimit(int value) {
    try {
      m_client.getFirewall().setPort(value);
    }
    catch (ProtocolException e) {
      throw new CryptoRuntimeException(e);
    }
  }

  public void setProxyDomain(String value) {
    try {
      m_client.getProxySettings().setDomain(value);
    }
    catch (ProtocolException e) {
      throw new CryptoRuntimeException(e);
    }
  }

  public byte[] getSecretBytes() {
    return m_client.getSecretBytes();
  }

  public void setSecretBytes(byte[] value) {
    try {
      // A non-null array is cloned, so later changes to the caller's array do not reach the
      // client; null passes through as null.
      m_client.setSecretBytes(value != null ? (value).clone() : null);
    }
    catch (ProtocolException e) {
      throw new CryptoRuntimeException(e);
    }
  }

  public void setSecure(boolean value) {
    try {
      m_client.setSecure(value);
    }
    catch (ProtocolException e) {
      throw new CryptoRuntimeException(e);
    }
  }

  public void setAuthType(int value) {
    try {
      m_client.getServiceSettings().setAuthType(value);
    }
    catch (ProtocolException e) {
      throw new CryptoRuntimeException(e);
    }
  }

  public void setAuthTypeName(String value) {
    try {
      // Names map to codes 0 to 5 through setAuthType, which wraps client errors itself. The catch
      // here handles the ProtocolException raised for null or an unknown name.
      if (null == value)
        throw new ProtocolException("The Enum string value can't be null.");
      if (value.equalsIgnoreCase("BASIC"))
        setAuthType(0);
      else if (value.equalsIgnoreCase("DIGEST"))
        setAuthType(1);
      else if (value.equalsIgnoreCase("PROPRIETARY"))
        setAuthType(2);
      else if (value.equalsIgnoreCase("NONE"))
        setAuthType(3);
      else if (value.equalsIgnoreCase("NTLM"))
        setAuthType(4);
      else if (value.equalsIgnoreCase("NEGOTIATE"))
        setAuthType(5);
      else
        throw new ProtocolException("The Enum string value '" + value + "' is invalid.");
    }
    catch (ProtocolException e) {
      throw new CryptoRuntimeException(e);
    }
  }

  public void setPathStyle(boolean value) {
    try {
      m_client.getServiceSettings().setPathStyle(value);
    }
    catch (ProtocolException e) {
      throw new CryptoRuntimeException(e);
    }
  }

  public void setCredentialsName(String value) {
    try {
      m_client.getServiceSettings().setCredentialsName(value);
    }
    catch (ProtocolException e) {
      throw new CryptoRuntimeException(e);
    }
  }

  public void setRetryCount(int value) {
    try {
      m_client.getServiceSettings().setRetryCount(value);
    }
    catch (ProtocolException e) {
      throw new CryptoRuntimeException(e);
    }
  }

  public void setRegionName(String value) {
    try {
      m_client.getServiceSettings().setRegionName(value);
    }
    catch (ProtocolException e) {
      throw new CryptoRuntimeException(e);
    }
  }

  public void setRetryDelay(int value) {
    try {
      m_client.getServiceSettings().setRetryDelay(value);
    }
    catch (ProtocolException e) {
      throw new CryptoRuntimeException(e);
    }
  }

  public void setChecksumMode(String value) {
    try {
      if (null == value)
        throw new ProtocolException("The Enum string value can't be null.");
      // AUTOMATIC, ALWAYS, NEVER and TUNNEL map to 0 to 3, ignoring case, and are passed to
      // setRetryDelay; null or any other name raises the wrapped ProtocolException.
      if (value.equalsIgnoreCase("AUTOMATIC"))
        setRetryDelay(0);
      else if (value.equalsIgnoreCase("ALWAYS"))
        setRetryDelay(1);
      else if (value.equalsIgnoreCase("NEVER"))
        setRetryDelay(2);
      else if (value.equalsIgnoreCase("TUNNEL"))
        setRetryDelay(3);
      else
        throw new ProtocolException("The Enum string value '" + value + "' is invalid.");
    }
    catch (ProtocolException e) {
      throw new CryptoRuntimeException(e);
    }
  }

  public void setStorageClass(String value) {
    try {
      m_client.getServiceSettings().setStorageClass(value);
    }
    catch (ProtocolException e) {
      throw new CryptoRuntimeException(e);
    }
  }

  public void setEndpoint(String value) {
    try {
      m_client.setRegion(value);
    }
    catch (ProtocolException e) {
      throw new CryptoRuntimeException(e);
    }
  }

  public void setBucket(String value) {
    try {
      m_client.setBucketName(value);
    }
    catch (ProtocolException e) {
      throw new CryptoRuntimeException(e);
    }
  }

  public void setProviderType(int value) {
    try {
      m_client.setProvider(value);
    }
    catch (ProtocolException e) {
      throw new CryptoRuntimeException(e);
    }
  }

  public void setProvider(String value) {
    try {
      if (null == value)
        throw new ProtocolException("The Enum string value can't be null.");
      // Matching ignores case. The first thirteen names map to codes 0 to 12 in the order tested,
      // and CUSTOM maps to 255. Null or an unknown name fails as in setProxyType.
      if (value.equalsIgnoreCase("AMAZON_S3"))
        setProviderType(0);
      else if (value.equalsIgnoreCase("DIGITAL_OCEAN"))
        setProviderType(1);
      else if (value.equalsIgnoreCase("GOOGLE_STORAGE"))
        setProviderType(2);
      else if (value.equalsIgnoreCase("WASABI"))
        setProviderType(3);
      else if (value.equalsIgnoreCase("BACKBLAZE_B2"))
        setProviderType(4);
      else if (value.equalsIgnoreCase("HUAWEI"))
        setProviderType(5);
      else if (value.equalsIgnoreCase("ALIBABA"))
        setProviderType(6);
      else if (value.equalsIgnoreCase("IBM"))
        setProviderType(7);
      else if (value.equalsIgnoreCase("ORACLE"))
        setProviderType(8);
      else if (value.equalsIgnoreCase("LINODE"))
        setProviderType(9);
      else if (value.equalsIgnoreCase("CLOUDFLARE_R2"))
        setProviderType(10);
      else if (value.equalsIgnoreCase("SEAGATE_LYVE_CLOUD"))
        setProviderType(11);
      else if (value.equalsIgnoreCase("OORT_DSS"))
        setProviderType(12);
      else if (value.equalsIgnoreCase("CUSTOM"))
        setProviderType(255);
      else
        throw new ProtocolException("The Enum string value '" + value + "' is invalid.");
    }
    catch (ProtocolException e) {
      throw new CryptoRuntimeException(e);
    }
  }

  public void setProxyUrl(String value) {
    try {
      // The single string becomes a CertStoreConfig that is set as the client's cert store.
      m_client.setCertStore(new CertStoreConfig(value));
    }
    catch (ProtocolException e) {
      throw new CryptoRuntimeException(e);
    }
  }

  public void setCredentials(int store_parameter1, String store_parameter2, String store_parameter3, String store_parameter4) {
    try {
      // The four arguments go into the CertStoreConfig unchanged and in the order given.
      m_client.setCertStore(new CertStoreConfig(store_parameter1, store_parameter2, store_parameter3, store_parameter4));
    }
    catch (ProtocolException e) {
      throw new CryptoRuntimeException(e);
    }
  }

  public void setTimeoutSeconds(int value) {
    try {
      m_client.setTimeoutSeconds(value);
    }
    catch (ProtocolException e) {
      throw new CryptoRuntimeException(e);
    }
  }

  public void setMaxRetries(int value) {
    try {
      m_client.setMaxRetries(value);
    }
    catch (ProtocolException e) {
      throw new CryptoRuntimeException(e);
    }
  }

  /**
   * Reads a client setting by name; unlike config, this method wraps ProtocolException.
   */
  public String getCachedValue(String value) {
    try {
      return m_client.getConfigValueByName(value);
    }
    catch (ProtocolException e) {
      throw new CryptoRuntimeException(e);
    }
  }

  public void setPrefix(String value) {
    try {
      m_client.setPrefix(value);
    }
    catch (ProtocolException e) {
      throw new CryptoRuntimeException(e);
    }
  }

  public String getRegionName() {
    try {
      return m_client.getRegionName();
    }
    catch (ProtocolException e) {
      throw new CryptoRuntimeException(e);
    }
  }

  public void setDelimiter(String value) {
    try {
      m_client.setDelimiter(value);
    }
    catch (ProtocolException e) {
      throw new CryptoRuntimeException(e);
    }
  }

  /**
   * "Name=value" sets a configuration setting and returns ""; a bare "Name" returns its value.
   */
  public String config(String setting) {
    try {
      // Here the client's ProviderException comes back as CryptoRuntimeException, not the
      // ErrorCodeException used by the service calls.
      return m_client.getConfigValueByName(setting);
    }
    catch (ProviderException e) {
      throw new CryptoRuntimeException(e);
    }
  }

  public void setAccessKey(String value) {
    // No try block: any unchecked exception from the client setter reaches the caller unwrapped.
    // The other direct setters below work the same way.
    m_client.setAccessKeyId(value);
  }

  public void setSecretKey(String value) {
    m_client.setSecretAccessKey(value);
  }

  /**
   * Asks the service for the bucket's location (a signed request, so role credentials are fetched
   * first).
   */
  public String getRegion() {
    try {
      return m_client.getBucketLocation();
    }
    catch (ProviderException e) {
      // Wrapped in the same ErrorCodeException that downloadObject and uploadObject use.
      throw new ErrorCodeException(e);
    }
  }

  /**
   * Reaches the same client setter as setEndpoint, but without the ProtocolException wrapper.
   */
  public void setRegion(String value) {
    m_client.setRegion(value);
  }

  // Service errors reach the caller as ErrorCodeException with the service's code (600 for an
  // error document such as NoSuchKey), as the other facades throw them.
  public void downloadObject(String objectName) {
    try {
      m_client.downloadObject(objectName);
    }
    catch (ProviderException e) {
      throw new ErrorCodeException(e);
    }
  }

  public void uploadObject(String objectName) {
    try {
      m_client.uploadObject(objectName);
    }
    catch (ProviderException e) {
      throw new ErrorCodeException(e);
    }
  }

  /** The data of the last download, or the data the next upload sends. */
  public byte[] getObjectData() {
    // The getter and the setter both work on the client's file bytes, and no copy is made here.
    return m_client.getFileBytes();
  }

  public void setObjectData(byte[] value) {
    m_client.setFileBytes(value);
  }

  public void setOverwrite(boolean value) {
    // A boolean concatenates as its text, so true sends "OverwriteRemote=true" to config.
    config("OverwriteRemote=" + value);
  }

  public void setFirewallHost(String value) {
    // The firewall setters write straight to the client's firewall object, outside any try block.
    m_client.getFirewall().setHost(value);
  }

  public void setFirewallUser(String value) {
    m_client.getFirewall().setUser(value);
  }

  public void setFirewallPassword(String value) {
    m_client.getFirewall().setPassword(value);
  }

  public void setFirewallPort(int value) {
    m_client.getFirewall().setPort(value);
  }

  // Firewall type codes as in setProxyType: NONE 0, TUNNEL 1, SOCKS4 2, SOCKS5 3, SOCKS4A 10.
  public void setFirewallType(String value) {
    // Parallel arrays, so index i of names pairs with index i of codes and both must change
    // together. A null value matches nothing, because equalsIgnoreCase returns false for null, and
    // ends in the invalid-value exception with 'null' in its text.
    String[] names = {"NONE", "TUNNEL", "SOCKS4", "SOCKS5", "SOCKS4A"};
    int[] codes = {0, 1, 2, 3, 10};
    for (int i = 0; i < names.length; i++) {
      if (names[i].equalsIgnoreCase(value)) {
        m_client.getFirewall().setType(codes[i]);
        return;
      }
    }
    throw new CryptoRuntimeException(new ProtocolException("The Enum string value '" + value + "' is invalid."));
  }

  public void setProxyAutoDetect(boolean value) {
    m_client.getProxySettings().setAutoDetect(value);
  }

  /** BASIC 0, DIGEST 1, PROPRIETARY 2, NONE 3, NTLM 4, NEGOTIATE 5 (as in setAuthTypeName). */
  public void setProxyAuthScheme(String value) {
    // The array index is the scheme code, so the order of the names fixes the codes: "ntlm"
    // matches at index 4 and sets scheme 4. Null or an unknown name throws.
    String[] names = {"BASIC", "DIGEST", "PROPRIETARY", "NONE", "NTLM", "NEGOTIATE"};
    for (int i = 0; i < names.length; i++) {
      if (names[i].equalsIgnoreCase(value)) {
        m_client.getProxySettings().setScheme(i);
        return;
      }
    }
    throw new CryptoRuntimeException(new ProtocolException("The Enum string value '" + value + "' is invalid."));
  }

  /** AUTOMATIC 0, ALWAYS 1, NEVER 2, TUNNEL 3. */
  public void setProxySSL(String value) {
    // The index is again the code: "never" sets 2.
    String[] names = {"AUTOMATIC", "ALWAYS", "NEVER", "TUNNEL"};
    for (int i = 0; i < names.length; i++) {
      if (names[i].equalsIgnoreCase(value)) {
        m_client.setProxySsl(i);
        return;
      }
    }
    throw new CryptoRuntimeException(new ProtocolException("The Enum string value '" + value + "' is invalid."));
  }

  /** 0 lets the platform's TLS be used, 1 the built-in one. */
  public void setSslProvider(int value) {
    m_client.setSslProvider(value);
  }

  /**
   * Separate from setTimeoutSeconds, which writes another client setting and wraps
   * ProtocolException.
   */
  public void setTimeout(int value) {
    m_client.setTimeout(value);
  }

  // Event callbacks are forwarded to the listener when one is set.
  @Override
  public void onProgress(int pcent) {
    // Each override below pairs with a listener method of a different name; for example, onStatus
    // goes to reportTransferStart and onContent to reportServerCertificate.
    if (null != m_listener)
      m_listener.reportTransferEnd(pcent);
  }

  @Override
  public void onMessage(int level, String message) {
    if (null != m_listener)
      m_listener.reportError(level, message);
  }

  @Override
  public void onFlags(int bitMask, int length, boolean[] flags) {
    if (null != m_listener)
      m_listener.reportFragment(bitMask, length, flags);
  }

  @Override
  public void onPair(String arg1, String arg2) {
    if (null != m_listener)
      m_listener.reportHeader(arg1, arg2);
  }

  @Override
  public void onResponse(int code, String text, String detail) {
    if (null != m_listener)
      m_listener.reportLog(code, text, detail);
  }

  @Override
  public void onTransferEvent(int type, String name, String path, long size, String date, String text, String extra) {
    // The seven arguments pass to reportListItem in the same order.
    if (null != m_listener)
      m_listener.reportListItem(type, name, path, size, date, text, extra);
  }

  @Override
  public void onCounters(int id, long done, long total, int percent) {
    if (null != m_listener)
      m_listener.reportProgress(id, done, total, percent);
  }

  @Override
  public void onContent(byte[] content, String name, String contentType, String details, boolean[] flags) {
    if (null != m_listener)
      m_listener.reportServerCertificate(content, name, contentType, details, flags);
  }

  @Override
  public void onTlsStatus(String message) {
    if (null != m_listener)
      m_listener.reportTlsStatus(message);
  }

  @Override
  public void onStatus(int status) {
    if (null != m_listener)
      m_listener.reportTransferStart(status);
  }

  @Override
  public void onData(int id, long size, int length, byte[] data) {
    if (null != m_listener)
      m_listener.reportTransfer(id, size, length, data);
  }

  /**
   * Created in the constructor; all configuration and service calls go through it.
   */
  private S3Client m_client = null;
  /**
   * Null when the facade is built without a listener, in which case every on* override drops its
   * event.
   */
  private S3ClientListener m_listener = null;

  // The names SslConfigHelper calls.
  public void loadServerCertFile(String path) { setProxyUrl(path); }
  /**
   * Both adapters only forward, so they fail exactly as setProxyUrl and setCredentials do.
   */
  public void setServerCert(int storeType, String store, String password, String subject) { setCredentials(storeType, store, password, subject); }
}
