package SelveVik;

import java.util.Hashtable;

class CloudCredentialsProvider implements ExtendedResultSource, StorageAccess {
    /**
     * Splits a cloud URI into bucket and object path; the scheme prefix is matched ignoring case,
     * while bucket and path keep the URI's own case.
     */
    static class CloudUriParser {
        public static final String[]gsPrefixes = new String[] {"gs://"};


        private final String original;

        private CloudUriParser(String original, String bucket, String objectPath) {
            this.original = original;
            this.bucket = bucket;
            this.objectPath = objectPath;
        }

        private final String objectPath;
        public final String bucket;

        /**
         * Returns the full URI given at parse time whatever pkey is, so the shared cache is keyed
         * by the whole URI.
         */
        public String getOriginal(String pkey) {
            return original;
        }

        public String getObjectPath(String pkey) {
            String oPath = null;
            String objectName = null;
            if (objectPath == null || objectPath.length() == 0) {
                objectName = "OAuthSettings.txt";
            } else {
                // Splitting at the last slash and rejoining gives "dir/sub/file.txt" back
                // unchanged (oPath "dir/sub", name "file.txt"); a leading slash gives an empty
                // oPath, so "/x" comes back as "x".
                int pathIndex = objectPath.lastIndexOf('/');
                if (pathIndex == -1) {
                    objectName = objectPath;
                } else {
                    oPath = objectPath.substring(0, pathIndex);
                    objectName = objectPath.substring(pathIndex + 1);
                }
            }
            if (oPath != null && oPath.length() > 0) {
                return oPath + "/" + objectName;
            } else {
                return objectName;
            }
        }

        public static boolean hasS3Prefix(String aValue) {
            if (aValue == null) {
                return false;
            }
            return matchesPrefix(aValue, s3Prefixes);
        }

        public static boolean hasGsPrefix(String aValue) {
            if (aValue == null) {
                return false;
            }
            return matchesPrefix(aValue, gsPrefixes);
        }

        private static boolean matchesPrefix(String aValue, String[] aPrefixes) {
            // The prefix must be followed by a bucket string.  I.e. you can't
            // have a bucket equal to the empty string.
            for (int i = 0; i < aPrefixes.length; i++) {
                String prefix = StringUtil.toUpperCase(aPrefixes[i]);
                String pvalue = StringUtil.toUpperCase(aValue);

                if (pvalue.startsWith(prefix) && pvalue.length() > prefix.length())
                    return true;
            }
            return false;
        }

        public static final String[] s3Prefixes = new String[] {"s3://"};

        public static CloudUriParser parse(String aUri, String[] prefix) {
            String bucket = null;
            String tUri = StringUtil.toUpperCase(aUri);
            int pIndex = -1;
            for (int i = 0; i < prefix.length; i++) {
                String pUri = StringUtil.toUpperCase(prefix[i]);
                // indexOf, not startsWith: the prefix may occur anywhere in the URI, and the first
                // listed prefix that occurs wins.
                if ((pIndex = tUri.indexOf(pUri)) == -1) {
                    continue;
                }
                // The match index plus the prefix length points just past the prefix; the
                // remainder is then cut from the original aUri, so the bucket keeps its case.
                pIndex += prefix[i].length();
                break;
            }
            // No known prefix in the URI
            if (pIndex == -1)
                return null;
            tUri = aUri.substring(pIndex);
            int endBucket = tUri.indexOf('/');
            // No slash after the bucket gives an empty object path, which getObjectPath turns into
            // OAuthSettings.txt.
            if (endBucket == -1) {
                bucket = tUri;
                return new CloudUriParser(aUri, bucket, "");
            } else {
                bucket = tUri.substring(0, endBucket);
            }
            return new CloudUriParser(aUri, bucket, tUri.substring(endBucket + 1));
        }
    }

