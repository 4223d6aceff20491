/*
 * Holds the TLS settings for one socket (protocol, cipher list, minimum cipher strength, key and
 * trust entries, ALPN protocols), applies them to an SSLSocket and runs the handshake.
 * startSslSocket sets the order: it records the sockets, calls connectSocket, applies the cipher
 * suites and client mode, and then starts the handshake unless an exception is already stored. The
 * handshake runs on a new thread when a parent session exists and inline otherwise. Either way
 * finishHandshake, called under syncObject, fills sessionCache and sessionInfo or stores the
 * error, and wakes waiters; throwPendingError rethrows stored errors.
 */
package SelveVik;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

class SslSocketWrapper extends ScriptSession {
    protected String protocol = "TLS";
    protected String keyManagerAlgorithm = "";
    protected String alpnProtocols = "";
    protected String negotiatedAlpn = "";
    protected String host = "";
    protected boolean preferDhe = false;
    protected boolean preferEnabled = false;
    protected String sessionInfo = "";
    static final String[] protocolNames = new String[]{"TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3", "SSLv3", "SSLv2Hello", ""};
    protected boolean clientMode;
    protected String defaultKeyManagerAlgorithm = "SunX509";
    protected String keyManagerAlgorithmCopy;
    protected String peerName;
    static final int[] cipherStrengthBits = new int[]{192, 768, 3072, 12288, 48, 12, 3};
    protected String userName;
    /**
     * Receives the negotiated version, cipher, suite, key size and key exchange after a successful
     * handshake.
     */
    protected Hashtable sessionCache;
    protected String sessionId;
    protected int cipherStrength;
    protected int cipherMask;
    protected String[] cipherList;
    protected CertificateEntry trustManager;
    protected SSLSocket sslSocket;
    protected Socket rawSocket;
    protected CertificateEntry keyManager;
    protected CertificateEntry secondaryKeyManager;
    protected ScriptSession parent;
    protected EncoderOptions sslParameters;

    SslSocketWrapper(ScriptSession parent, Object owner) {
        super(owner);
        this.keyManagerAlgorithmCopy = this.defaultKeyManagerAlgorithm;
        this.peerName = "";
        this.userName = "";
        this.sessionCache = new Hashtable(6);
        this.sessionId = "";
        this.cipherStrength = 0;
        this.cipherMask = 4032;
        // The single "*" entry stands for the socket's own suites, which enabledCiphers resolves.
        this.cipherList = new String[]{"*"};
        this.trustManager = null;
        this.secondaryKeyManager = null;
        this.keyManager = null;
        this.sslParameters = new EncoderOptions();
        this.parent = parent;
        // clientMode defaults to true when the inherited androidVersion is at least 5.0. It only
        // chooses between the socket's enabled and supported suites for the "*" list; the socket's
        // own client mode comes from the useClientMode argument.
        this.clientMode = androidVersion >= 5.0;
    }

    /**
     * Rates a suite name in bits from the part after _WITH_. A known cipher prefix sets a base
     * value, then every purely numeric token after it, split on "_", replaces that value. So
     * ..._WITH_3DES_EDE_CBC_SHA gives 168 and ..._WITH_RC4_128_MD5 gives 128.
     * ..._WITH_AES_256_GCM_SHA384 gives 256: with no known prefix cipherEnd is -1, the whole name
     * is tokenized, and SHA384 is not a number. A name without _WITH_ gives 0.
     */
    private int cipherStrengthOf(String suite) {
        String upper = suite.toUpperCase();
        int strength = 0;
        int withIndex = upper.indexOf("_WITH_");
        if (withIndex != -1) {
            int cipherStart = withIndex + "_WITH_".length();
            String cipherPart = upper.substring(cipherStart);
            int cipherEnd;
            if (cipherPart.startsWith("FORTEZZA_CBC")) {
                strength = 96;
                cipherEnd = cipherStart + "FORTEZZA_CBC".length();
            } else if (cipherPart.startsWith("IDEA_CBC")) {
                strength = 128;
                cipherEnd = cipherStart + "IDEA_CBC".length();
            } else if (cipherPart.startsWith("RC2_CBC")) {
                cipherEnd = cipherStart + "RC2_CBC".length();
            } else if (cipherPart.startsWith("RC4")) {
                cipherEnd = cipherStart + "RC4".length();
            } else if (cipherPart.startsWith("DES40_CBC")) {
                strength = 40;
                cipherEnd = cipherStart + "DES40_CBC".length();
            } else if (cipherPart.startsWith("DES_CBC")) {
                strength = 56;
                cipherEnd = cipherStart + "DES_CBC".length();
            } else if (cipherPart.startsWith("3DES_EDE_CBC")) {
                strength = 168;
                cipherEnd = cipherStart + "3DES_EDE_CBC".length();
            } else {
                cipherEnd = -1;
            }

            // any numeric token that follows overrides the strength, the last one wins
            StringTokenizer tokenizer = new StringTokenizer(upper.substring(cipherEnd + 1), "_");
            while (tokenizer.hasMoreTokens()) {
                try {
                    strength = Integer.parseInt(tokenizer.nextToken());
                } catch (Exception e) {
                }
            }
        }

        return strength;
    }

