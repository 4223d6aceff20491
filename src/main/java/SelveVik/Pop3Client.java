/*
 * Drives a POP3 session: performAction runs one numbered action at a time, sending commands
 * through sendCommand, which fails on any reply not starting with '+'. Multi-line replies arrive
 * through onDataReceived, whose handling depends on the mode field: 1 parses headers, 2 streams
 * the body and removes dot-stuffing, 3 and 4 parse LIST and UIDL lines, and 0 passes data to the
 * base class. Actions that expect such replies set mode and block in waitForResponse until the
 * handler or interrupt sets it back to 0. Results, log text and errors reach the owner through the
 * ProtocolSink listener.
 */
package SelveVik;

import java.util.Vector;

public class Pop3Client extends ConnectionBase {
  // positive response prefix and STARTTLS command
  protected static final byte[] POSITIVE_PREFIX = StringUtil.toBytes("+");
  protected static final byte[] STLS_COMMAND = StringUtil.toBytes("STLS\r\n");

  /**
   * Greeting text from its first '<' onward, used as the APOP digest input; it is null after
   * sendNegotiateConnect until a greeting holding '<' is read.
   */
  private String timestamp = "";

  /**
   * Code of the action in progress, 0 when idle; it is set and cleared under syncObject so a
   * second performAction call fails with error 174 instead of interleaving commands.
   */
  private int action = 0;
  /**
   * Selects how onDataReceived treats incoming data; waitForResponse keeps waiting while it is
   * non-zero.
   */
  private int mode = 0;
  /**
   * Message count and total size from the last STAT reply, both cleared before each connect.
   */
  private int messageCount = 0;
  private long totalSize = 0;

  /**
   * Target message for RETR, TOP, DELE, LIST n and UIDL n; resetState keeps it at 1 or more.
   */
  private int messageNumber = 1;

  // option info
  private int topLines = 0;
  /**
   * When true, header lines are also passed to fireData and collected in contentDecoder, not only
   * body lines.
   */
  private boolean includeHeaders = false;

  /**
   * Body bytes after dot removal plus 2 for each complete line, reset at each retrieval and
   * reported with every body chunk.
   */
  private long messageBytesRead;

  private String customCommand = "";
  private String username = "";
  private String password = "";
  private String authId = "";
  private boolean autoDecodeHeaders = true;

  private String currentHeaderName = "";
  private Vector headers = new Vector();
  /**
   * Collects the raw message when populateMessageText is set; resetState sets it to null and
   * resetMessage starts a new one.
   */
  private ByteBuilder contentDecoder = null;

  private int pendingCount = 0;
  private String pendingValue = null;
  /**
   * True when the next body chunk begins a new line, the only place a leading dot is examined.
   */
  private boolean bodyPending = false;

  private boolean getMessageSize = false;
  /**
   * Limit on kept headers, -1 for no limit.
   */
  private int maxHeaders = -1;

  /**
   * Recipients filled from TO values with type 0 and CC values with type 1, cleared at each
   * retrieval.
   */
  private Vector recipients = new Vector();
  /**
   * Index in headers of the last kept header, or -1 when the last header was dropped by maxHeaders
   * or the body has started.
   */
  private int lastHeaderIndex = -1;
  private String previousLine = "";  // track folded headers

  private String subject = "";
  private String from = "";
  private String date = "";
  private String cc = "";
  private String replyTo = "";
  private String to = "";
  private String charset = "";

  /**
   * When true, a lone '.' line ends the body only if no more data is pending on the connection.
   */
  private boolean allowTerminationOctet = false;
  private ProtocolSink listener = null;
  /**
   * Whether received lines are copied into contentDecoder.
   */
  private boolean populateMessageText = true;

  /**
   * Only an owner that is a ProtocolSink becomes the listener; the second argument is only handed
   * to the base class.
   */
  public Pop3Client(Object owner, Object listener) {
    super(owner, listener);

    if (owner instanceof ProtocolSink) {
      this.listener = (ProtocolSink)owner;
    }

    setLineTerminator(CRLF_BYTES);
    // Both timeouts are set to 110; a ProviderException from setConnectionTimeout is ignored so
    // construction cannot fail on it.
    try {
      setConnectionTimeout(110);
    }
    catch (ProviderException ex) {
    }
    idleTimeoutSeconds = 110;
  }

