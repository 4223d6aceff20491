package SelveVik;

import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Base class for Datagram service (RUDP/UDP) clients.
 */
public class RudpConnection extends QuicConnectionBase implements ByteTransport, ProxyEventListener {

  /** Marker that makes open and close wait for completion regardless of the timeout. */
  public static final byte[] EMPTY_BYTES = new byte[0];
  /** Marker that makes close drop the connection immediately. */
  public static final byte[] CLOSE_BYTES = new byte[0];

  /** Connection state: 0 closed, 1 listening, 2 SYN sent, 3 SYN received, 4 connected, 5 close-wait. */
  private int state = 0;

  /* Sequence numbers and segment limits. */
  private long sendSeq = 0;
  private long initialSeq = 0;
  private int incomingWindow = 800;
  private int incomingSegmentSize = 1424;
  private int outgoingWindow = 800;

  private int outgoingSegmentSize = 1424;

  private int localFlags = 1;
  private int remoteFlags = 1;

  /* Reliability state. */
  private long receiveSeq = 0;
  private long remoteInitialSeq = 0;
  private int logOptions = 0;
  private int sentOffset = 0;

  /* Timers. */
  private int maxRetransmitCount = 8;
  private int retransmitTimeout = 1000;
  private double earliestRetransmit = 0;
  private int keepAliveTime = 7200;
  private int keepAliveInterval = 1;          // Default: 1s interval
  private int keepAliveRetryCount = 5;        // Default: 5 times
  private double keepAliveDeadline = 0;
  private boolean keepAliveEnabled = false;
  private int closeWaitTimeout = 300;
  private double closeWaitDeadline = 0;

  /* Operating options exposed as properties. */
  private boolean passiveOpen = false;
  private boolean forceDelivery = true;
  private boolean acceptPackets = true;
  private boolean lingerEnabled = true;
  private int lingerSeconds = 1;
  private boolean useWorkerThread = true;
  private boolean writable = false; // Whether sending is currently allowed
  private boolean eackEnabled = true;
  private boolean flushing = false;        // Guards processIncoming() against re-entry
  private boolean initialBurstSent = false;

  /* Internal state. */
  private int detectedMtu = 0;
  /** False while the internal certificate store is used (CertNameFilter "Internal"). */
  private boolean customCertStore = false;
  
  private EntryChain receiveQueue = new EntryChain();
  private EntryChain inFlightQueue = new EntryChain();
  private EntryChain outOfOrderQueue = new EntryChain();
  private OutputStream output = null;
  private BbrCongestionControl congestion = new BbrCongestionControl();
  private boolean printDebugStats = false;
  private boolean workerStarted = false;

  protected String connectionName = "";

  /* Secure-channel state. */
  private SslContextConfig secureLayer = null;
  protected int handshakeState = 0;
  private boolean connectFailed = false;
  private int securityMode = 3;
  protected int connectMode = 3;
  protected int connectionFlags = 1;
  protected int connectTimeout = 0;

  private ProxyEventListener eventListener = null;

  /* TLS settings. */
  int maxDataChunks = 40;
  int sslContextFlags = 0;
  int certChainFlags = 0;
  public String enabledCipherSuites = "*";
  public int maxPacketSize = 4032;
  public int maxBufferSize = 2048;

  private CertificateEntry localCertificate = null;
  private CertificateSelector certificateSelector = null;
  private Object certCallbackArg = null;
  private String tls12SignatureAlgorithms = "sha512-ecdsa,sha512-rsa,sha512-dsa,sha384-ecdsa,sha384-rsa,sha384-dsa,sha256-ecdsa,sha256-rsa,sha256-dsa,sha224-ecdsa,sha224-rsa,sha224-dsa,sha1-ecdsa,sha1-rsa,sha1-dsa";
  private String tls12SupportedGroups = "ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1";
  private String alpnExtension = "";
  private String sslSessionInfo = "";
  private boolean allowWeakDhKeys = false;

  private String tls13SignatureAlgorithms = "rsa_pss_sha256,rsa_pss_sha384,rsa_pss_sha512,rsa_pkcs1_sha256,rsa_pkcs1_sha384,rsa_pkcs1_sha512,ecdsa_secp256r1_sha256,ecdsa_secp384r1_sha384,ecdsa_secp521r1_sha512,ed25519,ed448";
  private String tls13SupportedGroups = "ecdhe_x25519,ecdhe_x448,ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1,ffdhe_2048,ffdhe_3072,ffdhe_4096,ffdhe_6144,ffdhe_8192";
  private String tls13KeyShareGroups = "ecdhe_x25519,ecdhe_secp256r1,ecdhe_secp384r1,ffdhe_2048,ffdhe_3072";
  public String certNameFilter = "*";

  /* Certificates and validation state. */
  private CertificateEntry trustStoreCert = null;
  protected CertificateEntry serverCertificate = null;
  protected CertificateEntry clientCertificate = null;
  private boolean verifyChain = true;
  private boolean legacySslFlag = false;
  private boolean requireClientAuth = false;
  private boolean sslRenegotiation = false;
  private boolean ignoreCertErrors = false;
  private boolean sslCloseNotify = true;
  private boolean useTlsCertAuth = false;
  private boolean allowPlatformAes = true;

  /* Payload encryption and TURN relay state. */
  private String cipherName = "AES128GCM";
  private String cipherKey = "";
  private String encryptionSalt = "rudp-salt-placeholder";
  private AesGcmCipher aesCipher = null;
  protected TurnAllocation turnClient = null;
  protected int sslResultCode;
  protected String peerSubject;
  protected String peerIssuer;
  protected String peerThumbprint;
  protected String peerKeyId;
  protected String peerSerial;
  protected boolean turnEnabled;
  /// Relay addresses keyed by "host:port"
  protected Hashtable addressMap = new Hashtable();

  /**
   * Creates a connection bound to the given listener and configuration.
   * @param listener Receives connection events.
   * @param config Optional parsed configuration object.
   */
  public RudpConnection(Object listener, Object config) {
    super(listener, config);

    // By default use big RX/TX buffers
    super.setInBufferSize(0x40000);
    super.setOutBufferSize(0x40000);
    super.setMaxPacketSize(65535);
    if (listener instanceof ProxyEventListener) {
      eventListener = (ProxyEventListener) listener;
    }

    resetSettings();
  }

  private void resetSettings() {
    maxDataChunks = 40;
    sslContextFlags = 0;
    certChainFlags = 0;
    enabledCipherSuites = "*";
    maxPacketSize = 4032;
    maxBufferSize = 2048;
    localCertificate = null;
    certificateSelector = null;
    certCallbackArg = null;
    tls12SignatureAlgorithms = "sha512-ecdsa,sha512-rsa,sha512-dsa,sha384-ecdsa,sha384-rsa,sha384-dsa,sha256-ecdsa,sha256-rsa,sha256-dsa,sha224-ecdsa,sha224-rsa,sha224-dsa,sha1-ecdsa,sha1-rsa,sha1-dsa";
    tls12SupportedGroups = "ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1";
    alpnExtension = "";
    sslSessionInfo = "";
    allowWeakDhKeys = false;
    tls13SignatureAlgorithms = "rsa_pss_sha256,rsa_pss_sha384,rsa_pss_sha512,rsa_pkcs1_sha256,rsa_pkcs1_sha384,rsa_pkcs1_sha512,ecdsa_secp256r1_sha256,ecdsa_secp384r1_sha384,ecdsa_secp521r1_sha512,ed25519,ed448";
    tls13SupportedGroups = "ecdhe_x25519,ecdhe_x448,ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1,ffdhe_2048,ffdhe_3072,ffdhe_4096,ffdhe_6144,ffdhe_8192";
    tls13KeyShareGroups = "ecdhe_x25519,ecdhe_secp256r1,ecdhe_secp384r1,ffdhe_2048,ffdhe_3072";
    certNameFilter = "*";
    trustStoreCert = null;
    serverCertificate = null;
    clientCertificate = null;
    verifyChain = true;
    legacySslFlag = false;
    requireClientAuth = false;
    sslRenegotiation = false;
    ignoreCertErrors = false;
    sslCloseNotify = true;
    useTlsCertAuth = false;
    allowPlatformAes = true;
    cipherName = "AES128GCM";
    cipherKey = "";
    encryptionSalt = "rudp-salt-placeholder";
    turnClient = null;
    sslResultCode = 0;
    peerSubject = "";
    peerIssuer = "";
    peerThumbprint = "";
    turnEnabled = false;
    addressMap.clear();
  }

  private void statsLoop() {
    // Waits for the connection, then prints statistics every second while connected
    while (!isConnected()) {
      doEvents();
    }

    try {
      while (isConnected()) {
        Thread.sleep(1000);
        StringBuilder debugText = new StringBuilder("===STATS=====");
        debugText.append("m_DetectedMTU=" + detectedMtu + "\r\n");
        int payload = getMaxPayloadSize();
        debugText.append("GetMaxPayloadSize() = " + payload + "\r\n");
        debugText.append(congestion.toString());
        System.err.println(debugText.toString());
      }
    } catch (Exception e) {
    }
  }

  private void startStatsThread() {
    if (workerStarted) {
      return;
    }

    workerStarted = true;
    if (!(this instanceof RudpServer)) {
      new Thread(new Runnable() {
        @Override
        public void run() {
          statsLoop();
        }
      }).start();
    }
  }

  /**
   * Sets whether debug statistics should be generated
   * @param value Enables or disables stats.
   */
  public void setPrintDebugStats(boolean value) {
    printDebugStats = value;
    congestion.setDebugEnabled(value);
  }

  /**
   * Checks if the debug stats is enabled
   */
  public boolean isPrintDebugStats() {
    return printDebugStats;
  }

  /** In-order delivery (default). */
  public boolean isSequencedDelivery() {
    return (localFlags & 1) == 1;
  }

  /**
   * Whether received packets are delivered in sequence, and queued if necessary.
   */
  public void setSequencedDelivery(boolean value) {
    // Delivery mode is bit 1 of the flags announced in our SYN, so it is fixed once a connection
    // starts.
    if (state != 0) {
      throw new ProtocolException(1001, "Cannot change sequenced delivery mode while connected.");
    }
    if (value) {
      localFlags |= 1;
    } else {
      localFlags &= ~1;
    }
  }

  public boolean isRemoteSequenced() {
    return (remoteFlags & 1) == 1;
  }

