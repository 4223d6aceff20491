/*
 * Obtains a Kerberos security-context token for a service: it logs in through JAAS with one
 * Krb5LoginModule entry built from the given options, creates a GSS context for the normalized
 * SPN, and calls initSecContext inside Subject.doAs for the logged-in subject. The static
 * fetchKerberosToken runs the whole exchange, passing each output token to the provider's
 * initToken and disposing the context at the end. The instance path is split in two:
 * getKerberosToken makes only the first initSecContext call and keeps loginContext and gssContext
 * in fields, and handleServerResponse must follow to finish the context, compute the MIC and clear
 * them. Both login paths set the krb5 realm and KDC system properties for the call and restore
 * them in finally.
 */
package SelveVik;

import java.io.IOException;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

import sun.security.krb5.Config;

/**
 * A helper for TOKEN authentication method.
 */
abstract class KerberosTokenProvider {
    /**
     * Shared by all instances and set once by the static block; if either Oid constructor throws,
     * the GSSException is swallowed and that field, and any after it, stays null.
     */
    private static Oid spnegoOid = null;
    private static Oid kerberosOid = null;

    static {
        try {
            spnegoOid = new Oid("1.3.6.1.5.5.2");
            kerberosOid = new Oid("1.2.840.113554.1.2.2");
        } catch (GSSException e) {
            // ignored
        }
    }

    ;

    /**
     * Returns the SPNEGO OID.
     *
     * @return
     */
    public Oid getSpnegoOid() {
        // Passed to createName as the name type of the service name.
        return spnegoOid;
    }

    ;

    /**
     * Returns the Kerberos OID.
     *
     * @return
     */
    public Oid getKerberosOid() {
        // Passed to createContext as the mechanism of the GSS context.
        return kerberosOid;
    }

    ;

    /**
     * Exchanges a token produced by the security context.
     *
     * @param token The token produced by the context.
     * @return The token to feed back into the context, or null to stop the exchange.
     */
    public abstract byte[] initToken(byte[] token);

    /**
     * Returns the message to be signed, or {@code null} if there is no such message.
     *
     * @return
     */
    public byte[] getMessageToSign() {
        // The default returns null, so fetchKerberosToken computes no MIC unless a subclass
        // supplies a message.
        return null;
    }

    /**
     * Sets the MIC of the message to be signed.
     *
     * @param mic the MIC.
     */
    public void setMic(byte[] mic) {
    }

    ;

    /**
     * Sets the source name of the initiator of the context.
     *
     * @param name the name.
     */
    public void setSourceName(String name) {
    }

    /**
     * Logs a message.
     *
     * @param message
     */
    public abstract void log(String message);

