/*
 * Routes configuration and server-certificate calls to many unrelated component types by testing
 * the target with instanceof and casting to the first type that matches. getConfigString accepts
 * 103 types, but the two certificate setters accept only 35, so an object can be configurable and
 * still be rejected as not SSL-enabled. applyServerCert chains these calls: it tries the value as
 * a certificate file, then as encoded text, and then, for any non-empty value, passes it through
 * the SSLServerCACerts setting, logging each failure instead of throwing. The trust-manager
 * builders read the JavaTrustStore settings from a ConnectionView and load a KeyStore for a
 * PlatformTrustVerifier, turning any load failure into SslFailureValidator.
 */
package SelveVik;

import java.io.FileInputStream;
import java.security.KeyStore;

public class SslConfigHelper {
    /**
     * Writes a fixed message and then the exception at level 1 under LogCategory.SSL; a null
     * logger makes this a no-op, so callers can pass whatever getConnectionLogger returned.
     */
    public static void logSslInitFailure(ConnectionLogger logger, Exception err) {
        if (logger != null) {
            logger.logMessage(1, LogCategory.SSL, "Failed to initialize platform SSL validator.");
            logger.logThrowable(1, LogCategory.SSL, err);
        }
    }

    /**
     * Returns whatever the matched component's config(name) returns. The first instanceof that
     * matches wins, so if one listed type extends another, the earlier line decides which cast is
     * used. A null target matches nothing and reaches the throw. applyServerCert passes a
     * "Name=value" string as name here and ignores the result.
     */
    public static String getConfigString(Object target, String name) throws Exception {
        if (target instanceof ClientConfigWrapper)      return ((ClientConfigWrapper) target).config(name);
        if (target instanceof SslClientWrapper)    return ((SslClientWrapper) target).config(name);
        if (target instanceof ForwardingHandler)      return ((ForwardingHandler) target).config(name);
        if (target instanceof ForwardingClient)        return ((ForwardingClient) target).config(name);
        if (target instanceof BlobContainerClientWrapper)    return ((BlobContainerClientWrapper) target).config(name);
        if (target instanceof ShareFileClientWrapper)      return ((ShareFileClientWrapper) target).config(name);
        if (target instanceof CallbackForwarder)    return ((CallbackForwarder) target).config(name);
        if (target instanceof GraphDriveConnectorWrapper)   return ((GraphDriveConnectorWrapper) target).config(name);
        // SymmetricCipher is accepted here but not by applyConfigValue or sendConfigLine, so for
        // such a target applyServerCert's file and encoded steps throw and are logged, and only
        // its SSLServerCACerts step can succeed.
        if (target instanceof SymmetricCipher)         return ((SymmetricCipher) target).config(name);
        if (target instanceof RemotingEngineFacade)    return ((RemotingEngineFacade) target).config(name);
        if (target instanceof ConfigBridge)         return ((ConfigBridge) target).config(name);
        if (target instanceof As4Settings)       return ((As4Settings) target).config(name);
        if (target instanceof ParserFacade)      return ((ParserFacade) target).config(name);
        if (target instanceof ReceiptAdapter)      return ((ReceiptAdapter) target).config(name);
        if (target instanceof As4ClientAdapter)       return ((As4ClientAdapter) target).config(name);
        if (target instanceof EncoderComponent)    return ((EncoderComponent) target).config(name);
        if (target instanceof SslSessionWrapper)         return ((SslSessionWrapper) target).config(name);
        if (target instanceof BoxConnectionWrapper)  return ((BoxConnectionWrapper) target).config(name);
        if (target instanceof ComposerComponent)      return ((ComposerComponent) target).config(name);
        if (target instanceof Bzip2ArchiverWrapper)    return ((Bzip2ArchiverWrapper) target).config(name);
        if (target instanceof SecureClient)   return ((SecureClient) target).config(name);
        if (target instanceof ParserComponent)       return ((ParserComponent) target).config(name);
        if (target instanceof PemEncryptor)      return ((PemEncryptor) target).config(name);
        if (target instanceof CryptoBridge)    return ((CryptoBridge) target).config(name);
        if (target instanceof DropboxClientWrapper)     return ((DropboxClientWrapper) target).config(name);
        if (target instanceof CertBridge)           return ((CertBridge) target).config(name);
        if (target instanceof JwtParametersFacade)        return ((JwtParametersFacade) target).config(name);
        if (target instanceof SslBridge)             return ((SslBridge) target).config(name);
        if (target instanceof EdifactEdiWriterWrapper)         return ((EdifactEdiWriterWrapper) target).config(name);
        if (target instanceof ParserListenerAdapter)        return ((ParserListenerAdapter) target).config(name);
        if (target instanceof SessionWrapper)      return ((SessionWrapper) target).config(name);
        if (target instanceof ParserEventForwarder)        return ((ParserEventForwarder) target).config(name);
        if (target instanceof ArchiveComponent)        return ((ArchiveComponent) target).config(name);
        if (target instanceof ExtractorComponent)        return ((ExtractorComponent) target).config(name);
        if (target instanceof SecureSenderWrapper)        return ((SecureSenderWrapper) target).config(name);
        if (target instanceof Mqtt5ClientFacade)        return ((Mqtt5ClientFacade) target).config(name);
        if (target instanceof SignerComponent)        return ((SignerComponent) target).config(name);
        if (target instanceof VerifierComponent)        return ((VerifierComponent) target).config(name);
        if (target instanceof EnvelopeComponent)        return ((EnvelopeComponent) target).config(name);
        if (target instanceof UnwrapComponent)        return ((UnwrapComponent) target).config(name);
        if (target instanceof HashComponent)        return ((HashComponent) target).config(name);
        if (target instanceof KeyStoreComponent)        return ((KeyStoreComponent) target).config(name);
        if (target instanceof CertificateComponent)        return ((CertificateComponent) target).config(name);
        if (target instanceof CertificateStoreComponent)        return ((CertificateStoreComponent) target).config(name);
        if (target instanceof TokenComponent)        return ((TokenComponent) target).config(name);
        if (target instanceof TokenCheckComponent)        return ((TokenCheckComponent) target).config(name);
        if (target instanceof WriterComponent)        return ((WriterComponent) target).config(name);
        if (target instanceof ReaderComponent)        return ((ReaderComponent) target).config(name);
        if (target instanceof XmlParserAdapter)        return ((XmlParserAdapter) target).config(name);
        if (target instanceof JsonOutputComponent)        return ((JsonOutputComponent) target).config(name);
        if (target instanceof RssFeedAdapter)        return ((RssFeedAdapter) target).config(name);
        if (target instanceof JsonInputComponent)        return ((JsonInputComponent) target).config(name);
        if (target instanceof XmlOutputComponent)        return ((XmlOutputComponent) target).config(name);
        if (target instanceof S3ClientFacade)        return ((S3ClientFacade) target).config(name);
        if (target instanceof XmlInputComponent)        return ((XmlInputComponent) target).config(name);
        if (target instanceof CsvOutputComponent)        return ((CsvOutputComponent) target).config(name);
        if (target instanceof CsvInputComponent)        return ((CsvInputComponent) target).config(name);
        if (target instanceof TranslatorComponent)        return ((TranslatorComponent) target).config(name);
        if (target instanceof SchemaComponent)        return ((SchemaComponent) target).config(name);
        if (target instanceof KeyringSettingsFacade)        return ((KeyringSettingsFacade) target).config(name);
        if (target instanceof CompressorComponent)        return ((CompressorComponent) target).config(name);
        if (target instanceof MailClientWrapper)        return ((MailClientWrapper) target).config(name);
        if (target instanceof EventWriter)        return ((EventWriter) target).config(name);
        if (target instanceof DecompressorComponent)        return ((DecompressorComponent) target).config(name);
        if (target instanceof NameLookupComponent)        return ((NameLookupComponent) target).config(name);
        if (target instanceof AddressLookupComponent)        return ((AddressLookupComponent) target).config(name);
        if (target instanceof QueueSendComponent)        return ((QueueSendComponent) target).config(name);
        if (target instanceof QueueReceiveComponent)        return ((QueueReceiveComponent) target).config(name);
        if (target instanceof PublisherComponent)        return ((PublisherComponent) target).config(name);
        if (target instanceof ForwardingEncoder)        return ((ForwardingEncoder) target).config(name);
        if (target instanceof SshClient)        return ((SshClient) target).config(name);
        if (target instanceof SubscriberComponent)        return ((SubscriberComponent) target).config(name);
        if (target instanceof ProtocolClient)        return ((ProtocolClient) target).config(name);
        if (target instanceof RequestComponent)        return ((RequestComponent) target).config(name);
        if (target instanceof EncryptionWrapper)        return ((EncryptionWrapper) target).config(name);
        if (target instanceof ResponseComponent)        return ((ResponseComponent) target).config(name);
        if (target instanceof BroadcastClient)        return ((BroadcastClient) target).config(name);
        if (target instanceof FormEncodeComponent)        return ((FormEncodeComponent) target).config(name);
        if (target instanceof FormDecodeComponent)        return ((FormDecodeComponent) target).config(name);
        if (target instanceof MimeEncodeComponent)        return ((MimeEncodeComponent) target).config(name);
        if (target instanceof MimeDecodeComponent)        return ((MimeDecodeComponent) target).config(name);
        if (target instanceof SshScpAdapter)        return ((SshScpAdapter) target).config(name);
        if (target instanceof XmppClient)        return ((XmppClient) target).config(name);
        if (target instanceof PacketComponent)        return ((PacketComponent) target).config(name);
        if (target instanceof PacketReadComponent)        return ((PacketReadComponent) target).config(name);
        if (target instanceof SplitterComponent)        return ((SplitterComponent) target).config(name);
        if (target instanceof JoinerComponent)        return ((JoinerComponent) target).config(name);
        if (target instanceof BatchComponent)        return ((BatchComponent) target).config(name);
        if (target instanceof CollectorComponent)        return ((CollectorComponent) target).config(name);
        if (target instanceof SchedulerComponent)        return ((SchedulerComponent) target).config(name);
        if (target instanceof RunnerComponent)        return ((RunnerComponent) target).config(name);
        if (target instanceof SecureTransportComponent)        return ((SecureTransportComponent) target).config(name);
        if (target instanceof TemplateComponent)        return ((TemplateComponent) target).config(name);
        if (target instanceof TemplateLoadComponent)        return ((TemplateLoadComponent) target).config(name);
        if (target instanceof ReportComponent)        return ((ReportComponent) target).config(name);
        if (target instanceof ExportComponent)        return ((ExportComponent) target).config(name);
        if (target instanceof LogCollectComponent)        return ((LogCollectComponent) target).config(name);
        if (target instanceof LogForwardComponent)        return ((LogForwardComponent) target).config(name);
        if (target instanceof WatcherComponent)        return ((WatcherComponent) target).config(name);
        if (target instanceof SecureChannelComponent)        return ((SecureChannelComponent) target).config(name);
        if (target instanceof ScannerComponent)        return ((ScannerComponent) target).config(name);
        if (target instanceof ChecksumComponent)        return ((ChecksumComponent) target).config(name);
        if (target instanceof ConfigLoadComponent)        return ((ConfigLoadComponent) target).config(name);

        // Reached for null or any unlisted type; getTrustedAuthType turns this into an empty
        // string, while applyServerCert logs the message at level 4.
        throw new Exception("Object " + target + " is not a configurable component");
    }

