package SelveVik;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * Builds the tokens of the NTLM (MS-NLMP) and Negotiate/Kerberos (RFC 4559, RFC 4752) exchanges
 * for proxy and mail logins. NTLM messages are built here; Kerberos runs through the platform's
 * GSS-API, logging in with the given user and password or, without a password, with the cached
 * ticket.
 */
class NtlmAuth {

    private static final byte[] SIGNATURE = {'N', 'T', 'L', 'M', 'S', 'S', 'P', 0};
    private static final int NEGOTIATE_UNICODE = 0x00000001;
    private static final int NEGOTIATE_OEM = 0x00000002;
    private static final int REQUEST_TARGET = 0x00000004;
    private static final int NEGOTIATE_NTLM = 0x00000200;
    private static final int NEGOTIATE_ALWAYS_SIGN = 0x00008000;
    private static final int NEGOTIATE_EXTENDED_SESSIONSECURITY = 0x00080000;
    private static final int NEGOTIATE_TARGET_INFO = 0x00800000;
    private static final int NEGOTIATE_128 = 0x20000000;
    private static final int NEGOTIATE_56 = 0x80000000;

    private static final String SPNEGO_OID = "1.3.6.1.5.5.2";
    private static final String KERBEROS_OID = "1.2.840.113554.1.2.2";

    private final boolean useSystemSspi;
    private final boolean extendedProtection;
    private boolean useNtlmV2 = true;
    private boolean noLmResponse = true;
    private CertificateEntry certificate = null;
    private String kerberosModuleOptions = "";
    private String kerberosRealm = "";
    private String kerberosKdc = "";
    private boolean autoSetKerberosProps = false;
    private GSSContext context = null;
    private final StringBuilder log = new StringBuilder();

    /**
     * @param server unused by the client exchanges; kept for the callers' form
     * @param useSystemSspi log in with the system's cached Kerberos credentials
     * @param extendedProtection bind the NTLM response to the TLS channel (setCertificate)
     */
    NtlmAuth(boolean server, boolean useSystemSspi, boolean extendedProtection) {
        this.useSystemSspi = useSystemSspi;
        this.extendedProtection = extendedProtection;
    }

    void setUseNtlmV2(boolean value) { this.useNtlmV2 = value; }
    void setNoLmResponse(boolean value) { this.noLmResponse = value; }
    // The TLS server certificate, for the channel binding of extended protection.
    void setCertificate(CertificateEntry value) { this.certificate = value; }
    // "name=value" pairs separated by ";" added to the Kerberos login module options.
    void setKerberosModuleOptions(String value) { this.kerberosModuleOptions = value == null ? "" : value; }
    void setKerberosRealm(String value) { this.kerberosRealm = value == null ? "" : value; }
    void setKerberosKdc(String value) { this.kerberosKdc = value == null ? "" : value; }
    void setAutoSetKerberosProps(boolean value) { this.autoSetKerberosProps = value; }

    /** What the exchanges did so far, one line each. */
    String getLog() {
        return this.log.toString();
    }

    /**
     * The next token of the exchange: for NTLM the NEGOTIATE message when the challenge is empty,
     * else the AUTHENTICATE message; for Negotiate or Kerberos the next GSS-API token. Null when
     * the exchange has nothing more to send.
     */
    byte[] createToken(String scheme, String user, String domain, String password, String host, byte[] challenge,
            Object channelBinding) throws Exception {
        if ("NTLM".equalsIgnoreCase(scheme)) {
            if (challenge == null || challenge.length == 0) {
                this.log.append("NTLM: sending negotiate message.\r\n");
                return negotiateMessage();
            }
            this.log.append("NTLM: answering the server challenge.\r\n");
            return authenticateMessage(user, domain, password, challenge);
        }
        boolean spnego = "Negotiate".equalsIgnoreCase(scheme);
        if (challenge == null || challenge.length == 0 || this.context == null) {
            this.context = createContext(spnego, user, password, host);
        }
        byte[] token = initContext(user, password, challenge == null ? new byte[0] : challenge);
        this.log.append(scheme + ": " + (this.context.isEstablished() ? "context established.\r\n" : "sending token.\r\n"));
        return token;
    }

    /**
     * Handles a token from the server: while the GSS context is not yet established it continues
     * the exchange (result[0] tells whether it now is), afterwards it unwraps a protected message.
     */
    byte[] processToken(byte[] token, int flags, boolean[] result) throws Exception {
        if (this.context == null) {
            throw new ProviderException(0, "No authentication exchange in progress.");
        }
        if (!this.context.isEstablished()) {
            byte[] reply = this.context.initSecContext(token, 0, token.length);
            result[0] = this.context.isEstablished();
            return reply == null ? new byte[0] : reply;
        }
        MessageProp prop = new MessageProp(flags, false);
        byte[] plain = this.context.unwrap(token, 0, token.length, prop);
        result[0] = prop.getPrivacy();
        return plain;
    }

