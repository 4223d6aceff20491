/*
 * Runs the transport layer of an SSH connection over a TCP client. It exchanges identification
 * lines, negotiates algorithms from the two KEXINIT lists and runs Diffie-Hellman, then derives
 * keys from the exchange hash. Once keys are set it pads, compresses, MACs and encrypts every
 * outgoing packet, while fireDataEvent rebuilds, decrypts, verifies and inflates incoming bytes
 * into packets. Each received packet goes to dispatchPacket, which handles transport and channel
 * messages itself and returns false for the rest; those are queued in incomingPackets for
 * readPacket and waitForMessage. The queue, sendingPacket and keyState are read and waited on
 * under syncObject. resetConnection must come first: it clears the session state, calls
 * exchangeVersions and then performKeyExchange, which blocks until keyState reaches 4, and
 * subclasses supply the key-exchange messages, algorithm choice and channel callbacks.
 */
package SelveVik;

import java.math.BigInteger;
import java.net.Socket;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the state of one connection, grouped by stage: configuration, negotiated names,
 * Diffie-Hellman values, derived keys, active ciphers and the receive state machine. resetState
 * restores configuration defaults, and resetConnection clears the per-session crypto and read
 * state before a new handshake.
 */
abstract class SshTransport extends SecureTcpClient
{
  // Two-byte zlib stream header written before the first compressed packet.
  private static final byte[] zlibHeader = {120, -100};

  // Incoming packets.
  private Vector incomingPackets = new Vector();
  // Whether an unrecognized remote version string fails the connection.
  protected boolean failOnBadVersion = true;
  // SSH version string.
  protected String sshVersion = null;

  // Kex algorithm.
  protected String kexAlgorithm = "";
  // Host key algorithm.
  protected String hostKeyAlgorithm = "";

  // Active SSH channels.
  protected Hashtable channels = new Hashtable();
  // Next channel id.
  protected int nextChannelId = 0;
  // Maximum window size.
  private int maxWindowSize = 2097152;
  // Maximum packet size.
  private int maxPacketSize = 32768;

  // Key state:
  // 0 = Kexinit not sent or received yet
  // 1 = Kexinit received from remote
  // 3 = Newkeys sent, but not received yet
  // 4 = Newkeys both sent and received
  protected int keyState = 0;

  // Whether the local keys are activated after the remote keys.
  protected boolean keyExchangeFlag = false;

  // Flag indicating whether the remote kex guess was wrong.
  protected boolean guessedWrong = false;

  // Byte count threshold for rekeying.
  private long keyRenegotiationThreshold = 1073741824L;
  // Number of bytes transmitted since last rekey.
  private long bytesSinceKex = 0L;

  // Flag indicating whether debug logging is enabled.
  private boolean debugLogging = false;

  // Whether to enable PuTTY compatibility.
  private boolean puttyCompatible = true;

  // Whether to enable OpenSSH compatibility.
  private boolean openSshCompatible = true;

  // Configured key exchange algorithms.
  private String[] kexAlgorithms = KexAlgorithms.DEFAULT_KEX_ALGORITHMS;
  // Configured host key algorithms.
  private String[] hostKeyAlgorithms = KexAlgorithms.DEFAULT_HOST_KEY_ALGORITHMS;
  // Configured encryption algorithms.
  private String[] encryptionAlgorithms = KexAlgorithms.DEFAULT_ENCRYPTION_ALGORITHMS;
  // Configured MAC algorithms.
  private String[] macAlgorithms = KexAlgorithms.DEFAULT_MAC_ALGORITHMS;
  // Configured compression algorithms.
  private String[] compressionAlgorithms = KexAlgorithms.DEFAULT_COMPRESSION_ALGORITHMS;

  // Configured SSH key.
  private CertificateEntry hostKey = null;

  // Diffie-Hellman parameters.
  protected BigInteger dhPrime = null;
  /**
   * Generator paired with dhPrime; setDhPrivateValue raises it to the private exponent, so both
   * must be set before that call.
   */
  protected BigInteger dhGenerator = null;
  /**
   * Local secret exponent; getDhPrivateHex exposes it as hex, or as an empty string while it is
   * null.
   */
  protected BigInteger dhPrivateValue = null;
  /**
   * Shared secret; computeExchangeHash and deriveKey both call toByteArray on it, so it must be
   * set before either runs.
   */
  protected BigInteger sharedSecret = null;

  /**
   * Public values of the two sides as hashed by computeExchangeHash, init value first and reply
   * value second, for fixed-group and group-exchange methods alike.
   */
  protected BigInteger dhInitValue = null;
  protected BigInteger dhReplyValue = null;
  protected BigInteger dhSubgroupOrder = null;

  // Preferred Diffie-Hellman group size in bits.
  protected int dhGroupBits = 2048;
  // Requested minimum acceptable Diffie-Hellman group size.
  protected int dhMinBits = 1024;
  // Requested maximum acceptable Diffie-Hellman group size.
  protected int dhMaxBits = 8192;

  // Flag indicating whether a fixed Diffie-Hellman group is in use.
  protected boolean fixedDhGroup = false;

  // Key exchange digest.
  protected CryptoFacade kexDigest = null;
  // Exchange hash.
  protected byte[] exchangeHash = null;
  // Session identifier.
  protected byte[] sessionId = null;
  // Client version string.
  protected String localIdentification = "";
  // Server version string.
  protected String remoteIdentification = "";
  // Client "kexinit" packet payload.
  protected byte[] localKexInit = null;
  // Server "kexinit" packet payload.
  protected byte[] remoteKexInit = null;
  // Encoded host key.
  protected byte[] hostKeyData = null;

  /**
   * True from the moment sendPacketFull claims the socket until its write finishes; other senders
   * wait on it, and checkChannelTimeouts, interruptInternal and the rekey trigger hold off while
   * it is set.
   */
  private boolean sendingPacket = false;
  /**
   * Set while waitForMessage loops for a reply; interruptInternal waits for it to clear before
   * interrupting.
   */
  private boolean waitingForMessage = false;

  // Set while an interrupt is being processed.
  protected boolean interrupting = false;

  /**
   * Negotiated client-to-server cipher name, followed by the IV, encryption key, MAC name and MAC
   * key that deriveKeys and readKexInit fill for that direction.
   */
  protected String clientCipher = null;
  protected byte[] clientIv = null;
  protected byte[] clientEncKey = null;
  protected String clientMac = null;
  protected byte[] clientMacKey = null;
  /**
   * Per-direction counter or nonce used by transformBlock and the AEAD paths; configureCipher sets
   * it, it is advanced in place once per packet or block, and null selects the cipher's own mode
   * in transformBlock.
   */
  protected byte[] receiveIv = null;
  protected byte[] sendIv = null;
  /**
   * Negotiated compression name for the client-to-server direction.
   */
  public String clientCompression = null;

  /**
   * Server-to-client counterparts of the client cipher, IV, key and MAC fields above.
   */
  protected String serverCipher = null;
  protected byte[] serverIv = null;
  protected byte[] serverEncKey = null;
  protected String serverMac = null;
  protected byte[] serverMacKey = null;

  protected EcKeyParams ecCurve = null;
  /**
   * Elliptic-curve public points for ECDH and curve methods; computeExchangeHash writes ecPointB
   * before ecPointA.
   */
  protected byte[] ecPointA = SshTransport.EMPTY_BYTES;
  protected byte[] ecPointB = SshTransport.EMPTY_BYTES;

  public String serverCompression = null;

  /**
   * Active cipher objects per direction; they stay null until the key switch, and the send and
   * receive paths treat null as no encryption yet.
   */
  private CryptoFacade outgoingCipher = null;
  private CryptoFacade incomingCipher = null;
  /**
   * Second 32 bytes of a 64-byte chacha key; cryptPacketLength uses it to encrypt or decrypt the
   * 4-byte length field.
   */
  private byte[] outgoingPolyKey = null;
  private byte[] incomingPolyKey = null;
  // chacha20-poly1305@openssh.com: the main (payload) keys; the PolyKey fields hold the length keys
  private byte[] outgoingChachaKey = null;
  private byte[] incomingChachaKey = null;
  /**
   * Alignment in bytes for padding and for reading the header; resetConnection sets 8, and
   * installing a cipher replaces it with that cipher's block size.
   */
  private int outgoingBlockSize = 0;
  private int incomingBlockSize = 0;
  /**
   * Holds the current incoming packet from its length field onward; it starts at 64 KiB and
   * ensureInputCapacity grows it for larger packets.
   */
  private byte[] inputBuffer = new byte[65536];

  /**
   * Receive state: 0 start, 1 header, 2 body, 3 waiting for the MAC, 4 clear ETM length; it
   * persists across fireDataEvent calls, so a packet may arrive in any number of pieces.
   */
  private int readState = 0;
  /**
   * Total bytes expected in inputBuffer for the current packet, including the 4 length bytes and,
   * for AEAD, the 16-byte tag, but never the separate MAC.
   */
  private int packetLength = 0;
  /**
   * Bytes of the current packet copied into inputBuffer so far.
   */
  private int inputCount = 0;
  /**
   * Leading bytes of inputBuffer already decrypted in place; decryptBuffered resumes from here.
   */
  private int decryptedCount = 0;

  /**
   * HMAC and UMAC engines per direction; the send and receive paths try the HMAC first and the
   * UMAC second.
   */
  private CryptoFacade outgoingMac = null;
  private CryptoFacade outgoingUmac = null;
  private CryptoFacade incomingMac = null;
  private CryptoFacade incomingUmac = null;

  private boolean outgoingEtm = false;
  private boolean incomingEtm = false;

  /**
   * Number of MAC bytes appended to each packet; 0 when no MAC is in use.
   */
  private int outgoingMacLength = 0;
  private int incomingMacLength = 0;
  /**
   * Collects the MAC bytes received for the current packet; macIndex counts how many have arrived.
   */
  private byte[] incomingMac2 = SshTransport.EMPTY_BYTES;
  private int macIndex = 0;
  /**
   * Packet sequence numbers fed into HMACs and UMAC nonces; they wrap as ints and restart at 0 on
   * resetConnection or, under strict kex, at each key switch.
   */
  private int outgoingSeq = 0;
  private int incomingSeq = 0;

  /**
   * Outgoing zlib state; the buffer accumulates compressed output and the started flag records
   * that zlibHeader has already been emitted for this stream.
   */
  private LzDeflater outgoingCompressor = null;
  private byte[] outgoingCompressBuf = SshTransport.EMPTY_BYTES;
  private boolean outgoingCompressStarted = false;
  /**
   * Incoming zlib state; the checked flag records that the stream's two header bytes were
   * validated once.
   */
  private InflaterEngine incomingInflater = null;
  private byte[] incomingInflateBuf = SshTransport.EMPTY_BYTES;
  private boolean incomingZlibChecked = false;

  /**
   * When set, verifySignature uses the whole blob as the signature instead of parsing an algorithm
   * name out of it.
   */
  private boolean expectRawSignature = false;

  /**
   * Passed to SshAlgorithmSizes.getMacLength when deriving MAC keys, changing the key length
   * requested.
   */
  private boolean bugCompatibleHmac = false;

  // Set while a key renegotiation is in progress.
  protected boolean rekeying = false;
  // Number of completed key exchanges.
  protected int kexCount = 0;
  /**
   * Until set, channel-open requests from the peer are queued rather than handled, and delayed
   * compression is not enabled at NEWKEYS.
   */
  protected boolean channelsReady = false;

  /**
   * When set, closeChannel sends EOF before the close.
   */
  private boolean sendEofBeforeClose = true;

  /**
   * Chooses the ext-info and strict-kex marker names in KEXINIT and which negotiated direction
   * strict mode 2 checks.
   */
  private boolean clientMode = true;

  /**
   * When set, channel messages carrying an unknown channel id are dropped, because
   * getChannelFromPacket returns null instead of throwing 1023.
   */
  private boolean ignoreInvalidPackets = false;

  /**
   * Keep-alive period in seconds, 0 disabling it; the maximum below counts unanswered keep-alives,
   * 0 meaning no limit.
   */
  private int keepAliveInterval = 0;
  private int keepAliveCountMax = 5;
  // Next time to send a keep alive message.
  protected long nextKeepAliveTime = 0L;

  // Keep alive messages sent without any message received from the remote.
  protected int keepAliveCount = 0;
  // Keep alive is being sent.
  private boolean keepAliveInProgress = false;

  // Maximum accepted opened channels.
  private int maxChannelCount = 1024;
  // Default idle timeout for channel process.
  private int defaultChannelIdleTimeout = 0;

  /**
   * When false, describePacket leaves out the hex body of channel data packets.
   */
  private boolean logChannelData = true;
  private boolean logSftpFileData = false;
  /**
   * Log verbosity: 1 logs plain messages, 2 adds packet headers and algorithm lists, and 3 also
   * dumps packet bytes.
   */
  private int logLevel = 1;
  // Strict key exchange mode.
  // 0: disabled, does not negotiate/use extension.
  // 1: enabled (default), enables when negotiated with peer.
  // 2: enforced, rejects chacha20-poly1305 and etm MACs when peer does not support the extension.
  // 3: force enabled, aborts when not supported by peer.
  private int strictKeyExchangeMode = 1;
  private boolean strictMode = false;

  // Output that could not be sent without blocking.
  private ByteBuilder pendingOutput = new ByteBuilder();
  // Input received before delayed compression was enabled.
  private ByteBuilder pendingCompressedInput = new ByteBuilder();
  // Pattern for accepted remote version strings.
  private String sshVersionPattern = "*SSH-1.99-*,*SSH-2.0-*";

  /**
   * Value of the peer's server-sig-algs extension from EXT_INFO; empty until one arrives, and
   * cleared by resetConnection.
   */
  protected String remoteSigAlgs = "";
  protected String[] signatureAlgorithms = KexAlgorithms.DEFAULT_SIGNATURE_ALGORITHMS;
  /**
   * Set by readKexInit when the peer's kex list contains ext-info-c.
   */
  protected boolean extInfoClient = false;
  /**
   * Set in the first exchange when the peer sends the opposite-side strict marker; it restarts
   * sequence numbers at each key switch and makes IGNORE or DEBUG during that exchange fatal.
   */
  protected boolean strictKexNegotiated = false;
  /**
   * In client mode this adds ext-info-c to our kex list.
   */
  protected boolean extInfoAllowed = true;
  protected boolean extInfoEnabled = true;
  /**
   * When set, describePacket masks the first length-prefixed field of message types 31 and 33
   * before logging them.
   */
  protected boolean maskPublicKeys = true;
  /**
   * Extra keys that selectHostKeyFor searches after hostKey.
   */
  private Vector additionalHostKeys = new Vector();

  /**
   * Parse a list of comma-separated allowed patterns,
   * check if a string conforms to one of these patterns.
   *
   * @param str Input string to verify
   * @param commaSeparatedPatterns Comma-separated list of patterns
   * @return True if input string matches one of the patterns
   */
  public static boolean matchesAnyPattern(String str, String commaSeparatedPatterns)
  {
    // Each comma-separated pattern is tried with WildcardMatcher; e.g. "SSH-2.0-OpenSSH" matches
    // the default "*SSH-2.0-*" entry. An empty pattern list matches nothing and returns false.
    String[] patterns = StringUtil.splitList(commaSeparatedPatterns, ",", true);

    for (int i = 0; i < patterns.length; i++)
    {
      if (WildcardMatcher.matches(str, patterns[i]))
        return true;
    }

    // No patterns matched.
    return false;
  }

  /**
   * Initialize a new SSH transport instance.
   */
  public SshTransport(Object owner, Socket socket, Object retry)
  {
    // The superclass is built first; resetState then sets defaults and socket options through
    // inherited setters, and initialize is an empty hook for subclasses.
    super(owner, socket, retry);

    resetState();
    // Initialize SSH transport.
    initialize();
  }

  private void resetState()
  {
    // Restores most configuration fields to their defaults and replaces the packet queue and
    // channel table, which drops any channels still registered. Fields such as clientMode,
    // strictKeyExchangeMode, sshVersionPattern, logChannelData and the additional host keys keep
    // their current values.
    this.incomingPackets = new Vector();
    this.failOnBadVersion = true;
    this.sshVersion = null;
    this.kexAlgorithm = "";
    this.hostKeyAlgorithm = "";
    this.channels = new Hashtable();
    this.nextChannelId = 0;
    this.maxWindowSize = 2097152;
    this.maxPacketSize = 32768;
    this.keyState = 0;
    this.keyExchangeFlag = false;
    this.guessedWrong = false;
    this.keyRenegotiationThreshold = 1073741824L;
    this.bytesSinceKex = 0L;
    this.debugLogging = false;
    this.puttyCompatible = true;
    this.openSshCompatible = true;
    this.kexAlgorithms = KexAlgorithms.DEFAULT_KEX_ALGORITHMS;
    this.hostKeyAlgorithms = KexAlgorithms.DEFAULT_HOST_KEY_ALGORITHMS;
    this.encryptionAlgorithms = KexAlgorithms.DEFAULT_ENCRYPTION_ALGORITHMS;
    this.macAlgorithms = KexAlgorithms.DEFAULT_MAC_ALGORITHMS;
    this.compressionAlgorithms = KexAlgorithms.DEFAULT_COMPRESSION_ALGORITHMS;
    this.signatureAlgorithms = KexAlgorithms.DEFAULT_SIGNATURE_ALGORITHMS;
    this.hostKey = null;

    this.dhPrime = null;
    this.dhGenerator = null;
    this.dhPrivateValue = null;
    this.sharedSecret = null;
    this.dhInitValue = null;
    this.dhReplyValue = null;
    this.dhSubgroupOrder = null;
    this.dhGroupBits = 2048;
    this.dhMinBits = 1024;
    this.dhMaxBits = 8192;
    this.fixedDhGroup = false;

    this.kexDigest = null;
    this.exchangeHash = null;
    this.sessionId = null;
    this.localIdentification = "";
    this.remoteIdentification = "";
    this.localKexInit = null;
    this.remoteKexInit = null;
    this.hostKeyData = null;

    this.sendingPacket = false;
    this.waitingForMessage = false;
    this.interrupting = false;

    this.clientCipher = null;
    this.clientIv = null;
    this.clientEncKey = null;
    this.clientMac = null;
    this.clientMacKey = null;
    this.receiveIv = null;
    this.sendIv = null;
    this.clientCompression = null;
    this.serverCipher = null;
    this.serverIv = null;
    this.serverEncKey = null;
    this.ecPointA = EMPTY_BYTES;
    this.ecPointB = EMPTY_BYTES;
    this.serverMac = null;
    this.serverMacKey = null;
    this.serverCompression = null;

    this.outgoingCipher = null;
    this.outgoingPolyKey = null;
    this.outgoingBlockSize = 0;
    this.incomingCipher = null;
    this.incomingPolyKey = null;
    this.incomingBlockSize = 0;
    // A fresh 64 KiB buffer replaces any buffer enlarged for an earlier large packet.
    this.inputBuffer = new byte[65536];

    this.readState = 0;
    this.packetLength = 0;
    this.inputCount = 0;
    this.decryptedCount = 0;

    this.outgoingMac = null;
    this.incomingMac = null;
    this.outgoingEtm = false;
    this.incomingEtm = false;
    this.outgoingMacLength = 0;
    this.incomingMacLength = 0;
    this.incomingMac2 = EMPTY_BYTES;
    this.macIndex = 0;
    this.outgoingSeq = 0;
    this.incomingSeq = 0;

    this.outgoingCompressor = null;
    this.outgoingCompressBuf = EMPTY_BYTES;
    this.outgoingCompressStarted = false;
    this.incomingInflater = null;
    this.incomingInflateBuf = EMPTY_BYTES;
    this.incomingZlibChecked = false;
    this.expectRawSignature = false;
    this.bugCompatibleHmac = false;
    this.rekeying = false;
    this.kexCount = 0;
    this.sendEofBeforeClose = true;
    this.ignoreInvalidPackets = false;

    // Disable logging.
    debugLogging = false;

    // Receive buffer size.
    setBufferSize(65536);

    // Auto flush stays off until performKeyExchange switches it on; the delayed compression path
    // turns it off and enableCompression turns it back on.
    setAutoFlush(false);

    setTcpNoDelay(true);

    // Default time to wait for successfully connection in seconds.
    setConnectionTimeout(60);

    // Disable keep alive by default.
    this.nextKeepAliveTime = 0L;
    this.keepAliveInterval = 0;
    this.keepAliveCountMax = 5;
    this.keepAliveCount = 0;
    this.keepAliveInProgress = false;

    this.maxChannelCount = 1024;
    this.defaultChannelIdleTimeout = 0;
    this.logLevel = 1;
    this.channelsReady = false;
  }

  // Time in seconds to wait before sending a keep alive.
  public int getKeepAliveInterval()
  {
    return keepAliveInterval;
  }

  public int getKeepAliveCountMax()
  {
    return keepAliveCountMax;
  }

  public String getHost()
  {
    return getRemoteHost();
  }

  public int getPort()
  {
    return getRemotePort();
  }

  @Override
  public int getLogLevel()
  {
    return logLevel;
  }

  // When logging is enabled, this flag determines whether the SFTP file data
  // is logged.
  public boolean isLogSftpFileData()
  {
    return logSftpFileData;
  }

  // Returns the compression algorithms enabled for this instance.
  public String getCompressionAlgorithms()
  {
    // Compression is returned as stored, since setCompressionAlgorithmList filters it on the way
    // in; the other list getters filter on every read.
    return StringUtil.joinWithSeparator(",", getCompressionAlgorithmList());
  }

  // Returns the encryption algorithms enabled for this instance.
  public String getEncryptionAlgorithms()
  {
    return StringUtil.joinWithSeparator(",", getEncryptionAlgorithmList());
  }

  // Returns the key exchange algorithms enabled for this instance.
  public String getKexAlgorithms()
  {
    return StringUtil.joinWithSeparator(",", getKexAlgorithmList());
  }

  // Returns the MAC algorithms enabled for this instance.
  public String getMacAlgorithms()
  {
    return StringUtil.joinWithSeparator(",", getMacAlgorithmList());
  }

  // Returns the host key algorithms enabled for this instance.
  public String getHostKeyAlgorithms()
  {
    return StringUtil.joinWithSeparator(",", getHostKeyAlgorithmList());
  }

  // Returns the public key signature algorithms enabled for this instance.
  public String getSignatureAlgorithms()
  {
    return StringUtil.joinWithSeparator(",", getSignatureAlgorithmList());
  }

  public String[] getCompressionAlgorithmList()
  {
    return compressionAlgorithms;
  }

  public String[] getEncryptionAlgorithmList()
  {
    // The stored list is passed through KexAlgorithms.filterEncryptionAlgorithms on every read, so
    // the result is what that filter accepts at the time of the call.
    return KexAlgorithms.filterEncryptionAlgorithms(encryptionAlgorithms);
  }

  public String[] getKexAlgorithmList()
  {
    return KexAlgorithms.filterKexAlgorithms(kexAlgorithms);
  }