    /**
     * Asks the component to load the server certificate from the file named by val. It checks the
     * same 35 types in the same order as sendConfigLine. applyServerCert only calls it after
     * StringUtil.exists(val) holds, and on any exception it moves on to the encoded attempt.
     */
    public static void applyConfigValue(Object target, String val) throws Exception {
        if (target instanceof ClientConfigWrapper)      ((ClientConfigWrapper) target).loadServerCertFile(val);
        else if (target instanceof SslClientWrapper) ((SslClientWrapper) target).loadServerCertFile(val);
        else if (target instanceof ForwardingHandler)   ((ForwardingHandler) target).loadServerCertFile(val);
        else if (target instanceof ForwardingClient) ((ForwardingClient) target).loadServerCertFile(val);
        else if (target instanceof BlobContainerClientWrapper)    ((BlobContainerClientWrapper) target).loadServerCertFile(val);
        else if (target instanceof ShareFileClientWrapper)   ((ShareFileClientWrapper) target).loadServerCertFile(val);
        else if (target instanceof CallbackForwarder) ((CallbackForwarder) target).loadServerCertFile(val);
        else if (target instanceof GraphDriveConnectorWrapper)      ((GraphDriveConnectorWrapper) target).loadServerCertFile(val);
        else if (target instanceof RemotingEngineFacade) ((RemotingEngineFacade) target).loadServerCertFile(val);
        else if (target instanceof ConfigBridge)      ((ConfigBridge) target).loadServerCertFile(val);
        else if (target instanceof As4Settings) ((As4Settings) target).loadServerCertFile(val);
        else if (target instanceof ParserFacade)   ((ParserFacade) target).loadServerCertFile(val);
        else if (target instanceof ReceiptAdapter)   ((ReceiptAdapter) target).loadServerCertFile(val);
        else if (target instanceof As4ClientAdapter)   ((As4ClientAdapter) target).loadServerCertFile(val);
        else if (target instanceof SslSessionWrapper)   ((SslSessionWrapper) target).loadServerCertFile(val);
        else if (target instanceof BoxConnectionWrapper)    ((BoxConnectionWrapper) target).loadServerCertFile(val);
        else if (target instanceof SecureClient)      ((SecureClient) target).loadServerCertFile(val);
        else if (target instanceof DropboxClientWrapper)   ((DropboxClientWrapper) target).loadServerCertFile(val);
        else if (target instanceof SecureSenderWrapper)    ((SecureSenderWrapper) target).loadServerCertFile(val);
        else if (target instanceof Mqtt5ClientFacade)   ((Mqtt5ClientFacade) target).loadServerCertFile(val);
        else if (target instanceof XmlParserAdapter)   ((XmlParserAdapter) target).loadServerCertFile(val);
        else if (target instanceof RssFeedAdapter)   ((RssFeedAdapter) target).loadServerCertFile(val);
        else if (target instanceof S3ClientFacade)   ((S3ClientFacade) target).loadServerCertFile(val);
        else if (target instanceof KeyringSettingsFacade) ((KeyringSettingsFacade) target).loadServerCertFile(val);
        else if (target instanceof MailClientWrapper)   ((MailClientWrapper) target).loadServerCertFile(val);
        else if (target instanceof EventWriter) ((EventWriter) target).loadServerCertFile(val);
        else if (target instanceof ForwardingEncoder)   ((ForwardingEncoder) target).loadServerCertFile(val);
        else if (target instanceof SshClient)   ((SshClient) target).loadServerCertFile(val);
        else if (target instanceof ProtocolClient)      ((ProtocolClient) target).loadServerCertFile(val);
        else if (target instanceof EncryptionWrapper)      ((EncryptionWrapper) target).loadServerCertFile(val);
        else if (target instanceof BroadcastClient)      ((BroadcastClient) target).loadServerCertFile(val);
        else if (target instanceof SshScpAdapter)      ((SshScpAdapter) target).loadServerCertFile(val);
        else if (target instanceof XmppClient)      ((XmppClient) target).loadServerCertFile(val);
        else if (target instanceof SecureTransportComponent)      ((SecureTransportComponent) target).loadServerCertFile(val);
        else if (target instanceof SecureChannelComponent)      ((SecureChannelComponent) target).loadServerCertFile(val);
        else
            throw new Exception("Object " + target + " is not an SSL-enabled component");
    }

