package SelveVik;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import tech.kwik.agent15.NewSessionTicket;
import tech.kwik.agent15.ProtectionKeysType;
import tech.kwik.agent15.TlsConstants.CipherSuite;
import tech.kwik.agent15.TlsConstants.NamedGroup;
import tech.kwik.agent15.alert.ErrorAlert;
import tech.kwik.agent15.engine.ClientMessageSender;
import tech.kwik.agent15.engine.DefaultHostnameVerifier;
import tech.kwik.agent15.engine.TlsMessageParser;
import tech.kwik.agent15.engine.TlsStatusEventHandler;
import tech.kwik.agent15.engine.impl.TlsClientEngineImpl;
import tech.kwik.agent15.extension.ApplicationLayerProtocolNegotiationExtension;
import tech.kwik.agent15.extension.Extension;
import tech.kwik.agent15.extension.UnknownExtension;
import tech.kwik.agent15.handshake.CertificateMessage;
import tech.kwik.agent15.handshake.CertificateVerifyMessage;
import tech.kwik.agent15.handshake.ClientHello;
import tech.kwik.agent15.handshake.FinishedMessage;

/**
 * The TLS 1.3 side of a QUIC client connection (RFC 9001). The handshake itself (ClientHello,
 * ServerHello, EncryptedExtensions, Certificate, CertificateVerify, Finished) runs in the agent15
 * engine; this class carries its messages to and from the CRYPTO frames, keeps the packet
 * protection keys of each level (Initial, Handshake, 1-RTT and 0-RTT) as QuicCryptoState, and runs
 * the 1-RTT key update.
 */
class TlsEngineSession {
  /** The Initial salts of QUIC v1 (RFC 9001, 5.2) and v2 (RFC 9369, 3.3.1). */
  private static final byte[] INITIAL_SALT_V1 = StringUtil.fromHex("38762cf7f55934b34d179ae6a4c80cadccbb7f0a");
  private static final byte[] INITIAL_SALT_V2 = StringUtil.fromHex("0dede3def700a6db819381be6e269dcbf9bd2ed9");

  /** The fixed key and nonce of the Retry integrity tag, v1 (RFC 9001, 5.8) and v2 (RFC 9369, 3.3.3). */
  private static final byte[] RETRY_KEY_V1 = StringUtil.fromHex("be0c690b9f66575a1d766b54e368c84e");
  private static final byte[] RETRY_NONCE_V1 = StringUtil.fromHex("461599d35d632bf2239825bb");
  private static final byte[] RETRY_KEY_V2 = StringUtil.fromHex("8fb4b01b56ac48e260fbcbcead7ccc92");
  private static final byte[] RETRY_NONCE_V2 = StringUtil.fromHex("d86969bc2d7c6d9990efb04a");

  /** The TLS extension that carries the QUIC transport parameters (RFC 9001, 8.2). */
  private static final int QUIC_TRANSPORT_PARAMETERS = 0x39;

  private final QuicConnection connection;

  /** The ALPN protocols offered, comma separated ("h3" for HTTP/3). */
  private String applicationProtocols = "";
  /** The enabled cipher suites by name, separated by ',' or ';'; "*" offers all three TLS 1.3 suites. */
  private String cipherList = "*";

  private TlsClientEngineImpl engine = null;
  private byte[] clientHello = null;
  private final ByteArrayOutputStream received = new ByteArrayOutputStream();
  private final ByteArrayOutputStream handshakeOut = new ByteArrayOutputStream();
  private boolean finishedSent = false;
  private boolean handshakeFinished = false;
  private QuicTransportParameters remoteParams = null;
  private Hashtable negotiated = null;

  private QuicCryptoState clientInitialKeys = null;
  private QuicCryptoState serverInitialKeys = null;
  private QuicCryptoState clientHandshakeKeys = null;
  private QuicCryptoState serverHandshakeKeys = null;
  private QuicCryptoState clientAppKeys = null;
  private QuicCryptoState serverAppKeys = null;
  private QuicCryptoState previousServerAppKeys = null;
  private QuicCryptoState zeroRttKeys = null;

  /** Per packet number space (0 Initial, 1 Handshake, 2 application): largest acked and largest received. */
  private long[] largestAcked = new long[]{-1, -1, -1};
  private long[] largestReceived = new long[]{-1, -1, -1};

