package SelveVik;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;

/**
 * Implements TlsEventListener so the internal TLS handler, which receives this instance through
 * config.setEventListener, can report status, certificates and handshake completion back here. The
 * transport object and the deferred-action queue are created once in the constructor and reused by
 * every connect this instance makes, while the platform engine is created lazily; resetState
 * returns the settings to their defaults without replacing the transport.
 */
public class SecureTcpClient extends ScriptSession implements TlsEventListener {
  /**
   * Terminator used while reading an HTTP proxy's reply; handleHttpProxyData then strips a
   * trailing CR byte (13) from the status line itself.
   */
  private static final byte[] LF_BYTES = new byte[]{10};

  /**
   * Text for SOCKS 5 reply codes, indexed directly by the reply byte; handleSocksReply falls back
   * to "Unassigned" for any code outside the table, negative bytes included.
   */
  private static final String[] socksErrorMessages;
  /**
   * Text for SOCKS 4 reply codes 91 to 93, indexed by code minus 90; entry 0 is never read because
   * code 90 takes the success branch.
   */
  private static final String[] identdErrorMessages;
  private String httpVersion = "HTTP/1.0";
  /**
   * Connection phase: 0 disconnected, 1 connecting, 2 connected, 3 disconnecting, as the
   * isDisconnected, isConnecting, isConnected and isDisconnecting methods read it. doConnect sets
   * 1 or 3 before calling the transport, onConnectDone sets 2 or 0, and onDisconnected sets 0.
   */
  private int state = 0;
  /**
   * Position inside the current proxy handshake; each handler gives the numbers its own meaning
   * (SOCKS 5 uses 1 to 4, NTLM and Negotiate 1 to 6, digest 1 to 7), and doConnect sets it back to
   * 0 on every connect.
   */
  private int tunnelStep = 0;
  /**
   * 1 when doConnect waits synchronously for the state to change, 2 when it returns at once; the
   * handshake error paths force state to 0 only in mode 1, which is what ends that wait.
   */
  private int connectMode = 0;
  /**
   * Whether the transport may read: setAutoFlush forwards it only while connected, and
   * finishConnect applies the stored value when the connection completes.
   */
  private boolean autoFlush = true;
  /**
   * Line terminator the transport should use; setSendBytes applies it while connected and
   * applySocketSettings at connect completion, after the proxy handshakes have replaced it
   * temporarily.
   */
  private byte[] terminator = EMPTY_BYTES;
  /**
   * Read block size, also exposed as MaxLineLength; readResponseFor uses it as the starting
   * capacity of responseBuffer.
   */
  private int bufferSize = 2048;
  private boolean singleLine;
  private int remotePort = 0;
  private String remoteHost = "";
  /**
   * Local endpoint reported by a SOCKS 5 proxy in listener mode; while connected, getLocalHost and
   * getLocalPort prefer these to the transport's own values.
   */
  protected int localPortValue = 0;
  protected String localHostName = "";
  /**
   * Set by requestPendingFlush when the connection can take output and cleared by the transport's
   * write-done callback; getResponseFlag returns it.
   */
  protected boolean pendingOutput = false;
  /**
   * Address text assembled across the two reads of a SOCKS 5 reply in listener mode; null means no
   * address is being collected, so the reply completes the connect instead.
   */
  private String pendingHost = "";
  /**
   * Transport for this instance, created once in the constructor; its callbacks are where every
   * connect, data, error and close event enters this class.
   */
  protected TcpConnection connection = null;
  protected String domain = "";
  /**
   * Created on the first buildNtlmResponse call and then reused, so the same context produces both
   * the first token and the answer to the proxy's challenge; the decode and encode helpers return
   * "" until it exists.
   */
  private NtlmAuth ntlmAuthenticator = null;
  private boolean noLmResponseNtlmV1 = true;
  protected boolean useSystemSspi = false;
  protected boolean extendedProtection = false;
  protected int sslModeOnEnable = 0;
  private String kerberosSpn = "";
  /**
   * Proxy settings; null disables proxying (setFirewall(null)), and every Firewall* name in
   * getConfigValue recreates an empty one on demand.
   */
  protected ProxyConfig firewall = new ProxyConfig();
  /**
   * Extra bytes written after the headers of each CONNECT request and before the CRLF that ends
   * them.
   */
  private byte[] firewallData = EMPTY_BYTES;
  /**
   * Transport line mode and terminator saved by onRemoteDisconnect before a proxy handshake
   * changes them; the digest and NTLM handlers put them back once the tunnel is open.
   */
  private boolean savedFlag = false;
  private byte[] savedBytes = EMPTY_BYTES;
  private DigestAuth digestAuthenticator = new DigestAuth();
  private String proxyExceptionsList = "";
  /**
   * Collects bytes for readResponseFor while connected, and proxy reply lines during a handshake;
   * each use clears it after handling a unit so the next one starts empty.
   */
  private ByteBuilder responseBuffer = new ByteBuilder();
  /**
   * During an HTTP CONNECT it collects the reply's status line; during NTLM or Negotiate it
   * collects the challenge token taken from Proxy-Authenticate.
   */
  private ByteBuilder headerBuffer = new ByteBuilder();
  /**
   * Body length of a 401 or 407 proxy reply, or the length of the current chunk when the body is
   * chunked; bytesRead counts toward it and chunkedEncoding says which case applies.
   */
  private int contentLength = 0;
  private int bytesRead = 0;
  private boolean chunkedEncoding = false;
  /**
   * Status line of an HTTP proxy reply without its CR; null while that line is still arriving,
   * which is how handleHttpProxyData tells the status line from the header lines after it.
   */
  private byte[] firewallResponseHead = EMPTY_BYTES;
  private boolean firewallListener = false;
  /**
   * Queue of callbacks that must run on the master thread; other threads schedule onto it and
   * block in waitForDispatch until it is idle.
   */
  private DeferredAction sslHandler = null;
  /**
   * When true, reportStatus also defers status events to the master thread; set through the
   * hf13FireConnectionStatusFromMainThread or SynchronizeConnectionStatusEvent names.
   */
  private boolean fireStatusFromMainThread = false;
  /**
   * Receives data while connected and no readResponseFor call is waiting; a write failure is
   * recorded as the session error.
   */
  private OutputStream outputStream = null;
  protected boolean closeStreamAfterTransfer = true;
  private boolean autoReconnect = true;
  private boolean timeoutCacheValid = false;
  private boolean fireFlag = false;
  private boolean allowNoCloseNotify = false;
  private int connectionTimeoutCache = 0;
  /**
   * ConnectionTimeout; when positive it replaces timeoutCount for the length of a connect and sets
   * the TLS handshake wait in finishConnect, while 0 leaves the general timeout in charge.
   */
  private int connectionTimeout = 0;
  /**
   * Platform TLS engine, created by ensureEngine when a setting or a handshake needs it and used
   * only when needsSecurityCheck() is false.
   */
  private SslSocketWrapper sslEngine = null;
  /**
   * Session data saved by onFailure (the engine's session here, a handle to it in sslSocketArg),
   * which waitForConnect offers to the next handshake when ReuseSSLSession is on.
   */
  private Object socketFactoryArg = null;
  private Object sslSocketArg = null;
  private boolean hasSocketFactory = false;
  /**
   * Process-wide cache of SslSocketConnection.enabledCiphers(): -1 until first asked, then 0 or 1.
   */
  private static int platformSslAvailable = -1;
  public String enabledCipherSuites = "*";
  /**
   * Bit set of enabled protocol versions; 0x3000 (12288) are the TLS 1.3 bits tested in
   * setSslEnabledProtocols, checkProvider and closeSockets, and 48 and 12 are the SSL 3.0 and SSL
   * 2.0 bits refused by checkProtocols.
   */
  public int enabledProtocols = 4032;
  public int maxTransferBufferSize = 2048;
  /**
   * Server certificate last seen by checkServerCertificate; getSslCertificate returns it on the
   * internal path.
   */
  private CertificateEntry lastCertificate = null;
  private CertificateSelector clientCertSelector = null;
  private Object sslSessionObject = null;
  private String tls12SignatureAlgorithms = "sha512-ecdsa,sha512-rsa,sha512-dsa,sha384-ecdsa,sha384-rsa,sha384-dsa,sha256-ecdsa,sha256-rsa,sha256-dsa,sha224-ecdsa,sha224-rsa,sha224-dsa,sha1-ecdsa,sha1-rsa,sha1-dsa";
  private String tls12SupportedGroups = "ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1";
  private String alpnExtension = "";
  private String sslSessionInfo = "";
  private String sslCaCerts = "";
  private String sslServerCaCerts = "";
  private boolean allowWeakDhKeys = false;
  private boolean logSslPackets = false;
  private boolean sslDebugEnabled = false;
  private byte[] sslExtensions = EMPTY_BYTES;
  private String sslKeyLogFile = "";
  private EncoderOptions sslOptions = new EncoderOptions();
  private String tls13SignatureAlgorithms = "rsa_pss_sha256,rsa_pss_sha384,rsa_pss_sha512,rsa_pkcs1_sha256,rsa_pkcs1_sha384,rsa_pkcs1_sha512,ecdsa_secp256r1_sha256,ecdsa_secp384r1_sha384,ecdsa_secp521r1_sha512,ed25519,ed448";
  private String tls13SupportedGroups = "ecdhe_x25519,ecdhe_x448,ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1,ffdhe_2048,ffdhe_3072,ffdhe_4096,ffdhe_6144,ffdhe_8192";
  private String tls13KeyShareGroups = "ecdhe_x25519,ecdhe_secp256r1,ecdhe_secp384r1,ffdhe_2048,ffdhe_3072";
  public String sslProviderName = "*";
  /**
   * Treated as the trusted server certificate by checkServerCertificate (through
   * getClientCertificateSelected) and handed to the platform engine's trust manager.
   */
  private CertificateEntry clientCertificate = null;
  protected CertificateEntry serverCertificate = null;
  /**
   * Certificate with private key offered by this side; setPrivateCertificate enforces that it has
   * a key and an X509 certificate.
   */
  protected CertificateEntry privateCertificate = null;
  /**
   * SSLProvider mode 0 to 2, changed only through setSslProviderMode; mode 1 requires the platform
   * security API, and mode 2 sets flag value 8.
   */
  protected int sslProvider = 0;
  private boolean ignoreUnsupportedTls = false;
  /**
   * 3 once a TLS handshake has ended, with or without success, which releases the waits in
   * waitForConnect; 0 after a reset, stop, failure or disconnect; 1 and 2 drive the two-step start
   * in finishConnect.
   */
  protected int handshakeState = 0;
  /**
   * 3 means plain TCP (isSslEnabled); at each connect the value is copied into protocolMode, with
   * 0 mapped to 1.
   */
  private int sslMode = 3;
  /**
   * Mode used by finishConnect: 1 runs the handshake right after the connect, 2 runs it in two
   * steps keyed on handshakeState, and other values stay plain.
   */
  protected int protocolMode = 3;
  private boolean sslClientMode = true;
  private boolean useDefaultCredentials = false;
  /**
   * ReuseSSLSession: passed to the internal config, and on the platform path it decides whether
   * the saved session is offered to the handshake.
   */
  private boolean keepAliveFlag = false;
  /**
   * SSLIncludeCertChain is kept once for the platform path (this one) and once for the internal
   * path; getRaiseSslNegotiated and setRaiseSslNegotiated pick one by needsSecurityCheck.
   */
  private boolean includeCertChainLegacy = false;
  private boolean includeCertChain = true;
  private boolean acceptAnyServerCert = false;
  private boolean sslRenegotiation = true;
  private TlsEventListener eventListener = null;
  private boolean allowPlatformAes = true;
  /**
   * Name set by setBindName; in client mode the internal handler sends it as the server name
   * instead of the remote host when it is not empty.
   */
  private String localHostValue = "";
  /**
   * Gets TLS status and certificate callbacks ahead of eventListener; while it is set,
   * eventListener does not see certificates.
   */
  private ColumnMatcher eventSink = null;
  /**
   * Text built by onDataReceived for readResponseFor; null while a readResponseFor call is waiting
   * for data.
   */
  protected String response = "";
  private String responseCharset = null;
  /**
   * Receives data, status and connection events; taken from the owner in setOwner when the owner
   * implements GisbSenderListener.
   */
  private GisbSenderListener listener = null;
  /**
   * Passed to the platform engine's startSslSocket; proxyBypassFlag below is what the
   * RaiseProxyReadErrors name reads and writes, and it goes to the ProxySettings reads in
   * applyWindowsProxy.
   */
  protected boolean raiseProxyReadErrors = true;
  protected boolean proxyBypassFlag = true;
  private boolean useNtlmV2 = true;
  private boolean maskSensitive = true;
  /**
   * With reduceMemoryAllocation on, each received block is taken only up to reducedBufferSize
   * bytes, and drainPendingData sets that size to the length of the record it last delivered.
   */
  public boolean reduceMemoryAllocation = false;
  public int reducedBufferSize = 0;
  protected String kerberosModuleOptions = "";
  protected String kerberosRealm = "";
  protected boolean autoSetKerberosProps = false;
  protected String kerberosKdc = "";
  /**
   * Byte count that completes a readResponseFor without a line end; 0 waits for a line end only.
   */
  private int responseLimit = 0;
  /**
   * Record size for data events (setReadLength); 0 delivers data in the blocks the transport
   * provides.
   */
  private int chunkSize = 0;
  /**
   * Bytes held until a full record of chunkSize is available, or until handleRemoteClose flushes
   * the remainder.
   */
  private ByteBuilder pendingBuffer = new ByteBuilder();
  private boolean inDataCallback = false;
  private String httpErrorEncoding = "UTF8";
  /**
   * Semicolon-separated list that the CACertFilePaths name reads and replaces.
   */
  private String caCertFilePaths = "/etc/ssl/ca-bundle.pem;/etc/pki/tls/certs/ca-bundle.crt;/etc/ssl/certs/ca-certificates.crt;/etc/pki/tls/cacert.pem";
  private boolean cacheEnabled = true;
  private boolean bcfipsFlag = false;

  public SecureTcpClient(Object owner, Object sync) {
    this(owner, null, sync);
  }

  /**
   * The transport's callbacks map as follows: onConnected goes to onSocketAttached and
   * onRemoteDisconnect, which starts the proxy handshake or completes the connect; onClosed goes
   * to onConnectFailed; onError to onSslError; data, ready, write-done and raw data to their
   * handlers. For an accepted socket the remote endpoint is read from the socket, since no
   * connectTo sets it.
   */
  public SecureTcpClient(Object owner, Socket sock, Object sync) {
    super(sync);
    this.setOwner(owner);
    this.sslMode = 3;
    this.sslHandler = new DeferredAction(this);
    this.connection = new TcpConnection(this, sock, sync) {
      @Override
      public void onConnected(ProviderException error) {
        // onConnected carries the result of the connect attempt: only a successful one exposes the
        // socket to subclasses, and both outcomes go to onRemoteDisconnect, which treats a
        // non-null error as a failed connect.
        if (error == null) {
          SecureTcpClient.this.onSocketAttached(SecureTcpClient.this.connection.getSocket());
        }

        SecureTcpClient.this.onRemoteDisconnect(error);
      }

      @Override
      public void onClosed(ProviderException error) {
        // The transport's closed callback serves both a failed connect and the end of a live
        // connection; onConnectFailed tells them apart by state.
        SecureTcpClient.this.onConnectFailed(error);
      }

      @Override
      public void onData(byte[] data, boolean lineEnd) {
        SecureTcpClient.this.onDataReceived(data, lineEnd);
      }

      @Override
      public void onError(ProviderException error) {
        SecureTcpClient.this.onSslError(error);
      }

      @Override
      public void onReady() {
        SecureTcpClient.this.onConnectionReady();
      }

      @Override
      public void onWriteDone() {
        SecureTcpClient.this.onWriteComplete();
      }

      @Override
      public void onRawData(int kind, byte[] data) {
        SecureTcpClient.this.fireRawEvent(kind, data);
      }
    };
    if (sock != null) {
      this.remoteHost = HashtableUtil.remoteHostOf(sock);
      this.remotePort = HashtableUtil.remotePortOf(sock);
    }
  }

  public void reset() {
    this.resetState();
  }

  /**
   * Returns every setting to its default while keeping the transport, the listeners and
   * sslHandler. New ProxyConfig, DigestAuth and ByteBuilder objects replace the old ones rather
   * than being emptied, and the NTLM authenticator is dropped so the next proxy login starts a new
   * context.
   */
  private void resetState() {
    this.state = 0;
    this.tunnelStep = 0;
    this.connectMode = 0;
    this.autoFlush = true;
    this.terminator = EMPTY_BYTES;
    this.bufferSize = 2048;
    this.singleLine = false;
    this.remotePort = 0;
    this.remoteHost = "";
    this.localPortValue = 0;
    this.localHostName = "";
    this.pendingOutput = false;
    this.pendingHost = "";
    // Goes through the setTimeout override to restore the default timeout of 60.
    this.setTimeout(60);
    this.domain = "";
    this.ntlmAuthenticator = null;
    this.noLmResponseNtlmV1 = true;
    this.useSystemSspi = false;
    this.extendedProtection = false;
    this.sslModeOnEnable = 0;
    this.kerberosSpn = "";
    this.firewall = new ProxyConfig();
    this.firewallData = EMPTY_BYTES;
    this.savedFlag = false;
    this.savedBytes = EMPTY_BYTES;
    this.digestAuthenticator = new DigestAuth();
    this.proxyExceptionsList = "";
    this.responseBuffer = new ByteBuilder();
    this.headerBuffer = new ByteBuilder();
    this.contentLength = 0;
    this.bytesRead = 0;
    this.chunkedEncoding = false;
    this.firewallResponseHead = EMPTY_BYTES;
    this.firewallListener = false;
    this.fireStatusFromMainThread = false;
    this.outputStream = null;
    this.closeStreamAfterTransfer = true;
    this.autoReconnect = true;
    this.timeoutCacheValid = false;
    this.fireFlag = false;
    this.allowNoCloseNotify = false;
    this.connectionTimeoutCache = 0;
    this.connectionTimeout = 0;
    this.recordTimeout = 0;
    this.lastSyncStamp = 0L;
    this.sslEngine = null;
    this.socketFactoryArg = null;
    this.sslSocketArg = null;
    this.enabledCipherSuites = "*";
    this.enabledProtocols = 4032;
    this.maxTransferBufferSize = 2048;
    this.lastCertificate = null;
    this.clientCertSelector = null;
    this.sslSessionObject = null;
    this.tls12SignatureAlgorithms = "sha512-ecdsa,sha512-rsa,sha512-dsa,sha384-ecdsa,sha384-rsa,sha384-dsa,sha256-ecdsa,sha256-rsa,sha256-dsa,sha224-ecdsa,sha224-rsa,sha224-dsa,sha1-ecdsa,sha1-rsa,sha1-dsa";
    this.tls12SupportedGroups = "ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1";
    this.alpnExtension = "";
    this.sslSessionInfo = "";
    this.sslCaCerts = "";
    this.sslServerCaCerts = "";
    this.allowWeakDhKeys = false;
    this.logSslPackets = false;
    this.sslDebugEnabled = false;
    this.tls13SignatureAlgorithms = "rsa_pss_sha256,rsa_pss_sha384,rsa_pss_sha512,rsa_pkcs1_sha256,rsa_pkcs1_sha384,rsa_pkcs1_sha512,ecdsa_secp256r1_sha256,ecdsa_secp384r1_sha384,ecdsa_secp521r1_sha512,ed25519,ed448";
    this.tls13SupportedGroups = "ecdhe_x25519,ecdhe_x448,ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1,ffdhe_2048,ffdhe_3072,ffdhe_4096,ffdhe_6144,ffdhe_8192";
    this.tls13KeyShareGroups = "ecdhe_x25519,ecdhe_secp256r1,ecdhe_secp384r1,ffdhe_2048,ffdhe_3072";
    this.sslProviderName = "*";
    this.clientCertificate = null;
    this.serverCertificate = null;
    this.privateCertificate = null;
    this.handshakeState = 0;
    this.sslMode = 3;
    this.protocolMode = 3;
    this.sslClientMode = true;
    this.useDefaultCredentials = false;
    this.keepAliveFlag = false;
    this.includeCertChainLegacy = false;
    this.includeCertChain = true;
    this.acceptAnyServerCert = false;
    this.sslRenegotiation = true;
    this.allowPlatformAes = true;
    this.localHostValue = "";
    this.eventSink = null;
    this.response = "";
    this.responseCharset = null;
    this.raiseProxyReadErrors = true;
    this.proxyBypassFlag = true;
    this.useNtlmV2 = true;
    this.kerberosModuleOptions = "";
    this.kerberosRealm = "";
    this.autoSetKerberosProps = false;
    this.kerberosKdc = "";
    this.responseLimit = 0;
    this.chunkSize = 0;
    this.pendingBuffer = new ByteBuilder();
    this.httpErrorEncoding = "UTF8";
    this.caCertFilePaths = "/etc/ssl/ca-bundle.pem;/etc/pki/tls/certs/ca-bundle.crt;/etc/ssl/certs/ca-certificates.crt;/etc/pki/tls/cacert.pem";
    this.bcfipsFlag = false;
    this.httpVersion = "HTTP/1.0";
    this.sslKeyLogFile = "";
    this.maskSensitive = true;
    // Runs after the fields above; it changes nothing when the provider mode is already 0, and
    // otherwise sets it to 0 and clears flag value 8.
    this.setSslProviderMode(0);
    this.sslExtensions = EMPTY_BYTES;
  }