    /**
     * Passes the four arguments unchanged to the matched component's setServerCert.
     * applyServerCert calls it with depth 9, the output of StringUtil.readPemCertificate as name,
     * an empty type and "*" as initialValue; a null or unlisted target throws.
     */
    public static void sendConfigLine(Object target, int depth, String name, String type,
                                      String initialValue) throws Exception
    {
        if (target instanceof ClientConfigWrapper)         ((ClientConfigWrapper) target).setServerCert(depth, name, type, initialValue);
        else if (target instanceof SslClientWrapper)  ((SslClientWrapper) target).setServerCert(depth, name, type, initialValue);
        else if (target instanceof ForwardingHandler) ((ForwardingHandler) target).setServerCert(depth, name, type, initialValue);
        else if (target instanceof ForwardingClient) ((ForwardingClient) target).setServerCert(depth, name, type, initialValue);
        else if (target instanceof BlobContainerClientWrapper)  ((BlobContainerClientWrapper) target).setServerCert(depth, name, type, initialValue);
        else if (target instanceof ShareFileClientWrapper)          ((ShareFileClientWrapper) target).setServerCert(depth, name, type, initialValue);
        else if (target instanceof CallbackForwarder)        ((CallbackForwarder) target).setServerCert(depth, name, type, initialValue);
        else if (target instanceof GraphDriveConnectorWrapper)        ((GraphDriveConnectorWrapper) target).setServerCert(depth, name, type, initialValue);
        else if (target instanceof RemotingEngineFacade)  ((RemotingEngineFacade) target).setServerCert(depth, name, type, initialValue);
        else if (target instanceof ConfigBridge)        ((ConfigBridge) target).setServerCert(depth, name, type, initialValue);
        else if (target instanceof As4Settings)    ((As4Settings) target).setServerCert(depth, name, type, initialValue);
        else if (target instanceof ParserFacade)      ((ParserFacade) target).setServerCert(depth, name, type, initialValue);
        else if (target instanceof ReceiptAdapter)      ((ReceiptAdapter) target).setServerCert(depth, name, type, initialValue);
        else if (target instanceof As4ClientAdapter)       ((As4ClientAdapter) target).setServerCert(depth, name, type, initialValue);
        else if (target instanceof SslSessionWrapper)  ((SslSessionWrapper) target).setServerCert(depth, name, type, initialValue);
        else if (target instanceof BoxConnectionWrapper)       ((BoxConnectionWrapper) target).setServerCert(depth, name, type, initialValue);
        else if (target instanceof SecureClient)     ((SecureClient) target).setServerCert(depth, name, type, initialValue);
        else if (target instanceof DropboxClientWrapper)       ((DropboxClientWrapper) target).setServerCert(depth, name, type, initialValue);
        else if (target instanceof SecureSenderWrapper)   ((SecureSenderWrapper) target).setServerCert(depth, name, type, initialValue);
        else if (target instanceof Mqtt5ClientFacade)       ((Mqtt5ClientFacade) target).setServerCert(depth, name, type, initialValue);
        else if (target instanceof XmlParserAdapter)      ((XmlParserAdapter) target).setServerCert(depth, name, type, initialValue);
        else if (target instanceof RssFeedAdapter)        ((RssFeedAdapter) target).setServerCert(depth, name, type, initialValue);
        else if (target instanceof S3ClientFacade)         ((S3ClientFacade) target).setServerCert(depth, name, type, initialValue);
        else if (target instanceof KeyringSettingsFacade) ((KeyringSettingsFacade) target).setServerCert(depth, name, type, initialValue);
        else if (target instanceof MailClientWrapper)    ((MailClientWrapper) target).setServerCert(depth, name, type, initialValue);
        else if (target instanceof EventWriter)        ((EventWriter) target).setServerCert(depth, name, type, initialValue);
        else if (target instanceof ForwardingEncoder)     ((ForwardingEncoder) target).setServerCert(depth, name, type, initialValue);
        else if (target instanceof SshClient)        ((SshClient) target).setServerCert(depth, name, type, initialValue);
        else if (target instanceof ProtocolClient) ((ProtocolClient) target).setServerCert(depth, name, type, initialValue);
        else if (target instanceof EncryptionWrapper)         ((EncryptionWrapper) target).setServerCert(depth, name, type, initialValue);
        else if (target instanceof BroadcastClient)        ((BroadcastClient) target).setServerCert(depth, name, type, initialValue);
        else if (target instanceof SshScpAdapter)         ((SshScpAdapter) target).setServerCert(depth, name, type, initialValue);
        else if (target instanceof XmppClient)         ((XmppClient) target).setServerCert(depth, name, type, initialValue);
        else if (target instanceof SecureTransportComponent)         ((SecureTransportComponent) target).setServerCert(depth, name, type, initialValue);
        else if (target instanceof SecureChannelComponent)         ((SecureChannelComponent) target).setServerCert(depth, name, type, initialValue);
        else
            throw new Exception("Object " + target + " is not an SSL-enabled component");
    }