    /**
     * An empty list stays empty, so no suites get enabled. A leading "*" takes the socket's
     * enabled suites in client mode and its supported suites otherwise, and any later entries are
     * ignored. With a nonzero cipherStrength, only suites rated at least that high survive, so
     * names without _WITH_, rated 0, are dropped.
     */
    private String[] enabledCiphers() {
        if (this.cipherList.length == 0) {
            return this.cipherList;
        } else {
            String[] suites = this.cipherList[0].equals("*") ? (this.clientMode ? this.sslSocket.getEnabledCipherSuites() : this.sslSocket.getSupportedCipherSuites()) : this.cipherList;
            if (this.cipherStrength != 0) {
                Vector strongSuites = new Vector();

                for(int index = 0; index < suites.length; ++index) {
                    String suite = suites[index];
                    int strength = this.cipherStrengthOf(suite);
                    if (strength >= this.cipherStrength) {
                        strongSuites.addElement(suite);
                    }
                }

                suites = (String[])strongSuites.toArray(new String[strongSuites.size()]);
            }

            return suites;
        }
    }

    void resetCipherState() {
    }

    void awaitReady() throws ProviderException {
    }

    void closeSession() {
    }

    Object createSessionHandle() {
        return null;
    }

    void bindSession(Object session) {
    }

    Object getSession() {
        return this.sslSocket == null ? null : this.sslSocket.getSession();
    }

    void connectSocket(Socket socket, String host, boolean flag, Object context, boolean option) throws ProviderException {
    }

    /**
     * Sets the suites, then the socket's client mode, then, when preferEnabled is on, tells the
     * socket through SSLParameters to use the local suite order. sslSocket is dereferenced
     * throughout, so it has to be set by then.
     */
    protected void applyCipherSuites(boolean useClientMode) {
        String[] suites = this.enabledCiphers();
        int index;
        if (this.isPreferDhe()) {
            // DHE suites move to the front by swapping. Their own order is kept but the rest may
            // be reordered: [A, D1, B, D2] becomes [D1, D2, B, A]. The swaps happen in place on
            // the array from enabledCiphers, which is cipherList itself when the list is explicit
            // and unfiltered.
            int nextFront = 0;

            // move the DHE suites to the front
            for(index = 0; index < suites.length; ++index) {
                if (suites[index].contains("_DHE_")) {
                    if (nextFront < index) {
                        String swapped = suites[nextFront];
                        suites[nextFront] = suites[index];
                        suites[index] = swapped;
                    }
                    nextFront++;
                }
            }
        }

        // The log line joins the suites with "; ", the same separator setCipherList splits on.
        StringBuffer buffer = new StringBuffer();

        for(index = 0; index < suites.length; ++index) {
            buffer.append(suites[index]);
            if (index < suites.length - 1) {
                buffer.append("; ");
            }
        }

        this.logMessage("Enabling requested cipher suites [" + buffer + "]");
        this.sslSocket.setEnabledCipherSuites(suites);
        this.sslSocket.setUseClientMode(useClientMode);
        if (this.preferEnabled) {
            javax.net.ssl.SSLParameters params = this.sslSocket.getSSLParameters();
            params.setUseCipherSuitesOrder(true);
            this.sslSocket.setSSLParameters(params);
        }
    }

    /**
     * The stored error is cleared before it is thrown, so each error surfaces only once.
     */
    void throwPendingError() throws ProviderException {
        if (this.exception != null) {
            this.logMessage(this.exception.getMessage());
            ProviderException pending = this.exception;
            this.exception = null;
            throw pending;
        }
    }