  public String[] getMacAlgorithmList()
  {
    return KexAlgorithms.filterMacAlgorithms(macAlgorithms);
  }

  public String[] getHostKeyAlgorithmList()
  {
    return KexAlgorithms.filterHostKeyAlgorithms(hostKeyAlgorithms);
  }

  public String[] getSignatureAlgorithmList()
  {
    return KexAlgorithms.filterSignatureAlgorithms(signatureAlgorithms);
  }

  // The host key configuration of the local host.
  public CertificateEntry getHostKey()
  {
    return hostKey;
  }

  // The SSH version string.
  public String getSshVersion()
  {
    return sshVersion;
  }

  // A collection of currently active SSH channels.
  public Hashtable getChannels()
  {
    return channels;
  }

  public int getMaxPacketSize()
  {
    return maxPacketSize;
  }

  public int getMaxWindowSize()
  {
    return maxWindowSize;
  }

  // Whether compatibility with OpenSSH is enabled.
  public boolean isOpenSshCompatible()
  {
    return openSshCompatible;
  }

  public boolean isSendingPacket()
  {
    return sendingPacket;
  }

  // Maximum number of accepted opened channels.
  // The default is 1024.
  public int getMaxChannelCount()
  {
    return maxChannelCount;
  }

  // Default idle timeout value for channel process. The default is 0 (no timeout).
  public int getDefaultChannelIdleTimeout()
  {
    return defaultChannelIdleTimeout;
  }

  public boolean isStrictMode()
  {
    return strictMode;
  }

  // Strict KEX negotiated with peer.
  public boolean isStrictKexNegotiated()
  {
    return strictKexNegotiated;
  }

  /**
   * Applies to channels created afterwards through initLocal and to the chunk sizes passed to
   * computeChunkSize from now on.
   */
  public void setMaxPacketSize(int maxPacketSize)
  {
    this.maxPacketSize = maxPacketSize;
  }

  // Time in seconds to wait before sending a keep alive message if
  // no message has been received.
  // The default time is 0 (disabled).
  public void setKeepAliveInterval(int value)
  {
    // Takes effect at the next checkChannelTimeouts; nextKeepAliveTime is recomputed from this
    // value after each keep-alive or received packet.
    keepAliveInterval = value;
  }

  // The keep alive will be considered failed if the count of keep alive messages sent out
  // reaches the specified value without receiving any message from the server.
  // The default is 5, and 0 for unlimited count.
  public void setKeepAliveCountMax(int sshKeepAliveCountMax)
  {
    keepAliveCountMax = sshKeepAliveCountMax;
  }

  public void setHost(String host)
  {
    setRemoteHost(host);
  }

  public void setPort(int value)
  {
    setRemotePort(value);
  }

  @Override
  public void setLogLevel(int value)
  {
    logLevel = value;
  }

  // When logging is enabled, this flag determines whether the channel data
  // is logged.
  public void setLogChannelData(boolean logChannelData)
  {
    this.logChannelData = logChannelData;
  }

  public void setStrictMode(boolean strictMode)
  {
    this.strictMode = strictMode;
  }

  // Strict key exchange mode to apply.
  public void setStrictKeyExchangeMode(int value)
  {
    // Read only while kexCount is 0, in sendKexInit and readKexInit, so changing it after the
    // first exchange has no effect on the connection.
    strictKeyExchangeMode = value;
  }

  // Specify preferred compression algorithms to use as a single, comma-separated string.
  public void setCompressionAlgorithms(String value)
  {
    // Splits on commas and hands the result to the list setter, which keeps only the names
    // KexAlgorithms accepts.
    setCompressionAlgorithmList(StringUtil.splitList(value, ",", true));
  }

  // Configure encryption algorithms to use.
  public void setEncryptionAlgorithms(String value)
  {
    setEncryptionAlgorithmList(StringUtil.splitList(value, ",", true));
  }

  // Configure key exchange algorithms to use.
  public void setKexAlgorithms(String value)
  {
    setKexAlgorithmList(StringUtil.splitList(value, ",", true));
  }

  // Configure MAC algorithms to use.
  public void setMacAlgorithms(String value)
  {
    setMacAlgorithmList(StringUtil.splitList(value, ",", true));
  }

  // Configure host key algorithms to use.
  public void setHostKeyAlgorithms(String value)
  {
    setHostKeyAlgorithmList(StringUtil.splitList(value, ",", true));
  }

  // Configure public key signature algorithms to use.
  public void setSignatureAlgorithms(String value)
  {
    setSignatureAlgorithmList(StringUtil.splitList(value, ",", true));
  }

  // Compression algorithms to use.
  public void setCompressionAlgorithmList(String[] value)
  {
    compressionAlgorithms = KexAlgorithms.filterCompressionAlgorithms(value);
  }

  // Encryption algorithms to use.
  public void setEncryptionAlgorithmList(String[] value)
  {
    encryptionAlgorithms = KexAlgorithms.filterEncryptionAlgorithms(value);
  }

  // Key exchange algorithms to use.
  public void setKexAlgorithmList(String[] value)
  {
    kexAlgorithms = KexAlgorithms.filterKexAlgorithms(value);
  }

  // MAC algorithms to use.
  public void setMacAlgorithmList(String[] value)
  {
    macAlgorithms = KexAlgorithms.filterMacAlgorithms(value);
  }

  // Host key algorithms to use.
  public void setHostKeyAlgorithmList(String[] value)
  {
    hostKeyAlgorithms = KexAlgorithms.filterHostKeyAlgorithms(value);
  }

  // Public key signature algorithms to use.
  public void setSignatureAlgorithmList(String[] value)
  {
    signatureAlgorithms = KexAlgorithms.filterSignatureAlgorithms(value);
  }

  public void setExtInfoEnabled(boolean value)
  {
    extInfoEnabled = value;
  }

  // Do not log public key blobs
  public void setMaskPublicKeys(boolean maskPublicKeys)
  {
    this.maskPublicKeys = maskPublicKeys;
  }

  // The host key configuration of the local host.
  public void setHostKey(CertificateEntry hostKey)
  {
    // Null is accepted and clears the host key; a non-null key must carry a private key, since
    // signData signs with it.
    if (hostKey != null && !hostKey.hasPrivateKey())
      throw new ProviderException(223,
          "SSHCert must have a private key.");

    this.hostKey = hostKey;
  }

  // Additional host keys
  public void setAdditionalHostKeys(Vector additionalHostKeys)
  {
    // Stores a clone, so later changes to the caller's vector do not alter the search in
    // selectHostKeyFor; a null argument throws NullPointerException.
    this.additionalHostKeys = (Vector) additionalHostKeys.clone();
  }

  // Delete additional host keys
  public void clearAdditionalHostKeys()
  {
    // Clears this instance's own copy and leaves the caller's vector untouched.
    this.additionalHostKeys.clear();
  }

  // The SSH version string.
  public void setSshVersion(String value)
  {
    // Verify SSH version string format.
    if (!matchesAnyPattern(value, sshVersionPattern))
    {
      // A value matching none of the sshVersionPattern entries throws 1002 and keeps the previous
      // version; e.g. "SSH-1.5-x" is rejected by the default patterns.
      String msg =
          "Unrecognized remote SSH version string format: " +
              value;
      throw new ProviderException(1002, msg);
    }

    // Accept version string.
    this.sshVersion = value;
  }

  public boolean isRekeying()
  {
    return rekeying;
  }

  // True for the client end of the connection, false for a server.
  public boolean isClientMode()
  {
    return clientMode;
  }

  public void setClientMode(boolean value)
  {
    clientMode = value;
  }

  // Puts the transport in line mode for the identification strings (RFC 4253, 4.2).
  private void resetTransportState()
  {
    setSingleLineMode(true);
  }

  @Override
  public void reset()
  {
    // The superclass resets first, then this class's defaults are restored; registered channels
    // are dropped without being closed.
    super.reset();
    resetState();
  }

  // Overridden to check for timeouts on SSH channels after waiting.
  @Override
  void waitFor(int timeout) throws ProviderException
  {
    // Every base wait is followed by checkChannelTimeouts, so keep-alives and idle timeouts are
    // serviced by whichever thread is waiting.
    super.waitFor(timeout);
    checkChannelTimeouts();
  }

  // Sends keep alives and closes channels whose idle timeout expired.
  protected void checkChannelTimeouts()
  {
    // Nothing is done while keys are not established, a packet is being sent or the link is down,
    // because a keep-alive or close sent then would wait for key exchange or fail.
    if (!isKeyExchangeDone()
        || sendingPacket
        || !isConnected())
      return;

    if (getKeepAliveInterval() > 0)
    {
      synchronized (syncObject)
      {
        sendKeepAliveIfDue();
      }
    }

    synchronized (syncObject)
    {
      // Expired channels are collected into a separate list during the enumeration and closed only
      // after it finishes.
      Enumerator keys = HashtableUtil.keys(channels);
      Vector timeoutElems = new Vector();
      long currentTime = System.currentTimeMillis();

      while (keys.fetchNextItem())
      {
        SshChannel channel = (SshChannel) HashtableUtil.get(channels, keys.getValue());

        // A channel expires only with a positive idle timeout, a nonzero deadline and the current
        // time past that deadline; a deadline of 0 means none was set.
        if (channel != null
            && channel.getIdleTimeout() > 0
            && channel.getIdleDeadline() > 0L
            && currentTime > channel.getIdleDeadline())
        {
          timeoutElems.add(channel);
        }
      }

      for (int i = 0; i < timeoutElems.size(); i++)
      {
        try
        {
          closeChannel((SshChannel) timeoutElems.get(i));
        }
        catch (ProviderException ex)
        {
          // A failing close is reported and the loop goes on with the remaining channels.
          reportError(ex);
        }
      }
    }
  }

  // Sends a SSH_MSG_GLOBAL_REQUEST "keepalive@openssh.com" pdu to the server.
  public void sendKeepAlive(boolean wantReply)
  {
    BinaryPacketBuffer msg = newPacket((byte) 80);
    msg.writeString("keepalive@openssh.com");
    msg.writeBoolean(wantReply);

    // Send request.
    sendPacket(msg);
  }

  // Sends a SSH_MSG_GLOBAL_REQUEST packet to the server if the keep alive timer has expired.
  protected void sendKeepAliveIfDue()
  {
    // keepAliveInProgress stops a second keep-alive from starting while one is still being sent.
    if (keepAliveInProgress
        || System.currentTimeMillis() <= nextKeepAliveTime)
      return;

    // Update time for next keep alive period.
    nextKeepAliveTime = System.currentTimeMillis() + getKeepAliveInterval() * 1000;
    keepAliveInProgress = true;
    // The count rises before sending; with the default maximum of 5, the sixth due keep-alive
    // without any packet received in between disconnects instead of sending.
    keepAliveCount++;

    try
    {
      // Check if reached the keep alive count limit.
      if (getKeepAliveCountMax() > 0 && keepAliveCount > getKeepAliveCountMax())
      {
        reportError(1039, "SSH keep alive limit reached.");

        // Terminate connection.
        doConnect(false, false);
      }
      else
      {
        logVerbose("Begin to send keepAlive packet", "KeepAlive");
        sendKeepAlive(true);
      }
    }
    catch (Exception ex)
    {
      // Failures are reported instead of thrown to the caller of checkChannelTimeouts, and the
      // finally clears the in-progress flag either way.
      reportError(ProviderException.errorCodeOf(ex),
          ProviderException.describe(ex));
    }
    finally
    {
      keepAliveInProgress = false;
    }
  }

  // Gets or sets an SSH configuration value by name.
  @Override
  protected String getConfigValue(ConfigSetting attr) throws ProviderException
  {
    // Each branch tests the setting name; a bare setting returns the current value as text,
    // otherwise the value is applied and the method returns an empty string. Names not matched
    // here go to the superclass.
    if (attr.matchesName("X"))
    {
      if (attr.isBare())
        return getDhPrivateHex();
      else
        setDhPrivateHex(attr.getValue());
    }
    else if (attr.matchesName("SendLocalKeysAfterRemoteKeys"))
    {
      if (attr.isBare())
        return "" + isPendingKeyCheck();
      else
        setPendingKeyCheck(attr.getBoolean());
    }
    else if (attr.matchesName("FailOnBadSSHVersion"))
    {
      if (attr.isBare())
        return "" + failOnBadVersion;
      else
        failOnBadVersion = attr.getBoolean();
    }
    else if (attr.matchesName("SSHVersion"))
    {
      if (attr.isBare())
        return getSshVersion();
      else
        setSshVersion(attr.getValue());
    }
    else if (attr.matchesName("KeyRenegotiationThreshold"))
    {
      if (attr.isBare())
        return "" + getKeyRenegotiationThreshold();
      else
        setKeyRenegotiationThreshold(attr.getLong());
    }
    else if (attr.matchesName("MaxWindowSize"))
    {
      if (attr.isBare())
        return "" + maxWindowSize;
      else
        maxWindowSize = attr.getInt();
    }
    else if (attr.matchesName("MaxPacketSize"))
    {
      if (attr.isBare())
        return "" + maxPacketSize;
      else
        maxPacketSize = attr.getInt();
    }
    else if (attr.matchesName("SSHKeyRenegotiate") && attr.isBare())
    {
      // A bare SSHKeyRenegotiate starts a new key exchange and blocks until it completes.
      performKeyExchange();
    }
    else if (attr.matchesName("SSHEncryptionAlgorithms"))
    {
      if (attr.isBare())
        return getEncryptionAlgorithms();
      else
        setEncryptionAlgorithms(attr.getValue());
    }
    else if (attr.matchesName("SSHMacAlgorithms"))
    {
      if (attr.isBare())
        return getMacAlgorithms();
      else
        setMacAlgorithms(attr.getValue());
    }
    else if (attr.matchesName("SSHCompressionAlgorithms"))
    {
      if (attr.isBare())
        return getCompressionAlgorithms();
      else
        setCompressionAlgorithms(attr.getValue());
    }
    else if (attr.matchesName("SSHKeyExchangeAlgorithms"))
    {
      if (attr.isBare())
        return getKexAlgorithms();
      else
        setKexAlgorithms(attr.getValue());
    }
    else if (attr.matchesName("SSHPublicKeyAlgorithms"))
    {
      if (attr.isBare())
        return getHostKeyAlgorithms();
      else
        setHostKeyAlgorithms(attr.getValue());
    }
    else if (attr.matchesName("PuttyCompatible"))
    {
      if (attr.isBare())
        return "" + puttyCompatible;
      else
        puttyCompatible = attr.getBoolean();
    }
    else if (attr.matchesName("OpenSSHCompatible"))
    {
      if (attr.isBare())
        return "" + openSshCompatible;
      else
        openSshCompatible = attr.getBoolean();
    }
    else if (attr.matchesName("LogSSHPackets"))
    {
      // Turning it on sets logLevel 3; turning it off caps logLevel at 1, e.g. 3 becomes 1 while 0
      // stays 0.
      if (attr.isBare())
        return "" + (logLevel > 1);
      else if (attr.getBoolean())
        logLevel = 3;
      else
        logLevel = logLevel < 1 ? logLevel : 1;
    }
    else if (attr.matchesName("LogSSHPacketsBytes"))
    {
      // Turning it off caps logLevel at 2, e.g. 3 becomes 2 while 1 stays 1; turning it on sets 3.
      if (attr.isBare())
        return "" + (logLevel > 2);
      else if (attr.getBoolean())
        logLevel = 3;
      else
        logLevel = (logLevel < 2 ? logLevel : 2);
    }
    else if (attr.matchesName("LogSFTPPackets"))
    {
      if (attr.isBare())
        return "" + (logLevel > 1);
      else if (attr.getBoolean())
        logLevel = 3;
      else
        logLevel = (logLevel < 1 ? logLevel : 1);
    }
    else if (attr.matchesName("LogSFTPFileData"))
    {
      if (attr.isBare())
        return "" + logSftpFileData;
      else
        logSftpFileData = attr.getBoolean();
    }
    else if (attr.matchesName("LogDebug"))
    {
      if (attr.isBare())
        return "" + debugLogging;
      else
        debugLogging = attr.getBoolean();
    }
    else if (attr.matchesName("ExpectRawSignature"))
    {
      if (attr.isBare())
        return "" + expectRawSignature;
      else
        expectRawSignature = attr.getBoolean();
    }
    else if (attr.matchesName("UseBugCompatibleHMAC"))
    {
      if (attr.isBare())
        return "" + bugCompatibleHmac;
      else
        bugCompatibleHmac = attr.getBoolean();
    }
    else if (attr.matchesName("SSHHostIP") && attr.isBare())
    {
      return getRemoteHostIp();
    }
    else if (attr.matchesName("SendEOFBeforeCloseChannel"))
    {
      if (attr.isBare())
        return "" + sendEofBeforeClose;
      else
        sendEofBeforeClose = attr.getBoolean();
    }
    else if (attr.matchesName("IgnoreInvalidPackets"))
    {
      if (attr.isBare())
        return "" + ignoreInvalidPackets;
      else
        ignoreInvalidPackets = attr.getBoolean();
    }
    else if (attr.matchesName("SSHKeepAliveInterval"))
    {
      if (attr.isBare())
        return "" + keepAliveInterval;
      else
        keepAliveInterval = attr.getInt();
    }
    else if (attr.matchesName("SSHKeepAliveCountMax"))
    {
      if (attr.isBare())
        return "" + keepAliveCountMax;
      else
        keepAliveCountMax = attr.getInt();
    }
    else if (attr.matchesName("MaxChannelCount"))
    {
      if (attr.isBare())
        return "" + maxChannelCount;
      else
        maxChannelCount = attr.getInt();
    }
    else if (attr.matchesName("DefaultChannelIdleTimeout"))
    {
      if (attr.isBare())
        return "" + defaultChannelIdleTimeout;
      else
        defaultChannelIdleTimeout = attr.getInt();
    }
    else if (attr.matchesName("LogLevel"))
    {
      if (attr.isBare())
        return "" + logLevel;
      else
        logLevel = attr.getInt();
    }
    else if (attr.matchesName("AcceptData") && !StringUtil.isNullOrEmpty(attr.getIndexText()))
    {
      // Channel-scoped settings take the channel id from the index text; getChannel throws 1021
      // for an id not in the table.
      if (attr.isBare())
        return "" + getChannel(attr.getIndexText()).isReadEnabled();
      else
        getChannel(attr.getIndexText()).setReadEnabled(attr.getBoolean());
    }
    else if (attr.matchesName("SSHVersionPattern"))
    {
      if (attr.isBare())
        return sshVersionPattern;
      else
        sshVersionPattern = attr.getValueString();
    }
    else if (attr.matchesName("MaxChannelDataLength")
        && !StringUtil.isNullOrEmpty(attr.getIndexText()))
    {
      if (attr.isBare())
        return "" + getChannel(attr.getIndexText()).getMaxDataLength();
      else
        getChannel(attr.getIndexText()).setMaxDataLength(attr.getInt());
    }
    else if (attr.matchesName("ChannelDataEOL")
        && !StringUtil.isNullOrEmpty(attr.getIndexText()))
    {
      if (attr.isBare())
        return getChannel(attr.getIndexText()).getDataEol();
      else
        getChannel(attr.getIndexText()).setDataEol(attr.getValue());
    }
    else if (attr.matchesName("ChannelDataEOLFound")
        && !StringUtil.isNullOrEmpty(attr.getIndexText())
        && attr.isBare())
    {
      return "" + getChannel(attr.getIndexText()).isDataEolFound();
    }
    else if (attr.matchesName("UseStrictKeyExchange"))
    {
      // Stored as given; in the checks in this class 0, 2 and 3 change behaviour and any other
      // value acts like 1.
      if (attr.isBare())
        return "" + strictKeyExchangeMode;
      else
        strictKeyExchangeMode = attr.getInt();
    }
    else if (attr.matchesName("NegotiatedStrictKex") && attr.isBare())
    {
      return "" + isStrictKexNegotiated();
    }
    else if (attr.matchesName("MaskPublicKeys"))
    {
      if (attr.isBare())
        return maskPublicKeys ? "True" : "False";
      else
        maskPublicKeys = attr.getBoolean();
    }
    else if (attr.matchesName("Interrupt") && attr.isBare())
    {
      // interruptInternal returns at once when not connected.
      interruptInternal();
    }
    else
      return super.getConfigValue(attr);

    // Setters and actions fall through to an empty result.
    return "";
  }

  public String encodeBytes(byte[] data)
  {
    return ChannelRequestCodec.bytesToString(data);
  }

  public byte[] decodeBytes(String text)
  {
    return ChannelRequestCodec.stringToBytes(text);
  }

  public static BinaryPacketBuffer newPacket(byte messageType)
  {
    // sendPacketFull and describePacket read the message type and payload from offset 5 of these
    // buffers, after a 4-byte length and the padding byte.
    return ChannelRequestCodec.toBuffer(messageType);
  }

  /**
   * Empty hook called once from the constructor, after resetState.
   */
  protected void initialize()
  {
  }

  // Sends an SSH packet once key exchange is done.
  protected void sendPacket(BinaryPacketBuffer buffer)
  {
    // Waits until key exchange has finished and no rekey is running.
    sendPacketForced(buffer, false);
  }

  // Sends an SSH packet; when force is set, does not wait for key exchange.
  protected void sendPacketForced(BinaryPacketBuffer buffer, boolean force)
  {
    // force skips only the key-exchange wait; the one-sender-at-a-time wait still applies.
    sendPacketFull(buffer, force, false);
  }

  protected boolean isKeyExchangeDone()
  {
    // keyState becomes 4 in dispatchPacket once NEWKEYS has been processed.
    return keyState == 4;
  }

