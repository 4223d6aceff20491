/*
 * Runs the client side of a QUIC connection. Calls from the application (connect, disconnect,
 * stream writes and resets) go through performAction while holding syncObject. A background sender
 * thread loops under the same lock and builds Initial, Handshake and short-header packets from
 * sendQueue, pendingFrames and sendableStreams. Incoming datagrams go to receivePacket, which
 * parses them with the TLS session and hands each packet to processPacket. There, frames update
 * the streams, flow control, loss detection and the state field. Packets that arrive before their
 * keys exist are buffered, and onKeyAvailable replays them. resetState must run before every
 * connect, because it rebuilds the helpers that both threads share.
 */
package SelveVik;

import java.util.Hashtable;
import java.util.Vector;

/**
 * QUIC transport connection.
 */
public class QuicConnection extends QuicConnectionBase {
  /**
   * Starts true and is never reassigned in this class. So receivePacket's parsing loop and the
   * client branches of the frame handling are the paths that run.
   */
  private boolean isClient = true;

  /**
   * Written into every Initial and Handshake packet that gets built. resetState does not touch it,
   * so a value chosen from a Version Negotiation packet carries over into the reconnect that
   * connect performs.
   */
  private long version = 1; // use V1
  /**
   * negotiateVersion checks the peer's versions against this list. The peer's order, not the order
   * here, decides which shared value is picked.
   */
  private long[] supportedVersions = new long[]{1798521807L, 1L};

  /**
   * The first resetState call, made by the constructor, creates this. Later calls reset it in
   * place instead of replacing it, so it is never null after construction.
   */
  private TlsEngineSession tls = null;
  /**
   * resetState does not replace this object, so an IdleTimeout value set through getConfigValue
   * carries over across reconnects.
   */
  private QuicTransportParameters localParams = new QuicTransportParameters();
  /**
   * Stays null until onTransportParametersReceived runs. closeConnection checks for null and then
   * uses a maximum ACK delay of zero.
   */
  private QuicTransportParameters remoteParams = null;

  /**
   * Holds the connection ids. The current id goes into the source field of long-header packets and
   * the spare id into the destination field. The previous id is used to check the Retry integrity
   * tag.
   */
  private ChunkQueue connectionIds = new ChunkQueue();
  private LongKeyedCache streamManager = null;
  /**
   * Besides tracking sent packets, its initialLossTime, handshakeLossTime and appLossTime counters
   * are post-incremented as the next packet number of each space. Its lossDeadline drives
   * checkKeyUpdate.
   */
  private LossDetector packetNumberSpaces = null;
  /**
   * Records each processed packet. fetch(space, true) then yields a pending ACK frame for space 0,
   * 1 or 2, or null.
   */
  private ReceiveManager ackTracker = null;
  private RttEstimator rttEstimator = new RttEstimator();
  private CongestionController congestionController = null;
  private WindowedConnection flowController = null;

  /**
   * Values used here: 0 stops the sender loop, 1 means connecting, 2 means a Retry was accepted, 3
   * means a Handshake packet arrived, 4 means connected, 5 means closing after a local close, 7
   * means closed, and 8 asks connect to retry with a new version.
   */
  private int state = 0;
  private Thread senderThread = null;
  /**
   * requestSend sets this to 1, 2 or 3 to force a timeout send in space 0, 1 or 2. The sender loop
   * acts on it once and then resets it to 0.
   */
  private int pendingSendType = 0;
  /**
   * Nothing in this class clears it, so getAvailableWindow always goes on to take the minimum of
   * the two windows.
   */
  private boolean started = true;
  private boolean handshakeDone = false;
  /**
   * Set when an ACK frame arrives in a packet whose getDataLength() is 1, the same value trySend
   * and discardKeys use for the Handshake space. isHandshakeComplete accepts either this flag or
   * handshakeDone.
   */
  private boolean handshakeReceived = false;
  /**
   * The keys are the ids of the streams currently queued in sendableStreams, not of closed
   * streams. markStreamSendable checks this table so that a stream is never queued twice.
   */
  private Hashtable closedStreams = new Hashtable();
  /**
   * Used as a rotation queue. The scheduler takes a stream from the front and appends it again at
   * the end while it still has data to send.
   */
  private Vector sendableStreams = new Vector();
  /**
   * Holds control and application ACK frames waiting for room in a short-header packet. The
   * builders scan it from the end, so the newest frames go out first.
   */
  private Vector pendingFrames = new Vector();
  /**
   * Holds fully built packets, mostly Initial and Handshake ones. sendPtoPacket sends the first
   * packet found for the requested space.
   */
  private Vector sendQueue = new Vector();

  /**
   * Once this is set, processPacket drops every later Initial packet, and the next flag does the
   * same for Handshake packets.
   */
  private boolean initialKeyDiscarded = false;
  private boolean handshakeKeyDiscarded = false;

  /**
   * -1 until the transport parameters are negotiated, and 0 when both sides disable the idle
   * timeout. The value is compared with differences of System.currentTimeMillis, so it is treated
   * as milliseconds.
   */
  private long idleTimeout = -1;
  private long lastSendTime = -1;
  /**
   * Only updated once idleTimeout is positive. waitFor uses it to raise the idle error, and the
   * sender loop uses it to time keep-alive sends.
   */
  private long lastReceiveTime = -1;

  /**
   * Empty until a Retry packet is accepted. Then it holds the Retry token, which
   * buildInitialPacket puts into every later Initial packet.
   */
  private byte[] destinationConnectionId = CryptoConfigBase.EMPTY_BYTES;

  /**
   * resetState builds the flow controller from this value and initialConnectionWindow. The public
   * getters report the two *Limit fields instead.
   */
  private long initialStreamWindow = 524288L;
  private long initialConnectionWindow = 15728640L;
  private long initialStreamWindowLimit = 524288L;
  private long initialConnectionWindowLimit = 6291456L;

  /**
   * When set and an idle timeout is active, the sender forces an ack-eliciting packet if expiry is
   * less than a second away.
   */
  private boolean keepAlive = false;

  /**
   * Each of these flags takes effect only while the log level is at least 3; see the is*LogEnabled
   * methods.
   */
  private boolean logCongestionControl = true;
  private boolean logFlowControl = true;
  private boolean logRtt = true;
  private boolean logLossDetection = true;
  private boolean logReceivedPackets = true;
  private boolean useBidirectionalStream = true;
  /**
   * Measured in seconds. 0 means connect falls back to getTimeout() and then to a 60 second limit.
   */
  private int connectionTimeout = 0;
  /**
   * Measured in seconds. It caps how long closeConnection waits after sending a close frame; a
   * negative value removes the cap.
   */
  private int maxCloseDelay = 3; // User configurable
  /**
   * One 1500-byte buffer reused by every send. sendPacket clears it first, so its contents are
   * valid only until the next send.
   */
  private VarIntBuffer sendBuffer = new VarIntBuffer(new byte[1500]);

  /**
   * Each buffer reassembles CRYPTO data for its own packet space. onHandshakeFinished and
   * resetState empty both buffers.
   */
  private StreamBuffer initialCryptoBuffer = new StreamBuffer();
  private StreamBuffer handshakeCryptoBuffer = new StreamBuffer();
  /**
   * Hold copies of whole datagrams that arrived before their decryption keys. onKeyAvailable
   * replays them through receivePacket and then clears the queue.
   */
  private Vector pendingHandshakePackets = new Vector();
  private Vector pendingAppPackets = new Vector();

  /**
   * These fields carry the arguments of enqueueStreamWrite and resetStream into performAction,
   * which takes only an action code.
   */
  private long streamId = 0;
  private byte[] streamData = null;
  private int streamOffset = 0;
  private int streamLength = 0;
  private boolean streamFin = false;

  /**
   * True only inside writeStreamSync. It makes action 2 use the non-blocking writeStreamDirect
   * path.
   */
  private boolean inWrite = false;

  private long errorCode = 0;

  /**
   * resetState runs here so that tls, the stream manager and the other helpers exist before any
   * getter or connect call.
   */
  public QuicConnection(Object reserved, Object reserved2) {
    super(reserved, reserved2);
    resetState();
  }

  /**
   * Narrows the stored long to int. Both values in supportedVersions fit in an int.
   */
  public int getVersion() {
    return (int)version;
  }

  /**
   * Set the QUIC version used for the handshake.
   * @param version
   */
  public void setVersion(int version) {
    this.version = version;
  }

  public QuicStream getStream(long streamId) {
    return streamManager.get(streamId);
  }

  /**
   * Connecting uses the remote host and port already stored on the base class.
   */
  public void setConnected(boolean newValue) {
    if (newValue) {
      connect(getRemoteHostName(), getRemotePort());
    }
    else {
      disconnect();
    }
  }

  /**
   * Only state 4 counts as connected, so the connecting states and the closing states 5 and 7 all
   * report false.
   */
  public boolean isConnected() {
    return state == 4;
  }

  public void setServerName(String serverName) {
    tls.setServerName(serverName);
  }

  /**
   * Reports the local limit that is advertised to the peer, not the limit the peer granted.
   */
  public int getInitialMaxStreams() {
    return localParams.initialMaxStreamsBidi;
  }

  public long getInitialStreamWindow() {
    return this.initialStreamWindowLimit;
  }