  private int keyPhase = 0;
  private boolean keyUpdating = false;
  private long keyUpdatePktNum = -1;
  private long keyUpdateDeadline = 0;

  public TlsEngineSession(QuicConnection connection) {
    this.connection = connection;
  }

  /** Forgets every secret and the handshake, for a new connect; the configuration stays. */
  public void resetState() {
    engine = null;
    clientHello = null;
    received.reset();
    handshakeOut.reset();
    finishedSent = false;
    handshakeFinished = false;
    remoteParams = null;
    negotiated = null;
    clientInitialKeys = null;
    serverInitialKeys = null;
    clientHandshakeKeys = null;
    serverHandshakeKeys = null;
    clientAppKeys = null;
    serverAppKeys = null;
    previousServerAppKeys = null;
    zeroRttKeys = null;
    largestAcked = new long[]{-1, -1, -1};
    largestReceived = new long[]{-1, -1, -1};
    keyPhase = 0;
    keyUpdating = false;
    keyUpdatePktNum = -1;
    keyUpdateDeadline = 0;
  }

  /**
   * The application protocols offered by ALPN (GUESS by use: the only caller passes "h3", the
   * HTTP/3 ALPN id; the server name indication is the remote host).
   */
  public void setServerName(String protocols) {
    this.applicationProtocols = protocols == null ? "" : protocols;
  }

  public String getCipherList() {
    return cipherList;
  }

  public void setCipherList(String list) {
    this.cipherList = (list == null || list.trim().length() == 0) ? "*" : list;
  }

  /** The negotiated parameters (SSLNegotiatedVersion, SSLNegotiatedCipher...), null before ServerHello. */
  public Hashtable getExtensions() {
    return negotiated;
  }

  // Section: Initial keys and Retry

  /**
   * Derives the Initial secrets from the Destination Connection ID of the client's first Initial
   * packet (RFC 9001, 5.2).
   */
  public void updateSecret(byte[] destinationId) {
    long version = connection.getVersion() & 0xFFFFFFFFL;
    try {
      byte[] initialSecret = SelveVik.CipherSuite.hkdfExtract(3,
          version == Quic.VERSION_2 ? INITIAL_SALT_V2 : INITIAL_SALT_V1, destinationId);
      clientInitialKeys = QuicCryptoState.createFromSecret(QuicCryptoState.expandLabel(3, initialSecret, "client in", 32), null, version);
      serverInitialKeys = QuicCryptoState.createFromSecret(QuicCryptoState.expandLabel(3, initialSecret, "server in", 32), null, version);
      clientInitialKeys.keyPhase = largestAcked[0];
      serverInitialKeys.keyPhase = largestReceived[0];
    }
    catch (Exception ex) {
      throw new ProviderException(ex);
    }
  }

  /**
   * The Retry Integrity Tag (RFC 9001, 5.8): AES-128-GCM with the fixed key and nonce over the
   * Retry pseudo-packet, the original Destination Connection ID with its length byte followed by
   * the Retry packet up to its tag.
   */
  public byte[] deriveTrafficSecret(byte[] originalDestinationId, byte[] retryPacket) {
    boolean v2 = (connection.getVersion() & 0xFFFFFFFFL) == Quic.VERSION_2;
    byte[] pseudo = new byte[1 + originalDestinationId.length + retryPacket.length];
    pseudo[0] = (byte) originalDestinationId.length;
    System.arraycopy(originalDestinationId, 0, pseudo, 1, originalDestinationId.length);
    System.arraycopy(retryPacket, 0, pseudo, 1 + originalDestinationId.length, retryPacket.length);
    try {
      SelveVik.CipherSuite gcm = QuicCryptoState.aes128GcmSuite();
      gcm.setupCipher(v2 ? RETRY_NONCE_V2 : RETRY_NONCE_V1, v2 ? RETRY_KEY_V2 : RETRY_KEY_V1, pseudo);
      return gcm.encrypt(CryptoConfigBase.EMPTY_BYTES);
    }
    catch (Exception ex) {
      throw new ProviderException(ex);
    }
  }

  // Section: handshake

