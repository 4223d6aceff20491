/*
 * Wraps a KeyringSettings engine so callers can read configuration values by name, relaying the
 * engine's log, connect and error callbacks to an optional LogListener. The facade hands itself to
 * the engine as first argument and, unless another observer is given, as observer too.
 */
package SelveVik;

public class KeyringSettingsFacade implements LogListener {
  private KeyringSettings engine = null;
  private LogListener listener = null;

  public KeyringSettingsFacade() {
    this(null);
  }

  public KeyringSettingsFacade(LogListener listener) {
    this(listener, null);
  }

  public KeyringSettingsFacade(LogListener listener, Object observer) {
    this.listener = listener;
    try {
      // initializing stays true only for the onStatus(false) call and is cleared after the try,
      // whether or not a ProviderException was swallowed.
      engine = new KeyringSettings(this, observer != null ? observer : this);
      engine.initializing = true;
      engine.onStatus(false);

    } catch (ProviderException ex) {
      // nothing to do
    }

    engine.initializing = false;
  }

  public String process(String schemaName) {
    try {
      // A ProviderException surfaces as the unchecked ErrorCodeException, so callers need no
      // throws clause.
      return engine.getConfigValueByName(schemaName);
    } catch (ProviderException ex) {
      throw new ErrorCodeException(ex);
    }
  }

  /**
   * Each callback below forwards its arguments unchanged to listener and does nothing when none
   * was given.
   */
  @Override
  public void onLog(int level, String msg) {
    if (listener != null) {
      listener.onLog(level, msg);
    }
  }

  @Override
  public void onConnect(String ssn, String peer, String type, String formerSsn[]) {
    if (listener != null) {
      listener.onConnect(ssn, peer, type, formerSsn);
    }
  }

  @Override
  public void onError(String message) {
    if (listener != null) {
      listener.onError(message);
    }
  }

  // The names SslConfigHelper calls.
  public String config(String setting) { return process(setting); }
  // The keyring engine opens no TLS connection, so it has no server certificate to trust: refused
  // as SslConfigHelper refuses any component that is not SSL-enabled.
  public void loadServerCertFile(String path) throws Exception {
    throw new Exception("Object " + this + " is not an SSL-enabled component");
  }
  public void setServerCert(int storeType, String store, String password, String subject) throws Exception {
    throw new Exception("Object " + this + " is not an SSL-enabled component");
  }
}
