/*
 * Manages OAuth tokens for a driver connection: it decides whether OAuth applies, judges the
 * current token's age, refreshes or requests tokens through scripts or a static evaluator, and
 * keeps them in a storage entry named "oauth", optionally encrypted. handleCall is the central
 * path. It loads stored settings into connection properties, classifies the token with
 * getTokenStatus, lets applyTokenStatus choose between refresh, prompt or nothing, and saves
 * results with writeStoredSettings. All storage work runs under the class-wide tokenLock, and the
 * multi-step updates are bracketed by writing and then removing the "oauth" entry, which the code
 * logs as lock acquire and release. The settings map pairs each key with a second property name,
 * and applyTokens copies values between those two names in the direction a SyncDirection gives.
 */
package SelveVik;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class OAuthAuthenticator implements Evaluator {
    /**
     * Source of every property read and write and of the storage; it is dereferenced without null
     * checks, so it has to be set before any method runs.
     */
    protected CacheConnectionBase connection;
    /**
     * Extra scheme names that isKnownAuthScheme accepts besides the built-in list; null means only
     * the built-in list.
     */
    private String[] customAuthSchemes;
    /**
     * Values 2, 3 and 4 make the client-credential check in handleCall require only a client id;
     * any other value requires both id and secret. Value 2 also turns off the JWT-certificate case
     * of grantTokenOnly.
     */
    private int oauthMode;
    /**
     * Storage read and write errors are rethrown only when both strictMode and failOnError are
     * true; otherwise they are only logged as warnings.
     */
    private boolean strictMode;
    private boolean failOnError;
    /**
     * Lazily built by getExecutor and then reused for every script run by this instance.
     */
    private ScriptLoader executor;

    private static final String[] knownAuthSchemes;
    private static final String[] serverAuthSchemes;
    private static final String[] grantTypes;

    protected boolean passwordMode;

    /**
     * Static, so it serializes token handling across every instance in this JVM, not just per
     * connection.
     */
    private static final Object tokenLock;
    /**
     * Used only as the object waitForTokenLease waits on in 50 ms steps.
     */
    private static final Object waitLock = new Object();

    // Pairs of stored-content prefix and cipher name.
    public static final String[] encryptionPrefixes;

    /**
     * When true, getTokenStatus reports NotFound even if a token is present; it is cleared only
     * when handleCall reaches the end of its locked block.
     */
    protected boolean tokenInvalidated;

    /**
     * Each key maps to a second property name; applyTokens, serializeSettings and loadTokenStore
     * iterate its keys, so it has to be set before they are called.
     */
    protected Hashtable<String, String> settings;

    /**
     * Reentrancy guard for isOAuthEnabled: a nested call made while a check is under way returns
     * false instead of running the check again.
     */
    protected boolean inProgress;

    /**
     * The constructor sets nothing; connection and settings are assigned elsewhere and must be in
     * place before any other call.
     */
    public OAuthAuthenticator() {
    }


    /**
     * onConnect runs handleCall, which checks isOAuthEnabled again, so the check here only avoids
     * entering that path when OAuth is off.
     */
    public void authenticate() throws Exception {
        if (this.isOAuthEnabled()) {
            this.onConnect();
        }

    }

    /**
     * Under tokenLock, blanks every connection property named by a settings key and then rewrites
     * the stored entry with allowEmpty set, so even an empty serialization is written. It does
     * nothing when there is no storage or no "oauth" entry.
     */
    public void loadTokenStore() throws Exception {
        synchronized(tokenLock) {
            StorageAccess storage = this.connection.getStorage();
            if (storage != null && storage.exists("oauth")) {
                int timeoutSeconds = this.connection.getTimeoutSeconds();
                // A connection timeout of 30 s gives 30000 ms; a timeout of 0 or below means
                // waiting up to Integer.MAX_VALUE ms.
                int timeoutMs = timeoutSeconds * 1000;
                if (timeoutMs <= 0) {
                    timeoutMs = 2147483647;
                }

                try {
                    long t1 = System.currentTimeMillis();
                    // This write is the step logged as acquiring the lock; the removeValue in
                    // finally releases it even when clearing or writing throws.
                    storage.writeInt("oauth", timeoutMs);
                    long t2 = System.currentTimeMillis();
                    this.connection.logMessage(4, Messages.AUTH_OAUTH, "acquireLock operation took {0} ms", t2 - t1);
                    Enumeration keys = this.settings.keys();

                    while(keys.hasMoreElements()) {
                        String key = (String)keys.nextElement();
                        this.connection.setConnectionProperty(key, (Object) "");
                    }

                    this.writeStoredSettings(storage, true);
                } finally {
                    long t1 = System.currentTimeMillis();
                    storage.removeValue("oauth");
                    long t2 = System.currentTimeMillis();
                    this.connection.logMessage(4, Messages.AUTH_OAUTH, "releaseLock operation took {0} ms", t2 - t1);
                }

            }
        }
    }

    /**
     * OAuth is enabled only when UseOAuth is "*" or "Always" and the initiate mode is not 0. With
     * "*", the GetOAuthAccessToken.rsb script must also resolve. Any exception from these checks
     * propagates after inProgress is reset in finally.
     */
    protected boolean isOAuthEnabled() throws Exception {
        if (this.inProgress) {
            return false;
        } else {
            boolean enabled;

            label74: {
                try {
                    this.inProgress = true;
                    String useOAuthPropValue = this.connection.getStringProperty(DriverProperty.UseOAuth);
                    if (!"*".equals(useOAuthPropValue) && !"Always".equals(useOAuthPropValue)) {
                        enabled = false;
                        break label74;
                    }

                    int initiate = this.getInitiateMode();
                    enabled = true;
                    if (initiate != 0) {
                        enabled = true;
                    } else {
                        enabled = false;
                    }

                    // This break keeps enabled as it stands: false when the initiate mode is 0,
                    // true when the value is "Always" or the script was found. Only the "*" case
                    // without the script falls through to false.
                    if (!enabled || "Always".equals(useOAuthPropValue) || this.getExecutor().resolveFile("GetOAuthAccessToken.rsb") != null) {
                        break label74;
                    }

                    enabled = false;
                } finally {
                    this.inProgress = false;
                }

                return enabled;
            }

            return enabled;
        }
    }

    /**
     * Reads and decrypts the stored entry, copies every parsed pair into the connection
     * properties, and returns the pairs, recording the cipher name in encMode[0]. It returns null
     * when there is no storage, no entry or no content. A read failure leaves fileContent null, so
     * that case also yields null unless strict failure rethrows the error.
     */
    private Hashtable<String, String> readStoredSettings(String[] encMode, StorageAccess storage) throws Exception {
        if (storage != null && storage.exists("oauth")) {
            String fileContent = null;

            try {
                long t1 = System.currentTimeMillis();
                fileContent = storage.readValue("oauth");
                long t2 = System.currentTimeMillis();
                this.connection.logMessage(4, Messages.AUTH_OAUTH, "readToken operation took {0} ms", t2 - t1);
            } catch (Exception ex) {
                this.connection.logMessage(2, Messages.AUTH_OAUTH, "Warning: An error was encountered when reading the OAuthSettings: [{0}]. Please try running the application as Administrator or setting 'OAuthSettingsLocation' to an accessible location on disk.", StringUtil.getMessage(ex));
                if (this.failOnError && this.strictMode) {
                    throw ErrorBuilder.createFromException(ErrorCategory.OAUTH, ex, "An error was encountered when reading the OAuthSettings: [{0}]. Please try running the application as Administrator or setting 'OAuthSettingsLocation' to an accessible location on disk.", new Object[]{StringUtil.getMessage(ex)});
                }
            }

            if (!StringUtil.isEmpty(fileContent)) {
                // The stored key is passed here; decryptAndParse throws when the content is
                // encrypted but cannot be decrypted with it.
                Hashtable<String, String> storedSettings = loadSettings(fileContent, this.getSetting("OAuthEncryptKey"), encMode);
                Enumeration keys = storedSettings.keys();

                while(keys.hasMoreElements()) {
                    String key = (String)keys.nextElement();
                    this.connection.setConnectionProperty(key, (Object) storedSettings.get(key));
                }

                return storedSettings;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Serializes the current settings and stores them, encrypted with AES256PKNEW when a key is
     * set or passwordMode is on. With passwordMode and no key, createCipher falls back to its
     * PASSWORD cipher.
     */
    private void writeStoredSettings(StorageAccess storage, boolean allowEmpty) throws Exception {
        if (storage != null) {
            String key = this.getSetting("OAuthEncryptKey");
            CryptoKey cipher = null;
            if (!this.passwordMode && StringUtil.isEmpty(key)) {
                cipher = null;
            } else {
                cipher = ReconnectingDelegate.createCipher("AES256PKNEW", key);
            }

            String fileContent = this.serializeSettings();
            if (cipher != null) {
                try {
                    // The stored form is "encrypted:<cipher name>:<cipher text>", which
                    // decryptAndParse later matches against encryptionPrefixes to choose the
                    // cipher again.
                    fileContent = "encrypted:" + cipher.getName() + ":" + cipher.encrypt(fileContent);
                } finally {
                    // The key material is cleared in finally, so it is cleared even when
                    // encryption throws.
                    cipher.clearSecret();
                }
            }

            try {
                // Empty content is skipped unless allowEmpty is set; handleCall passes false so a
                // token-less state never overwrites the entry, while loadTokenStore passes true.
                if (fileContent.length() > 0 || allowEmpty) {
                    long t1 = System.currentTimeMillis();
                    storage.writeValue("oauth", fileContent);
                    long t2 = System.currentTimeMillis();
                    this.connection.logMessage(4, Messages.AUTH_OAUTH, "writeToken operation took {0} ms", t2 - t1);
                }
            } catch (Exception ex) {
                this.connection.logMessage(2, Messages.AUTH_OAUTH, "Warning: An error was encountered when writing the OAuthSettings to disk: [{0}]. Please try running the application as Administrator or setting 'OAuthSettingsLocation' to an accessible location on disk.", StringUtil.getMessage(ex));
                if (this.failOnError && this.strictMode) {
                    throw ErrorBuilder.createFromException(ErrorCategory.OAUTH, ex, "An error was encountered when writing the OAuthSettings to disk: [{0}]. Please try running the application as Administrator or setting 'OAuthSettingsLocation' to an accessible location on disk.", new Object[]{StringUtil.getMessage(ex)});
                }
            }

        }
    }

    /**
     * Public entry to decryptAndParse, with "OAuthSettings" as the file name shown in error
     * messages.
     */
    public static Hashtable<String, String> loadSettings(String fileContent, String pwd, String[] encMode) throws Exception {
        return decryptAndParse(fileContent, pwd, encMode, "OAuthSettings");
    }

    /**
     * Chooses a cipher from the content's prefix, decrypts, then parses key=value lines into a new
     * table, and reports the cipher name through encMode[0]. Unprefixed plain text is parsed as is
     * and leaves encMode[0] untouched.
     */
    private static Hashtable<String, String> decryptAndParse(String fileContent, String pwd, String[] encMode, String fileName) throws Exception {
        CryptoKey cipher = null;

        // Every prefix ends in a colon, so "encrypted:AES256:" cannot match content that starts
        // "encrypted:AES256PK:"; the first match wins and the loop stops.
        for(int i = 0; i < encryptionPrefixes.length; i += 2) {
            if (fileContent.startsWith(encryptionPrefixes[i])) {
                encMode[0] = encryptionPrefixes[i + 1];
                if (encMode[0].equals("PASSWORD")) {
                    // The PASSWORD mode ignores the supplied key; createCipher with a null seed
                    // builds the PASSWORD cipher from built-in bytes.
                    cipher = ReconnectingDelegate.createCipher(encryptionPrefixes[i + 1], (String)null);
                } else {
                    cipher = ReconnectingDelegate.createCipher(encryptionPrefixes[i + 1], pwd);
                }
                break;
            }
        }

        if (cipher != null) {
            // Rejects content whose prefix names a keyed cipher when the cipher built reports the
            // name PASSWORD, which is the fallback createCipher takes when pwd is empty.
            if (encMode[0].equals("PASSWORD") || !cipher.getName().equals("PASSWORD")) {
                try {
                    // For "encrypted:AES256PK:xyz", this strips to "AES256PK:xyz"; the name before
                    // the colon matches the cipher, so only "xyz" is decrypted. The name
                    // comparison ignores case.
                    fileContent = fileContent.substring("encrypted:".length());
                    int index = fileContent.indexOf(":");
                    if (index > -1 && fileContent.substring(0, index).equalsIgnoreCase(cipher.getName())) {
                        fileContent = fileContent.substring(index + 1);
                    }

                    fileContent = cipher.decrypt(fileContent);
                    // Decryption with the wrong key can still return text, so output holding a
                    // character at or above 128 without a "_persist_" marker is rejected here.
                    if (!ReconnectingDelegate.isValidSettingsText(fileContent)) {
                        throw ErrorBuilder.create(ErrorCategory.OAUTH, "Can't decrypt the {0} file correctly, please specify the valid encryption key.", new Object[]{fileName});
                    }
                } finally {
                    cipher.clearSecret();
                }
            } else {
                throw ErrorBuilder.create(ErrorCategory.OAUTH, "Can't decrypt the {0} file correctly, please specify the valid encryption key.", new Object[]{fileName});
            }
        } else if (StringUtil.startsWith(fileContent, "encrypted:", true)) {
            throw ErrorBuilder.create(ErrorCategory.OAUTH, "Can't decrypt the {0} file correctly, please specify the valid encryption key.", new Object[]{fileName});
        }

        int offset = 0;
        Hashtable<String, String> settings = new Hashtable<>();
        int lineCount = 0;

        // Parse "key=value" lines separated by CR and/or LF.
        while(true) {
            // For "a=1\r\nb=2" the first line ends at the CR at index 3. The LF then gives an
            // empty line with no '=', which is skipped, and "b=2" runs to the end. A trailing
            // terminator ends the loop when offset reaches the length.
            int rOffset = fileContent.indexOf(13, offset);
            int nOffset = fileContent.indexOf(10, offset);
            int lineEnd;
            if (rOffset == -1) {
                lineEnd = nOffset;
            } else if (nOffset == -1) {
                lineEnd = rOffset;
            } else {
                lineEnd = Math.min(rOffset, nOffset);
            }

            if (lineEnd == -1) {
                if (offset >= fileContent.length()) {
                    return settings;
                }

                lineEnd = fileContent.length();
            }

            // The whole line is trimmed, but key and value are not trimmed separately. A line
            // without '=' is ignored, the value keeps any further '=' characters, and for a
            // repeated key the later line wins.
            String line = fileContent.substring(offset, lineEnd).trim();
            int sep = line.indexOf("=");
            if (sep != -1) {
                settings.put(line.substring(0, sep), line.substring(sep + 1));
            }

            offset = lineEnd + 1;
        }
    }

    /**
     * Empty or all-ASCII text counts as valid; text with any character at or above 128 is valid
     * only if it contains "_persist_".
     */
    public static boolean isValidSettingsText(String fileContent) {
        if (StringUtil.isEmpty(fileContent)) {
            return true;
        } else {
            boolean nonASCII = false;

            for(int index = 0; index < fileContent.length(); ++index) {
                if (fileContent.charAt(index) >= 128) {
                    nonASCII = true;
                    break;
                }
            }

            return nonASCII ? fileContent.indexOf("_persist_") > -1 : true;
        }
    }

    /**
     * Writes one key=value line per settings key whose current connection value is non-empty, each
     * ending in the system line separator or "\r\n" when that property is unavailable. Keys come
     * in Hashtable order, which is not fixed.
     */
    private String serializeSettings() {
        StringBuilder writer = new StringBuilder();
        String newLine = StringUtil.getSystemProperty("line.separator", "\r\n");
        Enumeration keys = this.settings.keys();

        while(keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            if (!StringUtil.isEmpty(this.getSetting(key))) {
                writer.append(key).append("=").append(this.getSetting(key)).append(newLine);
            }
        }

        return writer.toString();
    }

    public void onConnect() throws Exception {
        this.handleCall(ServiceCallType.CALL_TABLE_DATA);
    }

    /**
     * Runs the full token check for every call type except disconnect. It returns quietly when the
     * scheme is not an OAuth one, when another authentication is configured, or when the initiate
     * mode is 0. Otherwise it ensures a usable token and leaves it in the connection properties.
     */
    public void handleCall(ServiceCallType type) throws Exception {
        if (type != ServiceCallType.CALL_DISCONNECT && this.isOAuthEnabled()) {
            String authscheme = this.connection.getProperty("authscheme");
            if (StringUtil.isEmpty(authscheme)) {
                authscheme = "auto";
            }

            // An unknown scheme other than "auto" leaves OAuth to other code. With "auto", OAuth
            // is skipped when any XAuth property has a value, unless EnforceOAuth is true, in
            // which case user and password are blanked so they are not used alongside the token.
            if (!this.isKnownAuthScheme(authscheme)) {
                if (!StringUtil.equalsIgnoreCase(authscheme, "auto")) {
                    return;
                }

                boolean enforce = StringUtil.parseBooleanStrict(this.getSetting("EnforceOAuth"), false);
                if (!enforce && this.hasAnyXAuthValue()) {
                    return;
                }

                if (enforce) {
                    this.connection.setProperty("user", "");
                    this.connection.setProperty("password", "");
                }
            }

            synchronized(tokenLock) {
                StorageAccess storage = this.connection.getStorage();
                Evaluator evaluator = this.connection.getStaticDialect();
                String[] encMode = new String[1];
                // Loads the stored settings into the connection before the initiate mode and token
                // values are read, so those reads see the persisted state.
                Hashtable<String, String> storedSettings = this.readStoredSettings(encMode, storage);
                int initiate = this.getInitiateMode();
                if (initiate == 0) {
                    return;
                }

                String clientId = this.getSetting("oauthclientid");
                String clientSecret = this.getSetting("oauthclientsecret");
                // True for a password or client grant type in either setting, a server-side
                // scheme, ExternalAuth, or an "auto" scheme with a JWT certificate when oauthMode
                // is not 2. In that case tokens come from a grant rather than a client
                // registration, and a prompt may be automatic.
                boolean grantTokenOnly = StringUtil.containsLike(grantTypes, this.getSetting("oauthgranttype")) || StringUtil.containsLike(grantTypes, (String)this.connection.getConnectionProperty(DriverProperty.OAuthGrantType)) || usesOAuth(this.connection) || StringUtil.equalsIgnoreCase(authscheme, "ExternalAuth") || StringUtil.equalsIgnoreCase("auto", this.getSetting("authscheme")) && !StringUtil.isEmpty(this.getSetting("oauthjwtcert")) && this.oauthMode != 2;
                boolean embeddedMode = this.connection.hasConnectionFlag(DriverProperty.HasEmbeddedOAuthToken);
                boolean preferPersisted = StringUtil.parseBooleanStrict(this.getSetting("PreferPersistedTokens"), false);
                OAuthAuthenticator.AuthenticatorTokenSource authenticatorSource = new AuthenticatorTokenSource(this);
                // Client credentials are checked only without a static evaluator. An embedded
                // token or grantTokenOnly skips the check, and with XAuth properties under "auto"
                // the method returns instead of throwing.
                if (evaluator == null) {
                    if (this.oauthMode == 2 || this.oauthMode == 3 || this.oauthMode == 4) {
                        if (clientId.length() <= 0 && !embeddedMode && !grantTokenOnly) {
                            if (this.hasXAuthProperties() && StringUtil.equalsIgnoreCase(authscheme, "auto")) {
                                return;
                            }

                            throw ErrorBuilder.create(ErrorCategory.OAUTH, 196611, "'OAuthClientId' and 'OAuthClientSecret' are needed to initiate OAuth.", new Object[0]);
                        }
                    } else {
                        boolean isAWS = StringUtil.equalsIgnoreCase(authscheme, "awsdatazoneidc");
                        if ((clientId.length() <= 0 || clientSecret.length() <= 0) && !embeddedMode && !grantTokenOnly && !isAWS) {
                            if (this.hasXAuthProperties() && StringUtil.equalsIgnoreCase(authscheme, "auto")) {
                                return;
                            }

                            throw ErrorBuilder.create(ErrorCategory.OAUTH, 196611, "'OAuthClientId' and 'OAuthClientSecret' are needed to initiate OAuth.", new Object[0]);
                        }
                    }
                }

                // In REFRESH mode (initiate 2) with nothing stored, the tokens already in the
                // connection are copied into their persisted names so they can be checked and
                // saved.
                boolean refreshStorageTokens = (storedSettings == null || storedSettings.size() == 0) && initiate == 2;
                if (refreshStorageTokens) {
                    this.applyTokens(authenticatorSource, OAuthAuthenticator.SyncDirection.ActualToPersist);
                }

                OAuthAuthenticator.TokenStatus status = this.getTokenStatus();
                this.connection.logMessage(5, Messages.AUTH_OAUTH, "AuthToken is {0}, created at {1}, expired in {2} s.", status, this.getTimestamp(), this.getExpiresIn());
                // Work is needed when the token is not Valid, when the storage was just seeded, or
                // when the stored encryption mode differs from the one wanted; otherwise control
                // goes straight to the final copy into the connection.
                if (status != TokenStatus.Valid || refreshStorageTokens || this.needsRewrite(encMode)) {
                    // Without a stored entry there is nothing to lock or re-read, so the status is
                    // handled directly and the result copied into the connection before returning.
                    if (storage == null || !storage.exists("oauth")) {
                        if (preferPersisted) {
                            this.applyTokens(authenticatorSource, OAuthAuthenticator.SyncDirection.PersistToActual);
                        }

                        this.applyTokenStatus(status, grantTokenOnly, false, storage);
                        this.applyTokens(authenticatorSource, OAuthAuthenticator.SyncDirection.PersistToActual);
                        return;
                    } else {
                        int timeoutSeconds = this.connection.getTimeoutSeconds();
                        int timeoutMs = timeoutSeconds * 1000;
                        if (timeoutMs <= 0) {
                            timeoutMs = 2147483647;
                        }

                        // With a static evaluator the token is always refreshed, whatever its
                        // status, and written back under the lock. refreshOrRetry applies results
                        // to both names, so this branch returns without the final copy.
                        if (evaluator != null) {
                            try {
                                storage.writeInt("oauth", timeoutMs);
                                this.refreshOrRetry(initiate);
                                this.writeStoredSettings(storage, false);
                            } finally {
                                storage.removeValue("oauth");
                            }
                            return;
                        } else {
                            long t1 = System.currentTimeMillis();
                            storage.writeInt("oauth", timeoutMs);
                            long t2 = System.currentTimeMillis();
                            this.connection.logMessage(4, Messages.AUTH_OAUTH, "acquireLock operation took {0} ms", t2 - t1);
                            this.connection.logMessage(5, Messages.AUTH_OAUTH, "AuthToken is {0}, created at {1}, expired in {2} s.", status, this.getTimestamp(), this.getExpiresIn());

                            try {
                                // Re-read the stored tokens under the lock; another process may have updated them.
                                storedSettings = this.readStoredSettings(encMode, storage);
                                boolean writeRequired = (storedSettings == null || storedSettings.size() == 0) && initiate == 2;
                                if (writeRequired) {
                                    this.applyTokens(authenticatorSource, OAuthAuthenticator.SyncDirection.ActualToPersist);
                                }

                                // A Valid token that only needs its encryption mode changed is
                                // rewritten as is. Otherwise the status is recomputed from the
                                // freshly read values, because another process may have renewed
                                // the token while this one waited.
                                if (status == TokenStatus.Valid && this.needsRewrite(encMode)) {
                                    writeRequired = false;
                                    this.writeStoredSettings(storage, false);
                                } else {
                                    status = this.getTokenStatus();
                                    this.connection.logMessage(5, Messages.AUTH_OAUTH, "AuthToken created at {}, expired in {}", this.getTimestamp(), this.getExpiresIn());
                                    if (status != TokenStatus.Valid) {
                                        if (preferPersisted) {
                                            this.applyTokens(authenticatorSource, OAuthAuthenticator.SyncDirection.PersistToActual);
                                        }

                                        writeRequired = false;
                                        // shouldWait is true here, so an Expiring or Unknown token
                                        // first waits out the lease time, giving another holder
                                        // the chance to finish its renewal.
                                        this.applyTokenStatus(status, grantTokenOnly, true, storage);
                                    }
                                }

                                // Still true only when the storage was seeded in REFRESH mode and
                                // the re-read token was Valid; the seeded values then still have
                                // to be written.
                                if (writeRequired) {
                                    this.applyTokenStatus(status, grantTokenOnly, false, storage);
                                }
                            } finally {
                                t1 = System.currentTimeMillis();
                                storage.removeValue("oauth");
                                t2 = System.currentTimeMillis();
                                this.connection.logMessage(4, Messages.AUTH_OAUTH, "releaseLock operation took {0} ms", t2 - t1);
                            }
                        }
                    }
                }

                if (this.tokenInvalidated) {
                    this.tokenInvalidated = false;
                }

                // Copies the persisted values into the connection properties that requests use,
                // after any refresh or prompt above has updated them.
                this.applyTokens(authenticatorSource, OAuthAuthenticator.SyncDirection.PersistToActual);
            }
        }
    }

    /**
     * Blocks for OAuthTokenLeaseTime ms, 2000 by default, polling in 50 ms waits until the
     * deadline passes; a value of 0 or below skips the wait.
     */
    private void waitForTokenLease() throws Exception {
        int tokenLeaseTime = StringUtil.parseInt(this.getSetting("OAuthTokenLeaseTime"), 2000);
        if (tokenLeaseTime > 0) {
            long sleepUntil = System.currentTimeMillis() + (long)tokenLeaseTime;

            while(System.currentTimeMillis() - sleepUntil < 0L) {
                StringUtil.waitFor(waitLock, 50, true);
            }

        }
    }

    /**
     * Chooses the action for a token status. NotFound or Unknown with a refresh token refreshes
     * it. NotFound without one prompts if allowed. Expired or Expiring prompts in grant flows,
     * otherwise refreshes, otherwise prompts in GETANDREFRESH mode. Unknown without a refresh
     * token returns without writing.
     */
    private void applyTokenStatus(TokenStatus status, boolean grantFlow, boolean shouldWait, StorageAccess storage) throws Exception {
        int initiateMode = this.getInitiateMode();
        String refreshToken = this.getRefreshToken();
        // A missing token may be fetched in GETANDREFRESH mode (1), or in REFRESH mode (2) only
        // when a verifier from a finished web authorization is present.
        boolean allowActionForNoToken = initiateMode == 1 || initiateMode == 2 && !StringUtil.isEmpty(this.getSetting("OAuthVerifier"));
        if ((status == TokenStatus.NotFound || status == TokenStatus.Unknown) && refreshToken.length() > 0) {
            if (status == TokenStatus.Unknown && shouldWait) {
                this.waitForTokenLease();
            }

            this.refreshOrRetry(initiateMode);
        } else if (status == TokenStatus.NotFound && allowActionForNoToken) {
            this.promptForToken(grantFlow);
        } else if (status == TokenStatus.Expired || status == TokenStatus.Expiring) {
            // Only an Expiring token is worth waiting for, since another holder may still renew it
            // within the lease; an Expired one is handled at once.
            boolean isWaiting = shouldWait && status == TokenStatus.Expiring;
            if (grantFlow) {
                if (isWaiting) {
                    this.waitForTokenLease();
                }

                this.promptForToken(true);
            } else if (refreshToken.length() > 0) {
                if (isWaiting) {
                    this.waitForTokenLease();
                }

                this.refreshOrRetry(initiateMode);
            } else if (initiateMode == 1) {
                if (isWaiting) {
                    this.waitForTokenLease();
                }

                this.promptForToken(false);
            }
        } else if (status == TokenStatus.Unknown) {
            return;
        }

        // Writes back only when a persisted access or refresh token exists, so statuses that led
        // to no action still save tokens obtained earlier.
        if (!StringUtil.isEmpty(this.getSetting("_persist_oauthaccesstoken")) || !StringUtil.isEmpty(this.getSetting("_persist_oauthrefreshtoken"))) {
            this.writeStoredSettings(storage, false);
        }
    }

    /**
     * In GETANDREFRESH mode a failed refresh is logged and replaced by a request for a new token,
     * whose own failure propagates; in any other mode the refresh error is rethrown.
     */
    private void refreshOrRetry(int initiateMode) throws Exception {
        try {
            this.refreshToken();
        } catch (Exception ex) {
            if (initiateMode != 1) {
                throw ex;
            }

            this.connection.getLogger().logThrowable(1, Messages.AUTH_OAUTH, ex);
            this.connection.logMessage(1, Messages.AUTH_OAUTH, "Failed refreshing access token, attempting to get a new token.");
            this.promptForToken(false);
        }

    }

    private String getSettingsLocation() {
        return this.getSetting("OAuthSettingsLocation");
    }

    /**
     * Prefers the persisted value: with "_persist_oauthaccesstoken" empty and "oauthaccesstoken"
     * set, the latter is returned, and with both empty the result is "".
     */
    private String getPersistedOrDefault(String persistKey, String defaultKey) {
        String value = this.getSetting(persistKey);
        if (value.length() <= 0) {
            value = this.getSetting(defaultKey);
        }

        return value;
    }

    private String getAccessToken() {
        return this.getPersistedOrDefault("_persist_oauthaccesstoken", "oauthaccesstoken");
    }

    private String getExpiresIn() {
        return this.getPersistedOrDefault("_persist_oauthexpiresin", "oauthexpiresin");
    }

    private String getTimestamp() {
        return this.getPersistedOrDefault("_persist_oauthtokentimestamp", "oauthtokentimestamp");
    }

    private String getRefreshToken() {
        return this.getPersistedOrDefault("_persist_oauthrefreshtoken", "oauthrefreshtoken");
    }

    private String getRefreshContext() {
        return this.getPersistedOrDefault("_persist_oauthrefreshcontext", "oauthrefreshcontext");
    }

    protected int getInitiateMode() throws Exception {
        return parseInitiateMode(this.connection);
    }

    /**
     * Maps InitiateOAuth to 0 (off), 1 (get and refresh) or 2 (refresh only). A server-side scheme
     * forces 1 regardless of the setting, empty or OFF gives 0, and boolean-like words map to 1 or
     * 0. Any other value throws.
     */
    public static int parseInitiateMode(CacheConnectionBase connection) throws ErrorChainException {
        String initiateSetting = connection.getProperty("initiateoauth");
        if (usesOAuth(connection)) {
            return 1;
        } else if (!StringUtil.isEmpty(initiateSetting) && !initiateSetting.equalsIgnoreCase("OFF")) {
            if (initiateSetting.equalsIgnoreCase("GETANDREFRESH")) {
                return 1;
            }
            if (initiateSetting.equalsIgnoreCase("REFRESH")) {
                return 2;
            }
            if (!initiateSetting.equalsIgnoreCase("1") && !initiateSetting.equalsIgnoreCase("y") && !initiateSetting.equalsIgnoreCase("yes") && !initiateSetting.equalsIgnoreCase("true")) {
                if (!initiateSetting.equals("0") && !initiateSetting.equalsIgnoreCase("n") && !initiateSetting.equalsIgnoreCase("no") && !initiateSetting.equalsIgnoreCase("false")) {
                    throw ErrorBuilder.create(ErrorCategory.OAUTH, 196614, "Value '{0}' not valid for InitiateOAuth. Must be one of: OFF, REFRESH, GETANDREFRESH.", new Object[]{initiateSetting});
                }
                return 0;
            }
            return 1;
        } else {
            return 0;
        }
    }

    private String getVerifier() {
        return this.getSetting("oauthverifier");
    }

    /**
     * Never returns null: an unset property reads as "", which lets callers test length directly.
     */
    protected String getSetting(String key) {
        String value = this.connection.getProperty(key);
        return value == null ? "" : value;
    }

    private boolean hasXAuthProperties() {
        String authProperties = this.connection.getStringProperty(DriverProperty.XAuthProperties);
        return !StringUtil.isEmpty(authProperties);
    }

    /**
     * XAuthProperties is a comma-separated list of property names; the result is true as soon as
     * one of them has a non-blank value.
     */
    private boolean hasAnyXAuthValue() {
        String authProperties = this.connection.getStringProperty(DriverProperty.XAuthProperties);
        if (!StringUtil.isEmpty(authProperties)) {
            String[] tokens = StringUtil.split(authProperties, true, ',');

            for (String key : tokens) {
                String value = this.getSetting(key).trim();
                if (value.length() > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A prompt that is not automatic is refused when CheckPromptMode is on (default) and
     * PromptMode is "noprompt". An unset PromptMode counts as "prompt".
     */
    private void promptForToken(boolean isAutoPrompt) throws Exception {
        boolean checkPromptMode = this.connection.getBooleanProperty("CheckPromptMode", true);
        String promptMode = StringUtil.orDefault(this.connection.getProperty("PromptMode"), "prompt");
        if (checkPromptMode && promptMode.equalsIgnoreCase("noprompt") && !isAutoPrompt) {
            throw ErrorBuilder.create(ErrorCategory.OAUTH, "The driver requires a user prompt for OAuth authentication which is not allowed by this application. Please use the DSN manager to authenticate before using the driver in this application.");
        } else {
            this.runTokenAction(1);
        }
    }

    private void refreshToken() throws Exception {
        this.runTokenAction(0);
    }

    // mode 0 refreshes the access token, mode 1 requests a new one.
    private void runTokenAction(int mode) throws Exception {
        // The timestamp is taken before the request, so a token's age includes the time spent
        // obtaining it, which errs toward refreshing early. It is set for both modes, before any
        // failure.
        this.connection.setProperty("_persist_oauthtokentimestamp", "" + System.currentTimeMillis());
        Hashtable connectionInfo;
        Evaluator evaluator;
        switch (mode) {
            case 0:
                // A static evaluator receives the access token, refresh token, timestamp, refresh
                // context and settings location; otherwise this.evaluate runs the refresh script
                // with only the refresh token and context. Its null result for an empty script
                // leaves the properties unchanged.
                evaluator = this.connection.getStaticDialect();
                if (evaluator != null) {
                    connectionInfo = new Hashtable();
                    connectionInfo.put("oauthaccesstoken", this.getAccessToken());
                    connectionInfo.put("oauthrefreshtoken", this.getRefreshToken());
                    connectionInfo.put("oauthtokentimestamp", this.getTimestamp());
                    connectionInfo.put("oauthrefreshcontext", this.getRefreshContext());
                    connectionInfo.put("oauthsettingslocation", this.getSettingsLocation());
                    TokenSource tokenSource = evaluator.evaluate(connectionInfo);
                    this.applyTokens(tokenSource, OAuthAuthenticator.SyncDirection.ScriptToBoth);
                } else {
                    connectionInfo = new Hashtable();
                    connectionInfo.put("oauthrefreshtoken", this.getRefreshToken());
                    connectionInfo.put("oauthrefreshcontext", this.getRefreshContext());
                    TokenSource tokenSource = this.evaluate(connectionInfo);
                    if (tokenSource != null) {
                        this.applyTokens(tokenSource, OAuthAuthenticator.SyncDirection.ScriptToBoth);
                    }
                }
                break;
            case 1:
                connectionInfo = new Hashtable();
                // A verifier marks a completed web authorization (WEB); without one the script is
                // asked to run the application flow (APP).
                if (!StringUtil.isEmpty(this.getVerifier())) {
                    connectionInfo.put("authmode", "WEB");
                    connectionInfo.put("Verifier", this.getVerifier());
                } else {
                    connectionInfo.put("authmode", "APP");
                }

                if (!StringUtil.isEmpty(this.getSetting("authtoken"))) {
                    connectionInfo.put("AuthToken", this.getSetting("authtoken"));
                }

                if (!StringUtil.isEmpty(this.getSetting("authkey"))) {
                    connectionInfo.put("AuthKey", this.getSetting("authkey"));
                }

                TelemetrySpan span = ThreadFactoryHolder.INSTANCE.createExecutor(Defaults.name + ".oauth.getaccesstoken");
                Throwable primaryError = null;

                try {
                    span.start();
                    List<ResultRow> result = this.executeScript(0, "GetOAuthAccessToken.rsb", connectionInfo, 0, ServiceCallType.CALL_TABLE_DATA);
                    // Only the first result row is used; an empty result applies nothing and
                    // raises no error.
                    if (result.size() > 0) {
                        this.applyTokens(new RowTokenSource(result.get(0)), OAuthAuthenticator.SyncDirection.ScriptToBoth);
                    }
                } catch (Throwable ex) {
                    primaryError = ex;
                    throw ex;
                } finally {
                    // When the script has already failed, a failure to close the span is attached
                    // as suppressed so the original error is the one thrown; otherwise a close
                    // failure propagates.
                    if (span != null) {
                        if (primaryError != null) {
                            try {
                                span.close();
                            } catch (Throwable closeError) {
                                primaryError.addSuppressed(closeError);
                            }
                        } else {
                            span.close();
                        }
                    }

                }
        }

    }

    @Override
    public TokenSource evaluate(Map properties) throws Exception {
        Hashtable<String, String> connectionInfo = (Hashtable)properties;
        properties.remove("oauthrefreshcontext");
        TelemetrySpan span = ThreadFactoryHolder.INSTANCE.createExecutor(Defaults.name + ".oauth.refreshaccesstoken");
        Throwable primaryError = null;

        try {
            span.start();
            List<ResultRow> result = this.executeScript(0, "RefreshOAuthAccessToken.rsb", connectionInfo, 0, ServiceCallType.CALL_TABLE_DATA);
            // An empty script result returns null, and the caller then applies no tokens.
            if (result.size() == 0) {
                return null;
            }

            return new RowTokenSource(result.get(0));
        } catch (Throwable ex) {
            primaryError = ex;
            throw ex;
        } finally {
            if (span != null) {
                if (primaryError != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }

        }
    }

    /**
     * PersistToActual reads each key from the source and writes its value under the paired name.
     * ActualToPersist reads the paired name and writes under the key. ScriptToBoth also writes the
     * paired name, reading "expiresin" for "oauthexpiresin". Empty values are skipped, so existing
     * properties are never blanked here.
     */
    private void applyTokens(TokenSource source, SyncDirection syncDirection) throws CodedException2 {
        Enumeration keys = this.settings.keys();

        while(keys.hasMoreElements()) {
            String connectionKey = (String)keys.nextElement();
            String tokenKey = this.settings.get(connectionKey);
            String docKey;
            if (syncDirection == OAuthAuthenticator.SyncDirection.PersistToActual) {
                docKey = connectionKey;
                connectionKey = tokenKey;
            } else {
                docKey = tokenKey;
                if (syncDirection == OAuthAuthenticator.SyncDirection.ScriptToBoth && tokenKey.equalsIgnoreCase("oauthexpiresin")) {
                    docKey = "expiresin";
                }
            }

            String value = source.getValue(docKey);
            if (!StringUtil.isEmpty(value)) {
                this.connection.setConnectionProperty(connectionKey, (Object) value);
                if (syncDirection == OAuthAuthenticator.SyncDirection.ScriptToBoth) {
                    this.connection.setConnectionProperty(tokenKey, (Object) value);
                }
            }
        }

    }

    private OAuthAuthenticator.TokenStatus getTokenStatus() {
        if (this.getAccessToken().length() <= 0) {
            return TokenStatus.NotFound;
        } else {
            // An invalidated token counts as missing, which drives a new fetch or refresh even
            // when its timestamps still look fresh.
            return this.tokenInvalidated ? TokenStatus.NotFound : computeTokenStatus(this.getExpiresIn(), this.getTimestamp());
        }
    }

    /**
     * Returns Unknown when either value is empty and Valid when expiresIn is -1. Otherwise the
     * token is Expiring once 90% of its life or all but 10 s of it has passed, and Expired 2 s
     * after its end. Non-numeric values throw NumberFormatException.
     */
    public static OAuthAuthenticator.TokenStatus computeTokenStatus(String expiresInStr, String timeStampStr) {
        if (expiresInStr.length() > 0 && timeStampStr.length() > 0) {
            long expiresInSecs = Long.parseLong(expiresInStr);
            if (expiresInSecs == -1L) {
                return TokenStatus.Valid;
            } else {
                long created = Long.parseLong(timeStampStr);
                long now = System.currentTimeMillis();
                long elapsed = now - created;
                long expiresIn = expiresInSecs * 1000L;
                double thresh = 0.9;
                String percentString = Settings.instance.getString(DriverProperty.OAuthRefreshPercent, null);
                if (!StringUtil.isEmpty(percentString)) {
                    try {
                        thresh = StringUtil.parseDouble(percentString, thresh);
                    } catch (Exception ignored) {
                    }
                }

                int minExpires = 10000;
                String minString = Settings.instance.getString(DriverProperty.OAuthRefreshMinExpiresIn, null);
                if (!StringUtil.isEmpty(minString)) {
                    try {
                        minExpires = StringUtil.parseInt(minString, minExpires);
                    } catch (Exception ignored) {
                    }
                }

                // For expiresIn 3600 s (3,600,000 ms) the threshold is 3,240,000 ms. At 3,300,000
                // ms elapsed the token is Expiring, and at 3,700,000 ms it is Expired. For 60 s,
                // 55,000 ms elapsed leaves 5,000 ms under the 10,000 ms minimum, so it is
                // Expiring.
                if (elapsed > expiresIn * thresh || expiresIn - elapsed < (long)minExpires) {
                    if (elapsed < expiresIn + 2000L) {
                        return TokenStatus.Expiring;
                    }

                    return TokenStatus.Expired;
                }

                return TokenStatus.Valid;
            }
        } else {
            return TokenStatus.Unknown;
        }
    }

    /**
     * Runs a named script through the executor, opens it via RetryingStatement on this connection,
     * and throws the first recorded error if there is one, instead of returning partial rows.
     */
    protected List<ResultRow> executeScript(int queueSize, Object tableName, Hashtable params, int timeout, ServiceCallType execMode) throws Exception {
        PendingCommandQueue queue = new PendingCommandQueue();
        CallContext info = new CallContext(null, null, null, queueSize, tableName, timeout, execMode, params);
        ScriptLoader executor = this.getExecutor();
        ScriptContext data = executor.execute(info, queue);
        ResultIterator command = new ResultIterator(executor, data, tableName, params, null);
        RetryingStatement retryingStatement = new RetryingStatement(this.connection, command);
        retryingStatement.open();
        List<CodedException2> errors = retryingStatement.getRecordedErrors();
        if (errors.size() > 0) {
            throw errors.get(0);
        } else {
            return command.readRecords();
        }
    }

    /**
     * Forces the next handleCall to treat the token as NotFound until that call completes its
     * status handling.
     */
    protected void invalidateToken() {
        this.tokenInvalidated = true;
    }

    /**
     * The loader is created once per instance and reused. It is given this object as its data
     * accessor only when this object is a ProviderConnection (as ReconnectingDelegate is).
     */
    private ScriptLoader getExecutor() {
        if (this.executor == null) {
            ProviderConnection securityProvider = null;
            if (this instanceof ProviderConnection) {
                securityProvider = (ProviderConnection)this;
            }

            this.executor = new ScriptLoader(this.connection, securityProvider);
        }

        return this.executor;
    }

    /**
     * True when the scheme is a server-side scheme, the grant type is password or client, or, for
     * a CacheConnectionBase, the scheme appears in the CustomizedServerOAuth list. Matching uses
     * StringUtil.containsLike.
     */
    public static boolean usesOAuth(ConnectionView provider) {
        String scheme = provider.getProperty("authscheme");
        String grantType = (String)provider.getConnectionProperty(DriverProperty.OAuthGrantType);
        boolean value = StringUtil.containsLike(serverAuthSchemes, scheme) || StringUtil.containsLike(grantTypes, grantType);
        if (value) {
            return true;
        } else {
            String[] customSchemes = null;
            if (provider instanceof CacheConnectionBase) {
                customSchemes = ((CacheConnectionBase)provider).getStringArrayProperty(DriverProperty.CustomizedServerOAuth, (String[])null);
            }

            if (customSchemes == null) {
                return false;
            } else {
                return StringUtil.containsLike(customSchemes, scheme);
            }
        }
    }

    public static CryptoKey createCipher(String algorithm, String seed) throws Exception {
        // An empty or null seed gives the PASSWORD cipher built from CryptoKey.prefixBytes;
        // otherwise the named algorithm is keyed with the seed.
        return !StringUtil.isEmpty(seed) ? CryptoKey.create(algorithm, seed) : CryptoKey.create("PASSWORD", StringUtil.bytesToUtf8String(CryptoKey.prefixBytes));
    }

    /**
     * With a key set, anything other than AES256PKNEW or AES256PK is rewritten. Without a key, the
     * stored mode must match the wanted one: PASSWORD in passwordMode, and no mode otherwise.
     */
    private boolean needsRewrite(String[] encMode) {
        boolean hasPassword = !StringUtil.isEmpty(this.getSetting("OAuthEncryptKey"));
        String currentMode = null;
        if (hasPassword) {
            return !StringUtil.equalsIgnoreCase(encMode[0], "AES256PKNEW") && !StringUtil.equalsIgnoreCase(encMode[0], "AES256PK");
        } else {
            if (this.passwordMode) {
                currentMode = "PASSWORD";
            }

            return !StringUtil.equalsIgnoreCase(currentMode, encMode[0]);
        }
    }

    private boolean isKnownAuthScheme(String scheme) {
        if (StringUtil.containsLike(knownAuthSchemes, scheme)) {
            return true;
        } else if (this.customAuthSchemes == null) {
            return false;
        } else {
            return StringUtil.containsLike(this.customAuthSchemes, scheme);
        }
    }

    static {
        // knownAuthSchemes gates handleCall; serverAuthSchemes make usesOAuth true and force
        // initiate mode 1; grantTypes are the grant types treated as token-only flows.
        knownAuthSchemes = new String[]{"azuread", "azureadpkce", "awsazuread", "azuremsi", "azurepassword", "oauth", "oauth2", "oauthclient", "oauthimplicit", "oauthjwt", "oauthpassword", "oauthpkce", "oauthsaml1", "oauthsaml2", "externalauth", "pkce", "gcpinstanceaccount", "azureserviceprincipal", "azureserviceprincipalcert", "AzureADOpenID", "sharepointoauth", "genericoauth", "genericoauthclient", "gcpserviceaccount", "sapbtp", "keycloak", "aksworkloadi", "awsdatazoneidc", "pingoneoidc", "pingfederateclient"};
        serverAuthSchemes = new String[]{"azuremsi", "azurepassword", "azureserviceprincipal", "azureserviceprincipalcert", "gcpinstanceaccount", "oauthclient", "oauthjwt", "oauthpassword", "oauthsaml1", "oauthsaml2", "gcpserviceaccount", "aksworkloadi", "pingfederateclient"};
        grantTypes = new String[]{"password", "client"};
        tokenLock = new Object();
        // Because each prefix ends with a colon, none is a prefix of another, so the scan order in
        // decryptAndParse cannot pick the wrong cipher.
        encryptionPrefixes = new String[]{"encrypted:AES256:", "AES256", "encrypted:AES256PK:", "AES256PK", "encrypted:AES256PKNEW:", "AES256PKNEW", "encrypted:PASSWORD:", "PASSWORD"};
    }

    /**
     * Exposes the first row of a script result, read by column name, to applyTokens.
     */
    public static class RowTokenSource implements TokenSource {
        private ResultRow row;

        public RowTokenSource(ResultRow row) {
            this.row = row;
        }

        @Override
        public String getValue(String key) throws CodedException2 {
            return this.row.getValue(key);
        }
    }

    /**
     * Reads values from a map, casting each to String; a missing key yields null, which
     * applyTokens skips.
     */
    public static class MapTokenSource implements TokenSource {
        private Map map;

        public MapTokenSource(Map map) {
            this.map = map;
        }

        @Override
        public String getValue(String key) throws CodedException2 {
            return (String)this.map.get(key);
        }
    }

    /**
     * Reads through the owner's getSetting, so missing properties come back as "" and are skipped
     * by applyTokens.
     */
    public static class AuthenticatorTokenSource implements TokenSource {
        private OAuthAuthenticator owner;

        public AuthenticatorTokenSource(OAuthAuthenticator owner) {
            this.owner = owner;
        }

        @Override
        public String getValue(String key) throws CodedException2 {
            return this.owner.getSetting(key);
        }
    }

    public interface TokenSource {
        String getValue(String key) throws CodedException2;
    }

    /**
     * Valid needs no action. Expiring is inside the refresh margin but not yet 2 s past its end,
     * Expired is beyond that, Unknown lacks an expiry or timestamp, and NotFound has no usable
     * access token.
     */
    public static enum TokenStatus {
        Valid,
        Expired,
        Expiring,
        Unknown,
        NotFound;
    }

    /**
     * PersistToActual moves persisted values to the names requests use, ActualToPersist does the
     * reverse, and ScriptToBoth writes a script's result under both names.
     */
    static enum SyncDirection {
        PersistToActual,
        ActualToPersist,
        ScriptToBoth;
    }
}
