package SelveVik;

/**
 * Convenience adapter for receiving errors originating inside {@link SftpClientEngine}.
 *
 * <p>This listener forwards callbacks from the underlying engine to a {@link ClientEventListener}
  * when one is provided.
 *
 */
public class SessionAdapter implements ExtendedHandler {
  /**
   * The underlying ObjectPair engine instance.
   */
  private SftpClientEngine session = null;
  /**
   * Optional delegate that receives forwarded callbacks from this adapter.
   */
  private ClientEventListener listener = null;

  /**
   * Creates an adapter with no delegate.
   */
  public SessionAdapter() {
    this(null);
  }

  /**
   * Creates an adapter that forwards callbacks to the provided listener.
   */
  public SessionAdapter(ClientEventListener listener) {
    this(listener, null);
  }

  /**
   * Creates an adapter that forwards callbacks to the provided listener and uses a custom owner object for notifications.
   */
  public SessionAdapter(ClientEventListener listener, Object owner) {
    this.listener = listener;
    try {
      // The adapter passes itself as the callback target, and also as the owner when none is
      // given.
      session = new SftpClientEngine(this, owner == null ? this : owner);
      // Set while the defaults are applied so the session can treat this setup as initialization.
      session.initializing = true;
    session.onStatus(false);
      session.setLocalFile("");
      session.setLocalPort(0 /*port*/);
      session.setAcceptAnyServerHostKey(false);
      session.setRemoteFile("");
      // Authentication mode 2 is the default set here.
      session.setAuthenticationMode(2);
      // Algorithm lists are comma-separated, in order of preference.
      session.setCompressionAlgorithms("none,zlib");
      session.setEncryptionAlgorithms("aes256-ctr,aes192-ctr,aes128-ctr,3des-ctr,aes256-gcm@openssh.com,aes128-gcm@openssh.com,chacha20-poly1305@openssh.com");
      session.setHost("");
      session.setPassword("");
      // SSH port 22, downloads and uploads from the start of the file, and a 60 second timeout.
      session.setPort(22);
      session.setUsername("");
      session.setStartByte(0L);
      session.setTimeout(60);
    } catch (ProviderException ex) {
      ;
    }
    // Runs after the catch, so the flag is cleared on failure too. A constructor failure leaves
    // session null and throws here.
    session.initializing = false;
  }

  /**
   * Reads a property value from the underlying engine by name.
   *
   * @throws ErrorCodeException if {@link ProviderException} occurs while retrieving the value
   */
  public String translate(String name) {
    try {
      return session.getValueByName(name);
    } catch (ProviderException ex) {
      // ProviderException is wrapped unchecked so translate declares no checked exception.
      throw new ErrorCodeException(ex);
    }
  }

  /**
   * Forwards code events from the underlying engine to the listener (if any).
   */
  @Override
  public void onCode(
      int level,
      String code) {
    // Each forwarding method does nothing when no listener was supplied.
    if (null != listener) {
      listener.onCode(level, code);
    }
  }

  /**
   * Forwards named code events from the underlying engine to the listener (if any).
   */
  @Override
  public void onNamedCode(
      String scope,
      int level,
      String code) {
    if (null != listener) {
      listener.onNamedCode(scope, level, code);
    }
  }

  /**
   * Forwards entry events from the underlying engine to the listener (if any).
   */
  @Override
  public void onEntry(
      String scope,
      String name,
      boolean skip,
      long age,
      String location,
      boolean index) {
    if (null != listener) {
      listener.onEntry(scope, name, skip, age, location, index);
    }
  }

  /**
   * Forwards warning events from the underlying engine to the listener (if any).
   */
  @Override
  public void onWarning(
      int pass,
      String text) {
    if (null != listener) {
      listener.onWarning(pass, text);
    }
  }

  /**
   * Forwards detail events from the underlying engine to the listener (if any).
   */
  @Override
  public void onDetail(
      int part,
      String code,
      String details) {
    if (null != listener) {
      listener.onDetail(part, code, details);
    }
  }

  /**
   * Forwards extended detail events from the underlying engine to the listener (if any).
   */
  @Override
  public void onExtendedDetail(
      int level,
      String code,
      String param,
      String detail) {
    if (null != listener) {
      listener.onExtendedDetail(level, code, param, detail);
    }
  }

  /**
   * Forwards pair events from the underlying engine to the listener (if any).
   */
  @Override
  public void onPair(
      int token,
      String param,
      String value) {
    if (null != listener) {
      listener.onPair(token, param, value);
    }
  }

  /**
   * Forwards triple events from the underlying engine to the listener (if any).
   */
  @Override
  public void onTriple(
      int token,
      String param,
      String value) {
    if (null != listener) {
      listener.onTriple(token, param, value);
    }
  }

  /**
   * Forwards list events from the underlying engine to the listener (if any).
   */
  @Override
  public void onList(String[] list) {
    if (null != listener) {
      listener.onList(list);
    }
  }

  /**
   * Forwards group events from the underlying engine to the listener (if any).
   */
  @Override
  public void onGroup(
      String code,
      String param,
      String value,
      String[] list,
      boolean parts) {
    if (null != listener) {
      listener.onGroup(code, param, value, list, parts);
    }
  }

  /**
   * Forwards data events from the underlying engine to the listener (if any).
   */
  @Override
  public void onData(
      byte[] reply,
      String code,
      String param,
      String value,
      String detail,
      String path,
      boolean[] chunks) {
    if (null != listener) {
      listener.onData(reply, code, param, value, detail, path, chunks);
    }
  }

  /**
   * Forwards text events from the underlying engine to the listener (if any).
   */
  @Override
  public void onText(String text) {
    if (null != listener) {
      listener.onText(text);
    }
  }

  /**
   * Forwards BLOB events from the underlying engine to the listener (if any).
   */
  @Override
  public void onBlob(
      int level,
      String code,
      String param,
      long offset,
      int size,
      byte[] value,
      boolean[] chunks) {
    if (null != listener) {
      listener.onBlob(level, code, param, offset, size, value, chunks);
    }
  }
}