  @Override
  public void setOwner(Object listener) {
    // An owner that is not a ProtocolSink leaves the current listener in place, while the base
    // class still gets the new owner.
    if (listener instanceof ProtocolSink) {
      this.listener = (ProtocolSink)listener;
    }

    super.setOwner(listener);
  }

  @Override
  public void setMode(int mode) throws ProviderException {
    // Mode 6 is refused with error 702; all other modes go to the base class.
    if (mode == 6) {
      throw new ProviderException(702, "This functionality is not available in the Java edition.");
    }

    super.setMode(mode);
  }

  /**
   * Each option is handled in two ways: a bare option returns its current value as text, otherwise
   * the value is stored and an empty string is returned. Names not matched here go to the base
   * class.
   */
  @Override
  protected String getConfigValue(PropertyAccessor option) throws ProviderException {
    String value = "";

    if (option.matchesName("MaxHeaders")) {
      if (option.isBare()) {
        value = maxHeaders + "";
      }
      else {
        maxHeaders = option.getInt();
      }
    }
    else if (option.matchesName("IncludeHeaders")) {
      if (option.isBare()) {
        value = includeHeaders + "";
      }
      else {
        includeHeaders = option.getBoolean();
      }
    }
    else if (option.matchesName("GetMessageSize")) {
      if (option.isBare()) {
        value = getMessageSize + "";
      }
      else {
        getMessageSize = option.getBoolean();
      }
    }
    else if (option.matchesName("AuthorizationIdentity")) {
      if (option.isBare()) {
        value = authId + "";
      }
      else {
        authId = option.getValue();
      }
    }
    else if (option.matchesName("AutoDecodeHeaders")) {
      if (option.isBare()) {
        value = getAutoDecodeHeaders() + "";
      }
      else {
        setAutoDecodeHeaders(option.getBoolean());
      }
    }
    else if (option.matchesName("PopulateMessageText")) {
      if (option.isBare()) {
        value = populateMessageText + "";
      }
      else {
        populateMessageText = option.getBoolean();
      }
    }
    else if (option.matchesName("charset") ||
             option.matchesName("encoding")) {

      // The charset is kept here as well as passed on, so resetMasterThread can reapply it after
      // encodingConfig is cleared at the start of each action.
      if (!option.isBare()) {
        charset = option.getValueString();
      }

      value = super.getConfigValue(option);
    }
    else if (option.matchesName("AllowTerminationOctetInBody")) {
      if (option.isBare()) {
        value = allowTerminationOctet + "";
      }
      else {
        allowTerminationOctet = option.getBoolean();
      }
    }
    else {
      value = super.getConfigValue(option);
    }

    return value;
  }

  /**
   * Runs action 2, which sends QUIT and closes the connection when one is open.
   */
  @Override
  public void disconnect() throws ProviderException
    {requestAction(2);}
  @Override
  public void reset() throws ProviderException {
    // Sends RSET through action 5, then clears the stored charset so later actions start with an
    // empty one.
    requestAction(5);
    charset = "";
  }

  @Override
  public void interrupt() throws ProviderException {
    synchronized (syncObject) {
      super.interrupt();

      // Setting mode to 0 under syncObject lets a thread blocked in waitForResponse leave its
      // loop.
      mode = 0;
    }
  }