    /**
     * Used by onCertificate; the constructor replaces this no-op default with a trust manager
     * built from the connection settings.
     */
    protected CertificateTrustVerifier fallback = NoOpTrustVerifier.INSTANCE;

    /**
     * Set by readValue or writeValue only after initClient returns; if initClient throws, it stays
     * false and the next call builds the client again.
     */
    protected boolean initialized = false;

    /**
     * Null when the URI contains none of the given prefixes.
     */
    private final CloudUriParser uriParts;

    protected ExtendedHandler2 client;
    protected ConnectionView config;
    private ConnectionLogger logger;
    private String logFile;

    protected CloudCredentialsProvider(ConnectionView params, String aUri, String[]prefix) {
        this.config = params;
        uriParts = CloudUriParser.parse(aUri, prefix);
        fallback = SslConfigHelper.createPlatformTrustManager(params);
    }

    /**
     * Builds the storage client with this object as its event listener and copies onto it each
     * connection setting that is present and non-empty. configureAuth runs before the region
     * lookup, so the lookup uses the client as configured up to that point.
     */
    private void initClient() throws Exception {
        logger = config.getConnectionLogger();
        client = new ExtendedHandler2(this);
        client.setBucket(uriParts.bucket);
        client.setOverwrite(true);
        client.config("DetectThreadInterrupt=true");
        String firewallServer = config.resolveName("FirewallServer");
        if (firewallServer != null && firewallServer.length() > 0) {
            client.setFirewallHost(firewallServer);
        }
        String firewallType = config.resolveName("FirewallType");
        if (firewallType != null && firewallType.length() > 0) {
            // The value NONE leaves the client's firewall type unset; any other non-empty value is
            // passed on.
            if (!firewallType.equals("NONE")) {
                client.setFirewallType(firewallType);
            }
        }
        String firewallUser = config.resolveName("FirewallUser");
        if (firewallUser != null && firewallUser.length() > 0) {
            client.setFirewallUser(firewallUser);
        }
        String firewallPassword = config.resolveName("FirewallPassword");
        if (firewallPassword != null && firewallPassword.length() > 0) {
            client.setFirewallPassword(firewallPassword);
        }
        String firewallPort = config.resolveName("FirewallPort");
        if (firewallPort != null && firewallPort.length() > 0) {
            // A parse failure (CodedException2) is logged when a logger exists and otherwise
            // ignored, so a bad number never stops initialization; ProxyAutoDetect, ProxyPort and
            // Timeout are handled the same way.
            try {
                client.setFirewallPort(StringUtil.parseInt(firewallPort, 0));
            } catch (CodedException2 e) {
                if (logger != null)
                    logger.logThrowable(0, LogCategory.CLOUD_STORAGE, e);
            }
        }
        String proxyAutoDetect = config.resolveName("ProxyAutoDetect");
        if (proxyAutoDetect != null && proxyAutoDetect.length() > 0) {
            try {
                client.setProxyAutoDetect(StringUtil.parseBooleanStrict(proxyAutoDetect, false));
            } catch (CodedException2 e) {
                if (logger != null)
                    logger.logThrowable(0, LogCategory.CLOUD_STORAGE, e);
            }
        }
        String proxyAuthScheme = config.resolveName("ProxyAuthScheme");
        if (proxyAuthScheme != null && proxyAuthScheme.length() > 0) {
            client.setProxyAuthScheme(proxyAuthScheme);
        }
        String proxySslType = config.resolveName("ProxySSLType");
        if (proxySslType != null && proxySslType.length() > 0) {
            // AUTO is passed to the client as AUTOMATIC; any other value goes through unchanged.
            if (proxySslType.equals("AUTO")) {
                client.setProxySSL("AUTOMATIC");
            } else {
                client.setProxySSL(proxySslType);
            }
        }
        String proxyServer = config.resolveName("ProxyServer");
        if (proxyServer != null && proxyServer.length() > 0) {
            client.setProxyServer(proxyServer);
        }
        String proxyUser = config.resolveName("ProxyUser");
        if (proxyUser != null && proxyUser.length() > 0) {
            client.setProxyUser(proxyUser);
        }
        String proxyPassword = config.resolveName("ProxyPassword");
        if (proxyPassword != null && proxyPassword.length() > 0) {
            client.setProxyPassword(proxyPassword);
        }
        String proxyPort = config.resolveName("ProxyPort");
        if (proxyPort != null && proxyPort.length() > 0) {
            try {
                client.setProxyPort(StringUtil.parseInt(proxyPort, 0));
            } catch (CodedException2 e) {
                if (logger != null)
                    logger.logThrowable(0, LogCategory.CLOUD_STORAGE, e);
            }
        }

        String timeout = config.resolveName("Timeout");
        if (timeout != null && timeout.length() > 0) {
            try {
                // Timeout is read in seconds and passed in milliseconds: "30" becomes 30000.
                client.setTimeout(StringUtil.parseInt(timeout, 0) * 1000);
            } catch (CodedException2 e) {
                if (logger != null)
                    logger.logThrowable(0, LogCategory.CLOUD_STORAGE, e);
            }
        }
        logFile = config.resolveName("Logfile");

        configureAuth();
        String tempRegion;
        // The first lookup catches any Exception before retrying; the retry catches only
        // ErrorCodeException, so any other failure there leaves initClient.
        try {
            tempRegion = client.getRegion();
        } catch (Exception notInAwsEc2Host) {
            CloseableScope.markInterrupted(notInAwsEc2Host);
            // Retry the region lookup with IMDS version 1
            client.config("IMDSVersion=1");
            try {
                tempRegion = client.getRegion();
            } catch (ErrorCodeException alsoNotV1) {
                // The region stays unknown
                CloseableScope.markInterrupted(alsoNotV1);
                tempRegion = null;
            }
        }

        // A configured AWSRegion overrides the detected one; without it, the detected value is
        // used even when it is null.
        String region = config.resolveName("AWSRegion");
        if (region == null || region.length() == 0) {
            client.setRegion(tempRegion);
        } else {
            client.setRegion(region);
        }
        client.config("SSLIncludeCertChain=true");
        String mangedSSl = client.config("UseManagedSecurityAPI");
        // Unless the client reports UseManagedSecurityAPI as strictly true, it is switched to SSL
        // provider 1.
        if (!StringUtil.parseBooleanStrict(mangedSSl, false)) {
            client.setSslProvider(1);
        }
    }

