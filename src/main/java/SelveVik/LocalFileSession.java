package SelveVik;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Session that streams a local file over one TCP connection; the state value picks whether data is
 * sent (2), reported (1), appended to the output (3) or decoded into lines (4 to 6).
 */
class LocalFileSession extends TcpServer {

  private FtpClientEngine session = null;
  private long byteCount = 0;
  private int state = 0;
  private InputStream input = null;
  private OutputStream output = null;

  private boolean doExit = false;
  private Compressor transform = null;
  private String uncomprediteDataLine = null;
  private boolean doStreaming = false;
  private int timeout = 1;

  public LocalFileSession(FtpClientEngine session, Object canonicalizer) {
    super(canonicalizer);
    this.session = session;
    setSingleLineMode(true);
    setBufferSize(65536);
  }

  @Override
  public void onCloseChanged(boolean closed) {
    // The session is dropped before the base close so later callbacks see null; any exception from
    // the base close is swallowed.
    session = null;
    try {
      super.onCloseChanged(closed);
    } catch (Exception ex) {}
  }

  /**
   * Method startTransfer
   */
  public void startTransfer() {
    // Logging
    setLogLevel(session.getLogLevel());

    if (!StringUtil.isNullOrEmpty(session.localHostName)) {
      setLocalHost(session.getLocalHost());
    }

    setAutoFlush(false);
    // Holds onConnected in its wait loop until onEnd clears the flag.
    doExit = true;
    // The transport is driven under the lock, as the accept loop does for handleConnection.
    synchronized (syncObject) {
      super.doConnect(true, false);
    }
  }

  @Override
  public void setListening(boolean b) throws ProviderException {

    // Logging
    setLogLevel(session.getLogLevel());

    setLocalHost(session.getLocalHost());

    setAutoFlush(false);
    if (b) {
      doExit = true;
    }

    super.setListening(b);
  }

  /**
   * onDisconnect
   */
  public void onEnd() {
    doExit = false;
  }

  /**
   * Method setInputStream.
   * Sets the input to read from for posting.
   * @param input
   */
  public void setInput(InputStream input) {
    this.input = input;
  }

  public void setOutput(OutputStream output) {
    this.output = output;
  }

  public void setByteCount(long l) {
    byteCount = l;
  }

  @Override
  public void setException(Exception e) {
    if (e != null && session != null) { session.setException(e); }
  }

  /**
   * Returns the state.
   * This state determines the type of local file operation.
   */
  public int getState() { return state; }

  /**
   * sets the state.
   */
  public void setState(int i) {
    state = i;

    // Set Default Mode
    switch(state) {
      // Raw byte states: line splitting is turned off and no end-of-line marker is used.
      case 1: case 2: case 3:
        setSingleLineMode(false);
        setSendBytes(EMPTY_BYTES);
        break;
      // Line states: the end-of-line marker is set before serial mode is switched back on.
      case 4: case 5: case 6:
        setSendBytes(CRLF_BYTES);
        setSingleLineMode(true);
        break;
      default:
        break;
    }
  }

  /**
   * Enables compression of the transferred data.
   * @param enabled - true to enable compression.
   * @param type - compression level on a scale of 0 to 9.
   */
  public void configureTransform(boolean enabled, int type) {
    if (enabled) {
      transform = new Compressor();
      // Maps a 0 to 9 scale onto 0 to 6, truncating; for example, 9 gives 6, 5 gives 3 (5/9*6 =
      // 3.33) and 1 gives 0.
      transform.setLevel((int)(((double)type)/9.0*6.0));

      // Compressed data has no line boundaries, so line splitting is turned off; any pending
      // partial line from an earlier stream is discarded.
      setSingleLineMode(false);
      setSendBytes(EMPTY_BYTES);
      uncomprediteDataLine = null;

    } else if (transform != null) {
      transform.close();
      transform = null;
    }
  }

  /**
   * Method isStreaming.
   * @return boolean
   */
  public boolean isStreaming() {
    return doStreaming;
  }

  /**
   * Method setStreaming.
   * @param b
   */
  public void setStreaming(boolean b) {
    doStreaming = b;
  }

  /**
   * Method getTimeout.
   * @return int
   */
  public int getTimeout() {
    return timeout;
  }

  /**
   * Method setTimeout.
   * @param timeout The value to set.
   */
  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  /**
   * Called when a connection request is received to determine whether
   * the connection should be accepted.
   * @return boolean
   */
  @Override
  protected boolean hasConnectionSlot() { return !isConnected(); }

  /**
   * Called when a connection is established.
   */
  @Override
  protected boolean handleConnection(Socket s) {
    String sh = HashtableUtil.remoteHostOf(s);
    // A peer that is the control connection's server is reported by the host name it was given.
    if (sh.equals(session.getRemoteHostIp()) && ! sh.equals(session.getRemoteHost()) && session.isLoggedOn()) {
      setRemoteHost(session.getRemoteHost());
    } else {
      setRemoteHost(sh);
    }
    setRemotePort(HashtableUtil.remotePortOf(s));
    // Stops listening: the data connection takes this one socket only.
    super.shutdown(false);
    this.connection.attachSocket(s);

    // Writes on connect
    super.doConnect(true, false);
    return true;
  }