    /**
     * The value goes through StringUtil.normalize and "*" becomes "TLS". closeSession runs only
     * when the result differs from the previous protocol, compared case-sensitively.
     */
    void setProtocol(String protocol) {
        String previous = this.protocol;
        this.protocol = StringUtil.normalize(protocol);
        if (this.protocol.equals("*")) {
            this.protocol = "TLS";
        }

        if (!this.protocol.equals(previous)) {
            this.closeSession();
        }

    }

    String getProtocol() {
        return this.protocol;
    }

    void setPreferDhe(boolean preferDhe) {
        this.preferDhe = preferDhe;
    }

    boolean isPreferDhe() {
        return this.preferDhe;
    }

    // Perfect forward secrecy here means preferring the DHE suites.
    void setPreferPfs(boolean value) {
        setPreferDhe(value);
    }

    boolean isPreferPfs() {
        return isPreferDhe();
    }

    // The order of the enabled suites wins over the peer's preference.
    void setPreferEnabled(boolean preferEnabled) {
        this.preferEnabled = preferEnabled;
    }

    boolean isPreferEnabled() {
        return this.preferEnabled;
    }

    /**
     * The summary of the negotiated parameters, set when the handshake ends.
     */
    String getSessionInfo() {
        return this.sessionInfo;
    }

    /**
     * The peer's end-entity certificate from the current session, or null before a handshake.
     */
    CertificateEntry getPeerCertificate() {
        // getPeerCertificates throws when the peer was not verified; that case, like any other
        // failure, yields null.
        try {
            SSLSession session = this.sslSocket == null ? null : this.sslSocket.getSession();
            if (session == null) {
                return null;
            }
            java.security.cert.Certificate[] chain = session.getPeerCertificates();
            return chain.length == 0 ? null : new CertificateEntry(chain[0].getEncoded());
        } catch (Exception e) {
            return null;
        }
    }

    void setClientMode(boolean clientMode) {
        this.clientMode = clientMode;
    }

    boolean isClientMode() {
        return this.clientMode;
    }

    /**
     * On a change, resetCipherState, awaitReady and closeSession run in that order; an exception
     * from awaitReady skips closeSession.
     */
    void setKeyManagerAlgorithm(String algorithm) throws ProviderException {
        String previous = this.keyManagerAlgorithm;
        this.keyManagerAlgorithm = StringUtil.normalize(algorithm);
        if (!this.keyManagerAlgorithm.equals(previous)) {
            this.resetCipherState();
            this.awaitReady();
            this.closeSession();
        }

    }

    String getKeyManagerAlgorithm() {
        return this.keyManagerAlgorithm;
    }

    void setKeyManager(CertificateEntry keyManager) throws ProviderException {
        CertificateEntry previous = this.keyManager;
        this.keyManager = keyManager;
        // Reacts when the entry is cleared or replaced by a different object, compared by
        // reference. Setting the same object again, or null over null, does nothing.
        if (keyManager == null && previous != null || keyManager != null && keyManager != previous) {
            this.resetCipherState();
            this.awaitReady();
            this.closeSession();
        }

    }

    /**
     * Unlike setKeyManager, this setter never resets or closes the session.
     */
    public void setTrustManager(CertificateEntry trustManager) throws ProviderException {
        this.trustManager = trustManager;
    }

    public void setSslParameters(EncoderOptions sslParameters) {
        this.sslParameters = sslParameters;
    }

    public void setAlpnProtocols(String alpnProtocols) {
        this.alpnProtocols = alpnProtocols;
    }

    public String getNegotiatedAlpn() {
        return this.negotiatedAlpn;
    }

    /**
     * The value is stored in userName; peerName is not touched.
     */
    public void setPeerName(String userName) {
        this.userName = userName;
    }

    CertificateEntry getSecondaryKeyManager() {
        return this.secondaryKeyManager;
    }

    /**
     * Sets the minimum strength, in bits as rated by cipherStrengthOf, that enabledCiphers keeps;
     * 0 turns the filter off.
     */
    void isSimulable(int cipherStrength) {
        this.cipherStrength = cipherStrength;
    }

    int getCipherStrength() {
        return this.cipherStrength;
    }

    void initRuntime(int cipherMask) {
        this.cipherMask = cipherMask;
    }

    int getCipherMask() {
        return this.cipherMask;
    }

    // The enabled-protocols mask is kept as cipherMask (default 4032).
    void setEnabledProtocols(int protocols) {
        initRuntime(protocols);
    }

    int getEnabledProtocols() {
        return getCipherMask();
    }