  // Sends an SSH packet.  This method adds the local sequence
  // number during transmit and is synchronized on the SyncObject.
  protected void sendPacketFull(BinaryPacketBuffer msg, boolean force, boolean nonblocking)
  {
    // Waits under syncObject until no other packet is being sent and, unless forced, until keys
    // are ready and no rekey runs; a nonblocking caller gets 1133 instead of waiting for keys.
    synchronized (syncObject)
    {
      while (this.sendingPacket)
      {
        this.waitRemaining();
      }

      if (!force)
      {
        while (!this.isKeyExchangeDone() || this.rekeying)
        {
          if (nonblocking)
            throw new ProviderException(1133, "would block, reason: key reExchange");

          this.waitRemaining();
          // Checked after each wait so a dropped link ends the wait with 1001 instead of looping.
          if (!this.isConnected())
          {
            String msgx = "Encountered error while waiting for keyexchange done: remote end disconnected.";
            throw new ProviderException(1001, msgx);
          }
        }
      }

      // Claims the sender slot; every failure after this point must clear sendingPacket, or every
      // later sender blocks for good.
      this.sendingPacket = true;
    }

    // Bytes left over from an earlier nonblocking write go out before this packet so the stream
    // stays in order; on failure the slot is released and the error rethrown.
    try
    {
      // write pending output if any
      flushOutput(nonblocking);
    }
    catch (ProviderException ex)
    {
      sendingPacket = false;
      throw ex;
    }

    logPacket(msg, true);
    // Header plus payload length in msg: 5 header bytes, then the payload; with compression it
    // becomes 5 plus the compressed size.
    int encrawlen = msg.getLength();
    int packetLen;
    byte[] encraw;

    try
    {
      if (outgoingCompressor != null)
      {
        int sz = 0;
        // The two zlib header bytes are written once, in front of the first compressed payload of
        // the stream.
        if (!outgoingCompressStarted)
        {
          System.arraycopy(zlibHeader, 0, outgoingCompressBuf, 0, zlibHeader.length);
          sz += zlibHeader.length;
          outgoingCompressStarted = true;
        }

        byte[] buf2 = msg.getBuffer();
        int sz2;

        // Compresses the payload from offset 5 in chunks, growing the output buffer by 64 KiB
        // whenever it is full, then flushes that chunk's output into the buffer.
        for (int idx = 5; idx < encrawlen; idx += sz2)
        {
          outgoingCompressor.finishStream();

          // Chunks are at most 65530 bytes; e.g. a 100000-byte payload is fed as 65530 and then
          // 34470.
          sz2 = encrawlen - idx < 65530 ? encrawlen - idx : 65530;
          outgoingCompressor.setInput(buf2, idx, sz2);

          do
          {
            if (outgoingCompressBuf.length == sz)
            {
              byte[] newPayload = new byte[sz + 65536];
              System.arraycopy(outgoingCompressBuf, 0, newPayload, 0, sz);
              outgoingCompressBuf = newPayload;
            }

            sz += outgoingCompressor.decodeInto(outgoingCompressBuf, sz, outgoingCompressBuf.length - sz);
          }
          while (!outgoingCompressor.needsInput());

          sz += outgoingCompressor.flushOutput(outgoingCompressBuf, sz, outgoingCompressBuf.length - sz);
        }

        // outgoingCompressBuf holds the compressed body without the 5-byte header, which the
        // copies below add back.
        encrawlen = 5 + sz;
      }

      if (this.isOutboundAead())
      {
        // For AEAD the length field stays outside the alignment: the body is at least 16 bytes and
        // a block multiple, and the +4 keeps at least four padding bytes. E.g. encrawlen 30, block
        // 16: roundUp(34, 16) = 48, packetLen 4 + 48 + 16 = 68, padding 68 - 30 - 16 = 22.
        packetLen = 4 + StringUtil.roundUp(Math.max(encrawlen + 4, 16), outgoingBlockSize) + 16;
        int paddinglen = packetLen - encrawlen - 16;
        encraw = new byte[packetLen];
        // The length field counts everything after itself except the tag, 48 in the example above.
        StringUtil.putUInt((long) (packetLen - 4 - 16), encraw, 0, 4);
        encraw[4] = (byte) paddinglen;
        if (outgoingCompressor != null)
        {
          System.arraycopy(outgoingCompressBuf, 0, encraw, 5, encrawlen - 5);
        }
        else
        {
          msg.copyTo(5, encrawlen - 5, encraw, 5);
        }

        // Random padding fills the bytes just before the 16-byte tag.
        RandomBytes.fillRandom(encraw, packetLen - paddinglen - 16, paddinglen);

        try
        {
          // For cipher id 16 the length field is encrypted on its own by cryptPacketLength, with
          // sendIv as nonce, before the body is handled.
          if (outgoingCipher.getAlgorithmId() == 16)
          {
            cryptPacketLength(encraw, 0, sendIv, encraw, 0, false);
          }

          // For id 15 an encrypted length that is not a multiple of 16 is rejected before
          // encrypting.
          if (outgoingCipher.getAlgorithmId() == 15 && (packetLen - 4 - 16) % 16 != 0)
          {
            throw new ProviderException(1014, "Invalid packet.");
          }

          // lenbuf is copied after any length encryption, so for id 16 the tag covers the
          // encrypted length, and on the other path it is the associated data.
          byte[] lenbuf = new byte[4];
          System.arraycopy(encraw, 0, lenbuf, 0, 4);
          if (outgoingCipher.getAlgorithmId() == 16)
          {
            // chachaCrypt fills polyKey from keystream block 0 and returns the encrypted body; the
            // Poly1305 tag over length and body goes into the last 16 bytes.
            byte[] polyKey = new byte[32];
            byte[] encrypted = chachaCrypt(outgoingChachaKey, sendIv, encraw, 4, packetLen - 4 - 16, polyKey);
            System.arraycopy(encrypted, 0, encraw, 4, encrypted.length);
            byte[] tag = chachaTag(polyKey, lenbuf, encrypted);
            System.arraycopy(tag, 0, encraw, 4 + encrypted.length, 16);
          }
          else
          {
            // Other AEAD ciphers get the nonce, a tag size of 16 and the length bytes as
            // associated data; the result is copied back from offset 4.
            outgoingCipher.initAead(sendIv, 16, lenbuf, true);
            byte[] encrypted = outgoingCipher.encryptAead(encraw, 4, packetLen - 4 - 16, true);
            System.arraycopy(encrypted, 0, encraw, 4, encrypted.length);
          }
          // The nonce advances once per packet; decryptBuffered advances receiveIv the same way,
          // keeping both ends in step.
          incrementCounter(sendIv);
        }
        catch (Exception ex)
        {
          String msgx = "Packet encryption failed: " + ProviderException.describe(ex);
          throw new ProviderException(1014, msgx);
        }
      }
      else
      {
        if (outgoingEtm)
        {
          // With encrypt-then-MAC the 4 clear length bytes stay outside the alignment; the rest is
          // at least 12 bytes and a block multiple. E.g. encrawlen 30, block 16: roundUp(30, 16) =
          // 32, packetLen 36, padding 6.
          packetLen = StringUtil.roundUp(Math.max(encrawlen - 4 + 4, 12), outgoingBlockSize) + 4;
        }
        else
        {
          // Otherwise the whole packet, length included, is aligned and at least 16 bytes; e.g.
          // encrawlen 30 with block 8 gives roundUp(34, 8) = 40 and padding 10.
          packetLen = StringUtil.roundUp(Math.max(encrawlen + 4, 16), outgoingBlockSize);
        }

        int paddinglen = packetLen - encrawlen;
        // The MAC is appended right after packetLen in the same array.
        encraw = new byte[packetLen + outgoingMacLength];
        StringUtil.putUInt((long) (packetLen - 4), encraw, 0, 4);
        encraw[4] = (byte) paddinglen;
        if (outgoingCompressor != null)
        {
          System.arraycopy(outgoingCompressBuf, 0, encraw, 5, encrawlen - 5);
        }
        else
        {
          msg.copyTo(5, encrawlen - 5, encraw, 5);
        }

        RandomBytes.fillRandom(encraw, packetLen - paddinglen, paddinglen);
        // ETM encrypts everything after the length before the MAC is computed, so the MAC covers
        // ciphertext.
        if (outgoingCipher != null && outgoingEtm)
        {
          transformBlock(sendIv, encraw, 4, packetLen - 4, encraw, 4, false);
        }

        if (outgoingMac != null)
        {
          // HMAC input is the 4-byte sequence number followed by the packet as it stands:
          // plaintext in the default order, ciphertext after the length for ETM.
          outgoingMac.resetMac();
          byte[] seqbuf = StringUtil.intToBytes(outgoingSeq);
          outgoingMac.updateMac(seqbuf, false);
          outgoingMac.updateMacRange(encraw, 0, packetLen, true);
          System.arraycopy(outgoingMac.getMac(), 0, encraw, packetLen, outgoingMacLength);
        }
        else if (outgoingUmac != null)
        {
          // UMAC takes the packet bytes first and the sequence number as an 8-byte nonce.
          outgoingUmac.updateUmac(encraw, 0, packetLen);
          outgoingUmac.setUmacNonce(StringUtil.longToBytes((long) outgoingSeq));
          System.arraycopy(outgoingUmac.getUmac(), 0, encraw, packetLen, outgoingMacLength);
        }

        // Without ETM the whole packet, length included, is encrypted after the MAC, and the MAC
        // bytes themselves stay in clear.
        if (outgoingCipher != null && !outgoingEtm)
        {
          transformBlock(sendIv, encraw, 0, packetLen, encraw, 0, false);
        }
      }
    }
    catch (Exception ex)
    {
      // Any failure while building the packet closes the connection, releases the sender slot and
      // wakes waiters before rethrowing as 1014.
      String msgx = "Error encrypting packet: " + ProviderException.describe(ex);

      try
      {
        doConnect(false, false);
      }
      finally
      {
        synchronized (syncObject)
        {
          sendingPacket = false;
          HashtableUtil.notifyWaiters(syncObject);
        }
      }

      throw new ProviderException(ex, 1014, msgx);
    }

    synchronized (syncObject)
    {
      ProviderException deferred = null;
      try
      {
        if (nonblocking)
        {
          // A nonblocking write may leave unsent bytes in pendingOutput and throw 135; that case
          // still counts the packet as sent.
          writeNonBlocking(encraw, packetLen + outgoingMacLength);
        }
        else
        {
          writeRange(encraw, 0, packetLen + outgoingMacLength, 1);
        }
      }
      catch (Exception ex)
      {
        // Only 135, the would-block code from writeNonBlocking, is deferred; any other write
        // failure closes the connection and is rethrown as 1000.
        if (!(ex instanceof ProviderException) || ((ProviderException) ex).getErrorCode() != 135)
        {
          try
          {
            doConnect(false, false);
          }
          finally
          {
            sendingPacket = false;
          }

          String msgx = "Error sending packet: " + ProviderException.describe(ex);
          throw new ProviderException(ex, 1000, msgx);
        }
        deferred = (ProviderException) ex;
      }

      // The sequence number advances even for a deferred packet, because its remaining bytes are
      // already queued to go out in order.
      outgoingSeq++;
      sendingPacket = false;
      if (keyState == 4)
      {
        // Sent bytes count toward the rekey threshold only once keys are established; the
        // threshold check itself runs in fireDataEvent.
        bytesSinceKex += (long) packetLen;
      }

      if (deferred != null)
      {
        throw deferred;
      }

      HashtableUtil.notifyWaiters(syncObject);
    }
  }

  @Override
  void interruptInternal()
  {
    // Waits for any send or waitForMessage to finish before interrupting; when interrupting is
    // already set the wait is skipped, and waiters are woken afterwards.
    if (!isConnected())
    {
      return;
    }

    synchronized (syncObject)
    {
      if (!interrupting)
      {
        interrupting = true;
        while (sendingPacket || waitingForMessage)
        {
          waitRemaining();
        }
      }
      super.interruptInternal();
      interrupting = false;
      HashtableUtil.notifyWaiters(syncObject);
    }
  }

  // Waits for a message to become available in the message queue.
  protected BinaryPacketBuffer readPacket()
  {
    // Blocks on syncObject until fireDataEvent has queued a packet dispatchPacket did not handle,
    // then returns the oldest; throws 1001 if the link drops while the queue is empty.
    synchronized (syncObject)
    {
      // Check if message queue is empty.
      while (this.incomingPackets.size() == 0)
      {
        // Wait one cycle.
        waitRemaining();

        // Check if other end has disconnected.
        if (!isConnected())
        {
          String msg =
              "Encountered error while waiting for packet: " +
                  "remote end disconnected.";
          throw new ProviderException(1001, msg);
        }
      }
      try
      {
        // The finally removes the head only after it has been fetched, so the element returned is
        // the one removed.
        return (BinaryPacketBuffer) incomingPackets.elementAt(0);
      }
      finally
      {
        // Remove packet from incoming packet queue.
        incomingPackets.removeElementAt(0);
      }
    }
  }

  // Sends a disconnect command to the SSH server.
  protected void sendDisconnect(int reason, String description)
  {
    logMessage("Disconnecting: [" + reason + "] " +
        description);

    // Format disconnect message.
    BinaryPacketBuffer msg = newPacket((byte) 1);
    // Disconnect payload: reason code, description and an empty language tag; sendPacket makes
    // this wait for key exchange.
    msg.writeInt(reason);
    msg.writeString(description);
    msg.writeString("");

    // Send disconnect request
    sendPacket(msg);
  }

  // Sends a disconnect request to the SSH server and immediately after
  // terminates the transport connection.
  protected void disconnect(int reasonCode, String description)
  {
    // doConnect(false, false) is the call this class uses to close the connection.
    sendDisconnect(reasonCode, description);
    doConnect(false, false);
  }

  // Verifies the signature of a byte array according to an
  // SSH public key and the selected public key algorithm.
  protected boolean verifySignature(CertificateEntry cert, String publicKeyAlgorithm,
      byte[] signatureBlob, byte[] data)
  {
    // Without expectRawSignature the blob holds an algorithm name and then the signature bytes; a
    // non-empty expected algorithm must equal that name or 1010 is thrown.
    BinaryPacketBuffer msg = new BinaryPacketBuffer(signatureBlob);
    byte[] sigtest;

    if (expectRawSignature)
    {
      sigtest = signatureBlob;
    }
    else
    {
      // Extract algorithm and signature from signature blob.
      String algorithm = msg.readString();

      if (publicKeyAlgorithm.length() > 0
          && !publicKeyAlgorithm.equals(algorithm))
      {
        String msgx =
            "Cannot verify signature: found public key algorithm \"" +
                algorithm + "\" while parsing signature blob; " +
                "expected \"" + publicKeyAlgorithm + "\".";
        throw new ProviderException(1010, msgx);
      }

      sigtest = msg.readBytes();
    }

    // Initialize hash algorithm.
    String hashName = "SHA1";

    // Hash choice: SHA1 by default, SHA256 or SHA512 for rsa-sha2-256 or rsa-sha2-512, and for key
    // algorithm 3 the curve decides: 0 SHA256, 1 SHA384, 2 SHA512.
    if (publicKeyAlgorithm.equals("rsa-sha2-256"))
      hashName = "SHA256";
    else if (publicKeyAlgorithm.equals("rsa-sha2-512"))
      hashName = "SHA512";

    if (cert.getKeyAlgorithm() == 3)
    {
      EcKeyParams curve = (EcKeyParams) CertUtil.extractEcKey(cert);

      if (curve.curve == 0)
        hashName = "SHA256";
      else if (curve.curve == 1)
        hashName = "SHA384";
      else if (curve.curve == 2)
        hashName = "SHA512";

      // unpack r and s
      BinaryPacketBuffer sigmsg = new BinaryPacketBuffer(sigtest);
      // EC signatures arrive as two length-prefixed integers; each is padded by padToLength to the
      // curve component length and the two are concatenated for CryptoOperations.verify.
      ByteBuilder decoded = new ByteBuilder();
      decoded.write(EcKeyParams.padToLength(sigmsg.readBytes(), curve.getComponentLength()));
      decoded.write(EcKeyParams.padToLength(sigmsg.readBytes(), curve.getComponentLength()));
      sigtest = decoded.toByteArray();
    }

    return CryptoOperations.verify(cert, sigtest, data, hashName);
  }

  private static byte[] toUnsignedBytes(BigInteger value)
  {
    // BigInteger.toByteArray is two's complement, so a positive value with its top bit set gets a
    // leading zero byte: 255 gives {0x00, 0xFF} and becomes {0xFF}. Zero becomes an empty array
    // and null stays null.
    if (value == null)
      return null;

    byte[] bytes = value.toByteArray();

    // Strip leading zero byte that BigInteger adds
    // in order to keep the value positive.
    if (bytes[0] == 0)
      bytes = StringUtil.subArray(bytes, 1, bytes.length - 1);

    return bytes;
  }

  public static Object extractKeyObject(CertificateEntry cert, boolean publicOnly)
  {
    // Key algorithm 1 is read through the RSA interfaces, 3 through EC, 4 through EdDSA and any
    // other value as DSA. Unless publicOnly is set, a private key that is absent or cannot be read
    // returns null.
    if (cert.getKeyAlgorithm() == 1)
    {
      RSAPrivateKey privateKey = null;
      if (!publicOnly)
      {
        try
        {
          privateKey = (RSAPrivateKey) cert.getPrivateKey();
        }
        catch (Exception ex) // Ignore errors, key missing or not
        {
        }
        if (privateKey == null)
          return null;
      }
      RSAPublicKey publicKey = (RSAPublicKey) cert.getPublicKey();
      if (privateKey == null && publicKey == null)
        return null;
      RsaKeyData rsaKey = new RsaKeyData();
      if (publicKey != null)
      {
        rsaKey.modulus = toUnsignedBytes(publicKey.getModulus());
        rsaKey.publicExponent = toUnsignedBytes(publicKey.getPublicExponent());
      }
      if (privateKey != null)
      {
        // Private-key fields override the modulus taken from the public key, and a CRT key also
        // supplies the public exponent and CRT parts.
        rsaKey.modulus = toUnsignedBytes(privateKey.getModulus());
        rsaKey.privateExponent = toUnsignedBytes(privateKey.getPrivateExponent());
        if (privateKey instanceof RSAPrivateCrtKey)
        {
          RSAPrivateCrtKey crtKey = (RSAPrivateCrtKey) privateKey;

          rsaKey.publicExponent = toUnsignedBytes(crtKey.getPublicExponent());
          rsaKey.primeP = toUnsignedBytes(crtKey.getPrimeP());
          rsaKey.primeQ = toUnsignedBytes(crtKey.getPrimeQ());
          rsaKey.primeExponentP = toUnsignedBytes(crtKey.getPrimeExponentP());
          rsaKey.primeExponentQ = toUnsignedBytes(crtKey.getPrimeExponentQ());
          rsaKey.crtCoefficient = toUnsignedBytes(crtKey.getCrtCoefficient());
        }
      }
      return rsaKey;
    }
    else if (cert.getKeyAlgorithm() == 3)
    {
      ECPrivateKey privateKey = null;
      if (!publicOnly)
      {
        try
        {
          privateKey = (ECPrivateKey) cert.getPrivateKey();
        }
        catch (Exception ex) // Ignore errors, key missing or not
        {
        }
        if (privateKey == null)
          return null;
      }
      ECPublicKey publicKey = (ECPublicKey) cert.getPublicKey();
      if (privateKey == null && publicKey == null)
        return null;

      return CertUtil.buildEcKeyStructure(privateKey, publicKey);
    }
    else if (cert.getKeyAlgorithm() == 4)
    {
      EdDsaPrivateKey privateKey = null;
      if (!publicOnly)
      {
        try
        {
          privateKey = (EdDsaPrivateKey) cert.getPrivateKey();
        }
        catch (Exception ex) // Ignore errors, key missing or not
        {
        }
        if (privateKey == null)
          return null;
      }
      EdDsaPublicKey publicKey = (EdDsaPublicKey) cert.getPublicKey();
      if (privateKey == null && publicKey == null)
        return null;

      return CertUtil.buildEdKeyStructure(privateKey, publicKey);
    }
    else
    {
      DSAPrivateKey privateKey = null;
      if (!publicOnly)
      {
        try
        {
          privateKey = (DSAPrivateKey) cert.getPrivateKey();
        }
        catch (Exception ex) // Ignore errors, key missing or not
        {
        }
        if (privateKey == null)
          return null;
      }
      DSAPublicKey publicKey = (DSAPublicKey) cert.getPublicKey();
      if (privateKey == null && publicKey == null)
        return null;
      DsaKeyData dsaKey = new DsaKeyData();
      DSAParams params = null;
      if (publicKey != null)
      {
        dsaKey.y = toUnsignedBytes(publicKey.getY());
        params = publicKey.getParams();
      }
      if (privateKey != null)
      {
        dsaKey.x = toUnsignedBytes(privateKey.getX());
        // DSA domain parameters come from the public key when it exists, else from the private
        // key.
        if (publicKey == null)
          params = privateKey.getParams();
      }
      if (params != null)
      {
        dsaKey.p = toUnsignedBytes(params.getP());
        dsaKey.g = toUnsignedBytes(params.getG());
        dsaKey.q = toUnsignedBytes(params.getQ());
      }
      return dsaKey;
    }
  }

  // Signs a byte array according to an SSH certificate and a public key
  // algorithm.  The signed data is written into the packet buffer.
  protected void signData(BinaryPacketBuffer signer, byte[] data, String algorithm)
  {
    // Maps certificate names to plain ones and picks the hash: rsa-sha2-256 variants SHA256,
    // rsa-sha2-512 variants SHA512, otherwise SHA1 unless the key's curve overrides it. The output
    // is a 4-byte total length, the algorithm name and the signature blob.
    try
    {
      // Initialize hash algorithm.
      String hashName = "SHA1";

      if (algorithm.equals("ssh-rsa-cert-v01@openssh.com"))
        algorithm = "ssh-rsa";
      else if (algorithm.equals("rsa-sha2-256-cert-v01@openssh.com")
          || algorithm.equals("rsa-sha2-256"))
      {
        hashName = "SHA256";
        algorithm = "rsa-sha2-256";
      }
      else if (algorithm.equals("rsa-sha2-512-cert-v01@openssh.com")
          || algorithm.equals("rsa-sha2-512"))
      {
        hashName = "SHA512";
        algorithm = "rsa-sha2-512";
      }

      // Determine identification algorithm.
      String cert = "";
      // The name written depends on hostKey's type: RSA and DSA keys use the normalised argument
      // (ssh-rsa or ssh-dss when it is empty), EC and Edwards keys use the name for their curve.
      if (hostKey.getKeyAlgorithm() == 1)
      {
        if (!StringUtil.isNullOrEmpty(algorithm))
          cert = algorithm;
        else
          cert = "ssh-rsa";
      }
      else if (hostKey.getKeyAlgorithm() == 3 || hostKey.getKeyAlgorithm() == 4)
      {
        EcKeyParams curve;
        if (hostKey.getKeyAlgorithm() == 3)
          curve = (EcKeyParams) CertUtil.extractEcKey(hostKey);
        else
          curve = (EcKeyParams) CertUtil.extractEdKey(hostKey);

        if (curve.curve == 0)
        {
          cert = "ecdsa-sha2-nistp256";
          hashName = "SHA256";
        }
        else if (curve.curve == 1)
        {
          cert = "ecdsa-sha2-nistp384";
          hashName = "SHA384";
        }
        else if (curve.curve == 2)
        {
          cert = "ecdsa-sha2-nistp521";
          hashName = "SHA512";
        }
        else if (curve.curve == 3)
        {
          cert = "ssh-ed25519";
        }
        else if (curve.curve == 4)
        {
          cert = "ssh-ed448";
        }
      }
      else
      {
        if (!StringUtil.isNullOrEmpty(algorithm))
          cert = algorithm;
        else
          cert = "ssh-dss";
      }

      byte[] signature = CryptoOperations.sign(hostKey, data, hashName);

      // The raw EC signature is split into equal halves r and s; each half becomes an unsigned
      // BigInteger so toByteArray adds a sign byte where needed, e.g. a 64-byte signature gives
      // two 32-byte halves.
      if (hostKey.getKeyAlgorithm() == 3)
      {
        // Repackage r and s as two mpints.
        BinaryPacketBuffer packed = new BinaryPacketBuffer();
        int half = signature.length / 2;
        packed.writeBlob(new BigInteger(1, StringUtil.subArray(signature, 0, half)).toByteArray());
        packed.writeBlob(new BigInteger(1, StringUtil.subArray(signature, half, half)).toByteArray());
        signature = packed.toByteArray();
      }

      // The 8 covers the 4-byte length prefixes of the name and of the signature.
      signer.writeInt(cert.length() + signature.length + 8);
      signer.writeString(cert);
      signer.writeBlob(signature);
    }
    catch (Exception ex)
    {
      // Any failure, including a null hostKey, surfaces as 1013.
      String msg = "Cannot sign data: " + ProviderException.describe(ex);
      throw new ProviderException(1013, msg);
    }
  }