  /**
   * Sends one line and checks the reply held in lastResponse; any reply not starting with '+'
   * throws error 171, which rejects '-ERR' while accepting '+OK' and '+ ' continuations.
   */
  private void sendCommand(String data) throws ProviderException {
    // A null command is not logged as a request; sendPlainConnect passes null and then reads the
    // greeting from lastResponse.
    if (data != null) {
      synchronized (syncObject) { // logging purposes only...
        // PASS lines are logged as 'PASS ******' when masking is on.
        if (data.startsWith("PASS ") && isPasswordMasked()) {
          logEvent(0, "PASS ******");
        }
        else {
          logEvent(0, data);
        }
      }
    }

    sendLine(data, "\r\n");

    synchronized (syncObject) {
      logEvent(1, this.lastResponse);
    }

    if (!lastResponse.startsWith("+")) {
      throw new ProviderException(171, "POP protocol error. " + lastResponse + ".");
    }
  }

  /**
   * Copies selected headers into fields; the list is walked in order, so a later duplicate
   * replaces an earlier one.
   */
  private void processHeaders() {
    for (int i=0; i<headers.size(); i++) {
      SpacedText nvp = (SpacedText)headers.get(i);

      if (nvp.matchesLabel("subject")) {
        subject = nvp.getText();
      }
      else if (nvp.matchesLabel("from")) {
        from = nvp.getText();
      }
      else if (nvp.matchesLabel("date")) {
        date = nvp.getText();
      }
      else if (nvp.matchesLabel("cc")) {
        cc = nvp.getText();
      }
      else if (nvp.matchesLabel("reply-to")) {
        replyTo = nvp.getText();
      }
      else if (nvp.matchesLabel("to")) {
        to = nvp.getText();
      }
    }
  }

  /**
   * Clears the per-message fields and starts a new contentDecoder before each retrieval.
   */
  private void resetMessage() {
    to = "";
    replyTo = "";
    cc = "";
    date = "";
    from = "";
    subject = "";
    currentHeaderName = "";

    headers.clear();
    contentDecoder = new ByteBuilder();
  }

  /**
   * Blocks the calling action until mode returns to 0, which onDataReceived sets at the end of a
   * reply and interrupt sets on demand.
   */
  private void waitForResponse() throws ProviderException {
    synchronized (syncObject) {
      setWaiting(true);
      while (mode != 0) {
        waitRemaining();
      }
    }

    setWaiting(false);
  }

  /**
   * Parses a reply such as '+OK 12 345': the space search starts at 5, past the space after '+OK',
   * so it finds the space after the count, giving 12 messages and 345 bytes.
   */
  private void updateMailboxStats() throws ProviderException {
    sendCommand("STAT");

    int index = lastResponse.indexOf(' ', 5);
    messageCount = Integer.parseInt(lastResponse.substring(4, index));
    totalSize = Long.parseLong(lastResponse.substring(index + 1));
  }

  /**
   * Runs at the start of each action; the stored charset is put back after encodingConfig is
   * cleared.
   */
  @Override
  void resetMasterThread() {
    super.resetMasterThread();

    encodingConfig.clear();
    encodingConfig.setCharset(charset);
  }

  /**
   * Public entry for every action code; code 0 cancels the current action instead of starting one.
   */
  public void requestAction(int action) throws ProviderException {
    performAction(action);
  }