    /**
     * Splits on ";" and trims each piece. StringTokenizer skips empty pieces, so "A; B;" gives [A,
     * B], and an empty string gives an empty list, which then enables no suites.
     */
    void setCipherList(String cipherList) {
        Vector entries = new Vector();
        StringTokenizer tokenizer = new StringTokenizer(StringUtil.normalize(cipherList), ";");

        while(tokenizer.hasMoreTokens()) {
            entries.addElement(tokenizer.nextToken().trim());
        }

        this.cipherList = (String[])entries.toArray(new String[entries.size()]);
    }

    /**
     * Joins with "; ", so setCipherList reads the result back into the same entries.
     */
    String getCipherList() {
        StringBuffer buffer = new StringBuffer();

        for(int index = 0; index < this.cipherList.length; ++index) {
            buffer.append(this.cipherList[index]);
            if (index < this.cipherList.length - 1) {
                buffer.append("; ");
            }
        }

        return buffer.toString();
    }

    public Hashtable getSessionCache() {
        return this.sessionCache;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public SSLSocket getSslSocket() {
        return this.sslSocket;
    }

    /**
     * If an exception is stored once applyCipherSuites has run, the socket is returned without a
     * handshake. needClientAuth is applied only in server mode, when useClientMode is false.
     */
    Socket startSslSocket(Socket socket, String host, boolean useClientMode, boolean waitForHandshake, boolean needClientAuth, boolean flag, Object context, boolean option) throws ProviderException {
        this.rawSocket = socket;
        this.host = host;
        this.connectSocket(socket, host, flag, context, option);
        this.applyCipherSuites(useClientMode);
        if (this.getException() != null) {
            return this.sslSocket;
        } else {
            if (!useClientMode) {
                this.sslSocket.setNeedClientAuth(needClientAuth);
            }

            this.performHandshake(waitForHandshake);
            return this.sslSocket;
        }
    }

    /**
     * Runs at most once per handshake because the shared finished flag is checked and then set
     * first. Callers must hold syncObject, since notifyAll at the end needs its monitor; it wakes
     * the waiting loop in performHandshake.
     */
    private void finishHandshake(ProviderException error, boolean[] finished) {
        if (!finished[0]) {
            finished[0] = true;
            if (error == null) {
                SSLSession session = this.sslSocket == null ? null : this.sslSocket.getSession();
                this.logMessage("Ending handshake sequence. Negotiated SSL parameters: " + (session == null ? null : session.getCipherSuite()));
                this.logMessage("Selected TLS Version: " + (session == null ? null : session.getProtocol()));

                // Any exception while building the summary, including a null session reaching
                // getCipherSuite, is swallowed. sessionInfo then stays unchanged, and so do any
                // cache entries not yet written.
                try {
                    CipherSuite suite = CipherSuite.forId(CipherSuite.idOf(session.getCipherSuite(), fipsCompliantApi));
                    String summary = "Negotiated SSL parameters: Protocol: ";
                    if (session != null) {
                        summary = summary + session.getProtocol();
                    }

                    // Cipher strength and SSLNegotiatedKeySize are getKeyLength times 8, while the
                    // key exchange strength is getKeyLength unscaled: a length of 16 gives 128 and
                    // 16.
                    summary = summary + " Cipher: " + suite.getCipherName() + " Cipher strength: " + suite.getKeyLength() * 8;
                    // AEAD suites carry no separate MAC, so the hash fields are left out of the
                    // summary.
                    if (!suite.isAead()) {
                        summary = summary + " Hash: " + suite.getHashName();
                        summary = summary + " Hash Strength: " + StringUtil.formatNumber((long)suite.getMacLength(), 4);
                    }

                    summary = summary + " Key exchange: " + suite.getKeyExchangeName() + " Key exchange strength: " + suite.getKeyLength();
                    HashtableUtil.put(this.sessionCache, "SSLNegotiatedVersion", session == null ? "" : session.getProtocol());
                    HashtableUtil.put(this.sessionCache, "SSLNegotiatedCipher", suite.getCipherName());
                    HashtableUtil.put(this.sessionCache, "SSLNegotiatedCipherSuite", suite.getName());
                    HashtableUtil.put(this.sessionCache, "SSLNegotiatedKeySize", "" + suite.getKeyLength() * 8);
                    HashtableUtil.put(this.sessionCache, "SSLNegotiatedKeyExchange", suite.getKeyExchangeName());
                    HashtableUtil.put(this.sessionCache, "SSLNegotiatedKeyExchangeSize", "" + suite.getKeyLength());
                    this.sessionInfo = summary;
                    this.logMessage(summary);
                    // negotiatedAlpn is cleared first, so a runtime without
                    // getApplicationProtocol, or a failed call, leaves it empty. With no ALPN
                    // protocols configured it keeps its previous value.
                    if (this.alpnProtocols.length() > 0) {
                        this.negotiatedAlpn = "";

                        // looked up reflectively because older runtimes lack this method
                        try {
                            Class socketClass = Class.forName("javax.net.ssl.SSLSocket");
                            Method protocolGetter = socketClass.getDeclaredMethod("getApplicationProtocol");
                            this.negotiatedAlpn = (String)protocolGetter.invoke(this.sslSocket);
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {
                }
            } else {
                // The failure is stored on this object, where throwPendingError picks it up, and
                // on the parent when there is one.
                this.logMessage("Handshake failed. " + error.getMessage());
                this.setException((Exception)error);
                if (this.parent != null) {
                    this.parent.setException((Exception)error);
                }
            }

            // onFailure runs on success too, with a null error.
            this.onFailure(error, this.rawSocket, this.sslSocket);
            this.syncObject.notifyAll();
        }

    }

    /**
     * The one-element array is a mutable flag shared with the handshake thread and set by
     * finishHandshake. With a parent, startHandshake runs on a new thread and this method
     * continues at once. Without one it runs inline, so any failure is already stored when
     * throwPendingError runs below. Only IOException is turned into a ProviderException with code
     * 13003.
     */
    void performHandshake(boolean waitForCompletion) throws ProviderException {
        final boolean[] finished = new boolean[]{false};
        this.logMessage("Starting handshake sequence.");
        if (this.parent != null) {
            Thread handshakeThread = CryptoConfigBase.newThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        SslSocketWrapper.this.sslSocket.startHandshake();
                        synchronized(SslSocketWrapper.this.syncObject) {
                            SslSocketWrapper.this.finishHandshake((ProviderException)null, finished);
                        }
                    } catch (IOException e) {
                        synchronized(SslSocketWrapper.this.syncObject) {
                            String message = "Cannot conclude ssl handshake. Cause: " + e.getMessage() + ".";
                            ProviderException failure = new ProviderException(13003, message);
                            SslSocketWrapper.this.finishHandshake(failure, finished);
                        }
                    }

                }
            });
            handshakeThread.start();
        } else {
            try {
                this.sslSocket.startHandshake();
                synchronized(this.syncObject) {
                    this.finishHandshake((ProviderException)null, finished);
                }
            } catch (IOException e) {
                synchronized(this.syncObject) {
                    String message = "Cannot conclude ssl handshake. Cause: " + e.getMessage() + ".";
                    ProviderException failure = new ProviderException(13003, message);
                    this.finishHandshake(failure, finished);
                }
            }
        }

        this.throwPendingError();
        // The wait holds syncObject and rechecks the error and the finished flag on each pass.
        // Without a parent, wait(100) releases the monitor so the handshake thread can enter
        // finishHandshake, and returns after at most 100 ms. With a parent, parent.waitRemaining()
        // is called instead. An interrupt is recorded in threadInterruptedFlag only when
        // detectThreadInterrupt is set, and the loop keeps waiting either way.
        if (waitForCompletion) {
            synchronized(this.syncObject) {
                while(true) {
                    this.throwPendingError();
                    if (finished[0]) {
                        break;
                    }

                    if (this.parent != null) {
                        this.parent.waitRemaining();
                    } else {
                        try {
                            this.syncObject.wait(100L);
                        } catch (InterruptedException e) {
                            if (CryptoConfigBase.detectThreadInterrupt.get()) {
                                CryptoConfigBase.threadInterruptedFlag.set(true);
                            }
                        }
                    }
                }
            }

            this.logMessage("Finishing handshake sequence.");
        }

    }

    /**
     * Returns StringUtil.toBase64 of the certificate's encoded form, or an empty string when
     * encoding throws.
     */
    protected String fingerprint(X509Certificate certificate) {
        try {
            return StringUtil.toBase64(certificate.getEncoded());
        } catch (Exception e) {
            return "";
        }
    }

    boolean isSslSocket(Socket socket) {
        return socket instanceof SSLSocket;
    }

    void onRecordSent(byte[] data, String first, String second, String third, boolean[] flags) {
    }

    void onRecordReceived(byte[] data, String first, String second, String third, boolean[] flags) {
    }

    void logMessage(String message) {
    }

    void onFailure(ProviderException error, Object socket, Object sslSocket) {
    }
}
