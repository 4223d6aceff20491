package SelveVik;

/**
 * The FTP client engine (RFC 959) under the AS3 components (RFC 4823, EDIINT over FTP): it logs on
 * over the control connection, in the clear or with TLS (RFC 4217: implicit from the start, or
 * explicit with AUTH TLS, then PBSZ 0 and PROT P), sets the transfer type and logs off with QUIT.
 * Its events reach the owner as a FtpClientListener: PITrail, connection status, errors and the
 * transfer events; the TLS events go to the owner through SecureTcpClient.
 */
public class FtpClientEngine extends ConnectionBase {
  private static final int FTP_PORT = 21;

  private FtpClientListener owner = null;
  private String user = "";
  private String password = "";
  /** The account (ACCT) sent when the server asks for one after the password. */
  private String account = "";
  /** 0 the server's default type, 1 ASCII (TYPE A), 2 binary (TYPE I). */
  private int transferMode = 0;
  /** The local file of the next transfer. */
  private String source = "";
  /** The file (path) on the server of the next transfer. */
  private String path = "";
  /** Overwrite: whether a download may replace an existing local file. */
  private boolean overwrite = false;
  /** Passive: whether data connections are opened by the client (PASV) rather than the server (PORT). */
  private boolean passive = true;
  private boolean loggedOn = false;
  /** Whether the protocol trail (PITrail) reaches the owner. */
  private boolean trailEnabled = true;
  /** The three-digit code of the last reply, 0 when none was read. */
  private int replyCode = 0;
  /** The whole text of the last reply; lastResponse holds its last line. */
  private String replyText = "";

  public FtpClientEngine(Object owner, Object sync) {
    super(owner, sync);
    if (owner instanceof FtpClientListener) {
      this.owner = (FtpClientListener) owner;
    }
    setLineTerminator(CRLF_BYTES);
    defaultPort = FTP_PORT;
  }

  // ---- settings

  public int getTransferMode() { return transferMode; }

  public void setTransferMode(int mode) throws ProviderException {
    if (mode < 0 || mode > 2) {
      throw new ProviderException(202, "TransferMode must be 0, 1 or 2.");
    }
    transferMode = mode;
    if (loggedOn) {
      sendTypeCommand();
    }
  }

  /** SSLStartMode: 0 automatic (implicit TLS except on port 21), 1 implicit, 2 explicit, 3 none. */
  public int getSecurityMode() { return getConnectMode(); }
  public void setSecurityMode(int mode) throws ProviderException { setConnectMode(mode); }

  public boolean isMaskSensitive() { return getMaskSensitive(); }
  public boolean isMaskSensitiveData() { return getMaskSensitive(); }
  public void setMaskSensitiveData(boolean value) { setMaskSensitive(value); }
  public boolean isUseIPv6() { return getUseIpv6(); }
  public void setUseIPv6(boolean value) { setUseIpv6(value); }

  public String getUser() { return user; }
  public void setUser(String value) { user = value == null ? "" : value; }
  public void setUserName(String value) { setUser(value); }
  public void setPassword(String value) { password = value == null ? "" : value; }
  public String getAccount() { return account; }
  public void setAccount(String value) { account = value == null ? "" : value; }

  public String getHost() { return getRemoteHost(); }
  public void setHost(String host) throws ProviderException { setRemoteHost(host); }
  public void setServer(String host) throws ProviderException { setRemoteHost(host); }
  public int getPort() { return getRemotePort(); }
  public void setPort(int port) throws ProviderException { setRemotePort(port); }

  public String getSource() { return source; }
  public void setSource(String value) { source = value == null ? "" : value; }
  public String getPath() { return path; }
  public void setPath(String value) { path = value == null ? "" : value; }
  public void setOverwrite(boolean value) { overwrite = value; }
  public void setPassive(boolean value) { passive = value; }

  public void enableLogging(boolean enabled) { trailEnabled = enabled; }

  /** Reads or writes a setting by name (the component's Config). */
  public String handleConfig(PropertyAccessor attr) throws ProviderException {
    return getConfigValue(attr);
  }

  // ---- logon and logoff

  /** Connects (logs on) when true, logs off when false. */
  public void setConnected(boolean connected) throws ProviderException {
    if (connected) {
      connect();
    } else {
      disconnect();
    }
  }