  /**
   * Keeps the transport on the same monitor, since both sides wait on and notify syncObject.
   */
  @Override
  public void setSyncObject(Object sync) {
    super.setSyncObject(sync);
    if (this.connection != null) {
      this.connection.setSyncObject(sync);
    }
  }

  /**
   * An owner may implement either listener interface, both or neither; a non-matching owner leaves
   * the current listener unchanged.
   */
  public void setOwner(Object owner) {
    if (owner instanceof GisbSenderListener) {
      this.listener = (GisbSenderListener)owner;
    }

    if (owner instanceof TlsEventListener) {
      this.eventListener = (TlsEventListener)owner;
    }
  }

  public void setError(Exception error) {
    this.setException(error);
  }

  ProviderException getLastException() {
    return this.getException();
  }

  // Waits for a transport callback, up to the remaining timeout.
  void waitForDisconnect() throws ProviderException {
    this.waitRemaining();
  }

  /**
   * Reports isSynchronizeEvents; the HF12FireFromMasterThread name reads it and sets it through
   * setSynchronizeEvents.
   */
  boolean getAlwaysFireStartTransfer() {
    return this.isSynchronizeEvents();
  }

  // The names the transport (BaseConnection) calls on its owner.
  boolean isProxyEnabled() {
    return this.isFirewallActive();
  }

  void log(int level, String message, String category) {
    this.logMessage(level, message, category);
  }

  void fireRawRange(int kind, byte[] data, int offset, int length) {
    // The reader passes its read count as is, -1 at the end of the stream: then nothing arrived.
    if (length > 0) {
      this.fireRawEvent(kind, java.util.Arrays.copyOfRange(data, offset, offset + length));
    }
  }

  // Flag bit 0 selects the internal security API for this instance only.
  void setInternalApiEnabled(boolean value) {
    this.setInternalApiFlag(value);
  }

  /**
   * Closing an instance that is not closed yet disconnects first, ignoring errors, and drops the
   * deferred-action queue; the transport's closed flag is toggled on every change before the base
   * class handles it.
   */
  @Override
  public void onCloseChanged(boolean closing) {
    if (closing && !this.closed) {
      try {
        this.doConnect(false, false);
      } catch (Exception e) {
      }

      this.sslHandler = null;
    }

    if (this.connection != null) {
      this.connection.toggleClosed();
    }

    super.onCloseChanged(closing);
  }

  public void setBcfipsFlag(boolean value) {
    this.bcfipsFlag = value;
  }

  public boolean getBcfipsFlag() {
    return this.bcfipsFlag;
  }

  public void setAutoReconnect(boolean value) {
    this.autoReconnect = value;
  }

  public boolean getAutoReconnect() {
    return this.autoReconnect;
  }

  public void setSslSessionInfo(String value) {
    this.sslSessionInfo = value;
  }

  public String getSslSessionInfo() {
    return this.sslSessionInfo;
  }

  public boolean getLogSslPackets() {
    return this.logSslPackets;
  }

  public void setLogSslPackets(boolean value) {
    this.logSslPackets = value;
  }

  /**
   * Log text of the NTLM or Negotiate authenticator, which exists only after buildNtlmResponse has
   * run.
   */
  public String getNtlmResponse() {
    return this.ntlmAuthenticator.getLog();
  }

  /**
   * Handles a setting by name: a bare access reads the current value as text, any other sets it
   * and returns "". Names matched inside a negated condition are served by the else branch that
   * pairs with that condition further down, several names share one field, and names not listed go
   * to super.getConfigValue.
   */
  @Override
  protected String getConfigValue(PropertyAccessor attr) throws ProviderException {
    if (attr.matchesName("Domain")) {
      // Every branch has this shape: a bare access returns the value, otherwise the value is
      // stored and the chain ends with "".
      if (attr.isBare()) {
        return this.domain;
      }

      this.domain = attr.getValueString();
    } else if (attr.matchesName("ShareLocalPort")) {
      if (attr.isBare()) {
        return "" + this.connection.isDualStack();
      }

      this.connection.setDualStack(attr.getBoolean());
    } else if (attr.matchesName("LocalHost")) {
      if (attr.isBare()) {
        return this.getLocalHost();
      }

      this.setLocalHost(attr.getValue());
    } else if (attr.matchesName("LocalPort")) {
      if (attr.isBare()) {
        return "" + this.getLocalPort();
      }

      this.setLocalPort(attr.getInt());
    } else if (attr.matchesName("FirewallData")) {
      if (attr.isBare()) {
        return StringUtil.bytesToText(this.getFirewallData());
      }

      this.setFirewallDataBytes(StringUtil.toBytes(attr.getValueString()));
    } else if (attr.matchesName("FirewallListener")) {
      if (attr.isBare()) {
        return "" + this.getFirewallListener();
      }

      this.setFirewallListener(attr.getBoolean());
    } else if (attr.matchesName("SingleLineMode")) {
      if (attr.isBare()) {
        return "" + this.getSingleLineMode();
      }

      this.setSingleLineMode(attr.getBoolean());
    } else if (attr.matchesName("TcpNoDelay")) {
      if (attr.isBare()) {
        return "" + this.getTcpNoDelay();
      }

      this.setTcpNoDelay(attr.getBoolean());
    } else if (attr.matchesName("InBufferSize")) {
      if (attr.isBare()) {
        return "" + this.getInBufferSize();
      }

      this.setInBufferSize(attr.getInt());
    } else if (attr.matchesName("OutBufferSize")) {
      if (attr.isBare()) {
        return "" + this.getOutBufferSize();
      }

      this.setOutBufferSize(attr.getInt());
    } else if (attr.matchesName("MaxLineLength")) {
      if (attr.isBare()) {
        return "" + this.getBufferSize();
      }

      this.setBufferSize(attr.getInt());
    } else if (attr.matchesName("UseHTTPPolicyFileMethod")) {
      if (attr.isBare()) {
        return "" + this.getUseHttpPolicyFileMethod();
      }

      this.setUseHttpPolicyFileMethod(attr.getBoolean());
    } else if (!attr.matchesName("hf13FireConnectionStatusFromMainThread") && !attr.matchesName("SynchronizeConnectionStatusEvent")) {
      if (attr.matchesName("HF12FireFromMasterThread")) {
        if (attr.isBare()) {
          return "" + this.getAlwaysFireStartTransfer();
        }

        this.setSynchronizeEvents(attr.getBoolean());
      } else if (attr.matchesName("UseIPv6")) {
        if (attr.isBare()) {
          return "" + this.getUseIpv6();
        }

        // A value of 2 or 3 selects an IP version directly; anything else is read as a boolean for
        // setUseIpv6.
        if (!attr.getValue().trim().equals("2") && !attr.getValue().trim().equals("3")) {
          this.setUseIpv6(attr.getBoolean());
        } else {
          this.setIpVersion(attr.getInt());
        }
      } else if (attr.matchesName("UseIPv6Int")) {
        if (attr.isBare()) {
          return "" + this.getIpVersion();
        }

        this.setIpVersion(attr.getInt());
      } else if (attr.matchesName("MaxTransferRate")) {
        if (attr.isBare()) {
          return "" + this.getMaxTransferRate();
        }

        this.setMaxTransferRate(attr.getLong());
      } else if (attr.matchesName("RaiseProxyReadErrors")) {
        // This name reads and writes proxyBypassFlag, the value passed to the ProxySettings reads
        // in applyWindowsProxy; raiseProxyReadErrors keeps its own value.
        if (attr.isBare()) {
          return "" + this.proxyBypassFlag;
        }

        this.proxyBypassFlag = attr.getBoolean();
      } else if (attr.matchesName("TLS12SignatureAlgorithms")) {
        if (attr.isBare()) {
          return this.tls12SignatureAlgorithms;
        }

        // The value is normalized by SslContextConfig before it is stored, so a later read returns
        // the normalized text, which may differ from what was set.
        this.tls12SignatureAlgorithms = SslContextConfig.normalizeTls12SignatureAlgorithms(attr.getValue());
      } else if (attr.matchesName("ALPNExtension")) {
        if (attr.isBare()) {
          return this.alpnExtension;
        }

        this.alpnExtension = attr.getValue();
      } else if (attr.matchesName("SSLExtensions")) {
        if (attr.isBare()) {
          // Extensions are held as bytes and converted to and from text on each access.
          return "" + StringUtil.encodeExtensions(this.sslExtensions);
        }

        this.sslExtensions = StringUtil.parseExtensions(attr.getValue());
      } else if (attr.matchesName("AllowWeakDHKeys")) {
        if (attr.isBare()) {
          return "" + this.allowWeakDhKeys;
        }

        this.allowWeakDhKeys = attr.getBoolean();
      } else if (attr.matchesName("SSLIncludeCertChain")) {
        if (attr.isBare()) {
          // SSLIncludeCertChain goes through the Raise accessors; the stored value reaches the
          // internal handler as setSslRequireClientAuth.
          return "" + this.getRaiseSslNegotiated();
        }

        this.setRaiseSslNegotiated(attr.getBoolean());
      } else if (!attr.matchesName("SSLProtocol") && !attr.matchesName("SSLContextProtocol")) {
        if (attr.matchesName("SSLPreferPFSCipherSuites")) {
          if (attr.isBare()) {
            return "" + this.getSslPreferPfsCipherSuites();
          }

          this.setSslPreferPfsCipherSuites(attr.getBoolean());
        } else if (attr.matchesName("SSLPreferEnabledCipherSuites")) {
          if (attr.isBare()) {
            return "" + this.getSslPreferEnabledCipherSuites();
          }

          this.setSslPreferEnabledCipherSuites(attr.getBoolean());
        } else if (attr.matchesName("SSLEnabledCipherSuites")) {
          if (attr.isBare()) {
            return this.getSslEnabledCipherSuites();
          }

          this.setSslEnabledCipherSuites(attr.getValueString());
        } else if (attr.matchesName("ReuseSSLSession")) {
          if (attr.isBare()) {
            return "" + this.getReuseSslSession();
          }

          this.setReuseSslSession(attr.getBoolean());
        } else if (attr.matchesName("SSLProvider")) {
          if (attr.isBare()) {
            return "" + this.getSslProviderType();
          }

          // A read returns "Internal" on the internal path and the engine's key manager algorithm
          // otherwise; a write accepts Internal, InternalThisInstance or a provider name (see
          // setSslProviderName).
          this.setSslProviderName(attr.getValue());
        } else if (attr.matchesName("SSLCipherStrength")) {
          if (attr.isBare()) {
            return "" + this.getSslCipherStrength();
          }

          this.setSslCipherStrength(attr.getInt());
        } else if (attr.matchesName("SSLEnabledProtocols")) {
          if (attr.isBare()) {
            return "" + this.getSslEnabledProtocols();
          }

          this.setSslEnabledProtocols(attr.getInt());
        } else if (attr.matchesName("SSLClientMode")) {
          if (attr.isBare()) {
            return "" + this.getSslClientMode();
          }

          this.setSslClientMode(attr.getBoolean());
        } else if (attr.matchesName("SSLKeyLogFile")) {
          if (attr.isBare()) {
            return this.sslKeyLogFile;
          }

          this.sslKeyLogFile = attr.getValue();
        } else if (attr.matchesName("UseDefaultCredentials")) {
          if (attr.isBare()) {
            return "" + this.getUseDefaultCredentials();
          }

          this.setUseDefaultCredentials(attr.getBoolean());
        } else if (attr.matchesName("AcceptAnyServerCert")) {
          if (attr.isBare()) {
            return "" + this.getAcceptAnyServerCert();
          }

          this.setAcceptAnyServerCert(attr.getBoolean());
        } else if (attr.matchesName("SSLEnableRenegotiation")) {
          if (attr.isBare()) {
            return "" + this.getSslRenegotiation();
          }

          this.setSslRenegotiation(attr.getBoolean());
        } else if (attr.matchesName("ExtendedProtection")) {
          if (attr.isBare()) {
            return "" + this.extendedProtection;
          }

          this.extendedProtection = attr.getBoolean();
        } else if (attr.matchesName("FirewallAutoDetect")) {
          // Recreates the proxy settings if setFirewall(null) cleared them; every Firewall* branch
          // below does the same before reading or writing.
          if (this.firewall == null) {
            this.firewall = new ProxyConfig();
          }

          if (attr.isBare()) {
            return "" + this.firewall.isAutoDetect();
          }

          this.firewall.setAutoDetect(attr.getBoolean());
        } else if (attr.matchesName("FirewallType")) {
          if (this.firewall == null) {
            this.firewall = new ProxyConfig();
          }

          if (attr.isBare()) {
            return "" + this.firewall.getType();
          }

          this.firewall.setType(attr.getInt());
        } else if (attr.matchesName("FirewallHost")) {
          if (this.firewall == null) {
            this.firewall = new ProxyConfig();
          }

          if (attr.isBare()) {
            return this.firewall.getHost();
          }

          this.firewall.setHost(attr.getValue());
        } else if (attr.matchesName("FirewallPort")) {
          if (this.firewall == null) {
            this.firewall = new ProxyConfig();
          }

          if (attr.isBare()) {
            return "" + this.firewall.getPort();
          }

          this.firewall.setPort(attr.getInt());
        } else if (attr.matchesName("FirewallUser")) {
          if (this.firewall == null) {
            this.firewall = new ProxyConfig();
          }

          if (attr.isBare()) {
            return this.firewall.getUser();
          }

          this.firewall.setUser(attr.getValue());
        } else if (attr.matchesName("FirewallPassword")) {
          if (this.firewall == null) {
            this.firewall = new ProxyConfig();
          }

          if (attr.isBare()) {
            return this.firewall.getPassword();
          }

          this.firewall.setPassword(attr.getValue());
        } else if (attr.matchesName("FirewallTunnelDigestAuthURI")) {
          if (this.firewall == null) {
            this.firewall = new ProxyConfig();
          }

          if (attr.isBare()) {
            return this.firewall.getDigestAuthUri();
          }

          this.firewall.setDigestAuthUri(attr.getValueString());
        } else if (attr.matchesName("FirewallAuthorization")) {
          if (this.firewall == null) {
            this.firewall = new ProxyConfig();
          }

          if (attr.isBare()) {
            return this.firewall.getAuthorization();
          }

          this.firewall.setAuthorization(attr.getValue());
        } else if (attr.matchesName("FirewallTunnelAuthScheme")) {
          if (this.firewall == null) {
            this.firewall = new ProxyConfig();
          }

          // Scheme numbers and proxy types differ: reading maps type 8 to 1, types 4 and 5 to
          // themselves and every other type to 3; writing maps 3 to type 1, 1 to type 8, 4 and 5
          // to themselves, and rejects other values with 202. Setting 1, for example, selects the
          // digest flow (type 8), and reading it back gives 1.
          if (attr.isBare()) {
            if (this.firewall.getType() == 8) {
              return "1";
            } else if (this.firewall.getType() == 4) {
              return "4";
            } else {
              return this.firewall.getType() == 5 ? "5" : "3";
            }
          } else {
            int scheme = attr.getInt();
            if (scheme == 3) {
              this.firewall.setType(1);
            } else if (scheme == 1) {
              this.firewall.setType(8);
            } else if (scheme == 4) {
              this.firewall.setType(4);
            } else {
              if (scheme != 5) {
                throw new ProviderException(202, "Invalid FirewallTunnelAuthScheme value(" + scheme + ")");
              }

              this.firewall.setType(5);
            }
          }
        } else if (attr.matchesName("FirewallHTTPVersion")) {
          if (attr.isBare()) {
            return this.httpVersion;
          }

          this.httpVersion = attr.getValueString();
        } else if (attr.matchesName("CloseStreamAfterTransfer")) {
          if (attr.isBare()) {
            return "" + this.closeStreamAfterTransfer;
          }

          this.closeStreamAfterTransfer = attr.getBoolean();
        } else if (attr.matchesName("UseSystemSSPI")) {
          if (attr.isBare()) {
            return "" + this.useSystemSspi;
          }

          this.useSystemSspi = attr.getBoolean();
        } else if (attr.matchesName("KerberosSPN")) {
          if (attr.isBare()) {
            return this.kerberosSpn;
          }

          this.kerberosSpn = attr.getValue();
        } else if (attr.matchesName("TCPKeepAlive")) {
          if (attr.isBare()) {
            return "" + this.getTcpKeepAlive();
          }

          this.setTcpKeepAlive(attr.getBoolean());
        } else if (attr.matchesName("KeepAliveTime")) {
          if (attr.isBare()) {
            return "" + this.getKeepAliveTime();
          }

          this.setKeepAliveTime(attr.getInt());
        } else if (attr.matchesName("KeepAliveInterval")) {
          if (attr.isBare()) {
            return "" + this.getKeepAliveInterval();
          }

          this.setKeepAliveInterval(attr.getInt());
        } else if (attr.matchesName("LingerTime")) {
          if (attr.isBare()) {
            return "" + this.getLingerTime();
          }

          this.setLingerTime(attr.getInt());
        } else if (attr.matchesName("Linger")) {
          if (attr.isBare()) {
            return "" + this.getLinger();
          }

          this.setLinger(attr.getBoolean());
        } else if (attr.matchesName("NoLMResponseNTLMv1")) {
          if (attr.isBare()) {
            return "" + this.noLmResponseNtlmV1;
          }

          this.noLmResponseNtlmV1 = attr.getBoolean();
        } else if (attr.matchesName("UseNTLMV2")) {
          if (attr.isBare()) {
            return "" + this.getUseNtlmV2();
          }

          this.setUseNtlmV2(attr.getBoolean());
        } else if (attr.matchesName("KerberosModuleOptions")) {
          if (attr.isBare()) {
            return this.kerberosModuleOptions;
          }

          this.kerberosModuleOptions = attr.getValue();
        } else if (attr.matchesName("KerberosRealm")) {
          if (attr.isBare()) {
            return this.kerberosRealm;
          }

          this.kerberosRealm = attr.getValue();
        } else if (attr.matchesName("AutoSetKerberosProps")) {
          if (attr.isBare()) {
            return "" + this.autoSetKerberosProps;
          }

          this.autoSetKerberosProps = attr.getBoolean();
        } else if (attr.matchesName("KerberosKDC")) {
          if (attr.isBare()) {
            return this.kerberosKdc;
          }

          this.kerberosKdc = attr.getValue();
        } else if ((attr.matchesName("KerberosLog") || attr.matchesName("NegotiateLog")) && attr.isBare()) {
          // The log is returned only when an authenticator exists; otherwise, and for a write to
          // these names, the chain ends with "".
          if (this.ntlmAuthenticator != null) {
            return this.ntlmAuthenticator.getLog();
          }
        } else if (attr.matchesName("HTTPErrorEncoding")) {
          if (attr.isBare()) {
            return this.httpErrorEncoding;
          }

          this.httpErrorEncoding = attr.getValue();
        } else if (attr.matchesName("ConnectionTimeout")) {
          if (attr.isBare()) {
            return "" + this.connectionTimeout;
          }

          this.connectionTimeout = attr.getInt();
        } else if (attr.matchesName("CACertFilePaths")) {
          if (attr.isBare()) {
            return "" + this.caCertFilePaths;
          }

          this.caCertFilePaths = attr.getValueString();
        } else if (attr.matchesName("TLS13SignatureAlgorithms")) {
          if (attr.isBare()) {
            return this.tls13SignatureAlgorithms;
          }

          this.tls13SignatureAlgorithms = SslContextConfig.normalizeTls13SignatureAlgorithms(attr.getValue());
        } else if (attr.matchesName("TLS13KeyShareGroups")) {
          if (attr.isBare()) {
            return this.tls13KeyShareGroups;
          }

          this.tls13KeyShareGroups = SslContextConfig.normalizeGroups(attr.getValue(), true);
        } else if (attr.matchesName("TLS13SupportedGroups")) {
          if (attr.isBare()) {
            return this.tls13SupportedGroups;
          }

          this.tls13SupportedGroups = SslContextConfig.normalizeGroups(attr.getValue(), true);
        } else if (attr.matchesName("TLS12SupportedGroups")) {
          if (attr.isBare()) {
            return this.tls12SupportedGroups;
          }

          this.tls12SupportedGroups = SslContextConfig.normalizeGroups(attr.getValue(), false);
        } else if (attr.matchesName("LogSSLPackets")) {
          if (attr.isBare()) {
            return "" + this.logSslPackets;
          }

          this.logSslPackets = attr.getBoolean();
        } else if (attr.matchesName("SSLDebugEnabled")) {
          if (attr.isBare()) {
            return "" + this.sslDebugEnabled;
          }

          this.sslDebugEnabled = attr.getBoolean();
        } else if (attr.matchesName("ProxyExceptionsList")) {
          if (attr.isBare()) {
            return this.getProxyExceptionsList();
          }

          this.setProxyExceptionsList(attr.getValueString());
        } else if (!attr.matchesName("MaskSensitiveData") && !attr.matchesName("MaskSensitive")) {
          if (attr.matchesName("AllowPlatformAES")) {
            if (attr.isBare()) {
              return "" + this.allowPlatformAes;
            }

            this.allowPlatformAes = attr.getBoolean();
          } else if (attr.matchesName("ReduceMemoryAllocation")) {
            if (attr.isBare()) {
              return "" + this.reduceMemoryAllocation;
            }

            this.reduceMemoryAllocation = attr.getBoolean();
          } else if (!attr.matchesName("CACerts") && !attr.matchesName("SSLCACerts")) {
            if (!attr.matchesName("SSLServerCACerts") && !attr.matchesName("SSLClientCACerts")) {
              // SSLExcludedCACerts, CheckCRL, CheckOCSP, SSLUseExtendedMasterSecret,
              // SSLRequireReuseSSLSession and MaxEarlyDataSize live in sslOptions (digest,
              // readMode, writeMode, checksum, append and counter), which waitForConnect passes to
              // whichever TLS path runs.
              if (attr.matchesName("SSLExcludedCACerts")) {
                if (attr.isBare()) {
                  return this.sslOptions.digest;
                }

                this.sslOptions.digest = attr.getValueString();
              } else if (!attr.matchesName("CheckCRL") && !attr.matchesName("SSLCheckCRL")) {
                if (!attr.matchesName("CheckOCSP") && !attr.matchesName("SSLCheckOCSP")) {
                  // RemoteHostIP can only be read; a write to it falls through to the base class.
                  if (attr.matchesName("RemoteHostIP") && attr.isBare()) {
                    return this.getRemoteHostIp();
                  } else if (attr.matchesName("BCFIPSAllowNoCloseNotify")) {
                    if (attr.isBare()) {
                      return this.getAllowNoCloseNotify() + "";
                    } else {
                      this.setAllowNoCloseNotify(attr.getBoolean());
                    }
                  } else if (attr.matchesName("KeepAliveCount")) {
                    if (attr.isBare()) {
                      return "" + this.getKeepAliveCount();
                    } else {
                      this.setKeepAliveCount(attr.getInt());
                    }
                  } else if (attr.matchesName("JavaSocketTimeout")) {
                    if (attr.isBare()) {
                      return "" + this.getJavaSocketTimeout();
                    } else {
                      this.setJavaSocketTimeout(attr.getInt());
                    }
                  } else {
                    // The SSLNegotiated* names can only be read: they come from the engine's
                    // session cache on the platform path or the transport's properties on the
                    // internal path, and a missing table or key gives "".
                    // SSLNegotiatedCipherEncAlg returns the SSLNegotiatedCipher entry when that
                    // exists.
                    if (attr.isBare() && this.hasTlsNegotiatedKey(attr)) {
                      Hashtable info = this.getNegotiatedInfo();
                      if (info == null) {
                        return "";
                      }

                      if (attr.matchesName("SSLNegotiatedCipherEncAlg") && info.containsKey("SSLNegotiatedCipher")) {
                        return (String)HashtableUtil.getValue(info, "SSLNegotiatedCipher");
                      }

                      if (!info.containsKey(attr.getName())) {
                        return "";
                      }

                      return (String)HashtableUtil.getValue(info, attr.getName());
                    }

                    // CheckTrustedAuthType can only be read: the platform session ID, or the
                    // negotiated key exchange on the internal path, else "".
                    if (attr.matchesName("CheckTrustedAuthType") && attr.isBare()) {
                      if (!this.needsSecurityCheck() && this.sslEngine != null) {
                        return this.sslEngine.getSessionId();
                      } else {
                        if (this.needsSecurityCheck() && this.connection != null) {
                          Hashtable info = this.connection.getProperties();
                          if (info.containsKey("SSLNegotiatedKeyExchange")) {
                            return (String)HashtableUtil.getValue(info, "SSLNegotiatedKeyExchange");
                          }
                        }

                        return "";
                      }
                    } else if (attr.matchesName("IgnoreUnsupportedTLSVersions")) {
                      if (attr.isBare()) {
                        return this.ignoreUnsupportedTls + "";
                      }

                      this.ignoreUnsupportedTls = attr.getBoolean();
                    } else if (attr.matchesName("SSLUseExtendedMasterSecret")) {
                      if (attr.isBare()) {
                        return this.sslOptions.checksum + "";
                      } else {
                        this.sslOptions.checksum = attr.getBoolean();
                      }
                    } else if (attr.matchesName("SSLRequireReuseSSLSession")) {
                      if (attr.isBare()) {
                        return this.sslOptions.append + "";
                      } else {
                        this.sslOptions.append = attr.getBoolean();
                      }
                    } else {
                      // Of the remaining names only MaxEarlyDataSize is handled here; every other
                      // name goes to the base class.
                      if (!attr.matchesName("MaxEarlyDataSize")) {
                        return super.getConfigValue(attr);
                      }

                      if (attr.isBare()) {
                        return this.sslOptions.counter + "";
                      }

                      this.sslOptions.counter = attr.getInt();
                    }
                  }
                } else {
                  if (attr.isBare()) {
                    return this.sslOptions.writeMode + "";
                  }

                  this.sslOptions.writeMode = attr.getInt();
                }
              } else {
                if (attr.isBare()) {
                  return this.sslOptions.readMode + "";
                }

                this.sslOptions.readMode = attr.getInt();
              }
            } else {
              if (attr.isBare()) {
                return this.sslServerCaCerts;
              }

              this.sslServerCaCerts = attr.getValueString();
            }
          } else {
            if (attr.isBare()) {
              return this.sslCaCerts;
            }

            this.sslCaCerts = attr.getValueString();
          }
        } else {
          if (attr.isBare()) {
            return "" + this.getMaskSensitive();
          }

          this.setMaskSensitive(attr.getBoolean());
        }
      } else {
        // A write creates the platform engine if needed and sets its protocol; without an engine a
        // read returns "TLS".
        if (attr.isBare()) {
          return this.getSslProtocolName();
        }

        this.setProtocol(attr.getValueString());
      }
    } else {
      // hf13FireConnectionStatusFromMainThread and SynchronizeConnectionStatusEvent both read and
      // write this flag.
      if (attr.isBare()) {
        return "" + this.fireStatusFromMainThread;
      }

      this.fireStatusFromMainThread = attr.getBoolean();
    }

    // Every write ends here with "", as does a bare log name when no authenticator exists.
    return "";
  }