  public long getInitialConnectionWindow() {
    return this.initialConnectionWindowLimit;
  }

  /**
   * Does nothing unless connected. Otherwise action 1 sends a close frame and waits out the close
   * delay.
   */
  public void disconnect() {
    if (!this.isConnected()) {
      return;
    }

    performAction(1);
  }

  /**
   * The UseBidirectionalStream setting decides the stream type, so with that setting off this
   * opens a unidirectional stream too. A null result from acquire, meaning no stream could be
   * allocated, raises error 202.
   */
  public long openBidirectionalStream() {
    QuicStream stream = streamManager.acquire(useBidirectionalStream, isClient());
    if (stream == null) {
      throw new ProviderException(202,
          "The number of streams created exceeded the maximum allowed value");
    }

    return stream.getStreamId();
  }

  public long openUnidirectionalStream() {
    QuicStream stream = streamManager.acquire(false, isClient());
    if (stream == null) {
      throw new ProviderException(202,
          "The number of streams created exceeded the maximum allowed value");
    }

    return stream.getStreamId();
  }

  /**
   * Silently ignores null or empty data and never sets the end-of-stream flag. The offset and
   * length are not checked here.
   */
  public void writeStream(long streamId, byte[] data, int offset, int length) {
    if (data == null || data.length == 0) {
      return;
    }

    enqueueStreamWrite(streamId, data, offset, length, false);
  }

  /**
   * Stores the arguments in fields and runs action 2. Whether the call blocks depends on inWrite
   * and getTimeout() inside performAction.
   */
  public void enqueueStreamWrite(long streamId, byte[] data, int offset, int length, boolean end) {
    this.streamId = streamId;
    this.streamData = data;
    this.streamOffset = offset;
    this.streamLength = length;
    this.streamFin = end;

    performAction(2);
  }

  /**
   * The finally block clears inWrite even when the write throws, so later writeStream calls go
   * back to the blocking path.
   */
  public void writeStreamSync(long streamId, byte[] data, int offset, int length, boolean end) {
    inWrite = true;
    try {
      enqueueStreamWrite(streamId, data, offset, length, end);
    }
    finally {
      inWrite = false;
    }
  }

  /**
   * The code is stored in errorCode, and action 4 uses it both for logging and for closeWithSize.
   */
  public void resetStream(long streamId, long errorCode) {
    this.streamId = streamId;
    this.errorCode = errorCode;

    performAction(4);
  }

  /**
   * A Version Negotiation packet leaves state at 8 and ends the first wait, so the connect attempt
   * is repeated once with the version that processPacket chose.
   */
  public void connect(String remoteHost, int remotePort) {
    if (this.isConnected()) {
      return;
    }

    setRemoteHost(remoteHost);
    setRemotePort(remotePort);

    performAction(0);
    if (state == 8) {
      performAction(0);
    }
  }

  /**
   * Adds an idle check to each wait. For example, with idleTimeout 30000 and the last receive at
   * time T, any wait that ends after T+30000 throws error 1005. lastReceiveTime is zeroed first,
   * so the error fires only once.
   */
  @Override
  void waitFor(int timeout) throws ProviderException {
    super.waitFor(timeout);
    if (idleTimeout > 0 && lastReceiveTime > 0) {
      if (idleTimeout + lastReceiveTime < System.currentTimeMillis()) {
        lastReceiveTime = 0;
        throw new ProviderException(1005, "Idle timeout");
      }
    }
  }

  @Override
  protected String getConfigValue(PropertyAccessor param) throws ProviderException {
    if (param.matchesName("ConnectionTimeout")) {
      if (param.isBare()) {
        return connectionTimeout + "";
      }

      connectionTimeout = param.getInt();
    }
    else if (param.matchesName("IdleTimeout")) {
      if (param.isBare()) {
        return this.localParams.maxIdleTimeout + "";
      }

      this.localParams.maxIdleTimeout = param.getInt();
    }
    else if (param.matchesName("KeepAlive")) {
      if (param.isBare()) {
        return keepAlive ? "True" : "False";
      }

      keepAlive = param.getBoolean();
    }
    else if (param.matchesName("LogCongestionControl")) {
      if (param.isBare()) {
        return logCongestionControl ? "True" : "False";
      }

      logCongestionControl = param.getBoolean();
    }
    else if (param.matchesName("LogFlowControl")) {
      if (param.isBare()) {
        return logFlowControl ? "True" : "False";
      }

      logFlowControl = param.getBoolean();
    }
    else if (param.matchesName("LogRTT")) {
      if (param.isBare()) {
        return logRtt ? "True" : "False";
      }

      logRtt = param.getBoolean();
    }
    else if (param.matchesName("LogLossDetection")) {
      if (param.isBare()) {
        return logLossDetection ? "True" : "False";
      }

      logLossDetection = param.getBoolean();
    }
    else if (param.matchesName("LogReceivedPackets")) {
      if (param.isBare()) {
        return logReceivedPackets ? "True" : "False";
      }

      logReceivedPackets = param.getBoolean();
    }
    else if (param.matchesName("UseBidirectionalStream")) {
      if (param.isBare()) {
        return useBidirectionalStream ? "True" : "False";
      }

      useBidirectionalStream = param.getBoolean();
    }
    else if (param.matchesName("MaxCloseDelay")) {
      if (param.isBare()) {
        return maxCloseDelay + "";
      }

      maxCloseDelay = param.getInt();
    }
    else if (param.matchesName("EnabledCipherSuites")) {
      if (param.isBare()) {
        return tls.getCipherList();
      }
      tls.setCipherList(param.getValueString());
    }
    else if (param.isBare() && 
        (
            param.matchesName("SSLNegotiatedVersion") || 
            param.matchesName("SSLNegotiatedCipher") || 
            param.matchesName("SSLNegotiatedCipherEncAlg") || 
            param.matchesName("SSLNegotiatedCipherSuite") || 
            param.matchesName("SSLNegotiatedKeySize") ||
            param.matchesName("SSLNegotiatedKeyExchange") ||
            param.matchesName("SSLNegotiatedKeyExchangeSize"))
            )
    {
      Hashtable extensions = null;
      if (tls != null) {
         extensions = tls.getExtensions();
      }

      if (extensions == null) {
        return "";
      }

      // SSLNegotiatedCipherEncAlg has no entry of its own, so it is answered from the
      // SSLNegotiatedCipher entry when that entry exists.
      if (param.matchesName("SSLNegotiatedCipherEncAlg") && extensions.containsKey("SSLNegotiatedCipher")) {
        return (String)HashtableUtil.get(extensions, "SSLNegotiatedCipher");
      }

      if (extensions.containsKey(param.getName())) {
        return (String)HashtableUtil.get(extensions, param.getName());
      }

      return "";
    }
    else {
      return super.getConfigValue(param);
    }

    // Reached only by the setter branches above, which return an empty string after storing the
    // value.
    return "";
  }

  protected boolean isClient() {
    return isClient;
  }

  protected boolean isServer() {
    return !isClient;
  }

  /**
   * Process raw UDP data.
   *
   * @param packet Raw datagram
   * @param host   Peer host
   * @param port   Peer port
   */
  @Override
  public void dispatchData(byte[] data, String host, int port) {
    // Incoming UDP datagrams from the base class are handled the same way as direct calls to
    // receivePacket.
    receivePacket(data, host, port);
  }

  /**
   * A datagram can hold several packets, so the loop parses until the buffer is empty. Each step
   * relies on QuicPacket.parse advancing the buffer. A parse failure is reported through
   * closeWithError and ends processing of the datagram. Any other exception is stored with
   * setException. When isClient() is false, nothing is parsed.
   */
  public void receivePacket(byte[] packet, String host, int port) {
    try {
      VarIntBuffer buffer = new VarIntBuffer(packet);
      this.setRemoteHost(host);
      this.setRemotePort(port);

      if (isClient()) {
        while (buffer.remaining() > 0) {
          // Before the handshake is done, a header type of 224 without handshake keys, or 64
          // without application keys, queues a copy of the whole datagram and stops. The copy is
          // made so the queued bytes do not depend on the caller's array after this call returns.
          if (!handshakeDone) {
            int headerType = QuicPacket.peekHeaderType(buffer);
            if (headerType == 224) {
              if (!tls.hasHandshakeKeys()) {
                pendingHandshakePackets.add(StringUtil.cloneBytes(packet));
                logDebug("Queueing handshake packet (" + packet.length + "bytes) for later decryption");
                return;
              }
            }
            else if (headerType == 64) {
              if (!tls.hasAppKeys()) {
                pendingAppPackets.add(StringUtil.cloneBytes(packet));
                logDebug("Queueing app packet (" + packet.length + "bytes) for later decryption");
                return;
              }
            }
          }

          QuicPacket quicPacket = null;
          try {
            quicPacket = QuicPacket.parse(buffer, tls);
          }
          catch (Exception ex) {
            closeWithError(ProviderException.errorCodeOf(ex), "Failed to parse the received packet: " + ProviderException.describe(ex));
            return;
          }

          processPacket(quicPacket);
        }
      }
    }
    catch (Exception ex) {
      setException(ex);
    }
  }