  /** 
   * Initial retransmission timeout, in ms; default is 1000 ms (1 second).
   */
  public int getRetransmitTimeout() {
    return retransmitTimeout;
  }

  /**
   * Initial retransmission timeout, in ms; default is 1000 ms (1 second).
   */
  public void setRetransmitTimeout(int timeoutMs) {
    retransmitTimeout = timeoutMs;
  }

  /** 
   * Retransmission count, before disconnecting when a response is not received; default is 8.
   */
  public int getMaxRetransmitCount() {
    return maxRetransmitCount;
  }

  /**
   * Retransmission count, before disconnecting when a response is not received; default is 8.
   */
  public void setMaxRetransmitCount(int count) {
    maxRetransmitCount = count;
  }

  /** 
   * Maximum incoming segment size, in bytes, sent to remote host. Default is 1424 bytes.
   */
  public int getIncomingSegmentSize() {
    return incomingSegmentSize;
  }

  /**
   * Maximum incoming segment size, in bytes, sent to remote host. Default is 1424 bytes.
   */
  public void setIncomingSegmentSize(int size) {
    incomingSegmentSize = size;
  }

  /** 
   * Maximum incoming outstanding segments allowed on this host; default is 800.
   */
  public int getIncomingWindow() {
    return incomingWindow;
  }

  /**
   * Maximum incoming outstanding segments allowed on this host (default is 800).
   */
  public void setIncomingWindow(int count) {

    // The window is announced in the SYN, so it cannot change while active.
    if (state != 0) {
      throw new ProtocolException(117, "Cannot change the property when RUDP is working.");
    }

    incomingWindow = count;
  }

  /**
   * Max size of data payload that can be sent: the current packet size less the 13-byte header.
   */
  public int getMaxPayloadSize() {
    // Payload limit is the packet size minus the 13-byte header. 1424 gives 1411. Before
    // congestion control has a packet size, the segment size announced by the peer is used.
    if (congestion.getPacketSize() <= 0) {
      return getOutgoingSegmentSize() - 13;
    } else {
      return congestion.getPacketSize() - 13;
    }
  }

  /**
   * Maximum outgoing segment size, in bytes, announced by the remote host. Default is 1424 bytes.
   */
  public int getOutgoingSegmentSize() {
    return outgoingSegmentSize;
  }

  /** 
   * Logging options flags: 0 no log (default), 1 log packet flow, 2 log events.
   */
  public int getLogOptions() {
    return logOptions;
  }

  /**
   * Sets logging options flags: 0 no log (default), 1 log packet flow, 2 log events.
   */
  public void setLogOptions(int options) {
    logOptions = options;
  }

  /** 
   * Name of this connection; used in log messages.
   */
  public String getConnectionName() {
    return connectionName;
  }

  /** 
   * Count of bytes sent in the most recent send call.
   */
  public int getSentOffset() {
    return sentOffset;
  }

  /** 
   * 'True' indicates we're not congested; ok to send.
   */
  public boolean isWritable() {
    return writable;
  }

  /**
   * True if the connection completely established
   */
  public boolean isConnected() {
    return state == 4
        && (!isSecurityEnabled() || handshakeState == 3);
  }

  /**
   * Connects to the remote host, or disconnects.
   * @param value True connects, false disconnects.
   */
  public void setConnected(boolean value) {
    if (value) {
      connect(getRemoteHostName(), getRemotePort());
    } else {
      requestDisconnect();
    }
  }

  /**
   * Sends datagram to destination host.
   * @param value Bytes to send.
   */
  public void send(byte[] value) {
    setDataToSend(value);
  }

  /** Force-delivery option; default is 'true'. */
  public boolean isForceDelivery() {
    return forceDelivery;
  }

  /** Force-delivery option; default is 'true'. */
  public void setForceDelivery(boolean value) {
    forceDelivery = value;
  }

  /** 
   * Whether to send KeepAlive messages when the connection is idle; default is 'False'.
   */
  public boolean isKeepAliveEnabled() {
    return keepAliveEnabled;
  }

  /**
   * Whether to send KeepAlive messages when the connection is idle; default is 'False'.
   */
  public void setKeepAliveEnabled(boolean value) {
    if (value != isKeepAliveEnabled()) {
      keepAliveEnabled = value;
      if (isConnected()) {
        // Time is in seconds. The default of 7200 puts the deadline 7,200,000 units ahead of
        // now().
        keepAliveDeadline = now() + keepAliveTime * 1000;
      }
    }
  }

  /** Graceful linger on close; default is true. */
  public boolean isLingerEnabled() {
    return lingerEnabled;
  }

  /** Graceful linger on close; default is true. */
  public void setLingerEnabled(boolean value) {
    lingerEnabled = value;
  }

  /** 
   * The idle seconds for KeepAlive timer; default is 7200 sec.
   */
  public int getKeepAliveTime() {
    return keepAliveTime;
  }

  /**
   * Set the idle seconds for KeepAlive timer; default is 7200 sec.
   */
  public void setKeepAliveTime(int value) {
    if (value != getKeepAliveTime()) {
      keepAliveTime = value;
      if (isConnected()) {
        keepAliveDeadline = now() + keepAliveTime * 1000;
      }
    }
  }

  /** 
   * Whether to use internal worker thread to process packets (default is true). 
   */
  public boolean isUseWorkerThread() {
    return useWorkerThread;
  }

  /**
   * Whether to use internal worker thread to process packets (default is true). 
   */
  public void setUseWorkerThread(boolean value) {
    if (value != isUseWorkerThread()) {
      if (state != 0) {
        throw new ProtocolException(1001, "Cannot change UseWorkerThread while connected.");
      }
      useWorkerThread = value;
    }
  }

  /** 
   * Whether to send extended (selective) acknowledgements.
   */
  public boolean isEackEnabled() {
    return eackEnabled;
  }

  /**
   * Whether to send extended (selective) acknowledgements.
   */
  public void setEackEnabled(boolean value) {
    eackEnabled = value;
  }

  /**
   * Whether to accept incoming packets with Datagram data.
   */
  @Override
  public void setAcceptData(boolean value) {
    synchronized (syncObject) {
      acceptPackets = value;
      HashtableUtil.notifyLock(syncObject);
    }
  }

  /**
   * Whether to accept incoming packets with Datagram data.
   */
  public boolean isAcceptData() {
    return acceptPackets;
  }

  /** 
   * Opens a connection to the given remote host and port.
   */
  public void connect(String remoteAddress, int remotePort) throws ProtocolException {

    if (state != 0) {
      throw new ProtocolException(1001, "Connection is already open.");
    }

    setRemoteHost(remoteAddress);
    setRemotePort(remotePort);
    runAction(1);
  }

  /** 
   * Sends datagram to destination host.
   */
  public void setDataToSend(byte[] data) throws ProtocolException {
    sendBytes(data);
  }

  /**
   * Sends datagram to destination host.
   */
  @Override
  public void sendBytes(byte[] data) throws ProtocolException {
    if (data != null) {
      sendBytesRange(data, 0, data.length);
    } else {
      sendBytesRange(data, 0, 0);
    }
  }

  /**
   * Sends datagram to destination host. Raises ProtocolException if fails.
   * @param data     Buffer containing data to send.
   * @param offset   Position within byte array to start reading.
   * @param length   Length of data to send.
   */
  public void sendBytesRange(byte[] data, int offset, int length) throws ProtocolException {
    boolean autoClosed = false;
    // Sending on a closed connection opens it, sends, and closes it again in the finally block,
    // even if the send throws.
    if (!isConnected()) {
      setConnected(true);
      autoClosed = true;
    }

    try {
      dispatchAction(2, data, offset, length);
    } finally {
      if (autoClosed) {
        setConnected(false);
      }
    }
  }

  /** Initiates a graceful disconnect. */
  public void requestDisconnect() {
    runAction(3);
  }

  /** Closes the connection gracefully (the name the forwarding connections use). */
  public void close() {
    requestDisconnect();
  }

  /** Waits for an incoming connection. */
  public void listen() {
    runAction(4);
  }

  /**
   * Closes the connection immediately and closes the socket.
   */
  public void dispose() throws ProtocolException {
    synchronized (syncObject) {
      try {
        runActionWithData(3, CLOSE_BYTES);
      } catch (ProtocolException ex) {

      }
      setActive(false);
    }
  }

  @Override
  public void setTimeToLive(int sk) {
  }