  /**
   * True for the seven read-only SSLNegotiated* names that getConfigValue answers from the
   * negotiated-session table.
   */
  private boolean hasTlsNegotiatedKey(PropertyAccessor attr) {
    if (attr.matchesName("SSLNegotiatedVersion")) {
      return true;
    } else if (attr.matchesName("SSLNegotiatedCipher")) {
      return true;
    } else if (attr.matchesName("SSLNegotiatedCipherEncAlg")) {
      return true;
    } else if (attr.matchesName("SSLNegotiatedCipherSuite")) {
      return true;
    } else if (attr.matchesName("SSLNegotiatedKeySize")) {
      return true;
    } else if (attr.matchesName("SSLNegotiatedKeyExchange")) {
      return true;
    } else {
      return attr.matchesName("SSLNegotiatedKeyExchangeSize");
    }
  }

  /**
   * Platform path with an engine: its session cache; internal path: the transport's properties;
   * otherwise null, which getConfigValue turns into "".
   */
  private Hashtable getNegotiatedInfo() {
    if (!this.needsSecurityCheck() && this.sslEngine != null) {
      return this.sslEngine.getSessionCache();
    } else {
      return this.needsSecurityCheck() && this.connection != null ? this.connection.getProperties() : null;
    }
  }

  public void setConnectionTimeout(int value) {
    this.connectionTimeout = value;
  }

  public int getConnectionTimeout() {
    return this.connectionTimeout;
  }

  public Object getSslSessionObjectValue() {
    return this.sslSessionObject;
  }

  public void setSslSessionObject(Object value) {
    this.sslSessionObject = value;
  }

  public String getTls12SignatureAlgorithms() {
    return this.tls12SignatureAlgorithms;
  }

  public void setTls12SignatureAlgorithms(String value) {
    this.tls12SignatureAlgorithms = value;
  }

  public String getTls12SupportedGroups() {
    return this.tls12SupportedGroups;
  }

  public void setTls12SupportedGroups(String value) {
    this.tls12SupportedGroups = value;
  }

  public String getTls13SignatureAlgorithms() {
    return this.tls13SignatureAlgorithms;
  }

  public void setTls13SignatureAlgorithms(String value) {
    this.tls13SignatureAlgorithms = value;
  }

  public String getTls13KeyShareGroups() {
    return this.tls13KeyShareGroups;
  }

  public void setTls13KeyShareGroups(String value) {
    this.tls13KeyShareGroups = value;
  }

  public String getTls13SupportedGroups() {
    return this.tls13SupportedGroups;
  }

  public void setTls13SupportedGroups(String value) {
    this.tls13SupportedGroups = value;
  }

  /**
   * Shares sslServerCaCerts with the SSLServerCACerts and SSLClientCACerts names; waitForConnect
   * passes it to setPeerName on the platform path and to setSignatureGroup on the internal path.
   */
  public String getAllowedSignatureAlgorithms() {
    return this.sslServerCaCerts;
  }

  public void setAllowedSignatureAlgorithms(String value) {
    this.sslServerCaCerts = value;
  }

  /**
   * Shares sslCaCerts with the CACerts and SSLCACerts names; the internal handler receives it
   * through setCipherAlgorithms.
   */
  public String getSslCipherAlgorithms() {
    return this.sslCaCerts;
  }

  public void setSslCipherAlgorithms(String value) {
    this.sslCaCerts = value;
  }

  public String getAlpnExtension() {
    return this.alpnExtension;
  }

  public void setAlpnExtension(String value) {
    this.alpnExtension = value;
  }

  public boolean getAllowWeakDhKeys() {
    return this.allowWeakDhKeys;
  }

  public void setAllowWeakDhKeys(boolean value) {
    this.allowWeakDhKeys = value;
  }

  public int getMaxTransferBufferSize() {
    return this.maxTransferBufferSize;
  }

  public void setMaxTransferBufferSize(int value) {
    this.maxTransferBufferSize = value;
  }

  public void setUseNtlmV2(boolean value) {
    this.useNtlmV2 = value;
  }

  public boolean getUseNtlmV2() {
    return this.useNtlmV2;
  }

  /**
   * IP version settings are held only by the transport; these accessors keep no copy of their own.
   */
  public void setUseIpv6(boolean value) {
    this.connection.setForceIpVersion(value);
  }

  public boolean getUseIpv6() {
    return this.connection.isForceIpVersion();
  }

  public int getIpVersion() {
    return this.connection.getIpVersion();
  }

  public void setIpVersion(int value) {
    this.connection.setIpVersion(value);
  }

  public String getHttpErrorEncoding() {
    return this.httpErrorEncoding;
  }

  public void setMaskSensitive(boolean value) {
    this.maskSensitive = value;
  }

  public boolean getMaskSensitive() {
    return this.maskSensitive;
  }

  public String getSslKeyLogFile() {
    return this.sslKeyLogFile;
  }

  public void setSslKeyLogFile(String value) {
    this.sslKeyLogFile = value;
  }

  /**
   * Holds the fields that several configuration names reach; waitForConnect passes it to the
   * platform engine or the internal handler.
   */
  public EncoderOptions getSslOptions() {
    return this.sslOptions;
  }

  public void setSslOptions(EncoderOptions value) {
    this.sslOptions = value;
  }

  /**
   * Once no master thread remains, whatever is still queued on sslHandler runs on the current
   * thread so no callback stays pending.
   */
  @Override
  void popMasterThread() {
    super.popMasterThread();
    if (this.masterThread == null) {
      this.sslHandler.runPending();
    }
  }

  /**
   * Besides waiting, this drops a connection that has been idle past the record timeout and, on
   * the master thread, runs the queued callbacks and then checkException whether or not the wait
   * threw.
   */
  @Override
  void waitFor(int millis) throws ProviderException {
    try {
      super.waitFor(millis);
      // The limit is recordTimeout times timeoutMillis after lastSyncStamp: with 30 and 1000 the
      // connection is dropped once 30000 ms pass without a new stamp. A zero timeout or stamp
      // turns the check off.
      if (this.recordTimeout > 0 && this.lastSyncStamp > 0L && this.isActiveConnection() && this.lastSyncStamp + this.recordTimeout * this.timeoutMillis - System.currentTimeMillis() <= 0L) {
        this.doConnect(false, false);
      }
    } finally {
      if (HashtableUtil.currentThread() == this.masterThread) {
        this.sslHandler.runPending();
        this.checkException();
      }

    }
  }

  /**
   * Polls in 20 ms steps while connected or while the proxy reports busy, for at most the timeout
   * count times timeoutMillis (60 and 1000 allow 3000 polls); on the master thread each step also
   * runs queued callbacks so their events are delivered during the wait.
   */
  protected void waitForPendingWrites() {
    for(int remaining = this.getTimeoutCount() * this.timeoutMillis; remaining > 0 && (this.isConnected() || this.firewall != null && this.firewall.isBusy()); remaining -= 20) {
      synchronized(this.syncObject) {
        HashtableUtil.waitMonitor(this.syncObject, 20);
      }

      if (HashtableUtil.currentThread() == this.masterThread) {
        this.sslHandler.runPending();
      }
    }

  }

  public boolean getCloseStreamAfterTransfer() {
    return this.closeStreamAfterTransfer;
  }

  public void setCloseStreamAfterTransfer(boolean value) {
    this.closeStreamAfterTransfer = value;
  }

  public boolean getSingleLineMode() {
    return this.singleLine;
  }

  /**
   * Line mode reaches the transport at once only while connected; otherwise applySocketSettings
   * applies it when the next connect completes. Turning it on with autoReconnect set also stops
   * reading through setAutoFlush(false).
   */
  public void setSingleLineMode(boolean value) {
    synchronized(this.syncObject) {
      this.singleLine = value;
      if (value && this.autoReconnect) {
        this.setAutoFlush(false);
      }

      if (this.state == 2) {
        this.connection.setLineMode(value);
      }

    }
  }

  /**
   * Allowed only when disconnected or disconnecting, since sendSocksConnectStart reads it to
   * choose between the two SOCKS 5 requests.
   */
  public void setFirewallListener(boolean value) throws ProviderException {
    synchronized(this.syncObject) {
      if (this.state != 0 && this.state != 3) {
        throw new ProviderException(211, "Action impossible in control's present state.");
      } else {
        this.firewallListener = value;
      }
    }
  }

  public boolean getFirewallListener() {
    return this.firewallListener;
  }

  public void setProxyExceptionsList(String value) {
    this.proxyExceptionsList = value;
  }

  public String getProxyExceptionsList() {
    return this.proxyExceptionsList;
  }

  public String getKerberosSpn() {
    return this.kerberosSpn;
  }

  public void setKerberosSpn(String value) {
    this.kerberosSpn = value;
  }

  /**
   * Each TLS path keeps its own copy; needsSecurityCheck at the time of the call decides which one
   * is read or written.
   */
  public boolean getRaiseSslNegotiated() {
    return this.needsSecurityCheck() ? this.includeCertChain : this.includeCertChainLegacy;
  }

  public void setRaiseSslNegotiated(boolean value) {
    if (this.needsSecurityCheck()) {
      this.includeCertChain = value;
    } else {
      this.includeCertChainLegacy = value;
    }

  }

  /**
   * Copies both values, so the setting holds whichever path this instance ends up using.
   */
  public void copySslFlags(SecureTcpClient other) {
    this.includeCertChainLegacy = other.includeCertChainLegacy;
    this.includeCertChain = other.includeCertChain;
  }

  public boolean getReuseSslSession() {
    return this.keepAliveFlag;
  }

  public void setReuseSslSession(boolean value) {
    this.keepAliveFlag = value;
  }

  /**
   * Refused while connecting or connected; a real change calls the onSslModeChanged hook, and
   * setting the current mode does nothing.
   */
  public void setSslMode(int mode) throws ProviderException {
    synchronized(this.syncObject) {
      if (this.state != 1 && this.state != 2) {
        if (mode != this.sslMode) {
          this.sslMode = mode;
          this.onSslModeChanged();
        }

      } else {
        throw new ProviderException(212, "Action impossible while connected.");
      }
    }
  }

  public int getSslMode() {
    return this.sslMode;
  }

  public boolean isSslEnabled() {
    return this.sslMode != 3;
  }

  /**
   * Enabling uses sslModeOnEnable (0 by default, which each connect turns into immediate TLS),
   * disabling uses 3; asking for the current state does nothing.
   */
  public void setSslEnabled(boolean enabled) {
    if (this.isSslEnabled() != enabled) {
      this.setSslMode(enabled ? this.sslModeOnEnable : 3);
    }

  }

  /**
   * Called at each connect so mode 0 behaves as mode 1 in finishConnect; other values pass through
   * unchanged.
   */
  void updateProtocolMode() {
    this.protocolMode = this.sslMode == 0 ? 1 : this.sslMode;
  }

  public boolean getSslClientMode() {
    return this.sslClientMode;
  }

  public void setSslClientMode(boolean value) {
    this.sslClientMode = value;
  }

  public boolean getSslRenegotiation() {
    return this.sslRenegotiation;
  }

  public void setSslRenegotiation(boolean value) {
    this.sslRenegotiation = value;
  }

  public void setAllowPlatformAes(boolean value) {
    this.allowPlatformAes = value;
  }

  public boolean getAllowPlatformAes() {
    return this.allowPlatformAes;
  }

  public boolean getUseDefaultCredentials() {
    return this.useDefaultCredentials;
  }

  public void setUseDefaultCredentials(boolean value) {
    this.useDefaultCredentials = value;
  }

  public void startSsl() throws ProviderException {
    this.startSslNow();
  }

  /**
   * The internal path only needs the finished handshake; the platform path also needs the engine
   * to hold a TLS socket.
   */
  boolean isSslActive() {
    if (this.needsSecurityCheck()) {
      return this.handshakeState == 3;
    } else {
      return this.handshakeState == 3 && this.sslEngine != null && this.sslEngine.sslSocket != null;
    }
  }

  /**
   * Uses the engine's plain socket when it has one, falling back to the given socket.
   */
  void closeSocketPair(boolean keepPlain, Socket fallback) throws IOException {
    SSLSocket sslSocket = this.sslEngine != null ? this.sslEngine.sslSocket : null;
    Socket plainSocket = this.sslEngine != null ? this.sslEngine.rawSocket : null;
    if (plainSocket == null) {
      plainSocket = fallback;
    }

    this.closeSockets(keepPlain, sslSocket, plainSocket);
  }

