package SelveVik;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * The internal TLS handler of a connection (the path taken when the internal security API is on).
 * The TLS protocol runs in the platform's SSLEngine: the transport hands in the bytes it reads from
 * the socket (feedInput) and the plaintext to send (writeChunk); the handler returns the records
 * to send through ByteTransport.write and the decrypted bytes through ByteTransport.read. The peer
 * certificate goes to the client's certificate event, which may accept or reject it. What the
 * platform engine decides for itself: the AES implementation, the minimum DH key size, OCSP/CRL
 * checks (SSL options), custom extensions and key logging; those settings are kept but not applied.
 */
class SslContextConfig {

    private static final String[] TLS12_SIGNATURE_ALGORITHMS = {"sha512-ecdsa", "sha512-rsa", "sha512-dsa", "sha384-ecdsa",
            "sha384-rsa", "sha384-dsa", "sha256-ecdsa", "sha256-rsa", "sha256-dsa", "sha224-ecdsa", "sha224-rsa", "sha224-dsa",
            "sha1-ecdsa", "sha1-rsa", "sha1-dsa"};
    private static final String[] TLS13_SIGNATURE_ALGORITHMS = {"rsa_pss_sha256", "rsa_pss_sha384", "rsa_pss_sha512",
            "rsa_pkcs1_sha256", "rsa_pkcs1_sha384", "rsa_pkcs1_sha512", "ecdsa_secp256r1_sha256", "ecdsa_secp384r1_sha384",
            "ecdsa_secp521r1_sha512", "ed25519", "ed448"};
    private static final String[] TLS13_GROUPS = {"ecdhe_x25519", "ecdhe_x448", "ecdhe_secp256r1", "ecdhe_secp384r1",
            "ecdhe_secp521r1", "ffdhe_2048", "ffdhe_3072", "ffdhe_4096", "ffdhe_6144", "ffdhe_8192"};
    private static final String[] TLS12_GROUPS = {"ecdhe_secp256r1", "ecdhe_secp384r1", "ecdhe_secp521r1", "ecdhe_x25519",
            "ecdhe_x448"};

    /** The failure that ended the handshake or the session; the waiting caller rethrows it. */
    ProviderException error = null;

    private final boolean clientMode;
    private final int flags;
    private boolean allowPlatformAes = true;
    private String tls12SignatureAlgorithms = "";
    private String tls12SupportedGroups = "";
    private String tls13SignatureAlgorithms = "";
    private String tls13SupportedGroups = "";
    private String tls13KeyShareGroups = "";
    private String alpnExtension = "";
    private byte[] sslExtensions = new byte[0];
    private boolean allowWeakDhKeys = false;
    private int maxTransferBufferSize = 0;
    private boolean logSslPackets = false;
    private boolean sslDebugEnabled = false;
    private String sslKeyLogFile = "";
    private SecureTcpClient listener = null;
    private String caCerts = "";
    private String peerCaCerts = "";
    private EncoderOptions sslOptions = new EncoderOptions();
    private CertificateEntry privateCertificate = null;
    private boolean requireClientAuth = false;
    private Object sslSessionObject = null;
    private CertificateSelector certificateSelector = null;
    private int enabledProtocols = 4032;
    private String serverName = "";
    private boolean reuseSession = false;
    private boolean sendCertChain = true;
    private String cipherList = "*";
    private boolean renegotiation = true;

    private ByteTransport transport = null;
    private SSLContext context = null;
    private SSLEngine engine = null;
    private ByteBuffer netIn = null;
    private ByteBuffer appIn = null;
    private final ByteArrayOutputStream pendingPlain = new ByteArrayOutputStream();
    private boolean handshakeComplete = false;
    private boolean closed = false;
    private Hashtable properties = new Hashtable();
    private String sessionInfo = "";

    /**
     * @param clientMode true to run as the TLS client
     * @param flags the client's protocol flags; bit 0x40000000 asks for the FIPS provider
     */
    SslContextConfig(boolean clientMode, int flags) {
        this.clientMode = clientMode;
        this.flags = flags;
    }