  /**
   * Gets or sets a configuration setting by name.
   */
  @Override
  protected String getConfigValue(PropertyAccessor pa) throws ProtocolException {
    if (pa.isNamed("LogOptions")) {
      if (pa.isGet()) {
        return "" + getLogOptions();
      }
      setLogOptions(pa.getInt());
    } else if (pa.isNamed("RetransmitTimeout")) {
      if (pa.isGet()) {
        return "" + getRetransmitTimeout();
      }
      setRetransmitTimeout(pa.getInt());
    } else if (pa.isNamed("MaxRetransmitCount")) {
      if (pa.isGet()) {
        return "" + getMaxRetransmitCount();
      }
      setMaxRetransmitCount(pa.getInt());
    } else if (pa.isNamed("KeepAliveTime")) {
      if (pa.isGet()) {
        return "" + getKeepAliveTime();
      }
      setKeepAliveTime(pa.getInt());
    } else if (pa.isNamed("KeepAliveInterval")) {
      if (pa.isGet()) {
        return "" + keepAliveInterval;
      }
      keepAliveInterval = pa.getInt();
    } else if (pa.isNamed("KeepAliveRetryCount")) {
      if (pa.isGet()) {
        return "" + keepAliveRetryCount;
      }
      keepAliveRetryCount = pa.getInt();
    } else if (pa.isNamed("CloseWaitTimeout")) {
      if (pa.isGet()) {
        return "" + closeWaitTimeout;
      }
      closeWaitTimeout = pa.getInt();
    } else if (pa.isNamed("UDPActive") && pa.isGet()) {
      return "" + isActive();
    } else if (pa.isNamed("UDPAcceptData")) {
      if (pa.isGet()) {
        return "" + super.getAcceptData();
      }
      super.setAcceptData(pa.getBoolean());
    } else if (pa.isNamed("SequencedDelivery")) {
      if (pa.isGet()) {
        return "" + isSequencedDelivery();
      }
      setSequencedDelivery(pa.getBoolean());
    } else if (pa.isNamed("MaxIncomingSegmentSize")) {
      if (pa.isGet()) {
        return "" + getIncomingSegmentSize();
      }
      setIncomingSegmentSize(pa.getInt());
    } else if (pa.isNamed("MaxIncomingOutstandingCount")) {
      if (pa.isGet()) {
        return "" + getIncomingWindow();
      }
      setIncomingWindow(pa.getInt());
    } else if (pa.isNamed("MaxOutgoingSegmentSize") && pa.isGet()) {
      return "" + outgoingSegmentSize;
    } else if (pa.isNamed("MaxOutgoingOutstandingCount") && pa.isGet()) {
      return "" + outgoingWindow;
    } else if (pa.isNamed("MaxPayloadSize") && pa.isGet()) {
      return "" + getMaxPayloadSize();
    } else if (pa.isNamed("UseWorkerThread")) {
      if (pa.isGet()) {
        return "" + isUseWorkerThread();
      }
      setUseWorkerThread(pa.getBoolean());
    } else if (pa.isNamed("EACKEnabled")) {
      if (pa.isGet()) {
        return "" + isEackEnabled();
      }
      setEackEnabled(pa.getBoolean());
    } else if (pa.isNamed("PrintDebugStats")) {
      if (pa.isGet()) {
        return "" + isPrintDebugStats();
      }
      setPrintDebugStats(pa.getBoolean());
    } else if (pa.isNamed("ConnectionTimeout")) {
      if (pa.isGet()) {
        return "" + connectTimeout;
      }
      connectTimeout = pa.getInt();
    } else if (pa.isNamed("CertChainFlags")) {
      if (pa.isGet()) {
        return "" + certChainFlags;
      }
      certChainFlags = pa.getInt();
    } else if (pa.isNamed("TLS12SignatureAlgorithms")) {
      if (pa.isGet()) {
        return this.tls12SignatureAlgorithms;
      }
      this.tls12SignatureAlgorithms = SslContextConfig.normalizeTls12SignatureAlgorithms(pa.getString());
    } else if (pa.isNamed("ALPNExtension")) {
      if (pa.isGet()) {
        return this.alpnExtension;
      }
      this.alpnExtension = pa.getString();
    } else if (pa.isNamed("AllowWeakDHKeys")) {
      if (pa.isGet()) {
        return "" + this.allowWeakDhKeys;
      }
      this.allowWeakDhKeys = pa.getBoolean();
    } else if (pa.isNamed("TLS13SignatureAlgorithms")) {
      if (pa.isGet()) {
        return this.tls13SignatureAlgorithms;
      }
      this.tls13SignatureAlgorithms = SslContextConfig.normalizeTls13SignatureAlgorithms(pa.getString());
    } else if (pa.isNamed("TLS13KeyShareGroups")) {
      if (pa.isGet()) {
        return this.tls13KeyShareGroups;
      }
      this.tls13KeyShareGroups = SslContextConfig.normalizeGroups(pa.getString(), true);
    } else if (pa.isNamed("TLS13SupportedGroups")) {
      if (pa.isGet()) {
        return this.tls13SupportedGroups;
      }
      this.tls13SupportedGroups = SslContextConfig.normalizeGroups(pa.getString(), true);
    } else if (pa.isNamed("TLS12SupportedGroups")) {
      if (pa.isGet()) {
        return this.tls12SupportedGroups;
      }
      this.tls12SupportedGroups = SslContextConfig.normalizeGroups(pa.getString(), false);
    } else if (pa.isNamed("SSLEnabledCipherSuites")) {
      if (pa.isGet()) {
        return this.getEnabledCipherSuites();
      }
      this.setEnabledCipherSuites(pa.getText());
    } else if (pa.isNamed("AllowPlatformAES")) {
      if (pa.isGet()) {
        return "" + this.allowPlatformAes;
      }
      this.allowPlatformAes = pa.getBoolean();
    } else {
      return super.getConfigValue(pa);
    }
    return "";
  }

  /** 
   * Internal processing loop. Raises ProtocolException if fails.
   */
  @Override
  void processEvents(int timeoutMs) throws ProtocolException {
    try {
      super.processEvents(timeoutMs);
    } finally {
      if (!useWorkerThread) {
        processIncoming();
      }
      updateWritable();
    }
  }

  /// Sends raw packet bytes, retrying while the socket would block
  protected void transmit(byte[] value) {
    while (true) {
      try {
        if (turnEnabled) {
          sendRelay(getRemoteHostName(), getRemotePort(), value);
        } else {
          super.sendBuffer(value);
        }

        break;
      } catch (ProtocolException ex) {
        // 135 is the WOULDBLOCK code that throwBlocked raises. The send is retried after pumping
        // events, and any other error propagates.
        if (ex.getErrorCode() == 135) {
          doEvents();
        } else {
          throw ex;
        }
      }
    }
  }

  /// Delivers a packet to the rudp layer
  protected void receivePacket(byte[] value) {
    synchronized (syncObject) {
      UtpPacket packet = new UtpPacket(value);
      receiveQueue.insert(packet);
      if (!useWorkerThread) {
        processIncoming();
      }

      HashtableUtil.notifyLock(syncObject);
    }
  }

  /// Throws a wouldblock exception
  protected void throwBlocked(String message) throws ProtocolException {
    writable = false;
    throw new ProtocolException(135, message);
  }

  /// Creates a reset packet answering the received packet
  protected UtpPacket buildAckFor(byte[] packet) {
    UtpPacket lastPacket = new UtpPacket(packet);
    return buildHeader(lastPacket.getAck() + 1, lastPacket.getSeq());
  }

  /// Main processing, reads packets then responds accordingly
  protected void processIncoming() {
    // Re-entry guard. Sending can call doEvents (transmit retries on WOULDBLOCK), which can lead
    // back here. A nested pass would interleave with the queue drain of the outer pass.
    if (flushing) {
      return;
    }
    try {
      flushing = true;
      synchronized (syncObject) {
        boolean sentData = false;
        // The receive position is captured before draining so the ack check below can tell whether
        // it moved.
        long initialSeq = receiveSeq;

        while (true) {
          UtpPacket packet = receiveQueue.pollFirst();
          // If no more packets, send the ack
          if (packet == null) {
            break;
          }

          if (packet.getPayloadLength() > 0) {
            // A data packet counts even when it is a duplicate. Re-acknowledging lets the peer
            // stop retransmitting something whose ack was lost.
            sentData = true;
            // Skip data that was already received
            if (packet.getSeq() < receiveSeq) {
              continue;
            }
          }

          handlePacket(packet);
        }

        // At most one ack is sent per drain, however many packets arrived.
        if (sentData || initialSeq != receiveSeq) {
          sendPacket(buildData(null), false);
        }
      }
      // Timer checks run on every pass, even when no packets were queued, which lets the worker
      // loop drive keep-alive and retransmission.
      checkCloseWait();
      checkKeepAlive();
      checkRetransmits();

      // Poll pending events when running on the owner thread
      if (HashtableUtil.currentThread() == masterThread) {
        doEvents();
      }

    } finally {
      flushing = false;
    }
  }

  /// Checks if we have congestion window open
  protected boolean updateWritable() {
    if (!writable) {
      // Once writable is set, only throwBlocked, writeChunks or a reset clear it again.
      if (!isConnected()) {
        writable = false;
      } else if (hasCongestionWindow()) {
        // If we have a window now, and we weren't writable before, enable write
        writable = true;
        onWritable();
      }
    }
    return writable;
  }

  /// Checks if there is any space in the congestion control window
  private boolean hasCongestionWindow() {
    return congestion.canSend();
  }

  public static double now() {
    // Milliseconds on the congestion control's monotonic clock.
    return BbrCongestionControl.nowMicros() / 1000.0;
  }

  private void waitMicros(double microseconds) {
    long waitUntil = System.nanoTime() + (long) (microseconds * 1000);
    while (System.nanoTime() < waitUntil) {
      this.doEvents();
    }
  }

  /// Sends a block of data, through the secure layer when one is set
  private boolean sendInternal(byte[] value, int sendOffset, int sendLength,
      boolean sync) throws ProtocolException {
    // A send is marked app-limited when it fills at least a whole segment. With security on, a
    // 16384-byte block also counts.
    boolean appLimited = sendLength >= getOutgoingSegmentSize();
    if (!appLimited && isSecurityEnabled()) {
      appLimited = sendLength >= 16384;
    }

    congestion.setAppLimited(appLimited);

    if (secureLayer != null) {
      secureLayer.writeChunk(value, sendOffset, sendLength, 0);
      // With a secure layer, success is read from the writable flag because the write path goes
      // through TLS.
      return writable;
    } else {
      return writeChunks(value, sendOffset, sendLength, sync);
    }
  }

  private void initCipher() {
    aesCipher = new AesGcmCipher();
    aesCipher.initialize(cipherName, cipherKey, encryptionSalt,
        allowPlatformAes);
  }

  private byte[] encryptChunk(byte[] b, int bufferOffset, int bufferLength) {
    if (aesCipher == null) {
      initCipher();
    }
    aesCipher.processTag(true, b, bufferOffset, bufferLength);
    return aesCipher.encrypt(b, bufferOffset, bufferLength);
  }

  private byte[] decryptChunk(byte[] b) {
    if (aesCipher == null) {
      initCipher();
    }
    aesCipher.processTag(false, b, 0, b.length);
    return aesCipher.decrypt(b, 0, b.length);
  }