    /**
     * Chooses the credential source. Inside AWS Lambda (AWS_EXECUTION_ENV mentions AWS_Lambda),
     * role credentials are turned off and the key, secret and session token are read from the
     * environment; everywhere else the client uses EC2 role credentials. It is protected, so a
     * subclass can replace the provider and credentials.
     */
    protected void configureAuth() throws Exception {
        client.setProvider("AMAZON_S3");
        String execEnv = ConnectionStringParser.readEnvironment("AWS_EXECUTION_ENV", null, logger);
        if (!StringUtil.isEmpty(execEnv) && StringUtil.contains(execEnv, "AWS_Lambda", true)) {
            client.config("UseEC2RoleCreds=false");
            String awsAccessKey = ConnectionStringParser.readEnvironment("AWS_ACCESS_KEY_ID", null, logger);
            String awsSecretAccess = ConnectionStringParser.readEnvironment("AWS_SECRET_ACCESS_KEY", null, logger);
            String awsSessionToken = ConnectionStringParser.readEnvironment("AWS_SESSION_TOKEN", null, logger);
            client.setAccessKey(awsAccessKey);
            client.setSecretKey(awsSecretAccess);
            // The token is concatenated into a config string, so a missing variable yields
            // "SessionToken=null".
            client.config("SessionToken=" + awsSessionToken);
        } else {
            client.config("UseEC2RoleCreds=true");
        }
    }