    void setAllowPlatformAes(boolean value) { this.allowPlatformAes = value; }
    void setTls12SignatureAlgorithms(String value) { this.tls12SignatureAlgorithms = value; }
    void setTls12SupportedGroups(String value) { this.tls12SupportedGroups = value; }
    void setTls13SignatureAlgorithms(String value) { this.tls13SignatureAlgorithms = value; }
    void setTls13SupportedGroups(String value) { this.tls13SupportedGroups = value; }
    void setTls13KeyShareGroups(String value) { this.tls13KeyShareGroups = value; }
    void setAlpnExtension(String value) { this.alpnExtension = value; }
    void setSslExtensions(byte[] value) { this.sslExtensions = value; }
    void setAllowWeakDhKeys(boolean value) { this.allowWeakDhKeys = value; }
    void setMaxTransferBufferSize(int value) { this.maxTransferBufferSize = value; }
    void setLogSslPackets(boolean value) { this.logSslPackets = value; }
    void setSslDebugEnabled(boolean value) { this.sslDebugEnabled = value; }
    void setSslKeyLogFile(String value) { this.sslKeyLogFile = value; }
    void setEventListener(SecureTcpClient value) { this.listener = value; }
    // The client's SSLCACerts value: extra trusted CA certificates (PEM text or a file).
    void setCipherAlgorithms(String value) { this.caCerts = value; }
    // The client's SSLServerCACerts value: extra trusted CA certificates for the peer.
    void setSignatureGroup(String value) { this.peerCaCerts = value; }
    void setSslOptions(EncoderOptions value) { this.sslOptions = value; }
    void setPrivateCertificate(CertificateEntry value) { this.privateCertificate = value; }
    // As a server, whether a client certificate is required.
    void setDirectMode(boolean value) { this.requireClientAuth = value; }
    void setSslSessionObject(Object value) { this.sslSessionObject = value; }
    void setClientCertificateSelector(CertificateSelector value) { this.certificateSelector = value; }
    void setSslEnabledProtocols(int value) { this.enabledProtocols = value; }
    void setServerName(String value) { this.serverName = value == null ? "" : value; }
    // ReuseSSLSession: a session saved from an earlier connection is offered for resumption.
    void setKeepAliveFlag(boolean value) { this.reuseSession = value; }
    // Whether the certificate chain is sent along with the own certificate.
    void setSslRequireClientAuth(boolean value) { this.sendCertChain = value; }
    void setCipherList(String value) { this.cipherList = value == null ? "*" : value; }
    void setSslRenegotiation(boolean value) { this.renegotiation = value; }

    /** The session handle a later connection can resume (see setSslSessionObject). */
    Object getSessionObject() {
        return this.context;
    }

    String getSessionInfo() {
        return this.sessionInfo;
    }

    boolean isHandshakeComplete() {
        return this.handshakeComplete;
    }

    /** A copy of the negotiated parameters (SSLNegotiated*). */
    Hashtable snapshotProperties() {
        return (Hashtable) this.properties.clone();
    }

    /**
     * Binds the handler to its transport and starts the handshake; as a client the ClientHello
     * is sent at once.
     */
    void attach(ByteTransport transport) {
        this.transport = transport;
        try {
            SSLEngine created = createEngine();
            this.netIn = ByteBuffer.allocate(created.getSession().getPacketBufferSize());
            this.appIn = ByteBuffer.allocate(created.getSession().getApplicationBufferSize());
            // Set last: feedInput skips its work until the engine and its buffers exist.
            this.engine = created;
            log("Starting handshake sequence.");
            this.engine.beginHandshake();
            driveHandshake(this.engine.getHandshakeStatus());
        } catch (Exception e) {
            fail(e);
        }
    }

    /** Bytes read from the socket. An empty call only retries plaintext the reader could not take. */
    void feedInput(byte[] data, int offset, int length) {
        if (this.engine == null || this.error != null) {
            return;
        }
        try {
            flushPlain();
            if (length <= 0 || this.closed) {
                return;
            }
            if (this.netIn.remaining() < length) {
                ByteBuffer larger = ByteBuffer.allocate(this.netIn.position() + length + this.engine.getSession().getPacketBufferSize());
                this.netIn.flip();
                larger.put(this.netIn);
                this.netIn = larger;
            }
            this.netIn.put(data, offset, length);
            processInput();
        } catch (Exception e) {
            fail(e);
        }
    }