  private boolean writeChunks(byte[] value, int sendOffset, int sendLength, boolean sync) throws ProtocolException {
    // An empty or null buffer sends nothing and reports success.
    if (value == null || value.length == 0) {
      return true;
    }

    sentOffset = 0;
    UtpPacket packet;

    int packetSize = getMaxPayloadSize();
    // Data is split into payload-sized chunks. 3000 bytes with a 1411-byte limit go out as 1411,
    // 1411 and 178.
    int bytesToSend = packetSize > sendLength ? sendLength : packetSize;
    while (bytesToSend > 0) {
      // Encrypt the chunk when a cipher key is set
      if (hasCipherKey()) {
        packet = buildData(encryptChunk(value, sentOffset + sendOffset, bytesToSend));
      } else {
        packet = buildDataPacket(value, sentOffset + sendOffset, bytesToSend);
      }

      sendPacket(packet, true);

      // sentOffset counts bytes sent in this call. write() uses it to resume after a WOULDBLOCK
      // return.
      sentOffset += bytesToSend;
      sendLength -= bytesToSend;
      // Reset packet size for next loop
      bytesToSend = packetSize > sendLength ? sendLength : packetSize;

      doEvents();

      // Pace the sends by the congestion send interval
      double waitTime = congestion.getSendInterval()
          - (now() - packet.sentAt);
      if (waitTime > 0.001) {
        waitMicros(waitTime);
      }

      // Waiting for window to open
      if (!hasCongestionWindow()) {
        congestion.traceEvent("no window");
        // A blocking send waits for the window to open. A non-blocking one returns false with
        // writable cleared, and sentOffset tells how far it got.
        if (sync) {
          while (!hasCongestionWindow()) {
            waitMicros(.01);
          }
        } else {
          // We have no more window to send, return wouldblock
          writable = false;
          return false;
        }
      }
    }

    // A blocking send returns only once every tracked packet has been acknowledged.
    if (sync) {
      // Wait for all the data to be ack'd
      while (inFlightQueue.getSize() > 0) {
        doEvents();
      }
    }

    return true;
  }

  /// Sends an MTU probe of the given size, or with resend set, a reply carrying the probed size
  private void sendProbe(int size, boolean resend) {
    UtpPacket packet = new UtpPacket(18,
        getLocalPort(), getRemotePort(), sendSeq, receiveSeq);

    packet.seal();
    if (resend) {
      byte[] b = new byte[2];
      // The size is written big-endian. 2848 becomes the bytes 0x0B then 0x20.
      b[1] = (byte) (size & 0xFF);
      b[0] = (byte) ((size >> 8) & 0xFF);
      packet.setPayload(b);
    } else {
      // A probe is padded with zeros so the whole packet is exactly size bytes.
      byte[] b = new byte[size - 13];
      packet.setPayload(b);
    }

    sendPacket(packet, false);
  }

  /// Updates the MTU with the new data
  private void updateMtu(int size) {
    // The detected MTU only grows. A smaller reply never lowers it.
    if (size > detectedMtu) {
      detectedMtu = size;
      congestion.setMaxPacketSize(detectedMtu);
    }
  }

  private void runAction(int command) throws ProtocolException {
    dispatchAction(command, null, 0, 0);
  }

  private void runActionWithData(int command, byte[] buffer) throws ProtocolException {
    if (buffer != null) {
      dispatchAction(command, buffer, 0, buffer.length);
    } else {
      dispatchAction(command, null, 0, 0);
    }
  }

  /**
   * Runs a command: 1 open, 2 send, 3 close, 4 listen, 5 keep-alive.
   * @param command Action identifier to dispatch.
   * @param argument Payload argument for send actions.
   * @param offset Offset within payload bytes.
   * @param limit Number of payload bytes to use.
   */
  private void dispatchAction(int command, byte[] argument, int offset, int limit) throws ProtocolException {
    // The timeout starts only if none is running. A nested call, such as the open and close that
    // sendBytesRange wraps around a send, shares the outer timer instead of restarting it.
    boolean timeoutStarted = timeoutCount > 0 && timeoutStart == 0L;

    if (timeoutStarted) {
      updateTimestamp();
    }

    try {
      switch (command) {
        case 1:
          setActive(true);
          synchronized (syncObject) {
            initialSeq = timestampMod();
            sendSeq = initialSeq + 1;

            sendPacket(buildSyn(false), true);

            state = 2;
            startSenderThread();
          }

          try {
            // Open returns right after sending the SYN unless a timeout is set or the caller
            // passed EMPTY_BYTES. The check compares references, not contents. EMPTY_BYTES and
            // CLOSE_BYTES are both zero-length arrays and differ only by identity, so a fresh new
            // byte[0] counts as neither marker.
            if (getTimeout() <= 0 && argument != EMPTY_BYTES) {
              return;
            }
            // Waits until the transport reaches state 4. When security is on, it also waits for
            // the secure handshake to report completion (handshakeState 3). Otherwise open would
            // return before isConnected() is true.
            while (state != 4 || isSecurityEnabled() && handshakeState != 3) {
              doEvents();
            }
          } catch (ProtocolException ex) {
            // These codes come from a failed open: linger/timeout (201), unresponsive host (1006)
            // and refused or unresponsive (1009). The state is cleared before rethrowing so a
            // later connect() does not hit "already open".
            if (ex.getErrorCode() == 201
                || ex.getErrorCode() == 1006
                || ex.getErrorCode() == 1009) {
              resetConnection();
            }

            throw ex;
          }

          break;

        case 2:
          // Throw a wouldblock when the congestion window is closed in non-blocking mode
          if (!sendInternal(argument, offset, limit, getTimeout() > 0)) {
            if (getTimeout() == 0) {
              throwBlocked("Error: WOULDBLOCK, Please send data later.");
            }
          }
          break;

        case 3:
          synchronized (syncObject) {
            switch (state) {
              case 0:
                // Closing an already closed connection does nothing.
                return;
              case 1:
                resetConnection();
                return;
              case 2:
              case 3:
                // We're disconnecting before a connection was completed, do a hard disconnect
                sendPacket(buildHeader(sendSeq, -1), false);
                onConnectResult(1, "Error - Disconnect is invoked.");
                resetConnection();
                return;
              case 4:
                // Identity check against the CLOSE_BYTES marker, which dispose() passes to request
                // a hard close.
                if (argument == CLOSE_BYTES) {
                  // Immediate close
                  inFlightQueue.clear();
                  sendPacket(buildHeader(sendSeq, -1), false);
                  onLog("Close the connection immediately.", 0, "OK");
                  onClosed(0, "OK");
                  resetConnection();
                  break;
                }

                if (isLingerEnabled()) {
                  try {
                    // The linger wait is bounded in milliseconds. With the default lingerSeconds
                    // of 1 it gives up after 1000 ms.
                    long deadline = System.currentTimeMillis() + lingerSeconds * 1000;
                    while (inFlightQueue.getSize() > 0) {
                      doEvents();
                      if (System.currentTimeMillis() >= deadline) {
                        throw new ProtocolException(201, "Linger timeout.");
                      }
                    }
                  } catch (ProtocolException ex) {
                    // The close goes ahead even if the buffered data could not be flushed
                    logDebug("Failed to send buffered data: " + ProtocolException.describe(ex));
                    if (ex.getErrorCode() == 201) {
                      updateTimestamp();
                    }
                  }
                } else if (inFlightQueue.getSize() > 0) {
                  reportError(new ProviderException(1006, "There are unacknowledged packets."));
                }

                sendPacket(buildHeader(sendSeq, -1), false);
                // Close-wait lasts until a reset arrives from the peer (handled in handlePacket)
                // or checkCloseWait sees the deadline pass. Both paths end in resetConnection and
                // state 0.
                state = 5;
                startCloseWait();
                break;
              case 5:
                throw new ProtocolException(1001, "Connection closing.");
              default:
                break;
            }
          }

          // Same marker rule as open: without a timeout the close does not wait for state 0 unless
          // EMPTY_BYTES was passed.
          if (getTimeout() <= 0 && argument != EMPTY_BYTES) {
            return;
          }
          // Exits only once resetConnection has run, either from a reset or from close-wait
          // expiry.
          while (state != 0) {
            doEvents();
          }
          break;
        case 4:
          passiveOpen = true;
          // Listening picks its own initial sequence. The peer's sequence is taken later from the
          // SYN it sends.
          initialSeq = timestampMod();
          sendSeq = initialSeq + 1;
          state = 1;
          startSenderThread();
          break;
        case 5:
          // Keep-alive is refused rather than queued while the congestion window is closed.
          if (!hasCongestionWindow()) {
            throwBlocked("Error: WOULDBLOCK, Please send keep alive later.");
          }
          synchronized (syncObject) {
            // A NUL packet is tracked for retransmission at the keep-alive interval
            // (keepAliveInterval * 1000), not at retransmitTimeout.
            sendPacketAfter(buildKeepAlive(), true, keepAliveInterval * 1000);

            updateKeepAliveDeadline();
            if (hasLogOption(2)) {
              logDebug("SendKeepAlive invoked, sent NUL to remote host.");
            }

            if (getTimeout() > 0) {
              while (inFlightQueue.getSize() > 0) {
                doEvents();
              }
            }
          }
          break;
        default:
          break;
      }
    } finally {
      // Only the call that started the timer clears it, so an outer call's timer survives inner
      // actions.
      if (timeoutStarted) {
        timeoutStart = 0L;
      }
    }
  }

  private boolean hasLogOption(int flag) {
    return (logOptions & flag) == flag;
  }

  /// Reset connection
  protected void resetConnection() {
    passiveOpen = false;
    sendSeq = 0;
    initialSeq = 0;
    outOfOrderQueue.clear();
    inFlightQueue.clear();
    receiveQueue.clear();
    closeWaitDeadline = 0;
    state = 0;
    keepAliveDeadline = 0;
    writable = false;
    handshakeState = 0;
    secureLayer = null;
    setActive(false);
  }

  /// Send a regular packet
  private void sendPacket(UtpPacket packet, boolean increase) {
    sendPacketAfter(packet, increase, 0);
  }

  /// Sends a packet, optionally tracking it for retransmission after the given delay
  private void sendPacketAfter(UtpPacket packet, boolean increase, int delay) {
    byte[] temp = packet.toBytes();
    if (hasLogOption(1)) {
      logDebug(packet.toLogString(true));
    }

    // Only tracked packets enter the in-flight queue and count against congestion. Acks, resets
    // and probes are sent once.
    if (increase) {
      inFlightQueue.insert(packet);
      double now = now();
      // A nonzero delay replaces retransmitTimeout for the first resend. Keep-alives use this to
      // wait keepAliveInterval * 1000.
      packet.retransmitAt = delay > 0 ? now + delay : now + retransmitTimeout;
      packet.sentAt = now;
      // Congestion control measures in microseconds on the same clock.
      packet.sentTime = now * 1000.0;
      congestion.onPacketSent(packet);
    }

    transmit(temp);
  }