  /**
   * All actions run under syncObject, and each starts with checkException. The codes are 0
   * connect, 1 close, 2 write to a stream and 4 reset a stream; other values do nothing.
   */
  private void performAction(int action) {
    synchronized (syncObject) {
      checkException();

      switch (action) {
        case 0:
          if (this.isConnected()) {
            return;
          }

          logInfo("Start to connect to the remote server");

          // Support reconnect
          resetState();
          // The deadline prefers connectionTimeout, then getTimeout(), both in seconds, and
          // otherwise uses 60 seconds. For example, connectionTimeout 10 gives now plus 10000 ms.
          long stopAt = System.currentTimeMillis() + 60000L;
          if (connectionTimeout > 0) {
            stopAt = System.currentTimeMillis() + connectionTimeout * 1000;
          }
          else if (this.getTimeout() > 0) {
            stopAt = System.currentTimeMillis() + getTimeout() * 1000;
          }

          // state must be nonzero before the sender thread starts, because senderLoop exits as
          // soon as it sees state 0.
          state = 1;
          if (!isActive()) {
            setActive(true);
            startSender();
          }

          // In state 1 this queues the padded ClientHello Initial packet in sendQueue, where the
          // sender thread picks it up.
          this.onHandshakeData(null);
          // Waits until the handshake reaches state 4, the deadline passes, or version negotiation
          // sets state 8.
          while (!isConnected() &&
              System.currentTimeMillis() < stopAt &&
              state != 8) {
            waitRemaining();
          }

          // Leaves without an exception, so connect can see state 8 and call this action again.
          if (state == 8) {
            // retry the connect
            break;
          }

          // On timeout the sender thread is stopped and the base class marked inactive before
          // error 201 is thrown, so a later connect starts cleanly.
          if (!isConnected()) {
            stopSender();
            setActive(false);
            throw new ProviderException(201, "Connection timeout");
          }

          logInfo("Connected to the remote server successfully");
          break;
        case 1:
          logInfo("Start to disconnect from the remote server");
          // A local close: closeConnection sends the frame itself because it stops the sender
          // first, then waits out the close delay.
          closeConnection(true, new ConnectionCloseFrame(29, 0L, "", 0));
          logInfo("Disconnect from the remote server successfully");
          break;
        case 2: {
            if (!this.isConnected()) {
              throw new ProviderException(1006, "Action impossible while not connected.");
            }

            QuicStream stream = streamManager.get(streamId);
            if (stream == null) {
              throw new ProviderException(202, "invalid stream id");
            }

            // Blocks until the data is written and flushed only when a timeout is configured and
            // the call did not come from writeStreamSync. Otherwise the data is handed to the
            // stream once.
            if (!inWrite && getTimeout() > 0) {
              writeToStream(stream, streamData, streamOffset, streamLength, streamFin);
            }
            else {
              writeStreamDirect(stream, streamData, streamOffset, streamLength, streamFin);
            }
          }
          break;
        case 4:
          logInfo("Close stream: " + this.streamId + ", Error: " + errorCode);
          QuicStream stream = streamManager.get(streamId);
          if (stream == null) {
            throw new ProviderException(202, "invalid stream id");
          }

          // A stream that has received data gets closeWithSize, is queued, and the call waits
          // until the scheduler has released it from streamManager. In every case the stream is
          // released afterwards.
          if (stream.hasReceivedData()) {
            stream.closeWithSize(errorCode);
            markStreamSendable(stream);
            while (streamManager.get(stream.getStreamId()) != null) {
              this.waitRemaining();
            }
          }

          streamManager.release(stream.getStreamId());
          break;
        default:
          break;
      }
    }
  }

  /**
   * Keeps writing until all bytes are accepted or the stream closes. Error 135 means the stream
   * took part of the data; the loop waits for canWrite and continues. sent grows by
   * getWrittenCount after each attempt. For example, if 600 of 1000 bytes are reported written,
   * the next call passes offset+600 and 400 bytes. At the end it waits until the buffered data has
   * drained.
   */
  private void writeToStream(QuicStream stream, byte[] data, int offset, int length, boolean end) {
    for (int sent = 0; sent < length && !stream.isClosed();) {
      try {
        // The stream is queued again on every attempt, so the sender thread keeps draining it
        // while this thread waits for room.
        markStreamSendable(stream);
        stream.write(data, offset + sent, length - sent, end);
      }
      catch (ProviderException ex) {
        if (ex.getErrorCode() != 135) {
          throw ex;
        }
        while (!stream.canWrite()) {
          waitRemaining();
        }
        sent += stream.getWrittenCount();
        continue;
      }

      sent += stream.getWrittenCount();
    }

    while (stream.hasBufferedData()) {
      waitRemaining();
    }
  }

  /**
   * A single write without waiting. A refusal with error 135 propagates to the caller instead of
   * being retried.
   */
  private void writeStreamDirect(QuicStream stream, byte[] data, int offset, int length, boolean end) {
    markStreamSendable(stream);
    stream.write(data, offset, length, end);
  }

  private void logFailure(String message) {
  }

  /**
   * A remote close throws the peer's error code, unless the connection was already closing
   * locally. A local close sends the frame, sets state 5, and waits up to three PTOs, capped at
   * maxCloseDelay seconds. In both cases the finally block releases all streams, marks the base
   * inactive, sets state 7 and calls onError.
   */
  private void closeConnection(boolean local, ConnectionCloseFrame close) {
    int closingState = this.state;
    try {
      // stopSender sets state to 0 before this check, so isConnected() is always false here and
      // only closingState decides whether the close is already under way.
      stopSender();

      if (!local) {
        if (!isConnected() && closingState == 5) {
          return;
        }

        throw new ProviderException((int)close.errorCode, close.describe());
      }

      sendPacket(buildShortWithFrame(close));
      state = 5;
      // For example, a PTO of 200 ms gives a closeDelay of 600 ms. With maxCloseDelay 3 the cap is
      // 3000, so 600 stays. With maxCloseDelay 0 there is no wait.
      long closeDelay = 3 * rttEstimator.getPto(
          this.getRemoteParams() == null ? 0 : this.getRemoteParams().maxAckDelay);
      if (maxCloseDelay >= 0) {
        if (closeDelay > maxCloseDelay * 1000) {
          closeDelay = maxCloseDelay * 1000;
        }
      }

      long stop = closeDelay + System.currentTimeMillis();
      while (System.currentTimeMillis() < stop) {
        waitRemaining();
      }
    }
    finally {
      // Each cleanup step has its own try block so a failure in one still lets the others run.
      try {
        this.streamManager.releaseAll();
      }
      catch(Exception ex) {
      }

      try {
        super.setActive(false);
      }
      catch(Exception ex) {
      }

      state = 7;
      onError((int)close.errorCode, StringUtil.toText(close.reason));
    }
  }

