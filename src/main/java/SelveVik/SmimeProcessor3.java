/*
 * Holds the settings and per-message state of an S/MIME style processor and routes its log output.
 * getConfigValue reads or writes named options: a bare attribute returns the current value as
 * text, any other attribute sets the value and returns an empty string, and unknown names go to
 * CryptoConfigBase. Logging, error and element events go to an optional X12ParseListener and, when
 * a log directory is set, are also appended to a file. The constructor ends with reset, so every
 * object starts from its default algorithms and cleared per-message state.
 */
package SelveVik;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class SmimeProcessor3
        extends CryptoConfigBase
        implements SmimeLogListener,
        LogSink {
    private boolean encrypting = true;
    private boolean verifying = false;
    private boolean binaryOutput = false;
    private boolean active = false;
    private boolean generateSignatureTimestamp = true;
    private boolean noCertificates = false;
    private boolean includeCerts = false;
    private boolean requireOaep = false;
    private boolean requirePss = false;
    private boolean strictMode = false;
    private boolean compressBeforeSign = false;
    private boolean wrapDigestInfo = true;
    private boolean includeHeaders = true;
    private boolean keepHeaders = true;
    private boolean useRandomFilling = true;
    private boolean verifySignature = false;
    private boolean includeInternalHeaders = true;
    private boolean useAlgorithmOids = false;
    /**
     * Certificate lists; reset empties signerCerts and recipientCerts but not extraCerts.
     */
    private Vector signerCerts = new Vector();
    private Vector recipientCerts = new Vector();
    private Vector extraCerts = new Vector();
    private CertStoreConfig certificateStore = null;
    private String hashAlgorithm = "sha256";
    private String oaepHashAlgorithm = "";
    private String oaepParams = "";
    private String contentTypeOid = "1.2.840.113549.1.7.1";
    private String signatureTimestampUrl = "";
    private String encryptionAlgorithm = "";
    /**
     * Holds the OID that setDigestAlgorithm looks up, not the algorithm name.
     */
    private String keyDigest = "";
    private String digestValue = "";
    private String recipientCert = "";
    private String recipientCertFile = "";
    private String inputMessageHeaders = "";
    private String headerPrefix = "";
    private String outputMessageHeaders = "";
    private String inputContentType = "";
    private String inputContentTransferEncoding = "";
    private String logFileName = "";
    private String logDirectory = "";
    /**
     * Rebuilt from logDirectory and logFileName on every file write; the suffix passed in is added
     * only when the file is opened.
     */
    private String logPath = "";
    /**
     * 0 is SMIME, 1 PEM and 2 DER, as set by setOutputFormat. reset, which the constructor calls,
     * sets it to 0, so this initializer is overwritten at once.
     */
    private int outputFormat = 1;
    private int outputVersion = 1;
    private int state = 0;
    private int signerInfoType = 0;
    private int recipientInfoType = 0;
    /**
     * log passes a message on only when logLevel is at least the message's level: with the default
     * of 1, levels 0 and 1 pass and level 2 is dropped.
     */
    private int logLevel = 1;
    private byte[] iv = SmimeProcessor3.EMPTY_BYTES;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private X12ParseListener listener = null;
    private String outputName;
    private byte[] digestBytes;
    private String contentIdentifier;
    private byte[] payload;
    private InputStream tempInput = null;
    /**
     * Both start false after each reset and are set through the CloseInputStreamAfterProcess and
     * CloseOutputStreamAfterProcess options.
     */
    private boolean closeInputAfter;
    private boolean closeOutputAfter;
    private SmimeInboundProcessor keyStore = null;

    public SmimeProcessor3(Object callback, Object config) {
        super(config);
        if (callback instanceof X12ParseListener) {
            // Any other callback leaves listener null, and every listener forwarder then drops its
            // events.
            this.listener = (X12ParseListener) callback;
        }
        this.reset();
    }

    @Override
    protected String getConfigValue(ConfigSetting attribute) throws ProviderException {
        // Each branch follows the same rule: isBare means a read that returns the field as text
        // such as "true"; otherwise the value is parsed with getBoolean, getInt or getValueString
        // and stored.
        if (attribute.matchesName("GenerateSignatureTimestamp")) {
            if (attribute.isBare()) {
                return "" + this.generateSignatureTimestamp;
            }
            this.generateSignatureTimestamp = attribute.getBoolean();
            return "";
        }
        if (attribute.matchesName("CloseInputStreamAfterProcess")) {
            if (attribute.isBare()) {
                return "" + this.closeInputAfter;
            }
            this.closeInputAfter = attribute.getBoolean();
            return "";
        }
        if (attribute.matchesName("CloseOutputStreamAfterProcess")) {
            if (attribute.isBare()) {
                return "" + this.closeOutputAfter;
            }
            this.closeOutputAfter = attribute.getBoolean();
            return "";
        }
        if (attribute.matchesName("CompressBeforeSign")) {
            if (attribute.isBare()) {
                return "" + this.compressBeforeSign;
            }
            this.compressBeforeSign = attribute.getBoolean();
            return "";
        }
        if (attribute.matchesName("ContentTypeOID")) {
            if (attribute.isBare()) {
                return this.contentTypeOid;
            }
            this.contentTypeOid = attribute.getValueString();
            return "";
        }
        if (attribute.matchesName("IncludeHeaders")) {
            if (attribute.isBare()) {
                return this.includeHeaders + "";
            }
            this.includeHeaders = attribute.getBoolean();
            return "";
        }
        if (attribute.matchesName("IncludeInternalHeaders")) {
            if (attribute.isBare()) {
                return "" + this.includeInternalHeaders;
            }
            this.includeInternalHeaders = attribute.getBoolean();
            return "";
        }
        if (attribute.matchesName("InputContentType")) {
            if (attribute.isBare()) {
                return "" + this.inputContentType;
            }
            this.inputContentType = attribute.getValueString();
            return "";
        }
        if (attribute.matchesName("InputContentTransferEncoding")) {
            if (attribute.isBare()) {
                return "" + this.inputContentTransferEncoding;
            }
            this.inputContentTransferEncoding = attribute.getValueString();
            return "";
        }
        if (attribute.matchesName("InputMessageHeaders")) {
            if (attribute.isBare()) {
                return this.inputMessageHeaders;
            }
            this.inputMessageHeaders = attribute.getValueString();
            return "";
        }
        if (attribute.matchesName("LogDirectory")) {
            if (attribute.isBare()) {
                return this.logDirectory;
            }
            this.logDirectory = attribute.getValueString();
            return "";
        }
        if (attribute.matchesName("LogFileName")) {
            if (attribute.isBare()) {
                return this.logFileName;
            }
            this.logFileName = attribute.getValueString();
            return "";
        }
        if (attribute.matchesName("LogLevel")) {
            if (attribute.isBare()) {
                return "" + this.logLevel;
            }
            this.logLevel = attribute.getInt();
            return "";
        }
        if (attribute.matchesName("OutputMessageHeaders")) {
            if (attribute.isBare()) {
                return this.outputMessageHeaders;
            }
            this.outputMessageHeaders = attribute.getValueString();
            return "";
        }
        // This option reads and writes hashAlgorithm through its accessors, the same field that
        // setHashAlgorithm sets.
        if (attribute.matchesName("OAEPRSAHashAlgorithm")) {
            if (attribute.isBare()) {
                return "" + this.getHashAlgorithm();
            }
            this.setHashAlgorithm(attribute.getValueString());
            return "";
        }
        if (attribute.matchesName("OAEPMGF1HashAlgorithm")) {
            if (attribute.isBare()) {
                return "" + this.getOaepHashAlgorithm();
            }
            this.setOaepHashAlgorithm(attribute.getValueString());
            return "";
        }
        if (attribute.matchesName("OAEPParams")) {
            if (attribute.isBare()) {
                return "" + this.getOaepParams();
            }
            this.setOaepParams(attribute.getValueString());
            return "";
        }
        if (attribute.matchesName("RecipientCert")) {
            if (attribute.isBare()) {
                return this.recipientCert;
            }
            this.recipientCert = attribute.getValueString();
            return "";
        }
        if (attribute.matchesName("RecipientCertFile")) {
            if (attribute.isBare()) {
                return this.recipientCertFile;
            }
            this.recipientCertFile = attribute.getValueString();
            return "";
        }
        if (attribute.matchesName("RecipientInfoType")) {
            if (attribute.isBare()) {
                return "" + this.recipientInfoType;
            }
            this.recipientInfoType = attribute.getInt();
            return "";
        }
        if (attribute.matchesName("RequireOAEP")) {
            if (attribute.isBare()) {
                return "" + this.requireOaep;
            }
            this.requireOaep = attribute.getBoolean();
            return "";
        }
        if (attribute.matchesName("RequirePSS")) {
            if (attribute.isBare()) {
                return "" + this.requirePss;
            }
            this.requirePss = attribute.getBoolean();
            return "";
        }
        if (attribute.matchesName("SignatureTimeStamp")) {
            if (attribute.isBare()) {
                return this.signatureTimestampUrl;
            }
            this.signatureTimestampUrl = attribute.getValueString();
            return "";
        }
        if (attribute.matchesName("SignerInfoType")) {
            if (attribute.isBare()) {
                return "" + this.signerInfoType;
            }
            this.signerInfoType = attribute.getInt();
            return "";
        }
        if (attribute.matchesName("UseAlgorithmOIDs")) {
            if (attribute.isBare()) {
                return "" + this.useAlgorithmOids;
            }
            this.useAlgorithmOids = attribute.getBoolean();
            return "";
        }
        if (attribute.matchesName("UseRandomFilling")) {
            if (attribute.isBare()) {
                return "" + this.useRandomFilling;
            }
            this.useRandomFilling = attribute.getBoolean();
            return "";
        }
        if (attribute.matchesName("WrapDigestInfo")) {
            if (attribute.isBare()) {
                return "" + this.wrapDigestInfo;
            }
            this.wrapDigestInfo = attribute.getBoolean();
            return "";
        }
        if (attribute.matchesName("UseFIPSCompliantAPI")) {
            if (attribute.isBare()) {
                // Reads of the FIPS flag are answered by the base class.
                return super.getConfigValue(attribute);
            }
            // The base class is told only about an actual change. Once FIPS mode is on and legacy
            // ciphers are not allowed, a current 3DES choice is replaced by AESCBC256.
            if (CryptoConfigBase.fipsCompliantApi != attribute.getBoolean()) {
                super.getConfigValue(attribute);
                if (CryptoConfigBase.fipsCompliantApi && this.encryptionAlgorithm.equals("3DES") && !CryptoFacade.allowsLegacyCipher()) {
                    this.encryptionAlgorithm = "AESCBC256";
                }
            }
            return "";
        }
        // Names not matched above are passed to the base class unchanged.
        return super.getConfigValue(attribute);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setIv(byte[] iv) {
        // The array is stored as given, not copied.
        this.iv = iv;
    }

    public void setEncryptionAlgorithm(String algorithm) {
        this.encryptionAlgorithm = algorithm;
    }

    public void setDigestAlgorithm(String algorithm) {
        // The name is uppercased and normalized before the lookup, so "sha256" and "SHA256" map to
        // the same OID; a null name throws NullPointerException.
        this.keyDigest = OidRegistry.oidForName(StringUtil.normalize(algorithm.toUpperCase()));
    }

    public void setIncludeCerts(boolean includeCerts) {
        this.includeCerts = includeCerts;
    }

    public void setNoCertificates(boolean noCertificates) {
        this.noCertificates = noCertificates;
    }

    public void setHashAlgorithm(String hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    public String getHashAlgorithm() {
        return this.hashAlgorithm;
    }

    public void setOaepHashAlgorithm(String oaepHashAlgorithm) {
        this.oaepHashAlgorithm = oaepHashAlgorithm;
    }

    public String getOaepHashAlgorithm() {
        return this.oaepHashAlgorithm;
    }

    public void setOaepParams(String oaepParams) {
        this.oaepParams = oaepParams;
    }

    public String getOaepParams() {
        return this.oaepParams;
    }

    public void setStrictMode(boolean strictMode) {
        this.strictMode = strictMode;
    }

    public void setOutputVersion(int outputVersion) {
        this.outputVersion = outputVersion;
    }

    public void setOutputFormat(String format) {
        // Matching ignores case and surrounding whitespace, so " pem " selects 1. Any other text
        // throws ProviderException 10220 and leaves outputFormat unchanged.
        String trimmed = format.trim();
        if (StringUtil.equalsIgnoreCase(trimmed, "SMIME")) {
            this.outputFormat = 0;
        } else if (StringUtil.equalsIgnoreCase(trimmed, "PEM")) {
            this.outputFormat = 1;
        } else if (StringUtil.equalsIgnoreCase(trimmed, "DER")) {
            this.outputFormat = 2;
        } else {
            throw new ProviderException(10220, "invalid format,  it should be in the format of 'SMIME', 'PEM' or 'DER' ");
        }
    }

    @Override
    public void logMessage(int code, String message) {
        if (this.listener != null) {
            // Without a listener, error reports are dropped; they are never written to the log
            // file.
            this.listener.reportError(code, message);
        }
    }

    @Override
    public void logRecord(String first, String second, String third, String fourth) {
        if (this.listener != null) {
            this.listener.reportElement(first, second, third, fourth);
        }
    }

    @Override
    public void logRecordBytes(String first, String second, String third, byte[] fourth) {
        if (this.listener != null) {
            this.listener.reportBinaryElement(first, second, third, fourth);
        }
    }

    @Override
    public int getLevel() {
        // Returns logLevel, the threshold that log compares each message level against.
        return this.logLevel;
    }

    @Override
    public void log(int level, String message, String source) {
        // The listener and the log file are checked separately, so a message can reach either,
        // both or neither.
        if (this.logLevel >= level && this.listener != null) {
            this.listener.reportErrorDetail(level, message, source);
        }
        if (this.logLevel >= level && !StringUtil.isEmpty(this.logDirectory)) {
            // Each line reads "[time] [level] [source] message" followed by CRLF, and goes to the
            // file named by logFileName plus ".log".
            byte[] bytes = StringUtil.toBytes(String.format("[%s] [%d] [%s] %s\r\n", DateUtil.nowFormatted(), level, source, message));
            this.appendToFile(".log", bytes, 0, bytes.length);
        }
    }

    @Override
    public void appendBytes(String name, byte[] bytes, int offset, int length) {
        // Named output is appended using the same directory and file-name prefix as the log.
        this.appendToFile(name, bytes, offset, length);
    }

    @Override
    public void writeBytes(String name, byte[] bytes, int offset, int length) {
        // Writes also append, so repeated calls with one name grow the same file.
        this.appendBytes(name, bytes, offset, length);
    }

    @Override
    public boolean isEnabled() {
        // Always reports logging as enabled; filtering by level happens in log.
        return true;
    }

    private void appendToFile(String name, byte[] bytes, int offset, int length) {
        // With no log directory set, file output is skipped silently.
        if (StringUtil.isEmpty(this.logDirectory)) {
            return;
        }
        this.logPath = this.logDirectory;
        // A separator is added unless the directory already ends in one or in '/'. With
        // logDirectory "logs", logFileName "run" and name ".log", the file is "logs" + separator +
        // "run.log".
        if (!this.logPath.endsWith(File.separator) && !this.logPath.endsWith("/")) {
            this.logPath += File.separator;
        }
        this.logPath += this.logFileName;
        FileOutputStream stream = null;
        try {
            // The file is opened in append mode and closed after each write, so no handle stays
            // open between calls.
            stream = new FileOutputStream(this.logPath + name, true);
            stream.write(bytes, offset, length);
            stream.flush();
        } catch (Exception ex) {
            // Write failures are reported through logMessage with code 304 and are not thrown to
            // the caller.
            this.logMessage(304, "Unable to write log file " + this.logPath + ": " + ProviderException.describe(ex));
        } finally {
            if (stream != null) {
                try {
                    // A failed close is ignored so that it cannot hide the outcome of the write.
                    stream.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    public void setOutputName(String outputName) {
        this.outputName = outputName;
    }

    public void setDigestBytes(byte[] digestBytes) {
        this.digestBytes = digestBytes;
    }

    public void setContentIdentifier(String contentIdentifier) {
        this.contentIdentifier = contentIdentifier;
    }

    /**
     * Restores per-message state: buffers, recipient and signer lists, default algorithms and
     * output settings. Options such as logging, includeHeaders and generateSignatureTimestamp, and
     * also extraCerts, keep their values.
     */
    public void reset() throws ProviderException {
        this.state = 0;
        this.active = false;
        this.iv = SmimeProcessor3.EMPTY_BYTES;
        this.digestBytes = SmimeProcessor3.EMPTY_BYTES;
        this.payload = SmimeProcessor3.EMPTY_BYTES;
        this.recipientCerts.clear();
        this.signerCerts.clear();
        this.setInternalApiFlag(true);
        // The default cipher follows the FIPS flag at the time of the reset: AESCBC256 when the
        // flag is set, 3DES otherwise.
        this.setEncryptionAlgorithm(CryptoConfigBase.fipsCompliantApi ? "AESCBC256" : "3DES");
        // Stored as an OID through setDigestAlgorithm, the same path that callers use.
        this.setDigestAlgorithm("SHA256");
        this.outputName = "";
        this.contentIdentifier = "";
        this.headerPrefix = "";
        this.closeOutputAfter = false;
        this.closeInputAfter = false;
        this.useRandomFilling = true;
        this.keepHeaders = true;
        this.outputFormat = 0;
        this.tempInput = null;
    }
}