  // Sends data on a channel to the remote host.
  protected void sendChannelData(SshChannel channel, byte[] data, int offset, int length)
  {
    // Format channel data message.
    BinaryPacketBuffer msg = newPacket((byte) 94);
    // Writes the recipient id and a length-prefixed slice without checking the remote window;
    // callers size the chunk first. The window is reduced and the idle deadline pushed forward
    // after sending.
    msg.writeInt(channel.getRemoteId());
    msg.writeLengthPrefixed(data, offset, length);

    // Send message.
    sendPacket(msg);

    // Update remote window size.
    channel.consumeRemoteWindow(length);

    // Update idle deadline.
    if (channel.getIdleTimeout() > 0)
      channel.setIdleDeadline(
          System.currentTimeMillis() +
              channel.getIdleTimeout() * timeoutMillis);
  }

  // Sends data on a channel, waiting while the remote window is 0.
  protected void sendChannelDataWindowed(SshChannel channel, byte[] data, int offset, int length)
  {
    // Sends in chunks sized by computeChunkSize from the remaining length and maxPacketSize; while
    // the peer's window is 0 it waits for a window adjust, failing with 1001 if the link drops or
    // the channel closes.
    int sent = 0;

    while (sent < length)
    {
      // Wait while window size is 0.
      while (channel.getRemoteWindow() == 0L)
      {
        // Wait one cycle.
        this.waitRemaining();

        // Check if other end has disconnected or channel is closed.
        if (!isConnected()
            || channel.isClosed())
        {
          String msgx =
              "Cannot send channel data: " +
                  "remote end disconnected before adjusting window.";
          throw new ProviderException(1001, msgx);
        }
      }

      synchronized (syncObject)
      {
        // Determine amount of data to send.
        int size = channel.computeChunkSize(length - sent, maxPacketSize);

        // Send channel data.
        sendChannelData(channel, data, offset + sent, size);
        sent += size;
      }
    }
  }

  protected void sendAllChannelData(SshChannel channel, byte[] data)
  {
    this.sendChannelDataWindowed(channel, data, 0, data.length);
  }

  // Sends data on a channel without blocking; throws error 135 when the
  // data cannot be sent now.
  protected void sendChannelDataNonBlocking(SshChannel channel, byte[] data, int offset, int length)
  {
    // Resets the sent counter, which tells the caller how much was accepted even when a
    // would-block error is thrown.
    channel.setSentCount(0);

    if (!channel.isWritable())
    {
      String msgx = "The channel is blocked. Please try to send later.";
      throw new ProviderException(135, msgx);
    }

    while (channel.getSentCount() < length)
    {
      if (!isKeyExchangeDone())
      {
        // Block flags: 2 waits for key exchange, 1 means a zero remote window, 4 means the socket
        // write would block; resetChannelFlags and adjustWindow clear them.
        channel.setBlockFlags(channel.getBlockFlags() | 2);
        String msgx = "The channel key-reexchange is started. Please try to send later.";
        throw new ProviderException(135, msgx);
      }

      if (channel.getRemoteWindow() == 0L)
      {
        channel.setBlockFlags(channel.getBlockFlags() | 1);
        String msgx = "The channel's remote window is 0. Please try to send later.";
        throw new ProviderException(135, msgx);
      }

      int size = channel.computeChunkSize(length
              - channel.getSentCount(),
          maxPacketSize);

      BinaryPacketBuffer msg = newPacket((byte) 94);
      msg.writeInt(channel.getRemoteId());
      msg.writeLengthPrefixed(data, offset + channel.getSentCount(), size);

      try
      {
        sendPacketFull(msg, false, true);
      }
      catch (ProviderException ex)
      {
        // A 135 means this packet's bytes were queued in pendingOutput, so the chunk counts as
        // sent before 135 is rethrown; 1133 (keys not ready) and 1130 (earlier output could not be
        // flushed) mean nothing was sent and are turned into 135.
        if (ex.getErrorCode() == 135)
        {
          channel.consumeRemoteWindow(size);
          channel.setSentCount(channel.getSentCount() + size);
          channel.setBlockFlags(channel.getBlockFlags() | 4);
        }
        else if (ex.getErrorCode() == 1133)
        {
          channel.setBlockFlags(channel.getBlockFlags() | 2);
          throw new ProviderException(135, "Operation would block");
        }
        else if (ex.getErrorCode() == 1130)
        {
          channel.setBlockFlags(channel.getBlockFlags() | 4);
          throw new ProviderException(135, "Operation would block.");
        }
        throw ex;
      }

      channel.consumeRemoteWindow(size);
      channel.setSentCount(channel.getSentCount() + size);
    }
  }

  // Writes data without blocking; keeps the unsent rest for later.
  protected void writeNonBlocking(byte[] data, int length)
  {
    try
    {
      // On a would-block error every channel gets flag 4 and the unwritten part, from offset
      // getBytesAvailable() on, is kept in pendingOutput for flushOutput; the error is rethrown in
      // every case.
      sendBytes(data, 0, length);
    }
    catch (ProviderException ex)
    {
      if (ex.getErrorCode() == 135)
      {
        Enumerator iter = HashtableUtil.keys(channels);

        // Block all channels.
        while (iter.fetchNextItem())
        {
          SshChannel channel = (SshChannel)
              HashtableUtil.get(channels, iter.getValue());

          channel.setBlockFlags(channel.getBlockFlags() | 4);
        }

        pendingOutput.setRange(data, getBytesAvailable(),
            length - getBytesAvailable());
      }

      throw ex;
    }
  }

  // Waits for a reply of one of the given message types.  Other
  // messages are processed while waiting.
  protected BinaryPacketBuffer waitForMessage(byte[] messageTypes)
  {
    // Reads queued packets until one has a type in messageTypes, passing the others through
    // dispatchPacket first; an empty array accepts the first packet. The flag is cleared and
    // waiters woken even when an error ends the loop.
    BinaryPacketBuffer reply = null;

    waitingForMessage = true;
    synchronized (syncObject)
    {
      try
      {
        // Read forward until reply of requested type is found.
        while (waitingForMessage)
        {
          reply = readPacket();

          if (reply != null)
          {
            // Check reply type.
            for (int i = 0; i < messageTypes.length
                && waitingForMessage; i++)
            {
              // The check stops at the first matching type; e.g. with types {91, 92} a type 93
              // packet leaves the flag set and is dispatched, while a 92 ends the wait.
              waitingForMessage =
                  getPacketType(reply) != messageTypes[i];
            }

            if (messageTypes.length == 0)
              waitingForMessage = false;

            // Process message first if it doesn't
            // match the one expected.
            if (waitingForMessage)
              dispatchPacket(reply);
          }
        }
      }
      finally
      {
        waitingForMessage = false;
        HashtableUtil.notifyWaiters(syncObject);
      }
    }

    return reply;
  }

  // Waits for a reply of the given type.
  protected BinaryPacketBuffer waitForMessageType(byte messageType)
  {
    return waitForMessage(new byte[]{messageType});
  }

  // Sends a message to the remote host and waits for a reply of the given
  // type.  The received message is returned to the caller.
  protected BinaryPacketBuffer sendAndWaitType(BinaryPacketBuffer msg, byte responseType)
  {
    return sendAndWaitFor(msg, new byte[]{responseType});
  }

  // Sends a message to the remote host and waits for a reply of one of
  // the given types.  The received message is returned to the caller.
  protected BinaryPacketBuffer sendAndWaitFor(BinaryPacketBuffer msg, byte[] responseTypes)
  {
    BinaryPacketBuffer reply;

    synchronized (syncObject)
    {
      sendPacket(msg);
      reply = waitForMessage(responseTypes);
    }

    return reply;
  }

  // Resets the connection state, exchanges versions and
  // initiates key exchange.
  protected void resetConnection()
  {
    channelsReady = false;

    if (CryptoConfigBase.fipsCompliantApi)
      logMessage("Using FIPS compliant API (BCFIPS provider).");

    // Sequence numbers restart at 0 for the new connection, and the cipher, MAC and compression
    // fields are cleared so the first packets go out in clear.
    outgoingSeq = 0;
    incomingSeq = 0;
    outgoingCipher = null;
    incomingCipher = null;
    outgoingPolyKey = null;
    incomingPolyKey = null;
    outgoingMac = null;
    incomingMac = null;
    incomingUmac = null;
    incomingEtm = false;
    outgoingEtm = false;
    outgoingMacLength = 0;
    incomingMacLength = 0;
    macIndex = 0;
    outgoingCompressBuf = EMPTY_BYTES;
    incomingInflateBuf = EMPTY_BYTES;
    incomingMac2 = EMPTY_BYTES;
    outgoingCompressor = null;
    incomingInflater = null;
    outgoingCompressStarted = false;
    incomingZlibChecked = false;

    // Reset read state.
    readState = 0;
    packetLength = 0;
    inputCount = 0;
    decryptedCount = 0;

    // Reset cipher block sizes.
    outgoingBlockSize = 8;
    // Like the outgoing size on the line above, 8 is the alignment used while no cipher is active.
    incomingBlockSize = 8;

    // Reset DH parameters.
    dhPrime = null;
    dhGenerator = null;
    dhPrivateValue = null;
    dhInitValue = null;
    dhReplyValue = null;
    sharedSecret = null;

    // Allocate message digest.
    kexDigest = new CryptoFacade();

    // With sessionId cleared, the next computeExchangeHash stores a new session id.
    exchangeHash = null;
    sessionId = null;
    localIdentification = "";
    remoteIdentification = "";
    localKexInit = null;
    remoteKexInit = null;
    hostKeyData = null;

    nextChannelId = 0;
    channels.clear();
    incomingPackets.clear();

    kexCount = 0;
    remoteSigAlgs = "";
    extInfoClient = false;

    // Line mode must be on before exchangeVersions reads the peer's identification line.
    resetTransportState();

    exchangeVersions();

    // Initiate key exchange.
    performKeyExchange();
  }

  // Exchange version strings with the SSH server.
  protected void exchangeVersions()
  {
    // Send client identification string.
    setLocalVersion(sshVersion);
    // Sends our version, then reads lines until one starts with SSH-, joining earlier lines with
    // CRLF as a banner; reading also stops once banner plus line reach 65536 characters.
    logMessage("Sending local version: \"" + sshVersion +
        "\".");
    sendLine(sshVersion);

    String identification;
    String banner = "";
    String ver;
    while (true)
    {
      identification = readResponse(1024);
      // setRemoteVersion receives the banner lines plus the version line, while the pattern check
      // below uses only the last line; trimToSshId later cuts text before SSH-.
      ver = banner + identification;
      if (identification.startsWith("SSH-") || ver.length() >= 65536)
        break;

      banner = ver + "\r\n";
    }

    // Verify SSH version string format.
    if (!matchesAnyPattern(identification,
        sshVersionPattern))
    {
      String msgx =
          "Unrecognized remote SSH version string format: " +
              identification;
      ProviderException ex =
          new ProviderException(1002, msgx);

      // With failOnBadVersion off a mismatch is only reported and the handshake continues.
      if (failOnBadVersion)
        throw ex;

      reportError(ex);
    }

    // Accept server identification string.
    logMessage(
        "Read remote version string: \"" + identification + "\".");
    setRemoteVersion(ver);

    // Put the transport in binary mode.
    setSingleLineMode(false);

    // Reset buffers, because the text mode reads have buffered data.
    setSendBytes(EMPTY_BYTES);
  }

  // Sends a kex init message to the SSH server.
  protected void sendKexInit()
  {
    logMessage("Preparing algorithm negotiation.");

    // In client mode with extInfoAllowed, ext-info-c is appended to our kex list.
    String kl = buildKexList() + (isClientMode() && extInfoAllowed ? ",ext-info-c" : "");

    // The strict-kex marker goes out only in the first exchange and not in mode 0; its c or s
    // suffix follows client or server mode.
    if (kexCount == 0 && strictKeyExchangeMode != 0)
      kl = kl + (isClientMode() ? ",kex-strict-c-v00@openssh.com" : ",kex-strict-s-v00@openssh.com");

    String hkl = getHostKeyAlgorithms();
    String el = getEncryptionAlgorithms();
    String ml = getMacAlgorithms();

    // Format kexinit message.
    BinaryPacketBuffer msg = newPacket((byte) 20);

    // Sixteen cookie bytes are reserved, then the name-lists follow in KEXINIT order, with the
    // same lists for both directions.
    msg.reserve(16); // Cookie.
    msg.writeString(kl); // Key exchange algorithms
    msg.writeString(hkl); // Host key algorithms
    msg.writeString(el); // Encryption algorithms client to server.
    msg.writeString(el); // Encryption algorithms server to client.
    msg.writeString(ml); // MAC algorithms client to server.
    msg.writeString(ml); // MAC algorithms server to client.
    msg.writeString(StringUtil.join(compressionAlgorithms, ",")); // Compression algorithms client to server.
    msg.writeString(StringUtil.join(compressionAlgorithms, ",")); // Compression algorithms server to client.
    msg.writeString(""); // Language client to server.
    msg.writeString(""); // Language server to client.
    // No guessed kex packet follows from our side.
    msg.writeBoolean(false); // First kex packet follows.
    msg.writeBlob(EMPTY_BYTES); // Reserved.

    // Save key exchange payload for later use.
    setLocalKexPayload(msg.getBytesFrom(5));

    // Begin of key exchange.
    keyState = 0;

    logMessage("Sending local enabled algorithm list.");

    logAlgorithms(true, StringUtil.splitList(kl, ",", true),
        StringUtil.splitList(hkl, ",", true), StringUtil.splitList(el, ",", true),
        StringUtil.splitList(ml, ",", true), compressionAlgorithms);

    // Sent forced because keyState is not 4 during key exchange; keyState was set to 0 just
    // before, and the payload saved from offset 5, starting at the message type, feeds
    // computeExchangeHash.
    sendPacketForced(msg, true);
  }

  /**
   * Called by initDhGroup and setDhPrivateValue with the public value g^x mod p.
   */
  public abstract void sendDhPublicValue(BigInteger value);

  public abstract void setLocalVersion(String value);

  public abstract void setRemoteVersion(String value);

  public abstract void setLocalKexPayload(byte[] value);

  public abstract void setRemoteKexPayload(byte[] value);

  /**
   * Called at the start of computeExchangeHash, before any field is read.
   */
  public abstract void prepareExchangeHash();

  // Sets the host key blob.
  public void setHostKeyData(byte[] publicKey)
  {
    hostKeyData = publicKey;
  }

  public BigInteger getDhInitValue()
  {
    return dhInitValue;
  }

  public BigInteger getDhReplyValue()
  {
    return dhReplyValue;
  }

  public void setDhPrivateHex(String number)
  {
    // Parses the hex, then computes and sends the public value, so dhGenerator and dhPrime must
    // already be set.
    setDhPrivateValue(new BigInteger(number, 16));
  }

  public String getDhPrivateHex()
  {
    // Empty string while no private value exists.
    return (dhPrivateValue != null ? dhPrivateValue.toString(16) : "");
  }