  private void performAction(int action) throws ProviderException {
    if (action == 0) {
      cancelAction();
    }
    else {
      // Only the busy check and the claim of this.action are done under syncObject; the command
      // exchange below runs outside it.
      synchronized (syncObject) {
        if (this.action != 0)
          {throw new ProviderException(174, "Busy performing current action.");}

        resetMasterThread();
        this.action = action;
      }

      try {
        switch (action) {
          // Action 1: connect if needed, authenticate according to authMode, then load the mailbox
          // counts with STAT.
          case 1: {
            if (!isConnected()) {
              sendNegotiateConnect();
            }

            switch(authMode) {
              case 0:
                sendCommand("USER " + username);
                sendCommand("PASS " + password);
                break;
              case 1:
                sendCommand("AUTH CRAM-MD5");
                // The CRAM-MD5 challenge is the text after the first space of the '+ ' reply, and
                // the encoded digest of it is sent back.
                sendCommand(StringUtil.toBase64(computeCramDigest(StringUtil.encodeString(lastResponse.substring(lastResponse.indexOf(" ") + 1)), username, password)));
                break;
              case 2:
                sendCommand("AUTH NTLM");
                // NTLM takes two rounds: an initial message with no challenge, then a reply built
                // from the server's challenge text.
                sendCommand(buildNtlmResponse("NTLM", username, password, getRemoteHost(), ""));
                sendCommand(buildNtlmResponse("NTLM", username, password, getRemoteHost(), lastResponse.substring(lastResponse.indexOf(" ") + 1)));
                break;
              case 3:
                // APOP needs the greeting timestamp; computeApopDigest throws error 10000 when
                // none was seen.
                sendCommand("APOP " + username + " " + computeApopDigest());
                break;
              case 4: {
                KeyBuilder pkm = new KeyBuilder();
                pkm.setMechanism(1);

                sendCommand("AUTH PLAIN " + pkm.buildKey(username, password, authId));

                break;
              }
              case 5: {
                Transport transport = new Transport();
                transport.setMechanism(1);
                transport.setServiceName("pop/" + getServerHost());

                sendCommand("AUTH DIGEST-MD5");
                transport.setChallenge(lastResponse.substring(lastResponse.indexOf(" ") + 1));
                // The DIGEST-MD5 response has its CRLFs removed so it goes out as a single command
                // line.
                sendCommand(transport.buildResponse(username, password, authId).replaceAll("\r\n", ""));

                break;
              }
              case 6: {
                String spn = getKerberosSpn();
                // Without a configured service name, 'POP3/' plus the remote host is used.
                if (spn == null || spn.length() == 0)
                  spn = "POP3/" + getRemoteHost();

                sendCommand("AUTH GSSAPI");
                sendCommand(buildNtlmResponse("Kerberos", username, password, spn, ""));
                sendCommand(buildKerberosResponse(StringUtil.substringFrom(lastResponse, lastResponse.indexOf(" ") + 1), username));

                break;
              }
              case 7:
                XOAuth2TokenBuilder xbuild = new XOAuth2TokenBuilder();
                xbuild.setMechanism(1);

                String command = "AUTH XOAUTH2";
                String param = xbuild.buildAuthString(username, password, authId);

                // When both lengths plus 2 exceed 255, the token is sent alone, and only after a
                // '+ ' prompt; for example 12 for the command plus a 250-character token plus 2
                // gives 264.
                if ((command.length() + param.length() + 2) > 255) {
                  sendCommand(command);
                  if (lastResponse.startsWith("+ ")) {
                    sendCommand(param);
                  }
                }
                else {
                  sendCommand(command + " " + param);
                }

                // A '+ ' reply here is an error challenge: its base64 text is decoded for the
                // message, a line break is sent to end the exchange, and error 171 is thrown.
                if (lastResponse.startsWith("+ ")) {
                  String response = StringUtil.fromBytes(StringUtil.fromBase64(lastResponse.substring(2).trim()));
                  sendCommand("\r\n");
                  throw new ProviderException(171, "POP protocol error.  Invalid SASL XOAUTH2 credentials. " + response + ".");
                }

                break;
            }

            // STAT runs after every auth mode, so messageCount and totalSize match the session.
            updateMailboxStats();
            break;
          }
          case 2: {
            if (isConnected()) {
              try {
                synchronized (syncObject) { // logging purposes only...
                  logEvent(2, "Forcing disconnection from POP server.");
                }
                sendCommand("QUIT");
              }
              finally {
                // connect(false) sits in finally so the connection closes even when QUIT fails.
                connect(false);
              }
            }
            break;
          }
          case 5: {
            sendCommand("RSET");
            break;
          }
          case 7: {
            sendCommand("LIST");

            // LIST lines are handed to onDataReceived mode 3, which sets mode back to 0 when a
            // line fails to parse, such as the closing '.'.
            mode = 3;
            waitForResponse();

            break;
          }
          case 9: {
            updateMailboxStats();
            break;
          }
          case 10: {
            sendCommand("LIST " + messageNumber);
            break;
          }
          case 3: {
            recipients.clear();
            String command;
            synchronized (syncObject) {
              resetMessage();

              // topLines -1 sends 'TOP n 0' for headers only, 0 sends RETR for the whole message,
              // and a positive value sends TOP with that many body lines, so message 3 with
              // topLines 10 sends 'TOP 3 10'.
              switch (topLines) {
                case -1: {
                  command = "TOP " + messageNumber + " 0";
                  break;
                }
                case 0:
                  command = "RETR " + messageNumber;
                  break;
                default:
                  command = "TOP " + messageNumber + " " + topLines;
              }
            }

            sendCommand(command);
            // Mode 1 routes the reply to header parsing, and the body byte count restarts at 0.
            mode = 1;
            messageBytesRead = 0;

            // With includeHeaders, pending text is flushed and onIndex(1) is signalled before
            // header lines arrive; without it, beginMessageBody does this when the body starts.
            if (includeHeaders) {
              if (pendingText.length() != 0) {
                try {
                  flushPending(0);
                }
                catch (ProviderException ex) {
                  setException(ex);
                  reportError(ex);
                }
              }

              onIndex(1);
            }

            waitForResponse();

            // Header fields are filled only after the whole reply has been read.
            processHeaders();
            break;
          }
          case 4: {
            sendCommand("DELE " + messageNumber);
            // STAT after DELE refreshes the message count and total size.
            updateMailboxStats();

            break;
          }
          case 11: {
            sendCommand("UIDL " + messageNumber);
            break;
          }
          case 6:
            // An empty custom command sends nothing.
            if (customCommand.length() > 0) {
              sendCommand(customCommand);
            }
            break;
          case 8: {
            sendCommand("UIDL");
            // UIDL lines go to onDataReceived mode 4 until one fails to parse.
            mode = 4;
            waitForResponse();

            break;
          }
        }
      }
      finally {
        synchronized (syncObject) {
          try {
            // Error 201 first closes the connection, ignoring close errors, and checkException is
            // then run on the stored exception.
            if (exception != null) {
              if (exception.getErrorCode() == 201) {
                try {
                  closeConnection(false, true);
                }
                catch (ProviderException ex) {
                }
              }

              checkException();
            }
          }
          finally {
            // This inner finally frees the action slot and clears lastResponse even when
            // checkException throws.
            this.action = 0;
            clearLastResponse();
          }
        }
      }
    }
  }