    /** Protects a message with the established context; wrap asks for confidentiality. */
    byte[] wrapToken(byte[] data, int flags, boolean wrap) throws Exception {
        if (this.context == null || !this.context.isEstablished()) {
            throw new ProviderException(0, "The security context is not established.");
        }
        return this.context.wrap(data, 0, data.length, new MessageProp(flags, wrap));
    }

    // ---- Kerberos / SPNEGO ----

    private GSSContext createContext(boolean spnego, String user, String password, String host) throws Exception {
        if (this.autoSetKerberosProps) {
            if (this.kerberosRealm.length() > 0) {
                System.setProperty("java.security.krb5.realm", this.kerberosRealm);
            }
            if (this.kerberosKdc.length() > 0) {
                System.setProperty("java.security.krb5.kdc", this.kerberosKdc);
            }
        }
        GSSManager manager = GSSManager.getInstance();
        // A host given as service/host or service@host is used as is; a bare host is the HTTP
        // service for Negotiate and the host service otherwise.
        String service = host;
        if (host.indexOf('@') == -1 && host.indexOf('/') == -1) {
            service = (spnego ? "HTTP@" : "host@") + host;
        } else if (host.indexOf('/') != -1) {
            service = host.replace('/', '@');
        }
        GSSName serverName = manager.createName(service, GSSName.NT_HOSTBASED_SERVICE);
        Oid mechanism = new Oid(spnego ? SPNEGO_OID : KERBEROS_OID);
        GSSContext created = manager.createContext(serverName, mechanism, null, GSSContext.DEFAULT_LIFETIME);
        created.requestMutualAuth(true);
        created.requestConf(true);
        created.requestInteg(true);
        return created;
    }