    /**
     * Reads the CheckTrustedAuthType setting, and never throws.
     */
    public static String getTrustedAuthType(Object target) {
        try {
            return getConfigString(target, "CheckTrustedAuthType");
        } catch (Exception e) {
            // Any exception from getConfigString, including one for an unsupported or null target,
            // becomes an empty string here, so a failure looks the same as an empty setting.
            return "";
        }
    }

    /*
     * Tell the provided component to trust the given server cert. The
     * serverCert can be either a filename, or an encoded certificate.
     */
    public static void applyServerCert(Object ssl, String serverCert, ConnectionLogger manager) {
        // Empty input means nothing is loaded and nothing is logged; the SSLServerCACerts step
        // below is skipped as well.
        if (StringUtil.isEmpty(serverCert))
            return;
        // "*" counts as already loaded, so both load attempts are skipped, but the
        // SSLServerCACerts step below still runs with StringUtil.readPemCertificate("*", false).
        boolean loaded = StringUtil.equalsIgnoreCase("*", serverCert);
        if (!loaded) {
            // First try by filename.
            if (StringUtil.exists(serverCert)) {
                // Reached only when StringUtil.exists(serverCert) holds; any other value goes
                // straight to the encoded attempt.
                try {
                    // Attempt to load from a file. This throws an exception
                    // if it's unsuccessful, which we catch and proceed to the
                    // next format.
                    applyConfigValue(ssl, serverCert);
                    // Set only after applyConfigValue returns normally, so a component that
                    // throws, or a target outside its 35 types, leaves loaded false and the
                    // encoded attempt runs next.
                    loaded = true;
                } catch (Exception ex) {
                    // Failures are logged at level 4 with only the exception message and are
                    // otherwise swallowed; with a null manager they vanish without a trace.
                    if (manager != null)
                        manager.logMessage(4, LogCategory.SSL, "SSLServerCert File: {0}",
                            StringUtil.getMessage(ex));
                }
            }

            // If it didn't load above, try encoded string.
            if (!loaded) {
                try {
                    // readPemCertificate runs inside the try, so text it cannot parse is logged
                    // the same way as a rejected target. Success is not recorded; it shows only as
                    // the absence of an "SSLServerCert Encoded" log line.
                    sendConfigLine(ssl, 9, StringUtil.readPemCertificate(serverCert, false), "", "*");
                } catch (Exception e) {
                    // Each log text names its step (File, Encoded or SSLServerCACert), which is
                    // the only way to tell which attempt failed.
                    if (manager != null)
                        manager.logMessage(4, LogCategory.SSL, "SSLServerCert Encoded: {0}",
                            StringUtil.getMessage(e));
                }
            }
        }

        // Also hand the certificate to the component as its SSLServerCACerts setting.
        try {
            // Runs for every non-empty value, even after a successful file load, and its return
            // value is discarded. For example, a value that loaded as a file is still read again
            // through readPemCertificate and handed over here.
            getConfigString(ssl, "SSLServerCACerts="
                + StringUtil.readPemCertificate(serverCert, false));
        } catch (Exception e) {
            // A failure here does not undo an earlier successful load; it is only logged.
            if (manager != null)
                manager.logMessage(4, LogCategory.SSL, "SSLServerCACert: {0}",
                    StringUtil.getMessage(e));
        }
    }

