package SelveVik;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The base of the line-oriented mail and directory clients (POP3, SMTP, LDAP): a SecureTcpClient
 * with the command/response state those protocols share. A command line is sent and the reply
 * line read into lastResponse; message data goes to LocalFile; the start mode of TLS (implicit,
 * explicit or none) is the subclass's to run, so the transport itself connects in the clear.
 */
public class ConnectionBase extends SecureTcpClient {
  /** The last reply line read by sendLine or readNextLine; "" when none. */
  protected String lastResponse = "";
  /** The AuthMechanism setting; the subclass gives each value its meaning. */
  protected int authMode = 0;
  /** SSLStartMode: 0 automatic (by port), 1 implicit, 2 explicit (STARTTLS/STLS), 3 none. */
  protected int sslStartMode = 3;
  /** The port used when none is set: the subclass's well-known port. */
  protected int defaultPort = 0;
  /** 0 idle, 1 connecting, 2 connected, 3 ready for commands (setReadyState). */
  protected int protocolState = 0;
  /** Seconds a command may wait for its reply; the subclass's default. */
  protected int idleTimeoutSeconds = 60;
  /** Text queued for the message output ahead of the data that follows (flushPending). */
  protected TextBuffer pendingText = new TextBuffer();
  /** Byte counts of the current transfer: [0] sent, [1] received. */
  protected TransferCounter[] streams = { new TransferCounter(), new TransferCounter() };
  /** Set while an action waits for a multi-line reply to end. */
  protected boolean waiting = false;

  private String localFile = "";
  private OutputStream localStream = null;

  public ConnectionBase(Object owner, Object sync) {
    super(owner, sync);
  }

  /** Progress of one direction of a transfer: bytes so far against the expected size. */
  static class TransferCounter {
    long byteCount = 0;
    long size = 0;

    void reset(long expected) {
      byteCount = 0;
      size = expected;
    }

    /** Percent done of the expected size, or 0 while the size is not known. */
    int progress(long done) {
      if (size <= 0) {
        return 0;
      }
      return (int) Math.min(100L, done * 100L / size);
    }
  }

  public void setLineTerminator(byte[] value) {
    setSendBytes(value);
  }

  public boolean isPasswordMasked() {
    return getMaskSensitive();
  }

  public void setMode(int mode) throws ProviderException {
    authMode = mode;
  }

  public void setAuthMechanism(int value) {
    setMode(value);
  }

  public int getAuthMechanism() {
    return authMode;
  }

  public int getConnectMode() {
    return sslStartMode;
  }

  public void setConnectMode(int mode) throws ProviderException {
    if (mode < 0 || mode > 3) {
      throw new ProviderException(202, "SSLStartMode must be 0, 1, 2 or 3.");
    }
    sslStartMode = mode;
  }

  public String getLocalFile() {
    return localFile;
  }

  public void setLocalFile(String value) {
    localFile = value == null ? "" : value;
  }

  void setReadyState() {
    protocolState = 3;
  }

  void setWaiting(boolean value) {
    synchronized (syncObject) {
      waiting = value;
      // The wait for the rest of a reply gets the whole timeout again.
      if (value) {
        updateTimestamp();
      }
    }
  }

  /** Opens the transport in the clear; TLS, if any, is started by the subclass's start mode. */
  void openSocket() throws ProviderException {
    protocolState = 1;
    if (getRemotePort() == 0 && defaultPort != 0) {
      setRemotePort(defaultPort);
    }
    streams[0].reset(0);
    streams[1].reset(0);
    connect(true);
    protocolState = 2;
  }

  /**
   * Closes the connection: gracefully (the transport's own disconnect) or by dropping it. With
   * quiet set, an error while closing is not raised.
   */
  void closeConnection(boolean graceful, boolean quiet) throws ProviderException {
    try {
      if (graceful) {
        connect(false);
      }
      else {
        doConnect(false, false);
      }
    }
    catch (ProviderException ex) {
      if (!quiet) {
        throw ex;
      }
    }
    finally {
      protocolState = 0;
      finishBody();
    }
  }

  /** Stops the running action; the wait it is in ends with error 301. */
  void cancelAction() throws ProviderException {
    interrupt();
  }

  void clearLastResponse() {
    lastResponse = "";
  }

  /**
   * Sends the line with the given line end (nothing is sent for a null line) and reads the reply
   * line into lastResponse.
   */
  void sendLine(String line, String lineEnd) throws ProviderException {
    if (line != null) {
      sendData(StringUtil.toBytes(line + lineEnd));
    }
    readNextLine();
  }

  /** Reads the next reply line into lastResponse, in the configured charset if one is set. */
  void readNextLine() throws ProviderException {
    String charset = encodingConfig.getCharset();
    String line = readResponseFor(0, charset.length() == 0 ? null : charset);
    lastResponse = line == null ? "" : line;
  }

  @Override
  void onDataReceived(byte[] data, boolean lineEnd) {
    streams[1].byteCount += data.length + (lineEnd ? getSendBytes().length : 0);
    super.onDataReceived(data, lineEnd);
  }

  @Override
  public void sendData(byte[] data) throws ProviderException {
    super.sendData(data);
    if (data != null) {
      streams[0].byteCount += data.length;
    }
  }