  /// Processes incoming packets
  private void handlePacket(UtpPacket packet) {
    touchTimers();

    // While data is refused, data packets are dropped. SYN, RST and NUL packets and empty packets
    // still pass so the connection stays alive.
    if (!acceptPackets) {
      if (!packet.isSyn() && !packet.isRst() && !packet.isNul()
          && packet.getPayloadLength() > 0) {
        return;
      }
    }

    if (hasLogOption(1)) {
      logDebug(packet.toLogString(false));
    }

    switch (state) {
      case 0:
        // Ignore resets, answer anything else with a reset
        if (packet.isRst()) {
          return;
        }

        if (packet.isAck() || packet.isNul()) {
          // The reset is numbered one past the sender's ack so it falls in the range the sender
          // will accept.
          sendPacket(buildHeader(packet.getAck() + 1, -1), false);
        } else {
          sendPacket(buildHeader(0, receiveSeq), false);
        }

        break;
      case 1:
        // Ignore RST messages
        if (packet.isRst()) {
          return;
        }

        if (packet.isAck() || packet.isNul()) {
          // Reset the connection (bad state)
          sendPacket(buildHeader(packet.getAck() + 1, -1), false);
        } else if (packet.isSyn()) {
          receiveSeq = packet.getSeq();
          remoteInitialSeq = packet.getSeq();
          // SYN options sit right after the 13-byte header at offsets 13, 15 and 17, in the order
          // buildSyn appends them: window, segment size, flags.
          outgoingWindow = packet.readShort(13);
          outgoingSegmentSize = packet
              .readShort(15);
          remoteFlags = packet
              .readShort(17);
          logDebug("SYN received. (MaxOutstandingCount="
              + outgoingWindow + ",MaxSegmentSize="
              + outgoingSegmentSize + ",SequencedDelivery="
              + isRemoteSequenced() + ")");

          // Answer with SYN-ACK
          sendPacket(buildSyn(true), true);
          state = 3;
        }

        break;
      case 2:
        // In state 2 (SYN sent), an ack of anything but our initial sequence is answered with a
        // reset, and the packet is dropped.
        if (packet.isAck() && !packet.isRst()) {
          // If the ack is invalid (not the one we were expecting),
          // AND it's not an RST packet, send an RST packet
          if (packet.getAck() != initialSeq) {
            sendPacket(buildHeader(packet.getAck() + 1, -1), false);
            return;
          }
        }

        if (packet.isRst()) {
          // If this is an ack, and it is an RST
          // fail the connection
          if (packet.isAck()) {
            onLog("SSYN_RRST", 0, "connection refused");
            resetConnection();
            reportError(new ProtocolException(1009, "Remote host refused the connecting request."));
          }
        } else if (packet.isSyn()) {
          // If this is a SYN, and it acks our SYN, enter data
          // transmission state
          receiveSeq = packet.getSeq();
          remoteInitialSeq = packet.getSeq();
          outgoingWindow = packet.readShort(13);
          outgoingSegmentSize = packet
              .readShort(15);
          remoteFlags = packet
              .readShort(17);
          logDebug("SYN received. (MaxOutstandingCount="
              + outgoingWindow + ",MaxSegmentSize="
              + outgoingSegmentSize + ",SequencedDelivery="
              + isRemoteSequenced() + ")");
          // A SYN-ACK completes the open. A bare SYN means both sides opened at once: we answer
          // with SYN-ACK, and the original SYN is dropped from the in-flight queue.
          if (packet.isAck()) {
            processAck(packet.getAck());
            state = 4;

            sendPacket(buildData(null), false);
            updateKeepAliveDeadline();
            if (printDebugStats) {
              startStatsThread();
            }

            // The secure handshake runs on its own thread. startSsl loops on processEvents until
            // the handshake ends, which must not happen inside this packet-processing call.
            new Thread(new Runnable() {
              @Override
              public void run() {
                finishSync(null);
              }
            }).start();
          } else {
            state = 3;
            inFlightQueue.clear();
            sendPacket(buildSyn(true), true);
          }
        }

        break;
      case 3:
        // Accepted range is (receiveSeq, receiveSeq + 2 * incomingWindow]. With receiveSeq 100 and
        // window 800, that is 101 through 1700. Anything else is just acknowledged.
        if (packet.getSeq() > receiveSeq
            && packet.getSeq() <= receiveSeq + incomingWindow * 2) {
          if (packet.isRst()) {
            // A reset returns a passive open to listening
            if (passiveOpen) {
              state = 1;
            } else {
              onLog("RSYN_SACK_RRST", 0, "Connection Refused");
              resetConnection();
            }
          } else if (packet.isSyn()) {
            // A retransmitted copy of the peer's original SYN is ignored. A SYN with any other
            // sequence aborts the half-open connection.
            if (packet.getSeq() == remoteInitialSeq) {
              // If this is actually a duplicate SYN, ignore it
              return;
            }

            sendPacket(buildHeader(packet.getAck() + 1, -1), false);
            onLog("RSYN_SACK_RSYN", 0, "Connection Refused");
            resetConnection();
          } else if (packet.isEack()) {
            // An EACK is not valid here, reset
            sendPacket(buildHeader(packet.getAck() + 1, -1), false);
          } else if (packet.isAck()) {
            // If this is a valid ACK, enter full
            // data transmission
            if (packet.getAck() == initialSeq) {
              processAck(packet.getAck());
              state = 4;
              resolveConnectMode();

              onConnectResult(0, "OK");

              // Update the keep alive deadline
              updateKeepAliveDeadline();

              // Send a burst of MTU probes
              for (int i = 1; i <= 6; i++) {
                // Probe sizes are 1424 * 2 * i, giving 2848, 5696, 8544, 11392, 14240 and 17088
                // bytes in total.
                sendProbe(1424 * i * 2, false);
              }

              initialBurstSent = true;
              if (printDebugStats) {
                startStatsThread();
              }

              // Deliver initial data piggy-backed with the initial ACK.
              if (packet.getPayloadLength() > 0 || packet.isNul()) {
                deliverInOrder(packet);
                sendPacket(buildData(null), false);
              }
            } else {
              // Invalid ACK, reset
              sendPacket(buildHeader(packet.getAck() + 1, -1), false);
            }
          }
        } else {
          // Out of range packet, answer with an acknowledgement
          sendPacket(buildData(null), false);
        }
        
        break;
      case 4:
        // In state 4, a NUL with payload is an MTU probe or a probe reply, never keep-alive data.
        // It returns before the sequence checks, so probes never move receiveSeq.
        if (packet.isNul() && packet.getPayloadLength() > 0) {
          // A NUL packet with payload is an MTU probe or a probe reply
          int extOffset = packet.getPayloadOffset();
          // A reply carries the probed size in its first two bytes. A probe's payload is all zeros
          // (see sendProbe), so reading 0 identifies a probe that needs an answer.
          int extLength = packet.readShort(extOffset);
          if (extLength > 0) {
            updateMtu(extLength);
          } else {
            // Send response to connection probe
            sendProbe(packet.getPayloadLength() + 13, true);
          }

          // A side that saw no handshake ack burst, such as the active opener, starts its own
          // probe burst on the first probe it receives.
          if (!initialBurstSent) {
            // Start probing the MTU once
            initialBurstSent = true;
            for (int i = 1; i <= 6; i++) {
              sendProbe(1424 * i * 2, false);
            }
          }

          return;
        } else {
          // Only packets beyond the current receive position are processed. Older ones, including
          // late resets, are dropped.
          if (packet.getSeq() > receiveSeq) {
            if (packet.isRst()) {
              // If the connection got reset,close it
              onLog("Remote host disconnected.", 0, "OK");
              onClosed(0, "OK");
              resetConnection();
            } else {
              if (packet.isNul()) {
                // Keep-alive, only advance the sequence
                receiveSeq = packet.getSeq();
                return;
              }

              if (packet.isSyn()) {
                // If we received a duplicate SYN, resend our initial ack
                if (packet.getSeq() == remoteInitialSeq) {
                  sendPacket(buildData(null), false);
                } else {
                  // Bad state, reset the connection
                  sendPacket(buildHeader(packet.getAck() + 1, -1), false);
                  onLog("Remote host disconnected.", 0, "OK");
                  onClosed(0, "OK");
                  resetConnection();
                }

                return;
              }

              if (packet.isAck()) {
                processAck(packet.getAck());
              }

              if (packet.isEack()) {
                processSelectiveAcks(packet.getAck(), packet.getEacks());
              }

              // Acks and EACKs are applied before delivery, so a data packet also releases our
              // in-flight packets.
              if (packet.getPayloadLength() > 0 && packet.getSeq() > receiveSeq) {
                // In order delivery, process oo packets as well as this data packet.
                deliverInOrder(packet);
              }
            }
          }
        }

        break;
      case 5:
        // While in close-wait state, ignore everything but reset flags
        if (packet.isRst()) {
          // Clearing the deadline first stops checkCloseWait from reporting a second close.
          stopCloseWait();
          onLog("Remote host disconnected.", 0, "OK");
          onClosed(0, "OK");
          resetConnection();
        }
        break;
      default:
        break;
    }
  }

  private void finishSync(Object parameter) {
    resolveConnectMode();
    connectFailed = false;
    runConnect();
    if (!connectFailed) {
      onConnectResult(0, "OK");
    }
  }

  private void startCloseWait() {
    if (hasLogOption(2)) {
      logDebug("Starting CLOSE-WAIT timer.");
    }

    // Unlike keep-alive, closeWaitTimeout is added without scaling by 1000.
    closeWaitDeadline = now() + closeWaitTimeout;
  }

  /// Stop the closing wait state
  private void stopCloseWait() {
    closeWaitDeadline = 0;
  }

  private void touchTimers() {
    if (absoluteTimeout) {
      // Timeout paused, leave it
    } else if (timeoutStart != 0L) {
      // Restart the running timeout on activity
      updateTimestamp();
    }

    updateKeepAliveDeadline();
  }

  private void updateKeepAliveDeadline() {
    // Keep-alive is armed only while fully connected and enabled. 0 disables the check.
    if (isConnected()) {
      if (keepAliveEnabled) {
        keepAliveDeadline = now() + keepAliveTime * 1000;
      } else {
        keepAliveDeadline = 0;
      }
    } else {
      // No keep alive when disconnected
      keepAliveDeadline = 0;
    }
  }

  /// Updates the retransmit deadline counter, we use this as a quick fail if no retransmits are needed, otherwise
  /// we must iterate through the entire list.
  private void updateEarliestRetransmit() {
    if (inFlightQueue.getSize() == 0) {
      earliestRetransmit = 0;
    } else {
      UtpPacket node = inFlightQueue.peekFirst();
      earliestRetransmit = node.retransmitAt;
      while (node != null) {
        if (node.retransmitAt < earliestRetransmit) {
          earliestRetransmit = node.retransmitAt;
        }
        node = node.next;
      }
    }
  }

