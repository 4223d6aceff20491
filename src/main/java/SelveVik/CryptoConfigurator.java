/*
 * Wraps a DriverProperties engine. The constructors fill it with defaults, and the wrapper methods
 * forward certificate setup and configuration queries to it, rethrowing its ProtocolException as
 * the unchecked CryptoRuntimeException. Engine events arrive through the Http3Listener methods,
 * and each is relayed to the optional CryptoConfiguratorListener or dropped when none is set.
 */
package SelveVik;

public class CryptoConfigurator implements Http3Listener {

  private DriverProperties engine = null;
  private CryptoConfiguratorListener listener = null;

  /* Constructors */

  public CryptoConfigurator() {
    this((CryptoConfiguratorListener)null);
  }

  public CryptoConfigurator(CryptoConfiguratorListener l) {
    this(l, null);
  }

  /**
   * The wrapper is always passed as the engine's first argument so engine events come back here; a
   * non-null clazz replaces it only as the second argument.
   */
  public CryptoConfigurator(CryptoConfiguratorListener l, Object clazz) {
    this.listener = l;
    try {
      this.engine = new DriverProperties(this, clazz == null ? this : clazz);
      // Defaults are applied while initializing is raised. A ProtocolException from any setter is
      // swallowed and the remaining defaults are skipped, but the flag is still cleared after the
      // try.
      this.engine.initializing = true;
      this.engine.setActive(false);
      this.engine.setAuthMode(0);
      this.engine.setHost("");
      this.engine.setUser("");
      this.engine.setPassword("");
      this.engine.setValue("3DES");
      this.engine.setCertPassword("");
      this.engine.setCertStoreType(0);
      this.engine.setValidate(true);
      this.engine.setOption(false);
      this.engine.setLocalHost("");
      this.engine.setCertStore("");
      this.engine.setCertSubject("");
      this.engine.setDetached(true);
      this.engine.setPort(0);
      this.engine.setTo("");
      this.engine.setFrom("");
      this.engine.setRemoteFile("");
      this.engine.setPriority(0);
      this.engine.setName("SHA256");
      this.engine.setSensitivity(0);
      this.engine.setConnectMode(3);
      this.engine.setCommand("");
      this.engine.setTimeout(60);
    }
    catch(ProtocolException e) {}
    this.engine.initializing = false;
  }

  /* Wrapper methods */
  public void initFromString(String setting)
  {
    // The setting string is parsed into a CertStoreConfig before the engine receives it, so a
    // parse failure also surfaces as CryptoRuntimeException.
    try { this.engine.setCertificate(new CertStoreConfig(setting)); }
    catch (ProtocolException e) { throw new CryptoRuntimeException(e); }
  }

  public void init(int format, String encrypted, String xfile, String str4)
  {
    try { this.engine.setCertificate(new CertStoreConfig(format, encrypted, xfile, str4)); }
    catch (ProtocolException e) { throw new CryptoRuntimeException(e); }
  }

  public String getValue(String setting)
  {
    try { return this.engine.config(setting); }
    catch (ProtocolException e) { throw new CryptoRuntimeException(e); }
  }

  /* Internal redirectors */

  @Override
  public void onStatus(String token, int status, String ba) {
    if (this.listener != null) this.listener.handleEvent(token, status, ba);
  }

  /**
   * Listener methods do not share the callback names: onClosed goes to handleCode, onError to
   * handleNotice, onLog to handleWarning and onConnected to handleClose.
   */
  @Override
  public void onClosed(int status) {
    if (this.listener != null) this.listener.handleCode(status);
  }

  @Override
  public void onError(int status, String message)
  {
    if (this.listener != null) this.listener.handleNotice(status, message);
  }

  @Override
  public void onLog(int status, String message)
  {
    if (this.listener != null) this.listener.handleWarning(status, message);
  }

  @Override
	public void onServerCertificate(byte[] entry, String password, String keystoreType, String itemType, boolean[] count) {
    if (this.listener != null) this.listener.storeEntry(entry, password, keystoreType, itemType, count);
  }

  @Override
  public void onTlsStatus(String message) {
  	if (this.listener != null) this.listener.handleText(message);
  }

  @Override
  public void onConnected(int blockNumber) {
  	if (this.listener != null) this.listener.handleClose(blockNumber);
  }

  @Override
  public void onData(int objectType, long inProgress, int totalBlocks, byte[] buffer) {
  	if (this.listener != null) this.listener.handleRaw(objectType, inProgress, totalBlocks, buffer);
  }
}