  /**
   * Starts the handshake and returns the ClientHello message, with the transport parameters and
   * ALPN. After a Retry the same ClientHello is sent again (RFC 9000, 17.2.5.2).
   */
  public byte[] buildClientHello(QuicTransportParameters localParams) {
    if (clientHello != null) {
      return clientHello;
    }

    engine = new TlsClientEngineImpl(new Sender(), new StatusHandler());
    String host = connection.getRemoteHostName();
    if (host != null && host.length() > 0 && !isAddressLiteral(host)) {
      engine.setServerName(host);
    }
    engine.setCompatibilityMode(false);
    engine.addSupportedCiphers(enabledCiphers());
    engine.setTrustManager(new ServerTrust(host));
    // The name is checked together with the chain in ServerTrust, where the user can accept it.
    engine.setHostnameVerifier((name, certificate) -> true);
    engine.add(new TransportParametersExtension(localParams.encode()));
    if (applicationProtocols.length() > 0) {
      List<String> protocols = new ArrayList<String>();
      String[] names = applicationProtocols.split(",");
      for (int i = 0; i < names.length; i++) {
        if (names[i].trim().length() > 0) {
          protocols.add(names[i].trim());
        }
      }
      engine.add(new ApplicationLayerProtocolNegotiationExtension(protocols));
    }

    try {
      engine.startHandshake(NamedGroup.x25519, TlsClientEngineImpl.AVAILABLE_SIGNATURES);
    }
    catch (Exception ex) {
      throw new ProviderException(ex, "Failed to start the TLS handshake: " + ProviderException.describe(ex));
    }
    if (clientHello == null) {
      throw new ProviderException(1999, "The TLS engine built no ClientHello");
    }
    return clientHello;
  }

  /**
   * Takes the CRYPTO data the server sent, in order, and feeds each whole handshake message to
   * the engine; a message split over packets waits for its rest.
   */
  public void processHandshake(byte[] data) {
    if (engine == null) {
      throw new ProviderException(1999, "Handshake data received before the ClientHello was sent");
    }
    received.write(data, 0, data.length);
    byte[] pending = received.toByteArray();
    int pos = 0;
    TlsMessageParser parser = new TlsMessageParser();
    try {
      while (pending.length - pos >= 4) {
        int length = ((pending[pos + 1] & 0xFF) << 16) | ((pending[pos + 2] & 0xFF) << 8) | (pending[pos + 3] & 0xFF);
        if (pending.length - pos < 4 + length) {
          break;
        }
        int type = pending[pos] & 0xFF;
        // ServerHello comes in Initial packets, NewSessionTicket in 1-RTT ones, the rest in
        // Handshake packets.
        ProtectionKeysType level = type == 2 ? ProtectionKeysType.None
            : type == 4 ? ProtectionKeysType.Application : ProtectionKeysType.Handshake;
        parser.parseAndProcessHandshakeMessage(ByteBuffer.wrap(pending, pos, 4 + length).slice(), engine, level);
        pos += 4 + length;
      }
    }
    catch (ErrorAlert alert) {
      // A TLS alert closes QUIC with CRYPTO_ERROR 0x100 + alert (RFC 9001, 4.8).
      int code = alert.alertDescription().value & 0xFF;
      throw new ProviderException(alert, 0x100 + code, "TLS alert " + TlsConstants.alertName(code) + ": " + alert.getMessage());
    }
    catch (ProviderException ex) {
      throw ex;
    }
    catch (Exception ex) {
      throw new ProviderException(ex, 0x100 + 80, "TLS handshake failed: " + ProviderException.describe(ex));
    }
    received.reset();
    received.write(pending, pos, pending.length - pos);
  }

  /** The transport parameters the server sent in EncryptedExtensions, null before them. */
  public QuicTransportParameters getTransportParameters() {
    return remoteParams;
  }

  // Section: keys of each level

  public boolean hasHandshakeKeys() {
    return engine != null && engine.getClientHandshakeTrafficSecret() != null;
  }

  public boolean hasAppKeys() {
    return engine != null && engine.getClientApplicationTrafficSecret() != null;
  }

  /** Builds the Handshake keys once the handshake secrets are known (after ServerHello). */
  public void deriveHandshakeSecrets() throws Exception {
    if (clientHandshakeKeys != null) {
      return;
    }
    if (!hasHandshakeKeys()) {
      throw new ProviderException(1999, "The handshake secrets are not known yet");
    }
    SelveVik.CipherSuite suite = selectedSuite();
    long version = connection.getVersion() & 0xFFFFFFFFL;
    QuicCryptoState server = QuicCryptoState.createFromSecret(engine.getServerHandshakeTrafficSecret(), suite, version);
    QuicCryptoState client = QuicCryptoState.createFromSecret(engine.getClientHandshakeTrafficSecret(), suite, version);
    client.keyPhase = largestAcked[1];
    server.keyPhase = largestReceived[1];
    serverHandshakeKeys = server;
    clientHandshakeKeys = client;
  }