  @Override
  void setReadyState() {
    protocolState = 3;
  }

  /**
   * Clears the mailbox counters and timestamp, opens the socket and resets to message 1, then
   * chooses how TLS is set up from the connect mode.
   */
  private void sendNegotiateConnect() throws ProviderException {
    messageCount = 0;
    totalSize = 0;
    timestamp = null;

    logEvent(2, "Connecting to mail server.");

    openSocket();
    resetState(1);

    boolean negotiated = false;
    switch (getConnectMode()) {
      case 0: {
        // Mode 0 goes straight to SSL on any port but 110; on 110 it falls through to the STLS
        // path.
        if (getRemotePort() != 110) {
          // Establish the connection, direct over SSL.
          //
          startSslNow();
          break;
        }
        // Else fall through...
      }
      case 2: {
        // Establish the connection, in the clear first
        //
        sendPlainConnect();
        // negotiated records that the greeting was already read in the clear, so it is not read
        // again afterwards.
        negotiated = true;
        //
        // then upgrade it with STLS.
        sendCommand("STLS");

        startSslNow();

        break;
      }
      case 1: {
        // Establish the connection, directly over SSL.
        //
        startSslNow();
        break;
      }
    }

    // Otherwise...
    if (!negotiated) {
      // Establish the connection, normally.
      sendPlainConnect();
    }
  }

  private void sendPlainConnect() throws ProviderException {
    sendCommand(null);
    // For a greeting such as '+OK ready <1.2@host>' the timestamp is '<1.2@host>', everything from
    // the first '<' to the end.
    int timestampStart = lastResponse.indexOf("<");

    if (timestampStart > -1) {
      timestamp = lastResponse.substring(timestampStart);
    }
  }