    /**
     * Logs in and establishes the security context, exchanging tokens through the given provider.
     *
     * @param provider The provider that exchanges the tokens.
     */
    public static void fetchKerberosToken(KerberosTokenProvider provider, String user, String domain, String pwd, String spn, String login_options,
                                          String realm, String kdc, boolean autoDetectKdcAndRealm) {
        // Final so the anonymous callback handler can read them; both are assigned once inside the
        // try.
        final String userName;
        final String password;
        StringBuffer sb = null;
        sb = new StringBuffer();
        sb.append("Starting get Kerberos authentication token.").append("\r\n");
        sb.append("Parameters:").append("\r\n");
        sb.append("\tname=\"").append(user).append("\", domain=\"").append(domain).append("\"");
        // Only the password length goes into the log, for example password(len)="8", or "null"
        // when no password is given.
        sb.append(", password(len)=\"").append(pwd == null ? "null" : "" + pwd.length()).append("\"");
        sb.append(", spn=\"").append(spn).append("\", options=\"").append(login_options).append("\"");
        sb.append(", realm=\"").append(realm).append("\", kdc=\"").append(kdc).append("\"");
        sb.append(", autoSet=\"").append(autoDetectKdcAndRealm).append("\"");
        provider.log(sb.toString());

        // The previous values are saved so finally can restore them; setRealm and setKdc make sure
        // only the properties this call changed are restored or cleared.
        String oldRealm = System.getProperty("java.security.krb5.realm");
        boolean setRealm = false;
        String oldKdc = System.getProperty("java.security.krb5.kdc");
        boolean setKdc = false;

        try {
            userName = toUserPrincipal(user);
            provider.log("UserName: " + userName);
            password = pwd;
            final Map<String, String> map = new HashMap<String, String>();
            // Options become the login module's option map: "a=b;c=d" gives {a=b, c=d}; an entry
            // that splits into fewer than two parts, such as "c", is dropped, and parts after the
            // second are ignored.
            String[] options = StringUtil.split(login_options, ";", true, false);
            for (int i = 0; i < options.length; i++) {
                String[] nv = StringUtil.split(options[i], "=", true, false);
                if (nv.length >= 2) {
                    map.put(nv[0], nv[1]);
                }
            }
            // Config.getInstance only feeds the log here; realm and KDC are derived only when it
            // throws and autoDetectKdcAndRealm is true.
            try {
                Config config = Config.getInstance();
                provider.log("Realm(config): " + config.getDefaultRealm());
                provider.log("KDC(config): " + config.getKDCList(config.getDefaultRealm()));
            } catch (Throwable ex) {
                if (autoDetectKdcAndRealm) {
                    if (StringUtil.isEmpty(realm)) {
                        if (StringUtil.isEmpty(domain)) {
                            int pos = userName.lastIndexOf("@");
                            if (pos >= 0) {
                                realm = userName.substring(pos + 1);
                            }
                        } else {
                            realm = domain;
                        }
                    }
                    // An empty KDC comes from the SPN after its last '/', or after its last '@'
                    // when there is no '/': "HTTP/host.dev.com" gives "host.dev.com"; a null SPN
                    // throws here and ends in the outer catch.
                    if (StringUtil.isEmpty(kdc)) {
                        int slash = spn.lastIndexOf("/");
                        if (slash < 0) {
                            slash = spn.lastIndexOf("@");
                        }
                        if (slash >= 0) {
                            kdc = spn.substring(slash + 1);
                        }
                    }
                }
            }
            // Only non-empty values are set, so an empty realm or KDC leaves the system property
            // as it was.
            if (!StringUtil.isEmpty(realm)) {
                setRealm = true;
                System.setProperty("java.security.krb5.realm", realm);
                provider.log("Realm: " + realm);
            }
            if (!StringUtil.isEmpty(kdc)) {
                setKdc = true;
                System.setProperty("java.security.krb5.kdc", kdc);
                provider.log("KDC: " + kdc);
            }

            if (sb != null) {
                sb.append("Starting login.").append("\r\n");
            }

            final GSSContext gss;
            // The custom Configuration returns the same single REQUIRED Krb5LoginModule entry with
            // the parsed options for any name asked, so no external JAAS file is needed.
            LoginContext ctx =
                    new LoginContext(
                            SpnegoTokenGenerator.class.getName(),
                            null,
                            new CallbackHandler() {
                                @Override
                                public void handle(final Callback[] callback)
                                        throws IOException, UnsupportedCallbackException {
                                    // The user name is supplied only when non-empty, otherwise the
                                    // NameCallback is left unanswered; the password is supplied to
                                    // every PasswordCallback, and a null password makes
                                    // toCharArray throw.
                                    for (int index = 0; index < callback.length; index++) {
                                        if (callback[index] instanceof NameCallback
                                                && !StringUtil.isEmpty(userName)) {
                                            NameCallback ncb = (NameCallback) callback[index];
                                            ncb.setName(userName);
                                        } else if (callback[index] instanceof PasswordCallback) {
                                            PasswordCallback pcb = (PasswordCallback) callback[index];
                                            pcb.setPassword(password.toCharArray());
                                        }
                                    }
                                }
                            },
                            new Configuration() {
                                @Override
                                public AppConfigurationEntry[] getAppConfigurationEntry(String arg0) {
                                    AppConfigurationEntry config =
                                            new AppConfigurationEntry(
                                                    "com.sun.security.auth.module.Krb5LoginModule",
                                                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                                                    map);
                                    return new AppConfigurationEntry[]{config};
                                }

                                @Override
                                public void refresh() {
                                }
                            });
            // A login failure propagates to the outer catch and becomes a ProviderException.
            ctx.login();
            Subject subject = ctx.getSubject();

            provider.log("Finished login.");
            provider.log("Starting get security context.");

            // The text of the SPN (normalized).
            provider.log("SPN: " + normalizeSpn(spn));

            // The GSS context used to generate the token.
            final GSSManager mgr = GSSManager.getInstance();
            gss =
                    mgr.createContext(
                            mgr.createName(
                                    normalizeSpn(spn),
                                    GSSName.NT_HOSTBASED_SERVICE,
                                    provider.getSpnegoOid()),
                            provider.getKerberosOid(),
                            null,
                            org.ietf.jgss.GSSContext.DEFAULT_LIFETIME);
            // The finally disposes the context even when doAs throws, so the static path never
            // leaves it open.
            try {
                Subject.doAs(
                        subject,
                        new PrivilegedAction<byte[]>() {
                            // Runs as the logged-in subject so initSecContext can use its Kerberos
                            // credentials.
                            public byte[] acquireToken() {
                                // The token describing the security context.
                                try {
                                    // JGSS accepts these request flags only before context
                                    // initiation starts, so they must precede the first
                                    // initSecContext call.
                                    gss.requestMutualAuth(true);
                                    gss.requestConf(true);
                                    gss.requestInteg(true);
                                    gss.requestReplayDet(true);
                                    gss.requestSequenceDet(true);
                                    byte[] token = new byte[0];
                                    // Starts with an empty input token; each output goes to
                                    // provider.initToken, whose return is the next input. The loop
                                    // ends when the context is established or the provider returns
                                    // null, so a two-round exchange makes two initSecContext
                                    // calls.
                                    while (token != null && !gss.isEstablished()) {
                                        token = provider.initToken(gss.initSecContext(token, 0, token.length));
                                    }
                                    // The source name and the MIC are given to the provider only
                                    // for an established context; MessageProp(0, true) asks for
                                    // the default QOP with privacy.
                                    if (gss.isEstablished()) {
                                        // Let the provider know the source name.
                                        provider.setSourceName(gss.getSrcName().toString());
                                        token = provider.getMessageToSign();
                                        if (token != null) {
                                            provider.setMic(gss.getMIC(token, 0, token.length, new MessageProp(0, true)));
                                        }
                                    }
                                } catch (GSSException e) {
                                    // run cannot throw a checked exception, so the GSSException is
                                    // wrapped; it reaches the outer catch and becomes a
                                    // ProviderException.
                                    throw new RuntimeException(e);
                                }
                                // The return value is unused; results reach the caller only
                                // through the provider callbacks.
                                return null;
                            }

                            @Override
                            public byte[] run() {
                                return acquireToken();
                            }
                        });
            } finally {
                gss.dispose();
            }
            provider.log("Finished get security context.");
        } catch (Throwable ex) {
            // Every failure, including a RuntimeException from doAs, is logged and rethrown as one
            // ProviderException type.
            provider.log("ERROR: " + ex.getMessage());
            throw new ProviderException(ex, 0, "Cannot get Kerberos authentication token.");
        } finally {
            provider.log("Finished get Kerberos authentication token.");
            // Runs on success and failure alike, so the JVM-wide properties never stay changed
            // after this call.
            if (setRealm) {
                if (oldRealm != null) {
                    System.setProperty("java.security.krb5.realm", oldRealm);
                } else {
                    System.clearProperty("java.security.krb5.realm");
                }
            }
            if (setKdc) {
                if (oldKdc != null) {
                    System.setProperty("java.security.krb5.kdc", oldKdc);
                } else {
                    System.clearProperty("java.security.krb5.kdc");
                }
            }
        }

    }