  /** Builds the 1-RTT keys once the application secrets are known (after the server's Finished). */
  public void deriveAppSecrets() throws Exception {
    if (clientAppKeys != null) {
      return;
    }
    if (!hasAppKeys()) {
      throw new ProviderException(1999, "The application secrets are not known yet");
    }
    SelveVik.CipherSuite suite = selectedSuite();
    long version = connection.getVersion() & 0xFFFFFFFFL;
    QuicCryptoState server = QuicCryptoState.createFromSecret(engine.getServerApplicationTrafficSecret(), suite, version);
    QuicCryptoState client = QuicCryptoState.createFromSecret(engine.getClientApplicationTrafficSecret(), suite, version);
    client.keyPhase = largestAcked[2];
    server.keyPhase = largestReceived[2];
    serverAppKeys = server;
    clientAppKeys = client;
  }

  /** Initial keys the client writes with (InitialPacket's name for them). */
  public QuicCryptoState getClientHandshakeKeys() {
    return clientInitialKeys;
  }

  /** Initial keys the server's packets are read with. */
  public QuicCryptoState getServerHandshakeKeys() {
    return serverInitialKeys;
  }

  /** Handshake keys the client writes with (HandshakePacket's name for them). */
  public QuicCryptoState getClientAppKeys() {
    return clientHandshakeKeys;
  }

  /** Handshake keys the server's packets are read with. */
  public QuicCryptoState getServerAppKeys() {
    return serverHandshakeKeys;
  }

  /** The client's current 1-RTT keys. */
  public QuicCryptoState getClientUpdatedKeys() {
    return clientAppKeys;
  }

  /** The server's current 1-RTT keys. */
  public QuicCryptoState getServerUpdatedKeys() {
    return serverAppKeys;
  }

  /** The server's 1-RTT keys before the key update in progress, for packets sent before it. */
  public QuicCryptoState getPreviousWriteKeys() {
    return previousServerAppKeys;
  }

  public QuicCryptoState getHandshakeKey() {
    return clientHandshakeKeys;
  }

  public QuicCryptoState getApplicationKey() {
    return clientAppKeys;
  }

  /** The 0-RTT keys, from the client early traffic secret; there are none without a resumed session. */
  public QuicCryptoState getWriteKey() {
    if (zeroRttKeys == null) {
      byte[] secret = engine == null ? null : engine.getClientEarlyTrafficSecret();
      if (secret == null) {
        throw new ProviderException(1999, "No 0-RTT keys: the session is not resumed");
      }
      try {
        zeroRttKeys = QuicCryptoState.createFromSecret(secret, selectedSuite(), connection.getVersion() & 0xFFFFFFFFL);
      }
      catch (Exception ex) {
        throw new ProviderException(ex);
      }
    }
    return zeroRttKeys;
  }

  /** 0-RTT packets are read with the same keys they are written with. */
  public QuicCryptoState getReadKey() {
    return getWriteKey();
  }

  /**
   * Records the largest packet number acknowledged (sent) or received in a packet number space;
   * the keys of that space encode and expand packet numbers against it.
   */
  public void updateSpace(int space, boolean sent, long packetNumber) {
    if (space < 0 || space > 2) {
      return;
    }
    if (sent) {
      largestAcked[space] = Math.max(largestAcked[space], packetNumber);
      QuicCryptoState keys = space == 0 ? clientInitialKeys : space == 1 ? clientHandshakeKeys : clientAppKeys;
      if (keys != null) {
        keys.keyPhase = largestAcked[space];
      }
    }
    else {
      largestReceived[space] = Math.max(largestReceived[space], packetNumber);
      QuicCryptoState keys = space == 0 ? serverInitialKeys : space == 1 ? serverHandshakeKeys : serverAppKeys;
      if (keys != null) {
        keys.keyPhase = largestReceived[space];
      }
      if (space == 2 && previousServerAppKeys != null) {
        previousServerAppKeys.keyPhase = largestReceived[space];
      }
    }
  }

  // Section: key update (RFC 9001, 6)

  public int getKeyPhase() {
    return keyPhase;
  }

  public boolean isKeyUpdating() {
    return keyUpdating;
  }