  /**
   * The TLS socket is closed only while TLS is active, and when exactly the TLS 1.3 bits are
   * enabled its output is shut down first. The plain socket is closed unless keepPlain is set, and
   * if it was the engine's plain socket the engine forgets it so closeSocketPair does not reach it
   * again.
   */
  void closeSockets(boolean keepPlain, Socket sslSocket, Socket plainSocket) throws IOException {
    if (sslSocket != null && this.isSslActive()) {
      if (this.enabledProtocols == 12288) {
        sslSocket.shutdownOutput();
      }

      sslSocket.close();
    }

    if (plainSocket != null && !keepPlain) {
      plainSocket.close();
      if (this.sslEngine != null && plainSocket == this.sslEngine.rawSocket) {
        this.sslEngine.rawSocket = null;
      }
    }

  }

  boolean hasFirewall() {
    return this.isFirewallActive();
  }

  /**
   * Returns the connection to plain data. On the platform path the reader is paused while the
   * transport is pointed back at the plain socket, the TLS socket is closed with the plain one
   * kept, and the plain socket gets a 100 ms read timeout; without active TLS it returns before
   * touching handshakeState. Both paths otherwise end with handshakeState 0.
   */
  void stopSsl() throws ProviderException {
    if (!this.needsSecurityCheck()) {
      if (!this.isSslActive()) {
        return;
      }

      Socket socket = this.connection.getSocket();
      this.connection.awaitReader(true);
      this.connection.setSocket(this.sslEngine.rawSocket);
      if (this.sslEngine.isSslSocket(socket)) {
        try {
          this.closeSockets(true, socket, this.sslEngine.rawSocket);
          this.connection.setSocket(this.sslEngine.rawSocket);
        } catch (IOException e) {
        }
      }

      this.connection.awaitReader(false);

      try {
        if (this.sslEngine.rawSocket != null) {
          this.sslEngine.rawSocket.setSoTimeout(100);
        }
      } catch (Exception e) {
      }
    } else {
      // The internal path has no separate socket. Dropping the TLS handler and re-setting the same
      // socket returns the connection to plain data.
      this.connection.awaitReader(true);
      this.connection.setHandler(null);
      this.connection.setSocket(this.connection.getSocket());
      this.connection.awaitReader(false);
    }

    this.handshakeState = 0;
  }

  void startSslNow() throws ProviderException {
    // Uses the running operation's timeout count when a timer is active, otherwise 20.
    this.startSslWithTimeout(this.timeoutStart != 0L ? this.timeoutCount : 20);
  }

  /**
   * Requires an established connection; a failed handshake disconnects, ignoring errors from that,
   * and rethrows the handshake error.
   */
  void startSslWithTimeout(int timeoutSec) throws ProviderException {
    synchronized(this.syncObject) {
      if (!this.isConnected()) {
        throw new ProviderException(211, "StartSSL can only be invoked while the control is connected.");
      }

      try {
        this.waitForConnect(timeoutSec);
      } catch (ProviderException e) {
        try {
          this.doConnect(false, false);
        } catch (ProviderException ignored) {
        }

        throw e;
      }
    }
  }

  /**
   * Certificates that arrive outside a connect or a live connection are ignored, leaving accept
   * untouched.
   */
  public void onServerCertificate(byte[] certData, String subject, String issuer, String status, boolean[] accept) {
    synchronized(this.syncObject) {
      if (this.state == 1 || this.state == 2) {
        this.storeEntryInternal(certData, subject, issuer, status, accept);
      }
    }
  }

  public void notifyStatusSync(String message) {
    synchronized(this.syncObject) {
      this.notifyStatus(message);
    }
  }

  /**
   * On the platform path the engine's session and a handle to it are kept in socketFactoryArg and
   * sslSocketArg, where waitForConnect finds them for session reuse; hasSocketFactory is not
   * updated here.
   */
  public void onFailure(ProviderException error, Object owner, Object socket) {
    if (!this.needsSecurityCheck() && this.sslEngine != null) {
      this.sslSocketArg = this.sslEngine.createSessionHandle();
      this.socketFactoryArg = this.sslEngine.getSession();
    }

    synchronized(this.syncObject) {
      this.onSslEvent(error, owner, socket);
    }
  }

  /**
   * Creates the platform engine on first use. Returns false while the base class is initializing
   * or when the factory returns null, and callers then skip the engine setting without an error.
   */
  protected boolean ensureEngine() throws ProviderException {
    if (this.initializing) {
      return false;
    } else {
      if (this.sslEngine == null) {
        this.sslEngine = ProxyFactory.create(this, this.syncObject);
        if (this.sslEngine == null) {
          return false;
        }
      }

      return true;
    }
  }

  /** The platform engine with its settings, for a subclass that opens its own TLS sockets (ComponentBase). */
  SslSocketWrapper platformEngine() throws ProviderException {
    return this.ensureEngine() ? this.sslEngine : null;
  }

  /**
   * Platform-only settings go to the engine, creating it if needed; the getters report a default
   * (0, "TLS", false) while no engine exists.
   */
  public void setSslCipherStrength(int strength) throws ProviderException {
    if (this.ensureEngine()) {
      this.sslEngine.isSimulable(strength);
    }

  }

  public int getSslCipherStrength() {
    return this.sslEngine != null ? this.sslEngine.getCipherStrength() : 0;
  }

  public void setProtocol(String protocol) throws ProviderException {
    if (this.ensureEngine()) {
      this.sslEngine.setProtocol(protocol);
    }

  }

  public String getSslProtocolName() {
    return this.sslEngine != null ? this.sslEngine.getProtocol() : "TLS";
  }

  public void setSslPreferPfsCipherSuites(boolean value) throws ProviderException {
    if (this.ensureEngine()) {
      this.sslEngine.setPreferPfs(value);
    }

  }

  public boolean getSslPreferPfsCipherSuites() {
    return this.sslEngine != null ? this.sslEngine.isPreferPfs() : false;
  }

  public void setSslPreferEnabledCipherSuites(boolean value) throws ProviderException {
    if (this.ensureEngine()) {
      this.sslEngine.setPreferEnabled(value);
    }

  }

  public boolean getSslPreferEnabledCipherSuites() {
    return this.sslEngine != null ? this.sslEngine.isPreferEnabled() : false;
  }

  /**
   * The list is always stored for the internal path; the engine receives it only on the platform
   * path.
   */
  public void setSslEnabledCipherSuites(String suites) throws ProviderException {
    if (!this.needsSecurityCheck() && this.ensureEngine()) {
      this.sslEngine.setCipherList(suites);
    }

    this.enabledCipherSuites = suites;
  }

  /**
   * On the internal path a FIPS-compliant API filters the stored list before returning it; the
   * platform path reports "*" while no engine exists.
   */
  public String getSslEnabledCipherSuites() {
    if (!this.needsSecurityCheck()) {
      return this.sslEngine != null ? this.sslEngine.getCipherList() : "*";
    } else {
      return CryptoConfigBase.fipsCompliantApi ? CipherSuite.filterEnabled(this.enabledCipherSuites) : this.enabledCipherSuites;
    }
  }

  /**
   * Flag value 2 marks TLS 1.3 requested without platform support; it is cleared for any set
   * lacking both 0x3000 bits and left as it is when provider mode 1 is selected, and checkProvider
   * later refuses mode 1 with it set. The value is always stored, the engine gets it only on the
   * platform path.
   */
  public void setSslEnabledProtocols(int protocols) throws ProviderException {
    // TLS 1.3 without platform support needs the internal provider unless the platform provider is selected
    if ((protocols & 0x3000) == 12288 && !this.platformSslAvailable()) {
      if (this.getSslProviderMode() != 1) {
        this.flags |= 2;
      }
    } else {
      this.flags &= ~2;
    }

    if (!this.needsSecurityCheck() && this.ensureEngine()) {
      this.sslEngine.setEnabledProtocols(protocols);
    }

    this.enabledProtocols = protocols;
  }

  /**
   * Without an engine the platform path reports 4032, the field's default.
   */
  public int getSslEnabledProtocols() {
    if (!this.needsSecurityCheck()) {
      return this.sslEngine != null ? this.sslEngine.getEnabledProtocols() : 4032;
    } else {
      return this.enabledProtocols;
    }
  }

  /**
   * Protocol flags are fixed at 0; getSslProtocolFlags is what waitForConnect passes to
   * SslContextConfig.
   */
  public void setSslProtocolFlags(int value) {
  }

  public int getSslProtocolFlags() {
    return 0;
  }

  public Object getSocketFactoryArg() {
    return this.socketFactoryArg;
  }

  /**
   * hasSocketFactory follows whether a value is set and is passed to startSslSocket.
   */
  public void setSocketFactoryArg(Object value) {
    this.socketFactoryArg = value;
    this.hasSocketFactory = this.socketFactoryArg != null;
  }

  public Object getSslSocketArg() {
    return this.sslSocketArg;
  }

  public void setSslSocketArg(Object value) {
    this.sslSocketArg = value;
  }

  /**
   * Internal path: the certificate last checked by checkServerCertificate; platform path: the
   * engine's peer certificate.
   */
  public CertificateEntry getSslCertificate() {
    if (this.needsSecurityCheck()) {
      return this.lastCertificate;
    } else {
      return this.sslEngine != null ? this.sslEngine.getPeerCertificate() : null;
    }
  }

  public SSLSocket getSslSocket() {
    if (this.needsSecurityCheck()) {
      return null;
    } else {
      return this.sslEngine != null ? this.sslEngine.getSslSocket() : null;
    }
  }

  public void setClientCertificate(CertificateEntry certificate) throws ProviderException {
    this.clientCertificate = certificate;
  }

  public CertificateEntry getClientCertificate() {
    return this.clientCertificate;
  }

  /**
   * Returns clientCertificate, which checkServerCertificate compares with the server's certificate
   * as the trusted one.
   */
  public CertificateEntry getClientCertificateSelected() {
    return this.clientCertificate;
  }

  public CertificateEntry getPrivateCertificate() {
    return this.privateCertificate;
  }

  public int getSslProviderMode() {
    return this.sslProvider;
  }

  /**
   * A value equal to the current mode is ignored. Mode 1 is refused without the platform security
   * API, values outside 0 to 2 are refused with 202, mode 2 sets flag value 8 and other modes
   * clear it, and mode 1 also clears flag bit 0.
   */
  public void setSslProviderMode(int mode) {
    if (mode != this.sslProvider) {
      if (!this.usePlatformSecurityApi && mode == 1) {
        throw new ProviderException(202, "The value set for SSLProvider is not compatible with the value set for UseInternalSecurityAPI");
      } else if (mode >= 0 && mode <= 2) {
        this.sslProvider = mode;
        if (mode == 2) {
          this.flags |= 8;
        } else {
          this.flags &= -9;
        }

        if (mode == 1) {
          this.flags &= -2;
        }

      } else {
        throw new ProviderException(202, "Invalid value for SSLProvider");
      }
    }
  }

  /**
   * SSLAcceptServerCert: a server certificate accepted by fingerprint even when its chain is not
   * trusted ("*" accepts any); see checkServerCertificate.
   */
  public void setSslAcceptServerCert(CertificateEntry certificate) {
    this.serverCertificate = certificate;
  }

  public CertificateEntry getSslAcceptServerCert() {
    return this.serverCertificate;
  }

  public void setKeepAlive(boolean value) throws ProviderException {
    this.setKeepAliveStatus(value);
  }

  /**
   * null clears it; otherwise the certificate must have a private key, must not come from a PKCS11
   * store and must have an X509 certificate, checked in that order.
   */
  public void setPrivateCertificate(CertificateEntry certificate) {
    if (certificate != null) {
      if (!certificate.hasPrivateKey()) {
        throw new ProviderException(223, "SSLCert must have a private key.");
      }

      if (certificate.isSmartCardStore()) {
        throw new ProviderException(702, "PKCS11 certificates are not yet supported for this operation.");
      }

      if (certificate.getX509Certificate() == null) {
        throw new ProviderException(281, "SSLCert must have an X509 certificate.");
      }
    }

    this.privateCertificate = certificate;
  }

  /**
   * The normalized name is stored even when no engine is created, and an empty name skips the
   * engine.
   */
  public void setSslProviderValue(String provider) throws ProviderException {
    synchronized(this.syncObject) {
      this.sslProviderName = StringUtil.normalize(provider);
      if (provider.length() > 0 && this.ensureEngine()) {
        this.sslEngine.setKeyManagerAlgorithm(provider);
      }

    }
  }

  public String getSslProviderName() {
    return this.sslEngine != null ? this.sslEngine.getKeyManagerAlgorithm() : this.sslProviderName;
  }

  /**
   * "Internal" switches to the internal security API, "InternalThisInstance" does so for this
   * instance only through setInternalApiEnabled, and any other name selects the platform API and
   * becomes the engine's key manager algorithm.
   */
  public void setSslProviderName(String provider) throws ProviderException {
    synchronized(this.syncObject) {
      if (provider.equalsIgnoreCase("Internal")) {
        this.usePlatformSecurityApi = false;
      } else if (provider.equalsIgnoreCase("InternalThisInstance")) {
        this.setInternalApiEnabled(true);
      } else {
        this.usePlatformSecurityApi = true;
        this.setSslProviderValue(provider);
      }

    }
  }

  public String getSslProviderType() {
    return this.needsSecurityCheck() ? "Internal" : this.getSslProviderName();
  }

  public void setAcceptAnyServerCert(boolean value) {
    this.acceptAnyServerCert = value;
  }

  public boolean getAcceptAnyServerCert() {
    return this.acceptAnyServerCert;
  }

  public void onFlagChanged(boolean value) {
  }

  /**
   * Returns false here; the value goes to startSslSocket on the platform path and becomes the
   * internal handler's direct mode.
   */
  public boolean usesLegacyFlag() {
    return false;
  }

  public CertificateSelector getClientCertificateSelector() {
    return this.clientCertSelector;
  }

  public void setClientCertificateSelector(CertificateSelector selector) {
    this.clientCertSelector = selector;
  }

  /**
   * Attaches an existing socket only while fully disconnected (state 0).
   */
  public void setSocket(Socket socket) throws ProviderException {
    synchronized(this.syncObject) {
      if (this.state != 0) {
        throw new ProviderException(211, "Action impossible in control's present state.");
      } else {
        this.connection.attachSocket((Object)socket);
      }
    }
  }

  /**
   * Sets the endpoint, then connects with the same timeout rules as connect(true); the setters
   * refuse the call while a connection is in progress.
   */
  public void connectTo(String host, int port) throws ProviderException {
    this.setRemoteHost(host);
    this.setRemotePort(port);
    this.connect(true);
  }

  public void disconnectClient() throws ProviderException {
    this.logMessage(1, "Disconnecting TCP client", "Info");
    this.connect(false);
  }

  String readResponse(int limit) throws ProviderException {
    return this.readResponseFor(limit, (String)null);
  }

  /**
   * Arms onDataReceived by setting response to null, enables reading and waits until a line end or
   * limit bytes complete the response. If the connection is gone first, the stored error, or a new
   * 32000 error, is thrown. limit and charset are cleared only after a successful read.
   */
  String readResponseFor(int limit, String charset) throws ProviderException {
    if (this.state != 2) {
      throw new ProviderException(1117, "Action impossible while not connected.");
    } else {
      this.responseLimit = limit;
      this.responseCharset = charset;
      this.response = null;
      this.responseBuffer.clear();
      this.responseBuffer.setCapacity(this.bufferSize);
      this.setAutoFlush(true);

      while(this.response == null) {
        if (!this.isConnected()) {
          throw this.exception == null ? new ProviderException(32000, "Connection closed.") : this.exception;
        }

        this.waitForDisconnect();
      }

      this.responseLimit = 0;
      this.responseCharset = null;
      return this.response;
    }
  }

  public void sendPayload(byte[] data) throws ProviderException {
    this.sendData(data);
  }

  public void sendRange(byte[] data, int offset, int length) throws ProviderException {
    this.sendBytes(data, offset, length);
  }

  /**
   * Appends CRLF before sending, so an empty line still sends two bytes.
   */
  public void sendLine(String line) throws ProviderException {
    this.sendData(Base64Util.toBytes(line + "\r\n"));
  }

  public ProxyConfig getFirewall() {
    return this.firewall;
  }

  /**
   * Stores a clone when cloning succeeds and the given object otherwise, marked as not connected;
   * null disables proxying. Refused while connecting or connected.
   */
  public void setFirewall(ProxyConfig config) throws ProviderException {
    synchronized(this.syncObject) {
      if (this.state != 0 && this.state != 3) {
        throw new ProviderException(211, "Action impossible in control's present state.");
      } else {
        if (config != null) {
          try {
            this.firewall = (ProxyConfig)config.clone();
          } catch (Exception e) {
            this.firewall = config;
          }

          this.firewall.setConnected(false);
        } else {
          this.firewall = null;
        }

      }
    }
  }

  public byte[] getFirewallData() {
    return this.firewallData;
  }

  /**
   * Copies the given range into a new array; null stores an empty one. Refused while connecting or
   * connected.
   */
  public void setFirewallData(byte[] data, int offset, int length) throws ProviderException {
    synchronized(this.syncObject) {
      if (this.state != 0 && this.state != 3) {
        throw new ProviderException(211, "Action impossible in control's present state.");
      } else {
        if (data == null) {
          this.firewallData = EMPTY_BYTES;
        } else {
          this.firewallData = new byte[length];
          System.arraycopy(data, offset, this.firewallData, 0, length);
        }

      }
    }
  }

  public void setFirewallDataBytes(byte[] data) throws ProviderException {
    this.setFirewallData(data, 0, data == null ? 0 : data.length);
  }

  /**
   * Stored as given and passed normalized to the transport; refused with 107 while a connection is
   * in progress.
   */
  public void setLocalHost(String host) throws ProviderException {
    synchronized(this.syncObject) {
      if (this.state != 0 && this.state != 3) {
        throw new ProviderException(107, "Cannot change the LocalHost at this time. A connection is in progress.");
      } else {
        this.localHostName = host;
        this.connection.setLocalHost(StringUtil.normalize(this.localHostName));
      }
    }
  }

  /**
   * While connected, a name recorded here (by setLocalHost or a SOCKS listener reply) wins over
   * the transport's value.
   */
  public String getLocalHost() {
    String host;
    synchronized(this.syncObject) {
      host = this.state == 2 && this.localHostName.length() > 0 ? this.localHostName : this.connection.getLocalHost();
    }

    return host;
  }

  public void setLocalPort(int port) throws ProviderException {
    synchronized(this.syncObject) {
      if (this.state != 0 && this.state != 3) {
        throw new ProviderException(106, "Cannot change the LocalPort at this time. A connection is in progress.");
      } else {
        this.connection.setLocalPort(port);
      }
    }
  }

  /**
   * While connected, a port recorded from a SOCKS listener reply wins over the transport's value.
   */
  public int getLocalPort() {
    int port;
    synchronized(this.syncObject) {
      port = this.state == 2 && this.localPortValue != 0 ? this.localPortValue : this.connection.getLocalPort();
    }

    return port;
  }

  public void setRemoteHost(String host) throws ProviderException {
    synchronized(this.syncObject) {
      if (this.state != 0 && this.state != 3) {
        throw new ProviderException(101, "Cannot change the RemoteHost at this time. A connection is in progress.");
      } else {
        this.remoteHost = StringUtil.normalize(host);
      }
    }
  }

  public String getRemoteHost() {
    return this.remoteHost;
  }