    /**
     * Reports every key as present without contacting storage.
     */
    @Override
    public boolean exists(String key) throws Exception {
        return true;
    }

    /**
     * Static, so all providers in the JVM share it. It is keyed by the full URI from getOriginal,
     * and Hashtable synchronizes each single get and put.
     */
    private static Hashtable<String, CacheEntry> cache = new Hashtable();

    /**
     * One object's text plus an etag, the Base64 MD5 digest of its raw bytes, which isUnchanged
     * compares to detect changes between the cache and storage.
     */
    static class CacheEntry {
        public final String etag;
        public final String content;
        /**
         * Shared marker for a missing or empty object: content "" and a null etag.
         */
        public static CacheEntry EMPTY = new CacheEntry(new byte[]{});

        /**
         * Non-empty bytes always get both decoded UTF-8 content and an etag, so any entry whose
         * hasContent is true also has an etag; isUnchanged relies on this.
         */
        private CacheEntry(byte[] bytes) {
            if (bytes.length == 0) {
                content = "";
                etag = null;
                return;
            }
            this.content = StringUtil.decode(bytes, "utf-8");
            this.etag = StringUtil.encodeBase64String(StringUtil.digest("MD5", bytes));
        }

        /**
         * Null and zero-length data both map to the single EMPTY instance.
         */
        static public CacheEntry fromBytes(byte[] bytes) {
            if (bytes == null || bytes.length == 0) {
                return CacheEntry.EMPTY;
            }
            return new CacheEntry(bytes);
        }

        public boolean hasContent() {
            if (content != null && content.length() > 0)
                return true;
            else
                return false;
        }
    }

    /**
     * Returns a cached non-empty copy first; otherwise it builds the client on first use and
     * downloads. Empty entries never count as hits, so a missing object is downloaded again on
     * each call.
     */
    @Override
    public String readValue(String aValue) throws Exception {
        String pkey = uriParts.getOriginal(aValue);
        CacheEntry entry = cache.get(pkey);
        if (entry != null && entry.hasContent()) {
            return entry.content;
        }
        if (!initialized) {
            initClient();
            initialized = true;
        }
        try {
            String sPath = uriParts.getObjectPath(aValue);
            client.downloadObject(sPath);
            entry = CacheEntry.fromBytes(client.getObjectData());
        } catch (ErrorCodeException exc) {
            CloseableScope.markInterrupted(exc);
            // Error code 600 becomes an empty entry, so the caller gets "" instead of an
            // exception.
            if (exc.getErrorCode() == 600) {
                entry = CacheEntry.EMPTY;
            } else {
                throw exc;
            }
        }
        // Stored once the download (or the 600 answer) gave an entry: a failed read leaves the
        // cache as it was, and its error reaches the caller.
        cache.put(pkey, entry);
        return entry.content;
    }

    /**
     * Compares the object just downloaded (oldVersion) with the cached entry for aKey, or with
     * EMPTY if there is none. It returns false only when storage has content and the cache has
     * none, or when both have content with different MD5 etags. An empty stored object always
     * passes. For example, cached etag A against stored A passes, and against stored B fails.
     */
    private boolean isUnchanged(Hashtable cache,
                                String aKey,
                                CacheEntry newVersion,
                                CacheEntry oldVersion) {
        CacheEntry oldEntry = CacheEntry.EMPTY;
        if (cache.containsKey(aKey))
            oldEntry = (CacheEntry) cache.get(aKey);
        boolean changed = false;
        if (oldVersion.hasContent() && !oldEntry.hasContent())
            changed = true;
        else if (oldVersion.hasContent() && oldEntry.hasContent()) {
            // Both etags are non-null here, since both entries have content.
            if (!oldVersion.etag.equals(oldEntry.etag))
                changed = true;
        }
        if (changed)
            return false;
        else
            return true;
    }