  /**
   * Handles each packet type first, then dispatches its frames by type code. Finally the packet is
   * recorded for ACK generation and the idle timestamps are refreshed. Packets that return early
   * are never recorded: empty or late Initial packets, Retry, Version Negotiation, and late
   * Handshake packets.
   */
  private void processPacket(QuicPacket packet) {
    if (getLogLevel() >= 2) {
      logVerbose("<==" + packet.toString());
    }

    if (packet instanceof InitialPacket) {
      if (packet.getFrameCount() == 0) {
        logVerbose("Receive Initial packet without any frames, drop it");
        return;
      }

      if (initialKeyDiscarded) {
        logVerbose("Receive Initial packet after the InitialKey has been discarded, drop it");
        return;
      }

      InitialPacket ipkt = (InitialPacket)packet;
      connectionIds.setCurrent(ipkt.getSource());
    }
    else if (packet instanceof RetryPacket) {
      // Retry replaces the loss detector, which drops what it tracked for packets sent earlier.
      this.packetNumberSpaces = new LossDetector(this);

      RetryPacket rpkt = (RetryPacket)packet;
      connectionIds.setCurrent(rpkt.getSource());
      // Only a Retry in state 1 is accepted. Accepting one sets state 2, so any later Retry is
      // reported with error 1002.
      if (state != 1) {
        closeWithError(1002, "Ignore duplicated RETRY packet.");
        return;
      }

      byte[] nonce = rpkt.getNonce();
      byte[] remoteTag = rpkt.getSignature();

      // The expected tag is derived from the previous connection id and the packet's nonce. On a
      // mismatch the method returns without changing state.
      byte[] originId = connectionIds.getPrevious();
      // Check INTEGRITY TAG
      byte[] localTag = tls.deriveTrafficSecret(originId, nonce);
      if (!ByteBuilder.contentEquals(remoteTag, localTag)) {
        this.logFailure("Failed to verify RETRY INTEGRITY TAG. Abort the connection.");
        return;
      }

      // The token is stored for later Initial packets. With state 2, onHandshakeData queues a
      // fresh ClientHello Initial packet that carries it.
      destinationConnectionId = rpkt.getToken();
      state = 2;

      onHandshakeData(null);
      return;
    }
    else if (packet instanceof HandshakePacket) {
      if (handshakeKeyDiscarded) {
        logVerbose("Receive Handshake packet after the HandshakeKey has been discarded, drop it");
        return;
      }

      // The first Handshake packet moves state to 3, which makes onHandshakeData send CRYPTO data
      // in Handshake packets.
      state = 3;
    }
    else if (packet instanceof ShortHeaderPacket) {
    }
    else if (packet instanceof VersionNegPacket) {
      // A peer list that contains the current version is rejected with error 1999. Otherwise the
      // new version is stored and state 8 ends the wait in performAction so that connect retries.
      // For example, with the peer offering {1} while version is 1, the call throws.
      long selectedVersion = negotiateVersion(((VersionNegPacket)packet).getVersions());
      if (selectedVersion >= 0) {
        if (selectedVersion == version) {
          throw new ProviderException(1999, "Invalid supported versions in VersionNegotiation packet");
        }

        logVerbose("Current QUIC version is not supported by the server: " + version);
        logVerbose("Reconnect to the server with a different version: " + selectedVersion);
        setVersion((int)selectedVersion);
        state = 8;
        return;
      }
      else {
        throw new ProviderException(1999, "Unsupported QUIC version");
      }
    }

    Vector packetFrames = packet.getFrames();
    for (int i = 0; i < packetFrames.size(); i++) {
      QuicFrame frame = (QuicFrame)packetFrames.get(i);
      switch (frame.getTypeCode()) {
        case 0: // Ignore Padding Frames
          break;
        case 1: // Ping Frame
          break;
        case 2: // Ack Frame
          // getDataLength() is compared with space numbers here and in discardKeys. The value 1
          // matches the Handshake space.
          if (packet.getDataLength() == 1) {
            this.handshakeReceived = true;
          }

          // Passes the ACK, the packet's space value and the arrival time to the loss detector.
          packetNumberSpaces.onPacketSent(packet.getDataLength(), (AckFrame)frame, System.currentTimeMillis());
          break;
        case 3: // Ack_ECN Frame
          closeWithError(1999, "Receive unsupported frame: ACK_ECN");
          break;
        case 4: { // Reset Stream Frame
            ResetStreamFrame rst = (ResetStreamFrame)frame;
            QuicStream stream = streamManager.get(rst.streamId);
            if (stream == null) {
              closeWithError(1001,
                  "Received a RESET_STREAM for an unknow stream: " + rst.streamId);
              break;
            }

            stream.onResetStream(rst);
          }
          break;
        case 5: { // Stop Sending Frame
            StopSendingFrame stopSendingFrame = (StopSendingFrame)frame;
            // The application packets for the stream are taken from the loss detector and treated
            // as acknowledged. The stream is then removed from both sendableStreams and
            // closedStreams, so the scheduler stops sending it.
            Vector ackedPackets = this.packetNumberSpaces.takeAppPackets(stopSendingFrame.streamId);
            QuicStream stream = streamManager.get(stopSendingFrame.streamId);
            if (stream == null) {
              closeWithError(1001,
                  "Received a STOP_SENDING for an unknow stream: " + stopSendingFrame.streamId);
              break;
            }

            this.onPacketsAcked(ackedPackets);
            stream.onStopSending(stopSendingFrame);
            closedStreams.remove(Long.valueOf(stream.getStreamId()));
            for (int k = 0; k < sendableStreams.size(); k++) {
              if (((QuicStream)sendableStreams.get(k)).getStreamId() == stream.getStreamId()) {
                sendableStreams.removeElementAt(k);
                break;
              }
            }
          }
          break;
        case 6: { // Crypto Frame
            CryptoFrame cryptoFrame = (CryptoFrame)frame;
            if (packet instanceof InitialPacket ||
                packet instanceof HandshakePacket) {
              // CRYPTO data is reassembled per space. An append result of -1 means duplicate data
              // and 1 means out-of-order data; any other result means contiguous data is ready for
              // TLS.
              StreamBuffer cryptoBuffer = packet instanceof InitialPacket ?
                  initialCryptoBuffer : handshakeCryptoBuffer;
              int check = cryptoBuffer.append(cryptoFrame.offset, cryptoFrame.data);
              if (check == -1) {
                logVerbose("Duplicated Crypto frame: " + cryptoFrame.toString());
              }
              else if (check == 1) {
                logVerbose("Out of order Crypto frame: " + cryptoFrame.toString());
              }
              else { // success, process the handshake data
                byte[] cryptoData = cryptoBuffer.getPending();
                tls.processHandshake(cryptoData);

                // Compares the Initial buffer's offset with the size of this delivery. For
                // example, offset 90 after a 90-byte delivery triggers the Handshake key replay.
                if ((packet instanceof InitialPacket) &&
                    initialCryptoBuffer.getOffset() == cryptoData.length) {
                  onKeyAvailable(1);
                }

                // Runs after every in-order Handshake CRYPTO delivery, so the peer's parameters
                // are read again each time.
                if (packet instanceof HandshakePacket) {
                  onTransportParametersReceived();
                }
              }
            }
            else if (packet instanceof ShortHeaderPacket) {
              // Skip
            }

            // Reached only after the Initial and Handshake checks above fail, so CRYPTO data in a
            // ZeroRttPacket is only reported through a status event.
            if (packet instanceof ZeroRttPacket) {
              onStatus(1001, "Ignore CRYPTO frame in the 0RTT packet.");
            }
          }
          break;
        case 7: // New Token Frame
          if (isClient()) {
            logVerbose("Receive NEW_TOKEN frame, ignore it");
          }
          else {
            onStatus(1001, "Ignore NEW_TOKEN frame sent by the client.");
          }
          break;
        case 8: // Stream Frame Begin
        case 9: 
        case 10: 
        case 11: 
        case 12: 
        case 13: 
        case 14: 
        case 15: { // Stream Frame End
            StreamFrame streamFrame = (StreamFrame)frame;
            QuicStream stream = streamManager.get(streamFrame.streamId);
            // An unknown id that the manager reports as free belongs to a finished stream and the
            // frame is dropped. Any other unknown id opens a new stream for the peer. If creation
            // fails, the frame is dropped with a log entry.
            if (stream == null) {
              if (streamManager.isFree(streamFrame.streamId)) {
                logVerbose("Recv STREAM frame for an old stream: " + streamFrame.streamId + ", ignore it");
                break; // drop it
              }

              logVerbose("Open stream: " + streamFrame.streamId);
              stream = streamManager.create(streamFrame.streamId);
              if (stream == null) {
                logVerbose("Cannot create the stream for '" + streamFrame.streamId + "'");
                break;
              }
            }

            // Fires for a frame at offset 0 and for any frame without an offset field, so it can
            // fire more than once for the same stream.
            if (!streamFrame.hasOffset() || streamFrame.offset == 0) {
              onStreamOpened(streamFrame.streamId);
            }

            // receiveFrame returns the in-order payload ready for delivery, or null. Either way,
            // the full frame length counts against the stream's receive window.
            if (streamFrame.data.length > 0) {
              byte[] payload = stream.receiveFrame(streamFrame);
              if (payload != null) {
                onStreamData(streamFrame.streamId, payload, 0, payload.length);
              }

              stream.getFlowController().addBytesRead(streamFrame.data.length);
            }

            // A FIN closes and releases the stream only when its getDirection() is 3; other
            // streams stay registered.
            if (streamFrame.isFinished() &&
                stream.getDirection() == 3) {
              onStreamClosed(streamFrame.streamId);
              streamManager.release(streamFrame.streamId);
            }
          }
          break;
        case 16: { // MAX_DATA Frame
            MaxDataFrame maxDataFrame = (MaxDataFrame)frame;
            flowController.updateSendWindow(maxDataFrame.maxData);
          }
          break;
        case 17: { // MAX_STREAM_DATA Frame
            MaxStreamDataFrame maxStreamDataFrame = (MaxStreamDataFrame)frame;
            QuicStream stream = streamManager.get(maxStreamDataFrame.streamId);
            if (stream == null) {
              closeWithError(1001,
                  "Received a MAX_STREAM_DATA for an unknow stream: " + maxStreamDataFrame.streamId);
              break;
            }

            stream.getFlowController().updateSendWindow(maxStreamDataFrame.maxStreamData);
          }
          break;
        case 18: { // MAX_STREAMS Frame for local bidirectional streams
            MaxStreamsFrame maxStreams = (MaxStreamsFrame)frame;
            // Raises the limit on bidirectional streams this side may open, the value
            // onTransportParametersReceived set from the peer. Lower or equal values are ignored.
            if (maxStreams.maxStreams > this.streamManager.getMaxC()) {
              this.streamManager.setMaxC(maxStreams.maxStreams);
            }
            else {
              logVerbose("Received a MAX_STREAMS frame that does not increase the stream limit, ignore it");
            }
          }
          break;
        case 19: { // MAX_STREAMS for unidirectional streams
            MaxStreamsFrame maxStreams = (MaxStreamsFrame)frame;
            // The unidirectional counterpart of the previous case, also raise-only.
            if (maxStreams.maxStreams > this.streamManager.getMaxD()) {
              this.streamManager.setMaxD(maxStreams.maxStreams);
            }
            else {
              logVerbose("Received a MAX_STREAMS frame that does not increase the stream limit, ignore it");
            }
          }
          break;
        case 20: { // DATA_BLOCKED Frame
            // Answers the peer's DATA_BLOCKED with a MAX_DATA frame, but only when the connection
            // flow controller reports that its window needs tuning.
            if (flowController.needsWindowTuning()) {
              sendFlowControl(false, -1);
            }
            else {
              logVerbose("Received a DATA_BLOCKED frame, but the receive window is large enough, ignore it");
            }
          }
          break;
        case 21: { // STREAM_DATA_BLOCKED Frame
            StreamDataBlockedFrame streamDataBlockedFrame = (StreamDataBlockedFrame)frame;
            QuicStream stream = streamManager.get(streamDataBlockedFrame.streamId);
            if (stream == null) {
              closeWithError(1001,
                  "Received a STREAM_DATA_BLOCKED for an unknow stream: " + streamDataBlockedFrame.streamId);
              break;
            }

            StreamFlowControl sfc = stream.getFlowController();
            if (sfc.needsWindowTuning()) {
              // Queues a MAX_STREAM_DATA frame for this stream when its flow controller asks for
              // tuning.
              sendFlowControl(true, streamDataBlockedFrame.streamId);
            }
            else {
              logVerbose("Received a STREAM_DATA_BLOCKED frame for stream: " + streamDataBlockedFrame.streamId +
                  ", but the receive window is large enough, ignore it");
            }
          }
          break;
        case 22:
          onStatus(1999, "Received STREAMS_BLOCKED frame");
          break;
        case 23:
          onStatus(1999, "Received STREAMS_BLOCKED frame");
          break;
        case 24: { // New Connection ID Frame
            NewConnectionIdFrame newConnId = (NewConnectionIdFrame)frame;
            // The peer's extra connection id is stored by its sequence number.
            connectionIds.insert(newConnId.connectionId, newConnId.sequenceNumber);
          }
          break;
        case 25:
          closeWithError(1999, "Receive unsupported frame: RETIRE_CONN_ID");
          break;
        case 26:
          closeWithError(1999, "Receive unsupported frame: PATH_CHALLENGE");
          break;
        case 27:
          closeWithError(1999, "Receive unsupported frame: PATH_RESPONSE");
          break;
        case 28:
        case 29:
          // Both close frame types are treated as a remote close, which throws the peer's error
          // code unless a local close is already under way.
          closeConnection(false, (ConnectionCloseFrame)frame);
          break;
        case 30:
          // HANDSHAKE_DONE completes the handshake, discards the handshake keys, and sets state 4.
          // That ends the wait in connect.
          if (isClient()) {
            onHandshakeFinished();
            state = 4;
            this.onClose(0, "OK");
          }
          else {
            onStatus(1001, "Ignore HANDSHAKE_DONE frame sent by the client.");
          }
          break;
      }
    }

    // Every packet that reaches this point becomes a candidate for the next ACK. The timestamps
    // move only once a positive idle timeout has been negotiated.
    ackTracker.receive(packet);
    if (this.idleTimeout > 0) {
      lastReceiveTime = System.currentTimeMillis();
      lastSendTime = lastReceiveTime;
    }
  }