    /**
     * The token.
     */
    private byte[] token = null;
    /**
     * The MIC of the message to be signed.
     */
    private byte[] mic = null;

    /**
     * Returns the token.
     *
     * @return the token, or {@code null} if not set yet.
     */
    public byte[] getToken() {
        // Holds the output of the first initSecContext call made by getKerberosToken; null until
        // that call succeeds.
        return token;
    }

    /**
     * Returns the MIC of the message to be signed.
     *
     * @return the MIC, or {@code null} if not set yet.
     */
    public byte[] getMic() {
        // Set only by handleServerResponse, and only when the context became established there.
        return mic;
    }

    /**
     * Shared between the two calls: getKerberosToken fills both, handleServerResponse uses and
     * then clears them, so it must be called once after each successful getKerberosToken, or
     * loginContext.getSubject throws.
     */
    private LoginContext loginContext = null;
    private GSSContext gssContext = null;

    /**
     * Gets the Kerberos token.
     *
     * @param user                  The user name.
     * @param domain                The domain name.
     * @param pwd                   The password.
     * @param spn                   The SPN.
     * @param login_options         The login options.
     * @param realm                 The realm.
     * @param kdc                   The KDC.
     * @param autoDetectKdcAndRealm If {@code true}, derives realm and KDC when they are empty and no Kerberos configuration is found.
     */
    public void getKerberosToken(String user, String domain, String pwd, String spn, String login_options,
                                 String realm, String kdc, boolean autoDetectKdcAndRealm) {
        // Same preparation, option parsing, realm and KDC handling as fetchKerberosToken, but logs
        // through this instance.
        final String userName;
        final String password;
        StringBuffer sb = null;
        sb = new StringBuffer();
        sb.append("Starting get Kerberos authentication token.").append("\r\n");
        sb.append("Parameters:").append("\r\n");
        sb.append("\tname=\"").append(user).append("\", domain=\"").append(domain).append("\"");
        sb.append(", password(len)=\"").append(pwd == null ? "null" : "" + pwd.length()).append("\"");
        sb.append(", spn=\"").append(spn).append("\", options=\"").append(login_options).append("\"");
        sb.append(", realm=\"").append(realm).append("\", kdc=\"").append(kdc).append("\"");
        sb.append(", autoSet=\"").append(autoDetectKdcAndRealm).append("\"");
        log(sb.toString());

        String oldRealm = System.getProperty("java.security.krb5.realm");
        boolean setRealm = false;
        String oldKdc = System.getProperty("java.security.krb5.kdc");
        boolean setKdc = false;

        try {
            userName = toUserPrincipal(user);
            log("UserName: " + userName);
            password = pwd;
            final Map<String, String> map = new HashMap<String, String>();
            String[] options = StringUtil.split(login_options, ";", true, false);
            for (int i = 0; i < options.length; i++) {
                String[] nv = StringUtil.split(options[i], "=", true, false);
                if (nv.length >= 2) {
                    map.put(nv[0], nv[1]);
                }
            }
            try {
                Config config = Config.getInstance();
                log("Realm(config): " + config.getDefaultRealm());
                log("KDC(config): " + config.getKDCList(config.getDefaultRealm()));
            } catch (Throwable ex) {
                if (autoDetectKdcAndRealm) {
                    if (StringUtil.isEmpty(realm)) {
                        if (StringUtil.isEmpty(domain)) {
                            int pos = userName.lastIndexOf("@");
                            if (pos >= 0) {
                                realm = userName.substring(pos + 1);
                            }
                        } else {
                            realm = domain;
                        }
                    }
                    if (StringUtil.isEmpty(kdc)) {
                        int slash = spn.lastIndexOf("/");
                        if (slash < 0) {
                            slash = spn.lastIndexOf("@");
                        }
                        if (slash >= 0) {
                            kdc = spn.substring(slash + 1);
                        }
                    }
                }
            }
            if (!StringUtil.isEmpty(realm)) {
                setRealm = true;
                System.setProperty("java.security.krb5.realm", realm);
                log("Realm: " + realm);
            }
            if (!StringUtil.isEmpty(kdc)) {
                setKdc = true;
                System.setProperty("java.security.krb5.kdc", kdc);
                log("KDC: " + kdc);
            }

            if (sb != null) {
                sb.append("Starting login.").append("\r\n");
            }

            // Kept in a field so handleServerResponse can run under the same logged-in subject.
            loginContext =
                    new LoginContext(
                            SpnegoTokenGenerator.class.getName(),
                            null,
                            new CallbackHandler() {
                                @Override
                                public void handle(final Callback[] callback)
                                        throws IOException, UnsupportedCallbackException {
                                    for (int index = 0; index < callback.length; index++) {
                                        if (callback[index] instanceof NameCallback
                                                && !StringUtil.isEmpty(userName)) {
                                            NameCallback ncb = (NameCallback) callback[index];
                                            ncb.setName(userName);
                                        } else if (callback[index] instanceof PasswordCallback) {
                                            PasswordCallback pcb = (PasswordCallback) callback[index];
                                            pcb.setPassword(password.toCharArray());
                                        }
                                    }
                                }
                            },
                            new Configuration() {
                                @Override
                                public AppConfigurationEntry[] getAppConfigurationEntry(String arg0) {
                                    AppConfigurationEntry config =
                                            new AppConfigurationEntry(
                                                    "com.sun.security.auth.module.Krb5LoginModule",
                                                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                                                    map);
                                    return new AppConfigurationEntry[]{config};
                                }

                                @Override
                                public void refresh() {
                                }
                            });
            loginContext.login();
            Subject subject = loginContext.getSubject();

            log("Finished login.");
            log("Starting get security context.");

            // The text of the SPN (normalized).
            log("SPN: " + normalizeSpn(spn));

            // The GSS context used to generate the token.
            final GSSManager mgr = GSSManager.getInstance();
            // Not disposed here: it stays open until handleServerResponse finishes it.
            gssContext =
                    mgr.createContext(
                            mgr.createName(
                                    normalizeSpn(spn),
                                    GSSName.NT_HOSTBASED_SERVICE,
                                    getSpnegoOid()),
                            getKerberosOid(),
                            null,
                            org.ietf.jgss.GSSContext.DEFAULT_LIFETIME);
            // The token describing the security context.
            Subject.doAs(
                    subject,
                    new PrivilegedAction<byte[]>() {
                        // Makes a single initSecContext call with an empty input; its output is
                        // the token a caller sends to the server, read back through getToken.
                        public byte[] performAction() {
                            try {
                                gssContext.requestMutualAuth(true);
                                gssContext.requestConf(true);
                                gssContext.requestInteg(true);
                                gssContext.requestReplayDet(true);
                                gssContext.requestSequenceDet(true);
                                // Only the first initSecContext call is made here; a GSS error
                                // is passed on to the caller.
                                token = new byte[0];
                                token = gssContext.initSecContext(token, 0, token.length);
                            } catch (GSSException e) {
                                throw new RuntimeException(e);
                            }
                            return null;
                        }

                        @Override
                        public byte[] run() {
                            return performAction();
                        }
                    });
            log("Finished get security context.");
        } catch (Throwable ex) {
            // Any failure leaves token as before or empty, and gssContext may stay set until
            // handleServerResponse clears it.
            log("ERROR: " + ex.getMessage());
            throw new ProviderException(ex, 0, "Cannot get Kerberos authentication token.");
        } finally {
            log("Finished get Kerberos authentication token.");
            if (setRealm) {
                if (oldRealm != null) {
                    System.setProperty("java.security.krb5.realm", oldRealm);
                } else {
                    System.clearProperty("java.security.krb5.realm");
                }
            }
            if (setKdc) {
                if (oldKdc != null) {
                    System.setProperty("java.security.krb5.kdc", oldKdc);
                } else {
                    System.clearProperty("java.security.krb5.kdc");
                }
            }
        }
    }