    // Returns the trust manager to use: the default one unless UsePlatformSSLValidator
    // is set, otherwise one backed by the configured Java trust store, or a failing
    // validator if that trust store cannot be loaded.
    public static CertificateTrustVerifier createPlatformTrustManager(ConnectionView ctx) {
        // May be null; logSslInitFailure checks for that before logging.
        ConnectionLogger manager = ctx.getConnectionLogger();

        // Abort if we're not trying to use the platform SSL validator.
        if (!StringUtil.parseBoolean(ctx.resolveName("UsePlatformSSLValidator"), false))
            return NoOpTrustVerifier.INSTANCE;

        // SSLServerCert takes priority, and SSLCert is consulted only when it resolves empty.
        String tmp = ctx.resolveName("SSLServerCert");
        if (StringUtil.isEmpty(tmp))
            tmp = ctx.resolveName("SSLCert");

        // True only when the resolved value is exactly "*"; null or any certificate text gives
        // false. The flag is passed on as trustSelfSigned.
        boolean checkServerCert = "*".equals(tmp);

        // An empty path or type makes createKeyStoreTrustManager skip loading and pass a null
        // store rather than fail.
        String trustStorePath = ctx.resolveName("JavaTrustStorePath");
        String trustStoreType = ctx.resolveName("JavaTrustStoreType");
        String trustStoreProvider = ctx.resolveName("JavaTrustStoreProvider");
        String trustStorePassword = ctx.resolveName("JavaTrustStorePassword");
        // The method never returns null: the try assigns a newly built verifier, and the catch
        // assigns SslFailureValidator.INSTANCE.
        CertificateTrustVerifier trustManager = null;
        try {
            // Any failure to open or load the store makes the validator one that always fails,
            // rather than falling back to the default NoOpTrustVerifier. A bad trust store therefore blocks
            // connections instead of silently accepting them.
            trustManager = createKeyStoreTrustManager(trustStorePath, trustStoreType,
                trustStoreProvider, trustStorePassword, checkServerCert);
        } catch (Exception err) {
            logSslInitFailure(manager, err);
            // Any Exception ends here, such as a missing file, an unknown store type or provider,
            // or a wrong password reported by KeyStore.load.
            trustManager = SslFailureValidator.INSTANCE;
        }
        return trustManager;
    }