  /// Retrieves the current timestamp mod 65535, used as the initial sequence number
  private int timestampMod() {
    // Result is in the range 0 to 65534.
    return (int) (now() % 0xFFFF);
  }

  /// Builds a SYN packet, or a SYN-ACK when answering a SYN
  private UtpPacket buildSyn(boolean isReceive) {
    // Packet type for SYN versus SYN-ACK. Only the SYN-ACK carries an ack of the peer's sequence.
    int packetType = isReceive ? 3 : 1;
    UtpPacket packet = new UtpPacket(packetType, getLocalPort(),
        getRemotePort(), initialSeq, isReceive ? receiveSeq : 0);
    packet.appendShort(incomingWindow);
    packet.appendShort(incomingSegmentSize);
    packet.appendShort(localFlags);

    packet.seal();
    return packet;
  }

  /// Builds a reset packet, acknowledging ackId unless it is -1
  private UtpPacket buildHeader(long packetId, long ackId) {
    int packetType = 8;
    // -1 means "acknowledge nothing". The ack field is then sent as 0 and the ack bit is not set.
    if (ackId == -1) {
      ackId = 0;
    } else {
      packetType |= 2;
    }

    UtpPacket packet = new UtpPacket(packetType, getLocalPort(),
        getRemotePort(), packetId, ackId);
    packet.seal();
    return packet;
  }

  /// Builds a keep-alive (NUL) packet
  private UtpPacket buildKeepAlive() {
    UtpPacket packet = new UtpPacket(18,
        getLocalPort(), getRemotePort(), sendSeq, receiveSeq);
    packet.seal();
    sendSeq = nextSeq(sendSeq);
    return packet;
  }

  /// Build a data packet
  private UtpPacket buildData(byte[] buffer) {
    return buildDataPacket(buffer, 0, buffer == null ? 0 : buffer.length);
  }

  private UtpPacket buildDataPacket(byte[] buffer, int offset, int length) {
    int type = 2;
    // Room left for EACK entries after the payload, at 4 bytes each. With a 1411-byte payload
    // limit and an empty data packet, up to 352 entries fit.
    int free = getMaxPayloadSize() - length;

    // Send selective acks if we have out of order, and enough free size to fit it at least once
    if (free >= 4 && eackEnabled && outOfOrderQueue.getSize() > 0) {
      type |= 6;
    }

    UtpPacket packet = new UtpPacket(type, getLocalPort(),
        getRemotePort(), sendSeq, receiveSeq);
    // List the out of order packets
    UtpPacket outOfOrder = outOfOrderQueue.peekFirst();
    while (eackEnabled && free >= 4 && outOfOrder != null) {
      packet.addAckEntry(outOfOrder.getSeq());
      free -= 4;

      outOfOrder = outOfOrder.next;
    }

    packet.seal();

    // Only packets that carry data consume a sequence number. Bare acks reuse the current one.
    if (buffer != null && length > 0) {
      packet.setPayloadRange(buffer, offset, length);
      sendSeq = nextSeq(sendSeq);
    }

    return packet;
  }

  /// Retrieves the next sequence for the given sequence number
  private long nextSeq(long current) {
    return current + 1L;
  }

  /** 
   * Tries to deliver a packet in order
   */
  private void deliverInOrder(UtpPacket packet) {
    long nextExpected = nextSeq(receiveSeq);
    // If sequenced mode, deliver data from OO until a gap is detected, enqueue current if not
    if (isSequencedDelivery()) {
      // Sequenced mode delivers a packet only when it is next in order, then drains any queued
      // packets that now follow without a gap.
      if (packet.getSeq() == nextExpected) {
        receiveSeq = nextExpected;
        if (packet.getPayloadLength() > 0) {
          deliverData(packet.getPayload());
        }

        UtpPacket nextPacket = outOfOrderQueue.peekFirst();
        while (nextPacket != null) {
          nextExpected = nextSeq(receiveSeq);
          if (nextPacket.getSeq() == nextExpected) {
            receiveSeq = nextExpected;
            if (nextPacket.getPayloadLength() > 0) {
              deliverData(nextPacket.getPayload());
            }

            outOfOrderQueue.remove(nextPacket);
          } else if (nextPacket.getSeq() > receiveSeq) {
            // Still out of order, stop looking
            break;
          } else {
            // Duplicate packet, remove
            outOfOrderQueue.remove(nextPacket);
          }

          nextPacket = nextPacket.next;
        }
      } else if (packet.getSeq() > receiveSeq) {
        // Still out of order
        outOfOrderQueue.insert(packet);
      } else {
        // Duplicate packet
      }
    } else {
      // Unsequenced mode delivers the data right away
      if (packet.getSeq() == nextExpected) {
        receiveSeq = nextExpected;
        UtpPacket nextPacket = outOfOrderQueue.peekFirst();
        while (nextPacket != null) {
          nextExpected = nextSeq(receiveSeq);
          if (nextPacket.getSeq() == nextExpected) {
            receiveSeq = nextExpected;
            outOfOrderQueue.remove(nextPacket);
          } else if (nextPacket.getSeq() > receiveSeq) {
            break;
          } else {
            outOfOrderQueue.remove(nextPacket);
          }

          nextPacket = nextPacket.next;
        }
      } else if (packet.getSeq() > receiveSeq) {
        // This packet is out of order
        outOfOrderQueue.insert(packet);
      } else {
        // Duplicate packet, skip further processing
        return;
      }

      if (packet.getPayloadLength() > 0) {
        deliverData(packet.getPayload());
      }
    }
  }

  /// Delivers in order data
  private void deliverData(byte[] buffer) {
    // With a secure layer, received bytes go to TLS first. The plaintext comes back through
    // read(), which calls writeOut.
    if (secureLayer != null) {
      secureLayer.feedInput(buffer, 0, buffer.length);
    } else {
      writeOut(buffer);
    }
  }

  private void writeOut(byte[] value) {
    // Each chunk is decrypted alone, matching writeChunks, which encrypts each segment separately.
    if (hasCipherKey()) {

      value = decryptChunk(value);

    }

    if (output != null) {
      try {
        if (output != null) {
          output.write(value);
        }
      } catch (Exception e) {
        // A failing output stream is reported, but onDataDelivered still runs.
        reportError(new ProviderException(e));
      }
    }

    onDataDelivered(value);
  }

  /// Checks the close-wait timer and closes the connection when it expires
  private void checkCloseWait() {
    if (closeWaitDeadline > 0 && now() > closeWaitDeadline) {
      onLog("CLOSE-WAIT timer expired, closing the connection.",
          0, "OK");
      onClosed(0, "OK");
      resetConnection();

      if (hasLogOption(2)) {
        logDebug("CLOSE-WAIT timer expired, connection closed.");
      }
    }
  }

  /// Checks to see if the keep alive deadline has passed yet
  private void checkKeepAlive() {
    if (keepAliveDeadline > 0 && now() > keepAliveDeadline) {
      sendPacketAfter(buildKeepAlive(), true, keepAliveInterval * 1000);
      updateKeepAliveDeadline();
      if (hasLogOption(2)) {
        logDebug("KEEP-ALIVE timer expired, sent NUL to remote machine.");
      }
    }
  }

  /// Checks to see if certain packets need to be retransmitted
  private void checkRetransmits() {
    double now = now();
    // earliestRetransmit lets most passes skip the scan. Setting it to 0 forces the next pass to
    // walk the queue.
    if (now > earliestRetransmit) {
      UtpPacket packet = inFlightQueue.peekFirst();
      while (packet != null) {
        if (packet.retransmitAt <= now) {
          // Packet retransmit timeout exceeded, RESEND

          packet.retransmitCount++;
          if (packet.isNul()) {
            if (packet.retransmitCount > keepAliveRetryCount) {
              reportError(new ProtocolException(1009,
                  "Remote host is unresponsive - assumed disconnected."));
              return;
            }
          } else if (packet.retransmitCount > getMaxRetransmitCount()) {
            reportError(new ProtocolException(1006, "Remote host is unresponsive."));
            return;
          }

          if (hasLogOption(2)) {
            logDebug("[" + getConnectionName() + "] Retransmit: seq="
                + packet.getSeq() + "  times=" + packet.retransmitCount);
          }

          try {
            sendPacket(packet, false);
          } catch (Exception ex) {
          }

          long retransmitIn = 0;
          if (packet.isNul()) {
            // A keep-alive is resent at the keep-alive interval, and failure is judged by
            // keepAliveRetryCount rather than the retransmit limit.
            retransmitIn = keepAliveInterval * 1000;
          } else {
            if (packet.isSyn()) {
              // SYN packets back off linearly
              retransmitIn = getRetransmitTimeout() * packet.retransmitCount;
            } else {
              // Other packets back off exponentially: 2000, 4000, 8000 ms after the first, second
              // and third resend.
              retransmitIn = (long) getRetransmitTimeout()
                  * (long) Math.pow(2, packet.retransmitCount);
            }
          }

          packet.retransmitAt = now + retransmitIn;
        }
        packet = packet.next;
      }

      updateEarliestRetransmit();
    }
  }

  /// Starts the worker thread
  private void startSenderThread() {
    if (useWorkerThread) {
      new Thread(new Runnable() {
        @Override
        public void run() {
          senderLoop();
        }
      }).start();
    }
  }

  /// Worker loop processing incoming packets and timers
  private void senderLoop() {
    // Runs until the connection returns to state 0, waking at least every time unit of the lock
    // wait or when a packet is queued.
    while (state != 0) {
      synchronized (syncObject) {
        this.processIncoming();
        HashtableUtil.waitLock(syncObject, 1);
      }
    }

    if (hasLogOption(2)) {
      logDebug("Sender thread exited.");
    }
  }

  /// Notifies the connection state
  protected void onConnectResult(int errorCode, String msg) {
    if (errorCode == 0) {
      onLog("Remote host connection complete.", errorCode, "OK");
    }

    onStatus(errorCode, msg);
    if (errorCode == 0) {
      // On connect, congestion control starts with the peer's announced segment size as its packet
      // size.
      congestion.setPacketSize(getOutgoingSegmentSize());
      writable = true;
      onWritable();
    }
  }