  /**
   * Any failure of the transport query gives "", as does a missing transport.
   */
  public String getRemoteHostIp() {
    try {
      return this.connection == null ? "" : this.connection.getRemoteHost();
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * null becomes ""; an empty name makes the internal handler send the remote host as server name.
   */
  public void setBindName(String name) {
    if (name == null) {
      name = "";
    }

    this.localHostValue = name;
  }

  public void setRemotePort(int port) throws ProviderException {
    synchronized(this.syncObject) {
      if (this.state != 0 && this.state != 3) {
        throw new ProviderException(100, "Cannot change the RemotePort at this time. A connection is in progress.");
      } else {
        this.remotePort = port;
      }
    }
  }

  public int getRemotePort() {
    return this.remotePort;
  }

  /**
   * Also forgets the handshake state, since connect and sendBytes call this when a new operation
   * starts its timer.
   */
  @Override
  void resetMasterThread() {
    super.resetMasterThread();
    this.handshakeState = 0;
  }

  /**
   * useTimeout makes the call wait for the outcome; startTimer is true only when no outer
   * operation has a timer running, and only then is a timer started here and cleared on the way
   * out (popping the master thread when events are synchronized). A connect is refused while
   * connecting (1105) or connected (104).
   */
  public void connect(boolean connect) throws ProviderException {
    synchronized(this.syncObject) {
      boolean useTimeout = this.timeoutCount > 0 || connect && this.connectionTimeout > 0;
      boolean startTimer = useTimeout && this.timeoutStart == 0L;
      if (connect) {
        if (this.state == 1) {
          throw new ProviderException(1105, "Already connecting. If you want to reconnect, close the current connection first.");
        }

        if (this.state == 2) {
          throw new ProviderException(104, "Already connected. If you want to reconnect, close the current connection first.");
        }

        if (startTimer) {
          this.resetMasterThread();
        } else {
          this.handshakeState = 0;
        }
      }

      try {
        this.doConnect(connect, useTimeout);
      } finally {
        if (startTimer) {
          this.timeoutStart = 0L;
          if (this.synchronizeEvents) {
            this.popMasterThread();
          }
        }

      }

    }
  }

  /**
   * Shared by connect, disconnect and the error paths, with connect=false meaning disconnect. With
   * a timeout, ConnectionTimeout replaces timeoutCount during the connect and both timer fields
   * are restored in finally: a timeout of 60 with a ConnectionTimeout of 10 makes this connect
   * wait 10 and leaves 60 for later calls.
   */
  void doConnect(boolean connect, boolean useTimeout) throws ProviderException {
    int savedTimeoutCount = this.timeoutCount;
    long savedTimeoutStart = this.timeoutStart;
    boolean hadTimeout = false;
    boolean timeoutStarted = false;

    try {
      if (connect && useTimeout) {
        if (this.connectionTimeout > 0) {
          this.timeoutCount = this.connectionTimeout;
          hadTimeout = true;
        }

        if (this.timeoutCount > 0) {
          this.resetMasterThread();
          timeoutStarted = true;
        }
      } else if (!connect && useTimeout && this.timeoutCount > 0) {
        this.updateTimestamp();
      }

      if (connect) {
        this.updateProtocolMode();
        this.checkProtocols();
        // Auto-detection tries an https proxy lookup first, then a SOCKS lookup, then the system
        // proxy server string, and a target on the system bypass list sets type 0 so no proxy is
        // used.
        if (!this.isConnected() && this.firewall != null && this.firewall.isAutoDetect() && !this.firewall.isResolved()) {
          Proxy httpProxy = Proxy.NO_PROXY;
          Proxy socksProxy = Proxy.NO_PROXY;

          // A failed lookup leaves NO_PROXY, so detection falls through to the next source.
          try {
            httpProxy = ProxySelector.getDefault().select(new URI("https", (String)null, this.remoteHost, this.remotePort, (String)null, (String)null, (String)null)).get(0);
            socksProxy = ProxySelector.getDefault().select(new URI("socket", (String)null, this.remoteHost, this.remotePort, (String)null, (String)null, (String)null)).get(0);
          } catch (Exception e) {
          }

          if (httpProxy.type() == Proxy.Type.HTTP) {
            this.firewall.setHost(((InetSocketAddress)httpProxy.address()).getHostName());
            this.firewall.setPort(((InetSocketAddress)httpProxy.address()).getPort());
            this.firewall.setType(1);
          } else if (socksProxy.type() == Proxy.Type.SOCKS) {
            this.firewall.setHost(((InetSocketAddress)socksProxy.address()).getHostName());
            this.firewall.setPort(((InetSocketAddress)socksProxy.address()).getPort());
            this.firewall.setType(3);
          } else if (!ProxySettings.isHostBypassed(this.remoteHost, this.remotePort, (String)null)) {
            this.applyWindowsProxy();
          } else {
            this.firewall.setType(0);
          }
        }

        // The exception list is checked on every connect and enables or disables the proxy for
        // this target without changing its type.
        boolean bypassProxy = ProxySettings.matchesProxyOverride(this.getProxyExceptionsList(), this.remoteHost, this.remotePort, (String)null);
        if (this.firewall != null) {
          this.firewall.setEnabled(!bypassProxy);
        }

        // With an active proxy the transport dials the proxy, and the target is then reached
        // through the handshake started in onRemoteDisconnect.
        if (this.isFirewallActive()) {
          this.connection.setRemoteHost(this.firewall.getHost());
          this.connection.setRemotePort(this.firewall.getPort());
        } else {
          this.connection.setRemoteHost(this.remoteHost);
          this.connection.setRemotePort(this.remotePort);
        }

        if (this.eventSink != null) {
          this.eventSink.reset();
        }

        // Per-connect state is cleared before the transport starts, so an old error or partial
        // response cannot leak into the new attempt.
        this.sslSessionInfo = "";
        this.state = 1;
        this.tunnelStep = 0;
        this.responseBuffer.clear();
        this.setError((Exception)null);
        this.connection.setReadEnabled(true);
      } else {
        // Disconnecting while already disconnected only asks the transport to close.
        if (this.state == 0) {
          this.connection.connect(false, false);
          return;
        }

        this.state = 3;
      }

      this.connectMode = useTimeout ? 1 : 2;
      int oldState = this.state;

      // A failure inside the transport call sets the state back to 0 before the error is rethrown.
      try {
        this.connection.connect(connect, useTimeout);
      } catch (ProviderException e) {
        if (!connect || this.state != 3) {
          this.state = 0;
        }

        throw e;
      }

      // Synchronous mode waits until a callback moves state away from the value it had at the call
      // (1 or 3). If the wait throws, the transport is closed, and a connection that had already
      // completed is reported through onDisconnected before the error is rethrown.
      if (this.connectMode == 1) {
        while(oldState == this.state) {
          try {
            this.waitForDisconnect();
          } catch (ProviderException e) {
            boolean wasConnected = this.state == 2;
            this.state = 0;
            this.connection.connect(false, false);
            if (wasConnected) {
              this.onDisconnected(e);
            }

            throw e;
          }
        }
      }
    } finally {
      if (hadTimeout) {
        this.timeoutCount = savedTimeoutCount;
        if (timeoutStarted) {
          this.timeoutStart = savedTimeoutStart;
        }
      }

    }

  }

  /**
   * Reads the system proxy flag and server string through ProxySettings and takes ';'-separated
   * entries of the form scheme=host:port, preferring https over socks.
   * "http=p:80;https=p:8443;socks=s:1080" gives host p, port 8443 and type 1; other schemes are
   * skipped, and without a usable entry the proxy settings stay as they were.
   */
  private void applyWindowsProxy() throws ProviderException {
    if (!ProxySettings.readWindowsProxyEnable(this.proxyBypassFlag)) {
      return;
    }

    StringTokenizer tokenizer = new StringTokenizer(ProxySettings.readWindowsProxyServer(this.proxyBypassFlag), ";");
    String socksHost = "";
    String httpsHost = "";
    int socksPort = -1;
    int httpsPort = -1;

    while(tokenizer.hasMoreTokens()) {
      String entry = tokenizer.nextToken();
      int equalsIndex = entry.indexOf("=");
      int colonIndex = entry.indexOf(":");
      if (equalsIndex > -1 && colonIndex > -1 && entry.startsWith("socks=")) {
        socksHost = StringUtil.substring(entry, equalsIndex + 1, colonIndex);
        socksPort = Integer.parseInt(StringUtil.substringFrom(entry, colonIndex + 1).trim());
        continue;
      }

      if (equalsIndex > -1 && colonIndex > -1 && entry.startsWith("https=")) {
        httpsHost = StringUtil.substring(entry, equalsIndex + 1, colonIndex);
        httpsPort = Integer.parseInt(StringUtil.substringFrom(entry, colonIndex + 1).trim());
      }
    }

    if (httpsHost.length() > 0 && httpsPort > -1) {
      this.firewall.setHost(httpsHost);
      this.firewall.setPort(httpsPort);
      this.firewall.setType(1);
    } else if (socksHost.length() > 0 && socksPort > -1) {
      this.firewall.setHost(socksHost);
      this.firewall.setPort(socksPort);
      this.firewall.setType(3);
    }
  }

  public boolean getTransferredFlag() {
    return this.fireFlag;
  }

  public void setFireFlag(boolean value) {
    this.fireFlag = value;
  }

  public boolean getAllowNoCloseNotify() {
    return this.allowNoCloseNotify;
  }

  public void setAllowNoCloseNotify(boolean value) {
    this.allowNoCloseNotify = value;
  }

  public boolean isDisconnected() {
    return this.state == 0;
  }

  public boolean isConnecting() {
    return this.state == 1;
  }

  public boolean isConnected() {
    return this.state == 2;
  }

  private boolean isActiveConnection() {
    return this.state == 2;
  }

  public boolean isDisconnecting() {
    return this.state == 3;
  }

  /**
   * Reading is toggled on the transport only while connected; finishConnect applies the stored
   * value when a connect completes.
   */
  public void setAutoFlush(boolean value) {
    synchronized(this.syncObject) {
      this.autoFlush = value;
      if (this.state == 2) {
        this.connection.setReadEnabled(value);
      }

    }
  }

  public boolean getAutoFlush() {
    return this.autoFlush;
  }

  public void setSendBytes(byte[] value) {
    synchronized(this.syncObject) {
      this.terminator = StringUtil.copy(value);
      if (this.state == 2) {
        this.connection.setTerminator(this.terminator);
      }

    }
  }

  public byte[] getSendBytes() {
    return this.terminator;
  }

  // Record mode: data events carry exactly this many bytes (drainPendingData); 0 turns it off.
  public void setReadLength(int length) {
    this.chunkSize = length;
  }

  protected void disconnectQuietly() {
    try {
      this.doConnect(false, false);
    } catch (ProviderException e) {
    }

  }

  /**
   * Hands non-empty data to the transport's sendUrgentData without the connected check and timer
   * handling of sendBytes.
   */
  public void sendRaw(byte[] data) throws ProviderException {
    if (data != null && data.length > 0) {
      this.connection.sendUrgentData(data);
    }
  }

  public void sendData(byte[] data) throws ProviderException {
    if (data != null && data.length != 0) {
      this.sendBytes(data, 0, data.length);
    }
  }

  /**
   * Invalidates the cached available count, refuses writes unless connected, and when a timeout is
   * configured but no timer runs, starts one for this write and clears it afterwards, as connect
   * does.
   */
  public void sendBytes(byte[] data, int offset, int length) throws ProviderException {
    this.timeoutCacheValid = false;
    if (data != null && length != 0) {
      synchronized(this.syncObject) {
        if (this.state != 2) {
          throw new ProviderException(1117, "Action impossible while not connected.");
        } else {
          boolean startTimer = this.timeoutCount > 0 && this.timeoutStart == 0L;
          if (startTimer) {
            this.resetMasterThread();
          }

          try {
            this.connection.writeBytes(data, offset, length);
          } finally {
            if (startTimer) {
              this.timeoutStart = 0L;
              if (this.synchronizeEvents) {
                this.popMasterThread();
              }
            }

          }

        }
      }
    }
  }

  /**
   * Sends pieces of at most maxChunk bytes and checks the state before each, so a connection lost
   * midway raises 1117 after the earlier pieces went out; 150000 bytes with 65536 go as 65536,
   * 65536 and 18928.
   */
  void writeChunks(byte[] data, int offset, int length, int flags, int maxChunk) throws ProviderException {
    synchronized(this.syncObject) {
      while(length > 0) {
        if (this.state != 2) {
          throw new ProviderException(1117, "Action impossible while not connected.");
        }

        int chunk = length > maxChunk ? maxChunk : length;
        this.connection.dispatchWrite(data, offset, chunk, flags);
        offset += chunk;
        length -= chunk;
      }

    }
  }

  void writeAll(byte[] data, int flags) throws ProviderException {
    this.writeChunks(data, 0, data.length, flags, 65536);
  }

  void writeRange(byte[] data, int offset, int length, int flags) throws ProviderException {
    this.writeChunks(data, offset, length, flags, 65536);
  }

  /**
   * Not connected gives 0; a valid cache is returned next; otherwise a nonzero timeout count gives
   * 0, and only then is the transport's pending count asked.
   */
  public int getBytesAvailable() {
    synchronized(this.syncObject) {
      if (this.state != 2) {
        return 0;
      } else if (this.timeoutCacheValid) {
        return this.connectionTimeoutCache;
      } else {
        return this.getTimeoutCount() != 0 ? 0 : this.connection.getPendingCount();
      }
    }
  }

  public boolean getResponseFlag() {
    return this.pendingOutput;
  }

  /**
   * Applied to the transport at once, and reapplied by applySocketSettings after a proxy handshake
   * changed the block size.
   */
  public void setBufferSize(int size) {
    synchronized(this.syncObject) {
      this.bufferSize = size;
      this.connection.setReadBlockSize(size);
    }
  }

  public int getBufferSize() {
    return this.bufferSize;
  }

  public boolean getUseHttpPolicyFileMethod() {
    return false;
  }

  public void setUseHttpPolicyFileMethod(boolean value) {
    synchronized(this.syncObject) {
    }
  }

  public void setLinger(boolean value) throws ProviderException {
    synchronized(this.syncObject) {
      this.connection.setSoLinger(value);
    }
  }

  public boolean getLinger() {
    return this.connection.isSoLinger();
  }

  public void setLingerTime(int value) throws ProviderException {
    synchronized(this.syncObject) {
      this.connection.setLingerTime(value);
    }
  }

  public int getLingerTime() {
    return this.connection.getLingerTime();
  }

  // The idle timeout is the record timeout: waitFor drops a connection idle that long.
  public int getIdleTimeout() {
    return this.getRecordTimeout();
  }

  public void setIdleTimeout(int value) {
    this.setRecordTimeout(value);
  }

  public void setKeepAliveStatus(boolean value) throws ProviderException {
    synchronized(this.syncObject) {
      this.connection.setKeepAlive(value);
    }
  }

  public void setTcpNoDelay(boolean value) throws ProviderException {
    synchronized(this.syncObject) {
      this.connection.setTcpNoDelay(value);
    }
  }

  public boolean getTcpNoDelay() {
    return this.connection.isTcpNoDelay();
  }

  public void setTcpKeepAlive(boolean value) throws ProviderException {
    synchronized(this.syncObject) {
      this.connection.setKeepAlive(value);
    }
  }

  public boolean getTcpKeepAlive() {
    return this.connection.isKeepAlive();
  }

  public void setKeepAliveTime(int value) throws ProviderException {
    synchronized(this.syncObject) {
      this.connection.setIdleTimeout(value);
    }
  }

  public int getKeepAliveTime() {
    return this.connection.getIdleTimeout();
  }

  public void setKeepAliveInterval(int value) throws ProviderException {
    synchronized(this.syncObject) {
      this.connection.setKeepAliveInterval(value);
    }
  }

  public int getKeepAliveInterval() {
    return this.connection.getKeepAliveInterval();
  }

  public void setKeepAliveCount(int value) throws ProviderException {
    synchronized(this.syncObject) {
      this.connection.setKeepAliveCount(value);
    }
  }

  public int getKeepAliveCount() {
    return this.connection.getKeepAliveCount();
  }

  public void setJavaSocketTimeout(int value) throws ProviderException {
    synchronized(this.syncObject) {
      this.connection.setSoTimeout(value);
    }
  }

  public int getJavaSocketTimeout() {
    return this.connection.getSoTimeout();
  }

  public void setInBufferSize(int value) throws ProviderException {
    synchronized(this.syncObject) {
      this.connection.setReceiveBufferSize(value);
    }
  }

  public int getInBufferSize() {
    return this.connection.getReceiveBufferSize();
  }

  public void setOutBufferSize(int value) throws ProviderException {
    synchronized(this.syncObject) {
      this.connection.setSendBufferSize(value);
    }
  }

  public int getOutBufferSize() {
    return this.connection.getSendBufferSize();
  }

  void setMaxTransferRate(long rate) throws ProviderException {
    synchronized(this.syncObject) {
      this.connection.setMaxRate(rate);
    }
  }

  long getMaxTransferRate() {
    return this.connection.getMaxRate();
  }

  @Override
  public void setTimeout(int value) {
    super.setTimeout(value);
  }

  /**
   * A proxy counts only when present, of a type other than 0 and enabled for the current target by
   * the exception check in doConnect.
   */
  public boolean isFirewallActive() {
    return this.firewall != null && this.firewall.getType() != 0 && this.firewall.isEnabled();
  }

  /**
   * Empty when no user agent is configured, so the header line is left out.
   */
  private String getUserAgentHeader() {
    String userAgent = this.firewall.getUserAgent();
    return !StringUtil.isNullOrEmpty(userAgent) ? "User-Agent: " + userAgent + "\r\n" : "";
  }

  /**
   * Host is sent only for versions other than HTTP/1.0 and Basic authorization only when one is
   * configured; for host h, port 443 and HTTP/1.1 the request starts with "CONNECT h:443 HTTP/1.1"
   * and "Host: h:443". firewallData and a final CRLF close the headers.
   */
  private void sendHttpConnect() throws ProviderException {
    StringBuilder request = new StringBuilder("CONNECT " + this.remoteHost + ":" + this.remotePort + " " + this.httpVersion + "\r\n");
    if (!this.httpVersion.equalsIgnoreCase("HTTP/1.0")) {
      request.append("Host: " + this.remoteHost + ":" + this.remotePort + "\r\n");
    }

    String authorization = this.firewall.getAuthorization();
    if (authorization.length() > 0) {
      request.append("Proxy-Authorization: Basic " + authorization + "\r\n");
    }

    request.append(this.getUserAgentHeader());
    this.writeBuffer(StringUtil.toBytes(request.toString()));
    if (this.firewallData.length > 0) {
      this.writeBuffer(this.firewallData);
    }

    this.writeBuffer(CRLF_BYTES);
  }

  /**
   * The first call or calls collect the status line in headerBuffer until a line end, then store
   * it without its trailing CR and drop that byte from the raw copy too. Later lines are headers
   * until one that is empty or starts with CR ends the reply, and then the status digit decides.
   * Every piece also goes to onRawReceive.
   */
  private void handleHttpProxyData(byte[] data, boolean lineEnd) throws ProviderException {
    int length = data.length;
    if (this.firewallResponseHead == null) {
      if (lineEnd) {
        this.headerBuffer.appendSlice(data, 0, data.length);
        int headLength = this.headerBuffer.length();
        if (this.headerBuffer.byteAt(headLength - 1) == 13) {
          --headLength;
          --length;
        }

        this.firewallResponseHead = this.headerBuffer.copyRange(0, headLength);
      } else {
        this.headerBuffer.append(data);
      }
    } else if (lineEnd && (data.length == 0 || data[0] == 13)) {
      // the first digit of the status code sits at index 9 of "HTTP/1.x NNN"
      try {
        // 50 is ASCII '2' and opens the tunnel; 52 and 53 ('4' and '5') are reported and raised as
        // error 118. A status line shorter than 10 bytes raises 118 through the index check.
        if (this.firewallResponseHead[9] == 50) {
          this.onConnectComplete();
        } else if (this.firewallResponseHead[9] == 52 || this.firewallResponseHead[9] == 53) {
          String message = "Firewall error. " + StringUtil.decode(this.firewallResponseHead, this.httpErrorEncoding) + ".";
          this.reportError(118, message);
          throw new ProviderException(118, message);
        }
      } catch (IndexOutOfBoundsException e) {
        throw new ProviderException(118, "Firewall error. " + StringUtil.decode(this.firewallResponseHead, this.httpErrorEncoding) + ".");
      }
    }

    if (length == data.length) {
      this.onRawReceive(data);
    } else {
      this.onRawReceive(StringUtil.slice(data, 0, length));
    }

  }

  /**
   * Type 4 uses NTLM; types 5 and 11 use Negotiate, which also sets the header prefix that
   * handleNtlmResponse looks for.
   */
  private String getAuthSchemeName() {
    return this.firewall.getType() == 4 ? "NTLM" : "Negotiate";
  }

  private Object getNullToken() {
    return null;
  }

  /**
   * On the first call the authenticator is created with the SSPI and extended-protection settings
   * and the current server certificate; the Kerberos settings are reapplied on every call.
   * challenge is the proxy's base64 token, "" for the first message. The token comes back as
   * base64 with CRLFs removed so it fits one header line; a null token gives "", and failures
   * become ProviderException code 0.
   */
  String buildNtlmResponse(String scheme, String user, String password, String host, String challenge) {
    if (this.ntlmAuthenticator == null) {
      this.ntlmAuthenticator = new NtlmAuth(false, this.useSystemSspi, this.extendedProtection);
      this.ntlmAuthenticator.setUseNtlmV2(this.getUseNtlmV2());
      this.ntlmAuthenticator.setCertificate(this.getSslCertificate());
    }

    this.ntlmAuthenticator.setKerberosModuleOptions(this.kerberosModuleOptions);
    this.ntlmAuthenticator.setKerberosRealm(this.kerberosRealm);
    this.ntlmAuthenticator.setKerberosKdc(this.kerberosKdc);
    this.ntlmAuthenticator.setAutoSetKerberosProps(this.autoSetKerberosProps);

    try {
      this.ntlmAuthenticator.setNoLmResponse(this.noLmResponseNtlmV1);
      byte[] challengeBytes = StringUtil.base64Decode(StringUtil.toAsciiBytes(challenge));
      byte[] token = this.ntlmAuthenticator.createToken(scheme, user, this.domain, password, host, challengeBytes, this.getNullToken());
      if (token == null) {
        return "";
      } else {
        return StringUtil.toAsciiString(StringUtil.base64Encode(token)).replaceAll("\r\n", "");
      }
    } catch (Exception e) {
      throw new ProviderException(0, ProviderException.describe(e));
    }
  }

  /**
   * Base64-decodes message, lets the authenticator process it with flags, and returns the result
   * in base64; "" before the authenticator exists.
   */
  String decodeNtlmMessage(String message, int flags, boolean[] result) {
    if (this.ntlmAuthenticator == null) {
      return "";
    } else {
      try {
        byte[] decoded = StringUtil.base64Decode(StringUtil.toAsciiBytes(message));
        return StringUtil.toAsciiString(StringUtil.base64Encode(this.ntlmAuthenticator.processToken(decoded, flags, result)));
      } catch (Exception e) {
        throw new ProviderException(0, ProviderException.describe(e));
      }
    }
  }

  /**
   * Wraps data through the authenticator and returns it as one-line base64; "" before the
   * authenticator exists.
   */
  String encodeNtlmMessage(byte[] data, int flags, boolean wrap) {
    if (this.ntlmAuthenticator == null) {
      return "";
    } else {
      try {
        return StringUtil.toAsciiString(StringUtil.base64Encode(this.ntlmAuthenticator.wrapToken(data, flags, wrap))).replaceAll("\r\n", "");
      } catch (Exception e) {
        throw new ProviderException(0, ProviderException.describe(e));
      }
    }
  }

  /**
   * Processes message first, then wraps a buffer of four leading bytes (1, 0, 0, 0) followed by
   * the payload; payload "ab" gives 1, 0, 0, 0, 'a', 'b'.
   */
  String buildDigestResponse(String message, String payload) {
    if (this.ntlmAuthenticator == null) {
      return "";
    } else {
      this.decodeNtlmMessage(message, 0, new boolean[1]);
      byte[] payloadBytes = StringUtil.toBytes(payload);
      byte[] buffer = new byte[4 + payloadBytes.length];
      buffer[0] = 1;
      System.arraycopy(payloadBytes, 0, buffer, 4, payloadBytes.length);
      return this.encodeNtlmMessage(buffer, 0, true);
    }
  }

  protected void writeBuffer(byte[] data) {
    this.connection.writeData(data);
  }

  /**
   * First NTLM or Negotiate request, carrying the token built from an empty challenge; the
   * authenticator's log is written at level 2. tunnelStep 1 makes handleNtlmResponse expect the
   * status line next.
   */
  private void sendNtlmConnect() throws ProviderException {
    String token = this.buildNtlmResponse(this.getAuthSchemeName(), this.firewall.getUser(), this.firewall.getPassword(), this.getRemoteHost(), "");
    this.logMessage(2, this.getNtlmResponse(), "Info");
    StringBuilder request = new StringBuilder("CONNECT " + this.remoteHost + ":" + this.remotePort + " " + this.httpVersion + "\r\n");
    String hostHeader = "";
    if (!this.httpVersion.equalsIgnoreCase("HTTP/1.0")) {
      hostHeader = "Host: " + this.remoteHost + ":" + this.remotePort + "\r\n";
    }

    request.append(hostHeader + "Proxy-Authorization: " + this.getAuthSchemeName() + " " + token + "\r\n" + "Proxy-Connection: Keep-Alive" + "\r\n" + this.getUserAgentHeader());
    this.writeBuffer(StringUtil.toBytes(request.toString()));
    if (this.firewallData.length > 0) {
      this.writeBuffer(this.firewallData);
    }

    this.writeBuffer(CRLF_BYTES);

    this.tunnelStep = 1;
  }

  /**
   * Uses the token stored as the proxy's authorization instead of generating one; an IPv6 literal
   * target is bracketed, so ::1 with port 443 gives "CONNECT [::1]:443". Replies go through
   * handleNtlmResponse.
   */
  private void sendNegotiateConnect() throws ProviderException {
    String host = this.remoteHost;
    if (HashtableUtil.isIpv6Literal(this.remoteHost)) {
      host = "[" + host + "]";
    }

    StringBuilder request = new StringBuilder("CONNECT " + host + ":" + this.remotePort + " " + this.httpVersion + "\r\n");
    String hostHeader = "";
    if (!this.httpVersion.equalsIgnoreCase("HTTP/1.0")) {
      hostHeader = "Host: " + host + ":" + this.remotePort + "\r\n";
    }

    request.append(hostHeader + "Proxy-Authorization: Negotiate " + this.firewall.getAuthorization() + "\r\n" + "Proxy-Connection: Keep-Alive" + "\r\n" + this.getUserAgentHeader());
    this.writeBuffer(StringUtil.toBytes(request.toString()));
    if (this.firewallData.length > 0) {
      this.writeBuffer(this.firewallData);
    }

    this.writeBuffer(CRLF_BYTES);

    this.tunnelStep = 1;
  }

  /**
   * Unauthenticated first request of the digest flow, always with a Host header; the proxy's 401
   * or 407 reply carries the digest challenge.
   */
  private void sendPlainConnect() throws ProviderException {
    StringBuilder request = new StringBuilder("CONNECT " + this.remoteHost + ":" + this.remotePort + " " + this.httpVersion + "\r\n");
    request.append("Host: " + this.remoteHost + ":" + this.remotePort + "\r\n");
    request.append("Content-Length: 0" + "\r\n" + "Proxy-Connection: Keep-Alive" + "\r\n" + "Pragma: no-cache" + "\r\n" + this.getUserAgentHeader());
    this.writeBuffer(StringUtil.toBytes(request.toString()));
    if (this.firewallData.length > 0) {
      this.writeBuffer(this.firewallData);
    }

    this.writeBuffer(CRLF_BYTES);

    this.tunnelStep = 1;
  }

  /**
   * Digest tunnel: step 1 reads the status line (2xx opens the tunnel, 401 or 407 continue,
   * anything else disconnects and raises 118), step 2 reads headers and keeps the Digest
   * challenge, step 3 skips the body and step 7 reads chunk sizes, step 4 sends the authorized
   * CONNECT and step 5 checks its status. In line mode nothing happens until a whole line has
   * arrived.
   */
  private void handleDigestResponse(byte[] data, boolean lineEnd) {
    this.responseBuffer.append(data);
    if (!lineEnd && this.connection.isLineMode()) {
      return;
    }

    String line = "";
    int firstSpace = 0;
    int secondSpace = 0;
    String code = "";
    String reason = "";
    String message;
    switch (this.tunnelStep) {
      case 1:
        line = this.responseBuffer.asString();
        firstSpace = line.indexOf(" ");
        secondSpace = line.indexOf(" ", firstSpace + 1);
        code = line.substring(firstSpace + 1, secondSpace);
        reason = line.substring(secondSpace + 1);
        int status = Integer.parseInt(code.trim());
        if (status != 401 && status != 407 && code.charAt(0) != '2') {
          this.doConnect(false, false);
          this.reportError(118, line);
          message = "Firewall error while attempting digest authentication. Expected 401 or 407 but got: " + status + " " + reason;
          throw new ProviderException(118, message);
        }

        this.responseBuffer.clear();
        if (code.charAt(0) == '2') {
          this.tunnelStep = 6;
          this.connection.setLineMode(this.savedFlag);
          this.connection.setTerminator(this.savedBytes);
          this.onConnectComplete();
          break;
        }

        this.contentLength = 0;
        this.tunnelStep = 2;
        break;
      case 2:
        line = this.responseBuffer.asString();
        // An empty line ends the headers: a chunked body goes to step 7, any other is read raw,
        // and with no body step 4 runs at once through a recursive call.
        if (line.length() == 0) {
          if (this.chunkedEncoding) {
            this.tunnelStep = 7;
            break;
          }

          this.tunnelStep = 3;
          this.connection.setLineMode(false);
          this.connection.setTerminator(EMPTY_BYTES);
          if (this.contentLength <= 0) {
            this.tunnelStep = 4;
            this.handleDigestResponse(EMPTY_BYTES, true);
          }
        }

        String name = HeaderBlock.headerName(line);
        String value = HeaderBlock.headerValue(line);
        if (name.equalsIgnoreCase("Content-Length")) {
          this.contentLength = Integer.parseInt(value.trim());
          this.bytesRead = 0;
          this.chunkedEncoding = false;
        } else if (name.equalsIgnoreCase("Proxy-Authenticate")) {
          if (value.toLowerCase().trim().startsWith("digest")) {
            this.digestAuthenticator.parseChallenge(value);
          }
        } else if (name.equalsIgnoreCase("Transfer-Encoding") && value.length() > 0 && value.equalsIgnoreCase("Chunked")) {
          this.chunkedEncoding = true;
        }
        break;
      case 3:
        // Counts body bytes until Content-Length is reached, then falls through to step 4.
        this.bytesRead += data.length;
        if (!this.chunkedEncoding && this.bytesRead < this.contentLength) {
          break;
        }

        if (this.chunkedEncoding) {
          if (this.bytesRead < this.contentLength) {
            this.bytesRead += 2;
            break;
          }

          this.tunnelStep = 7;
          break;
        }

        this.tunnelStep = 4;
      case 4:
        // The digest URI defaults to host:port, for example "h:443", unless
        // FirewallTunnelDigestAuthURI is set.
        String uri = StringUtil.isNullOrEmpty(this.firewall.getDigestAuthUri()) ? this.getRemoteHost() + ":" + this.getRemotePort() : this.firewall.getDigestAuthUri();
        this.digestAuthenticator.setCredentials(this.firewall.getUser(), this.firewall.getPassword());
        this.digestAuthenticator.setRequest("CONNECT", uri, EMPTY_BYTES);
        String authorization = this.digestAuthenticator.buildAuthorization();
        StringBuilder request = new StringBuilder("CONNECT " + this.getRemoteHost() + ":" + this.getRemotePort() + " " + this.httpVersion + "\r\n");
        String hostHeader = "";
        if (!this.httpVersion.equalsIgnoreCase("HTTP/1.0")) {
          hostHeader = "Host: " + this.getRemoteHost() + ":" + this.getRemotePort() + "\r\n";
        }

        request.append(hostHeader + "Content-Length: 0" + "\r\n" + "Proxy-Connection: Keep-Alive" + "\r\n" + "Pragma: no-cache" + "\r\n" + "Proxy-Authorization: " + authorization + "\r\n" + this.getUserAgentHeader() + "\r\n");
        this.writeBuffer(StringUtil.toBytes(request.toString()));
        this.tunnelStep = 5;
        break;
      case 5:
        line = this.responseBuffer.asString();
        firstSpace = line.indexOf(" ");
        secondSpace = line.indexOf(" ", firstSpace + 1);
        code = line.substring(firstSpace + 1, secondSpace);
        reason = line.substring(secondSpace + 1);
        if (code.charAt(0) != '2') {
          this.doConnect(false, false);
          this.reportError(118, this.headerBuffer.asString());
          message = "Firewall error after digest authentication. Expected a status code beginning with 2 but got: " + code + " " + reason;
          throw new ProviderException(118, message);
        }

        this.responseBuffer.clear();
        this.tunnelStep = 6;
        this.connection.setLineMode(this.savedFlag);
        this.connection.setTerminator(this.savedBytes);
        this.onConnectComplete();
        break;
      case 7:
        try {
          // Chunk sizes are hexadecimal: "1a" starts a 26-byte chunk, and 0 marks the last one,
          // after which step 4 sends the authorized request. A line that is not hex raises 118.
          this.contentLength = Integer.parseInt(this.responseBuffer.asString().trim(), 16);
          this.bytesRead = 0;
          if (this.contentLength == 0) {
            this.connection.setLineMode(false);
            this.connection.setTerminator(EMPTY_BYTES);
            this.tunnelStep = 4;
            break;
          }

          this.tunnelStep = 3;
          break;
        } catch (Exception e) {
          throw new ProviderException(118, "Failed to parse trunked length: " + ProviderException.describe(e));
        }
      default:
        break;
    }

    // Cleared after each handled unit so the next line starts empty.
    this.responseBuffer.clear();
  }

  /**
   * NTLM and Negotiate tunnel: step 1 reads the first status line (2xx skips to 5, 401 or 407
   * continue, anything else raises 118), step 2 reads headers and keeps the token after "NTLM " or
   * "Negotiate ", step 3 reads the body raw and step 6 reads hex chunk sizes. The code after the
   * switch then sends the answering CONNECT and moves to 4, which checks the second status line,
   * and step 5 skips headers until the blank line opens the tunnel.
   */
  private void handleNtlmResponse(byte[] data, boolean lineEnd) {
    this.responseBuffer.append(data);
    if (!lineEnd && this.connection.isLineMode()) {
      return;
    }

    String line = "";
    int firstSpace = 0;
    int secondSpace = 0;
    String code = "";
    String reason = "";
    String message;
    switch (this.tunnelStep) {
      case 1:
        line = this.responseBuffer.asString();
        firstSpace = line.indexOf(" ");
        secondSpace = line.indexOf(" ", firstSpace + 1);
        code = line.substring(firstSpace + 1, secondSpace);
        reason = line.substring(secondSpace + 1);
        int status = Integer.parseInt(code.trim());
        if (status != 401 && status != 407 && code.charAt(0) != '2') {
          this.doConnect(false, false);
          this.reportError(118, line);
          message = "Firewall error while attempting NTLM authentication. Expected 401 or 407 but got: " + status + " " + reason;
          throw new ProviderException(118, message);
        }

        this.responseBuffer.clear();
        this.tunnelStep = code.charAt(0) == '2' ? 5 : 2;
        return;
      case 2:
        line = this.responseBuffer.asString();
        String name = HeaderBlock.headerName(line);
        String value = HeaderBlock.headerValue(line);
        if (name.equalsIgnoreCase("Content-Length")) {
          this.contentLength = Integer.parseInt(value.trim());
          this.bytesRead = 0;
        } else if (name.equalsIgnoreCase("Proxy-Authenticate")) {
          String scheme = this.getAuthSchemeName();
          if (value.length() > scheme.length() + 1 && value.regionMatches(true, 0, scheme + " ", 0, scheme.length() + 1)) {
            this.headerBuffer.appendText(value.substring(scheme.length() + 1));
          }
        } else if (name.equalsIgnoreCase("Transfer-Encoding") && value.length() > 0 && value.equalsIgnoreCase("Chunked")) {
          this.chunkedEncoding = true;
        }

        // The empty line after the headers switches to the body: chunked replies read a size line
        // next (6), others go raw (3), and a known empty body leaves the switch to send the answer
        // at once.
        if (lineEnd && data.length == 0) {
          this.tunnelStep = this.chunkedEncoding ? 6 : 3;
          if (this.tunnelStep == 3) {
            this.connection.setTerminator(EMPTY_BYTES);
            this.connection.setLineMode(false);
          }
        }

        this.responseBuffer.clear();
        if (this.tunnelStep == 3 && this.contentLength == 0) {
          break;
        }

        return;
      case 3:
        break;
      case 4:
        line = this.responseBuffer.asString();
        firstSpace = line.indexOf(" ");
        secondSpace = line.indexOf(" ", firstSpace + 1);
        code = line.substring(firstSpace + 1, secondSpace);
        reason = line.substring(secondSpace + 1);
        if (code.charAt(0) != '2') {
          this.doConnect(false, false);
          this.reportError(118, this.headerBuffer.asString());
          message = "Firewall error after NTLM authentication. Expected a status code beginning with 2 but got: " + code + " " + reason;
          throw new ProviderException(118, message);
        }

        this.responseBuffer.clear();
        this.tunnelStep = 5;
        return;
      case 5:
        this.responseBuffer.clear();
        if (lineEnd && data.length == 0) {
          this.connection.setLineMode(this.savedFlag);
          this.connection.setTerminator(this.savedBytes);
          this.onConnectComplete();
        }

        return;
      case 6:
        if (this.responseBuffer.length() > 0) {
          this.contentLength = Integer.parseInt(this.responseBuffer.asString().trim(), 16);
          this.bytesRead = 0;
          this.tunnelStep = 3;
          this.connection.setTerminator(EMPTY_BYTES);
          this.connection.setLineMode(false);
        }

        this.responseBuffer.clear();
        return;
      default:
        return;
    }

    // Shared end of steps 2 and 3: once the body or current chunk is read, line mode with CRLF
    // returns; another chunk goes back to step 6, otherwise the stored challenge is answered and
    // the counters are reset for the second reply.
    this.bytesRead += this.responseBuffer.length();
    this.responseBuffer.clear();
    if (this.bytesRead >= this.contentLength) {
      this.connection.setTerminator(CRLF_BYTES);
      this.connection.setLineMode(true);
      if (this.chunkedEncoding && this.contentLength > 0) {
        this.tunnelStep = 6;
      } else {
        String token = this.buildNtlmResponse(this.getAuthSchemeName(), this.firewall.getUser(), this.firewall.getPassword(), this.getRemoteHost(), this.headerBuffer.asString());
        StringBuilder request = new StringBuilder("CONNECT " + this.getRemoteHost() + ":" + this.getRemotePort() + " " + this.httpVersion + "\r\n");
        String hostHeader = "";
        if (!this.httpVersion.equalsIgnoreCase("HTTP/1.0")) {
          hostHeader = "Host: " + this.getRemoteHost() + ":" + this.getRemotePort() + "\r\n";
        }

        request.append(hostHeader + "Proxy-Authorization: " + this.getAuthSchemeName() + " " + token + "\r\n" + "Proxy-Connection: Keep-Alive" + "\r\n" + this.getUserAgentHeader() + "\r\n");
        this.writeBuffer(StringUtil.toBytes(request.toString()));
        this.chunkedEncoding = false;
        this.contentLength = 0;
        this.bytesRead = 0;
        this.tunnelStep = 4;
      }
    }
  }

  /**
   * SOCKS 4 carries only an IPv4 address, so a host name is resolved first (failure raises 118)
   * and replaces remoteHost. The request is version 4, command 1, the port's high and low byte,
   * four address bytes, the user name and a 0 byte; port 443 gives 1 and 187.
   */
  private void sendSocksV4Connect() throws ProviderException {
    byte[] address = this.toSocksAddress(this.remoteHost);
    if (address[0] != 1) {
      try {
        this.remoteHost = HashtableUtil.resolveHost(this.remoteHost, this.getUseIpv6());
        address = this.toSocksAddress(this.remoteHost);
      } catch (Exception e) {
        throw new ProviderException(118, "Firewall error. Only resolved ip addresses are accepted.");
      }
    }

    byte[] user = StringUtil.toBytes(this.firewall.getUser());
    byte[] request = new byte[user.length + 9];
    request[0] = 4;
    request[1] = 1;
    request[2] = (byte)(this.remotePort >> 8);
    request[3] = (byte)(this.remotePort & 255);
    System.arraycopy(address, 1, request, 4, 4);
    System.arraycopy(user, 0, request, 8, user.length);
    request[request.length - 1] = 0;
    this.writeBuffer(request);
  }

  /**
   * Byte 1 of the reply is the status: 90 completes the connect, 91 to 93 are described from
   * identdErrorMessages and other codes as <not known>, and every failure raises 118.
   */
  private void handleSocksV4Reply(byte[] reply, boolean lineEnd) throws ProviderException {
    if (reply[1] == 90) {
      this.onConnectComplete();
    } else {
      String msg;
      try {
        msg = reply[1] + ": " + identdErrorMessages[reply[1] - 90];
      } catch (ArrayIndexOutOfBoundsException e) {
        msg = reply[1] + ": <not known>";
      }
      throw new ProviderException(118, "Firewall error. " + msg + ".");
    }
  }

  private void sendSocksV4aConnect() throws ProviderException {
    byte[] user = StringUtil.toBytes(this.firewall.getUser());
    byte[] host = StringUtil.toBytes(this.remoteHost);
    int hostLength = host.length;
    byte[] buf = new byte[8 + user.length + 1 + hostLength + 1];
    buf[0] = 4;
    buf[1] = 1;
    buf[2] = (byte) (this.remotePort >> 8);
    buf[3] = (byte) (this.remotePort & 255);
    buf[6] = 0;
    buf[5] = 0;
    buf[4] = 0;
    buf[7] = 1;
    System.arraycopy(user, 0, buf, 8, user.length);
    buf[8 + user.length] = 0;
    System.arraycopy(host, 0, buf, 9 + user.length, hostLength);
    buf[buf.length - 1] = 0;
    this.writeBuffer(buf);
  }

  /**
   * Greeting that offers methods 0 and 2; handleSocksReply continues with the connect request for
   * 0 or with user name and password for 2.
   */
  private void sendSocksAuthMethods() throws ProviderException {
    byte[] request = new byte[]{5, 2, 0, 2};
    this.writeBuffer(request);
  }

  /**
   * After version byte 1, user and password each follow a one-byte length: user "ab" and password
   * "c" give 1, 2, 'a', 'b', 1, 'c'.
   */
  private void sendSocksUserPass() throws ProviderException {
    byte[] user = StringUtil.toBytes(this.firewall.getUser());
    byte[] pass = StringUtil.toBytes(this.firewall.getPassword());
    byte[] buf = new byte[3 + user.length + pass.length];
    buf[0] = 1;
    buf[1] = (byte) user.length;
    System.arraycopy(user, 0, buf, 2, user.length);
    buf[2 + user.length] = (byte) pass.length;
    System.arraycopy(pass, 0, buf, 3 + user.length, pass.length);
    this.writeBuffer(buf);
  }

  private byte[] toSocksAddress(String host) {
    StringTokenizer tokenizer = new StringTokenizer(host, ".");
    byte[] result = new byte[5];
    result[0] = 1;
    int index = 1;
    while (tokenizer.hasMoreTokens()) {
      try {
        if (index <= 4) {
          result[index++] = (byte) Integer.parseInt(tokenizer.nextToken().trim());
          continue;
        }

        index = 6;
      } catch (NumberFormatException e) {
        index = 6;
        continue;
      }

      break;
    }

    // 1: no tokens, 6: not a dotted IPv4 address; both are sent as a domain name
    if (index == 1 || index == 6) {
      byte length = (byte) host.length();
      result = new byte[length + 2];
      result[0] = 3;
      result[1] = length;
      System.arraycopy(StringUtil.toBytes(host), 0, result, 2, length);
    }

    return result;
  }

  /**
   * Reply headers are read 5 bytes at a time: version, status, reserved, address type and the
   * first address byte. Listener mode clears both endpoints so the two replies can fill them;
   * pendingHost null lets a plain connect reply complete without collecting an address.
   */
  private void sendSocksConnectStart() throws ProviderException {
    this.pendingHost = null;
    this.connection.setReadBlockSize(5);

    if (this.firewallListener) {
      this.localHostName = "";
      this.localPortValue = 0;
      this.remoteHost = "";
      this.remotePort = 0;
      this.sendSocksConnectNoAuth();
    } else {
      this.sendSocksConnectDomain();
    }

  }

  /**
   * Connect request: version 5, command 1, reserved 0, the encoded address and the port in two
   * bytes, high first.
   */
  private void sendSocksConnectDomain() throws ProviderException {
    byte[] address = this.toSocksAddress(this.remoteHost);
    int length = address.length;
    byte[] request = new byte[length + 5];
    request[0] = 5;
    request[1] = 1;
    request[2] = 0;
    System.arraycopy(address, 0, request, 3, length);
    request[3 + length] = (byte)(this.remotePort >> 8);
    request[4 + length] = (byte)(this.remotePort & 255);
    this.writeBuffer(request);
  }

  /**
   * Listener request: command 2 with an empty domain name and port 0, so the proxy chooses the
   * address and port it reports back.
   */
  private void sendSocksConnectNoAuth() throws ProviderException {
    byte[] address = this.toSocksAddress("");
    int length = address.length;
    byte[] request = new byte[length + 5];
    request[0] = 5;
    request[1] = 2;
    request[2] = 0;
    System.arraycopy(address, 0, request, 3, length);
    request[3 + length] = 0;
    request[4 + length] = 0;
    this.writeBuffer(request);
  }

  /**
   * The first address byte arrived with the header, so the next read covers the rest plus two port
   * bytes: 3 + 2 for IPv4, the name length + 2 for a domain (whose length byte was that first
   * byte), 15 + 2 for IPv6. Only listener mode keeps the address prefix for
   * handleSocksBindAddress.
   */
  private void handleSocksAddressType(byte addressType, byte firstByte) throws ProviderException {
    String prefix;
    byte remaining;
    switch (addressType) {
      case 1:
        prefix = (firstByte & 255) + ".";
        remaining = 5;
        break;
      case 3:
        prefix = "";
        remaining = (byte)(firstByte + 2);
        break;
      case 4:
        prefix = StringUtil.toHex(firstByte) + ":";
        remaining = 17;
        break;
      default:
        throw new ProviderException(118, "Firewall error. " + StringUtil.toDisplayString(this.firewallResponseHead) + ".");
    }

    if (this.firewallListener) {
      this.pendingHost = prefix;
    }

    this.tunnelStep = 4;
    this.connection.setReadBlockSize(remaining);
  }

  /**
   * Completes the address begun in handleSocksAddressType: IPv4 appends three dotted bytes, a
   * domain decodes all but the last two bytes, IPv6 appends fifteen hex bytes joined by colons;
   * the two bytes after the address are the port, so 1 and 187 give 443. With pendingHost null the
   * connect completes at once. In listener mode the first reply sets the local endpoint and waits
   * in step 3 for a second, which sets the remote peer and completes.
   */
  private void handleSocksBindAddress(byte[] data) throws ProviderException {
    if (this.pendingHost == null) {
      this.onConnectComplete();
      return;
    }

    int port;
    try {
      int index;
      if (this.pendingHost.endsWith(".")) {
        index = 3;
        this.pendingHost = this.pendingHost + (data[0] & 255) + "." + (data[1] & 255) + "." + (data[2] & 255);
      } else if (this.pendingHost.length() == 0) {
        index = data.length - 2;
        this.pendingHost = StringUtil.decodeAscii(data, 0, index);
      } else {
        for (index = 0; index < 15; ++index) {
          this.pendingHost = this.pendingHost + StringUtil.toHex(data[index]);
          if (index < 14) {
            this.pendingHost = this.pendingHost + ":";
          }
        }
      }

      port = (data[index] & 255) << 8 | data[index + 1] & 255;
    } catch (Exception e) {
      throw new ProviderException(118, "Firewall error. " + StringUtil.toDisplayString(this.firewallResponseHead) + ".");
    }

    if (this.localHostName.length() == 0) {
      this.localHostName = this.pendingHost;
      this.localPortValue = port;
      this.tunnelStep = 3;
    } else {
      this.remoteHost = this.pendingHost;
      this.remotePort = port;
      this.onConnectComplete();
    }

    this.pendingHost = null;
  }

  /**
   * Dispatches by tunnelStep: 1 is the method choice (2 sends credentials, 0 sends the request,
   * 0xFF and anything else are refused), 2 the credential result, 3 the reply header, where a
   * nonzero status raises 118 with text from socksErrorMessages, and 4 the rest of the address.
   */
  private void handleSocksReply(byte[] data, boolean lineEnd) throws ProviderException {
    switch (this.tunnelStep) {
      case 1:
        if (data[1] == 2) {
          this.tunnelStep = 2;
          this.sendSocksUserPass();
        } else if (data[1] == 0) {
          this.tunnelStep = 3;
          this.sendSocksConnectStart();
        } else if (data[1] == -1) {
          this.tunnelStep = 0;
          throw new ProviderException(118, "Firewall error. Authentication method not accepted by server.");
        } else {
          throw new ProviderException(118, "Firewall error. Authentication method not accepted by server.");
        }
        break;
      case 2:
        if (data[1] == 0) {
          this.tunnelStep = 3;
          this.sendSocksConnectStart();
        } else {
          throw new ProviderException(118, "Firewall error. User " + this.firewall.getUser() + " not accepted.");
        }
        break;
      case 3:
        if (data[1] == 0) {
          this.handleSocksAddressType(data[3], data[4]);
        } else {
          String msg;
          try {
            msg = data[1] + ": " + socksErrorMessages[data[1]];
          } catch (ArrayIndexOutOfBoundsException e) {
            msg = data[1] + ": Unassigned";
          }
          throw new ProviderException(118, "Firewall error." + msg + ".");
        }
        break;
      case 4:
        this.handleSocksBindAddress(data);
        break;
      default:
        break;
    }
  }

  /**
   * Puts back the user's terminator, block size and line mode after a proxy handshake changed
   * them; finishConnect calls it once the connection is ready.
   */
  private void applySocketSettings() {
    this.connection.setTerminator(this.terminator);
    this.connection.setReadBlockSize(this.bufferSize);
    this.connection.setLineMode(this.singleLine);
  }

  protected void onSocketAttached(Object socket) {
  }

  // Hooks for subclasses: the transport connected (before any proxy handshake), the connection is
  // complete, and the TLS attempt of a failed connect ended.
  protected void onCloseChangedInternal() {
  }

  protected void onRemoteConnectDone() {
  }

  protected void onSslHandshakeDoneInternal() {
  }

  /**
   * At end of stream, a remainder shorter than chunkSize still waits to be delivered, so the
   * transport holds the close until handleRemoteClose has sent it.
   */
  boolean deferRemoteClose() {
    return this.chunkSize > 0 && this.pendingBuffer.length() > 0;
  }

  /**
   * True once no record remainder is waiting to be delivered.
   */
  boolean isRemoteCloseHandled() {
    return this.pendingBuffer.length() == 0;
  }

  /**
   * Sets chunkSize to 0 for the call so drainPendingData sends the whole remainder in one event,
   * and restores it even if a listener throws.
   */
  void handleRemoteClose() {
    int size = this.chunkSize;
    this.chunkSize = 0;
    try {
      this.drainPendingData(null, 0, 0, false);
    } finally {
      this.chunkSize = size;
    }
  }

  /**
   * The transport stopped reading handshake data before the internal TLS handler finished: the
   * handshake fails, which ends the waits on it.
   */
  void abortHandshake() {
    if (this.handshakeState != 3) {
      this.onSslHandshakeDone(new ProviderException(32000, "Remote host disconnected during SSL negotiation."));
    }
  }

  /**
   * Despite its name, this is the transport's connected callback. A failed connect is reported and
   * ends the connect. On success the hooks run and the proxy handshake starts with framing chosen
   * for its type: LF lines for HTTP, 8-byte reads for SOCKS 4 and 4a, 2-byte reads for SOCKS 5,
   * line mode for NTLM, Negotiate and digest; without a proxy the connect completes at once. A
   * failure to start records the error and closes the transport.
   */
  void onRemoteDisconnect(ProviderException error) {
    if (error != null) {
      this.reportStatus("Remote host disconnected.", error);
      this.setError((Exception)error);
      this.onConnectDone(error);
      return;
    }

    this.onCloseChangedInternal();
    this.onRemoteConnectDone();

    try {
      if (this.firewall != null && this.firewall.getType() != 0 && this.firewall.isEnabled()) {
        // The framing is saved before the handshake changes it so the handlers can restore it when
        // the tunnel opens.
        this.savedFlag = this.connection.isLineMode();
        this.savedBytes = this.connection.getTerminator();
        this.connection.setLineMode(false);

        switch (this.firewall.getType()) {
          case 1:
            this.connection.setTerminator(LF_BYTES);
            this.headerBuffer.clear();
            this.firewallResponseHead = null;
            this.sendHttpConnect();
            break;
          case 2:
            this.connection.setTerminator(EMPTY_BYTES);
            this.connection.setReadBlockSize(8);
            this.sendSocksV4Connect();
            break;
          case 3:
            this.tunnelStep = 1;
            this.connection.setTerminator(EMPTY_BYTES);
            this.connection.setReadBlockSize(2);
            this.sendSocksAuthMethods();
            break;
          case 4:
          case 5:
            this.connection.setLineMode(true);
            this.headerBuffer.clear();
            this.firewallResponseHead = null;
            this.sendNtlmConnect();
            break;
          case 8:
            this.connection.setLineMode(true);
            this.headerBuffer.clear();
            this.firewallResponseHead = null;
            this.digestAuthenticator.reset();
            this.sendPlainConnect();
            break;
          case 10:
            this.connection.setTerminator(EMPTY_BYTES);
            this.connection.setReadBlockSize(8);
            this.sendSocksV4aConnect();
            break;
          case 11:
            this.connection.setLineMode(true);
            this.headerBuffer.clear();
            this.firewallResponseHead = null;
            this.sendNegotiateConnect();
            break;
          default:
            break;
        }
      } else {
        this.onConnectComplete();
      }
    } catch (ProviderException e) {
      this.setError((Exception)e);
      // Only a synchronous connect sets state 0 here, which ends its wait loop in doConnect.
      if (this.connectMode == 1) {
        this.state = 0;
      }

      try {
        this.connection.connect(false, false);
      } catch (ProviderException ignored) {
      }
    }
  }

  /**
   * Data is dropped once an error is recorded. While connected, bytes first feed a waiting
   * readResponseFor or the output stream and then go to the listener as records or as received;
   * before that they drive the proxy handshake or, without a proxy, wait for the connect to
   * finish.
   */
  void onDataReceived(byte[] data, boolean lineEnd) {
    if (this.exception != null) {
      return;
    }
    if (this.state == 2) {
      if (this.response == null) {
        // With reduceMemoryAllocation on, only reducedBufferSize bytes of the block are taken.
        this.responseBuffer.appendRange(data, 0, this.reduceMemoryAllocation ? this.reducedBufferSize : data.length);
        // A response is complete at a line end or once responseLimit bytes have collected; reading
        // then stops until something turns autoFlush on again.
        if (lineEnd || this.responseLimit > 0 && this.responseBuffer.length() >= this.responseLimit) {
          this.setAutoFlush(false);
          if (this.responseCharset == null) {
            this.response = this.responseBuffer.toString();
          } else {
            this.response = StringUtil.decode(this.responseBuffer.toByteArray(), this.responseCharset);
          }
          this.responseBuffer.clear();
          HashtableUtil.notifyMonitor(this.syncObject);
        }
      } else {
        try {
          if (this.outputStream != null) {
            this.outputStream.write(data, 0, this.reduceMemoryAllocation ? this.reducedBufferSize : data.length);
          }
        } catch (Exception e) {
          this.setError(e);
        }
      }
      if (this.chunkSize > 0) {
        this.drainPendingData(data, 0, this.reduceMemoryAllocation ? this.reducedBufferSize : data.length, lineEnd);
        return;
      }
      this.fireDataEvent(data, lineEnd);
      return;
    }

    try {
      if (this.firewall == null || this.firewall.getType() == 0 || !this.firewall.isEnabled()) {
        // Data that arrives before the state reaches 2 is held here in 100 ms waits and then
        // delivered again; it is dropped if the transport has switched sockets or a disconnect has
        // started.
        Socket socket = this.connection.getSocket();

        do {
          if (socket != this.connection.getSocket() || this.state == 3) {
            return;
          }

          HashtableUtil.waitMonitor(this.syncObject, 100);
        } while(this.state != 2);

        this.onDataReceived(data, lineEnd);
        return;
      }

      // The HTTP handler passes raw data on itself, without the status line's CR; other proxy
      // types pass it here first.
      if (this.firewall.getType() != 1) {
        this.onRawReceive(data);
      }

      switch (this.firewall.getType()) {
        case 1:
          this.handleHttpProxyData(data, lineEnd);
          break;
        case 2:
        case 10:
          this.handleSocksV4Reply(data, lineEnd);
          break;
        case 3:
          this.handleSocksReply(data, lineEnd);
          break;
        case 4:
        case 5:
        case 11:
          this.handleNtlmResponse(data, lineEnd);
          break;
        case 8:
          this.handleDigestResponse(data, lineEnd);
          break;
        default:
          break;
      }
    } catch (ProviderException e) {
      this.setError((Exception)e);
      if (this.connectMode == 1) {
        this.state = 0;
      }

      try {
        this.connection.connect(false, false);
      } catch (ProviderException ignored) {
      }
    }
  }

  protected void onRawReceive(byte[] data) {
  }

  /**
   * The transport's closed callback: a connect in progress ends with the recorded error or a new
   * 32000 error, a connected or closing instance is reported as disconnected, and the proxy is
   * marked as not connected.
   */
  void onConnectFailed(ProviderException error) {
    if (error != null) {
      this.setError((Exception)error);
    }

    this.onSslHandshakeDoneInternal();
    this.handshakeState = 0;
    if (this.state == 1) {
      this.onConnectDone(this.exception == null ? new ProviderException(32000, "Could not establish connection.") : this.exception);
    } else if (this.state != 0) {
      this.onDisconnected(this.exception);
    }

    if (this.firewall != null) {
      this.firewall.setConnected(false);
    }

  }

  /**
   * Transport errors are recorded here only while connected.
   */
  void onSslError(ProviderException error) {
    if (this.state == 2) {
      this.setError(error);
    }

  }

  /**
   * Ready means connected, or with TLS mode 1 a finished handshake; only then is the ready event
   * fired.
   */
  void onConnectionReady() {
    boolean ready = this.state == 2;
    if (this.sslMode == 1) {
      ready = this.handshakeState == 3;
    }

    if (ready) {
      this.requestPendingFlush();
    }

  }

  void onWriteComplete() {
    this.pendingOutput = false;
  }

  /**
   * Runs the TLS handshake on one of two paths and returns whether the connection can be used now.
   * The platform path configures the engine and wraps the transport's socket, returning true at
   * once if it is already a TLS socket; the internal path builds an SslContextConfig and installs
   * it as the transport's handler. With a positive timeout both wait until handshakeState is 3 or
   * the state changes, and a drop to 0 raises the handshake's error or 32000.
   */
  private boolean waitForConnect(int timeoutSec) throws ProviderException {
    synchronized(this.syncObject) {
      this.checkProvider();
      if (!this.needsSecurityCheck()) {
        if (this.sslEngine == null) {
          this.setSslProviderValue(this.sslProviderName);
        }

        this.sslEngine.setKeyManager(this.privateCertificate);
        this.sslEngine.setTrustManager(this.clientCertificate);
        this.sslEngine.setPeerName(this.sslServerCaCerts);
        this.sslEngine.setSslParameters(this.sslOptions);
        this.sslEngine.setAlpnProtocols(this.alpnExtension);
        Socket socket = this.connection.getSocket();
        if (this.sslEngine.isSslSocket(socket)) {
          return true;
        }

        // The session saved by onFailure is offered only with ReuseSSLSession on.
        Object session = this.keepAliveFlag ? this.socketFactoryArg : null;
        this.connection.configureSocket(socket, true);
        this.connection.awaitReader(true);
        if (session != null) {
          this.sslEngine.bindSession(this.sslSocketArg);
        }

        Socket sslSocket = this.sslEngine.startSslSocket(socket, this.getRemoteHost(), this.sslClientMode, false, this.usesLegacyFlag(), this.hasSocketFactory, session, this.raiseProxyReadErrors);
        if (this.sslEngine.getException() != null) {
          throw this.sslEngine.getException();
        }

        this.onTlsStatus("Using platform security API.");
        if (CryptoConfigBase.fipsCompliantApi) {
          this.onTlsStatus("Using FIPS compliant API (BCJSSE + BCFIPS provider).");
        }

        // The deadline is fixed before the loop and each wait gets what is left of it: 20 seconds
        // give now plus 20000 ms.
        if (timeoutSec > 0) {
          long deadline = System.currentTimeMillis() + timeoutSec * 1000;
          int startState = this.state;

          while (this.handshakeState != 3 && this.state == startState) {
            this.waitFor((int) (deadline - System.currentTimeMillis()));
          }

          if (this.state == 0) {
            if (this.sslEngine.getException() != null) {
              throw this.sslEngine.getException();
            }
            throw new ProviderException(32000, "Remote host disconnected during SSL negotiation.");
          }
        }

        this.sslSessionInfo = this.sslEngine.getSessionInfo();
        // False while the transport is not yet on the TLS socket, which leaves finishConnect
        // without completing; onSslCompleted installs the socket later.
        return sslSocket == this.connection.getSocket();
      }

      validateCipherSuites(true, this.enabledCipherSuites);
      SslContextConfig config = new SslContextConfig(this.sslClientMode, this.getSslProtocolFlags());
      config.setAllowPlatformAes(this.allowPlatformAes);
      config.setTls12SignatureAlgorithms(this.tls12SignatureAlgorithms);
      config.setTls12SupportedGroups(this.tls12SupportedGroups);
      config.setTls13SignatureAlgorithms(this.tls13SignatureAlgorithms);
      config.setTls13SupportedGroups(this.tls13SupportedGroups);
      config.setTls13KeyShareGroups(this.tls13KeyShareGroups);
      config.setAlpnExtension(this.alpnExtension);
      config.setSslExtensions(this.sslExtensions);
      config.setAllowWeakDhKeys(this.allowWeakDhKeys);
      config.setMaxTransferBufferSize(this.maxTransferBufferSize);
      config.setLogSslPackets(this.logSslPackets);
      config.setSslDebugEnabled(this.sslDebugEnabled);
      config.setSslKeyLogFile(this.sslKeyLogFile);
      config.setEventListener(this);
      config.setCipherAlgorithms(this.sslCaCerts);
      config.setSignatureGroup(this.sslServerCaCerts);
      config.setSslOptions(this.sslOptions);
      config.setPrivateCertificate(this.privateCertificate);
      config.setDirectMode(this.usesLegacyFlag());
      config.setSslSessionObject(this.sslSessionObject);
      config.setClientCertificateSelector(this.clientCertSelector);
      config.setSslEnabledProtocols(this.enabledProtocols);
      // In client mode the server name is the bind name or else the remote host; in server mode it
      // is the local host.
      config.setServerName(this.sslClientMode ? (StringUtil.isNullOrEmpty(this.localHostValue) ? this.getRemoteHost() : this.localHostValue) : this.getLocalHost());
      config.setKeepAliveFlag(this.keepAliveFlag);
      config.setSslRequireClientAuth(this.needsSecurityCheck() ? this.includeCertChain : this.includeCertChainLegacy);
      config.setCipherList(this.enabledCipherSuites);
      config.setSslRenegotiation(this.sslRenegotiation);
      this.onTlsStatus("Using internal security API.");
      if (CryptoConfigBase.fipsCompliantApi) {
        this.onTlsStatus("Using FIPS compliant API (BCFIPS provider).");
      }

      this.connection.setHandler(config);
      if (timeoutSec > 0) {
        long deadline = System.currentTimeMillis() + timeoutSec * 1000;
        int startState = this.state;

        while (this.handshakeState != 3 && this.state == startState) {
          this.waitFor((int) (deadline - System.currentTimeMillis()));
        }

        if (this.state == 0) {
          if (config.error != null) {
            throw config.error;
          }
          throw new ProviderException(32000, "Remote host disconnected during SSL negotiation.");
        }
      }

      this.sslSessionInfo = config.getSessionInfo();
      return true;
    }
  }

  /**
   * Checked before each connect and handshake: the platform provider with the internal API is
   * refused, TLS 1.3 on the platform provider with flag value 2 set is refused unless
   * IgnoreUnsupportedTLSVersions is on, and flag bit 30 ends up set exactly when a FIPS-compliant
   * API is active and the provider mode is not 1.
   */
  public void checkProvider() {
    if (!this.usePlatformSecurityApi && this.sslProvider == 1) {
      throw new ProviderException(202, "The value set for SSLProvider is not compatible with the value set for UseInternalSecurityAPI");
    } else {
      if (this.sslProvider == 1 && (this.getSslEnabledProtocols() & 0x3000) == 12288 && (this.flags & 2) == 2) {
        String message = "TLS 1.3 is not supported with the platform SSL provider.";
        if (!this.ignoreUnsupportedTls) {
          throw new ProviderException(202, message);
        }
      }

      this.flags &= -1073741825;
      if (CryptoConfigBase.fipsCompliantApi && this.sslProvider != 1) {
        this.flags |= 1073741824;
      }

    }
  }

  /**
   * Asked once per process; all instances share the answer.
   */
  private boolean platformSslAvailable() {
    if (platformSslAvailable < 0) {
      platformSslAvailable = SslSocketConnection.enabledCiphers() ? 1 : 0;
    }

    return platformSslAvailable > 0;
  }

  /**
   * For immediate TLS on the internal path, enabled SSL 2.0 (bits 12) or SSL 3.0 (bits 48) are
   * refused with 278, naming both when both are enabled.
   */
  protected void checkProtocols() {
    this.checkProvider();
    if (this.protocolMode == 1 && this.needsSecurityCheck()) {
      if ((this.enabledProtocols & 48) != 0 && (this.enabledProtocols & 12) != 0) {
        throw new ProviderException(278, "Unsupported SSL protocols enabled: SSL 3.0, SSL 2.0");
      } else if ((this.enabledProtocols & 48) != 0) {
        throw new ProviderException(278, "Unsupported SSL protocol enabled: SSL 3.0");
      } else if ((this.enabledProtocols & 12) != 0) {
        throw new ProviderException(278, "Unsupported SSL protocol enabled: SSL 2.0");
      }
    }
  }

  /**
   * "*" (after trimming) allows any suite. Otherwise the list is split on ';' and, with
   * checkNames, each name must map to a suite ID above 0 under the current FIPS setting; "A;B"
   * with an unknown B fails naming B.
   */
  public static void validateCipherSuites(boolean checkNames, String suites) {
    if (!StringUtil.sameText(suites.trim(), "*")) {
      String[] names = StringUtil.split(suites, ";", true);

      for(int index = 0; index < names.length; ++index) {
        boolean valid = true;
        if (checkNames) {
          valid = CipherSuite.idOf(names[index], CryptoConfigBase.fipsCompliantApi) > 0;
        }

        if (!valid) {
          throw new ProviderException(202, "Invalid SSLEnabledCipherSuites Value: " + names[index] + ".");
        }
      }

    }
  }

  /**
   * Called once the target is reachable, directly or through the tunnel; it reports status and
   * hands over to finishConnect.
   */
  private void onConnectComplete() {
    this.onCloseChangedInternal();
    if (this.isFirewallActive()) {
      this.reportStatus("Firewall connection complete.", (ProviderException)null);
    }

    this.reportStatus("Remote host connection complete.", (ProviderException)null);
    this.finishConnect();
  }

  /**
   * Reading is paused while TLS is set up. The handshake timeout is the running operation's count,
   * else 20, and ConnectionTimeout overrides both. Mode 1 runs the handshake now; mode 2 turns a
   * handshakeState of 1 into 2, sets a CRLF terminator and resumes reading without completing, and
   * runs the handshake when called with 2. When ready, the user's framing returns, the connect is
   * reported done and reading follows autoFlush; any failure becomes the connect's error and
   * closes the transport.
   */
  private void finishConnect() {
    try {
      this.connection.setReadEnabled(false);
      boolean ready = true;
      int timeoutSec = this.timeoutStart != 0L ? this.timeoutCount : 20;
      if (this.getConnectionTimeout() > 0) {
        timeoutSec = this.getConnectionTimeout();
      }

      switch(this.protocolMode) {
      case 1:
        ready = this.waitForConnect(timeoutSec);
        break;
      case 2:
        switch(this.handshakeState) {
        case 1:
          this.handshakeState = 2;
          this.connection.setTerminator(CRLF_BYTES);
          this.connection.setReadEnabled(true);
          return;
        case 2:
          ready = this.waitForConnect(timeoutSec);
          break;
        default:
          break;
        }
        break;
      default:
        break;
      }

      if (ready) {
        this.applySocketSettings();
        this.onConnectDone((ProviderException)null);
        this.connection.setReadEnabled(this.autoFlush);
        HashtableUtil.notifyMonitor(this.syncObject);
      }
    } catch (Exception e) {
      this.setError(e);
      this.onConnectDone(this.getLastException());

      try {
        this.connection.connect(false, false);
      } catch (ProviderException ignored) {
      }
    }
  }

  /**
   * Wakes the master thread and blocks in 20 ms waits until sslHandler has run everything queued
   * or an error is recorded.
   */
  protected void waitForDispatch() {
    HashtableUtil.notifyMonitor(this.syncObject);

    while(this.exception == null && !this.sslHandler.isIdle()) {
      HashtableUtil.waitMonitor(this.syncObject, 20);
    }

  }

  /**
   * Appends the new bytes and fires one event per full record of chunkSize, keeping a shorter
   * remainder: with chunkSize 4 and 10 bytes buffered, two events of 4 go out and 2 bytes wait.
   * With chunkSize 0 the whole buffer goes in one event with the caller's lineEnd; record events
   * carry lineEnd false.
   */
  private void drainPendingData(byte[] data, int offset, int length, boolean lineEnd) {
    this.inDataCallback = true;

    try {
      if (data != null && length > 0) {
        this.pendingBuffer.appendSlice(data, offset, offset + length);
      }

      while(this.pendingBuffer.length() >= this.chunkSize && this.pendingBuffer.length() > 0) {
        byte[] chunk;
        if (this.chunkSize > 0) {
          chunk = this.pendingBuffer.copyRange(0, this.chunkSize);
          this.pendingBuffer = this.pendingBuffer.remove(0, this.chunkSize);
          if (this.reduceMemoryAllocation) {
            this.reducedBufferSize = chunk.length;
          }

          this.fireDataEvent(chunk, false);
          continue;
        }

        chunk = this.pendingBuffer.toByteArray();
        this.pendingBuffer.clear();
        if (this.reduceMemoryAllocation) {
          this.reducedBufferSize = chunk.length;
        }

        this.fireDataEvent(chunk, lineEnd);
      }
    } finally {
      this.inDataCallback = false;
    }
  }

  /**
   * Disconnects first, ignoring errors, then interrupts through the base class, both under the
   * monitor.
   */
  @Override
  public void interrupt() throws ProviderException {
    synchronized(this.syncObject) {
      try {
        this.doConnect(false, false);
      } catch (ProviderException e) {
      }
      this.interruptInternal();
    }
  }

  void notifyStatus(String message) {
    this.onTlsStatus(message);
  }

  public void onSslModeChanged() {
  }

  /**
   * Off the master thread the message is queued and this thread blocks until it has been
   * delivered; on it, eventSink and then eventListener receive it.
   */
  @Override
  public void onTlsStatus(String message) {
    if (this.masterThread != null && HashtableUtil.currentThread() != this.masterThread) {
      this.sslHandler.scheduleSetPath(message);
      this.waitForDispatch();
    } else {
      if (this.eventSink != null) {
        this.eventSink.onTlsStatus(message);
      }

      if (this.eventListener != null) {
        this.eventListener.onTlsStatus(message);
      }

    }
  }

  void storeEntryInternal(byte[] certData, String subject, String issuer, String status, boolean[] accept) {
    this.checkServerCertificate(certData, subject, issuer, status, accept);
  }

  /**
   * accept is in and out. AcceptAnyServerCert accepts outright; otherwise the trusted certificate
   * (getClientCertificateSelected) and then SSLAcceptServerCert may accept while the verdict is
   * still false, by the wildcard fingerprint or by equal key data. The certificate is recorded,
   * then eventSink, or eventListener when there is no sink, sees the verdict and may change it.
   * Off the master thread the check is queued.
   */
  public void checkServerCertificate(byte[] certData, String subject, String issuer, String status, boolean[] accept) {
    if (this.masterThread != null && HashtableUtil.currentThread() != this.masterThread) {
      this.sslHandler.scheduleBinaryWrite(certData, subject, issuer, status, accept);
      this.waitForDispatch();
    } else {
      CertificateEntry trusted = this.getClientCertificateSelected();
      CertificateEntry received = new CertificateEntry(certData);
      if (this.acceptAnyServerCert) {
        accept[0] = true;
      } else if (trusted != null) {
        byte[] fingerprint = trusted.getKeyData();
        if (!accept[0] && fingerprint.length > 0) {
          if (StringUtil.matchesBytes(fingerprint, TlsConstants.WILDCARD)) {
            accept[0] = true;
          } else {
            accept[0] = StringUtil.equalBytes(fingerprint, received.getKeyData());
          }
        }
      }

      if (!accept[0] && this.serverCertificate != null) {
        byte[] fingerprint = this.serverCertificate.getKeyData();
        if (fingerprint.length > 0) {
          if (StringUtil.matchesBytes(fingerprint, TlsConstants.WILDCARD)) {
            accept[0] = true;
          } else {
            accept[0] = StringUtil.equalBytes(fingerprint, received.getKeyData());
          }
        }
      }

      this.lastCertificate = received;
      if (this.eventSink != null) {
        this.eventSink.onServerCertificate(certData, subject, issuer, status, accept);
      } else if (this.eventListener != null) {
        this.eventListener.onServerCertificate(certData, subject, issuer, status, accept);
      }

    }
  }

  /**
   * Off the master thread it is queued. On success the handler's session object is kept for the
   * next config and reading resumes; on failure the error is recorded and the connection dropped.
   * Either way handshakeState becomes 3, which releases the waits in waitForConnect, and
   * onConnectDone runs if connected or failed.
   */
  public void onSslHandshakeDone(ProviderException error) {
    if (this.masterThread != null && HashtableUtil.currentThread() != this.masterThread) {
      this.sslHandler.scheduleHandshakeDone(error);
      this.waitForDispatch();
    } else {
      if (error == null) {
        this.reportStatus("SSL handshake complete.", this.exception);
        if (this.connection.getHandler() != null) {
          Object session = this.connection.getHandler().getSessionObject();
          if (session != null && !session.equals(this.sslSessionObject)) {
          }

          this.sslSessionObject = session;
        }

        this.connection.awaitReader(false);
      } else {
        this.setError((Exception)error);
        this.reportStatus("SSL connection broken.", this.exception);

        try {
          this.doConnect(false, false);
        } catch (ProviderException e) {
        }
      }

      if (this.state == 2 || error != null) {
        this.onConnectDone(error);
      }

      this.handshakeState = 3;
    }
  }

  /**
   * Platform engine callback, ignored when it belongs to a transport owner other than the current
   * one; off the master thread the event is queued and onSslCompleted still runs on the calling
   * thread afterwards.
   */
  void onSslEvent(ProviderException error, Object owner, Object socket) {
    if (this.masterThread == null || HashtableUtil.currentThread() == this.masterThread) {
      if (this.connection.getOwner() != owner) {
        return;
      }

      if (error != null) {
        this.setError((Exception)error);
        this.reportStatus("SSL connection broken.", this.exception);
      } else {
        this.reportStatus("SSL handshake complete.", this.exception);
      }

      this.onSslCompleted(error, owner, socket, false);
    } else {
      this.sslHandler.scheduleUpdate(error, owner, socket);
      this.waitForDispatch();
      this.onSslCompleted(error, owner, socket, false);
    }
  }

  /**
   * Same as onSslEvent without the thread handling; alreadyDone=true makes onSslCompleted stop
   * after its owner check.
   */
  void onSslConnectionDone(ProviderException error, Object owner, Object socket) {
    if (this.connection.getOwner() == owner) {
      if (error != null) {
        this.setError((Exception)error);
        this.reportStatus("SSL connection broken.", this.exception);
      } else {
        this.reportStatus("SSL handshake complete.", this.exception);
      }

      this.onSslCompleted(error, owner, socket, true);
    }
  }

  /**
   * Unless alreadyDone, it drops the connection when an error is recorded, switches the transport
   * to the TLS socket and, for a good handshake, resumes reading with a 2000 ms read timeout;
   * onConnectDone runs if connected or failed, and handshakeState 3 ends the waits.
   */
  void onSslCompleted(ProviderException error, Object owner, Object socketObject, boolean alreadyDone) {
    if (this.connection.getOwner() != owner) {
      return;
    }

    if (!alreadyDone) {
      if (this.exception != null) {
        try {
          this.doConnect(false, false);
        } catch (ProviderException e) {
        }
      }

      Object unusedPending = null;
      Socket socket = (Socket)socketObject;
      if (socket != null) {
        this.connection.setSocket(socket);
      }

      if (this.exception == null) {
        if (socket != null) {
          this.connection.configureSocket(socket, false);
          try {
            this.connection.awaitReader(false);
            socket.setSoTimeout(2000);
          } catch (Exception e) {
          }
        }
      } else {
        try {
          this.doConnect(false, false);
        } catch (ProviderException e) {
        }
      }

      if (this.state == 2 || error != null) {
        this.onConnectDone(error);
      }

      this.handshakeState = 3;
    }
  }

  /**
   * Marks output as wanted and tells the listener it may send.
   */
  private void requestPendingFlush() {
    this.pendingOutput = true;
    this.fireReadyEvent();
  }

  /**
   * Status events reach the listener as code 0 with "OK" or as the error's code and message; they
   * are deferred to the master thread only when fireStatusFromMainThread is set.
   */
  public void reportStatus(String message, ProviderException error) {
    if (this.fireStatusFromMainThread && this.masterThread != null && HashtableUtil.currentThread() != this.masterThread) {
      this.sslHandler.scheduleStatus(message, error);
      this.waitForDispatch();
    } else if (error == null) {
      this.fireStatusEvent(message, 0, "OK", "");
    } else {
      this.fireStatusEvent(message, error.getErrorCode(), error.getMessage(), "");
    }

  }

  /**
   * Final step of a connect: state 2 on success and 0 on failure, mirrored in the proxy's
   * connected flag. Success fires code 0 with "OK" and, through an active proxy, also a ready
   * event.
   */
  public void onConnectDone(ProviderException error) {
    if (this.masterThread != null && HashtableUtil.currentThread() != this.masterThread) {
      this.sslHandler.scheduleConnectDone(error);
      this.waitForDispatch();
    } else {
      this.state = error == null ? 2 : 0;
      if (this.firewall != null) {
        this.firewall.setConnected(this.state == 2);
      }

      if (error != null) {
        this.fireConnectionEvent(error.getErrorCode(), error.getMessage());
      } else {
        this.fireConnectionEvent(0, "OK");
        if (this.isFirewallActive()) {
          this.requestPendingFlush();
        }
      }

    }
  }

  /**
   * Resets the handshake and connection state before telling the listener, so its handlers see a
   * disconnected instance.
   */
  public void onDisconnected(ProviderException error) {
    if (this.masterThread != null && HashtableUtil.currentThread() != this.masterThread) {
      this.sslHandler.scheduleDisconnect(error);
      this.waitForDispatch();
    } else {
      this.handshakeState = 0;
      this.state = 0;
      if (this.firewall != null) {
        this.firewall.setConnected(false);
      }

      this.reportStatus("Remote host disconnected.", error);
      if (error != null) {
        this.fireProtocolEvent(error.getErrorCode(), error.getMessage());
      } else {
        this.fireProtocolEvent(0, "OK");
      }

    }
  }

  /**
   * Connection results go to notifyError, success included as code 0.
   */
  public void fireConnectionEvent(int code, String message) {
    if (this.listener != null) {
      this.listener.notifyError(code, message);
    }

  }

  public void fireStatusEvent(String message, int code, String description, String detail) {
    if (this.listener != null) {
      this.listener.notifyHeader(message, code, description);
    }

  }

  /**
   * Without a listener, data events are discarded after any response or stream handling.
   */
  public void fireDataEvent(byte[] data, boolean lineEnd) {
    if (this.listener != null) {
      this.listener.notifyData(data, lineEnd);
    }

  }

  public void fireRawEvent(int kind, byte[] data) {
  }

  /**
   * Proxy handshake failures reach notifyInfo before the matching exception is raised.
   */
  public void reportError(int code, String message) {
    if (this.listener != null) {
      this.listener.notifyInfo(code, message);
    }

  }

  public void fireReadyEvent() {
    if (this.listener != null) {
      this.listener.notifyDone();
    }

  }

  public void fireProtocolEvent(int code, String message) {
    if (this.listener != null) {
      this.listener.notifyWarning(code, message);
    }

  }

  /**
   * Logging hook; this class discards the messages, so NTLM logs and disconnect notices appear
   * only where a subclass overrides it.
   */
  public void logMessage(int level, String message, String category) {
  }

  static {
    socksErrorMessages = new String[]{"", "General SOCKS server failure.", "Connection not allowed by ruleset.", "Network unreachable.", "Host unreachable.", "Connection refused.", "TTL expired.", "Command not supported.", "Address type not supported."};
    identdErrorMessages = new String[]{"", "Request rejected or failed.", "Request rejected because SOCKS server cannot connect to identd on the client.", "Request rejected because the client program and identd report different user-ids."};
  }
}