    /**
     * initSecContext under a JAAS login with the given credentials, or with the ticket cache when
     * no password is given or the system credentials are asked for.
     */
    private byte[] initContext(final String user, final String password, final byte[] token) throws Exception {
        final boolean cached = this.useSystemSspi || password == null || password.length() == 0;
        final HashMap<String, String> options = new HashMap<String, String>();
        options.put("refreshKrb5Config", "true");
        if (cached) {
            options.put("useTicketCache", "true");
            options.put("doNotPrompt", "true");
        }
        if (user != null && user.length() > 0) {
            options.put("principal", user);
        }
        String[] extra = StringUtil.split(this.kerberosModuleOptions, ";", true);
        for (int i = 0; i < extra.length; i++) {
            int eq = extra[i].indexOf('=');
            if (eq > 0) {
                options.put(extra[i].substring(0, eq).trim(), extra[i].substring(eq + 1).trim());
            }
        }
        Configuration configuration = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[]{new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
            }
        };
        CallbackHandler handler = new CallbackHandler() {
            public void handle(Callback[] callbacks) {
                for (int i = 0; i < callbacks.length; i++) {
                    if (callbacks[i] instanceof NameCallback) {
                        ((NameCallback) callbacks[i]).setName(user);
                    } else if (callbacks[i] instanceof PasswordCallback) {
                        ((PasswordCallback) callbacks[i]).setPassword(password == null ? new char[0] : password.toCharArray());
                    }
                }
            }
        };
        LoginContext login = new LoginContext("", new Subject(), handler, configuration);
        login.login();
        final GSSContext current = this.context;
        return Subject.callAs(login.getSubject(), new java.util.concurrent.Callable<byte[]>() {
            public byte[] call() throws Exception {
                byte[] reply = current.initSecContext(token, 0, token.length);
                return reply;
            }
        });
    }

    // ---- NTLM ----

    private byte[] negotiateMessage() {
        int flags = NEGOTIATE_UNICODE | NEGOTIATE_OEM | REQUEST_TARGET | NEGOTIATE_NTLM | NEGOTIATE_ALWAYS_SIGN
                | NEGOTIATE_EXTENDED_SESSIONSECURITY | NEGOTIATE_128 | NEGOTIATE_56;
        byte[] message = new byte[32];
        System.arraycopy(SIGNATURE, 0, message, 0, 8);
        putInt(message, 8, 1);
        putInt(message, 12, flags);
        // empty domain and workstation fields, their offsets at the end of the message
        putInt(message, 20, 32);
        putInt(message, 28, 32);
        return message;
    }

    private byte[] authenticateMessage(String user, String domain, String password, byte[] challenge) throws Exception {
        if (challenge.length < 32 || !startsWith(challenge, SIGNATURE) || getInt(challenge, 8) != 2) {
            throw new ProviderException(0, "Invalid NTLM challenge.");
        }
        int serverFlags = getInt(challenge, 20);
        byte[] serverChallenge = slice(challenge, 24, 8);
        byte[] targetInfo = new byte[0];
        if ((serverFlags & NEGOTIATE_TARGET_INFO) != 0 && challenge.length >= 48) {
            int length = getShort(challenge, 40);
            int offset = getInt(challenge, 44);
            if (offset + length <= challenge.length) {
                targetInfo = slice(challenge, offset, length);
            }
        }
        if (user == null) {
            user = "";
        }
        if ((domain == null || domain.length() == 0) && user.indexOf('\\') > 0) {
            domain = user.substring(0, user.indexOf('\\'));
            user = user.substring(user.indexOf('\\') + 1);
        }
        if (domain == null) {
            domain = "";
        }
        if (password == null) {
            password = "";
        }
        boolean unicode = (serverFlags & NEGOTIATE_UNICODE) != 0;
        byte[] clientChallenge = new byte[8];
        new SecureRandom().nextBytes(clientChallenge);
        byte[] ntHash = ntowfV1(password);

        byte[] lmResponse;
        byte[] ntResponse;
        if (this.useNtlmV2) {
            byte[] key = hmacMd5(ntHash, unicode(user.toUpperCase() + domain));
            if (this.extendedProtection && this.certificate != null) {
                targetInfo = withChannelBindings(targetInfo);
            }
            byte[] blob = new byte[28 + targetInfo.length + 4];
            blob[0] = 1;
            blob[1] = 1;
            // FILETIME: 100 ns units since 1601-01-01
            long time = (System.currentTimeMillis() + 11644473600000L) * 10000L;
            for (int i = 0; i < 8; i++) {
                blob[8 + i] = (byte) (time >>> (8 * i));
            }
            System.arraycopy(clientChallenge, 0, blob, 16, 8);
            System.arraycopy(targetInfo, 0, blob, 28, targetInfo.length);
            byte[] proof = hmacMd5(key, concat(serverChallenge, blob));
            ntResponse = concat(proof, blob);
            lmResponse = this.noLmResponse ? new byte[24]
                    : concat(hmacMd5(key, concat(serverChallenge, clientChallenge)), clientChallenge);
        } else if ((serverFlags & NEGOTIATE_EXTENDED_SESSIONSECURITY) != 0) {
            byte[] sessionHash = slice(MessageDigest.getInstance("MD5").digest(concat(serverChallenge, clientChallenge)), 0, 8);
            ntResponse = desl(ntHash, sessionHash);
            lmResponse = concat(clientChallenge, new byte[16]);
        } else {
            ntResponse = desl(ntHash, serverChallenge);
            lmResponse = this.noLmResponse ? ntResponse : desl(lmowfV1(password), serverChallenge);
        }

        byte[] domainBytes = unicode ? unicode(domain) : StringUtil.toBytes(domain.toUpperCase());
        byte[] userBytes = unicode ? unicode(user) : StringUtil.toBytes(user.toUpperCase());
        String hostName = "";
        try {
            hostName = java.net.InetAddress.getLocalHost().getHostName();
            if (hostName.indexOf('.') > 0) {
                hostName = hostName.substring(0, hostName.indexOf('.'));
            }
        } catch (Exception e) {
        }
        byte[] workstation = unicode ? unicode(hostName.toUpperCase()) : StringUtil.toBytes(hostName.toUpperCase());

        int flags = (serverFlags & (NEGOTIATE_UNICODE | NEGOTIATE_OEM | NEGOTIATE_NTLM | NEGOTIATE_ALWAYS_SIGN
                | NEGOTIATE_EXTENDED_SESSIONSECURITY | NEGOTIATE_TARGET_INFO | NEGOTIATE_128 | NEGOTIATE_56));
        byte[][] fields = {lmResponse, ntResponse, domainBytes, userBytes, workstation, new byte[0]};
        int offset = 64;
        int total = offset;
        for (int i = 0; i < fields.length; i++) {
            total += fields[i].length;
        }
        byte[] message = new byte[total];
        System.arraycopy(SIGNATURE, 0, message, 0, 8);
        putInt(message, 8, 3);
        for (int i = 0; i < fields.length; i++) {
            int at = 12 + i * 8;
            putShort(message, at, fields[i].length);
            putShort(message, at + 2, fields[i].length);
            putInt(message, at + 4, offset);
            System.arraycopy(fields[i], 0, message, offset, fields[i].length);
            offset += fields[i].length;
        }
        putInt(message, 60, flags);
        return message;
    }

    /**
     * Adds MsvAvChannelBindings (MS-NLMP 2.2.2.1): the MD5 of the gss_channel_bindings_struct whose
     * application data is "tls-server-end-point:" and the certificate hash (RFC 5929).
     */
    private byte[] withChannelBindings(byte[] targetInfo) throws Exception {
        X509Certificate server = this.certificate.getX509Certificate();
        if (server == null) {
            return targetInfo;
        }
        String algorithm = server.getSigAlgName().toUpperCase();
        String hash = "SHA-256";
        if (algorithm.startsWith("SHA384")) {
            hash = "SHA-384";
        } else if (algorithm.startsWith("SHA512")) {
            hash = "SHA-512";
        }
        byte[] endPoint = concat(StringUtil.toBytes("tls-server-end-point:"), MessageDigest.getInstance(hash).digest(server.getEncoded()));
        byte[] bindings = new byte[20 + endPoint.length];
        putInt(bindings, 16, endPoint.length);
        System.arraycopy(endPoint, 0, bindings, 20, endPoint.length);
        byte[] value = MessageDigest.getInstance("MD5").digest(bindings);

        // copy the pairs up to MsvAvEOL, then the binding, then MsvAvEOL
        int position = 0;
        while (position + 4 <= targetInfo.length && getShort(targetInfo, position) != 0) {
            position += 4 + getShort(targetInfo, position + 2);
        }
        byte[] result = new byte[position + 4 + value.length + 4];
        System.arraycopy(targetInfo, 0, result, 0, Math.min(position, targetInfo.length));
        putShort(result, position, 0x000A);
        putShort(result, position + 2, value.length);
        System.arraycopy(value, 0, result, position + 4, value.length);
        return result;
    }

    private static byte[] ntowfV1(String password) throws Exception {
        return new Md4Digest().digest(unicode(password));
    }

    private static byte[] lmowfV1(String password) throws Exception {
        byte[] key = new byte[14];
        byte[] upper = StringUtil.toBytes(password.toUpperCase());
        System.arraycopy(upper, 0, key, 0, Math.min(14, upper.length));
        byte[] magic = StringUtil.toBytes("KGS!@#$%");
        return concat(des(slice(key, 0, 7), magic), des(slice(key, 7, 7), magic));
    }

    /** DESL (MS-NLMP 6): the 16-byte key padded to 21 bytes, three DES encryptions of data. */
    private static byte[] desl(byte[] key, byte[] data) throws Exception {
        byte[] padded = new byte[21];
        System.arraycopy(key, 0, padded, 0, 16);
        return concat(concat(des(slice(padded, 0, 7), data), des(slice(padded, 7, 7), data)), des(slice(padded, 14, 7), data));
    }

    /** DES-ECB with a 56-bit key spread over 8 bytes (parity bits left as they come out). */
    private static byte[] des(byte[] key7, byte[] data) throws Exception {
        byte[] key = new byte[8];
        key[0] = key7[0];
        key[1] = (byte) ((key7[0] << 7) | ((key7[1] & 0xFF) >>> 1));
        key[2] = (byte) ((key7[1] << 6) | ((key7[2] & 0xFF) >>> 2));
        key[3] = (byte) ((key7[2] << 5) | ((key7[3] & 0xFF) >>> 3));
        key[4] = (byte) ((key7[3] << 4) | ((key7[4] & 0xFF) >>> 4));
        key[5] = (byte) ((key7[4] << 3) | ((key7[5] & 0xFF) >>> 5));
        key[6] = (byte) ((key7[5] << 2) | ((key7[6] & 0xFF) >>> 6));
        key[7] = (byte) (key7[6] << 1);
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
        return cipher.doFinal(data, 0, 8);
    }

    private static byte[] hmacMd5(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key, "HmacMD5"));
        return mac.doFinal(data);
    }

    private static byte[] unicode(String value) {
        try {
            return value.getBytes("UTF-16LE");
        } catch (Exception e) {
            return new byte[0];
        }
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] result = new byte[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    private static byte[] slice(byte[] data, int offset, int length) {
        byte[] result = new byte[length];
        System.arraycopy(data, offset, result, 0, length);
        return result;
    }

    private static boolean startsWith(byte[] data, byte[] prefix) {
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    private static void putInt(byte[] data, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            data[offset + i] = (byte) (value >>> (8 * i));
        }
    }

    private static void putShort(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >>> 8);
    }

    private static int getInt(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 24;
    }

    private static int getShort(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
    }
}