  // Selects the Diffie-Hellman group and generates the private and public values.
  public void initDhGroup()
  {
    // Fixed-group names set a hard-coded prime, generator 2, group size and hash; group-exchange
    // names choose from KexAlgorithms.DH_GROUP_PRIMES by dhGroupBits. For a name matching no
    // branch, groupBits stays 0 and the existing dhPrime and dhGenerator are used.
    int groupBits = 0;
    try
    {
      // Determine DH group prime, generator and hash algorithm.
      if (kexAlgorithm.equals(KexAlgorithms.KEX_DH_GROUP1_SHA1))
      {
        // Hard-coded prime for this method, with a 1024-bit group and SHA1.
        dhPrime = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF",
            16);
        dhGenerator = new BigInteger("2", 10);
        groupBits = 1024;
        kexDigest.initDigest("SHA1");
      }
      else if (kexAlgorithm.equals(KexAlgorithms.KEX_DH_GROUP14_SHA1)
          || kexAlgorithm.equals(KexAlgorithms.KEX_GSS_GROUP14_SHA1))
      {
        // The same prime is used here for both group14 SHA1 names and, below, for the SHA256 ones.
        dhPrime = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF",
            16);
        dhGenerator = new BigInteger("2", 10);
        groupBits = 2048;
        kexDigest.initDigest("SHA1");
      }
      else if (kexAlgorithm.equals(KexAlgorithms.KEX_DH_GROUP14_SHA256)
          || kexAlgorithm.equals(KexAlgorithms.KEX_GSS_GROUP14_SHA256))
      {
        dhPrime = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF",
            16);
        dhGenerator = new BigInteger("2", 10);
        groupBits = 2048;
        kexDigest.initDigest("SHA256");
      }
      else if (kexAlgorithm.equals(KexAlgorithms.KEX_DH_GROUP16_SHA512)
          || kexAlgorithm.equals(KexAlgorithms.KEX_GSS_GROUP16_SHA512))
      {
        dhPrime = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A92108011A723C12A787E6D788719A10BDBA5B2699C327186AF4E23C1A946834B6150BDA2583E9CA2AD44CE8DBBBC2DB04DE8EF92E8EFC141FBECAA6287C59474E6BC05D99B2964FA090C3A2233BA186515BE7ED1F612970CEE2D7AFB81BDD762170481CD0069127D5B05AA993B4EA988D8FDDC186FFB7DC90A6C08F4DF435C934063199FFFFFFFFFFFFFFFF",
            16);
        dhGenerator = new BigInteger("2", 10);
        groupBits = 4096;
        kexDigest.initDigest("SHA512");
      }
      else if (kexAlgorithm.equals(KexAlgorithms.KEX_DH_GROUP18_SHA512))
      {
        dhPrime = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A92108011A723C12A787E6D788719A10BDBA5B2699C327186AF4E23C1A946834B6150BDA2583E9CA2AD44CE8DBBBC2DB04DE8EF92E8EFC141FBECAA6287C59474E6BC05D99B2964FA090C3A2233BA186515BE7ED1F612970CEE2D7AFB81BDD762170481CD0069127D5B05AA993B4EA988D8FDDC186FFB7DC90A6C08F4DF435C93402849236C3FAB4D27C7026C1D4DCB2602646DEC9751E763DBA37BDF8FF9406AD9E530EE5DB382F413001AEB06A53ED9027D831179727B0865A8918DA3EDBEBCF9B14ED44CE6CBACED4BB1BDB7F1447E6CC254B332051512BD7AF426FB8F401378CD2BF5983CA01C64B92ECF032EA15D1721D03F482D7CE6E74FEF6D55E702F46980C82B5A84031900B1C9E59E7C97FBEC7E8F323A97A7E36CC88BE0F1D45B7FF585AC54BD407B22B4154AACC8F6D7EBF48E1D814CC5ED20F8037E0A79715EEF29BE32806A1D58BB7C5DA76F550AA3D8A1FBFF0EB19CCB1A313D55CDA56C9EC2EF29632387FE8D76E3C0468043E8F663F4860EE12BF2D5B0B7474D6E694F91E6DBE115974A3926F12FEE5E438777CB6A932DF8CD8BEC4D073B931BA3BC832B68D9DD300741FA7BF8AFC47ED2576F6936BA424663AAB639C5AE4F5683423B4742BF1C978238F16CBE39D652DE3FDB8BEFC848AD922222E04A4037C0713EB57A81A23F0C73473FC646CEA306B4BCBC8862F8385DDFA9D4B7FA2C087E879683303ED5BDD3A062B3CF5B3A278A66D2A13F83F44F82DDF310EE074AB6A364597E899A0255DC164F31CC50846851DF9AB48195DED7EA1B1D510BD7EE74D73FAF36BC31ECFA268359046F4EB879F924009438B481C6CD7889A002ED5EE382BC9190DA6FC026E479558E4475677E9AA9E3050E2765694DFC81F56E880B96E7160C980DD98EDD3DFFFFFFFFFFFFFFFFF",
            16);
        dhGenerator = new BigInteger("2", 10);
        groupBits = 8192;
        kexDigest.initDigest("SHA512");
      }
      else if (kexAlgorithm.equals(KexAlgorithms.KEX_DH_GEX_SHA1)
          || kexAlgorithm.equals(KexAlgorithms.KEX_DH_GEX_SHA256)
          || kexAlgorithm.equals(KexAlgorithms.KEX_GSS_GEX_SHA1))
      {
        // Picks the first DH_GROUP_SIZES entry at least dhGroupBits; if none is large enough, a
        // request below 1024 takes the first entry and anything else the last.
        int sel = -1;

        // Pick the first known group at least as large as requested.
        for (int i = 0; i < KexAlgorithms.DH_GROUP_SIZES.length; i++)
        {
          if (KexAlgorithms.DH_GROUP_SIZES[i] >= dhGroupBits)
          {
            sel = i;
            break;
          }
        }

        // Otherwise use the smallest or the largest group.
        if (sel < 0)
        {
          if (dhGroupBits < 1024)
            sel = 0;
          else
            sel = KexAlgorithms.DH_GROUP_SIZES.length - 1;
        }

        // Store prime.
        dhPrime = new BigInteger(KexAlgorithms.DH_GROUP_PRIMES[sel], 16);

        // Set generator to 2.
        dhGenerator = new BigInteger("2", 10);
        // The prime's actual bit length, not the requested size, sizes the private exponent.
        groupBits = dhPrime.bitLength();

        try
        {
          // Initialize hash algorithm.
          if (kexAlgorithm.equals(KexAlgorithms.KEX_DH_GEX_SHA256))
            kexDigest.initDigest("SHA256");
          else
            kexDigest.initDigest("SHA1");
        }
        catch (ProtocolException ex)
        {
          // A ProtocolException from initDigest becomes 1034 here; other ProtocolExceptions in
          // this method become 1006.
          String msg =
              "Cannot set diffie-hellman group: " +
                  ProviderException.describe(ex);
          throw new ProviderException(1034, msg);
        }
      }

      // Generate private and public values.
      BigInteger[] ret = CryptoFacade.generateDhKeyPair(dhGenerator, dhPrime,
          groupBits);

      // Store private value.
      dhPrivateValue = ret[0];

      // Send DH public value.
      sendDhPublicValue(ret[1]);
    }
    catch (ProtocolException ex)
    {
      String msg = "Cannot generate X: " +
          ProviderException.describe(ex);
      throw new ProviderException(1006, msg);
    }
  }

  /**
   * Replaces the random private value and sends g^value mod p at once.
   */
  public void setDhPrivateValue(BigInteger value)
  {
    // Set the private value
    dhPrivateValue = value;

    // Generate and send the public value
    sendDhPublicValue(dhGenerator.modPow(dhPrivateValue, dhPrime));
  }

  protected void readKexInit(BinaryPacketBuffer msg)
  {
    // Saves the raw payload for the exchange hash, then reads the eight algorithm lists and
    // negotiates each through negotiateAlgorithm, which throws 1003 when nothing is shared.
    logMessage("Reading remote enabled algorithm list.");

    // Save kex init payload for later.
    setRemoteKexPayload(msg.toByteArray());

    // Skip random cookie.
    msg.skip(16);

    // Read remote kex choices.
    String[] kex = StringUtil.split(msg.readString(), ",");
    String[] hostKeys = StringUtil.split(msg.readString(), ",");
    String[] encryptionClientServer = StringUtil.split(msg.readString(), ",");
    String[] encryptionServerClient = StringUtil.split(msg.readString(), ",");
    String[] macClientServer = StringUtil.split(msg.readString(), ",");
    String[] macServerClient = StringUtil.split(msg.readString(), ",");
    String[] compressionClientServer = StringUtil.split(msg.readString(), ",");
    String[] compressionServerClient = StringUtil.split(msg.readString(), ",");

    logAlgorithms(false, kex, hostKeys, encryptionClientServer,
        macClientServer, compressionClientServer);

    // ext-info-c in the peer's list marks a client that accepts EXT_INFO.
    extInfoClient = StringUtil.contains(kex, "ext-info-c");

    // Our lists go in as the client argument; chooseAlgorithm decides whose order wins.
    kexAlgorithm = negotiateAlgorithm(
        StringUtil.split(buildKexList(), ","), kex, "key exchange");

    // Determine host key algorithms supported by both sides.
    hostKeyAlgorithm = negotiateAlgorithm(
        getHostKeyAlgorithmList(), hostKeys, "server host key");

    // Determine encryption algorithms supported by both sides.
    clientCipher = negotiateAlgorithm(
        getEncryptionAlgorithmList(),
        encryptionClientServer, "client encryption");
    serverCipher = negotiateAlgorithm(
        getEncryptionAlgorithmList(),
        encryptionServerClient, "server encryption");

    // Determine MAC algorithms supported by both sides.
    if (this.isAeadCipher(clientCipher))
      clientMac = "none";
    else
      clientMac = negotiateAlgorithm(
          getMacAlgorithmList(),
          macClientServer, "client MAC");

    // AEAD ciphers carry their own tag, so for them the MAC is set to none in that direction
    // without negotiation.
    if (this.isAeadCipher(serverCipher))
      serverMac = "none";
    else
      serverMac = negotiateAlgorithm(
          getMacAlgorithmList(),
          macServerClient, "server MAC");

    // Determine compression algorithms supported by both sides.
    clientCompression = negotiateAlgorithm(
        compressionAlgorithms, compressionClientServer, "client compression");
    serverCompression = negotiateAlgorithm(
        compressionAlgorithms, compressionServerClient, "server compression");

    // strict kex
    if (kexCount == 0 && strictKeyExchangeMode != 0)
    {
      // Strict kex is decided only in the first exchange, by finding the peer's opposite marker: a
      // client looks for kex-strict-s and a server for kex-strict-c.
      this.strictKexNegotiated = StringUtil.contains(kex,
          isClientMode() ? "kex-strict-s-v00@openssh.com" : "kex-strict-c-v00@openssh.com");

      if (this.strictKexNegotiated)
      {
        logMessage("Remote host supports strict kex.");
      }
      else
      {
        logMessage("Remote host does not support strict kex.");

        // Mode 2 still connects without strict kex unless the peer's sending direction uses
        // chacha20-poly1305 or one of the listed ETM MACs; mode 3 refuses such a peer outright.
        if (strictKeyExchangeMode == 2)
        {
          String cipher = isClientMode() ? this.serverCipher : this.clientCipher;
          String mac = isClientMode() ? this.serverMac : this.clientMac;

          if (cipher.equals("chacha20-poly1305@openssh.com"))
            throw new ProviderException(1001, "Remote host does not support strict kex and the selected encryption algorithm '" + cipher + "' is not allowed by the current UseStrictKeyExchange setting.");

          if (mac.equals("umac-64-etm@openssh.com")
              || mac.equals("umac-128-etm@openssh.com")
              || mac.equals("hmac-sha2-256-etm@openssh.com")
              || mac.equals("hmac-sha2-512-etm@openssh.com")
              || mac.equals("hmac-sha2-256-96-etm@openssh.com")
              || mac.equals("hmac-sha2-512-96-etm@openssh.com"))
            throw new ProviderException(1001, "Remote host does not support strict kex and the selected MAC algorithm '" + mac + "' is not allowed by the current UseStrictKeyExchange setting.");
        }
        else if (strictKeyExchangeMode == 3)
        {
          throw new ProviderException(1001, "Remote host does not support strict kex.");
        }
      }
    }

    // Skip language client to server.
    msg.readString();

    // Skip language server to client.
    msg.readString();

    // Check if remote side sent a wrong kex guess.
    guessedWrong = false;
    // If the peer says a guessed kex packet follows and its first kex or host key choice differs
    // from the negotiated one, guessedWrong is set; e.g. a first kex entry other than the agreed
    // algorithm.
    if (msg.readBoolean()
        && (!StringUtil.areEqual(kexAlgorithm, kex[0])
        || !StringUtil.areEqual(hostKeyAlgorithm, hostKeys[0])))
    {
      guessedWrong = true;
    }

    logMessage("Algorithm negotiation complete.");
  }

  public void setPendingKeyCheck(boolean value)
  {
    // When true, NEWKEYS handling calls onKeysReady after onKeysSwitched.
    keyExchangeFlag = value;
  }

  public boolean isPendingKeyCheck()
  {
    return keyExchangeFlag;
  }

  // Byte count threshold for rekeying.  The default is 1073741824.
  public void setKeyRenegotiationThreshold(long count)
  {
    // 0 or less disables automatic rekeying, since fireDataEvent requires a positive threshold; a
    // winadj channel request also sets it to 0.
    keyRenegotiationThreshold = count;
  }

  public long getKeyRenegotiationThreshold()
  {
    return keyRenegotiationThreshold;
  }

  protected void performKeyExchange()
  {
    // Throws 1001 when not connected; otherwise sends KEXINIT, switches auto flush on and waits on
    // syncObject until keyState reaches 4, failing with 1001 if the link drops.
    if (!isConnected())
      throw new ProviderException(1001,
          "Action impossible while not connected.");

    synchronized (syncObject)
    {
      logMessage("Beginning key exchange.");

      // Send kexinit.
      sendKexInit();

      setAutoFlush(true);

      while (keyState != 4)
      {
        if (!isConnected())
          throw new ProviderException(1001,
              "Other end disconnected during key negotiation.");

        waitRemaining();
      }
    }
  }

  private String trimToSshId(String id)
  {
    // Drops any text before the first SSH-, ignoring case; e.g. "banner\r\nSSH-2.0-x" becomes
    // "SSH-2.0-x", while an id without SSH- or starting with it is returned unchanged.
    int start = id.toUpperCase().indexOf("SSH-");
    if (start > 0)
    {
      return id.substring(start);
    }
    return id;
  }

  // Computes the exchange hash.
  protected void computeExchangeHash()
  {
    // Hashes both identification lines, both KEXINIT payloads, the host key blob and then the
    // method-specific values; the first result also becomes the session id until resetConnection
    // clears it.
    prepareExchangeHash();

    BinaryPacketBuffer msg = new BinaryPacketBuffer();

    msg.writeString(trimToSshId(localIdentification));
    msg.writeString(trimToSshId(remoteIdentification));
    msg.writeBlob(localKexInit);
    msg.writeBlob(remoteKexInit);

    if (KexAlgorithms.isGssKex(kexAlgorithm)
        && hostKeyData == null)
      msg.writeBlob(EMPTY_BYTES); // GSS key exchange without host key.
    else
      msg.writeBlob(hostKeyData);

    if (KexAlgorithms.isGroupExchange(kexAlgorithm))
    {
      // Group exchange: the minimum and maximum are written only when the request was not a
      // fixed-size one, then the requested size, p, g, both public values and the shared secret.
      if (!fixedDhGroup)
        msg.writeInt(dhMinBits);
      msg.writeInt(dhGroupBits);
      if (!fixedDhGroup)
        msg.writeInt(dhMaxBits);
      msg.writeBlob(dhPrime.toByteArray());
      msg.writeBlob(dhGenerator.toByteArray());
      msg.writeBlob(dhInitValue.toByteArray());
      msg.writeBlob(dhReplyValue.toByteArray());
      msg.writeBlob(sharedSecret.toByteArray());
    }
    else if (!KexAlgorithms.isEcdhKex(kexAlgorithm)
        && !KexAlgorithms.isCurveKex(kexAlgorithm))
    {
      // Fixed groups hash the two public values and the shared secret.
      msg.writeBlob(dhInitValue.toByteArray());
      msg.writeBlob(dhReplyValue.toByteArray());
      msg.writeBlob(sharedSecret.toByteArray());
    }
    else
    {
      // ECDH and curve methods hash ecPointB, then ecPointA, then the secret.
      msg.writeBlob(ecPointB);
      msg.writeBlob(ecPointA);
      msg.writeBlob(sharedSecret.toByteArray());
    }

    try
    {
      // Generate hash.
      exchangeHash = kexDigest.digest(msg.toByteArray());
    }
    catch (ProtocolException ex)
    {
      String msgx =
          "Failed to generate exchange hash: " +
              ProviderException.describe(ex);
      throw new ProviderException(1011, msgx);
    }

    // Store session id.
    if (sessionId == null)
      sessionId = exchangeHash;
  }

  public byte[] getExchangeHash()
  {
    // Computed on first request and cached until resetConnection clears it.
    if (exchangeHash == null)
      computeExchangeHash();
    return exchangeHash;
  }

  // SSH session id.  This value is only available after key exchange
  // completes in the beginning of an SSH session.
  public byte[] getSessionId()
  {
    if (sessionId == null)
      computeExchangeHash();
    return sessionId;
  }

  // Derives the encryption, IV and MAC keys for both directions.
  protected void deriveKeys()
  {
    // RFC 4253, 7.2: IVs "A" (client to server) and "B", encryption keys "C" and "D", MAC keys
    // "E" and "F"
    clientEncKey = deriveKey('C',
        SshAlgorithmSizes.getKeyLength(clientCipher));
    // IV length is the cipher's block size from SshAlgorithmSizes; MAC keys are skipped for AEAD
    // ciphers, which use no separate MAC.
    clientIv = deriveKey('A',
        SshAlgorithmSizes.getBlockSize(clientCipher));

    if (!isAeadCipher(clientCipher))
      clientMacKey = deriveKey('E',
          SshAlgorithmSizes.getMacLength(clientMac, bugCompatibleHmac));

    serverEncKey = deriveKey('D',
        SshAlgorithmSizes.getKeyLength(serverCipher));
    serverIv = deriveKey('B',
        SshAlgorithmSizes.getBlockSize(serverCipher));

    if (!isAeadCipher(serverCipher))
      serverMacKey = deriveKey('F',
          SshAlgorithmSizes.getMacLength(serverMac, bugCompatibleHmac));
  }

  // Computes a key value, where the identification letter
  // (i.e. "A", "B", etc.) is passed via the identifier parameter.
  // If the hash is shorter than the requested length, the key is
  // extended by hashing the shared secret, exchange hash and the
  // key computed so far.
  public byte[] deriveKey(char identificationLetter, int minLength)
      throws ProviderException
  {
    try
    {
      // The first block hashes the shared secret as a length-prefixed blob, the exchange hash, the
      // letter and the session id; further blocks hash secret, exchange hash and the key so far
      // until minLength bytes exist. E.g. a 64-byte key with SHA256 takes one first block and one
      // extension.
      byte[] key = new byte[minLength];

      // Get exchange hash.
      byte[] exHash = getExchangeHash();

      // Convert shared secret to byte array.
      byte[] sharedSecretArray = sharedSecret.toByteArray();

      // Generate initial key value.
      BinaryPacketBuffer msg = new BinaryPacketBuffer();
      msg.writeBlob(sharedSecretArray);
      msg.write(exHash);
      msg.writeByte((byte) identificationLetter);
      msg.write(sessionId);

      byte[] firstBlock = kexDigest.digest(msg.toByteArray());

      // A minLength below the hash size truncates the first block, and 0 yields an empty key
      // without extension.
      int offset = Math.min(firstBlock.length, minLength);
      System.arraycopy(firstBlock, 0, key, 0, offset);

      byte[] nextBlock;
      for (; offset < key.length; offset += nextBlock.length)
      {
        BinaryPacketBuffer extend = new BinaryPacketBuffer();
        extend.writeBlob(sharedSecretArray);
        extend.write(exHash);
        extend.write(key, 0, offset);

        nextBlock = kexDigest.digest(extend.toByteArray());
        // The last block may be copied only in part; e.g. 80 bytes from 32-byte hashes take 32, 32
        // and then 16.
        System.arraycopy(nextBlock, 0, key, offset, Math.min(minLength - offset, nextBlock.length));
      }

      return key;
    }
    catch (ProtocolException ex)
    {
      String msgx = "Failed to calculate key '" +
          identificationLetter + "': " + ProviderException.describe(ex);
      throw new ProviderException(1012, msgx);
    }
  }

  protected abstract void onKeysReady() throws ProviderException;

  // Initializes outgoing encryption ciphers, compression and MAC
  // algorithms.
  protected void initOutgoingCipher(String cipherName, byte[] iv,
      byte[] encryptionKey, String macAlgorithm, byte[] macKey, String compressionAlgorithm)
      throws ProviderException
  {
    // Installs the send cipher, MAC and compressor; under strict kex the sequence number restarts
    // at 0.
    try
    {
      // Reset outgoing packet counter.
      if (this.strictKexNegotiated)
        outgoingSeq = 0;

      sendIv = null;

      // configureCipher sets sendIv again for counter and AEAD modes; otherwise it stays null,
      // selecting the cipher's own mode in transformBlock.
      configureCipher(cipherName, false, encryptionKey, iv);
      // The cipher's block size in bits, converted to bytes, is the padding alignment in
      // sendPacketFull.
      outgoingBlockSize = CryptoFacade.blockSizeBits(outgoingCipher.getAlgorithmId()) / 8;

      // Discard the first keystream bytes of RC4.
      if (cipherName.equals("arcfour128")
          || cipherName.equals("arcfour256"))
      {
        try
        {
          // For arcfour128 and arcfour256, 1536 keystream bytes are encrypted and thrown away; the
          // receive side discards the same amount, keeping both streams aligned.
          outgoingCipher.encrypt(new byte[1536], 0, 1536, false);
        }
        catch (Exception ex)
        {
        }
      }

      // Initialize MAC algorithm.
      if (macAlgorithm.equals("none"))
      {
        outgoingMac = null;
        outgoingMacLength = 0;
      }
      else
      {
        // Split MAC parts.
        String[] macParts =
            StringUtil.split(macAlgorithm, "-");
        String macType =
            StringUtil.joinRange("", macParts, 0, 2);

        if (macType.equals("hmacsha2"))
        {
          if (macParts.length >= 3
              && !macParts[2].equals("256"))
            macType = "hmacsha" + macParts[2];
          else
            macType = "hmacsha256";
        }
        outgoingEtm = macParts[macParts.length - 1].equals("etm@openssh.com");
        outgoingMac = null;
        outgoingUmac = null;

        if (macType.startsWith("umac"))
        {
          if (CryptoConfigBase.fipsCompliantApi)
            throw new ProtocolException("UMAC algorithm is not supported in FIPS compliant mode.");

          // The UMAC length is held in bits here, 64 or 128, and divided by 8 below.
          outgoingMacLength = macType.startsWith("umac64") ? 64 : 128;
          outgoingUmac = new CryptoFacade();
          outgoingUmac.initUmac(macKey, outgoingMacLength);
        }
        else
        {
          outgoingMac = new CryptoFacade();
          outgoingMac.initMac(macType, macKey);
          outgoingMacLength = 8 * outgoingMac.getMacLength();
        }

        // Check if a truncated MAC is specified.
        if (macAlgorithm.indexOf("-96") > -1)
        {
          // Any name containing -96 forces a 96-bit MAC, 12 bytes after the division below.
          outgoingMacLength = 96;
        }

        // Convert the length to bytes:
        outgoingMacLength /= 8;
      }

      // Initialize compression.
      if (compressionAlgorithm.equals("zlib"))
      {
        outgoingCompressor = new LzDeflater();
        outgoingCompressBuf = new byte[65536];
      }
      else
      {
        outgoingCompressor = null;
        outgoingCompressBuf = null;
      }
      outgoingCompressStarted = false;
    }
    catch (ProtocolException ex)
    {
      String msg = "Error calculating encryption keyset: " +
          ProviderException.describe(ex);
      throw new ProviderException(1006, msg);
    }
  }

  protected void configureCipher(String algorithmName, boolean isIncoming,
      byte[] key, byte[] iv) throws ProtocolException
  {
    // A new CryptoFacade replaces the previous one for the chosen direction, and that direction's
    // nonce is set: a copy of the IV for GCM and CTR, the sequence number for chacha, null
    // otherwise.
    if (isIncoming)
      incomingCipher = new CryptoFacade();
    else
      outgoingCipher = new CryptoFacade();

    // CTR and GCM mode AES algorithms require special initialization.
    if ((algorithmName.endsWith("-gcm@openssh.com")
        && algorithmName.startsWith("aes"))
        || (algorithmName.endsWith("_GCM")
        && algorithmName.startsWith("AEAD_AES_")))
    {
      if (isIncoming)
      {
        // The IV is cloned because the nonce is incremented in place once per packet.
        receiveIv = iv.clone();
        incomingCipher.initCipher("aes-gcm", key, iv, true, 1, 1);
      }
      else
      {
        sendIv = iv.clone();
        outgoingCipher.initCipher("aes-gcm", key, iv, false, 1, 1);
      }
    }
    else if (algorithmName.toLowerCase().equals("chacha20-poly1305@openssh.com"))
    {
      if (fipsCompliantApi)
        throw new ProviderException(702, "Could not create symmetric algorithm: "
            + algorithmName + ". Not supported in FIPS mode.");

      // The first 32 key bytes are the payload key and the next 32 the length key, so the key must
      // hold at least 64 bytes.
      byte[] chacha20key = new byte[32];
      System.arraycopy(key, 0, chacha20key, 0, 32);

      if (isIncoming)
      {
        // The nonce is the sequence number at switch time as 8 bytes; & ~0 leaves the value
        // unchanged.
        receiveIv = StringUtil.longToBytes((long) (incomingSeq & ~0));
        incomingCipher.initCipher("chacha20-poly1305", chacha20key, iv, true, 1, 1);
        incomingPolyKey = StringUtil.subArray(key, 32, 32);
        incomingChachaKey = chacha20key;
      }
      else
      {
        sendIv = StringUtil.longToBytes((long) (outgoingSeq & ~0));
        outgoingCipher.initCipher("chacha20-poly1305", chacha20key, iv, false, 1, 1);
        outgoingPolyKey = StringUtil.subArray(key, 32, 32);
        outgoingChachaKey = chacha20key;
      }
    }
    else if (algorithmName.endsWith("-ctr"))
    {
      // e.g. aes256-ctr becomes aes; the block cipher runs unpadded and transformBlock applies the
      // counter.
      String baseName = algorithmName.substring(0, algorithmName.length() - 4);
      if (baseName.startsWith("aes"))
        baseName = "aes";

      // Initialize CTR-mode algorithm
      if (isIncoming)
      {
        receiveIv = iv.clone();
        incomingCipher.initCipher(baseName, key, CryptoConfigBase.EMPTY_BYTES, false, 2, 1); // stream, no padding
      }
      else
      {
        sendIv = iv.clone();
        outgoingCipher.initCipher(baseName, key, CryptoConfigBase.EMPTY_BYTES, false, 2, 1); // stream, no padding
      }
    }
    // Standard algorithms depend on CBC. Strip off -cbc from
    // the cipher string.
    else
    {
      // e.g. aes128-cbc becomes aes and arcfour256 becomes arcfour before the cipher is created.
      if (algorithmName.endsWith("-cbc"))
        algorithmName = algorithmName.substring(0, algorithmName.length() - 4);
      if (algorithmName.startsWith("aes"))
        algorithmName = "aes";
      if (algorithmName.startsWith("arcfour"))
        algorithmName = "arcfour";

      // Initialize algorithm and encryption key.
      if (isIncoming)
      {
        receiveIv = null;
        incomingCipher.initCipher(algorithmName, key, iv, true, 1, 1);
      }
      else
      {
        sendIv = null;
        outgoingCipher.initCipher(algorithmName, key, iv, false, 1, 1);
      }
    }
  }

  protected abstract void onKeysSwitched() throws ProviderException;

  // Initializes incoming encryption ciphers, compression and MAC
  // algorithms.
  protected void initIncomingCipher(String cipherName, byte[] iv,
      byte[] key, String macAlgorithm, byte[] macKey, String compressionAlgorithm)
      throws ProviderException
  {
    // Receive-side mirror of initOutgoingCipher; it also sizes incomingMac2 to the MAC length so
    // fireDataEvent can collect the received MAC.
    try
    {
      // Reset incoming packet counter.
      if (this.strictKexNegotiated)
        incomingSeq = 0;

      receiveIv = null;

      configureCipher(cipherName, true, key, iv);
      incomingBlockSize = CryptoFacade.blockSizeBits(incomingCipher.getAlgorithmId()) / 8;

      // Discard the first keystream bytes of RC4.
      if (cipherName.equals("arcfour128")
          || cipherName.equals("arcfour256"))
      {
        try
        {
          incomingCipher.decrypt(new byte[1536], 0, 1536, false);
        }
        catch (Exception ex)
        {
        }
      }

      // Initialize MAC algorithm.
      if (macAlgorithm.equals("none"))
      {
        incomingMac = null;
        incomingMacLength = 0;
      }
      else
      {
        // Split MAC parts.
        String[] macParts =
            StringUtil.split(macAlgorithm, "-");
        String macType =
            StringUtil.joinRange("", macParts, 0, 2);

        if (macType.equals("hmacsha2"))
        {
          if (macParts.length >= 3
              && !macParts[2].equals("256"))
            macType = "hmacsha" + macParts[2];
          else
            macType = "hmacsha256";
        }
        incomingEtm = macParts[macParts.length - 1].equals("etm@openssh.com");
        incomingMac = null;
        incomingUmac = null;

        if (macType.startsWith("umac"))
        {
          if (CryptoConfigBase.fipsCompliantApi)
            throw new ProtocolException("UMAC algorithm is not supported in FIPS compliant mode.");

          incomingMacLength = macType.startsWith("umac64") ? 64 : 128;
          incomingUmac = new CryptoFacade();
          incomingUmac.initUmac(macKey, incomingMacLength);
        }
        else
        {
          incomingMac = new CryptoFacade();
          incomingMac.initMac(macType, macKey);
          incomingMacLength = 8 * incomingMac.getMacLength();
        }

        // Check if a truncated MAC is specified.
        if (macAlgorithm.indexOf("-96") > -1)
        {
          incomingMacLength = 96;
        }

        // Convert the length to bytes:
        incomingMacLength /= 8;
      }
      incomingMac2 = new byte[incomingMacLength];

      // Initialize decompression.
      if (compressionAlgorithm.equals("zlib"))
      {
        incomingInflater = new InflaterEngine();
        incomingInflateBuf = new byte[65536];
      }
      else
      {
        incomingInflater = null;
        incomingInflateBuf = null;
      }
      incomingZlibChecked = false;
    }
    catch (ProtocolException ex)
    {
      String msg = "Error calculating decryption keyset: " +
          ProviderException.describe(ex);
      throw new ProviderException(1006, msg);
    }
  }

  // Encrypts or decrypts a block of data.  With a counter (iv), the data is
  // XOR-ed with the encrypted counter blocks.
  protected int transformBlock(byte[] iv, byte[] input, int offset, int count, byte[] output,
      int outOffset, boolean isIncoming) throws Exception
  {
    // With a counter, builds ceil(count / block) copies of it, incrementing after each, encrypts
    // them into keystream and XORs. E.g. count 40 with a 16-byte counter uses 3 blocks and
    // advances it by 3; without a counter the cipher's own encrypt or decrypt runs.
    if (iv != null)
    {
      int len = (count + iv.length - 1) / iv.length;
      byte[] counterBlocks = new byte[len * iv.length];

      for (int i = 0; i < len; i++)
      {
        System.arraycopy(iv, 0, counterBlocks, iv.length * i, iv.length);
        incrementCounter(iv);
      }

      // CTR (RFC 4344): the keystream is the encrypted counter in both directions
      byte[] keystream;
      if (isIncoming)
        keystream = incomingCipher.encrypt(counterBlocks, 0, counterBlocks.length, false);
      else
        keystream = outgoingCipher.encrypt(counterBlocks, 0, counterBlocks.length, false);

      for (int i = 0; i < count; i++)
      {
        output[outOffset + i] = (byte) (keystream[i] ^ input[offset + i]);
      }

      return count;
    }

    byte[] out;
    if (isIncoming)
      out = incomingCipher.decrypt(input, offset, count, false);
    else
      out = outgoingCipher.encrypt(input, offset, count, false);
    System.arraycopy(out, 0, output, outOffset, out.length);
    return out.length;
  }

  // Increments a big-endian counter value.
  public static void incrementCounter(byte[] vector)
  {
    // Adds 1 to a big-endian array: trailing 0xFF bytes become 0 and carry left; e.g. {0x00, 0xFF}
    // becomes {0x01, 0x00}, and all 0xFF wraps to all zeros.
    for (int i = vector.length - 1; i >= 0; i--)
    {
      if ((vector[i] & 0xff) != 255)
      {
        vector[i]++;
        break;
      }
      vector[i] = 0;
    }
  }

  // Gets host key algorithm ID for server authentication.
  protected int getHostKeyType()
  {
    // 0 when no host key with a private key is set.
    if (hostKey != null && hostKey.hasPrivateKey())
      return hostKey.getKeyAlgorithm();
    return 0;
  }

  // Encode the key blob for sending to the remote peer.
  protected byte[] encodeHostKeyBlob(CertificateEntry key)
  {
    // Encodes only public parts: RSA as name, e and n; Edwards as name and raw key; ECDSA as name,
    // curve name and point; anything else as DSA p, q, g, y. BigInteger(1, bytes) adds back the
    // sign byte that toUnsignedBytes removed.
    BinaryPacketBuffer msg = new BinaryPacketBuffer();

    Object obj = extractKeyObject(key, true);

    if (obj instanceof RsaKeyData)
    {
      RsaKeyData keyData = (RsaKeyData) obj;

      msg.writeString("ssh-rsa");
      msg.writeBlob(new BigInteger(1, keyData.publicExponent).toByteArray());
      msg.writeBlob(new BigInteger(1, keyData.modulus).toByteArray());
    }
    else if (obj instanceof EcKeyParams)
    {
      if (((EcKeyParams) obj).isEdwards())
      {
        EcKeyParams keyData = (EcKeyParams) obj;
        msg.writeString(keyData.curve == 3 ? "ssh-ed25519" : "ssh-ed448");
        msg.writeBlob(keyData.publicKey);
      }
      else // ecdsa
      {
        EcKeyParams keyData = (EcKeyParams) obj;
        String curve = EcKeyData.getCurveName(keyData.curve);
        msg.writeString("ecdsa-sha2-" + curve);
        msg.writeString(curve);
        msg.writeBlob(keyData.encodePoint(false));
      }
    }
    else
    {
      DsaKeyData keyData = (DsaKeyData) obj;

      msg.writeString("ssh-dss");
      msg.writeBlob(new BigInteger(1, keyData.p).toByteArray());
      msg.writeBlob(new BigInteger(1, keyData.q).toByteArray());
      msg.writeBlob(new BigInteger(1, keyData.g).toByteArray());
      msg.writeBlob(new BigInteger(1, keyData.y).toByteArray());
    }

    return msg.toByteArray();
  }

  // Selects the host key matching the signature algorithm and returns its
  // public key blob.
  protected byte[] selectHostKeyFor(String signatureAlg)
  {
    // Searches hostKey, then each additional key, for a type that fits the signature algorithm and
    // makes the match the hostKey used by later signData calls; with no match hostKey is
    // unchanged. hostKey must be set, since it is read first.
    CertificateEntry cert = null;

    for (int i = 0; i < additionalHostKeys.size() + 1; i++)
    {
      cert = i == 0 ? hostKey : (CertificateEntry) additionalHostKeys.get(i - 1);

      if (cert.getKeyAlgorithm() == 1)
      {
        if (signatureAlg.equals("ssh-rsa")
            || signatureAlg.equals("rsa-sha2-256")
            || signatureAlg.equals("rsa-sha2-512"))
          break;
        if (!cert.isPrivateKeyAccessible()
            && signatureAlg.equals("x509v3-sign-rsa"))
          break;
      }
      else if (cert.getKeyAlgorithm() == 3)
      {
        if (signatureAlg.equals("ecdsa-sha2-nistp256")
            || signatureAlg.equals("ecdsa-sha2-nistp384")
            || signatureAlg.equals("ecdsa-sha2-nistp521"))
          break;
      }
      else if (cert.getKeyAlgorithm() == 4)
      {
        if (signatureAlg.equals("ssh-ed25519")
            || signatureAlg.equals("ssh-ed448"))
          break;
      }
      else // dsa
      {
        if (signatureAlg.equals("ssh-dss"))
          break;
        if (!cert.isPrivateKeyAccessible()
            && signatureAlg.equals("x509v3-sign-dss"))
          break;
      }

      cert = null;
    }

    if (cert != null)
      hostKey = cert; // For future sign operations.

    // Names outside the plain RSA and DSA list return the raw certificate unless the host key is
    // type 3 or 4; those names and key types get a generated SSH key blob.
    if (!StringUtil.areEqual("ssh-rsa", signatureAlg)
        && !StringUtil.areEqual("rsa-sha2-256", signatureAlg)
        && !StringUtil.areEqual("rsa-sha2-512", signatureAlg)
        && !StringUtil.areEqual("rsa-sha2-256-cert-v01@openssh.com", signatureAlg)
        && !StringUtil.areEqual("rsa-sha2-512-cert-v01@openssh.com", signatureAlg)
        && !StringUtil.areEqual("ssh-dss", signatureAlg)
        && getHostKeyType() != 3
        && getHostKeyType() != 4)
      return getHostKey().getRawCertificate();
    else // generate ssh public key blob
      return encodeHostKeyBlob(hostKey);
  }

  // Opens a new channel with the remote host, where the channel type
  // is given by channelType.
  protected SshChannel openChannel(String channelType)
  {
    return openChannelWithArgs(channelType, (Object[]) null);
  }

  // Opens a new channel with the remote host, where the channel type
  // is given by channelType.  Additional optional parameters may be
  // provided using the channelRequestParams array.
  protected SshChannel openChannelWithArgs(String channelType, Object[] channelRequestParams)
  {
    // The channel is registered locally before the open is sent, so the confirmation can find it
    // by id.
    SshChannel channel = createChannel(channelType);

    sendChannelOpen(channel, channelRequestParams);

    return channel;
  }

  // Sends a SSH_MSG_CHANNEL_OPEN message and waits for the response
  // from the remote host.
  public void sendChannelOpen(SshChannel channel, Object[] channelRequestParams)
  {
    // Throws 1001 when not connected, then sends open message 90 and waits for the answer.
    if (!isConnected())
    {
      String msg = "Action impossible while not connected.";
      throw new ProviderException(1001, msg);
    }

    // Determine channel type.
    String channelType = channel.getChannelType();

    // Create channel open message.
    BinaryPacketBuffer msg = newPacket((byte) 90);

    msg.writeString(channelType);

    // Add channel parameters.
    msg.writeInt(channel.getLocalChannelId());
    msg.writeInt(channel.getLocalMaxPacket());
    msg.writeInt(channel.getRemoteMaxPacket());

    // Add channel request parameters.
    if (channelType.equalsIgnoreCase("direct-tcpip") ||
        channelType.equalsIgnoreCase("forwarded-tcpip"))
    {
      // direct-tcpip and forwarded-tcpip need four parameters: host string, port Integer,
      // originator string, originator port Integer; a null or shorter array throws.
      msg.writeString((String) channelRequestParams[0]);
      msg.writeInt(((Integer) channelRequestParams[1]).intValue());
      msg.writeString((String) channelRequestParams[2]);
      msg.writeInt(((Integer) channelRequestParams[3]).intValue());
    }

    // direct-streamlocal needs two strings and an Integer.
    if (channelType.equalsIgnoreCase("direct-streamlocal@openssh.com"))
    {
      msg.writeString((String) channelRequestParams[0]);
      msg.writeString((String) channelRequestParams[1]);
      msg.writeInt(((Integer) channelRequestParams[2]).intValue());
    }

    // Send channel open request.
    BinaryPacketBuffer rep = sendAndWaitFor(msg, new byte[]{91, 92});

    // The reply is 91 or 92; other packets are handled meanwhile by waitForMessage.
    switch (getPacketType(rep))
    {
      case 91:
      {
        // The reply's first field is our local id; with ignoreInvalidPackets an unknown id ends
        // the call quietly. Then the peer's id, a 4-byte window and its maximum packet size are
        // read.
        SshChannel repChannel = getChannelFromPacket(rep, false);
        if (repChannel == null)
          break;

        // Set remote information.
        repChannel.setRemoteParameters(
            rep.readInt(),
            rep.readSized(4),
            rep.readInt());

        logMessage("Successfully opened \"" + repChannel.getChannelType() +
            "\" channel [" + repChannel.getId() + "].");

        onChannelOpened(repChannel);
        onChannelReady(repChannel);
        break;
      }

      case 92:
      {
        SshChannel repChannel = getChannelFromPacket(rep, false);
        if (repChannel == null)
          break;

        // A refused channel is removed from the table before 1020 is thrown.
        channels.remove(repChannel.getId());

        throw new ProviderException(1020, "Could not open channel.");
      }

      default:
        break;
    }
  }

  // Creates and registers a new channel.
  public SshChannel createChannel(String channelType)
  {
    // Get next channel id.
    int channelId = nextChannelId;
    // Steps from nextChannelId through ids modulo getMaxChannelCount until a free one appears,
    // throwing 1020 after a full cycle; e.g. maximum 4, next 2, ids 2 and 3 taken: it tries 3,
    // then 0, and picks 0.
    while (HashtableUtil.get(channels, "" + channelId) != null)
    {
      channelId = (channelId + 1) % getMaxChannelCount();
      if (channelId == nextChannelId)
      {
        throw new ProviderException(1020, "No channels available.");
      }
    }
    // Stores the chosen id itself; the next call finds it taken and moves on from there.
    nextChannelId = channelId;

    logMessage("Attempting to open \"" +
        channelType + "\" channel [" + channelId + "].");

    SshChannel channel = newChannel(this,
        channelType, "" + channelId);
    // The current window and packet sizes are fixed into the channel here, so later changes to
    // them do not affect it.
    channel.initLocal(
        channelId, getMaxWindowSize(), getMaxPacketSize());

    // Register channel.
    HashtableUtil.put(channels, "" + channelId, channel);

    return channel;
  }

  // Handles a channel open request from the remote peer.
  protected void handleChannelOpen(BinaryPacketBuffer msg)
  {
    // Get next channel id.
    int channelId = nextChannelId;
    // Finds a free local id first, then lets onChannelOpenRequest decide; a refusal sends 92 with
    // reason 2, an acceptance registers the channel, sends 91 and calls onChannelOpened.
    while (HashtableUtil.get(channels, "" + channelId) != null)
    {
      channelId = (channelId + 1) % getMaxChannelCount();
      if (channelId == nextChannelId)
      {
        throw new ProviderException(1020, "No channels available.");
      }
    }
    nextChannelId = channelId;

    // Obtain channel parameters.
    String channelType = msg.readString();
    int senderChannel = msg.readInt();
    long remoteWindow = msg.readInt();
    int remoteMaxPacket = msg.readInt();

    // Obtain channel request parameters.
    byte[] userData = msg.copyBytes(msg.getPosition(), msg.getLength() - msg.getPosition());

    // One-element array the callback sets to accept; the request data passed with it is everything
    // after the fixed open fields.
    boolean[] replyMessage = new boolean[]{false};

    onChannelOpenRequest("" + channelId,
        channelType, userData, replyMessage);

    BinaryPacketBuffer repmsg;
    if (!replyMessage[0])
    {
      // Send channel open failure message.
      repmsg = newPacket((byte) 92);
      repmsg.writeInt(senderChannel);
      repmsg.writeInt(2); // SSH_OPEN_ADMINISTRATIVELY_PROHIBITED.
      repmsg.writeString("Connection denied by software.");
      repmsg.writeString("");
    }
    else
    {
      SshChannel channel = newChannel(this,
          channelType, "" + channelId);
      channel.initLocal(
          nextChannelId,
          getMaxWindowSize(),
          getMaxPacketSize());
      channel.setRemoteParameters(
          senderChannel,
          remoteWindow,
          remoteMaxPacket);

      // Register channel.
      HashtableUtil.put(channels, "" + channelId, channel);

      // Send channel open confirmation message.
      repmsg = newPacket((byte) 91);
      repmsg.writeInt(channel.getRemoteId());
      repmsg.writeInt(channel.getLocalChannelId());
      repmsg.writeInt(channel.getLocalMaxPacket());
      repmsg.writeInt(channel.getRemoteMaxPacket());

      onChannelOpened(channel);
    }

    sendPacket(repmsg);
  }

  // Allocate a new channel object.
  // Can be overridden in subclasses to return a subclass of SshChannel.
  protected SshChannel newChannel(SshTransport connection,
      String channelType, String channelId)
  {
    return new SshChannel(connection, channelType,
        "" + channelId);
  }

  // Gets the channel corresponding to the given channel id.
  protected SshChannel getChannel(String channelIdentifier)
  {
    // Throws 1021 for an unknown id rather than returning null.
    if (!channels.containsKey(channelIdentifier))
    {
      throw new ProviderException(1021, "Invalid channel id.");
    }
    return (SshChannel)
        HashtableUtil.get(channels, channelIdentifier);
  }

  // Gets the channel identified by the channel id in the packet.
  protected SshChannel getChannelFromPacket(BinaryPacketBuffer msg,
      boolean adjustWindow)
  {
    // Reads the recipient id as the next int, so the reader must sit just after the type byte.
    String channelIdentifier = "" + msg.readInt();

    if (!channels.containsKey(channelIdentifier))
    {
      if (ignoreInvalidPackets)
        return null;

      String msgx =
          "Received channel message with an invalid channel id.";
      throw new ProviderException(1023, msgx);
    }

    SshChannel channel = (SshChannel)
        HashtableUtil.get(channels, channelIdentifier);

    if (adjustWindow)
    {
      // Adjust local window size by the data length.
      int dataLength = msg.getLength() - 5 - 4;
      // Data length is the message length minus type byte, recipient id and data length prefix
      // (9), minus 4 more for extended data; e.g. a 100-byte data message carries 91 bytes.
      if (msg.getByte(0) == 95)
        dataLength -= 4;

      channel.consumeWindow(dataLength);

      // A window adjust goes out once the value falls to half of maxWindowSize or below, unless a
      // rekey runs, keys are not ready or reading is disabled; with the default 2097152 that is
      // 1048576.
      if (channel.getLocalMaxPacket() <= getMaxWindowSize() / 2
          && !rekeying
          && isKeyExchangeDone()
          && channel.isReadEnabled())
      {
        sendWindowAdjust(channel);
      }
    }

    return channel;
  }

  protected void sendWindowAdjust(SshChannel channel)
  {
    // Calculate amount of data to request.
    int bytes = maxWindowSize - channel.getLocalMaxPacket();

    // Requests maxWindowSize minus the channel's current value, e.g. 2097152 - 1000000 = 1097152,
    // and adds it locally after sending.
    BinaryPacketBuffer msg = newPacket((byte) 93);
    msg.writeInt(channel.getRemoteId());
    msg.writeInt(bytes);

    sendPacket(msg);
    channel.addWindow(bytes);
  }

  // Closes a channel, sending EOF first if enabled.
  public void closeChannel(SshChannel channel)
  {
    // EOF first when enabled, then the close; the channel sends both itself.
    if (sendEofBeforeClose)
    {
      channel.sendEof();
    }

    channel.sendClose();
  }

  // Request an SSH service.
  protected void requestService(String service)
  {
    logMessage("Requesting service: \"" + service + "\".");

    // Sends service request 5 and blocks until 6 arrives, dispatching other packets meanwhile; the
    // reply itself is not inspected.
    BinaryPacketBuffer msg2 = newPacket((byte) 5);
    msg2.writeString(service);

    // Send message and wait for response.
    sendAndWaitType(msg2, (byte) 6);

    logMessage(
        "Service request \"" + service + "\" accepted.");
  }

  // Decides on an algorithm supported by both the client and the server.
  private String negotiateAlgorithm(String[] clientAlgorithms, String[] serverAlgorithms, String algorithmRole)
  {
    // Throws 1003, listing the peer's algorithms, when chooseAlgorithm returns null.
    String algorithm = chooseAlgorithm(clientAlgorithms, serverAlgorithms);

    if (algorithm == null)
    {
      String msg = "Could not negotiate " + algorithmRole +
          " algorithm. Remote host supports the following algorithms: \"" +
          StringUtil.join(serverAlgorithms, ",") + "\".";
      throw new ProviderException(1003, msg);
    }

    logMessage("Selected " + algorithmRole +
        " algorithm: \"" + algorithm + "\".");

    return algorithm;
  }

  protected abstract String chooseAlgorithm(String[] clientAlgorithms, String[] serverAlgorithms);

  protected static String firstCommon(String[] clientAlgorithms, String[] serverAlgorithms)
  {
    // Client order decides: client {a, b} and server {b, a} gives a. Null when nothing is shared,
    // including when either array is empty.
    for (int i = 0; i < clientAlgorithms.length; i++)
    {
      for (int j = 0; j < serverAlgorithms.length; j++)
      {
        if (StringUtil.areEqual(clientAlgorithms[i], serverAlgorithms[j]))
          return clientAlgorithms[i];
      }
    }

    // Negotiation unsuccessful, return null.
    return null;
  }

  // Gets the SSH protocol message type at the start of the message data.
  public static int getPacketType(BinaryPacketBuffer msg)
  {
    // Received buffers start at the type byte; buffers built by newPacket carry 5 header bytes
    // before it.
    return msg.getByte(0);
  }

  /**
   * Adds bytesFree to the remote window and sends data the channel buffered while blocked; once
   * keys are established and the window is open it clears flag 1 and calls onChannelReady if the
   * channel is writable.
   */
  protected void adjustWindow(SshChannel channel, long bytesFree)
  {
    // Update the remote window size.
    channel.addRemoteWindow(bytesFree);

    // Send out pending channel data.
    sendPendingData(channel);

    // Unblock channel if window size is no longer 0.
    if (channel.getRemoteWindow() > 0L
        && keyState == 4)
    {
      // Clear blocking window flag.
      channel.setBlockFlags(channel.getBlockFlags() & ~1);

      if (channel.isWritable())
        onChannelReady(channel);
    }
  }

  private void sendPendingData(SshChannel channel)
  {
    int offset;
    int bytesToSend;
    // Sends the buffered bytes in computeChunkSize chunks and removes what was sent; e.g. 5000
    // bytes with chunks of 2000 go as 2000, 2000, 1000, then a 0-byte chunk ends the loop and 5000
    // are removed.
    for (offset = 0; offset <= channel.getInputCount(); offset += bytesToSend)
    {
      bytesToSend = channel.computeChunkSize(
          channel.getInputCount() - offset, maxPacketSize);
      if (bytesToSend <= 0)
        break;

      this.sendChannelData(channel, channel.getBufferedData(),
          offset, bytesToSend);
    }
    if (offset > 0)
      channel.removeBuffered(offset);
  }

  /**
   * Nonblocking: the pending bytes are taken out before the write and writeNonBlocking puts back
   * what is unwritten, and would-block becomes 1130 so callers can tell it from a partly sent
   * packet. Blocking: everything is written, then cleared.
   */
  private void flushOutput(boolean nonblocking)
  {
    // write pending output
    if (pendingOutput.length() > 0)
    {
      if (nonblocking)
      {
        try
        {
          byte[] sendData = pendingOutput.toByteArray();
          pendingOutput.clear();
          writeNonBlocking(sendData, sendData.length);
        }
        catch (ProviderException ex)
        {
          if (ex.getErrorCode() == 135)
            throw new ProviderException(1130, "operation would block");
          throw ex;
        }
      }
      else
      {
        writeAll(pendingOutput.toByteArray(), 1);
        pendingOutput.clear();
      }
    }
  }

  void resetChannelFlags(int mask)
  {
    // Tries to flush queued output first and leaves the flags set if that would still block; mask
    // 1 clears flag 4, mask 2 clears flag 2, then every writable channel gets onChannelReady.
    try
    {
      flushOutput(true);
    }
    catch (ProviderException ex)
    {
      if (ex.getErrorCode() == 135)
        return;
      throw ex;
    }

    Enumerator iter = HashtableUtil.keys(channels);
    while (iter.fetchNextItem())
    {
      SshChannel channel = (SshChannel)
          HashtableUtil.get(channels, iter.getValue());

      if (mask == 1)
      {
        channel.setBlockFlags(channel.getBlockFlags() & ~4);
      }
      else if (mask == 2)
      {
        channel.setBlockFlags(channel.getBlockFlags() & ~2);
      }

      if (channel.isWritable())
        onChannelReady(channel);
    }
  }

  // Processes a received packet.  Returns false if the packet was not
  // handled here and should be queued.
  protected boolean dispatchPacket(BinaryPacketBuffer msg)
  {
    // Returns true when the packet was handled here; false makes fireDataEvent queue it for
    // readPacket and waitForMessage.
    SshChannel channel = null;

    // Any received packet resets the keep alive state.
    nextKeepAliveTime = System.currentTimeMillis() + getKeepAliveInterval() * 1000;
    // Each dispatched packet restarts the keep-alive timer and resets the unanswered count.
    keepAliveCount = 0;

    // While our own rekey runs, every packet but KEXINIT is deferred; the peer's KEXINIT resets
    // keyState to 0 so the case below reads it without sending ours again.
    if (rekeying && getPacketType(msg) == 20)
    {
      keyState = 0;
      rekeying = false;
    }
    else if (rekeying)
      return false;

    switch (getPacketType(msg))
    {
      case 1: // SSH_MSG_DISCONNECT
      {
        int reason = msg.readInt();
        String description = msg.readString();

        // Unused language parameter.
        msg.readString();

        logMessage("Disconnected: [" + reason + "] " + description);

        doConnect(false, false);
        break;
      }

      case 2: // SSH_MSG_IGNORE
      case 4: // SSH_MSG_DEBUG
        // Under strict kex, IGNORE or DEBUG during the first exchange is an error: a server closes
        // the connection first, and both sides throw 1024.
        if (strictKexNegotiated && kexCount == 0
            && keyState != 4)
        {
          if (!isClientMode())
          {
            logWarning(
                "Received unexpected message SSH_MSG_IGNORE during key exchange," +
                    " disconnecting the connection.");
            doConnect(false, false);
          }

          throw new ProviderException(1024, "Received unexpected message SSH_MSG_IGNORE.");
        }
        break;

      case 7: // SSH_MSG_EXT_INFO
      {
        // EXT_INFO is accepted only after NEWKEYS; only server-sig-algs is kept and other
        // extensions are read and skipped.
        if (keyState != 4)
        {
          throw new ProviderException(13003, "Received unexpected message SSH_MSG_EXT_INFO.");
        }

        int npar = msg.readInt();
        for (int idx = 0; idx < npar; idx++)
        {
          String name = msg.readString();
          String value = msg.readString();

          if (name.equals("server-sig-algs"))
          {
            remoteSigAlgs = value;
            if (logLevel >= 2)
            {
              String[] parts = StringUtil.splitList(remoteSigAlgs, ",", true);
              log(2, "Reading remote enabled public key signature algorithms: \r\n        "
                  + StringUtil.join(parts, ",\r\n        "));
            }
          }
        }
        break;
      }

      case 20: // SSH_MSG_KEXINIT
        // A KEXINIT after keys are set is a peer-started rekey: ours is sent first, then theirs is
        // read; one arriving while keyState is neither 0 nor 4 is rejected.
        if (keyState == 4) // rekey
        {
          logMessage("Server requested renegotiation of SSH session keys." +
              " Beginning key exchange.");
          sendKexInit();
        }
        else if (keyState != 0)
        {
          throw new ProviderException(13003, "Received unexpected message SSH_MSG_KEXINIT during kex exchange.");
        }
        readKexInit(msg);
        keyState = 1;
        break;

      case 21: // SSH_MSG_NEWKEYS
      {
        // An out-of-order NEWKEYS throws 13003.
        if (keyState != 3)
        {
          throw new ProviderException(13003, "Received unexpected message SSH_MSG_NEWKEYS.");
        }

        // onKeysSwitched runs first; onKeysReady follows only when keyExchangeFlag is set.
        onKeysSwitched();

        if (keyExchangeFlag)
        {
          onKeysReady();
        }

        logMessage("Key exchange complete.");

        // Enable delayed compression.
        if (channelsReady && serverCompression.equals("zlib@openssh.com"))
          enableCompression();

        // Counts the exchange, marks keys ready so waiting senders and performKeyExchange can
        // proceed, restarts the rekey byte count and clears the key-exchange block flags.
        kexCount++;
        keyState = 4;
        bytesSinceKex = 0L;

        // Clear key exchange blocking flags.
        resetChannelFlags(2);

        // Channels whose window fell to half or less are topped up, then packets queued during the
        // exchange are dispatched in arrival order.
        java.util.Iterator iter = channels.values().iterator();
        while (iter.hasNext())
        {
          SshChannel open = (SshChannel) iter.next();
          if (open.getLocalMaxPacket() <= getMaxWindowSize() / 2)
            sendWindowAdjust(open);
        }
        drainPendingPackets();
        break;
      }

      case 80: // SSH_MSG_GLOBAL_REQUEST
      {
        int position = msg.getPosition();
        String requestName = msg.readString();
        boolean wantReply = msg.readBoolean();
        if (StringUtil.areEqual(requestName, "keepalive@openssh.com"))
        {
          if (wantReply)
            sendPacket(newPacket((byte) 82));
          break;
        }
        msg.setPosition(position);
        return false;
      }

      case 90: // SSH_MSG_CHANNEL_OPEN
        // Channel opens from the peer are queued until channelsReady is set.
        if (!channelsReady)
          return false;

        handleChannelOpen(msg);

        try
        {
          // handleChannelOpen leaves nextChannelId at the id just used, so this finds that
          // channel; after a refusal the lookup throws 1021, which is reported, and channel stays
          // null.
          channel = getChannel(nextChannelId + "");
          if (getDefaultChannelIdleTimeout() > 0)
          {
            channel.setIdleTimeout(getDefaultChannelIdleTimeout());
            channel.setIdleDeadline(System.currentTimeMillis()
                + channel.getIdleTimeout() * timeoutMillis);
          }
        }
        catch (ProviderException ex)
        {
          reportError(ex);
        }
        if (channel != null)
          onChannelReady(channel);
        break;

      case 93: // SSH_MSG_CHANNEL_WINDOW_ADJUST
        // The field after the channel id is the number of bytes added to the window.
        channel = getChannelFromPacket(msg, false);
        if (channel != null)
          adjustWindow(channel, msg.readSized(4));
        break;

      case 94: // SSH_MSG_CHANNEL_DATA
        // Channel data that arrives before keys are ready is queued.
        if (keyState != 4)
        {
          return false;
        }

        channel = getChannelFromPacket(msg, true);
        if (channel != null)
        {
          // Update idle deadline.
          if (channel.getIdleTimeout() > 0)
            channel.setIdleDeadline(System.currentTimeMillis() +
                channel.getIdleTimeout() * timeoutMillis);

          // A channel in data mode consumes the bytes itself; with no maximum length and no EOL
          // set the whole packet is buffered or passed to onChannelMessage; otherwise processInput
          // receives the bytes.
          if (channel.getDataMode() > 0)
          {
            channel.processData(msg.readBytes());
            break;
          }
          if (channel.getMaxDataLength() <= 0 && channel.getDataEol().length() <= 0)
          {
            if (channel.bufferIncoming)
            {
              channel.bufferPacket(msg);
              break;
            }
            onChannelMessage(channel, msg);
            break;
          }
          channel.processInput(msg.readBytes());
        }
        break;

      case 95: // SSH_MSG_CHANNEL_EXTENDED_DATA
        channel = getChannelFromPacket(msg, true);
        if (channel != null)
        {
          onChannelExtendedData(channel, msg);
        }
        break;

      case 96: // SSH_MSG_CHANNEL_EOF
        channel = getChannelFromPacket(msg, false);
        if (channel == null)
          break;

        logMessage(
            "Reached end of data channel [" + channel.getId() + "].");

        onChannelEof(channel);
        break;

      case 97: // SSH_MSG_CHANNEL_CLOSE
        channel = getChannelFromPacket(msg, false);
        if (channel == null)
          break;

        // A close from the peer is answered with our own close, and EOF if enabled, before the
        // channel is removed.
        closeChannel(channel);

        channels.remove("" + channel.getLocalChannelId());

        logMessage("SSH channel [" + channel.getId() +
            "] closed.");
        onChannelClose(channel);
        break;

      case 98: // SSH_MSG_CHANNEL_REQUEST
      {
        channel = getChannelFromPacket(msg, false);
        if (channel == null)
          break;

        String requestType = msg.readString();
        boolean wantReply = msg.readBoolean();
        boolean[] replyFlag = new boolean[]{false};
        boolean isKeepAliveRequest = requestType.equalsIgnoreCase("keepalive@openssh.com");

        // winadj sets keyRenegotiationThreshold to 0, switching automatic rekeying off for the
        // connection, and is answered with failure if a reply is wanted; keepalive requests always
        // succeed; anything else goes to onChannelRequest.
        if (puttyCompatible
            && requestType.equalsIgnoreCase(
            "winadj@putty.projects.tartarus.org"))
        {
          // Disables the key renegotiation threshold.
          keyRenegotiationThreshold = 0L;
        }
        else if (isKeepAliveRequest)
        {
          // Just return success responses to keep alive packet.
          replyFlag[0] = true;
        }
        else
        {
          onChannelRequest(channel, requestType, msg, replyFlag);
        }

        // The reply is 99 on success and 100 otherwise, addressed to the peer's channel id.
        if (wantReply)
        {
          BinaryPacketBuffer reply2;
          if (replyFlag[0])
            reply2 = newPacket((byte) 99);
          else
            reply2 = newPacket((byte) 100);
          reply2.writeInt(channel.getRemoteId());
          channel.sendMessage(reply2);
        }

        // onChannelRequestReply follows only accepted requests that are not keep-alives.
        if (replyFlag[0] && !isKeepAliveRequest)
          onChannelRequestReply(channel, requestType, msg);

        break;
      }

      default:
        return false;
    }

    return true;
  }

  private void drainPendingPackets()
  {
    synchronized (syncObject)
    {
      // Redispatches queued packets from the head and stops at the first one still unhandled,
      // leaving it and the rest for readPacket; unhandled type 82 packets are dropped, and a
      // packet whose dispatch throws is removed before the error propagates.
      while (incomingPackets.size() > 0)
      {
        boolean keep = false;
        try
        {
          BinaryPacketBuffer msg = (BinaryPacketBuffer)
              incomingPackets.elementAt(0);

          if (!dispatchPacket(msg)
              && getPacketType(msg) != 82)
          {
            keep = true;
            break;
          }
        }
        finally
        {
          if (!keep)
            incomingPackets.removeElementAt(0);
        }
      }
    }
  }

  // Enable compression.
  protected void enableCompression()
  {
    // Initialize decompression.
    incomingInflater = new InflaterEngine();
    // Starts fresh zlib streams in both directions, replays bytes that arrived after the switch
    // point through fireDataEvent so they are inflated, and turns auto flush back on.
    incomingInflateBuf = new byte[65536];
    incomingZlibChecked = false;

    // Initialize compression.
    outgoingCompressor = new LzDeflater();
    outgoingCompressBuf = new byte[65536];
    outgoingCompressStarted = false;

    if (pendingCompressedInput.length() > 0)
    {
      fireDataEvent(pendingCompressedInput.toByteArray(), false);
      pendingCompressedInput.clear();
    }

    setAutoFlush(true);
  }

  // Encrypts or decrypts the 4-byte packet length with the chacha20 header key.
  // Writes the result into targetBuffer, or returns it as an int if targetBuffer is null.
  private int cryptPacketLength(byte[] source, int offsetInSource, byte[] nonce, byte[] targetBuffer,
      int offsetInTarget, boolean incoming) throws Exception
  {
    if (CryptoConfigBase.fipsCompliantApi)
      throw new ProviderException("Chacha is not supported in FIPS compliance mode.");

    // A new chacha20 instance keyed by the direction's length key, with the sequence nonce,
    // transforms the 4 length bytes. With a target buffer the result is written there and 0
    // returned; otherwise the result is returned as an int, as fireDataEvent uses to learn
    // packetLength.
    byte[] header = StringUtil.subArray(source, offsetInSource, 4);

    CryptoFacade cipher = new CryptoFacade();
    cipher.initCipher("chacha20", incoming ? incomingPolyKey : outgoingPolyKey,
        nonce, false, 1, 1);

    byte[] transformed = cipher.encrypt(header, 0, 4, true);

    if (targetBuffer != null)
    {
      System.arraycopy(transformed, 0, targetBuffer, offsetInTarget, 4);
      return 0;
    }
    return StringUtil.bytesToInt(transformed, 0, 4);
  }

  // chacha20-poly1305@openssh.com payload: chacha20 with the main key and the sequence number as
  // nonce; block 0 of the keystream gives the Poly1305 key (into polyKey), the data starts at block 1.
  private static byte[] chachaCrypt(byte[] key, byte[] nonce, byte[] data, int offset, int length, byte[] polyKey)
      throws Exception
  {
    CryptoFacade cipher = new CryptoFacade();
    cipher.initCipher("chacha20", key, nonce, false, 1, 1);
    byte[] block0 = cipher.encrypt(new byte[64], 0, 64, false);
    System.arraycopy(block0, 0, polyKey, 0, 32);
    // A zero length skips encryption but still fills polyKey.
    return length == 0 ? EMPTY_BYTES : cipher.encrypt(data, offset, length, true);
  }

  // The tag covers the encrypted length and the encrypted payload.
  private static byte[] chachaTag(byte[] polyKey, byte[] encryptedLength, byte[] encryptedData)
  {
    Poly1305 mac = new Poly1305();
    mac.setKey(polyKey);
    mac.update(encryptedLength, 0, 4);
    mac.update(encryptedData, 0, encryptedData.length);
    mac.finish();
    return mac.getTag();
  }

  // Grows the input buffer to hold at least the given number of bytes,
  // never beyond the current packet length.
  private void ensureInputCapacity(int required)
  {
    if (required <= inputBuffer.length)
      return;

    // Grows to the larger of the need and double the current size capped at packetLength; e.g.
    // 65536 bytes, 70000 needed, packetLength 100000: min(100000, 131072) = 100000.
    int size = Math.max(required,
        (int) Math.min((long) packetLength, 2L * inputBuffer.length));
    byte[] grown = new byte[size];
    System.arraycopy(inputBuffer, 0, grown, 0, inputCount);
    inputBuffer = grown;
  }

  private void appendInput(byte[] data, int offset, int count) throws Exception
  {
    try
    {
      // Overflowing inputBuffer surfaces as 1015, and inputCount advances only after a successful
      // copy.
      System.arraycopy(data, offset, inputBuffer, inputCount,
          count);
    }
    catch (Exception ex)
    {
      String msg = "Packet processing failed: " +
          ProviderException.describe(ex);
      throw new ProviderException(ex, 1015, msg);
    }
    inputCount += count;
  }

  private void decryptBuffered() throws Exception
  {
    // AEAD: nothing happens until the whole packet and tag are buffered, then the body is
    // decrypted and authenticated in one step. Other ciphers decrypt in place every whole block
    // past decryptedCount, so header and body blocks are handled as they arrive.
    if (isInboundAead())
    {
      if (inputCount >= packetLength)
      {
        try
        {
          if (incomingCipher.getAlgorithmId() == 15 &&
              (packetLength - 4 - 16) % 16 != 0)
          {
            throw new ProviderException(1014, "Invalid packet.");
          }

          byte[] lenbuf = new byte[4];

          System.arraycopy(inputBuffer, 0, lenbuf, 0, lenbuf.length);
          byte[] output;
          if (incomingCipher.getAlgorithmId() == 16)
          {
            // Body length leaves out the 4 length bytes and the 16-byte tag; decryptedCount is
            // still 0 at this point.
            int dataLength = inputCount - decryptedCount - 4 - 16;
            byte[] polyKey = new byte[32];
            byte[] encrypted = StringUtil.subArray(inputBuffer, 4, dataLength);
            output = chachaCrypt(incomingChachaKey, receiveIv, encrypted, 0, dataLength, polyKey);
            // A tag mismatch throws 1015 before any plaintext is written into the buffer.
            if (!StringUtil.equalBytes(chachaTag(polyKey, lenbuf, encrypted), StringUtil.subArray(inputBuffer, 4 + dataLength, 16)))
              throw new ProviderException(1015, "Message authentication code incorrect.");
          }
          else
          {
            incomingCipher.initAead(receiveIv, 16, lenbuf, true);

            output = incomingCipher.decryptAead(
                inputBuffer, 4, inputCount - decryptedCount - 4, true);
          }

          // Plaintext overwrites the ciphertext from offset 4; the length bytes stay as received.
          System.arraycopy(output, 0, inputBuffer, decryptedCount + 4,
              output.length);

          incrementCounter(receiveIv);

          decryptedCount += output.length;
        }
        catch (Exception ex)
        {
          String msg = "Packet decryption failed: " +
              ProviderException.describe(ex);
          throw new ProviderException(1015, msg);
        }
      }
      return;
    }

    if (incomingCipher != null
        && !incomingCipher.isNullCipher())
    {
      // Rounds down to whole blocks; e.g. 37 undecrypted bytes with 16-byte blocks decrypt 32 and
      // leave 5 for later.
      int bytes =
          (inputCount - decryptedCount) /
              incomingBlockSize *
              incomingBlockSize;

      if (bytes > 0)
      {
        try
        {
          decryptedCount +=
              transformBlock(receiveIv, inputBuffer, decryptedCount,
                  bytes, inputBuffer, decryptedCount, true);
        }
        catch (Exception ex)
        {
          String msg = "Packet decryption failed: " +
              ProviderException.describe(ex);
          throw new ProviderException(1015, msg);
        }
      }
    }
  }

  // Processes received message data.
  @Override
  public void fireDataEvent(byte[] sourceBuffer, boolean fromTunnel)
  {
    // Runs any chunk of received bytes through the read state machine, possibly finishing several
    // packets per call; each finished packet is verified, inflated and dispatched or queued.
    // Errors are reported rather than thrown.
    try
    {
      if (debugLogging)
      {
        logDebugText("Received " +
            sourceBuffer.length + " bytes:\r\n" + hexDump(sourceBuffer));
        logDebugText("Parameters:\r\n" +
            "  SingleLineMode:  " + getSingleLineMode() + "\r\n" +
            "  ProcessState:    " + readState + "\r\n" +
            "  InRead:          " + inputCount + "\r\n" +
            "  InDecrypted:     " + decryptedCount + "\r\n" +
            "  InPacketLength:  " + packetLength + "\r\n" +
            "  BlockSize:       " + incomingBlockSize + "\r\n" +
            "  InMacLength:     " + incomingMacLength + "\r\n" +
            "  InMacIndex:      " + macIndex + "\r\n");
      }

      // Ignore events when not receiving in binary mode.
      if (getSingleLineMode())
        return;

      int bytesLeft = sourceBuffer.length;
      int offset = 0;
      while (bytesLeft > 0)
      {
        switch (readState)
        {
          // Initial state.
          case 0:
            // Start of a packet: counters are reset, and for ETM the HMAC is primed with the
            // sequence number because the length bytes are fed in as they arrive.
            macIndex = 0;
            decryptedCount = 0;
            inputCount = 0;
            packetLength = 0;

            if (incomingEtm)
            {
              // Prepare the sequence number for MAC verification.
              if (incomingMac != null)
              {
                incomingMac.resetMac();
                byte[] seqnum =
                    StringUtil.intToBytes(incomingSeq);
                incomingMac.updateMac(seqnum, false);
              }
              readState = 4;
              continue;
            }
            readState = 1;
            continue;

          // Reading the packet header.
          case 1:
            if (isInboundAead())
            {
              // An AEAD header is just the 4 length bytes; packetLength adds them and the 16-byte
              // tag, e.g. a length of 48 gives 68.
              int bytesToCopy = Math.min(bytesLeft, 4 - inputCount);
              appendInput(sourceBuffer, offset, bytesToCopy);
              offset += bytesToCopy;
              bytesLeft -= bytesToCopy;

              if (inputCount < 4)
                continue;

              if (incomingCipher.getAlgorithmId() == 16)
              {
                packetLength = 4 + cryptPacketLength(inputBuffer, 0, receiveIv, null, 0, true) + 16;
              }
              else
              {
                packetLength = 4 + StringUtil.bytesToInt(inputBuffer, 0, 4) + 16;
              }
            }
            else
            {
              // Other modes read one whole block first, since the length may be encrypted inside
              // it; e.g. with 16-byte blocks, 16 bytes are needed before the length is known.
              int bytesToCopy = Math.min(bytesLeft, incomingBlockSize
                  - inputCount);
              appendInput(sourceBuffer, offset, bytesToCopy);
              offset += bytesToCopy;
              bytesLeft -= bytesToCopy;

              // Loop for more data if necessary.
              if (inputCount < incomingBlockSize)
                continue;

              // Decrypt header buffer.
              if (incomingCipher != null)
                decryptBuffered();

              // packetLength adds the 4 length bytes; the MAC is not included and is read
              // separately.
              packetLength = StringUtil.getInt(inputBuffer, 0) + 4;
            }

            if (debugLogging)
              logDebugText("Header Read(" + inputCount + ") bytes, Decrypted(" +
                  decryptedCount + ") bytes:\r\n" +
                  formatHex(inputBuffer, 0, inputCount) +
                  "\r\nPacket Length: " + packetLength);

            // Verify packet length; the buffer grows as the body arrives.
            if (packetLength < 5 || packetLength < inputCount)
              throw new ProviderException(1015, "Invalid packet length.");

            // A packetLength below 5, or shorter than what was already read, is rejected with 1015
            // just above.
            readState = 2;
            // fall through

          // Reading the packet body.
          case 2:
          {
            // Copying stops at the packet end so leftover bytes remain for the MAC or the next
            // packet; for ETM the still-encrypted bytes go into the MAC before decryption.
            int bytesToCopy = Math.min(bytesLeft, packetLength
                - inputCount);

            if (incomingEtm)
            {
              if (incomingUmac != null)
                incomingUmac.updateUmac(sourceBuffer, offset, bytesToCopy);
              else if (incomingMac != null)
                incomingMac.updateMacRange(sourceBuffer, offset, bytesToCopy, false);
            }

            // The buffer grows as body bytes arrive.
            ensureInputCapacity(inputCount + bytesToCopy);
            appendInput(sourceBuffer, offset, bytesToCopy);

            if (incomingCipher != null)
              decryptBuffered();

            offset += bytesToCopy;
            bytesLeft -= bytesToCopy;

            if (debugLogging)
              logDebugText("Body Read(" + inputCount + ") bytes, Decrypted(" +
                  decryptedCount + ") bytes:\r\n" +
                  formatHex(inputBuffer, 0, inputCount));

            // Loop for more data if necessary.
            if (inputCount < packetLength)
              continue;
            // State 3 means only the MAC remains; there is no case for it, so control goes to the
            // MAC collection below.
            readState = 3;
            break;
          }

          // Reading the length of an encrypt-then-mac packet.
          case 4:
          {
            // Reads the 4 clear ETM length bytes into the MAC and the buffer; they count as
            // already decrypted.
            int bytesToCopy = Math.min(4 - inputCount, bytesLeft);

            if (incomingUmac != null)
            {
              incomingUmac.updateUmac(sourceBuffer, offset, bytesToCopy);
              System.arraycopy(sourceBuffer, offset, inputBuffer, inputCount, bytesToCopy);
            }
            else if (incomingMac != null)
            {
              incomingMac.updateMacRange(sourceBuffer, offset, bytesToCopy, false);
              System.arraycopy(sourceBuffer, offset, inputBuffer, inputCount, bytesToCopy);
            }

            inputCount += bytesToCopy;
            decryptedCount += bytesToCopy;
            bytesLeft -= bytesToCopy;
            offset += bytesToCopy;

            if (inputCount < 4)
              continue;

            packetLength = StringUtil.getInt(inputBuffer, 0) + 4;
            if (debugLogging)
              logDebugText("ETM Header Read(" + inputCount + ") bytes, Packet Length: " +
                  packetLength);

            // Verify packet length; the buffer grows as the body arrives.
            if (packetLength < 5)
              throw new ProviderException(1015, "Invalid packet length.");

            readState = 2;
            continue;
          }

          default:
            break;
        }

        // MAC bytes may also arrive split across calls; macIndex tracks progress.
        if (incomingMacLength > 0)
        {
          int bytesToCopy = Math.min(bytesLeft, incomingMacLength - macIndex);
          System.arraycopy(sourceBuffer, offset, incomingMac2, macIndex, bytesToCopy);

          macIndex += bytesToCopy;
          offset += bytesToCopy;
          bytesLeft -= bytesToCopy;
        }

        // Loop for more data if necessary.
        if (macIndex < incomingMacLength)
        {
          continue;
        }

        // Without ETM the UMAC covers the plaintext packet now; with ETM it was fed while reading.
        if (incomingUmac != null)
        {
          if (!incomingEtm)
            incomingUmac.updateUmac(inputBuffer, 0, packetLength);
          incomingUmac.setUmacNonce(StringUtil.longToBytes((long) incomingSeq));

          if (!ByteBuilder.equalBytes(
              incomingUmac.getUmac(), incomingMac2))
          {
            String msg =
                "SSH packet verification failed: UMAC mismatch (sequence number " +
                    incomingSeq + ").";
            throw new ProviderException(1015, msg);
          }
        }
        else if (incomingMac != null)
        {
          // Without ETM the HMAC is computed now over sequence number and plaintext; with ETM only
          // the final step remains.
          if (!incomingEtm)
          {
            incomingMac.resetMac();
            byte[] seqnum =
                StringUtil.intToBytes(incomingSeq);
            incomingMac.updateMac(seqnum, false);
            incomingMac.updateMacRange(inputBuffer, 0, packetLength, false);
          }
          // Only incomingMacLength bytes are compared, so a -96 MAC checks its first 12 bytes.
          incomingMac.updateMac(CryptoConfigBase.EMPTY_BYTES, true);
          byte[] computedMac = incomingMac.getMac();

          // Verify MAC.
          for (int i = 0; i < incomingMacLength; i++)
          {
            if (computedMac[i] != incomingMac2[i])
            {
              String msgx =
                  "SSH packet verification failed: HMAC mismatch (sequence number " +
                      incomingSeq + ").";
              throw new ProviderException(1015, msgx);
            }
          }
        }

        // The sequence number advances only after verification; the payload skips length and
        // padding byte and drops the padding and any AEAD tag. E.g. AEAD packetLength 68, padding
        // 22: 68 - 5 - 22 - 16 = 25 payload bytes.
        incomingSeq++;
        byte[] packetBuffer = StringUtil.subArray(inputBuffer,
            5, packetLength - 5 - (inputBuffer[4] & 0xff)
                - (isInboundAead() ? 16 : 0));

        int pos = 0;

        // Decompress payload
        if (incomingInflater != null)
        {
          // The zlib header is checked once per stream: method 8, window value at most 127, no
          // preset dictionary, and CMF*256 + FLG divisible by 31; a failure throws 1016.
          if (!incomingZlibChecked)
          {
            String err = null;

            // Verify ZLIB header.
            int cmf = packetBuffer[pos++] & 0xff;
            int flg = packetBuffer[pos++] & 0xff;

            if ((cmf & 0xf) != 8)
              err = "Unsupported compression algorithm, or stream is not in zlib format.";
            else if (cmf > 127)
              err = "Unsupported LZ77 window size.";
            else if ((flg & 0x20) == 32)
              err = "Dictionaries are not supported.";
            else if (((cmf << 8) + flg) % 31 != 0)
              err = "FCHECK value is incorrect.";

            if (err != null)
              throw new ProviderException(1016, err);
            incomingZlibChecked = true;
          }

          incomingInflater.setInput(packetBuffer, pos,
              packetBuffer.length - pos);

          int outLength = 0;
          // Inflates into a buffer that grows by 64 KiB until the inflater reports no input left.
          do
          {
            if (incomingInflateBuf.length == outLength)
            {
              byte[] newPayload = new byte[outLength + 65536];
              System.arraycopy(incomingInflateBuf, 0,
                  newPayload, 0, outLength);
              incomingInflateBuf = newPayload;
            }

            outLength += incomingInflater.inflate(
                incomingInflateBuf, outLength,
                incomingInflateBuf.length - outLength);
          } while (incomingInflater.getRemaining() > 0);
          packetBuffer = StringUtil.subArray(incomingInflateBuf,
              0, outLength);
        }

        // Reset read state to process the next packet.
        readState = 0;

        // Parse packet message type and create reader.
        BinaryPacketBuffer decode = new BinaryPacketBuffer(packetBuffer);
        // Reading the type byte moves the reader to the first field, where the handlers expect it;
        // getPacketType still reads byte 0.
        decode.readByte();

        logPacket(decode, false);

        if (!dispatchPacket(decode))
        {
          // Unhandled packets are queued, and waiters are woken either way.
          incomingPackets.addElement(decode);
        }
        HashtableUtil.notifyWaiters(syncObject);

        // Check for "delayed compression" to be kicked in.
        if (incomingPackets.size() > 0
            && serverCompression.equals("zlib@openssh.com")
            && getPacketType(decode) == 52)
        {
          // Remember remaining input.
          if (bytesLeft > 0)
            pendingCompressedInput.writeRange(sourceBuffer, offset, sourceBuffer.length);

          setAutoFlush(false);
          return;
        }

        // Check if the key renegotiation threshold has been exceeded.
        if (keyState == 4)
        {
          // Received packet bytes add to the rekey count; once it reaches a positive threshold
          // with no rekey or send running, rekeying defers packets in dispatchPacket until the
          // peer's KEXINIT, and ours is sent. The default threshold is 1073741824 bytes.
          bytesSinceKex += (long) packetLength;
          if (bytesSinceKex >= keyRenegotiationThreshold
              && keyRenegotiationThreshold > 0L
              && !rekeying
              && !sendingPacket)
          {
            rekeying = true;
            keyState = 4;

            logMessage(
                "Key renegotiation threshold exceeded. Beginning key renegotiation.");
            sendKexInit();
          }
        }
      }
    }
    catch (Exception ex)
    {
      // Other exception types are wrapped so reportError always receives a ProviderException.
      reportError(ex instanceof ProviderException
          ? (ProviderException) ex
          : new ProviderException(ex));
    }
  }

  private boolean isOutboundAead()
  {
    // Based on the installed cipher object, unlike isAeadCipher, which checks a negotiated name
    // before any cipher exists.
    return outgoingCipher != null && outgoingCipher.isAead();
  }

  private boolean isInboundAead()
  {
    return incomingCipher != null && incomingCipher.isAead();
  }

  private boolean isAeadCipher(String algorithmName)
  {
    // Both spellings of AES-GCM plus chacha20-poly1305 count as AEAD.
    return algorithmName.equals("aes128-gcm@openssh.com")
        || algorithmName.equals("aes256-gcm@openssh.com")
        || algorithmName.equals("AEAD_AES_128_GCM")
        || algorithmName.equals("AEAD_AES_256_GCM")
        || algorithmName.equals("chacha20-poly1305@openssh.com");
  }

  // Returns a copy of the message with password or key blob values masked.
  private byte[] maskPasswords(byte[] message, int startOffset)
  {
    // Works on a copy so the packet is left unchanged. For a password userauth request the
    // password, and the new one when a change is requested, become '*' (42); for types 31 and 33
    // the first length-prefixed field is masked.
    byte[] clearMessage = new byte[message.length];
    System.arraycopy(message, 0, clearMessage, 0, clearMessage.length);
    BinaryPacketBuffer msg = new BinaryPacketBuffer(clearMessage);
    msg.skip(startOffset);

    // Extract message type.
    byte messageType = msg.readByte();

    if (messageType == 50)
    {
      // Skip user name.
      msg.readString();

      // Skip service name.
      msg.readString();

      // A request with no method name, or a method other than password, returns the unmasked input
      // array.
      if (msg.remaining() == 0)
        return message;
      String authMethod = msg.readString();
      if (!authMethod.equals("password"))
        return message;

      boolean changePassword = msg.readBoolean();

      // Read clear text password length.
      int length = msg.readInt();

      // Mask password value bytes.
      for (int i = 0; i < length; i++)
      {
        clearMessage[msg.getPosition() + i] = 42;
      }

      // Mask the new password that may be set in the request.
      if (changePassword)
      {
        // Skip old password.
        msg.skip(length);

        int newLength = msg.readInt();

        for (int i = 0; i < newLength; i++)
        {
          clearMessage[msg.getPosition() + i] = 42;
        }
      }
    }
    else if (messageType == 31 || messageType == 33
        || messageType == 33)
    {
      int length = msg.readInt();

      for (int i = 0; i < length; i++)
      {
        clearMessage[msg.getPosition() + i] = 42;
      }
    }
    return clearMessage;
  }

  // Log an SSH packet sent to or received from a remote host.
  private void logPacket(BinaryPacketBuffer msg, boolean sent)
  {
    // Logs only at level 2 or above; level 3 also dumps the bytes.
    if (logLevel > 1)
    {
      logMessage(logLevel, describePacket(msg, sent, logLevel == 3), "Info");
    }
  }

  // Dumps out the set of local or remote algorithms.
  private void logAlgorithms(boolean local, String[] kex, String[] pkey, String[] enc, String[] mac, String[] comp)
  {
    if (logLevel < 2)
      return;

    String hint = local ? "Local Algorithms: " : "Remote Algorithms: ";

    hint += "\r\n    Key exchange algorithms: \r\n        " + StringUtil.join(kex, ",\r\n        ");
    hint += "\r\n    Server host key algorithms: \r\n        " + StringUtil.join(pkey, ",\r\n        ");
    hint += "\r\n    Encryption algorithms: \r\n        " + StringUtil.join(enc, ",\r\n        ");
    hint += "\r\n    MAC algorithms: \r\n        " + StringUtil.join(mac, ",\r\n        ");
    hint += "\r\n    Compression algorithms: \r\n        " + StringUtil.join(comp, ",\r\n        ");

    if (local)
    {
      String[] sig = StringUtil.split(getSignatureAlgorithms(), ",");
      hint += "\r\n    Public key signature algorithms: \r\n        " + StringUtil.join(sig, ",\r\n        ");
    }

    log(2, hint);
  }

  // Creates a description from an SSH packet.
  private String describePacket(BinaryPacketBuffer msg, boolean sent, boolean includeData)
  {
    PacketBuffer ff = new PacketBuffer();

    // Sent buffers still carry the 5 header bytes before the type and received ones start at it,
    // hence the offset.
    int ofs = sent ? 5 : 0;
    byte[] pan = msg.getBuffer();
    // Masking happens on a copy before formatting.
    if (getMaskSensitive() && pan[ofs] == 50)
    {
      pan = maskPasswords(pan, ofs);
    }
    if (maskPublicKeys && (pan[ofs] == 31 || pan[ofs] == 33 || pan[ofs] == 33))
    {
      pan = maskPasswords(pan, ofs);
    }

    // Determine message type.
    String strMsg = "Unknown";
    switch (pan[ofs])
    {
      case 1:
        strMsg = "SSH_MSG_DISCONNECT";
        break;

      case 2:
        strMsg = "SSH_MSG_IGNORE";
        break;

      case 3:
        strMsg = "SSH_MSG_UNIMPLEMENTED";
        break;

      case 4:
        strMsg = "SSH_MSG_DEBUG";
        break;

      case 5:
        strMsg = "SSH_MSG_SERVICE_REQUEST";
        break;

      case 6:
        strMsg = "SSH_MSG_SERVICE_ACCEPT";
        break;

      case 7:
        strMsg = "SSH_MSG_EXT_INFO";
        break;

      case 20:
        strMsg = "SSH_MSG_KEXINIT";
        break;

      case 21:
        strMsg = "SSH_MSG_NEWKEYS";
        break;

      case 30:
        strMsg = "SSH_MSG_KEXDH_INIT";
        break;

      case 31:
        strMsg = "SSH_MSG_KEXDH_REPLY";
        break;

      case 32:
        strMsg = "SSH_MSG_KEX_DH_GEX_INIT";
        break;

      case 33:
        strMsg = "SSH_MSG_KEX_DH_GEX_REPLY";
        break;

      case 34:
        strMsg = "SSH_MSG_KEX_DH_GEX_REQUEST";
        break;

      case 50:
        strMsg = "SSH_MSG_USERAUTH_REQUEST";
        break;

      case 51:
        strMsg = "SSH_MSG_USERAUTH_FAILURE";
        break;

      case 52:
        strMsg = "SSH_MSG_USERAUTH_SUCCESS";
        break;

      case 53:
        strMsg = "SSH_MSG_USERAUTH_BANNER";
        break;

      case 60:
        strMsg = "SSH_MSG_USERAUTH_PK_OK (or SSH_MSG_USERAUTH_INFO_REQUEST)";
        break;

      case 61:
        strMsg = "SSH_MSG_USERAUTH_INFO_RESPONSE";
        break;

      case 63:
        strMsg = "SSH_MSG_USERAUTH_GSSAPI_EXCHANGE_COMPLETE";
        break;

      case 64:
        strMsg = "SSH_MSG_USERAUTH_GSSAPI_ERROR";
        break;

      case 65:
        strMsg = "SSH_MSG_USERAUTH_GSSAPI_ERRTOK";
        break;

      case 66:
        strMsg = "SSH_MSG_USERAUTH_GSSAPI_MIC";
        break;

      case 80:
        strMsg = "SSH_MSG_GLOBAL_REQUEST";
        break;

      case 81:
        strMsg = "SSH_MSG_REQUEST_SUCCESS";
        break;

      case 82:
        strMsg = "SSH_MSG_REQUEST_FAILURE";
        break;

      case 90:
        strMsg = "SSH_MSG_CHANNEL_OPEN";
        break;

      case 91:
        strMsg = "SSH_MSG_CHANNEL_OPEN_CONFIRMATION";
        break;

      case 92:
        strMsg = "SSH_MSG_CHANNEL_OPEN_FAILURE";
        break;

      case 93:
        strMsg = "SSH_MSG_CHANNEL_WINDOW_ADJUST";
        break;

      case 94:
        strMsg = "SSH_MSG_CHANNEL_DATA";
        break;

      case 95:
        strMsg = "SSH_MSG_CHANNEL_EXTENDED_DATA";
        break;

      case 96:
        strMsg = "SSH_MSG_CHANNEL_EOF";
        break;

      case 97:
        strMsg = "SSH_MSG_CHANNEL_CLOSE";
        break;

      case 98:
        strMsg = "SSH_MSG_CHANNEL_REQUEST";
        break;

      case 99:
        strMsg = "SSH_MSG_CHANNEL_SUCCESS";
        break;

      case 100:
        strMsg = "SSH_MSG_CHANNEL_FAILURE";
        break;

      default:
        break;
    }

    // Determine GSS message type, if necessary.
    if (this.kexAlgorithm.length() > 0
        && KexAlgorithms.isGssKex(this.kexAlgorithm))
    {
      // GSS key exchange reuses types 30 to 34 and adds 40 and 41, so these names replace the
      // plain DH names when the negotiated kex is GSS.
      switch (pan[ofs])
      {
        case 30:
          strMsg = "SSH_MSG_KEXGSS_INIT";
          break;

        case 31:
          strMsg = "SSH_MSG_KEXGSS_CONTINUE";
          break;

        case 32:
          strMsg = "SSH_MSG_KEXGSS_COMPLETE";
          break;

        case 33:
          strMsg = "SSH_MSG_KEXGSS_HOSTKEY";
          break;

        case 34:
          strMsg = "SSH_MSG_KEXGSS_ERROR";
          break;

        case 40:
          strMsg = "SSH_MSG_KEXGSS_GROUPREQ";
          break;

        case 41:
          strMsg = "SSH_MSG_KEXGSS_GROUP";
          break;

        default:
          break;
      }
    }

    if (pan[ofs] == 94 && !logChannelData)
      includeData = false;

    // Pads the type number to three columns: type 5 gets two spaces, 94 one and 100 none.
    String padd = pan[ofs] >= 100 ? "" : (pan[ofs] >= 10 ? " " : "  ");
    ff.format("[SSH] %s packet type (%d)%s%s.",
        sent ? "Outgoing" : "Incoming",
        Byte.valueOf(pan[ofs]), padd, strMsg);

    if (includeData)
    {
      // The raw data follows starting from after the header.
      ff.append("\r\n");
      ff.append(formatHex(pan, ofs, pan.length - ofs));
    }

    return ff.getText();
  }

  private void logDebugText(String text)
  {
    if (debugLogging)
    {
      // Every debug message ends with CRLF.
      if (!text.endsWith("\r\n"))
        text += "\r\n";
      onDebugMessage("[Debug] " + text);
    }
  }

  // Formats an array of bytes, displaying 16 bytes on each line.
  private String hexDump(byte[] array)
  {
    return formatHex(array, 0, array.length);
  }

  private String formatHex(byte[] array, int offset, int count)
  {
    StringBuffer format = new StringBuffer();

    // The range is clamped to the array end, and each line holds up to 16 bytes as hex, each
    // followed by a space.
    int max = Math.min(array.length,
        offset + count);
    for (int y = offset; y < max; y += 16)
    {
      for (int x = 0; x < 16 && y + x < max; x++)
      {
        format.append(StringUtil.toHex(array[y + x], 1, true));
        format.append(" ");
      }
      format.append("\r\n");
    }

    return format.toString();
  }

  // Builds the list of kex algorithms, replacing the GSS short names.
  private String buildKexList()
  {
    // Expands GSS short names to the full KexAlgorithms constants in the array returned by
    // getKexAlgorithmList.
    String[] algorithms = getKexAlgorithmList();
    for (int i = 0; i < algorithms.length; i++)
    {
      if (algorithms[i].equals("gss-group14-sha256"))
        algorithms[i] = KexAlgorithms.KEX_GSS_GROUP14_SHA256;
      else if (algorithms[i].equals("gss-group16-sha512"))
        algorithms[i] = KexAlgorithms.KEX_GSS_GROUP16_SHA512;
      else if (algorithms[i].equals("gss-nistp256-sha256"))
        algorithms[i] = KexAlgorithms.KEX_GSS_NISTP256_SHA256;
      else if (algorithms[i].equals("gss-curve25519-sha256"))
        algorithms[i] = KexAlgorithms.KEX_GSS_CURVE25519_SHA256;
      else if (algorithms[i].equals("gss-group14-sha1"))
        algorithms[i] = KexAlgorithms.KEX_GSS_GROUP14_SHA1;
      else if (algorithms[i].equals("gss-gex-sha1"))
        algorithms[i] = KexAlgorithms.KEX_GSS_GEX_SHA1;
    }

    return StringUtil.join(algorithms, ",");
  }

  // Logs a simple message to the log.
  public void logMessage(String message)
  {
    log(1, message);
  }

  // Writes a message to the log and raises the debug message event.
  public void log(int level, String message)
  {
    // Logs at the given level and raises onDebugMessage regardless of logLevel.
    logAtLevel(level, message, "Info");
    onDebugMessage(message);
  }

  // Logs a warning message to the log.
  public void logWarning(String message)
  {
    // Logged at level 1, the same level as ordinary messages.
    logAtLevel(1, message, "Info");
  }

  // Logs a verbose message to the log.
  public void logVerbose(String message, String logGroup)
  {
    logAtLevel(2, message, logGroup);
  }

  // Logs a message to the log with a given minimum message level.
  public void logAtLevel(int minLevel, String message, String logGroup)
  {
    // Drops messages whose level exceeds logLevel; e.g. with logLevel 1 a verbose level-2 message
    // is skipped.
    if (minLevel > logLevel)
      return;

    logMessage(minLevel, message, logGroup);
  }

  protected static boolean isX509Signature(String oid)
  {
    // Case-insensitive match on the two x509v3 signature names; null or empty gives false.
    if (StringUtil.isNullOrEmpty(oid))
      return false;
    return oid.equalsIgnoreCase("x509v3-sign-rsa")
        || oid.equalsIgnoreCase("x509v3-sign-dss");
  }

  @Override
  public void fireProtocolEvent(int target, String value)
  {
    // Also sets keyState to 0, so isKeyExchangeDone is false afterwards and ordinary sends wait
    // for a new exchange.
    super.fireProtocolEvent(target, value);
    keepAliveCount = 0;
    keyState = 0;
  }

  @Override
  public void fireConnectionEvent(int state, String remotePath)
  {
    super.fireConnectionEvent(state, remotePath);
    keepAliveCount = 0; // Reset the keep alive count.
  }

  @Override
  public void fireReadyEvent()
  {
    // Flushes pending output and clears the write-blocked flag 4 on every channel, then signals
    // writable channels.
    resetChannelFlags(1);
  }

  /*
  The functions in this section must be implemented by subclasses.
  */

  protected abstract void onChannelClose(SshChannel channel);

  /**
   * Receives whole data packets for channels with no length or EOL limit that do not buffer
   * incoming data.
   */
  protected abstract void onChannelMessage(SshChannel channel, BinaryPacketBuffer msg);

  /**
   * Set accepted[0] to true to accept; requestData is everything after the fixed open fields.
   */
  protected abstract void onChannelOpenRequest(String channelId, String channelType, byte[] requestData,
                                               boolean[] accepted);

  /**
   * Called after a local open is confirmed and after an incoming open is accepted.
   */
  protected abstract void onChannelOpened(SshChannel channel);

  /**
   * Set success[0] to accept; dispatchPacket sends the reply when one was wanted.
   */
  protected abstract void onChannelRequest(SshChannel channel, String requestType, BinaryPacketBuffer msg,
                                           boolean[] success);

  /**
   * Called after an accepted request that is not a keep-alive.
   */
  protected abstract void onChannelRequestReply(SshChannel channel, String requestType, BinaryPacketBuffer msg);

  /**
   * Receives every message passed to log and the debug text from logDebugText.
   */
  protected abstract void onDebugMessage(String message);

  /**
   * Default does nothing on end of data.
   */
  protected void onChannelEof(SshChannel channel)
  {
  }

  /**
   * Default ignores extended data.
   */
  protected void onChannelExtendedData(SshChannel channel, BinaryPacketBuffer msg)
  {
  }

  /**
   * Called when a channel opens or becomes writable again; the default does nothing.
   */
  protected void onChannelReady(SshChannel channel)
  {
  }
}