    /**
     * Passes the server's response token to the context and, once the context is established,
     * computes the MIC of the message. The context is disposed afterwards.
     *
     * @param serverToken The server token.
     * @param message     The message to be signed.
     */
    public void handleServerResponse(final byte[] serverToken, final byte[] message) {
        // Reuses the subject from the earlier login, so this works only after getKerberosToken
        // succeeded.
        Subject subject = loginContext.getSubject();
        try {
            Subject.doAs(
                    subject,
                    new PrivilegedAction<byte[]>() {
                        public byte[] performAction() {
                            try {
                                // The server token is fed in once; any output token of this step
                                // is discarded, and if the context is not yet established no MIC
                                // is made and mic keeps its earlier value.
                                gssContext.initSecContext(serverToken, 0, serverToken.length);
                                if (gssContext.isEstablished()) {
                                    mic = gssContext.getMIC(message, 0, message.length, new MessageProp(0, true));
                                }
                            } catch (GSSException e) {
                                // A GSSException is printed, not rethrown, so the caller sees the
                                // failure only as a mic that was not set.
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        public byte[] run() {
                            return performAction();
                        }
                    });
        } finally {
            // Dispose errors are ignored and both fields are cleared, so a second
            // handleServerResponse without a new getKerberosToken fails on the null loginContext.
            try {
                gssContext.dispose();
            } catch (GSSException ge) {
            }
            gssContext = null;
            loginContext = null;
        }
        log("Finished get security context.");
    }

    ;

    /**
     * To support both 'PRINCIPAL@REALM' and 'PRINCIPAL/REALM' formats.
     */
    private static String normalizeSpn(String spn) {
        // Only an SPN without '@' is changed, and every '/' is replaced: "HTTP/host" becomes
        // "HTTP@host", "a/b/c" becomes "a@b@c", and "HTTP/host@REALM" stays as it is.
        if (StringUtil.isEmpty(spn)) return spn;
        if (!spn.contains("@") && spn.contains("/")) return spn.replace('/', '@');
        return spn;
    }

    ;

    /**
     * To support both 'PRINCIPAL@DOMAIN.COM' and 'DOMAIN/PRINCIPAL' formats.
     */
    private static String toUserPrincipal(String user) {
        if (StringUtil.isEmpty(user)) return user;
        if (!user.contains("@") && user.contains("/")) {
            int slash = user.indexOf("/");
            String domain = user.substring(0, slash);
            user = user.substring(slash + 1);
            if (!domain.contains(".")) domain += ".COM";
            return user + "@" + domain;
        }
        return user;
    }

    ;

}