    /**
     * Encrypts and sends plaintext. Before the handshake has finished the caller waits for it.
     * logCode is that of BaseConnection.writeSocket: 1 raises no raw event, 2 reports a copy of
     * the plaintext, any other value an empty array.
     */
    void writeChunk(byte[] data, int offset, int length, int logCode) {
        while (!this.handshakeComplete && this.error == null && !this.closed) {
            this.transport.reset();
        }
        if (this.error != null) {
            throw this.error;
        }
        if (this.closed) {
            throw new ProviderException(1117, "Action impossible while not connected.");
        }
        int slice = this.maxTransferBufferSize > 0 ? Math.min(this.maxTransferBufferSize, 16384) : 16384;
        try {
            int position = offset;
            int end = offset + length;
            while (position < end) {
                int count = Math.min(slice, end - position);
                ByteBuffer source = ByteBuffer.wrap(data, position, count);
                while (source.hasRemaining()) {
                    wrapAndSend(source, length);
                }
                position += count;
            }
        } catch (SSLException e) {
            fail(e);
            throw this.error;
        }
        if (logCode != 1) {
            byte[] sent = new byte[0];
            if (logCode == 2) {
                sent = new byte[length];
                System.arraycopy(data, offset, sent, 0, length);
            }
            this.transport.writeBytes(sent);
        }
    }

    /** Sends close_notify; errors are dropped, the connection is closing anyway. */
    void closeHandler() {
        if (this.engine == null || this.closed) {
            return;
        }
        this.closed = true;
        try {
            this.engine.closeOutbound();
            while (!this.engine.isOutboundDone()) {
                if (wrapAndSend(ByteBuffer.allocate(0), 0).bytesProduced() == 0) {
                    break;
                }
            }
        } catch (Exception e) {
        }
    }

    private SSLEngine createEngine() throws Exception {
        // A context kept from an earlier connection lets the engine resume its session.
        if (this.reuseSession && this.sslSessionObject instanceof SSLContext) {
            this.context = (SSLContext) this.sslSessionObject;
        } else {
            if (AbstractStore.fipsCompliantApi || (this.flags & 0x40000000) != 0) {
                this.context = SSLContext.getInstance("TLS", "BCJSSE");
            } else {
                this.context = SSLContext.getInstance("TLS");
            }
            this.context.init(new KeyManager[]{new EntryKeyManager()}, new TrustManager[]{new PeerTrustManager(defaultTrustManager())}, null);
        }
        boolean named = this.clientMode && isHostName(this.serverName);
        SSLEngine created = named ? this.context.createSSLEngine(this.serverName, 443) : this.context.createSSLEngine();
        created.setUseClientMode(this.clientMode);

        SSLParameters params = created.getSSLParameters();
        String[] protocols = enabledProtocolNames(created.getSupportedProtocols());
        if (protocols.length == 0) {
            throw new ProviderException(278, "The specified TLS versions are not supported in this runtime environment.");
        }
        params.setProtocols(protocols);
        String[] suites = enabledSuites(created.getSupportedCipherSuites());
        if (suites != null) {
            params.setCipherSuites(suites);
        }
        if (named) {
            Vector<SNIServerName> names = new Vector<SNIServerName>();
            names.add(new SNIHostName(this.serverName));
            params.setServerNames(names);
        }
        if (this.alpnExtension.length() > 0) {
            params.setApplicationProtocols(StringUtil.split(this.alpnExtension, ",", true, false));
        }
        String[] groups = platformGroups();
        if (groups.length > 0) {
            params.setNamedGroups(groups);
        }
        String[] schemes = platformSignatureSchemes();
        if (schemes.length > 0) {
            params.setSignatureSchemes(schemes);
        }
        if (!this.clientMode) {
            params.setNeedClientAuth(this.requireClientAuth);
        }
        created.setSSLParameters(params);

        if (this.sslExtensions.length > 0) {
            log("Custom TLS extensions are not sent by the platform TLS engine.");
        }
        if (this.sslKeyLogFile.length() > 0) {
            log("SSLKeyLogFile is not written by the platform TLS engine.");
        }
        return created;
    }