  /**
   * Scans the peer's list first and returns the first entry found in supportedVersions, or -1 when
   * nothing matches.
   */
  private long negotiateVersion(long[] versions) {
    int i, j;
    for (i = 0; i < versions.length; i++) {
      for (j = 0; j < supportedVersions.length; j++) {
        if (versions[i] == supportedVersions[j]) {
          return versions[i];
        }
      }
    }

    return -1;
  }

  /**
   * Only reports the problem through onStatus and logs it at info level; state, the sender and the
   * streams are left as they are.
   */
  public void closeWithError(int errCode, String message) {
    onStatus(errCode, message);
    logInfo("ERROR: " + message);
  }

  /**
   * Log levels: 3 is debug, 2 is verbose and 1 is info. Each helper emits only when getLogLevel()
   * is at least its level.
   */
  public void logDebug(String message) {
    if (getLogLevel() >= 3) {
      onMessage(3, message, "DEBUG");
    }
  }

  public void logVerbose(String message) {
    if (getLogLevel() >= 2) {
      onMessage(2, message, "VERB");
    }
  }

  public void logInfo(String message) {
    if (getLogLevel() >= 1) {
      onMessage(1, message, "INFO");
    }
  }

  /**
   * Each flag-specific check also requires debug level 3, so the flags alone enable nothing.
   */
  public boolean isCongestionLogEnabled() {
    return getLogLevel() >= 3 && logCongestionControl;
  }

  public boolean isFlowLogEnabled() {
    return getLogLevel() >= 3 && logFlowControl;
  }

  public boolean isRttLogEnabled() {
    return getLogLevel() >= 3 && logRtt;
  }

  public boolean isLossLogEnabled() {
    return getLogLevel() >= 3 && logLossDetection;
  }

  public boolean isPacketLogEnabled() {
    return getLogLevel() >= 3 && logReceivedPackets;
  }

  /**
   * The thread runs senderLoop until state becomes 0. It is a daemon only when useDaemonThreads is
   * set.
   */
  private void startSender() {
    senderThread = CryptoConfigBase.newThread(new Runnable() {
      @Override
      public void run() {
        senderLoop();
      }
    });
    senderThread.setDaemon(this.useDaemonThreads);
    senderThread.setName("QUIC-Sender-Thread");
    senderThread.start();
  }

  /**
   * state is cleared before the lock is taken so that the running loop sees 0 and exits. The wait
   * ends when senderLoop clears senderThread on its way out.
   */
  private void stopSender() {
    state = 0;
    synchronized (syncObject) {
      while (senderThread != null) {
        this.waitRemaining();
      }
    }
  }

  /**
   * Each pass holds syncObject while it queues flow-control and ACK frames, runs the loss timer,
   * and makes one send decision. The order is Initial, then Handshake, then application data once
   * the handshake is done; before that only the newest pending ACK is sent. A forced send from
   * pendingSendType replaces this order for one pass.
   */
  private void senderLoop() {
    while (state != 0) {
      synchronized (syncObject) {
        // queue ACK frame periodically
        queueFlowControlFrames();
        queueAckFrames();
        checkKeyUpdate();

        boolean ackSent = false;
        switch (pendingSendType) {
          case 0:
            // Check for the initial probe
            ackSent = trySend(0, false);
            if (!ackSent) {
              // Check for the handshake probe
              ackSent = trySend(1, false);
            }

            if (handshakeDone) {
              if (!ackSent) {
                ackSent = trySend(2, false);
              }
            }
            else {
              if (!ackSent) {
                ackSent = sendPendingFrame();
              }
            }
            break;
          case 1:
            ackSent = trySend(0, true);
            break;
          case 2:
            ackSent = trySend(1, true);
            break;
          case 3:
            ackSent = trySend(2, true);
            break;
        }

        pendingSendType = 0;
        if (!ackSent) {
          // Check the keep-alive attribute
          if (idleTimeout > 0 && lastReceiveTime > 0 && keepAlive) {
            long next = idleTimeout + lastReceiveTime - System.currentTimeMillis();
            if (next > 0 && next < 1000) {
              ackSent = trySend(2, true);
            }
          }

          if (!ackSent) {
            // Before the handshake finishes the sleep is 0, so the loop releases the lock and goes
            // round again without waiting.
            int interval = computeSenderSleep();
            if (interval > 0) {
              HashtableUtil.waitMonitor(syncObject, interval);
            }
          }
        }
      }
    }

    logDebug("Sender thread exited.");
    senderThread = null;
  }

  /**
   * Sleeps at most 20 ms. When the ACK tracker reports a pending time, the sleep shrinks to the
   * time since then; for example, 5 ms ago gives 5. A result of 0 or less skips the wait.
   */
  private int computeSenderSleep() {
    if (!handshakeDone) {
      return 0;
    }

    int minDelay = 20; // In milliseconds
    long latest = ackTracker.minPending();
    if (latest == 0) {
      // Return default
      return minDelay;
    }

    int check = (int)(System.currentTimeMillis() - latest);
    return Math.min(minDelay, check);
  }

  /**
   * Spaces 0 and 1 send a queued or resent long-header packet, and space 2 sends a short packet
   * built from pending work. When nothing was sent and this is a timeout, a PING probe is sent and
   * counted as a send.
   */
  private boolean trySend(int space, boolean timeout) {
    boolean ackSent = false;

    if (space == 0 ||
        space == 1) {
      ackSent = sendPtoPacket(space, timeout);
    }
    else if (space == 2) {
      ackSent = sendPacketFromQueue();
    }

    if (ackSent) {
      return true;
    }

    if (timeout) {
      this.sendProbe(space);
      ackSent = true;
    }

    return ackSent;
  }

  /**
   * Finds the most recent pending ACK and sends it in its own short packet; all other pending
   * frames stay queued. buildShortPacket may append a newer ACK from the tracker.
   */
  private boolean sendPendingFrame() {
    AckFrame ack = null;
    for (int i = pendingFrames.size() - 1; i >= 0; i--) {
      QuicFrame frame = (QuicFrame)pendingFrames.get(i);
      if (frame instanceof AckFrame) {
        ack = (AckFrame)frame;
        pendingFrames.removeElementAt(i);
        break;
      }
    }

    if (ack == null) {
      return false;
    }

    // Send ACK Frame
    sendPacket(this.buildShortWithFrame(ack));
    return true;
  }