  public boolean isLoggedOn() { return loggedOn && isConnected(); }

  /**
   * Opens the control connection and logs on: greeting (220), the TLS start mode, USER and PASS
   * (RFC 959 5.4: 230 logged on, 331 password needed), then PBSZ/PROT on a TLS connection
   * (RFC 4217 8, 9) and TYPE for the transfer mode.
   */
  public void connect() throws ProviderException {
    if (isLoggedOn()) {
      return;
    }
    logEvent(2, "Connecting to FTP server.");
    openSocket();
    boolean secure = false;
    boolean explicit = false;
    switch (getConnectMode()) {
      case 0:
        if (getRemotePort() != FTP_PORT) {
          startSslNow();
          secure = true;
        } else {
          explicit = true;
        }
        break;
      case 1:
        startSslNow();
        secure = true;
        break;
      case 2:
        explicit = true;
        break;
      default:
        break;
    }
    try {
      expect(readReply(), 2);
      if (explicit) {
        expect(sendCommand("AUTH TLS"), 2);
        startSslHandshake();
        secure = true;
      }
      int code = sendCommand("USER " + (user.length() == 0 ? "anonymous" : user));
      if (code / 100 == 3) {
        code = sendCommand("PASS " + password);
      }
      if (code == 332) {
        // the server asks for an account (RFC 959 4.1.1 ACCT)
        code = sendCommand("ACCT " + account);
      }
      expect(code, 2);
      if (secure) {
        expect(sendCommand("PBSZ 0"), 2);
        expect(sendCommand("PROT P"), 2);
      }
      loggedOn = true;
      setReadyState();
      sendTypeCommand();
    } catch (ProviderException ex) {
      loggedOn = false;
      closeConnection(false, true);
      throw ex;
    }
  }

  /** Logs off with QUIT (RFC 959 4.1.1) and closes the control connection. */
  @Override
  public void disconnect() throws ProviderException {
    try {
      if (isConnected() && loggedOn) {
        sendCommand("QUIT");
      }
    } catch (ProviderException ex) {
      // the server may close first; the connection is dropped either way
    } finally {
      loggedOn = false;
      closeConnection(true, true);
    }
  }

  private void sendTypeCommand() throws ProviderException {
    if (transferMode == 1) {
      expect(sendCommand("TYPE A"), 2);
    } else if (transferMode == 2) {
      expect(sendCommand("TYPE I"), 2);
    }
  }

  /** Sends one command line and reads its reply; the PASS argument is masked in the trail. */
  int sendCommand(String command) throws ProviderException {
    if (command.startsWith("PASS ") && isPasswordMasked()) {
      logEvent(0, "PASS ******");
    } else {
      logEvent(0, command);
    }
    sendData(StringUtil.toBytes(command + "\r\n"));
    return readReply();
  }

  /**
   * Reads one reply (RFC 959 4.2): "nnn text", or a multi-line reply from "nnn-" up to the line
   * that starts with the same code and a space. Returns the code.
   */
  int readReply() throws ProviderException {
    readNextLine();
    logEvent(1, lastResponse);
    StringBuilder text = new StringBuilder(lastResponse);
    if (lastResponse.length() >= 4 && lastResponse.charAt(3) == '-') {
      String end = lastResponse.substring(0, 3) + " ";
      do {
        readNextLine();
        logEvent(1, lastResponse);
        text.append("\r\n").append(lastResponse);
      } while (!lastResponse.startsWith(end));
    }
    replyText = text.toString();
    replyCode = 0;
    if (lastResponse.length() >= 3) {
      try {
        replyCode = Integer.parseInt(lastResponse.substring(0, 3));
      } catch (NumberFormatException ex) {
        replyCode = 0;
      }
    }
    return replyCode;
  }

  /** Fails with the reply code as the error code unless the reply is of the expected class. */
  private void expect(int code, int replyClass) throws ProviderException {
    if (code / 100 != replyClass) {
      throw new ProviderException(code == 0 ? 172 : code, "FTP protocol error: " + replyText);
    }
  }

  // ---- events to the owner

  @Override
  public void logEvent(int direction, String text) {
    if (owner != null && trailEnabled) {
      owner.onProtocolTrail(direction, text);
    }
  }

