/*
 * Wraps an RsaCryptoSelector configured with mail settings and relays its ManagedResource
 * callbacks to an optional AuditSink under that sink's own method names. The constructor fixes
 * defaults while the client is flagged as initializing. selectFolder and appendMessage each apply
 * a CertStoreConfig built from their arguments, and process reads a setting by name; client
 * ProviderExceptions from these three surface as unchecked ErrorCodeException. The three methods
 * at the end delegate to them.
 */
package SelveVik;

public class MailClientWrapper implements ManagedResource {
  private RsaCryptoSelector client = null;
  private AuditSink listener = null;

  public MailClientWrapper() {
    this(null);
  }

  public MailClientWrapper(AuditSink listener) {
    this(listener, null);
  }

  public MailClientWrapper(AuditSink listener, Object observer) {
    this.listener = listener;
    try {
      // The wrapper is passed as the client's first argument and, when no observer is given, as
      // its observer too.
      client = new RsaCryptoSelector(this, observer != null ? observer : this);
      // initializing is true only while these defaults are applied and is reset after the try even
      // if a ProviderException cut the setup short.
      client.initializing = true;
      client.onStatus(false);
      client.setAuthMechanism(0);
      client.setAutoDecodeParts(false);
      client.setCommand("");
      client.setMailbox("Inbox");
      client.setMailServer("");
      client.setMessageSet("");
      client.setPeekMode(false);
      client.setPassword("");
      client.setHashAlgorithm("SHA256");
      client.setSortCriteria("");
      client.setSslStartMode(0);
      client.setRetryCount(3);
      client.setTimeout(60);
      client.setUser("");
    } catch (ProviderException ex) {
      // nothing to do
    }

    client.initializing = false;
  }

  public void selectFolder(String folderPath) {
    try {
      client.apply(new CertStoreConfig(folderPath));
    } catch (ProviderException ex) {
      throw new ErrorCodeException(ex);
    }
  }

  /**
   * Same apply call as selectFolder, but the CertStoreConfig is built from an item type, section,
   * name and value instead of a path.
   */
  public void appendMessage(int itemType, String sectionName, String itemName, String itemValue) {
    try {
      client.apply(new CertStoreConfig(itemType, sectionName, itemName, itemValue));
    } catch (ProviderException ex) {
      throw new ErrorCodeException(ex);
    }
  }

  public String process(String configValue) {
    try {
      return client.getConfigValueByName(configValue);
    } catch (ProviderException ex) {
      throw new ErrorCodeException(ex);
    }
  }

  /**
   * Every callback below forwards to the listener under another name, for example writeEntry to
   * logEntry and writeIndex to setLevel, and is dropped when no listener was given.
   */
  @Override
  public void writeEntry(String logLevel, int level, String comment) {
    if (listener != null) {
      listener.logEntry(logLevel, level, comment);
    }
  }

  @Override
  public void writeIndex(int level) {
    if (listener != null) {
      listener.setLevel(level);
    }
  }

  @Override
  public void writeString(String flagName, String flagValue) {
    if (listener != null) {
      listener.putProperty(flagName, flagValue);
    }
  }

  @Override
  public void writeFlags(String clientName, boolean[] flagValues) {
    if (listener != null) {
      listener.putFlags(clientName, flagValues);
    }
  }

  @Override
  public void writePair(String fieldName, String userName, String loginType) {
    if (listener != null) {
      listener.addRecord(fieldName, userName, loginType);
    }
  }

  @Override
  public void writeHeader(String newName, String userName, String loginType) {
    if (listener != null) {
      listener.updateRecord(newName, userName, loginType);
    }
  }

  @Override
  public void writeSpan(String fieldName, String newName, String userName, String loginType, String comment, long amount) {
    if (listener != null) {
      listener.logTiming(fieldName, newName, userName, loginType, comment, amount);
    }
  }

  @Override
  public void writeDetail(String eventName, long startTime, String eventType, String callSite, String peerAddress, String modeName, String mailUserName, String statusLine, String statusCodes) {
    if (listener != null) {
      listener.logDetailedEvent(eventName, startTime, eventType, callSite, peerAddress, modeName, mailUserName, statusLine, statusCodes);
    }
  }

  @Override
  public void writeCode(int severity, String category) {
    if (listener != null) {
      listener.logCode(severity, category);
    }
  }

  /**
   * The encoded bytes and flags array are passed on as they are, with no copy made here.
   */
  @Override
  public void onCertificate(byte[] encoded, String algorithm, String ref1, String ref2, boolean[] flags) {
    if (listener != null) {
      listener.storeBlob(encoded, algorithm, ref1, ref2, flags);
    }
  }

  @Override
  public void onTlsStatus(String statement) {
    if (listener != null) {
      listener.logMessage(statement);
    }
  }

  @Override
  public void writeFlag(int level) {
    if (listener != null) {
      listener.setMode(level);
    }
  }

  @Override
  public void writeStat(int sourceId, long frameLength, int pcm, String conversion) {
    if (listener != null) {
      listener.logCounter(sourceId, frameLength, pcm, conversion);
    }
  }

  // The names SslConfigHelper calls.
  public String config(String setting) { return process(setting); }
  /**
   * A server certificate file path is handled as a folder to select.
   */
  public void loadServerCertFile(String path) { selectFolder(path); }
  /**
   * storeType becomes itemType, store the sectionName, password the itemName and subject the
   * itemValue of the appended item.
   */
  public void setServerCert(int storeType, String store, String password, String subject) { appendMessage(storeType, store, password, subject); }
}