  /// Removes the packets acknowledged up to ackId from the in-flight queue
  private void processAck(long ackId) {
    UtpPacket packet, node;
    boolean hasChanged = false;

    packet = inFlightQueue.peekFirst();
    node = null;
    congestion.startNewRateSample();
    // Acks are cumulative. Every packet from the head up to and including ackId is released. This
    // relies on the queue staying in send order, since packets are only appended.
    while (packet != null) {
      if (packet.getSeq() == ackId) {
        node = packet;
      } else if (packet.getSeq() > ackId) {
        break;
      }

      congestion.onPacketDelivered(packet);
      inFlightQueue.remove(packet);

      packet = packet.next;

      hasChanged = true;
    }

    if (hasChanged) {
      // Only the packet that matches the ack exactly is passed to onAckMatched, presumably as the
      // sample for round-trip timing.
      if (node != null) {
        congestion.onPacketAcked(node);
      }

      updateEarliestRetransmit();
    }
  }

  /// Processes the selectively acknowledged sequence numbers
  private void processSelectiveAcks(long initAck, long[] ackRanges) {
    if (ackRanges.length == 0) {
      return;
    }

    long start = ackRanges[0];
    double now = now();
    UtpPacket node = inFlightQueue.peekFirst();
    UtpPacket nodeFound = null;
    if (node != null) {
      congestion.startNewRateSample();

      // Each search continues after the previous match
      for (int index = 0; index < ackRanges.length; index++) {
        // The search start is made due at once. If it stays in the queue, the next retransmit
        // check resends it.
        node.retransmitAt = now;

        UtpPacket acked = inFlightQueue.removeById(node, ackRanges[index]);
        if (acked == null) {
          // We didn't find the item at all in the list
          continue;
        }

        congestion.onPacketDelivered(acked);

        if (initAck == acked.getSeq()) {
          nodeFound = acked;
        }

        // Each following search starts after the last match, so EACK entries are expected in
        // ascending order.
        if (acked.next != null) {
          node = acked.next;
        }
      }

      if (nodeFound != null) {
        congestion.onPacketAcked(nodeFound);
      }
    }

    // Unacknowledged packets below the first EACK are resent at once without counting a retry
    node = inFlightQueue.peekFirst();
    while (node != null) {
      if (node.getSeq() >= start) {
        break;
      }
      // Gaps below the first EACK are resent at once. The count is decremented so the increment in
      // checkRetransmits leaves the retry count unchanged.
      if (node.getSeq() >= initAck) {
        node.retransmitAt = 0;
        node.retransmitCount--;
        earliestRetransmit = 0;
      }
      node = node.next;
    }
  }

  /**
   * Receives a packet
   */
  @Override
  public void dispatchData(byte[] data, String address, int port) {
    // Only packets from the remote endpoint are processed
    if (getRemotePort() != port || !address.equals(getRemoteAddress())) {
      return;
    }
    receivePacket(data);
  }

  public void onStart() {
  }

  /**
   * Debug method for logging
   * @param message Text to log.
   */
  public void logDebug(String message) {
  }

  /**
   * OnStatus method for status.
   * @param statusCode Event or response status code.
   * @param description Human-readable description.
   */
  public void onStatus(int statusCode, String description) {

  }

  /**
   * Debug method for message blocks
   */
  public void onLog(String data, int code, String desc) {
  }

  /**
   * OnData event
   */
  public void onDataDelivered(byte[] data) {
  }

  /**
   * Close notify
   * @param errorCode Code identifying the event or failure.
   * @param description Human-readable description.
   */
  public void onClosed(int errorCode, String description) {
  }

  /**
   * Notify that send(s) are now accepted.
   */
  public void onWritable() {
  }

  /// A message of the TURN relay (NotifyingTask), logged as a message block of its class
  public void handleMessage(int messageClass, String message) {
    onLog(message, messageClass, "TURN");
  }

  /// A TURN transaction finished: whoever waits on the lock looks again
  public void onTransactionDone() {
    synchronized (syncObject) {
      HashtableUtil.notifyLock(syncObject);
    }
  }

  /// Delivers data handed up by the secure layer
  @Override
  public int read(byte[] data, int offset, int length) throws ProtocolException {
    if (length > 0) {
      // Bytes handed up by the secure layer are copied before being passed on. The returned count
      // always equals length.
      writeOut(StringUtil2.subArray(data, offset, length));
    }

    return length;
  }

  /// Sends data handed down by the secure layer, waiting whenever the window is closed
  @Override
  public void write(byte[] data, int bufferOffset, int bufferLength,
      int level, int sentOffset) throws ProtocolException {
    int sentInternal = 0;
    while (sentInternal < bufferLength) {
      if (!writeChunks(data, bufferOffset + sentInternal,
          bufferLength - sentInternal, false)) {
        // Skip what was sent and wait for congestion to open
        sentInternal += this.sentOffset;
        while (!updateWritable()) {
          waitMicros(0.001);
        }
        continue;
      }
      sentInternal = bufferLength;
    }

    // The field ends up holding the caller's value, not the byte count of this write.
    this.sentOffset = sentOffset;
  }

  @Override
  public void writeBytes(byte[] src) {
  }

  @Override
  public void setFailure(ProtocolException ex) {
  }

  public void onHandshakeComplete() {
    handshakeState = 3;
  }

  @Override
  public void setBlocking(boolean value) {
  }

  /// The secure layer waits here for its handshake: events are pumped meanwhile
  @Override
  public void reset() {
    pollTransport();
  }

  /// The secure layer's handshake ended; a failed one drops the connection, which ends the wait in startSsl
  @Override
  public void flush() {
    if (secureLayer == null) {
      return;
    }
    if (secureLayer.isHandshakeComplete()) {
      onHandshakeComplete();
    } else if (secureLayer.error != null) {
      resetConnection();
    }
  }

  public void pollTransport() {
    doEvents();
  }

  private boolean startSsl(int timeout) throws ProtocolException {
    synchronized (syncObject) {
      isInternalCertStore();

      // The side that opened actively is the TLS client; a listening (passive) side is the server.
      SslContextConfig secLayer = new SslContextConfig(!passiveOpen, getSslContextFlags());
      this.secureLayer = secLayer;
      secLayer.setAllowPlatformAes(this.allowPlatformAes);
      secLayer.setTls12SignatureAlgorithms(this.tls12SignatureAlgorithms);
      secLayer.setTls12SupportedGroups(this.tls12SupportedGroups);
      secLayer.setTls13SignatureAlgorithms(this.tls13SignatureAlgorithms);
      secLayer.setTls13SupportedGroups(this.tls13SupportedGroups);
      secLayer.setTls13KeyShareGroups(this.tls13KeyShareGroups);
      secLayer.setAlpnExtension(this.alpnExtension);
      secLayer.setAllowWeakDhKeys(this.allowWeakDhKeys);
      secLayer.setMaxTransferBufferSize(this.maxBufferSize);
      this.secureLayer.setPrivateCertificate(clientCertificate);
      this.secureLayer.setClientCertificateSelector(certificateSelector);
      // maxPacketSize holds the enabled TLS protocol flags (default 4032, as SSLEnabledProtocols).
      this.secureLayer.setSslEnabledProtocols(this.maxPacketSize);
      // With chain verification on, the remote host name is sent as the server name. Otherwise the
      // local host name is used.
      this.secureLayer.setServerName(verifyChain ? getRemoteHostName() : getLocalHost());
      this.secureLayer.setDirectMode(requireClientAuth);
      this.secureLayer.setSslRenegotiation(sslRenegotiation);
      this.secureLayer.setCipherList(enabledCipherSuites);
      // Set last: attaching starts the handshake.
      this.secureLayer.attach(this);

      if (timeout > 0) {
        long deadline = System.currentTimeMillis() + timeout * 1000;
        int oldState = state;
        // Waits for handshake completion or any state change, for example a reset, so a dropped
        // connection ends the wait early.
        while (handshakeState != 3
            && state == oldState) {
          int remaining = (int) (deadline - System.currentTimeMillis());
          processEvents(remaining);
        }

        // Anything other than state 4 after the wait is a failure. The secure layer's own error is
        // preferred when it has one.
        if (state != 4) {
          SslContextConfig failedLayer = secLayer;
          if (failedLayer.error != null) {
            throw failedLayer.error;
          } else {
            throw new ProtocolException(32000,
                "Remote host disconnected during SSL negotiation.");
          }
        } else {
          sslSessionInfo = this.secureLayer.getSessionInfo();
        }
      }
    }
    return true;
  }

  void resolveConnectMode() {
    // Security mode 0 is treated the same as mode 1.
    connectMode = securityMode == 0 ? 1 : securityMode;
  }

  /// Runs the secure handshake for the current connect mode
  public void runConnect() {
    try {
      // The handshake timeout is, in order of precedence: connectTimeout if positive, the running
      // action timeout, or 20 seconds.
      int remaining = timeoutStart != 0L ? timeoutCount : 20;
      if (getConnectTimeout() > 0) {
        remaining = getConnectTimeout();
      }
      switch (connectMode) {
        case 1:
          startSsl(remaining);
          break;
        case 2:
          // In mode 2, the first call only advances handshakeState from 1 to 2. The handshake
          // starts on a later call.
          switch (handshakeState) {
            case 1:
              handshakeState = 2;
              break;
            case 2:
              startSsl(remaining);
              break;
          }
          break;
      }
    } catch (Exception ex) {
      connectFailed = true;
      reportError(new ProviderException(ex));
    }
  }

  /**
   * Set the max internal buffer allocation for the SSL object.
   */
  public void setMaxBufferSize(int maxBufferSize) {
    this.maxBufferSize = maxBufferSize;
  }

  /**
   * If set, enables TLS cert auth bit for TLS connections.
   */
  public boolean isUseTlsCertAuth() {
    return this.useTlsCertAuth;
  }

  /**
   * If set, enables TLS cert auth bit for TLS connections.
   */
  public void setUseTlsCertAuth(boolean useTlsCertAuth) {
    this.useTlsCertAuth = useTlsCertAuth;
  }

  /**
   * Client certificate for the secure channel.
   */
  public CertificateEntry getClientCertificate() {
    return this.clientCertificate;
  }
    
  /**
   * Client certificate for the secure channel.
   */
  public void setClientCertificate(CertificateEntry value) {
    this.clientCertificate = value;
  }