    /** Protocol names for the mask, in the order of SslSocketWrapper.protocolNames. */
    private String[] enabledProtocolNames(String[] supported) {
        Vector<String> names = new Vector<String>();
        for (int i = 0; i < SslSocketWrapper.cipherStrengthBits.length; i++) {
            if ((this.enabledProtocols & SslSocketWrapper.cipherStrengthBits[i]) == 0) {
                continue;
            }
            for (int j = 0; j < supported.length; j++) {
                if (SslSocketWrapper.protocolNames[i].equals(supported[j])) {
                    names.add(supported[j]);
                }
            }
        }
        return names.toArray(new String[names.size()]);
    }

    /** null keeps the engine's defaults ("*"); otherwise the listed suites the engine knows. */
    private String[] enabledSuites(String[] supported) {
        if (this.cipherList.trim().length() == 0 || this.cipherList.indexOf('*') != -1) {
            return null;
        }
        Vector<String> suites = new Vector<String>();
        String[] names = StringUtil.split(this.cipherList, ";", true);
        for (int i = 0; i < names.length; i++) {
            for (int j = 0; j < supported.length; j++) {
                if (supported[j].equalsIgnoreCase(names[i])) {
                    suites.add(supported[j]);
                }
            }
        }
        if (suites.isEmpty()) {
            throw new ProviderException(202, "None of the enabled cipher suites is supported: " + this.cipherList + ".");
        }
        return suites.toArray(new String[suites.size()]);
    }

    /** The configured groups under their platform names (x25519, secp256r1, ffdhe2048...). */
    private String[] platformGroups() {
        Vector<String> groups = new Vector<String>();
        String[] lists = {this.tls13KeyShareGroups, this.tls13SupportedGroups, this.tls12SupportedGroups};
        for (int l = 0; l < lists.length; l++) {
            String[] names = StringUtil.split(lists[l], ",", true);
            for (int i = 0; i < names.length; i++) {
                String name = names[i].toLowerCase();
                if (name.startsWith("ecdhe_")) {
                    name = name.substring(6);
                } else if (name.startsWith("ffdhe_")) {
                    name = "ffdhe" + name.substring(6);
                }
                if (name.length() > 0 && !groups.contains(name)) {
                    groups.add(name);
                }
            }
        }
        return groups.toArray(new String[groups.size()]);
    }

    /** The TLS 1.3 and TLS 1.2 signature algorithms under their RFC 8446 scheme names. */
    private String[] platformSignatureSchemes() {
        Vector<String> schemes = new Vector<String>();
        String[] names = StringUtil.split(this.tls13SignatureAlgorithms, ",", true);
        for (int i = 0; i < names.length; i++) {
            String name = names[i].toLowerCase();
            if (name.startsWith("rsa_pss_")) {
                name = "rsa_pss_rsae_" + name.substring(8);
            }
            if (name.length() > 0 && !schemes.contains(name)) {
                schemes.add(name);
            }
        }
        names = StringUtil.split(this.tls12SignatureAlgorithms, ",", true);
        for (int i = 0; i < names.length; i++) {
            int dash = names[i].indexOf('-');
            if (dash < 0) {
                continue;
            }
            String hash = names[i].substring(0, dash).toLowerCase();
            String key = names[i].substring(dash + 1).toLowerCase();
            String name;
            if (key.equals("rsa")) {
                name = hash.equals("sha224") ? "rsa_sha224" : "rsa_pkcs1_" + hash;
            } else if (key.equals("ecdsa")) {
                if (hash.equals("sha256")) {
                    name = "ecdsa_secp256r1_sha256";
                } else if (hash.equals("sha384")) {
                    name = "ecdsa_secp384r1_sha384";
                } else if (hash.equals("sha512")) {
                    name = "ecdsa_secp521r1_sha512";
                } else {
                    name = "ecdsa_" + hash;
                }
            } else {
                name = "dsa_" + hash;
            }
            if (!schemes.contains(name)) {
                schemes.add(name);
            }
        }
        return schemes.toArray(new String[schemes.size()]);
    }