  @Override
  public void onConnected(int errorCode, String description) {
    if (owner != null) {
      owner.onConnectionStatus("Connected", errorCode, description);
    }
  }

  @Override
  public void onDisconnected(int errorCode, String description) {
    loggedOn = false;
    if (owner != null) {
      owner.onConnectionStatus("Disconnected", errorCode, description);
    }
  }

  @Override
  public void onError(int errorCode, String description) {
    if (owner != null) {
      owner.logMessage(errorCode, description);
    }
  }

  @Override
  public void onIndex(int direction) {
    if (owner != null) {
      owner.onTransferStart(direction);
    }
  }

  @Override
  public void notifyBlock(int direction, long transferred, byte[] data) {
    if (owner != null) {
      owner.onTransferProgress(direction, transferred, streams[direction].progress(transferred), data);
    }
  }

  // The same events when PendingOperation delivers them later on the owner's thread.
  void handleIndex(int direction) { onIndex(direction); }
  void handleData(int direction, long transferred, byte[] data) { notifyBlock(direction, transferred, data); }
  void handleStatus(int direction) { onClose(direction); }

  /** DirList: one directory listing entry. */
  void handleNamed(String entry, String fileName, boolean isDirectory, long size, String time) {
    if (owner != null) {
      owner.onDirectoryEntry(entry, fileName, isDirectory, size, time);
    }
  }

  /**
   * One line of a directory listing from the data connection, as a DirList entry. The listing
   * state gives its form: 4 names only (NLST), 5 the server's long form (LIST: Unix "ls -l" or
   * DOS), 6 facts and name (MLSD, RFC 3659 7.2). A size not given is -1.
   */
  void fireLine(String line, int state) {
    if (line == null || line.trim().length() == 0) {
      return;
    }
    String name = line;
    boolean isDirectory = false;
    long size = -1;
    String time = "";
    if (state == 6) {
      int sp = line.indexOf(' ');
      name = sp < 0 ? line : line.substring(sp + 1);
      for (String fact : (sp < 0 ? "" : line.substring(0, sp)).split(";")) {
        int eq = fact.indexOf('=');
        if (eq < 0) continue;
        String key = fact.substring(0, eq).toLowerCase();
        String value = fact.substring(eq + 1);
        if (key.equals("type")) isDirectory = value.equalsIgnoreCase("dir") || value.equalsIgnoreCase("cdir") || value.equalsIgnoreCase("pdir");
        else if (key.equals("size")) size = parseSize(value);
        else if (key.equals("modify")) time = value;
      }
    } else if (state == 5) {
      String[] t = line.trim().split("\\s+");
      if (t.length >= 4 && Character.isDigit(t[0].charAt(0))) {
        // DOS: date, time, <DIR> or size, name
        isDirectory = t[2].equalsIgnoreCase("<DIR>");
        size = isDirectory ? -1 : parseSize(t[2]);
        time = t[0] + " " + t[1];
        name = restAfter(line, 3);
      } else if (t.length >= 8) {
        // Unix: mode, links, owner, [group,] size, month, day, year or time, name
        int month = t.length >= 9 && parseSize(t[4]) >= 0 ? 5 : 4;
        isDirectory = t[0].startsWith("d");
        size = parseSize(t[month - 1]);
        time = t[month] + " " + t[month + 1] + " " + t[month + 2];
        name = restAfter(line, month + 3);
        int arrow = t[0].startsWith("l") ? name.indexOf(" -> ") : -1;
        if (arrow >= 0) name = name.substring(0, arrow);
      }
    }
    handleNamed(line, name, isDirectory, size, time);
  }

  private static long parseSize(String value) {
    try {
      return Long.parseLong(value);
    } catch (NumberFormatException ex) {
      return -1;
    }
  }

  /** The line after its first count fields (and the blanks that follow them). */
  private static String restAfter(String line, int count) {
    int i = 0;
    for (int f = 0; f < count; f++) {
      while (i < line.length() && Character.isWhitespace(line.charAt(i))) i++;
      while (i < line.length() && !Character.isWhitespace(line.charAt(i))) i++;
    }
    while (i < line.length() && Character.isWhitespace(line.charAt(i))) i++;
    return line.substring(i);
  }

  @Override
  public void onClose(int direction) {
    finishBody();
    if (owner != null) {
      owner.onTransferEnd(direction);
    }
  }
}