  /**
   * Sends the first queued packet of the space. With nothing queued and no timeout it returns
   * false. On a timeout it rebuilds the oldest unacknowledged packet of the space with a new
   * packet number, after removing its last ACK frame.
   */
  private boolean sendPtoPacket(int space, boolean timeout) {
    int packetIndex = findPacketIndex(sendQueue, space);
    if (packetIndex < 0) {
      if (!timeout) {
        return false;
      }

      // if no packets in queue, try to find in the not-acked queue
      CacheEntry record = packetNumberSpaces.getSpace(space);
      if (record == null) {
        return false;
      }

      // Copy unacknowledged
      packetIndex = sendQueue.size();
      Vector frames = record.getSource().getFrames();
      for (int i = frames.size() - 1; i >= 0; i--) {
        if (frames.get(i) instanceof AckFrame) {
          frames.removeElementAt(i);
          break;
        }
      }

      QuicPacket resend = space == 0 ? 
        buildInitialPacket(frames) :
        buildHandshakePacket(frames);
      if (isLossLogEnabled()) {
        logDebug("PTO timeout during handshake, resent an unacked packet: " + record.getSource().toString());
      }

      sendQueue.add(resend);
    }

    // Do the packet resending
    QuicPacket packet = (QuicPacket)sendQueue.get(packetIndex);
    sendQueue.removeElementAt(packetIndex);
    sendPacket(packet);

    return true;
  }

  private boolean sendPacketFromQueue() {
    QuicPacket packet = buildShortPacketFromPending();
    if (packet == null) {
      return false;
    }

    sendPacket(packet);
    return true;
  }

  /**
   * Packs at most 1200 bytes, or the congestion window when that is smaller; for example, a window
   * of 800 gives a limit of 800. With no window only one ACK goes out. Pending frames come first,
   * newest first, until one does not fit. Streams are then served in rotation while the connection
   * window is open and at least 128 bytes remain.
   */
  private ShortHeaderPacket buildShortPacketFromPending() {
    int limit = 1200;
    int total = 0;
    Vector frames = new Vector();
    boolean ackOnly = false;

    long availableWindow = congestionController.available();
    if (availableWindow <= 0) {
      ackOnly = true;
    }
    else if (availableWindow < limit) {
      limit = (int)availableWindow;
    }

    // Add pending frames first
    for (int i = pendingFrames.size() - 1; i >= 0; i--) {
      QuicFrame frame = (QuicFrame)pendingFrames.get(i);
      if (ackOnly && !(frame instanceof AckFrame)) {
        continue;
      }

      int fsize = frame.size();
      if (total + fsize > limit) {
        break;
      }

      frames.add(frame);
      total += fsize;
      pendingFrames.removeElementAt(i);

      if (ackOnly) {
        break;
      }
    }

    // Check the stream
    if (flowController.getAvailableWindow() > 0 &&
        !ackOnly &&
        sendableStreams.size() > 0) {
      while (sendableStreams.size() > 0) {
        // Keep 128 bytes of room for the stream frame overhead
        if (total + 128 > limit) {
          break;
        }

        // Perform stream sending schedule here
        int streamIndex = 0;
        QuicStream stream = (QuicStream)sendableStreams.get(streamIndex);
        // Skips streams whose own window is 0. If every queued stream is blocked, stream packing
        // stops for this packet.
        if (stream.getFlowController().getAvailableWindow() == 0) {
          while (stream.getFlowController().getAvailableWindow() == 0) {
            streamIndex++;
            if (streamIndex >= sendableStreams.size()) {
              break;
            }

            stream = (QuicStream)sendableStreams.get(streamIndex);
          }

          if (streamIndex >= sendableStreams.size()) {
            break;
          }
        }

        sendableStreams.removeElementAt(streamIndex);

        // Asks the stream for a frame that fits the remaining space. A closed stream with nothing
        // left to send yields its control frames instead and is reported and released.
        StreamFrame sfrm = stream.nextFrame(limit - total);
        if (sfrm != null) {
          frames.add(sfrm);
          total += sfrm.size();
        }
        else if (stream.isClosed()) {
          Vector controlFrames = stream.buildControlFrames();
          for (int j = 0; j < controlFrames.size(); j++) {
            QuicFrame frame = (QuicFrame)controlFrames.get(j);
            frames.add(frame);
            total += frame.size();
          }

          onStreamClosed(stream.getStreamId());
          streamManager.release(stream.getStreamId());
        }

        // The stream goes back to the end of the queue while it has data. Otherwise its id is
        // removed from closedStreams so that markStreamSendable can queue it again later.
        if ((!stream.isClosed() && stream.hasSendData()) || (stream.isClosed() && sfrm != null)) {
          sendableStreams.add(stream);
        }
        else {
          closedStreams.remove(Long.valueOf(stream.getStreamId()));
        }
      }
    }

    if (frames.size() == 0) {
      return null;
    }

    return buildShortPacket(frames);
  }

  /**
   * Sends a PING with padding. Initial probes are padded by 1199, and Handshake and short-header
   * probes by 3.
   */
  private void sendProbe(int space) {
    Vector frames = new Vector();
    frames.add(new PingFrame());

    QuicPacket packet = null;
    switch (space) {
      case 0:
        frames.add(new PaddingFrame(1199));
        packet = buildInitialPacket(frames);
        break;
      case 1:
        frames.add(new PaddingFrame(3));
        packet = buildHandshakePacket(frames);
        break;
      case 2:
        frames.add(new PaddingFrame(3));
        packet = buildShortPacket(frames);
        break;
    }

    sendPacket(packet);
  }

  /**
   * Queues DATA_BLOCKED when the connection is blocked, and STREAM_DATA_BLOCKED for each queued
   * stream that its own controller reports as blocked.
   */
  private void queueFlowControlFrames() {
    // Connection level flow control
    if (flowController.checkBlocked()) {
      addPendingFrame(new DataBlockedFrame(flowController.getBlockedOffset()));
    }

    // Stream level flow control
    for (int i = 0; i < sendableStreams.size(); i++) {
      QuicStream stream = (QuicStream)sendableStreams.get(i);
      if (stream.getFlowController().checkBlocked()) {
        addPendingFrame(new StreamDataBlockedFrame(
            stream.getStreamId(), stream.getFlowController().getBlockedOffset()));
      }
    }
  }

  /**
   * Before the handshake is done, Initial and Handshake ACKs go out as standalone packets through
   * sendQueue, with the Initial one padded. Application ACKs always wait in pendingFrames.
   */
  private void queueAckFrames() {
    if (!handshakeDone) {
      // Check for ACK commands for Initial space
      AckFrame ack = ackTracker.fetch(0, true);
      if (ack != null) {
        sendQueue.add(buildInitialWithFrame(ack));
      }

      ack = ackTracker.fetch(1, true);
      if (ack != null) {
        sendQueue.add(buildHandshakeWithFrame(ack));
      }
    }

    AckFrame ackFrame = ackTracker.fetch(2, true);
    if (ackFrame != null) {
      addPendingFrame(ackFrame);
    }
  }

  /**
   * Despite its name, this runs the loss detector's timeout handling once lossDeadline is set and
   * has passed.
   */
  private void checkKeyUpdate() {
    long lossTime = packetNumberSpaces.lossDeadline;
    if (lossTime > 0 && System.currentTimeMillis() > lossTime) {
      packetNumberSpaces.onLossDetectionTimeout();
    }
  }

  /**
   * Called when handshake data available.
   *
   * @param data
   */
  public void onHandshakeData(byte[] data) {
    // What gets sent depends on state. States 1 and 2 queue a padded ClientHello Initial packet.
    // State 3 queues the given CRYPTO data in a padded Handshake packet. State 4 sends an empty
    // short-header packet immediately. Any other state does nothing.
    switch (this.state) {
      case 1:
      case 2: {
          Vector frames = new Vector();
          // The current connection id is written into the transport parameters before TLS encodes
          // them into the ClientHello.
          localParams.initialSourceConnectionId = connectionIds.getCurrent();
          logVerbose("Transport Parameter: " + localParams.toString());

          byte[] clientHello = tls.buildClientHello(localParams);
          frames.add(new CryptoFrame(0, clientHello));

          // Add optional ACK frame
          AckFrame ack = this.ackTracker.fetch(0, true);
          if (ack != null) {
            frames.add(ack);
          }

          // Add padding frame
          frames.add(new PaddingFrame(1200 - clientHello.length - (ack == null ? 0 : ack.size())));

          InitialPacket initialPacket = buildInitialPacket(frames);
          // Update client secrets
          tls.updateSecret(initialPacket.getDestination());

          // Add ClientHello
          this.sendQueue.add(initialPacket);
        }
        break;
      case 3: {
          Vector frames = new Vector();
          frames.add(new CryptoFrame(0, data));

          // Add optional ACK frame
          AckFrame ack = this.ackTracker.fetch(1, true);
          if (ack != null) {
            frames.add(ack);
          }

          // Add padding frame
          frames.add(new PaddingFrame(1200 - data.length - (ack == null ? 0 : ack.size())));

          QuicPacket handshake = buildHandshakePacket(frames);
          this.sendQueue.add(handshake);

          // On the client side, discard the initial key at once
          if (isClient()) {
            // Removes queued Initial packets and their loss records, and makes processPacket drop
            // any Initial packet that arrives later.
            discardKeys(0);
          }
        }
        break;
      case 4: {
          ShortHeaderPacket shp = new ShortHeaderPacket();
          shp.setKeyData(this.connectionIds.getSpare());

          shp.setPacketNumber(this.packetNumberSpaces.appLossTime++);
          shp.setKeyData(this.connectionIds.getSpare());

          this.sendPacket(shp);
        }
        break;
    }
  }