  /**
   * Called to execute after a connection is established.
   * This sends or receives the data based on the current state.
   */
  @Override
  public void fireConnectionEvent(int delivered, String err) {
    // Blocks until onEnd clears doExit or the connection drops.
    while(doExit && isConnected()) { waitShort(); }
    if (!isConnected()) {
      // A lost connection with a nonzero delivered value resets the state to 0.
      if (delivered != 0) { state = 0; }
      return;
    } else if (getSslMode() == 2 && handshakeState == 0) {
      handshakeState = 2;
      disconnectQuietly();
      return;
    } else  if (session == null) {
      return;
    }

    switch(state) {
      case 2:
        try {
          session.onIndex(0); // Open for read

          // A buffer size of 0 falls back to 64 KiB.
          byte[] buffer = new byte[(getBufferSize() == 0) ? 65536 : getBufferSize()];
          int len;
          DateUtil dt = new DateUtil().addSeconds(timeout);

          while (true) {
            if ((len = input.read(buffer, 0, buffer.length)) > 0 && isConnected()) {
              if (transform != null) {
                // The compressed chunk is held apart, so later reads still use the full buffer.
                byte[] chunk = transform.compressChunk(buffer, 0, len);
                sendBytes(chunk, 0, chunk.length);
              } else {
                sendBytes(buffer, 0, len);
              }
              // Counts uncompressed bytes even when compressed bytes are sent.
              byteCount += len;
              session.notifyBlock(0, doStreaming ? -1 : byteCount, EMPTY_BYTES);
              // Each successful read pushes the idle deadline forward by timeout seconds.
              dt = new DateUtil().addSeconds(timeout);
              continue;
            }
            // When streaming, keep waiting for more input until the timeout passes
            boolean waiting = doStreaming && len <= 0 && dt.compareWith(DateUtil.now()) > 0;
            if (waiting) {
              session.waitShort();
            }
            if (!waiting) {
              break;
            }
          }
        } catch(IOException ex) {
          String e_m_sg = ("Could not read LocalFile: " + ProviderException.describe(ex));
          session.setException(new ProviderException(303, e_m_sg));
        } catch(Exception ex) {
          session.onError(303, ex.getMessage());
        } finally {
          // Always closes the read channel and stops remote writes, even on error.
          session.onClose(0);
          super.doConnect(false, false);
        }
        break;
      default:
        session.onIndex(1);
        setAutoFlush(true);
        break;
    }
  }

  @Override
  public void fireProtocolEvent(int delivered, String err){
    switch(state) {
      // Send state opened channel 0 and closed it itself, so only the other states close channel
      // 1.
      case 2:
        break;
      default:
        session.onClose(1);
        break;
    }

    if (transform != null) {
      transform.close();
      transform = null;
    }
    // The state resets to 0 after every disconnect, so it must be set again before the next
    // transfer.
    state = 0;
  }

  /**
   * Receives data from the buffer and passes it on according to the current state.
   */
  @Override
  public void onDataReceived(byte[] data, boolean endBody) {

    // Decode if transform is enabled.
    if (transform != null) {
      data = transform.decompress(data, 0, data.length);
    }

    // Counts bytes after decompression.
    byteCount += data.length;
    switch(state) {
      case 1:
        session.notifyBlock(1, byteCount, data);
        break;
      case 3:
        // Append file data
        try {
          output.write(data, 0, data.length);
          session.notifyBlock(1, byteCount, EMPTY_BYTES);
        } catch(IOException ex) {
          String e_m_sg = "Can't write to LocalFile: " + ProviderException.describe(ex);
          // A write failure is thrown to the caller rather than passed to session.fireError.
          throw new ProviderException(304, e_m_sg);
        }
        break;
      case 4: case 5: case 6:
        writeDecoded(data, state);
        break;
      default:
        break;
    }
  }


  /**
   * Decodes received data and passes it to the session line by line.
   */
  private void writeDecoded(byte[] data, int state_def) {
    String dataLine = session.encoding.decode(data);

    if (transform != null) {
      // Need to handle split message lines.
      // Split at each CRLF, keeping empty and untrimmed pieces so a line cut between two
      // buffers joins up exactly.
      String[] lines = dataLine.split("\r\n", -1);
      // All lines should have a newline except last line; keep that line as partial
      for (int x = 0; x < lines.length; x++) {
        // Check for partial line
        if (x == lines.length-1) {
          // Keep partial line to concatenate with next buffer data
          if (x == 0 && uncomprediteDataLine != null) {
            uncomprediteDataLine = uncomprediteDataLine + lines[x];
          } else {
            uncomprediteDataLine = lines[x];
          }
        } else {
          if (x == 0 && uncomprediteDataLine != null) {
            // Concatenate with previous buffer data
            lines[x] = uncomprediteDataLine + lines[x];
            uncomprediteDataLine = null;
          }
          session.fireLine(lines[x], state_def);
        }
      }
    } else {
      session.fireLine(dataLine, state_def);
    }
  }

  /**
   * logMessage
   */
  @Override
  public void logMessage(int level, String s) {
    session.onError(level, "[DI] " + s);
  }

  @Override
  public void setLogLevel(int i) {
    session.setLogLevel(i);
    super.setLogLevel(i);
  }

  /**
   * The TLS status of the data connection, passed to the engine with a "[DI]" prefix.
   */
  @Override
  public void onTlsStatus(String s) {
    session.onTlsStatus("[DI] " + s);
  }
}
