/*
 * Implements AuditLogSink by forwarding each callback to an optional ReceiptAdapterListener, under
 * a different method name. For example, writeEntry goes to onRecord, setLevel to onEndTransfer and
 * setTag to onError. When no listener was given, every callback is dropped. The adapter also owns
 * a ProxyConnection created with itself as owner. The configuration and lookup methods turn the
 * connection's ProviderException into an unchecked ErrorCodeException.
 */
package SelveVik;

public class ReceiptAdapter implements AuditLogSink {
  private ReceiptAdapterListener sink = null;

  private ProxyConnection connection = null;

  public ReceiptAdapter() {
    this(null);
  }

  public ReceiptAdapter(ReceiptAdapterListener log) {
    this(log, null);
  }

  /**
   * When context is null, the adapter itself is used as the connection's context.
   */
  public ReceiptAdapter(ReceiptAdapterListener log, Object context) {
    this.sink = log;
    try {
      this.connection = new ProxyConnection(this, (context == null) ? (Object)this : context);
      // initializing stays true while the defaults below are applied. It is reset after the try
      // block, so it is cleared even when a setter throws.
      this.connection.initializing = true;
      this.connection.onStatus(false);
      this.connection.setAs2From("");
      this.connection.setTo("");
      this.connection.setVersion("1.0");
      this.connection.setCompressionFormat(0);
      this.connection.setEncryptionAlgorithm("3DES");
      this.connection.setLogDirectory("");
      this.connection.buildHttp2Headers("signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional, sha-256");
      this.connection.parseAuthHeader("");
      this.connection.prepareRequest("");
      this.connection.setLogEnabled(true);
      this.connection.setSubject("");
      this.connection.setMessageId("");
      this.connection.maskPassword("sha-256");
      this.connection.setSslProviderMode(0); // SSLProvider: automatic
      this.connection.setSecurityMode(3); // SSL start mode: none
      this.connection.setSubject("");
      this.connection.setTimeoutSeconds(60);
      this.connection.setUser("");
    } catch(ProviderException p) {}
    this.connection.initializing = false;
  }

  /**
   * Replaces the connection's certificate store with one built from a path.
   */
  public void loadCertificate(String path) {
    try {
      this.connection.setCertStore(new CertStoreConfig(path));
    } catch(ProviderException p) {
      throw new ErrorCodeException(p);
    }
  }

  /**
   * The four values go unchanged, in this order, into a new CertStoreConfig that replaces the
   * connection's store.
   */
  public void setProtocolParams(int operationFlags, String rfc2131, String blocksStruct, String hierarchy) {
    try {
      this.connection.setCertStore(new CertStoreConfig(operationFlags, rfc2131, blocksStruct, hierarchy));
    } catch(ProviderException p) {
      throw new ErrorCodeException(p);
    }
  }

  public String getProperty(String prop) {
    try {
      return this.connection.getConfigValueByName(prop);
    } catch(ProviderException p) {
      throw new ErrorCodeException(p);
    }
  }

  /**
   * Forwards to onRecord, or does nothing when no listener was given.
   */
  public void writeEntry(String msg, int opcode, String key) {
    if(this.sink != null)
      this.sink.onRecord(msg, opcode, key);
  }

  /**
   * Forwards to onEntry with the same five arguments.
   */
  public void writeRecord(String file, String db, boolean fatal, long offset, String key) {
    if(this.sink != null)
      this.sink.onEntry(file, db, fatal, offset, key);
  }

  /**
   * Forwards flags to onEndTransfer.
   */
  public void setLevel(int flags) {
    if(this.sink != null)
      this.sink.onEndTransfer(flags);
  }

  /**
   * Forwards to onError.
   */
  public void setTag(int opcode, String val) {
    if(this.sink != null)
      this.sink.onError(opcode, val);
  }

  public void writeBytes(String file, byte[] bytes) {
    if(this.sink != null)
      this.sink.onBinaryData(file, bytes);
  }

  /**
   * Forwards to onStatus.
   */
  public void setLabel(int opcode, String val) {
    if(this.sink != null)
      this.sink.onStatus(opcode, val);
  }

  /**
   * Forwards to onServerAuthentication. The boolean array is passed through, so the listener can
   * write into it.
   */
  public void storeEntry(byte[] key, String str1, String str2, String str3, boolean[] b) {
    if(this.sink != null)
      this.sink.onServerAuthentication(key, str1, str2, str3, b);
  }
  /**
   * Forwards TLS status text to onLog.
   */
  public void onTlsStatus(String msg) {
    if(this.sink != null)
      this.sink.onLog(msg);
  }
  /**
   * Forwards flags to onStartTransfer.
   */
  public void setFlags(int flags) {
    if(this.sink != null)
      this.sink.onStartTransfer(flags);
  }
  /**
   * Forwards to onTransfer with the arguments in the same order.
   */
  public void writeBlock(int offset, long seq, int priority, byte[] msg) {
    if(this.sink != null)
      this.sink.onTransfer(offset, seq, priority, msg);
  }

  // The names SslConfigHelper calls.
  public String config(String setting) { return getProperty(setting); }
  /**
   * These delegates add no behaviour, so failures still surface as ErrorCodeException.
   */
  public void loadServerCertFile(String path) { loadCertificate(path); }
  public void setServerCert(int storeType, String store, String password, String subject) { setProtocolParams(storeType, store, password, subject); }
}
