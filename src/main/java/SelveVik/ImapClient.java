package SelveVik;

import java.util.Base64;

/**
 * The IMAP client engine (RFC 3501, RFC 9051) under the S/MIME mail components: it logs on over
 * a plain or TLS connection (implicit on port 993, or STARTTLS per RFC 3501 6.2.1), selects the
 * mailbox, sends custom commands and logs off with LOGOUT. Commands are tagged; a command
 * completes with its tagged OK, and NO/BAD fail with the server's text.
 */
public class ImapClient extends ConnectionBase {
  private static final int IMAP_PORT = 143;
  private static final int IMAPS_PORT = 993;

  private String user = "";
  private String password = "";
  private String mailbox = "Inbox";
  /** The message sequence set (RFC 3501 9: sequence-set) the message commands act on. */
  private String messageSet = "";
  /** When set, message bodies are fetched with BODY.PEEK so that \Seen is not set (RFC 3501 6.4.5). */
  private boolean peekMode = false;
  private boolean autoDecodeParts = false;
  /** SORT criteria (RFC 5256 3). */
  private String sortCriteria = "";
  /** The hash algorithm of S/MIME signatures made or checked on messages. */
  private String hashAlgorithm = "SHA256";
  /** How many more times a logon is tried after a failed one. */
  private int retryCount = 0;
  private boolean loggedOn = false;
  private int tagCounter = 0;
  /** The untagged lines of the last command, and the text of its tagged completion. */
  private StringBuilder untagged = new StringBuilder();
  private String completionText = "";

  public ImapClient(Object owner, Object sync) {
    super(owner, sync);
    setLineTerminator(CRLF_BYTES);
    defaultPort = IMAP_PORT;
  }

  // ---- settings

  public String getUser() { return user; }
  public void setUser(String value) { user = value == null ? "" : value; }
  public void setPassword(String value) { password = value == null ? "" : value; }

  public String getMailServer() { return getRemoteHost(); }
  public void setMailServer(String host) throws ProviderException { setRemoteHost(host); }

  /** SSLStartMode: 0 automatic (implicit TLS on port 993, else STARTTLS), 1 implicit, 2 explicit, 3 none. */
  public int getSslStartMode() { return getConnectMode(); }
  public void setSslStartMode(int mode) throws ProviderException { setConnectMode(mode); }

  public String getMailbox() { return mailbox; }

  /** Selects the new mailbox at once when logged on. */
  public void setMailbox(String value) throws ProviderException {
    mailbox = value == null ? "" : value;
    if (isLoggedOn() && mailbox.length() > 0) {
      selectMailbox();
    }
  }

  public String getMessageSet() { return messageSet; }
  public void setMessageSet(String value) { messageSet = value == null ? "" : value; }
  public boolean getPeekMode() { return peekMode; }
  public void setPeekMode(boolean value) { peekMode = value; }
  public boolean getAutoDecodeParts() { return autoDecodeParts; }
  public void setAutoDecodeParts(boolean value) { autoDecodeParts = value; }
  public String getSortCriteria() { return sortCriteria; }
  public void setSortCriteria(String value) { sortCriteria = value == null ? "" : value; }
  public String getHashAlgorithm() { return hashAlgorithm; }
  public void setHashAlgorithm(String value) { hashAlgorithm = value == null ? "" : value; }
  public int getRetryCount() { return retryCount; }

  public void setRetryCount(int value) throws ProviderException {
    if (value < 0) {
      throw new ProviderException(202, "RetryCount cannot be negative.");
    }
    retryCount = value;
  }

  /** Sends a command line as is (tagged) when logged on; an empty command does nothing. */
  public void setCommand(String command) throws ProviderException {
    if (command == null || command.length() == 0) {
      return;
    }
    if (!isLoggedOn()) {
      throw new ProviderException(171, "Not connected to an IMAP server.");
    }
    sendCommand(command);
  }

  /** Accepts this certificate from the server whatever its chain (the server certificate to trust). */
  public void apply(CertStoreConfig certificate) {
    setSslAcceptServerCert(certificate);
  }

  /** The untagged responses of the last command, one per line. */
  public String getLastResponses() { return untagged.toString(); }

  // ---- logon and logoff

  public boolean isLoggedOn() { return loggedOn && isConnected(); }

  /** Connects (logs on) when true, logs off when false. */
  public void setConnected(boolean connected) throws ProviderException {
    if (connected) {
      connect();
    } else {
      disconnect();
    }
  }

  /** Logs on, trying again RetryCount times when the connection or the logon fails. */
  public void connect() throws ProviderException {
    if (isLoggedOn()) {
      return;
    }
    for (int attempt = 0; ; attempt++) {
      try {
        logOn();
        return;
      } catch (ProviderException ex) {
        if (attempt >= retryCount) {
          throw ex;
        }
      }
    }
  }