    /**
     * Loads the trust store, if a path and type are given, and wraps it in a
     * platform trust verifier.
     */
    public static CertificateTrustVerifier createKeyStoreTrustManager(String filename,
        String type, String provider, String password, boolean trustSelfSigned) throws Exception
    {
        // Stays null when filename or type is empty, and PlatformTrustVerifier then receives null.
        KeyStore trustStore = null;
        if (!StringUtil.isEmpty(filename) && !StringUtil.isEmpty(type)) {
            // With no provider, KeyStore.getInstance searches the installed providers for the
            // type. A named provider that is not installed throws NoSuchProviderException, and an
            // unknown type throws KeyStoreException.
            if (StringUtil.isEmpty(provider))
                trustStore = KeyStore.getInstance(type);
            else
                trustStore = KeyStore.getInstance(type, provider);
            // An empty password becomes null rather than an empty char array.
            char[] passwordChars = StringUtil.isEmpty(password) ? null : password.toCharArray();
            // The file is opened only after getInstance succeeds, so a bad type or provider never
            // leaves a stream open; a missing file throws FileNotFoundException.
            FileInputStream fileInStream = new FileInputStream(filename);
            try {
                // If the truststore password is null, the password will be skipped,
                // but the integrity of the keystore will not be verified.
                trustStore.load(fileInStream, passwordChars);
            } finally {
                // The finally closes the stream whether load succeeds or throws, for example with
                // an IOException on a wrong password or a corrupt file.
                fileInStream.close();
            }
        }

        // trustSelfSigned is passed through untouched; createPlatformTrustManager sets it from its
        // "*" check.
        return new PlatformTrustVerifier(trustStore, trustSelfSigned);
    }

}