  /**
   * Serializes the packet with the TLS keys into the shared buffer, then hands it to the loss
   * detector's onPacketAcked before sending. Servers send a copy through sendUdp, clients send the
   * buffer directly. Failures only raise status 508 and are not thrown.
   */
  private void sendPacket(QuicPacket packet) {
    try {
      sendBuffer.clear();
      packet.parseTail(sendBuffer, tls);
      packetNumberSpaces.onPacketAcked(packet);

      if (getLogLevel() >= 2) {
        logVerbose("==>" + packet.toString());
      }

      if (isServer()) {
        byte[] quicData = sendBuffer.toBytes();
        sendUdp(quicData, 0, quicData.length);
      }
      else {
        send(sendBuffer.getBuffer(), 0, sendBuffer.getLength());
      }

      // After a send that carried an ACK frame, the idle clock restarts from now and lastSendTime
      // is zeroed.
      if (this.lastSendTime > 0) {
        if (packet.hasAckFrame()) {
          lastReceiveTime = System.currentTimeMillis();
          lastSendTime = 0;
        }
      }
    }
    catch(Exception ex) {
      onStatus(508, "Failed to send packet.");
    }
  }

  /**
   * Empty here; only the server branch of sendPacket writes through it.
   */
  protected void sendUdp(byte[] data, int offset, int length) {
  }

  /**
   * Returns the index of the first packet of the given space, or -1. An unknown type stops at
   * index 0, so it returns 0 for any non-empty queue.
   */
  private int findPacketIndex(Vector sendQueue, int type) {
    if (sendQueue == null || sendQueue.size() == 0) {
      return -1;
    }

    int i;
    for (i = 0; i < sendQueue.size(); i++) {
      QuicPacket qpkt = (QuicPacket)sendQueue.get(i);
      if (type == 0) {
        if (qpkt instanceof InitialPacket) {
          break;
        }
      }
      else if (type == 1) {
        if (qpkt instanceof HandshakePacket) {
          break;
        }
      }
      else if (type == 2) {
        if (qpkt instanceof ShortHeaderPacket) {
          break;
        }
      }
      else {
        break;
      }
    }
    
    if (i >= sendQueue.size()) {
      return -1;
    }

    return i;
  }

  private InitialPacket buildInitialWithFrame(QuicFrame ack) {
    Vector frames = new Vector();
    frames.add(ack);
    // Pads so that the ACK and its padding add up to 1200 bytes.
    frames.add(new PaddingFrame(1200 - ack.size()));

    return buildInitialPacket(frames);
  }

  /**
   * Each call takes the next Initial packet number. The token is empty until a Retry supplies one.
   */
  private InitialPacket buildInitialPacket(Vector frames) {
    InitialPacket packet = new InitialPacket(version);
    packet.setSource(connectionIds.getCurrent());
    packet.setDestination(connectionIds.getSpare());

    packet.setPacketNumber(packetNumberSpaces.initialLossTime++);
    packet.setToken(this.destinationConnectionId);

    for (int i = 0; i < frames.size(); i++) {
      packet.addFrame((QuicFrame)frames.get(i));
    }

    return packet;
  }

  private HandshakePacket buildHandshakeWithFrame(QuicFrame ack) {
    Vector frames = new Vector();
    frames.add(ack);

    return buildHandshakePacket(frames);
  }

  /**
   * Each call takes the next Handshake packet number. Handshake packets get no padding here,
   * unlike Initial packets.
   */
  private HandshakePacket buildHandshakePacket(Vector frames) {
    HandshakePacket packet = new HandshakePacket(version);
    packet.setSource(connectionIds.getCurrent());
    packet.setDestination(connectionIds.getSpare());

    packet.setPacketNumber(packetNumberSpaces.handshakeLossTime++);
    packet.setSource(connectionIds.getCurrent());
    packet.setDestination(connectionIds.getSpare());

    for (int i = 0; i < frames.size(); i++) {
      packet.addFrame((QuicFrame)frames.get(i));
    }

    return packet;
  }

  private ShortHeaderPacket buildShortWithFrame(QuicFrame frame) {
    Vector frames = new Vector();
    frames.add(frame);

    return buildShortPacket(frames);
  }

  /**
   * Appends any fresh application ACK to the caller's vector, which is changed in place, and takes
   * the next application packet number.
   */
  private ShortHeaderPacket buildShortPacket(Vector frames) {
    AckFrame ack = ackTracker.fetch(2, true);
    if (ack != null) {
      frames.add(ack);
    }

    ShortHeaderPacket packet = new ShortHeaderPacket();
    packet.setKeyData(connectionIds.getSpare());

    packet.setPacketNumber(this.packetNumberSpaces.appLossTime++);
    packet.setKeyData(connectionIds.getSpare());

    for (int i = 0; i < frames.size(); i++) {
      packet.addFrame((QuicFrame)frames.get(i));
    }

    return packet;
  }

  /**
   * Only clients wait for the handshake. Otherwise the result is always true.
   */
  public boolean isHandshakeComplete() {
    if (isClient()) {
      return handshakeDone || handshakeReceived;
    }
    return true;
  }

  public boolean isHandshakeDone() {
    return handshakeDone;
  }

  public boolean isStarted() {
    return started;
  }

  public TlsEngineSession getTls() {
    return tls;
  }

  /**
   * Despite the name, returns the RTT estimator that closeConnection also uses to compute the
   * close delay.
   */
  public RttEstimator getConnectionIds() {
    return rttEstimator;
  }

  public WindowedConnection getFlowController() {
    return flowController;
  }

  public QuicTransportParameters getRemoteParams() {
    return remoteParams;
  }

  /**
   * Sending is limited by the smaller of the two windows. For example, a congestion window of 4000
   * and a flow window of 1000 give 1000.
   */
  public long getAvailableWindow() {
    if (!isStarted()) {
      return 0;
    }

    return Math.min(congestionController.available(), flowController.getAvailableWindow());
  }

  public void addPendingFrame(QuicFrame frame) {
    pendingFrames.add(frame);
  }

  /**
   * Charges the recorded depth of each sent packet to the congestion controller.
   */
  public void onPacketCached(CacheEntry sentRecord) {
    congestionController.onPacketSent(sentRecord.depth);
  }

  /**
   * The congestion controller sees every acknowledged record. Only short-header packets are opened
   * to acknowledge their stream frames and to pass their ACK frames back to the ACK tracker.
   */
  public void onPacketsAcked(Vector ackedRecords) {
    QuicPacket packet;

    congestionController.onPacketsAcked(ackedRecords);
    for (int k = 0; k < ackedRecords.size(); k++) {
      CacheEntry record = (CacheEntry)ackedRecords.get(k);
      packet = record.getSource();

      if (packet instanceof ShortHeaderPacket) {
        Vector packetFrames = packet.getFrames();
        for (int i = 0; i < packetFrames.size(); i++) {
          QuicFrame frame = (QuicFrame)packetFrames.get(i);
          if (frame instanceof StreamFrame) {
            StreamFrame sc = (StreamFrame)frame;
            QuicStream stream = streamManager.get(sc.streamId);
            if (stream != null) {
              stream.onFrameAcked(sc);
            }
            else {
              logVerbose("Discard Ack Frames: " + sc.toString());
            }
          }
          else if (frame instanceof AckFrame) {
            ackTracker.acknowledge(packet.getDataLength(), (AckFrame)frame);
          }
        }
      }
    }
  }

  /**
   * Lost Initial and Handshake packets are queued again whole under a new number from their space.
   * Lost short packets are split up: stream frames go back to their streams and every other frame,
   * ACKs included, goes to pendingFrames. Any other packet type is only reported with code -1.
   */
  public void retransmitPackets(Vector lostRecords) {
    congestionController.onPacketsLost(lostRecords);
    for (int k = 0; k < lostRecords.size(); k++) {
      CacheEntry record = (CacheEntry)lostRecords.get(k);
      QuicPacket packet = record.getSource();
      long oldIndex = packet.getPacketNumber();

      if (packet instanceof InitialPacket) {
        packet.setPacketNumber(packetNumberSpaces.initialLossTime++);
        this.sendQueue.add(packet);

        logVerbose("Retransmit packet: OldPkNum(" + oldIndex +"), NewPkNum(" + packet.getPacketNumber() + ")");
      }
      else if (packet instanceof HandshakePacket) {
        packet.setPacketNumber(packetNumberSpaces.handshakeLossTime++);
        this.sendQueue.add(packet);

        logVerbose("Retransmit packet: OldPkNum(" + oldIndex +"), NewPkNum(" + packet.getPacketNumber() + ")");
      }
      else if (packet instanceof ShortHeaderPacket) {
        Vector frames = packet.getFrames();
        for (int i = 0; i < frames.size(); i++) {
          QuicFrame frame = (QuicFrame)frames.get(i);
          if (frame instanceof StreamFrame) {
            StreamFrame chunk = (StreamFrame)frame;
            QuicStream stream = streamManager.get(chunk.streamId);
            if (stream != null) {
              stream.requeueFrame(chunk);
              markStreamSendable(stream);
            }
          }
          else {
            pendingFrames.add(frame);
          }
        }
      }
      else {
        closeWithError(-1, "Unhandled loss packet for: " + packet.getFlags());
      }
    }
  }