  /**
   * Opens the connection and logs on: greeting (OK, or PREAUTH when already authenticated),
   * the TLS start mode, LOGIN or AUTHENTICATE PLAIN (RFC 4616), then SELECT of the mailbox.
   */
  private void logOn() throws ProviderException {
    openSocket();
    boolean explicit = false;
    switch (getConnectMode()) {
      case 0:
        if (getRemotePort() == IMAPS_PORT) {
          startSslNow();
        } else {
          explicit = true;
        }
        break;
      case 1:
        startSslNow();
        break;
      case 2:
        explicit = true;
        break;
      default:
        break;
    }
    try {
      readNextLine();
      logEvent(1, lastResponse);
      if (lastResponse.startsWith("* BYE")) {
        throw new ProviderException(171, "IMAP server refused the connection: " + lastResponse);
      }
      boolean preauth = lastResponse.startsWith("* PREAUTH");
      if (!preauth && !lastResponse.startsWith("* OK")) {
        throw new ProviderException(171, "IMAP protocol error: " + lastResponse);
      }
      if (explicit && !preauth) {
        sendCommand("STARTTLS");
        startSslHandshake();
      }
      if (!preauth) {
        if (getAuthMechanism() == 0) {
          sendCommand("LOGIN " + quote(user) + " " + quote(password));
        } else {
          String plain = "\0" + user + "\0" + password;
          sendCommand("AUTHENTICATE PLAIN " + Base64.getEncoder().encodeToString(StringUtil.toBytes(plain)));
        }
      }
      loggedOn = true;
      setReadyState();
      if (mailbox.length() > 0) {
        selectMailbox();
      }
    } catch (ProviderException ex) {
      loggedOn = false;
      closeConnection(false, true);
      throw ex;
    }
  }

  /** SELECT, or EXAMINE (read-only, RFC 3501 6.3.2) in peek mode. */
  public void selectMailbox() throws ProviderException {
    sendCommand((peekMode ? "EXAMINE " : "SELECT ") + quote(mailbox));
  }

  /** Logs off with LOGOUT (RFC 3501 6.1.3) and closes the connection. */
  @Override
  public void disconnect() throws ProviderException {
    try {
      if (isConnected() && loggedOn) {
        sendCommand("LOGOUT");
      }
    } catch (ProviderException ex) {
      // the server may close first; the connection is dropped either way
    } finally {
      loggedOn = false;
      closeConnection(true, true);
    }
  }

  /**
   * Sends one tagged command and reads up to its tagged completion (RFC 3501 2.2.2), keeping the
   * untagged lines; literals ({n} at a line's end) are read with the line they belong to. A NO or
   * BAD completion fails with the server's text. The LOGIN and AUTHENTICATE arguments are masked
   * in the trail.
   */
  String sendCommand(String command) throws ProviderException {
    String tag = "A" + (++tagCounter);
    if (isPasswordMasked() && (command.startsWith("LOGIN ") || command.startsWith("AUTHENTICATE "))) {
      logEvent(0, tag + " " + command.substring(0, command.indexOf(' ')) + " ******");
    } else {
      logEvent(0, tag + " " + command);
    }
    sendData(StringUtil.toBytes(tag + " " + command + "\r\n"));
    untagged.setLength(0);
    while (true) {
      readNextLine();
      logEvent(1, lastResponse);
      String line = lastResponse;
      int literal = literalLength(line);
      while (literal >= 0) {
        StringBuilder data = new StringBuilder(line);
        int read = 0;
        // the literal's octets, then the rest of the response (at least one more line)
        do {
          readNextLine();
          data.append("\r\n").append(lastResponse);
          read += lastResponse.length() + 2;
        } while (read < literal);
        line = data.toString();
        literal = literalLength(lastResponse);
      }
      if (line.startsWith(tag + " ")) {
        completionText = line.substring(tag.length() + 1);
        break;
      }
      if (line.startsWith("+")) {
        // a continuation request where none is expected: end the command with an empty line
        sendData(StringUtil.toBytes("\r\n"));
        continue;
      }
      if (untagged.length() > 0) {
        untagged.append("\r\n");
      }
      untagged.append(line);
    }
    if (!completionText.regionMatches(true, 0, "OK", 0, 2)) {
      throw new ProviderException(171, "IMAP protocol error: " + completionText);
    }
    return completionText;
  }

  /** The octet count n of a line ending in {n} (a literal follows), or -1. */
  private static int literalLength(String line) {
    if (!line.endsWith("}")) {
      return -1;
    }
    int open = line.lastIndexOf('{');
    if (open < 0) {
      return -1;
    }
    try {
      return Integer.parseInt(line.substring(open + 1, line.length() - 1));
    } catch (NumberFormatException ex) {
      return -1;
    }
  }

  /** An IMAP quoted string (RFC 3501 4.3): backslash and double quote escaped. */
  private static String quote(String value) {
    return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }
}