  public long getKeyUpdateDeadline() {
    return keyUpdateDeadline;
  }

  public long getKeyUpdatePktNum() {
    return keyUpdatePktNum;
  }

  /** Moves both directions to the next 1-RTT keys, keeping the server's old ones for late packets. */
  public void rotateKeys() throws Exception {
    deriveAppSecrets();
    previousServerAppKeys = serverAppKeys;
    QuicCryptoState client = QuicCryptoState.deriveNextKeys(clientAppKeys);
    QuicCryptoState server = QuicCryptoState.deriveNextKeys(serverAppKeys);
    client.keyPhase = clientAppKeys.keyPhase;
    server.keyPhase = serverAppKeys.keyPhase;
    clientAppKeys = client;
    serverAppKeys = server;
    connection.onKeyUpdate();
  }

  /**
   * The peer started a key update with this packet: the old keys stay for packets numbered below
   * it for three PTOs (RFC 9001, 6.5).
   */
  public void startKeyUpdate(long packetNumber, int phase) {
    keyUpdating = true;
    keyUpdatePktNum = packetNumber;
    keyPhase = phase & 1;
    QuicTransportParameters params = remoteParams;
    long pto = connection.getConnectionIds().getPto(params == null ? 25 : params.maxAckDelay);
    keyUpdateDeadline = System.currentTimeMillis() + 3 * pto;
  }

  public void endKeyUpdate() {
    keyUpdating = false;
    previousServerAppKeys = null;
  }

  // Section: support

  private SelveVik.CipherSuite selectedSuite() throws Exception {
    CipherSuite selected = engine.getSelectedCipher();
    return SelveVik.CipherSuite.forId(selected.value & 0xFFFF);
  }

  private List<CipherSuite> enabledCiphers() {
    CipherSuite[] all = new CipherSuite[]{CipherSuite.TLS_AES_128_GCM_SHA256, CipherSuite.TLS_AES_256_GCM_SHA384,
        CipherSuite.TLS_CHACHA20_POLY1305_SHA256};
    List<CipherSuite> list = new ArrayList<CipherSuite>();
    if (cipherList.indexOf('*') >= 0) {
      for (int i = 0; i < all.length; i++) {
        list.add(all[i]);
      }
      return list;
    }
    String[] names = cipherList.split("[,;]");
    for (int i = 0; i < names.length; i++) {
      int id = SelveVik.CipherSuite.idOf(names[i].trim(), false);
      for (int k = 0; k < all.length; k++) {
        if ((all[k].value & 0xFFFF) == id && !list.contains(all[k])) {
          list.add(all[k]);
        }
      }
    }
    if (list.size() == 0) {
      throw new ProviderException(202, "No TLS 1.3 cipher suite enabled: " + cipherList);
    }
    return list;
  }

  private static boolean isAddressLiteral(String host) {
    return host.indexOf(':') >= 0 || host.matches("[0-9.]+");
  }

  private void recordNegotiated() {
    Hashtable info = new Hashtable();
    HashtableUtil.put(info, "SSLNegotiatedVersion", "TLSv1.3");
    try {
      SelveVik.CipherSuite suite = selectedSuite();
      HashtableUtil.put(info, "SSLNegotiatedCipherSuite", suite.getName());
      HashtableUtil.put(info, "SSLNegotiatedCipher", suite.getCipherName());
      HashtableUtil.put(info, "SSLNegotiatedKeySize", "" + suite.getKeyLength() * 8);
    }
    catch (Exception ex) {
      HashtableUtil.put(info, "SSLNegotiatedCipherSuite", engine.getSelectedCipher().name());
    }
    HashtableUtil.put(info, "SSLNegotiatedKeyExchange", "X25519");
    HashtableUtil.put(info, "SSLNegotiatedKeyExchangeSize", "255");
    negotiated = info;
  }

  /** After the server's Finished: the client's Handshake-level messages go out, then 1-RTT starts. */
  private void completeHandshake() {
    if (!finishedSent || !handshakeFinished) {
      return;
    }
    try {
      deriveAppSecrets();
    }
    catch (Exception ex) {
      throw new ProviderException(ex);
    }
    byte[] data = handshakeOut.toByteArray();
    handshakeOut.reset();
    connection.onHandshakeData(data);
    connection.onHandshakeConfirmed();
  }