  /**
   * CRAM-MD5 (RFC 2195): the Base64 challenge is decoded and keyed with the password in HMAC-MD5;
   * the answer is "user hexdigest", which the caller sends Base64-encoded.
   */
  byte[] computeCramDigest(byte[] challenge, String user, String password) throws ProviderException {
    try {
      byte[] decoded = java.util.Base64.getMimeDecoder().decode(challenge);
      javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacMD5");
      mac.init(new javax.crypto.spec.SecretKeySpec(StringUtil.encode(password, "UTF-8"), "HmacMD5"));
      byte[] hash = mac.doFinal(decoded);
      StringBuilder digest = new StringBuilder();
      for (byte b : hash) {
        digest.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
      }
      return StringUtil.encode(user + " " + digest, "UTF-8");
    }
    catch (IllegalArgumentException | java.security.GeneralSecurityException ex) {
      throw new ProviderException(0, "CRAM-MD5: " + StringUtil.getMessage(ex));
    }
  }

  /**
   * The last step of SASL GSSAPI (RFC 4752 3.1), once the Kerberos context is established: the
   * server's wrapped offer of security layers is unwrapped and answered, wrapped, with "no
   * security layer" (1), a maximum message size of 0 and the user as authorization identity.
   */
  String buildKerberosResponse(String challenge, String user) throws ProviderException {
    boolean[] privacy = new boolean[1];
    byte[] offer = StringUtil.base64Decode(StringUtil.toAsciiBytes(decodeNtlmMessage(challenge, 0, privacy)));
    if (offer.length < 4 || (offer[0] & 1) == 0) {
      throw new ProviderException(0, "GSSAPI: the server offers no plain security layer.");
    }
    byte[] authz = StringUtil.encode(user == null ? "" : user, "UTF-8");
    byte[] reply = new byte[4 + authz.length];
    reply[0] = 1;
    System.arraycopy(authz, 0, reply, 4, authz.length);
    return encodeNtlmMessage(reply, 0, false);
  }

  /** Writes message data and its line end to LocalFile, opening it on the first write. */
  void fireData(byte[] data, byte[] lineEnd) throws ProviderException {
    if (localFile.length() == 0) {
      return;
    }
    try {
      if (localStream == null) {
        localStream = new FileOutputStream(localFile);
      }
      localStream.write(data);
      localStream.write(lineEnd);
    }
    catch (IOException ex) {
      throw new ProviderException(302, "Cannot write to LocalFile: " + StringUtil.getMessage(ex));
    }
  }

  /** Writes the queued text ahead of the data that follows; direction is the transfer's. */
  void flushPending(int direction) throws ProviderException {
    byte[] text = pendingText.getBytes();
    pendingText.clear();
    fireData(text, EMPTY_BYTES);
    notifyBlock(direction, streams[direction].byteCount, text);
  }

  /** Ends the message output: LocalFile is closed. */
  void finishBody() {
    if (localStream != null) {
      try {
        localStream.close();
      }
      catch (IOException ex) {
        // The data was written; a failing close loses nothing more.
      }
      localStream = null;
    }
  }

  // The events of the mail clients. The transport's own events arrive through the overrides
  // below; subclasses override these to reach their listener.

  public void onConnected(int errorCode, String description) {
    super.fireConnectionEvent(errorCode, description);
  }

  public void onDisconnected(int errorCode, String description) {
    super.fireProtocolEvent(errorCode, description);
  }

  /** StartTransfer: direction 0 sending, 1 receiving. */
  public void onIndex(int direction) {
    logMessage(3, "Transfer started", "Transfer");
  }

  /** Transfer: data passed so far in this direction. */
  public void notifyBlock(int direction, long transferred, byte[] data) {
    logMessage(3, "Transferred " + transferred + " bytes", "Transfer");
  }

  /** EndTransfer. */
  public void onClose(int direction) {
    finishBody();
    logMessage(3, "Transfer ended", "Transfer");
  }

  public void onError(int errorCode, String description) {
    super.reportError(errorCode, description);
  }

  /** PITrail: direction 0 client, 1 server, 2 info. */
  public void logEvent(int direction, String text) {
    logMessage(2, text, levelNames[direction < 0 || direction > 2 ? 2 : direction]);
  }

  /** SSLStatus and other named notices. */
  public void notifyNamed(String name, int code, String text, String detail) {
    logMessage(2, name + " " + code + ": " + text, "SSL");
  }

  @Override
  public void fireConnectionEvent(int code, String message) {
    onConnected(code, message);
  }

  @Override
  public void fireProtocolEvent(int code, String message) {
    protocolState = 0;
    onDisconnected(code, message);
  }

  @Override
  public void reportError(int code, String message) {
    onError(code, message);
  }

  /** Closes the connection; subclasses send their protocol's goodbye first. */
  public void disconnect() throws ProviderException {
    closeConnection(true, false);
  }

  // ---- for the clients that read responses as they arrive (LDAP)

  /** The charset of protocol strings: the configured one, else UTF-8. */
  protected final Encoding encoding = new Encoding();

  protected class Encoding {
    public String getName() {
      String charset = encodingConfig.getCharset();
      return charset.length() == 0 ? "UTF-8" : charset;
    }

    public byte[] encode(String text) {
      return StringUtil.encode(text == null ? "" : text, getName());
    }

    public String decode(byte[] data) {
      return data == null ? "" : StringUtil.decode(data, getName());
    }
  }

  /** Stores an error found while reading a response; the waiting call raises it. */
  void setOwnerError(ProviderException error) {
    setError(error);
  }

  /** Whether more input can come: false once the connection is gone. */
  boolean pollInput() {
    return isConnected();
  }

  /** Lets the reader deliver what arrived, waiting up to the rest of the timeout. */
  void processInput() throws ProviderException {
    waitRemaining();
  }

  /** Starts TLS at once for the implicit start mode; the explicit one is the subclass's exchange. */
  void startTls() throws ProviderException {
    if (sslStartMode == 1) {
      startSslNow();
    }
  }

  void startSslHandshake() throws ProviderException {
    startSslNow();
  }

  boolean isLoggingEnabled() {
    return getLogLevel() > 0;
  }
}