  /**
   * Flags controlling the SSL channel settings/behaviors
   */
  public void setSslContextFlags(int sslContextFlags) {
    this.sslContextFlags = sslContextFlags;
  }

  /**
   * Flags controlling the SSL channel settings/behaviors
   */
  public int getSslContextFlags() {
    return sslContextFlags;
  }

  /**
   * Size of a single segment on a TLS stream. (Length portion)
   */
  public int getMaxPacketSize() {
    return maxPacketSize;
  }
    
  /**
   * Size of a single segment on a TLS stream. (Length portion)
   */
  public void setMaxPacketSize(int maxPacketSize) {
    this.maxPacketSize = maxPacketSize;
  }

  /**
   * Stores the last certificate received from the remote host
   */
  public void setLocalCertificate(CertificateEntry clientCert) {
    this.localCertificate = clientCert;
  }

  /**
   * Server cert accepted during the TLS handshake
   */
  public CertificateEntry getServerCertificate() {
    return this.serverCertificate;
  }

  /**
   * Trusted cert used to accept the remote certificate
   */
  public CertificateEntry getTrustStoreCert() {
    return trustStoreCert;
  }

  /**
   * If true, allows invalid certificates.  This should only be used for debugging purposes.
   */
  public boolean isIgnoreCertErrors() {
    return ignoreCertErrors;
  }

  /**
   * Cipher suites to list in the ClientHello, included in order presented. Note that the server
   * can still choose a different suite. If none set, the default suites are sent.
   */
  public String getEnabledCipherSuites() {
    return this.enabledCipherSuites;
  }

  /**
   * Cipher suites to list in the ClientHello, included in order presented. Note that the server
   * can still choose a different suite. If none set, the default suites are sent.
   */
  public void setEnabledCipherSuites(String enabledCipherSuites) {
    this.enabledCipherSuites = enabledCipherSuites;
  }

  /** 
   * Max data chunks
   */
  public void setMaxDataChunks(int chunks) {
    this.maxDataChunks = chunks;
  }

  /** 
   * Max data chunks
   */
  public int getMaxDataChunks() {
    return this.maxDataChunks;
  }

  ///////////////////////////
  //  TLS 1.2 PROPERTIES
  public String getTls12SupportedGroups() {
    return tls12SupportedGroups;
  }

  public void setTls12SupportedGroups(String value) {
    tls12SupportedGroups = value;
  }

  /**
   * Signature algorithms supported to list in the ClientHello, included in order
   * presented. Note that the server can still choose a different suite. If none
   * set, the default values are sent.  This field only applies to the TLS 1.3 implementation.
   */
  public String getTls13SignatureAlgorithms() {
    return tls13SignatureAlgorithms;
  }

  /**
   * Signature algorithms supported to list in the ClientHello, included in order
   * presented. Note that the server can still choose a different suite. If none
   * set, the default values are sent.  This field only applies to the TLS 1.3 implementation.
   */
  public void setTls13SignatureAlgorithms(String value) {
    tls13SignatureAlgorithms = value;
  }

  /**
   * Groups for which key shares are sent in the TLS 1.3 ClientHello.
   */
  public String getTls13KeyShareGroups() {
    return tls13KeyShareGroups;
  }

  /**
   * Groups for which key shares are sent in the TLS 1.3 ClientHello.
   */
  public void setTls13KeyShareGroups(String value) {
    tls13KeyShareGroups = value;
  }

  /**
   * Groups to list in the ClientHello, included in order presented. Note that the server can still
   * choose a different suite. If none set, the default groups are sent.
   */
  public String getTls13SupportedGroups() {
    return tls13SupportedGroups;
  }

  /**
   * Groups to list in the ClientHello, included in order presented. Note that the server can still
   * choose a different suite. If none set, the default groups are sent.
   */
  public void setTls13SupportedGroups(String value) {
    tls13SupportedGroups = value;
  }

  /** 
   * SSL renegotiation option. (Default is false)
   */
  public boolean isSslRenegotiation() {
    return sslRenegotiation;
  }

  /** 
   * SSL renegotiation option. (Default is false)
   */
  public void setSslRenegotiation(boolean value) {
    sslRenegotiation = value;
  }

  /**
   * Whether client authentication is required
   */
  public boolean isRequireClientAuth() {
    return requireClientAuth;
  }

  /**
   * Whether client authentication is required
   */
  public void setRequireClientAuth(boolean requireClientAuth) {
    this.requireClientAuth = requireClientAuth;
  }

  /** 
   * Whether to verify the entire cert chain
   */
  public boolean isVerifyChain() {
    return verifyChain;
  }

  /** 
   * Whether to verify the entire cert chain
   */
  public void setVerifyChain(boolean value) {
    verifyChain = value;
  }

  /**
   * Whether close_notify is used on the secure channel
   */
  public boolean isSslCloseNotify() {
    return sslCloseNotify;
  }

  /**
   * Whether close_notify is used on the secure channel
   */
  public void setSslCloseNotify(boolean value) {
    sslCloseNotify = value;
  }
  /**
   * Configures the security mode of the connection (3 means none)
   */
  public void setSecurityMode(int value) {
    securityMode = value;
  }

  /**
   * Configures the security mode of the connection (3 means none)
   */
  public int getSecurityMode() {
    return this.securityMode;
  }

  /**
   * Indicates if security is enabled for the connection
   */
  public boolean isSecurityEnabled() {
    return this.securityMode != 3;
  }

  /**
   * Subject pattern used to pick the certificate ("Internal" selects the internal store)
   */
  public void setCertNameFilter(String value) throws ProtocolException {
    synchronized (syncObject) {
      // "Internal" is matched case-insensitively and switches back to the internal store without
      // changing the stored filter.
      if (value.equalsIgnoreCase("Internal")) {
        customCertStore = false;
      } else {
        customCertStore = true;
        certNameFilter = StringUtil2.normalize(value);
      }
    }
  }

  /**
   * Subject pattern used to pick the certificate
   */
  public boolean isInternalCertStore() {
    return !customCertStore;
  }

  public String getCertNameFilter() {
    if (isInternalCertStore()) {
      return "Internal";
    } else {
      return certNameFilter;
    }
  }

  public void setSslHostnameHint(String hostnameHint) throws ProtocolException {
  }

  public String getSslInfoText() {
    return "";
  }

  /**
   * Copies the SSL settings of another connection
   */
  public void copySslFlags(RudpConnection other) {
    setSslRenegotiation(other.isSslRenegotiation());
  }

  public int getConnectTimeout() {
    return connectTimeout;
  }

  /**
   * Timeout in seconds for the secure handshake
   */
  public void setConnectTimeout(int value) {
    this.connectTimeout = value;
  }

  /**
   * Forwards the message to the event listener
   */
  @Override
  public void onTlsStatus(String message) {
    if (eventListener != null) {
      eventListener.onTlsStatus(message);
    }
  }

  /**
   * Occurs when a certificate is received from the remote host. 
   * @param cert        The entire certificate body
   * @param subject     The subject of the certificate.
   * @param fingerprint The fingerprint of the certificate.
   * @param certEncoded base64 string of the certificate
   * @param accept      If set to true, then the certificate is accepted
   */
  @Override
  public void onCertificate(byte[] cert, String subject, String fingerprint,
      String certEncoded, boolean[] accept) {
    CertificateEntry propFilter = getTrustStoreCert();
    CertificateEntry temp = new CertificateEntry(cert);

    if (this.isIgnoreCertErrors()) {
      accept[0] = true;
    } else if (propFilter != null) {
      byte[] b = propFilter.getKeyData();
      // The trust-store match is tried only if nothing has accepted the certificate yet. A store
      // holding the wildcard accepts any certificate.
      if (!accept[0] && b.length > 0) {
        if (StringUtil2.matchesBytes(b, TlsConstants.WILDCARD)) {
          accept[0] = true;
        } else {
          accept[0] = StringUtil2.bytesEqual(b, temp.getKeyData());
        }
      }
    }

    // Run the secondary filter against the server cert
    if (!accept[0] && getServerCertificate() != null) {
      byte[] b = getServerCertificate().getKeyData();
      if (b.length > 0) {
        if (StringUtil2.matchesBytes(b, TlsConstants.WILDCARD)) {
          accept[0] = true;
        } else {
          accept[0] = StringUtil2.bytesEqual(b, temp.getKeyData());
        }
      }
    }

    setLocalCertificate(temp);
    // The listener sees the accept flag after these checks and can still change it.
    if (eventListener != null) {
      eventListener.onCertificate(cert, subject, fingerprint, certEncoded,
          accept);
    }
  }

  public void setCipherName(String value) {
    cipherName = value;
  }

  public String getCipherName() {
    return cipherName;
  }

  public void setCipherKey(String value) {
    cipherKey = value;
  }

  public String getCipherKey() {
    return cipherKey;
  }

  public boolean hasCipherKey() {
    return cipherKey != null && cipherKey.length() > 0;
  }

  public int getSslResultCode() {
    return sslResultCode;
  }

  public String getPeerSubject() {
    return peerSubject;
  }

  public String getPeerIssuer() {
    return peerIssuer;
  }

  public String getPeerThumbprint() {
    return peerThumbprint;
  }

  public String getPeerKeyId() {
    return peerKeyId;
  }

  public String getPeerSerial() {
    return peerSerial;
  }

  /** 
   * Sends a packet through the TURN relay, to the mapped address when one is known
   * for the host and port.
   */
  public void sendRelay(String host, int port, byte[] packet) {
    if (!turnEnabled) {
      throw new ProtocolException("TURN is not enabled");
    }
    String address = lookupAddress(host, port);

    // Without a mapping for host:port, the relay sends straight to the peer.
    if (!StringUtil2.isEmpty(address)) {
      // Use the address mapping to send packet
      turnClient.sendToChannel(address, packet);
    } else {
      turnClient.sendData(host, port, packet);
    }
  }

  /// Retrieves the mapping for the given host and port
  private String lookupAddress(String host, int port) {
    StringBuilder sb = new StringBuilder();
    // Keys use the lower-cased host, so mapping lookups ignore the case of the host name.
    sb.append(host.toLowerCase());
    sb.append(":");
    sb.append(port);
    String fullAddr = sb.toString();

    Object val = HashtableUtil.get(this.addressMap, fullAddr);
    if (val != null) {
      return val.toString();
    }

    return "";
  }
}