    private X509TrustManager defaultTrustManager() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        TrustManager[] managers = factory.getTrustManagers();
        for (int i = 0; i < managers.length; i++) {
            if (managers[i] instanceof X509TrustManager) {
                return (X509TrustManager) managers[i];
            }
        }
        return null;
    }

    /** A trust manager over the extra CA certificates, or null when none are configured. */
    private X509TrustManager extraTrustManager() throws Exception {
        Vector<Certificate> certificates = new Vector<Certificate>();
        loadCertificates(this.caCerts, certificates);
        loadCertificates(this.peerCaCerts, certificates);
        if (certificates.isEmpty()) {
            return null;
        }
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        for (int i = 0; i < certificates.size(); i++) {
            store.setCertificateEntry("ca" + i, certificates.get(i));
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        TrustManager[] managers = factory.getTrustManagers();
        for (int i = 0; i < managers.length; i++) {
            if (managers[i] instanceof X509TrustManager) {
                return (X509TrustManager) managers[i];
            }
        }
        return null;
    }

    /** PEM or DER text, or the name of a file holding it. */
    private static void loadCertificates(String value, Vector<Certificate> into) throws Exception {
        if (value == null || value.trim().length() == 0) {
            return;
        }
        byte[] data;
        File file = new File(value.trim());
        if (value.indexOf("-----BEGIN") == -1 && file.isFile()) {
            InputStream in = new FileInputStream(file);
            try {
                data = in.readAllBytes();
            } finally {
                in.close();
            }
        } else {
            data = StringUtil.toBytes(value);
        }
        Collection<? extends Certificate> loaded = CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(data));
        into.addAll(loaded);
    }

    private void processInput() throws SSLException {
        this.netIn.flip();
        try {
            while (this.netIn.hasRemaining() && !this.closed) {
                SSLEngineResult result = this.engine.unwrap(this.netIn, this.appIn);
                if (this.logSslPackets && result.bytesConsumed() > 0) {
                    log("Received TLS record data: " + result.bytesConsumed() + " bytes.");
                }
                SSLEngineResult.Status status = result.getStatus();
                if (status == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                    deliverPlain();
                    int size = this.engine.getSession().getApplicationBufferSize();
                    if (this.appIn.capacity() < size) {
                        this.appIn = ByteBuffer.allocate(size);
                    }
                    continue;
                }
                if (status == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                    break;
                }
                deliverPlain();
                if (status == SSLEngineResult.Status.CLOSED) {
                    log("Received close notification from the remote host.");
                    closeHandler();
                    break;
                }
                SSLEngineResult.HandshakeStatus handshake = result.getHandshakeStatus();
                // A new handshake after the first one is a renegotiation (TLS 1.2 and older; TLS
                // 1.3 post-handshake messages keep the engine out of handshaking).
                if (this.handshakeComplete && !this.renegotiation && (handshake == SSLEngineResult.HandshakeStatus.NEED_TASK
                        || handshake == SSLEngineResult.HandshakeStatus.NEED_WRAP) && !"TLSv1.3".equals(this.engine.getSession().getProtocol())) {
                    throw new SSLException("The remote host requested a renegotiation, which is disabled.");
                }
                driveHandshake(handshake);
                if (result.bytesConsumed() == 0 && result.bytesProduced() == 0) {
                    break;
                }
            }
        } finally {
            this.netIn.compact();
        }
    }

    /** Runs delegated tasks and sends handshake records until the engine waits for the peer. */
    private void driveHandshake(SSLEngineResult.HandshakeStatus status) throws SSLException {
        while (true) {
            if (status == SSLEngineResult.HandshakeStatus.FINISHED) {
                onHandshakeFinished();
                return;
            } else if (status == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                Runnable task;
                while ((task = this.engine.getDelegatedTask()) != null) {
                    task.run();
                }
                status = this.engine.getHandshakeStatus();
            } else if (status == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                SSLEngineResult result = wrapAndSend(ByteBuffer.allocate(0), 0);
                status = result.getHandshakeStatus();
                if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
                    return;
                }
            } else {
                if (status == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING && !this.handshakeComplete && this.engine.getSession().isValid()) {
                    onHandshakeFinished();
                }
                return;
            }
        }
    }

    private SSLEngineResult wrapAndSend(ByteBuffer source, int chunkLength) throws SSLException {
        ByteBuffer out = ByteBuffer.allocate(this.engine.getSession().getPacketBufferSize());
        while (true) {
            SSLEngineResult result = this.engine.wrap(source, out);
            if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                out = ByteBuffer.allocate(out.capacity() * 2);
                continue;
            }
            out.flip();
            if (out.hasRemaining()) {
                if (this.logSslPackets) {
                    log("Sending TLS record data: " + out.remaining() + " bytes.");
                }
                this.transport.write(out.array(), 0, out.remaining(), chunkLength, 1);
            }
            if (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.FINISHED) {
                onHandshakeFinished();
            }
            return result;
        }
    }

    private void deliverPlain() {
        this.appIn.flip();
        if (this.appIn.hasRemaining()) {
            byte[] plain = new byte[this.appIn.remaining()];
            this.appIn.get(plain);
            this.pendingPlain.write(plain, 0, plain.length);
        }
        this.appIn.clear();
        flushPlain();
    }

    /** The transport's reader may take less than offered; the rest waits for the next call. */
    private void flushPlain() {
        if (this.pendingPlain.size() == 0 || this.transport == null) {
            return;
        }
        byte[] plain = this.pendingPlain.toByteArray();
        int taken = this.transport.read(plain, 0, plain.length);
        this.pendingPlain.reset();
        if (taken < plain.length) {
            this.pendingPlain.write(plain, taken, plain.length - taken);
        }
    }

    private void onHandshakeFinished() {
        if (this.handshakeComplete) {
            return;
        }
        this.handshakeComplete = true;
        SSLSession session = this.engine.getSession();
        String protocol = session.getProtocol();
        String suiteName = session.getCipherSuite();
        Hashtable info = new Hashtable();
        HashtableUtil.put(info, "SSLNegotiatedVersion", protocol);
        HashtableUtil.put(info, "SSLNegotiatedCipherSuite", suiteName);
        String summary = "Negotiated SSL parameters: Protocol: " + protocol + " Cipher suite: " + suiteName;
        try {
            CipherSuite suite = CipherSuite.forId(CipherSuite.idOf(suiteName, false));
            HashtableUtil.put(info, "SSLNegotiatedCipher", suite.getCipherName());
            HashtableUtil.put(info, "SSLNegotiatedKeySize", "" + suite.getKeyLength() * 8);
            HashtableUtil.put(info, "SSLNegotiatedKeyExchange", suite.getKeyExchangeName());
            HashtableUtil.put(info, "SSLNegotiatedKeyExchangeSize", "" + suite.getKeyLength());
            summary = summary + " Cipher: " + suite.getCipherName() + " Cipher strength: " + suite.getKeyLength() * 8
                    + " Key exchange: " + suite.getKeyExchangeName();
        } catch (Exception e) {
        }
        if (this.engine.getApplicationProtocol() != null && this.engine.getApplicationProtocol().length() > 0) {
            HashtableUtil.put(info, "SSLNegotiatedALPN", this.engine.getApplicationProtocol());
        }
        this.properties = info;
        this.sessionInfo = summary;
        log(summary);
        log("Ending handshake sequence.");
        // Stops the transport's handshake reader; the client then resumes the main reader.
        this.transport.flush();
        if (this.listener != null) {
            this.listener.onSslHandshakeDone(null);
        }
    }

    private void fail(Exception e) {
        if (this.error != null) {
            return;
        }
        if (e instanceof ProviderException) {
            this.error = (ProviderException) e;
        } else if (!this.handshakeComplete) {
            this.error = new ProviderException(e, 13003, "Cannot conclude ssl handshake. Cause: " + e.getMessage() + ".");
        } else {
            this.error = new ProviderException(e);
        }
        log((this.handshakeComplete ? "TLS error. " : "Handshake failed. ") + this.error.getMessage());
        if (!this.handshakeComplete) {
            if (this.transport != null) {
                this.transport.flush();
            }
            if (this.listener != null) {
                this.listener.onSslHandshakeDone(this.error);
            }
        } else if (this.transport != null) {
            this.transport.setFailure(new ProtocolException(this.error, this.error.getErrorCode(), this.error.getMessage()));
        }
    }

    private void log(String message) {
        if (this.listener != null && (this.sslDebugEnabled || this.logSslPackets || !message.startsWith("Sending") && !message.startsWith("Received TLS"))) {
            this.listener.onTlsStatus(message);
        }
    }

    // ---- settings checks shared with the clients' configuration ----

    static String normalizeTls12SignatureAlgorithms(String value) {
        return normalizeList(value, TLS12_SIGNATURE_ALGORITHMS, "TLS12SignatureAlgorithms");
    }

    static String normalizeTls13SignatureAlgorithms(String value) {
        return normalizeList(value, TLS13_SIGNATURE_ALGORITHMS, "TLS13SignatureAlgorithms");
    }

    /** Checks a group list against the TLS 1.3 (tls13) or TLS 1.2 groups. */
    static String normalizeGroups(String value, boolean tls13) {
        return normalizeList(value, tls13 ? TLS13_GROUPS : TLS12_GROUPS, tls13 ? "TLS13SupportedGroups" : "TLS12SupportedGroups");
    }

    /** Lower-cased, trimmed, without repeats, joined by ","; an unknown name is an error. */
    private static String normalizeList(String value, String[] known, String setting) {
        String[] names = StringUtil.split(value == null ? "" : value, ",", true);
        StringBuilder result = new StringBuilder();
        Vector<String> seen = new Vector<String>();
        for (int i = 0; i < names.length; i++) {
            String name = names[i].toLowerCase();
            if (name.length() == 0 || seen.contains(name)) {
                continue;
            }
            boolean found = false;
            for (int k = 0; k < known.length; k++) {
                found |= known[k].equals(name);
            }
            if (!found) {
                throw new ProviderException(202, "Invalid " + setting + " value: " + names[i] + ".");
            }
            seen.add(name);
            if (result.length() > 0) {
                result.append(',');
            }
            result.append(name);
        }
        return result.toString();
    }

    /** True for a DNS name, false for an empty value or an IPv4/IPv6 literal. */
    static boolean isHostName(String name) {
        if (name == null || name.length() == 0 || name.indexOf(':') != -1) {
            return false;
        }
        String[] parts = StringUtil.split(name, ".", false);
        if (parts.length != 4) {
            return true;
        }
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length() == 0 || parts[i].length() > 3) {
                return true;
            }
            for (int k = 0; k < parts[i].length(); k++) {
                if (!Character.isDigit(parts[i].charAt(k))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** RFC 6125 name check: DNS subjectAltNames, or the CN when there are none; "*." covers one label. */
    private static boolean matchesHost(X509Certificate certificate, String host) {
        host = host.toLowerCase();
        Vector<String> names = new Vector<String>();
        try {
            Collection<List<?>> alternatives = certificate.getSubjectAlternativeNames();
            if (alternatives != null) {
                for (List<?> entry : alternatives) {
                    if (((Integer) entry.get(0)).intValue() == 2) {
                        names.add(((String) entry.get(1)).toLowerCase());
                    }
                }
            }
        } catch (Exception e) {
        }
        if (names.isEmpty()) {
            String subject = certificate.getSubjectX500Principal().getName();
            String[] rdns = StringUtil.split(subject, ",", true);
            for (int i = 0; i < rdns.length; i++) {
                if (rdns[i].toUpperCase().startsWith("CN=")) {
                    names.add(rdns[i].substring(3).toLowerCase());
                }
            }
        }
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            if (name.equals(host)) {
                return true;
            }
            if (name.startsWith("*.") && host.indexOf('.') > 0 && host.substring(host.indexOf('.')).equals(name.substring(1))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the peer chain with the platform trust store, then the extra CA certificates, then
     * the server name; the client's certificate event gets the verdict and may change it.
     */
    class PeerTrustManager implements X509TrustManager {
        private final X509TrustManager platform;

        PeerTrustManager(X509TrustManager platform) {
            this.platform = platform;
        }

        private void check(X509Certificate[] chain, String authType, boolean server) throws CertificateException {
            CertificateException failure = null;
            String comment;
            try {
                if (this.platform == null) {
                    throw new CertificateException("No platform trust store.");
                }
                if (server) {
                    this.platform.checkServerTrusted(chain, authType);
                } else {
                    this.platform.checkClientTrusted(chain, authType);
                }
                comment = "Certificate is trusted by the system";
            } catch (CertificateException e) {
                failure = e;
                comment = "Certificate is not trusted by the system because \"" + e.getMessage() + "\"";
            }
            if (failure != null) {
                try {
                    X509TrustManager extra = extraTrustManager();
                    if (extra != null) {
                        if (server) {
                            extra.checkServerTrusted(chain, authType);
                        } else {
                            extra.checkClientTrusted(chain, authType);
                        }
                        failure = null;
                        comment = "Certificate is trusted by the additional trusted certificates.";
                    }
                } catch (Exception e) {
                }
            }
            X509Certificate leaf = chain[0];
            if (failure == null && server && isHostName(SslContextConfig.this.serverName) && !matchesHost(leaf, SslContextConfig.this.serverName)) {
                comment = "Server name " + SslContextConfig.this.serverName + " does not match the certificate.";
                failure = new CertificateException(comment);
            }
            boolean[] accept = new boolean[]{failure == null};
            if (SslContextConfig.this.listener != null) {
                // The certificate in the form the platform engine reports it (base64 of DER), which
                // checkServerCertificate compares with SSLAcceptServerCert.
                SslContextConfig.this.listener.checkServerCertificate(StringUtil.toBytes(StringUtil.toBase64(leaf.getEncoded())), leaf.getSubjectX500Principal().getName(),
                        leaf.getIssuerX500Principal().getName(), comment, accept);
            }
            if (!accept[0]) {
                throw failure != null ? failure : new CertificateException("Server not trusted by the user");
            }
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            check(chain, authType, true);
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            check(chain, authType, false);
        }

        public X509Certificate[] getAcceptedIssuers() {
            return this.platform == null ? new X509Certificate[0] : this.platform.getAcceptedIssuers();
        }
    }

    /**
     * Offers the private certificate, or as a client the one the selector picks; the chain is sent
     * when so configured.
     */
    class EntryKeyManager extends X509ExtendedKeyManager {
        private CertificateEntry chosen = null;

        private String choose(String[] keyTypes, Principal[] issuers, boolean client) {
            CertificateEntry entry = SslContextConfig.this.privateCertificate;
            if (entry == null && client && SslContextConfig.this.certificateSelector != null) {
                entry = SslContextConfig.this.certificateSelector.selectCertificate(keyTypes, issuers);
            }
            this.chosen = entry;
            return entry == null ? null : (client ? "client" : "server");
        }

        public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
            return choose(keyTypes, issuers, true);
        }

        public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine) {
            return choose(keyTypes, issuers, true);
        }

        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return choose(new String[]{keyType}, issuers, false);
        }

        public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
            return choose(new String[]{keyType}, issuers, false);
        }

        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return this.chosen == null ? null : new String[]{"client"};
        }

        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return this.chosen == null ? null : new String[]{"server"};
        }

        public X509Certificate[] getCertificateChain(String alias) {
            if (this.chosen == null || this.chosen.getX509Certificate() == null) {
                return null;
            }
            X509Certificate leaf = this.chosen.getX509Certificate();
            Vector<X509Certificate> chain = new Vector<X509Certificate>();
            chain.add(leaf);
            CertificateEntry[] stored = SslContextConfig.this.sendCertChain ? this.chosen.getChain() : null;
            if (stored != null) {
                for (int i = 0; i < stored.length; i++) {
                    X509Certificate certificate = stored[i].getX509Certificate();
                    if (certificate != null && !certificate.equals(leaf)) {
                        chain.add(certificate);
                    }
                }
            }
            return chain.toArray(new X509Certificate[chain.size()]);
        }

        public PrivateKey getPrivateKey(String alias) {
            return this.chosen == null ? null : this.chosen.getPrivateKey();
        }
    }
}