  private String computeApopDigest() throws ProviderException {
    if (timestamp == null) {
      throw new ProviderException(10000, "APOP timestamp not found.");
    }

    // The digest is computed from the timestamp followed by the password through two StringUtil
    // conversions.
    String digest = StringUtil.convert(6, timestamp + password);
    digest = StringUtil.convert(8, digest);

    return digest;
  }

  public void setAutoDecodeHeaders(boolean autoDecodeHeaders) {
    this.autoDecodeHeaders = autoDecodeHeaders;
  }

  public boolean getAutoDecodeHeaders() {
    return autoDecodeHeaders;
  }

  public String getServerHost() {
    return getRemoteHost();
  }
  public void setServerHost(String serverHost) throws ProviderException {
    setRemoteHost(serverHost);
  }

  public void setUsername(String username) {
    // A null username or password is stored as an empty string, so command text never contains
    // 'null'.
    this.username = (username == null) ? "" : username;
  }

  public void setPassword(String password) {
    this.password = (password == null) ? "" : password;
  }

  public void resetState(int state) {
    synchronized (syncObject) {
      // Values below 1 select message 1, so resetState(0) and resetState(1) both start at the
      // first message; header state and pending values are cleared too.
      messageNumber = (state < 1) ? 1 : state;
      headers.clear();
      contentDecoder = null;
      pendingCount = 0;
      pendingValue = null;
    }
  }

  public void setTopLines(int lines) {
    // Only -1 and positive values are kept; anything else, such as -5, becomes 0, which retrieves
    // the whole message with RETR.
    this.topLines = (lines > 0 || lines == -1) ? lines : 0;
  }

  public void setIncludeHeaders(boolean toggle) {
    this.includeHeaders = toggle;
  }

  @Override
  public void notifyNamed(String key, int token, String param1, String param2) {
    if (listener != null) {
      listener.onNamedInt(key, token, param1);
    }
  }

  @Override
  public void onConnected(int errorCode, String error) {
    // A non-zero code is reported as error 172 instead of being logged.
    if (errorCode == 0) {
      logEvent(2, "Connected.");
    }
    else {
      reportError(new ProviderException(172, "Error communicating with server."));
    }
  }

  @Override
  public void onDisconnected(int errorCode, String error) {
    if (errorCode == 0) {
      logEvent(2, "Disconnected.");
    }
    else {
      reportError(new ProviderException(172, "Error communicating with server."));
    }
  }

  /**
   * Switches to body mode: pending header text is flushed here only when includeHeaders did not
   * flush it already, then onIndex(1) marks the body start and the folding state is cleared.
   */
  private void beginMessageBody() {
    // Make sure all the headers are added.
    if (!includeHeaders && pendingText.length() != 0) {
      try {
        flushPending(0);
      }
      catch (ProviderException ex) {
        setException(ex);
        reportError(ex);
      }
    }

    bodyPending = true;
    mode = 2;
    onIndex(1);
    lastHeaderIndex = -1;
    previousLine = "";
  }

