/*
 * Wraps a ShareFileClient that the constructor creates and configures, with the wrapper itself as
 * the client's listener. Outgoing calls either build a CertStoreConfig or look up a config value,
 * and turn ProviderException into the unchecked CryptoRuntimeException. Incoming client callbacks
 * are forwarded under other names to an optional delegate, and are dropped when the delegate is
 * null. The last three methods are aliases for sendCommand, sendEvent and queryString.
 */
package SelveVik;

public class ShareFileClientWrapper
    implements ShareFileClientListener {

  private ShareFileClient session = null;

  /**
   * May be null; every callback checks it before forwarding.
   */
  private ShareFileClientWrapperListener delegate = null;

  public ShareFileClientWrapper() {
    this(null);
  }

  public ShareFileClientWrapper(ShareFileClientWrapperListener listener) {
    this(listener, null);
  }

  public ShareFileClientWrapper(ShareFileClientWrapperListener listener, Object subscriber) {
    this.delegate = listener;
    try {
      // When no subscriber is given, the wrapper itself fills that argument as well.
      session = new ShareFileClient(this,
          subscriber == null ? (Object) this : subscriber);
      // The flag is held true while the defaults below are applied: inactive, empty local and
      // remote hosts, ports 0, no SSL and a timeout of 60.
      session.initializing = true;
      session.setActive(false);
      session.setLocalHost("");
      session.setLocalPort(0);
      session.setRemoteHost("");
      session.setUseSsl(false);
      session.setRemotePort(0);
      session.setTimeout(60);
    }
    catch (ProviderException ex) {
    }
    // This runs after the try, so the flag is cleared even when one of the setters threw
    // ProviderException.
    session.initializing = false;
  }

  public void sendCommand(String command) {
    try {
      // Wrapping the checked ProviderException lets callers use this method without a throws
      // clause.
      session.execute(new CertStoreConfig(command));
    }
    catch (ProviderException e) {
      throw new CryptoRuntimeException(e);
    }
  }

  public void sendEvent(int event, String add, String format, String flags) {
    try {
      session.execute(new CertStoreConfig(event, add,
          format, flags));
    }
    catch (ProviderException e) {
      throw new CryptoRuntimeException(e);
    }
  }

  public String queryString(String value) {
    try {
      // Returns the client's value for the named setting; failures surface as
      // CryptoRuntimeException.
      return session.getConfigValueByName(value);
    }
    catch (ProviderException e) {
      throw new CryptoRuntimeException(e);
    }
  }

  @Override
  public void onProgress(int value) {
    if (delegate != null) {
      delegate.onLength(value);
    }
  }

  @Override
  public void onMessage(int condition, String msg) {
    if (delegate != null) {
      delegate.onStatus(condition, msg);
    }
  }

  @Override
  public void onFlags(int generation, int modCount,
                              boolean result[]) {
    if (delegate != null) {
      delegate.onPosition(generation, modCount, result);
    }
  }

  @Override
  public void onPair(String detail, String specification) {
    if (delegate != null) {
      delegate.onFile(detail, specification);
    }
  }

  @Override
  public void onResponse(int check, String next, String request) {
    if (delegate != null) {
      delegate.onStatusValue(check, next, request);
    }
  }

  @Override
  public void onCounters(int value, long length1, long scale,
                                 int progress) {
    if (delegate != null) {
      delegate.onTransfer(value, length1, scale, progress);
    }
  }

  @Override
  public void onContent(byte[] first, String code,
                                 String deviationCode, String decoded,
                                 boolean flags[]) {
    if (delegate != null) {
      delegate.onObject(first, code, deviationCode, decoded,
                                     flags);
    }
  }

  @Override
  public void onTlsStatus(String value) {
    if (delegate != null) {
      delegate.onText(value);
    }
  }

  @Override
  public void onStatus(int display) {
    if (delegate != null) {
      delegate.onResult(display);
    }
  }

  @Override
  public void onData(int src, long offset, int lines,
                             byte data[]) {
    if (delegate != null) {
      delegate.onBlock(src, offset, lines, data);
    }
  }

  // The names SslConfigHelper calls.
  public String config(String setting) { return queryString(setting); }
  /**
   * The path is sent as the command text.
   */
  public void loadServerCertFile(String path) { sendCommand(path); }
  /**
   * storeType becomes the event code, and store, password and subject become the three strings, in
   * that order.
   */
  public void setServerCert(int storeType, String store, String password, String subject) { sendEvent(storeType, store, password, subject); }
}