  /** Receives the messages the engine sends: the ClientHello, and Certificate(Verify) and Finished. */
  private class Sender implements ClientMessageSender {
    public void send(ClientHello message) {
      clientHello = message.getBytes();
    }

    public void send(FinishedMessage message) {
      byte[] bytes = message.getBytes();
      handshakeOut.write(bytes, 0, bytes.length);
      finishedSent = true;
      completeHandshake();
    }

    public void send(CertificateMessage message) {
      byte[] bytes = message.getBytes();
      handshakeOut.write(bytes, 0, bytes.length);
    }

    public void send(CertificateVerifyMessage message) {
      byte[] bytes = message.getBytes();
      handshakeOut.write(bytes, 0, bytes.length);
    }
  }

  private class StatusHandler implements TlsStatusEventHandler {
    public void earlySecretsKnown() {
    }

    public void handshakeSecretsKnown() {
      recordNegotiated();
      try {
        deriveHandshakeSecrets();
      }
      catch (Exception ex) {
        throw new ProviderException(ex);
      }
    }

    public void handshakeFinished() {
      handshakeFinished = true;
      completeHandshake();
    }

    public void newSessionTicketReceived(NewSessionTicket ticket) {
    }

    public void extensionsReceived(List<Extension> extensions) {
      for (int i = 0; i < extensions.size(); i++) {
        Extension ext = extensions.get(i);
        if (ext instanceof UnknownExtension && ((UnknownExtension) ext).getType() == QUIC_TRANSPORT_PARAMETERS) {
          // getData() holds the whole extension: type and length (4 bytes), then the parameters.
          byte[] data = ((UnknownExtension) ext).getData();
          QuicTransportParameters params = new QuicTransportParameters();
          params.decode(StringUtil.subArray(data, 4, data.length - 4));
          remoteParams = params;
        }
        else if (ext instanceof ApplicationLayerProtocolNegotiationExtension && negotiated != null) {
          List<String> protocols = ((ApplicationLayerProtocolNegotiationExtension) ext).getProtocols();
          if (protocols.size() > 0) {
            HashtableUtil.put(negotiated, "SSLNegotiatedALPN", protocols.get(0));
          }
        }
      }
      if (remoteParams == null) {
        // A QUIC server must send its transport parameters (RFC 9001, 8.2).
        throw new ProviderException(0x100 + 109, "The server sent no quic_transport_parameters");
      }
    }

    public boolean isEarlyDataAccepted() {
      return false;
    }
  }

  /** The quic_transport_parameters extension of the ClientHello. */
  private static class TransportParametersExtension extends Extension {
    private final byte[] data;

    TransportParametersExtension(byte[] data) {
      this.data = data;
    }

    public byte[] getBytes() {
      byte[] bytes = new byte[4 + data.length];
      bytes[0] = (byte) (QUIC_TRANSPORT_PARAMETERS >> 8);
      bytes[1] = (byte) QUIC_TRANSPORT_PARAMETERS;
      bytes[2] = (byte) (data.length >> 8);
      bytes[3] = (byte) data.length;
      System.arraycopy(data, 0, bytes, 4, data.length);
      return bytes;
    }
  }

  /**
   * Checks the server's chain with the platform's trusted roots and its name against the host,
   * then hands the certificate and the result to the connection's certificate event, which may
   * accept it anyway (accept[0]).
   */
  private class ServerTrust implements X509TrustManager {
    private final String host;

    ServerTrust(String host) {
      this.host = host;
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      throw new CertificateException("A client does not check client certificates");
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      String status = "";
      try {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        TrustManager[] managers = factory.getTrustManagers();
        for (int i = 0; i < managers.length; i++) {
          if (managers[i] instanceof X509TrustManager) {
            ((X509TrustManager) managers[i]).checkServerTrusted(chain, authType);
          }
        }
        if (host != null && host.length() > 0 && !new DefaultHostnameVerifier().verify(host, chain[0])) {
          status = "The certificate does not match the host name " + host;
        }
      }
      catch (Exception ex) {
        status = ProviderException.describe(ex);
      }

      boolean[] accept = new boolean[]{status.length() == 0};
      connection.storeEntry(chain[0].getEncoded(), chain[0].getSubjectX500Principal().getName(),
          chain[0].getIssuerX500Principal().getName(), status, accept);
      if (!accept[0]) {
        throw new CertificateException("The server certificate was rejected: " + status);
      }
    }

    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }
  }
}