  @Override
  public void onDataReceived(byte data[], boolean completeLine) {
    // A lone '.' in header mode means the reply ended without a blank line, as when a message has
    // no body; body mode is entered so the switch below treats that '.' as the terminator.
    if (mode == 1 && completeLine && data.length == 1 && data[0] == 46) {
      // Finished.
      // Signal end of stream.
      beginMessageBody();
    }

    switch (mode) {
      case 0:
        super.onDataReceived(data, completeLine);
        break;
      case 1: {
        if (includeHeaders) {
          try {
            // Header lines are raised as data only when includeHeaders is set; complete lines get
            // CRLF appended.
            fireData(data, completeLine ? CRLF_BYTES : EMPTY_BYTES);
          }
          catch (ProviderException ex) {
            setException(ex);
            reportError(ex);
          }

          if (contentDecoder != null && populateMessageText) {
            contentDecoder.put(data).append(completeLine ? CRLF_BYTES : EMPTY_BYTES);
          }
        }

        if (completeLine) {
          if (data.length == 0) {
            // Each header line's bytes and the terminator length are taken off
            // streams[1].byteCount only when enough remains, so it never goes below zero.
            if (streams[1].byteCount >= this.getSendBytes().length) {
              streams[1].byteCount -= this.getSendBytes().length;
            }

            beginMessageBody();
          }
          else {
            if (streams[1].byteCount >= data.length + this.getSendBytes().length) {
              streams[1].byteCount -= data.length + this.getSendBytes().length;
            }

            String header = StringUtil.fromBytes(data);
            String label = HeaderParser.getName(header);
            String value = HeaderParser.getValue(header);

            // The raw value is kept so processHeaderLine can detect adjacent encoded words after
            // decoding.
            String rawValue = value;
            if (autoDecodeHeaders) {
              value = encodingConfig.decodeText(value);
            }

            processHeaderLine(label, value, rawValue);
            if (label.length() > 0) {
              if (label.equalsIgnoreCase("TO")) {
                ParameterListTokenizer.setValues(recipients, value, 0);
              }
              else if (label.equalsIgnoreCase("CC")) {
                ParameterListTokenizer.setValues(recipients, value, 1);
              }
            }
            else if (value.length() > 0 && lastHeaderIndex > -1) {
              try {
                SpacedText nvp = (SpacedText)headers.elementAt(lastHeaderIndex);

                if ("TO".equalsIgnoreCase(nvp.getLabel())) {
                  ParameterListTokenizer.setValues(recipients, nvp.getText(), 0);
                }
                else if ("CC".equalsIgnoreCase(nvp.getLabel())) {
                  ParameterListTokenizer.setValues(recipients, nvp.getText(), 1);
                }
              }
              catch (ProviderException ex) {
                setException(ex);
                reportError(ex);
              }
            }

            // currentHeaderName survives continuation lines, so a folded Content-Type still
            // updates the charset each time it grows.
            if (label.length() > 0) {
              currentHeaderName = label;
            }

            if (currentHeaderName.equalsIgnoreCase("Content-Type")) {
              encodingConfig.setContentType(value);

              if (this.contentDecoder != null) {
                this.contentDecoder.setEncoding(encodingConfig.getCharset());
              }
            }
          }
        }

        break;
      }
      case 2: {
        int byteCount = data.length;
        // Only a chunk that starts a line is checked for a leading dot: a lone '.' ends the body,
        // and any other leading dot is removed, so '..abc' becomes '.abc'.
        if (bodyPending && byteCount > 0 && data[0] == 46) {
          // With allowTerminationOctet, a lone '.' followed by pending data is kept as body
          // content instead of ending the message.
          if (--byteCount == 0 &&
              (!allowTerminationOctet || !connection.hasPendingData())) {
            finishBody();

            // Setting mode to 0 and notifying syncObject let waitForResponse return.
            onClose(1);
            mode = 0;
            HashtableUtil.notifyWaiters(syncObject);

            break;
          }
          else if (!allowTerminationOctet || byteCount > 0) {
            byte temp[] = data;
            data = new byte[byteCount];

            System.arraycopy(temp, 1, data, 0, byteCount);
          }
        }

        // A partial chunk means the next one continues the same line, so its first byte is not
        // checked for a dot.
        bodyPending = completeLine;

        // For '..abc' as a complete line, 4 bytes plus 2 are counted.
        messageBytesRead += byteCount;
        if (completeLine) {
          messageBytesRead += 2;
        }

        // Raise a data event.
        try {
          fireData(data, completeLine ? CRLF_BYTES : EMPTY_BYTES);
        }
        catch (ProviderException ex) {
          setException(ex);
          reportError(ex);
        }

        if (contentDecoder != null && populateMessageText) {
          contentDecoder.put(data).append(completeLine ? CRLF_BYTES : EMPTY_BYTES);
        }

        // With a charset set, the chunk passed to the listener is decoded and re-encoded, while
        // fireData and contentDecoder get the bytes as received.
        if (encodingConfig.getCharset().length() > 0) {
          data = StringUtil.encodeString(encodingConfig.decodeBytesDefault(data));
        }

        notifyListenerChunk(1, messageBytesRead, data, completeLine);
        break;
      }
      case 3: {  // LIST
        // Pass back message number and size.
        String raw = encodingConfig.decodeBytesDefault(data);
        int index = raw.indexOf(' ');

        try {
          notifyListenerCount(Integer.parseInt(raw.substring(0, index)),
                              Integer.parseInt(raw.substring(index + 1)));
        }
        catch (Exception ex) {
          mode = 0;
        }
        break;
      }
      case 4: {  // UIDL
        // Pass back message number and unique id.
        String raw = encodingConfig.decodeBytesDefault(data);
        int index = raw.indexOf(' ');

        try {
          notifyListenerText(Integer.parseInt(raw.substring(0, index)),
                             raw.substring(index + 1));
        }
        catch (Exception ex) {
          mode = 0;
        }
        break;
      }
    }
  }