    /**
     * Uploads only when the stored object matches this JVM's cached copy or is empty. Example:
     * with nothing cached and text in storage, no upload happens and the cache takes the stored
     * text; a second write of the same key then compares equal and uploads.
     */
    @Override
    public void writeValue(String aValue, String content) throws Exception {
        if (!initialized) {
            initClient();
            initialized = true;
        }
        String pkey = uriParts.getOriginal(aValue);
        String sPath = uriParts.getObjectPath(aValue);
        CacheEntry oldEntry = null;
        try {
            client.downloadObject(sPath);
            oldEntry = CacheEntry.fromBytes(client.getObjectData());
        } catch (ErrorCodeException exc) {
            CloseableScope.markInterrupted(exc);
            if (exc.getErrorCode() == 600) {
                oldEntry = CacheEntry.EMPTY;
            } else {
                throw exc;
            }
        }
        // The entry is built from the same UTF-8 bytes that are uploaded, so after a successful
        // upload its etag equals the stored object's digest.
        CacheEntry newEntry = CacheEntry.fromBytes(StringUtil.getBytes(content, "utf-8"));
        if (isUnchanged(cache, pkey, newEntry, oldEntry)) {
            client.setObjectData(StringUtil.getBytes(content, "utf-8"));
            try {
                client.uploadObject(sPath);
            } catch (ErrorCodeException exc) {
                // An upload error reaches the caller and leaves the cache as it was.
                CloseableScope.markInterrupted(exc);
                throw exc;
            }
            cache.put(pkey, newEntry);
        } else {
            // The stored object differs from the cached one; keep the stored version
            cache.put(pkey, oldEntry);
        }
    }

    @Override
    public void writeInt(String aValue, int content) throws Exception {

    }

    @Override
    public void removeValue(String aValue) throws Exception {

    }

    public static boolean isCloudUri(String uri) {
        return CloudUriParser.hasS3Prefix(uri) || CloudUriParser.hasGsPrefix(uri);

    }

    @Override
    public void onTransferEnd(int callbackId) {

    }

    /**
     * Errors are logged at level 0, and log and status messages at level 5, each only once
     * initClient has fetched a logger.
     */
    @Override
    public void onError(int callbackId, String message) {
        if (logger != null)
            logger.logMessage(0, LogCategory.CLOUD_STORAGE, message);
    }

    @Override
    public void onFragment(int callbackId, int value, boolean[] cancel) {
    }

    @Override
    public void onHeader(String message, String className) {

    }

    @Override
    public void onLog(int callbackId, String message, String logType) {
        if (logger != null)
            logger.logMessage(5, LogCategory.CLOUD_STORAGE, message);
    }

    @Override
    public void onListItem(int callbackId, String server, String client, long size, String serverETag, String clientETag, String crc) {

    }

    @Override
    public void onProgress(int user, long transferred, long total, int percent) {

    }

    @Override
    public void onCertificate(byte[] data, String server, String protocol, String hsVersion, boolean[] resume) {
        // A fallback that does not verify leaves the certificate to be logged; otherwise the
        // fallback checks the chain.
        if (!fallback.isVerifying()) {
            String clientCertFile = "*";
            CertificateValidation.logCertificate(logger, clientCertFile, hsVersion, data, resume[0]);
        } else {
            fallback.verifyChain(logger, data, client, resume);
        }
    }

    @Override
    public void onStatus(String message) {
        if (logger != null)
            logger.logMessage(5, LogCategory.CLOUD_STORAGE, message);
    }

    @Override
    public void onTransferStart(int code) {

    }

    @Override
    public void onTransfer(int callbackId, long p1, int p2, byte[] p3) {


    }

    public static StorageAccess create(ConnectionView connectionSrc, String aUri) throws Exception {
        if (CloudUriParser.hasGsPrefix(aUri)) {
            return new GoogleStorageAuth(connectionSrc, aUri);
        } else {
            return new CloudCredentialsProvider(connectionSrc, aUri, CloudUriParser.s3Prefixes);
        }
    }
}