  /**
   * Maps spaces 0, 1 and 2 to pendingSendType values 1, 2 and 3 for the next sender pass. An
   * application-space request without a timeout is rejected with a report.
   */
  public void requestSend(int packetType, boolean timeout) {
    synchronized (syncObject) {
      if (!timeout && packetType == 2) {
        closeWithError(-1, "Error: Required to sending APP ack eliciting packet when it's not PTO timeout");
        return;
      }

      switch (packetType) {
        case 0:
          pendingSendType = 1;
          break;
        case 1:
          pendingSendType = 2;
          break;
        case 2:
          pendingSendType = 3;
          break;
      }
    }
  }

  public void onKeyUpdate() {
  }

  /**
   * Drops the loss records of the space, tells the congestion controller they are gone, removes
   * queued packets of that space, and sets the flag that makes processPacket drop late packets of
   * the same kind.
   */
  public void discardKeys(int packetType) {
    Vector ackedRecords = this.packetNumberSpaces.discardSpace(packetType);
    this.congestionController.onPacketsDropped(ackedRecords);
    for (int i = sendQueue.size() - 1; i >= 0; i--) {
      QuicPacket packet = (QuicPacket)sendQueue.get(i);
      if (packet.getDataLength() == packetType) {
        sendQueue.removeElementAt(i);
      }
    }

    if (packetType == 0) {
      initialKeyDiscarded = true;
      logVerbose("Discard Initial Key");
    }
    else if (packetType == 1) {
      handshakeKeyDiscarded = true;
      logVerbose("Discard Handshake Key");
    }
  }

  public boolean isZeroRttEnabled() {
    return false;
  }

  /**
   * Queues MAX_DATA or MAX_STREAM_DATA with the next receive window. The stream form expects the
   * stream to exist.
   */
  public void sendFlowControl(boolean stream, long streamId) {
    if (!stream) {
      addPendingFrame(new MaxDataFrame(flowController.nextReceiveWindow()));
    }
    else {
      QuicStream qs = streamManager.get(streamId);
      addPendingFrame(new MaxStreamDataFrame(streamId, qs.getFlowController().nextReceiveWindow()));
    }
  }

  /**
   * The peer's initial MAX_DATA opens the send window. The idle timeout becomes the smaller of the
   * two nonzero limits. For example, local 30000 and remote 10000 give 10000, local 0 and remote
   * 5000 give 5000, and both 0 give 0. Stream limits A and B come from local values, C and D from
   * the peer's.
   */
  public void onTransportParametersReceived() {
    remoteParams = tls.getTransportParameters();
    logVerbose("Transport Parameter (Peer): " + remoteParams.toString());

    // Update values from the remote
    flowController.updateSendWindow(remoteParams.initialMaxData);

    if (remoteParams.maxIdleTimeout == 0 && localParams.maxIdleTimeout == 0) {
      idleTimeout = 0;
    }
    else {
      idleTimeout = localParams.maxIdleTimeout == 0 || (remoteParams.maxIdleTimeout != 0 && remoteParams.maxIdleTimeout < localParams.maxIdleTimeout) ? 
          remoteParams.maxIdleTimeout : localParams.maxIdleTimeout;
    }

    // Stream limits
    streamManager.setMaxA(localParams.initialMaxStreamsBidi);
    streamManager.setMaxB(localParams.initialMaxStreamsUni);

    streamManager.setMaxC(remoteParams.initialMaxStreamsBidi);
    streamManager.setMaxD(remoteParams.initialMaxStreamsUni);
  }

  /**
   * Replays queued application packets now that their key exists. Only a server also marks the
   * handshake finished here.
   */
  public void onHandshakeConfirmed() {
    onKeyAvailable(2);

    if (!isClient()) {
      onHandshakeFinished();
    }
  }

  /**
   * Finishing frees both CRYPTO buffers and discards the Handshake space, which also blocks later
   * Handshake packets.
   */
  public void onHandshakeFinished() {
    handshakeDone = true;

    // Release buffers
    this.initialCryptoBuffer.reset();
    this.handshakeCryptoBuffer.reset();

    discardKeys(1);
  }

  /**
   * Space 1 and space 2 replay their queued datagrams through receivePacket, calling
   * checkException after each one. A failing packet is reported and the rest are still tried. The
   * queue is cleared afterwards.
   */
  public void onKeyAvailable(int packetType) {
    if (packetType == 0) {
    }
    else if (packetType == 1) {
      logDebug("Handshake key is available");
      if (pendingHandshakePackets.size() > 0) {
        logDebug("Pending Handshake packets count: " + pendingHandshakePackets.size() + 
            ", try to decrypt them");
        for (int k = 0; k < pendingHandshakePackets.size(); k++) {
          try {
            this.receivePacket((byte[])pendingHandshakePackets.get(k),
                this.getRemoteHostName(), this.getRemotePort());
            checkException();
          }
          catch (Exception ex) {
            closeWithError(ProviderException.errorCodeOf(ex), "Failed to parse the queued handshake packet: " + ProviderException.describe(ex));
          }
        }

        pendingHandshakePackets.clear();
      }
    }
    else if (packetType == 2) {
      logDebug("App key is available");
      if (this.pendingAppPackets.size() > 0) {
        logDebug("Pending App packets count: " + pendingAppPackets.size() + 
            ", try to decrypt them");
        for (int k = 0; k < pendingAppPackets.size(); k++) {
          try {
            this.receivePacket((byte[])pendingAppPackets.get(k),
                this.getRemoteHostName(), this.getRemotePort());
            checkException();
          }
          catch (Exception ex) {
            closeWithError(ProviderException.errorCodeOf(ex), "Failed to parse the queued App packet: " + ProviderException.describe(ex));
          }
        }

        pendingAppPackets.clear();
      }
    }
  }

  /**
   * closedStreams works as a set of queued ids, so a stream already waiting is not added a second
   * time.
   */
  private void markStreamSendable(QuicStream stream) {
    if (HashtableUtil.get(closedStreams, Long.valueOf(stream.getStreamId())) == null) {
      HashtableUtil.put(closedStreams, Long.valueOf(stream.getStreamId()), Long.valueOf(stream.getStreamId()));
      sendableStreams.add(stream);
    }
  }

  /**
   * Rebuilds every helper and queue for a new attempt while keeping version, localParams, the
   * settings and the same tls object. Both crypto buffers are reset and both packet queues
   * cleared, so nothing from an earlier connection is replayed.
   */
  private void resetState() {
    if (tls == null) {
      tls = new TlsEngineSession(this);
    }
    else {
      tls.resetState();
    }

    remoteParams = null;
    connectionIds = new ChunkQueue();
    streamManager = new LongKeyedCache(this);
    packetNumberSpaces = new LossDetector(this);
    ackTracker = new ReceiveManager(this);

    rttEstimator = new RttEstimator();
    congestionController = new CongestionController(this);
    flowController = new WindowedConnection(this, initialStreamWindow, initialConnectionWindow);

    pendingSendType = 0;
    handshakeDone = false;
    handshakeReceived = false;
    closedStreams = new Hashtable();
    sendableStreams = new Vector();
    pendingFrames = new Vector();
    sendQueue = new Vector();
    initialKeyDiscarded = false;
    handshakeKeyDiscarded = false;
    idleTimeout = -1;
    lastSendTime = -1;
    lastReceiveTime = -1;
    destinationConnectionId = CryptoConfigBase.EMPTY_BYTES;

    this.initialCryptoBuffer.reset();
    this.handshakeCryptoBuffer.reset();
    pendingHandshakePackets.clear();
    pendingAppPackets.clear();
  }

  /**
   * Event hooks with empty bodies. closeConnection calls onError on every close, and processPacket
   * calls onClose(0, "OK") when the handshake completes.
   */
  public void onClose(int errCode, String errText) {
  }

  public void onError(int errCode, String errText) {
  }

  public void onStatus(int errCode, String errText) {
  }

  public void onMessage(int msgCode, String msgText, String msgType) {
  }

  public void onStreamReset(long streamId) {
  }

  public void onStreamOpened(long streamId) {
  }

  /** A stream that refused a write (code 135) has room again. */
  public void onStreamReady(long streamId) {
  }

  /** The number of streams queued with data to send. */
  public int getPendingWriteCount() {
    // Counts streams waiting in the send rotation, including ones currently blocked by flow
    // control.
    return sendableStreams.size();
  }

  /**
   * Called when message data received.
   *
   * @param streamId
   * @param data
   * @param offset
   * @param len
   */
  public void onStreamData(long streamId, byte[] data, int offset, int len) {
  }

  /**
   * Called when a stream finishes: by processPacket for a FIN on a direction-3 stream, and by the
   * scheduler for a closed stream that has nothing left to send.
   */
  public void onStreamClosed(long streamId) {
  }

  /**
   * Called when text data received.
   *
   * @param data
   */
  public void onText(String data) {
  }

  public void storeEntry(byte[] meta, String name, String value, String kind, boolean[] flags) {
  }

  public void onBlob(String name, byte[] data, String kind, String encoding, String source, boolean[] flags) {
  }

  public void onValue(String name, String value) {
  }

  public void onTable(String name, String source, String key, int[] columnTypes, String[] columnNames, String[] values, String[] defaults) {
  }
}