  @Override
  public void onIndex(int token) {
    if (listener != null) {
      listener.onIndex(token);
    }
  }

  /**
   * Progress is taken from streams[token] for the running total.
   */
  public void notifyListenerChunk(int token, long totalRead, byte data[], boolean completeLine) {
    if (listener != null) {
      listener.onBlock(token, totalRead, this.streams[token].progress(totalRead), data, completeLine);
    }
  }

  @Override
  public void notifyBlock(int token, long totalRead, byte[] data) {
    if (listener != null) {
      listener.onBlock(token, totalRead, this.streams[token].progress(totalRead), data, false);
    }
  }

  @Override
  public void onClose(int token) {
    if (listener != null) {
      listener.onClose(token);
    }
  }

  @Override
  public void onError(int errorCode, String errorMessage) {
    if (listener != null) {
      listener.onError(errorCode, errorMessage);
    }
  }

  /**
   * LIST results reuse onIndexedIntText with empty text, and UIDL results pass 0 as the number.
   */
  public void notifyListenerCount(int count, int additional) {
    if (listener != null) {
      listener.onIndexedIntText(count, "", additional);
    }
  }

  public void notifyListenerText(int id, String data) {
    if (listener != null) {
      listener.onIndexedIntText(id, data, 0);
    }
  }

  /**
   * Token 0 carries sent commands, 1 server replies and 2 status messages, matching the calls made
   * in this class.
   */
  @Override
  public void logEvent(int token, String text) {
    if (listener != null) {
      listener.onIndexedText(token, text);
    }
  }


  /**
   * A non-empty label starts a header if fewer than maxHeaders are kept; with maxHeaders 2, a
   * third header is dropped and lastHeaderIndex becomes -1, so its continuation lines are dropped
   * too.
   */
  public void processHeaderLine(String label, String value, String rawValue) {
    // Continuation lines are appended only while the header they belong to was kept; new headers
    // stop at maxHeaders. -1 means no limit.
    if (label.length() == 0 && (maxHeaders == -1 || lastHeaderIndex > -1)) {
      SpacedText nvp = (SpacedText)headers.lastElement();

      rawValue = rawValue.trim();
      // When the last raw line ended one encoded word and this one starts another, the decoded
      // parts are joined without a space; otherwise appendWord adds the value as a separate word.
      if (autoDecodeHeaders && previousLine.endsWith("?=") && rawValue.startsWith("=?")) {
        nvp.setText(nvp.getText() + value);
      }
      else {
        nvp.appendWord(value);
      }
    }
    else if (maxHeaders == -1 || headers.size() < maxHeaders) {
      headers.addElement(new SpacedText(label, value));
      lastHeaderIndex = headers.size()-1;
    }
    else {
      lastHeaderIndex = -1;
    }

    // previousLine holds the trimmed raw value for continuation lines and the raw value as
    // received for new headers.
    previousLine = rawValue;

    // Every line reaches the listener, including ones dropped by maxHeaders.
    if (listener != null) {
      listener.onNamedText(label, value);
    }
  }
}
