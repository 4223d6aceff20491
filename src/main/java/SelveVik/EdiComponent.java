/*
 * Holds the settings of an ebMS 3 messaging component and parses one received message into them.
 * readMessage resets the EbmsProcessor, passes it the current settings, the joined header lines
 * and the input stream, then parses the Messaging header into user-message, pull, receipt and
 * error fields. parseMessage runs after that: it checks for duplicates, processes security,
 * applies the RequireSignature and RequireEncryption checks, then calls processAttachments, which
 * writes each payload and builds the receipt. processState guards each step: 1 after reading, 2
 * after parsing, 3 after the receipt is built, so a repeated call does nothing until resetRequest
 * sets it back to 0. Failures are added to the errors vector as ebMS ErrorInfo entries, and log
 * output goes through the FileLogger, whose file-name placeholders are resolved by accept.
 */
package SelveVik;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Subclasses inherit HTTP transport from HttpClient. The constructor passes this object to both
 * the FileLogger and the EbmsProcessor, so this object also acts as their callback: accept fills
 * in file-name placeholders, store forwards log data, and writeText and writeBlob push the current
 * certificates into the processor.
 */
abstract class EdiComponent extends HttpClient implements TextHandler, StorageWriter {
    private String componentName = "";
    private String dataDirectory = "";
    private String attachmentDirectory = "";
    /**
     * Only 0 and 1 pass setCompressionType. Every non-zero profile sets 1, and resetRequest writes
     * 0 straight into the field.
     */
    private int compressionType = 0;
    private boolean compressXmlPayloads = true;
    private String encryptionAlgorithm = "AES128GCM";
    /**
     * This can hold either a URI or a short name, depending on the form that was last passed to
     * setKeyEncryptionAlgorithm. resetRequest restores this URI default without telling the
     * processor.
     */
    private String keyEncryptionAlgorithm = "http://www.w3.org/2009/xmlenc11#rsa-oaep";
    /**
     * Empty until profile 3 or profiles 4/5 set it. resetRequest does not clear it, and does not
     * clear the two key-derivation fields below it either.
     */
    private String keyAgreementMethod = "";
    private String keyDerivationMethod = "http://www.w3.org/2009/xmlenc11#ConcatKDF";
    private String keyDerivationDigestMethod = "http://www.w3.org/2001/04/xmlenc#sha256";
    private String rsaHashAlgorithm = "SHA256";
    private String referenceHashAlgorithm = "SHA256";
    private String mgf1HashAlgorithm = "SHA256";
    private String oaepParams = "";
    /**
     * When true, parseMessage checks for an id file for each known message id under the log
     * directory, and processAttachments creates those files. Profiles 1, 4 and 5 turn it on.
     */
    private boolean detectDuplicates = false;
    /**
     * Set by parseMessage when an id file already exists. The only other effect is a log line;
     * processing goes on.
     */
    private boolean duplicateDetected = false;
    /**
     * Right-hand part of ids made by generateMessageId, giving values of the form "<generated>@"
     * plus this value.
     */
    private String idRight = "acmesoft";
    private String soapPrefix = "soapenv";
    /**
     * parseMessageHeader overwrites this with the prefix of the received Messaging element,
     * falling back to "eb3". buildReceipt then uses it for the Receipt element name.
     */
    private String ebPrefix = "eb3";
    private boolean includeEbPrefixList = true;
    /**
     * Only 1 and 2 are tested. With 2, a failed read is not an error and no receipt is built. With
     * 1, a failed read is an error only when the SOAP document is non-empty and is not "200 OK".
     */
    protected int transportMode = 0;
    private int minKeySize = 0;
    // UsernameToken and security mode settings of the outgoing message; stored only (no sender in the tree reads them yet)
    private String tokenUser = "";
    private String tokenPassword = "";
    private int tokenPasswordType = 0;
    private int securityMode = 0;
    /**
     * Stores the value accepted by setProfile, which is 0 to 5. resetRequest sets it to 0 but does
     * not undo the settings a profile applied.
     */
    protected int profile = 0;
    protected String messageId = "";
    /**
     * The raw MessageId text of the last UserMessage. messageId is updated by updateMessageId.
     */
    protected String messageIdAlt = "";
    protected String messageTimestamp = "";
    protected String refToMessageId = "";
    /**
     * While true, updateMessageId stores a new id without renaming stored log files.
     * parseUserMessage clears it before each update.
     */
    protected boolean messageIdSet = false;
    protected String messageTimestampSent = "";
    /**
     * The pull fields are filled from a PullRequest signal. pullMessageId and pullTimestamp come
     * from the MessageInfo of the signal that carries it.
     */
    protected String pullMessageId = "";
    protected String pullTimestamp = "";
    protected String pullRefToMessageId = "";
    protected String pullConversationId = "";
    protected String pullAgreementRef = "";
    protected String pullService = "";
    protected String pullServiceType = "";
    protected String pullAction = "";
    /**
     * Set from the MessageInfo of a SignalMessage that has neither an Error nor a PullRequest
     * child. The two error fields below are set from a signal that has an Error child.
     */
    protected String receiptMessageId = "";
    protected String receiptTimestamp = "";
    protected String errorMessageId = "";
    protected String errorTimestamp = "";
    protected String xmlHeaderPrefix = "";
    protected String auxiliaryName = "";
    /**
     * For each party list, each entry's name is a PartyId, its value is the PartyId type
     * attribute, and the list namespace holds the Role.
     */
    protected NameValueList fromParty = new NameValueList(true);
    protected NameValueList toParty = new NameValueList(false);
    protected String agreementRef = "";
    protected String agreementRefType = "";
    protected String agreementRefPMode = "";
    protected String service = "";
    protected String serviceType = "";
    /**
     * The CollaborationInfo Action, written by setAction and parseUserMessage.
     */
    protected String action2 = "";
    protected String conversationId = "";
    protected String mpc = "";
    protected boolean encryptMessaging = false;
    /**
     * One NamedPair per MessageProperties Property, holding name, text and the type attribute in
     * the prefix slot.
     */
    protected Vector messageProperties = new Vector<>();
    /**
     * One MimePart per PartInfo, in document order. The EDIDataPartId setting indexes into this
     * list.
     */
    protected Vector payloadParts = new Vector<>();
    /**
     * Holds the Error signals that were received and the errors recorded by addError.
     * checkReceiveErrors reports them, and resetRequest and resetReceiptState clear them.
     */
    protected Vector errors = new Vector<>();
    /**
     * Replaced by buildReceipt. processAttachments builds a new receipt only when this is null or
     * isComplete reports true.
     */
    protected As4Receipt receiptMessage = new As4Receipt();
    /**
     * The receipt read from the last Receipt element of any SignalMessage. parseReceipt replaces
     * it each time.
     */
    protected As4Receipt signalReceipt = new As4Receipt();
    /**
     * When true, the code closes messageInputStream and sets it to null after a failed read or
     * after security processing, then clears this flag.
     */
    protected boolean ownsInputStream = false;
    private CertificateEntry certificate = null;
    private String signatureMethod = "SHA256";
    private String signatureHash = "";
    private CertificateEntry signingCertificate = null;
    private String key = "";
    private CertificateEntry recipientCertificate = null;
    private Vector certificates = new Vector<>();
    private String recipientKey = "";
    /**
     * Set by parseUserMessage and cleared by resetReceiptState. processAttachments writes payloads
     * and builds a receipt only when it is set.
     */
    private boolean userMessageFound = false;
    private boolean closeStreamAfterProcessing = true;
    /**
     * Sent to the processor as its log filter. log() writes to the ".log" file only when the
     * filter enables "log".
     */
    private String logOptions = "all";
    protected FileLogger messageStore = null;
    /**
     * Only 0 (errors), 1 (info) and 2 (debug) pass setLogLevel. log() drops any message whose
     * level is above this value.
     */
    private int logLevel = 1;
    protected InputStream messageInputStream = null;
    private byte[] emptyPayload = EdiComponent.EMPTY_BYTES;
    /**
     * Raw HTTP header lines. readMessage joins them and passes them to processor.parseContentType
     * before it reads.
     */
    protected Vector headerLines = new Vector<>();
    protected boolean bufferRequest = true;
    protected boolean useStatusCodeOnly = false;
    protected boolean warnOnReceiptFailure = false;
    /**
     * Passed to the processor through setPartData, both before reading and before security
     * processing.
     */
    protected String tempPath = "";
    /**
     * Checked in parseMessage only when the message type has the UserMessage bit (2).
     */
    private boolean requireEncryption = false;
    private boolean requireSignature = false;
    private String extraInfo = "";
    private int retryCount = 0;
    private String filter = "";
    private boolean useNonce = true;
    /**
     * The name of a PartProperties Property whose value becomes the part's file name. The name is
     * matched ignoring case.
     */
    private String filenameProperty = "";
    /**
     * Bit flags set while parsing: 1 PullRequest, 2 UserMessage, 4 Receipt, 8 Error. For example,
     * a signal that carries both a Receipt and an Error gives 12. parseMessageHeader rejects 0,
     * and resetRequest writes 0 back.
     */
    private int messageType = 0;
    private boolean attachXMLFiles = true;
    private boolean allowWarnings = false;
    /**
     * 0 reset, 1 header read, 2 parsed, 3 receipt created. parseMessage and createReceipt return
     * early once their stage is reached.
     */
    protected int processState = 0;
    protected EbmsProcessor processor = null;
    /**
     * A header parse error with code 1201 that readMessage did not throw. parseMessage parses the
     * header again after security processing and clears this only if that second parse succeeds.
     */
    protected ProviderException pendingError = null;
    private int signingSecurityTokenFormat = 0;
    private int encryptionSecurityTokenFormat = 0;
    private boolean buildInclusiveNamespaces = true;
    private boolean transformReceipt = true;
    private boolean normalizeIssuerSubject = true;
    private boolean forceSigningCert = true;
    private boolean quoteFilename = true;
    /**
     * Filled by parseMessage from the processor's content items after security processing.
     */
    private Vector wsseHeaderPayloadNodes = new Vector<>();
    private int contentTransferEncoding = 4;
    /**
     * Encoded CA certificates for checking the signer. The SignerCACert setting replaces the list,
     * or appends to it when the value starts with '+'. The list is passed to the processor in
     * parseMessage.
     */
    private Vector signerCaCerts = new Vector<>();
    private boolean verifySignerCertChain = false;
    private int ttl = 0;
    private boolean signTtl = false;
    private boolean enableSendingSoap = false;
    private boolean writeLogFilesToEvent = false;
    private boolean enableTokenReferenceTokenType = false;
    private boolean useTransformedXMLAttachment = true;
    /**
     * Entries of the form "DebugSymmetricKey=value", added by the DebugSymmetricKey setting and
     * cleared by resetRequest.
     */
    private Vector debugSymmetricKeys = new Vector<>();
    private boolean includeX509Certificate = false;
    /**
     * Built when RolloverCertSubject is set, from the store, password and type held at that
     * moment. It is passed to the processor as the fallback certificate.
     */
    private CertificateEntry rolloverCert;
    private CertificateEntry rolloverSigningCert;
    private String rolloverCertStore = "";
    private String rolloverCertStorePassword = "";
    private int rolloverCertStoreType = 0;
    private String rolloverSigningCertStore = "";
    private String rolloverSigningCertStorePassword = "";
    private int rolloverSigningCertStoreType = 0;
    /**
     * When true and the message is signed, buildReceipt writes one NonRepudiationInformation entry
     * per signature reference. Otherwise the receipt copies the UserMessage.
     */
    private boolean useNonRepudiation = true;

    /**
     * Order matters here: messageStore must exist before the processor gets it as its audit
     * logger. Setters called later, such as setKey and the setters profiles use, forward to the
     * processor and so need it in place.
     */
    public EdiComponent(String componentName, Object controlObj, Object configSource) {
        super(controlObj, configSource);
        this.componentName = componentName;
        messageStore = new FileLogger(this);
        processor = new EbmsProcessor(this, configSource);
        processor.setAuditLogger(messageStore);
        setHttpVersion("1.1");
        // The user agent embeds componentName, so each subclass sends a distinct agent string.
        setUserAgent("IPWorks EDI " + componentName + " Component - www.acmesoft.example");
        profile = 0;
        ebPrefix = "eb3";
        soapPrefix = "soapenv";
        enableSendingSoap = false;
    }

    public boolean getIncludeX509Certificate() {
        return includeX509Certificate;
    }

    public void setIncludeX509Certificate(boolean includeX509Certificate) {
        this.includeX509Certificate = includeX509Certificate;
    }

    public void setRecipientKey(String recipientKey) {
        // Kept in step with the processor so that the RecipientKey setting reads back what was
        // given.
        this.recipientKey = recipientKey;
        processor.setRecipientKey(recipientKey);
    }

    public String getRecipientKey() {
        return recipientKey;
    }

    public void setKey(String key) {
        // Same pattern as setRecipientKey: the value is stored here and also given to the
        // processor.
        this.key = key;
        processor.setKeyValue(key);
    }

    public String getKey() {
        return key;
    }

    public int getContentTransferEncoding() {
        return contentTransferEncoding;
    }

    public void setContentTransferEncoding(int contentTransferEncoding) {
        this.contentTransferEncoding = contentTransferEncoding;
    }

    public String getPullRefToMessageId() {
        return pullRefToMessageId;
    }

    public void setPullRefToMessageId(String pullRefToMessageId) {
        this.pullRefToMessageId = pullRefToMessageId;
    }

    public String getPullConversationId() {
        return pullConversationId;
    }

    public void setPullConversationId(String pullConversationId) {
        this.pullConversationId = pullConversationId;
    }

    public String getPullAgreementRef() {
        return pullAgreementRef;
    }

    public void setPullAgreementRef(String pullAgreementRef) {
        this.pullAgreementRef = pullAgreementRef;
    }

    public String getPullService() {
        return pullService;
    }

    public void setPullService(String pullService) {
        this.pullService = pullService;
    }

    public String getPullServiceType() {
        return pullServiceType;
    }

    public void setPullServiceType(String pullServiceType) {
        this.pullServiceType = pullServiceType;
    }

    public String getPullAction() {
        return pullAction;
    }

    public void setPullAction(String pullAction) {
        this.pullAction = pullAction;
    }

    public int getWsseHeaderPayloadNodesCount() {
        return wsseHeaderPayloadNodes.size();
    }

    /**
     * Vector.setSize pads with null when it grows and drops the trailing entries when it shrinks.
     * A padded slot reads back through the getter as null, not "".
     */
    public void setWsseHeaderPayloadNodesCount(int wsseHeaderPayloadNodesCount) {
        wsseHeaderPayloadNodes.setSize(wsseHeaderPayloadNodesCount);
    }

    public String getWsseHeaderPayloadNode(int wsseHeaderPayloadNodeIndex) {
        // Out-of-range indexes give "", and the setter below ignores them without raising
        // anything.
        if (wsseHeaderPayloadNodeIndex >= 0 && wsseHeaderPayloadNodeIndex < wsseHeaderPayloadNodes.size()) {
            return (String) wsseHeaderPayloadNodes.get(wsseHeaderPayloadNodeIndex);
        }
        return "";
    }

    public void setWsseHeaderPayloadNode(int wsseHeaderPayloadNodeIndex, String wsseHeaderPayloadNode) {
        if (wsseHeaderPayloadNodeIndex >= 0 && wsseHeaderPayloadNodeIndex < wsseHeaderPayloadNodes.size()) {
            wsseHeaderPayloadNodes.setElementAt(wsseHeaderPayloadNode, wsseHeaderPayloadNodeIndex);
        }
    }

    public void setQuoteFilename(boolean quoteFilename) {
        this.quoteFilename = quoteFilename;
    }

    public boolean isQuoteFilename() {
        return quoteFilename;
    }

    public boolean isNormalizeIssuerSubject() {
        return normalizeIssuerSubject;
    }

    public void setNormalizeIssuerSubject(boolean normalizeIssuerSubject) {
        this.normalizeIssuerSubject = normalizeIssuerSubject;
    }

    public boolean isTransformReceipt() {
        return transformReceipt;
    }

    public void setTransformReceipt(boolean transformReceipt) {
        this.transformReceipt = transformReceipt;
    }

    public boolean isBuildInclusiveNamespaces() {
        return buildInclusiveNamespaces;
    }

    public void setBuildInclusiveNamespaces(boolean buildInclusiveNamespaces) {
        this.buildInclusiveNamespaces = buildInclusiveNamespaces;
    }

    public int getSigningSecurityTokenFormat() {
        return signingSecurityTokenFormat;
    }

    public void setSigningSecurityTokenFormat(int signingSecurityTokenFormat) {
        this.signingSecurityTokenFormat = signingSecurityTokenFormat;
    }

    public int getEncryptionSecurityTokenFormat() {
        return encryptionSecurityTokenFormat;
    }

    public void setEncryptionSecurityTokenFormat(int encryptionSecurityTokenFormat) {
        this.encryptionSecurityTokenFormat = encryptionSecurityTokenFormat;
    }

    public String getLogOptions() {
        return logOptions;
    }

    public void setLogOptions(String logOptions) {
        // The LogOptions setting lowercases the value before it reaches this method. Direct
        // callers pass it through unchanged.
        this.logOptions = logOptions;
        if (getProcessor() != null) {
            processor.setLogFilter(logOptions);
        }
    }

    /**
     * Returns the log file-name template, not a stored message. updateMessageId and
     * applyAs4FromRename search it for placeholders.
     */
    public String getStoredMessage() {
        return messageStore.getFileNameTemplate();
    }

    public void setDataDirectory(String dataDirectory) {
        this.dataDirectory = dataDirectory;
    }

    public void setMpc(String mpc) {
        this.mpc = mpc;
    }

    public int getCompressionType() {
        return compressionType;
    }

    public void setCompressionType(int compressionType) {
        // Any value other than 0 or 1 throws code 1220, which addError maps to EBMS:0303
        // DecompressionFailure, and leaves the field unchanged.
        if (compressionType != 0 && compressionType != 1) {
            throw new ProviderException(1220, "Invalid compression type: " + compressionType);
        }
        this.compressionType = compressionType;
    }

    public void setEncryptionAlgorithm(String encryptionAlgorithm) {
        this.encryptionAlgorithm = encryptionAlgorithm;
    }

    public void setRsaHashAlgorithm(String rsaHashAlgorithm) {
        this.rsaHashAlgorithm = rsaHashAlgorithm;
    }

    public String getRsaHashAlgorithm() {
        return rsaHashAlgorithm;
    }

    public String getMgf1HashAlgorithm() {
        return mgf1HashAlgorithm;
    }

    public void setMgf1HashAlgorithm(String mgf1HashAlgorithm) {
        this.mgf1HashAlgorithm = mgf1HashAlgorithm;
    }

    public void setOaepParams(String oaepParams) {
        this.oaepParams = oaepParams;
    }

    public String getOaepParams() {
        return oaepParams;
    }

    public void setTransportMode(int transportMode) {
        this.transportMode = transportMode;
    }

    public NameValueList getFromParty() {
        return fromParty;
    }

    public NameValueList getToParty() {
        return toParty;
    }

    // The first PartyId of the From/To party; the role is kept as the list's namespace (ebMS 3 Role).
    public void setFromId(String id) {
        setPartyId(fromParty, id);
    }

    public void setFromRole(String role) {
        fromParty.setNamespace(role);
    }

    public void setToId(String id) {
        setPartyId(toParty, id);
    }

    public void setToRole(String role) {
        toParty.setNamespace(role);
    }

    /**
     * An empty list gets a new entry with an empty type. Otherwise only the name of entry 0
     * changes, and its type and any further PartyIds stay. For example, the list
     * [("a","t1"),("b","")] with id "x" becomes [("x","t1"),("b","")].
     */
    private static void setPartyId(NameValueList party, String id) {
        if (party.size() == 0) {
            party.add(id, "");
        } else {
            party.setName(0, id);
        }
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    // The smallest key size (bits) a profile asks of the keys in use; kept for the profile, not checked here.
    public int getMinKeySize() {
        return minKeySize;
    }

    public void setMinKeySize(int minKeySize) {
        this.minKeySize = minKeySize;
    }

    // LogFile: the name template of the log files written under the LogDirectory (placeholders go through accept)
    public void setLogFile(String logFile) {
        messageStore.setFileNameTemplate(logFile);
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public void setSecurityMode(int securityMode) {
        this.securityMode = securityMode;
    }

    public void setTokenUser(String tokenUser) {
        this.tokenUser = tokenUser;
    }

    public void setTokenPassword(String tokenPassword) {
        this.tokenPassword = tokenPassword;
    }

    public void setTokenPasswordType(int tokenPasswordType) {
        this.tokenPasswordType = tokenPasswordType;
    }


    public CertificateEntry getSigningCertificate() {
        return signingCertificate;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    /**
     * 0 only records the value and keeps whatever an earlier profile set. 1 applies the basic RSA
     * settings. 2 adds required signing and encryption with token format 1. 3 applies ECDSA
     * signing with ECDH-ES key agreement, AES-128 key wrap and ConcatKDF. 4 and 5 both apply the
     * EdDSA settings. Any other value throws 1219 and leaves the profile unchanged.
     */
    public void setProfile(int profile) {
        if (profile == 0) {
            this.profile = profile;
        } else if (profile == 1) {
            this.profile = profile;
            applyBasicProfile();
        } else if (profile != 4 && profile != 5) {
            // Each setter here goes through the processor where it has one, so the processor sees
            // the same algorithms as these fields.
            if (profile == 2) {
                this.profile = profile;
                setCompressionType(1);
                setAttachXMLFiles(true);
                setEncryptionAlgorithm("AES128GCM");
                setRequireEncryption(true);
                setRequireSignature(true);
                setSignatureMethod("SHA256");
                setRsaHashAlgorithm("SHA256");
                setReferenceHashAlgorithm("SHA256");
                setMgf1HashAlgorithm("SHA256");
                setEncryptionSecurityTokenFormat(1);
                setSigningSecurityTokenFormat(1);
            } else {
                if (profile != 3) {
                    throw new ProviderException(1219, "Invalid profile value: " + profile);
                }
                this.profile = profile;
                setCompressionType(1);
                setAttachXMLFiles(true);
                setRequireEncryption(true);
                setEncryptionAlgorithm("AES128GCM");
                setRequireSignature(true);
                setSignatureMethod("ECDSA-SHA256");
                setEncryptionSecurityTokenFormat(0);
                setSigningSecurityTokenFormat(3);
                setForceSigningCert(true);
                // setKeyDerivationDigestMethod, a few lines below, calls
                // processor.setDigestAlgorithm, the same call setSignatureHash makes. Whichever of
                // the two runs last decides the processor's digest setting.
                setKeyEncryptionAlgorithm("http://www.w3.org/2001/04/xmlenc#kw-aes128");
                setKeyAgreementMethod("http://www.w3.org/2009/xmlenc11#ECDH-ES");
                setKeyDerivationMethod("http://www.w3.org/2009/xmlenc11#ConcatKDF");
                setKeyDerivationDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256");
            }
        } else {
            this.profile = profile;
            applyEddsaProfile();
        }
    }

    /**
     * Unlike profile 2, this does not require signing or encryption. It turns on duplicate
     * detection by writing the field directly.
     */
    private void applyBasicProfile() {
        setCompressionType(1);
        setAttachXMLFiles(true);
        setEncryptionAlgorithm("AES128GCM");
        detectDuplicates = true;
        setSignatureMethod("SHA256");
        setRsaHashAlgorithm("SHA256");
        setReferenceHashAlgorithm("SHA256");
        setMgf1HashAlgorithm("SHA256");
    }

    /**
     * Sets the minimum key size field to 15360, which is stored but not checked here. The short
     * names given to the algorithm setters are turned into the processor's names by the same
     * setters.
     */
    private void applyEddsaProfile() {
        setCompressionType(1);
        setAttachXMLFiles(true);
        detectDuplicates = true;
        setReferenceHashAlgorithm("SHA256");
        setMinKeySize(15360);
        setSignatureHash("SHA256");
        setSignatureMethod("EDDSA-ED25519");
        setEncryptionAlgorithm("AES128GCM");
        setKeyAgreementMethod("X25519");
        setKeyDerivationMethod("HKDF");
        setKeyEncryptionAlgorithm("KW-AES128");
    }

    public Vector getErrors() {
        return errors;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setRefToMessageId(String refToMessageId) {
        this.refToMessageId = refToMessageId;
    }

    public void setService(String service) {
        this.service = service;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public void setAction(String action) {
        this.action2 = action;
    }

    public void setAgreementRef(String agreementRef) {
        this.agreementRef = agreementRef;
    }

    public String getAgreementRefPMode() {
        return agreementRefPMode;
    }

    public void setAgreementRefPMode(String agreementRefPMode) {
        this.agreementRefPMode = agreementRefPMode;
    }

    public String getAgreementRefType() {
        return agreementRefType;
    }

    public void setAgreementRefType(String agreementRefType) {
        this.agreementRefType = agreementRefType;
    }

    public void setSignatureMethod(String signatureMethod) {
        boolean isName = !signatureMethod.startsWith("http://");
        processor.setSignatureAlgorithm(signatureMethod);
        String algorithm = processor.getSignatureAlgorithm();
        if (isName) {
            TextBuffer sb = new TextBuffer();
            new XmlSignatureUriMapper(null, new Object()).signatureUriToName(algorithm, sb);
            algorithm = sb.getText();
            // Drops the "RSA-" prefix so that an RSA name is stored by its hash part alone. For
            // example, a mapped name "RSA-SHA256" is stored as "SHA256", while "ECDSA-SHA256" is
            // kept whole.
            if (algorithm.startsWith("RSA-")) {
                algorithm = algorithm.substring(4);
            }
        }
        this.signatureMethod = algorithm;
    }

    public String getSignatureHash() {
        return signatureHash;
    }

    public void setSignatureHash(String signatureHash) {
        // A short name is stored as the name mapped back from the processor's digest URI. A URI
        // input is stored as the processor returns it.
        boolean isName = !signatureHash.startsWith("http://");
        processor.setDigestAlgorithm(signatureHash);
        if (isName) {
            XmlSignatureUriMapper mapper = new XmlSignatureUriMapper();
            TextBuffer sb = new TextBuffer();
            mapper.digestUriToName(processor.getDigestAlgorithm(), sb);
            this.signatureHash = sb.getText();
        } else {
            this.signatureHash = processor.getDigestAlgorithm();
        }
    }

    public void setRecipientCertificate(CertificateEntry recipientCertificate) {
        this.recipientCertificate = recipientCertificate;
    }

    /** The encryption (recipient) certificate as encoded text; empty clears it. */
    public void setEncryptionCert(String encoded) {
        setRecipientCertificate(StringUtil.isNullOrEmpty(encoded) ? null : new CertStoreConfig(encoded));
    }

    public CertificateEntry getRecipientCertificate() {
        return recipientCertificate;
    }

    public String getHeaderLines() {
        // Joins the stored lines into one block. readMessage passes that block to the processor to
        // find the content type.
        return HeaderParser.joinHeaders(headerLines);
    }

    public void addHeaderLine(String headerLine) {
        HeaderParser.addHeaderLine(headerLines, headerLine);
    }

    public int getMessageType() {
        return messageType;
    }

    public boolean isAttachXMLFiles() {
        return attachXMLFiles;
    }

    public void setAttachXMLFiles(boolean attachXMLFiles) {
        this.attachXMLFiles = attachXMLFiles;
    }

    public boolean isAllowWarnings() {
        return allowWarnings;
    }

    public void setAllowWarnings(boolean allowWarnings) {
        this.allowWarnings = allowWarnings;
    }

    public boolean isForceSigningCert() {
        return forceSigningCert;
    }

    public void setForceSigningCert(boolean forceSigningCert) {
        this.forceSigningCert = forceSigningCert;
    }

    public String getReferenceHashAlgorithm() {
        return referenceHashAlgorithm;
    }

    public void setReferenceHashAlgorithm(String referenceHashAlgorithm) {
        this.referenceHashAlgorithm = referenceHashAlgorithm;
    }

    public String getKeyEncryptionAlgorithm() {
        return keyEncryptionAlgorithm;
    }

    public void setKeyEncryptionAlgorithm(String keyEncryptionAlgorithm) {
        // Same name-or-URI rule as setSignatureMethod, but EbmsProcessor's static mappers turn the
        // processor's value back into a short name.
        boolean isName = !keyEncryptionAlgorithm.startsWith("http://");
        processor.setKeyEncryptionAlgorithm(keyEncryptionAlgorithm);
        if (isName) {
            this.keyEncryptionAlgorithm = EbmsProcessor.toKeyEncryptionName(processor.getKeyEncryptionAlgorithm());
        } else {
            this.keyEncryptionAlgorithm = processor.getKeyEncryptionAlgorithm();
        }
    }

    public String getKeyAgreementMethod() {
        return keyAgreementMethod;
    }

    public void setKeyAgreementMethod(String keyAgreementMethod) {
        boolean isName = !keyAgreementMethod.startsWith("http://");
        processor.setKeyAgreementAlgorithm(keyAgreementMethod);
        if (isName) {
            this.keyAgreementMethod = EbmsProcessor.toKeyAgreementName(processor.getKeyAgreementAlgorithm());
        } else {
            this.keyAgreementMethod = processor.getKeyAgreementAlgorithm();
        }
    }

    public String getKeyDerivationMethod() {
        return keyDerivationMethod;
    }

    public void setKeyDerivationMethod(String keyDerivationMethod) {
        boolean isName = !keyDerivationMethod.startsWith("http://");
        processor.setKeyDerivationAlgorithm(keyDerivationMethod);
        if (isName) {
            this.keyDerivationMethod = EbmsProcessor.toKeyDerivationName(processor.getKeyDerivationAlgorithm());
        } else {
            this.keyDerivationMethod = processor.getKeyDerivationAlgorithm();
        }
    }

    public String getKeyDerivationDigestMethod() {
        return keyDerivationDigestMethod;
    }

    public void setKeyDerivationDigestMethod(String keyDerivationDigestMethod) {
        // Unlike the other algorithm setters, a short name is stored exactly as given, not mapped
        // back from the processor.
        boolean isName = !keyDerivationDigestMethod.startsWith("http://");
        processor.setDigestAlgorithm(keyDerivationDigestMethod);
        if (isName) {
            this.keyDerivationDigestMethod = keyDerivationDigestMethod;
        } else {
            this.keyDerivationDigestMethod = processor.getDigestAlgorithm();
        }
    }

    public FileLogger getMessageStore() {
        return messageStore;
    }

    public EbmsProcessor getProcessor() {
        return processor;
    }

    @Override
    public void reset() {
        resetRequest();
    }

    /**
     * Builds the receipt at most once per request. After it succeeds processState is 3, so later
     * calls only log at debug level until resetRequest runs.
     */
    public void createReceipt(String messageID, String parentMessage, String signature) {
        if (processState >= 3) {
            log(2, "The receipt is already created and will not be re-created.");
            return;
        }
        log(1, "Creating receipt.");
        buildReceipt(messageID, parentMessage, signature);
        processState = 3;
        log(1, "Finished creating receipt.");
    }

    @Override
    protected String getConfigValue(ConfigSetting attr) throws ProviderException {
        if (attr.isProp("BufferRequest")) {
            if (attr.isGet()) {
                return "" + bufferRequest;
            }
            bufferRequest = attr.getValAsBool();
        } else if (attr.isProp("UseStatusCodeOnly")) {
            if (attr.isGet()) {
                return "" + useStatusCodeOnly;
            }
            useStatusCodeOnly = attr.getValAsBool();
        } else if (attr.isProp("WarnOnReceiptFailure")) {
            if (attr.isGet()) {
                return "" + warnOnReceiptFailure;
            }
            warnOnReceiptFailure = attr.getValAsBool();
        } else if (attr.isProp("TempPath")) {
            if (attr.isGet()) {
                return "" + tempPath;
            }
            tempPath = attr.getVal();
        } else if (attr.isProp("LogOptions")) {
            if (attr.isGet()) {
                return getLogOptions();
            }
            // The value is lowercased before it is stored, so a mixed-case value reads back in
            // lower case.
            setLogOptions(attr.getVal().toLowerCase());
        } else if (attr.isProp("PullMessageId")) {
            if (attr.isGet()) {
                return getPullMessageId();
            }
        } else if (attr.isProp("CompressXmlPayloads")) {
            if (attr.isGet()) {
                return "" + isCompressXmlPayloads();
            }
            setCompressXmlPayloads(attr.getValAsBool());
        } else if (attr.isProp("DetectDuplicates")) {
            if (attr.isGet()) {
                return "" + detectDuplicates;
            }
            detectDuplicates = attr.getValAsBool();
        } else if (attr.isProp("CloseStreamAfterProcessing")) {
            if (attr.isGet()) {
                return "" + closeStreamAfterProcessing;
            }
            closeStreamAfterProcessing = attr.getValAsBool();
        } else if (attr.isProp("IdRight")) {
            if (attr.isGet()) {
                return "" + idRight;
            }
            idRight = attr.getVal();
        } else if (attr.isProp("LogLevel")) {
            if (attr.isGet()) {
                return "" + logLevel;
            }
            // Goes through setLogLevel, so values outside 0..2 throw 1223 here as well.
            setLogLevel(attr.getValAsInt());
        } else if (attr.isProp("RequireEncryption")) {
            if (attr.isGet()) {
                return "" + requireEncryption;
            }
            setRequireEncryption(attr.getValAsBool());
        } else if (attr.isProp("RequireSignature")) {
            if (attr.isGet()) {
                return "" + requireSignature;
            }
            setRequireSignature(attr.getValAsBool());
        } else if (attr.isProp("UseNonce")) {
            if (attr.isGet()) {
                return "" + useNonce;
            }
            setUseNonce(attr.getValAsBool());
        } else if (attr.isProp("FilenameProperty")) {
            if (attr.isGet()) {
                return "" + filenameProperty;
            }
            filenameProperty = attr.getRawVal();
        } else if (attr.isProp("MessageType")) {
            if (attr.isGet()) {
                return "" + messageType;
            }
        } else if (attr.isProp("AttachXMLFiles")) {
            if (attr.isGet()) {
                return "" + isAttachXMLFiles();
            }
            setAttachXMLFiles(attr.getValAsBool());
        } else if (attr.isProp("AllowWarnings")) {
            if (attr.isGet()) {
                return "" + isAllowWarnings();
            }
            setAllowWarnings(attr.getValAsBool());
        } else if (attr.isProp("FromIdCount")) {
            if (attr.isGet()) {
                return "" + getFromParty().size();
            }
            // Resizing the party list changes how many indexed FromId and FromIdType entries
            // exist. Those entries read and write the PartyId name and type at attr.getIdx().
            getFromParty().resize(attr.getValAsInt());
        } else if (attr.isProp("FromId")) {
            int index = attr.getIdx();
            if (attr.isGet()) {
                return "" + getFromParty().getName(index);
            }
            getFromParty().setName(index, attr.getVal());
        } else if (attr.isProp("FromIdType")) {
            int index = attr.getIdx();
            if (attr.isGet()) {
                return "" + getFromParty().getValue(index);
            }
            getFromParty().setValue(index, attr.getVal());
        } else if (attr.isProp("ToIdCount")) {
            if (attr.isGet()) {
                return "" + getToParty().size();
            }
            getToParty().resize(attr.getValAsInt());
        } else if (attr.isProp("ToId")) {
            int index = attr.getIdx();
            if (attr.isGet()) {
                return "" + getToParty().getName(index);
            }
            getToParty().setName(index, attr.getVal());
        } else if (attr.isProp("ToIdType")) {
            int index = attr.getIdx();
            if (attr.isGet()) {
                return "" + getToParty().getValue(index);
            }
            getToParty().setValue(index, attr.getVal());
        } else if (attr.isProp("agreementRefPMode")) {
            if (attr.isGet()) {
                return "" + getAgreementRefPMode();
            }
            setAgreementRefPMode(attr.getVal());
        } else if (attr.isProp("agreementRefType")) {
            if (attr.isGet()) {
                return "" + getAgreementRefType();
            }
            setAgreementRefType(attr.getVal());
        } else if (attr.isProp("RSAHashAlgorithm") || attr.isProp("OAEPRSAHashAlgorithm")) {
            if (attr.isGet()) {
                return "" + getRsaHashAlgorithm();
            }
            setRsaHashAlgorithm(attr.getVal());
        } else if (attr.isProp("MGF1HashAlgorithm") || attr.isProp("OAEPMGF1HashAlgorithm")) {
            if (attr.isGet()) {
                return "" + getMgf1HashAlgorithm();
            }
            setMgf1HashAlgorithm(attr.getVal());
        } else if (attr.isProp("OAEPParams")) {
            if (attr.isGet()) {
                return "" + getOaepParams();
            }
            setOaepParams(attr.getVal());
        } else if (attr.isProp("SigningSecurityTokenFormat")) {
            if (attr.isGet()) {
                return "" + getSigningSecurityTokenFormat();
            }
            setSigningSecurityTokenFormat(attr.getValAsInt());
        } else if (attr.isProp("EncryptionSecurityTokenFormat")) {
            if (attr.isGet()) {
                return "" + getEncryptionSecurityTokenFormat();
            }
            setEncryptionSecurityTokenFormat(attr.getValAsInt());
        } else if (attr.isProp("BuildInclusiveNamespaces")) {
            if (attr.isGet()) {
                return "" + isBuildInclusiveNamespaces();
            }
            setBuildInclusiveNamespaces(attr.getValAsBool());
        } else if (attr.isProp("TransformReceipt")) {
            if (attr.isGet()) {
                return "" + isTransformReceipt();
            }
            setTransformReceipt(attr.getValAsBool());
        } else if (attr.isProp("EBPrefix")) {
            if (attr.isGet()) {
                return "" + getEbPrefix();
            }
            setEbPrefix(attr.getVal());
        } else if (attr.isProp("SOAPPrefix")) {
            if (attr.isGet()) {
                return "" + getSoapPrefix();
            }
            setSoapPrefix(attr.getVal());
        } else if (attr.isProp("normalizeIssuerSubject")) {
            if (attr.isGet()) {
                return "" + isNormalizeIssuerSubject();
            }
            setNormalizeIssuerSubject(attr.getValAsBool());
        } else if (attr.isProp("EDIDataPartId")) {
            int index = attr.getIdx();
            // The index comes straight from the setting. Vector.get throws for an index outside
            // payloadParts, and a null entry is skipped for both get and set.
            MimePart part = (MimePart) payloadParts.get(index);
            if (part != null) {
                if (attr.isGet()) {
                    return part.getHref();
                }
                part.setHref(attr.getRawVal());
            }
        } else if (attr.isProp("ForceSigningCert")) {
            if (attr.isGet()) {
                return "" + isForceSigningCert();
            }
            setForceSigningCert(attr.getValAsBool());
        } else if (attr.isProp("ReferenceHashAlgorithm")) {
            if (attr.isGet()) {
                return "" + getReferenceHashAlgorithm();
            }
            setReferenceHashAlgorithm(attr.getVal());
        } else if (attr.isProp("KeyEncryptionAlgorithm")) {
            if (attr.isGet()) {
                return "" + getKeyEncryptionAlgorithm();
            }
            setKeyEncryptionAlgorithm(attr.getVal());
        } else if (attr.isProp("KeyAgreementMethod")) {
            if (attr.isGet()) {
                return "" + getKeyAgreementMethod();
            }
            setKeyAgreementMethod(attr.getVal());
        } else if (attr.isProp("KeyDerivationMethod")) {
            if (attr.isGet()) {
                return "" + getKeyDerivationMethod();
            }
            setKeyDerivationMethod(attr.getVal());
        } else if (attr.isProp("KeyDerivationConcatKDFDigestMethod")) {
            if (attr.isGet()) {
                return "" + getKeyDerivationDigestMethod();
            }
            setKeyDerivationDigestMethod(attr.getVal());
        } else if (attr.isProp("QuoteFilename")) {
            if (attr.isGet()) {
                return "" + isQuoteFilename();
            }
            setQuoteFilename(attr.getValAsBool());
        } else if (attr.isProp("WsseHeaderPayloadNodesCount")) {
            if (attr.isGet()) {
                return "" + getWsseHeaderPayloadNodesCount();
            }
            setWsseHeaderPayloadNodesCount(attr.getValAsInt());
        } else if (attr.isProp("WsseHeaderPayloadNode")) {
            int index = attr.getIdx();
            if (attr.isGet()) {
                return "" + getWsseHeaderPayloadNode(index);
            }
            setWsseHeaderPayloadNode(index, attr.getVal());
        } else if (attr.isProp("PullRefToMessageId")) {
            if (attr.isGet()) {
                return "" + getPullRefToMessageId();
            }
            setPullRefToMessageId(attr.getVal());
        } else if (attr.isProp("PullConversationId")) {
            if (attr.isGet()) {
                return "" + getPullConversationId();
            }
            setPullConversationId(attr.getVal());
        } else if (attr.isProp("PullAgreementRef")) {
            if (attr.isGet()) {
                return "" + getPullAgreementRef();
            }
            setPullAgreementRef(attr.getVal());
        } else if (attr.isProp("PullService")) {
            if (attr.isGet()) {
                return "" + getPullService();
            }
            setPullService(attr.getVal());
        } else if (attr.isProp("PullServiceType")) {
            if (attr.isGet()) {
                return "" + getPullServiceType();
            }
            setPullServiceType(attr.getVal());
        } else if (attr.isProp("PullAction")) {
            if (attr.isGet()) {
                return "" + getPullAction();
            }
            setPullAction(attr.getVal());
        } else if (attr.isProp("ContentTransferEncoding")) {
            if (attr.isGet()) {
                return "" + getContentTransferEncoding();
            }
            setContentTransferEncoding(attr.getValAsInt());
        } else if (attr.isProp("SignerCACert")) {
            if (attr.isGet()) {
                return "";
            }
            // A get always returns "", so the CA list can only be written through this setting.
            String cert = attr.getRawVal();
            // a leading '+' appends to the list instead of replacing it
            if (cert.startsWith("+")) {
                signerCaCerts.add(cert.substring(1));
            } else {
                signerCaCerts.clear();
                signerCaCerts.add(cert);
            }
        } else if (attr.isProp("VerifySignerCertChain")) {
            if (attr.isGet()) {
                return verifySignerCertChain + "";
            }
            verifySignerCertChain = attr.getValAsBool();
        } else if (attr.isProp("TTL")) {
            if (attr.isGet()) {
                return ttl + "";
            }
            ttl = attr.getValAsInt();
        } else if (attr.isProp("signTTL")) {
            if (attr.isGet()) {
                return signTtl + "";
            }
            signTtl = attr.getValAsBool();
        } else if (attr.isProp("DebugSymmetricKey")) {
            // Each value is stored with the prefix, and readMessage passes every entry to the
            // processor.
            debugSymmetricKeys.add("DebugSymmetricKey=" + attr.getVal());
        } else if (attr.isProp("EnableSendingSoap")) {
            if (attr.isGet()) {
                return "" + enableSendingSoap;
            }
            enableSendingSoap = attr.getValAsBool();
        } else if (attr.isProp("EnableTokenReferenceTokenType")) {
            if (attr.isGet()) {
                return "" + enableTokenReferenceTokenType;
            }
            enableTokenReferenceTokenType = attr.getValAsBool();
        } else if (attr.isProp("UseTransformedXMLAttachment")) {
            if (attr.isGet()) {
                return "" + useTransformedXMLAttachment;
            }
            useTransformedXMLAttachment = attr.getValAsBool();
        } else if (attr.isProp("FireEDILogInEvent") || attr.isProp("WriteLogFilesToEvent")) {
            if (attr.isGet()) {
                return "" + writeLogFilesToEvent;
            }
            writeLogFilesToEvent = attr.getValAsBool();
        } else if (attr.isProp("MessageTimestamp")) {
            if (attr.isGet()) {
                return messageTimestamp;
            }
        } else if (attr.isProp("MessageTimestampSent")) {
            if (attr.isGet()) {
                return messageTimestampSent;
            }
        } else if (attr.isProp("EncryptMessaging")) {
            if (attr.isGet()) {
                return encryptMessaging + "";
            }
            encryptMessaging = attr.getValAsBool();
        } else if (attr.isProp("SignatureHash")) {
            if (attr.isGet()) {
                return getSignatureHash() + "";
            }
            setSignatureHash(attr.getVal());
        } else if (attr.isProp("RecipientKey")) {
            if (attr.isGet()) {
                return getRecipientKey();
            }
            setRecipientKey(attr.getVal());
        } else if (attr.isProp("Key")) {
            if (attr.isGet()) {
                return getKey();
            }
            setKey(attr.getVal());
        } else if (attr.isProp("IncludeX509Certificate")) {
            if (attr.isGet()) {
                return getIncludeX509Certificate() + "";
            }
            setIncludeX509Certificate(attr.getValAsBool());
        } else if (attr.isProp("RolloverCertStore")) {
            if (attr.isGet()) {
                return rolloverCertStore + "";
            }
            rolloverCertStore = attr.getRawVal();
        } else if (attr.isProp("RolloverCertStorePassword")) {
            if (attr.isGet()) {
                return rolloverCertStorePassword + "";
            }
            rolloverCertStorePassword = attr.getRawVal();
        } else if (attr.isProp("RolloverCertStoreType")) {
            if (attr.isGet()) {
                return rolloverCertStoreType + "";
            }
            rolloverCertStoreType = attr.getValAsInt();
        } else if (attr.isProp("RolloverCertSubject")) {
            if (attr.isGet()) {
                if (rolloverCert != null) {
                    return rolloverCert.getSubjectName();
                }
                return "";
            }
            // The certificate is built from the store, password and type held when the subject is
            // set, so those three must be set before RolloverCertSubject.
            rolloverCert = new CertificateEntry(rolloverCertStoreType, rolloverCertStore, rolloverCertStorePassword, attr.getRawVal());
        } else if (attr.isProp("RolloverSigningCertStore")) {
            if (attr.isGet()) {
                return rolloverSigningCertStore + "";
            }
            rolloverSigningCertStore = attr.getRawVal();
        } else if (attr.isProp("RolloverSigningCertStorePassword")) {
            if (attr.isGet()) {
                return rolloverSigningCertStorePassword + "";
            }
            rolloverSigningCertStorePassword = attr.getRawVal();
        } else if (attr.isProp("RolloverSigningCertStoreType")) {
            if (attr.isGet()) {
                return rolloverSigningCertStoreType + "";
            }
            rolloverSigningCertStoreType = attr.getValAsInt();
        } else if (attr.isProp("RolloverSigningCertSubject")) {
            if (attr.isGet()) {
                if (rolloverSigningCert != null) {
                    return rolloverSigningCert.getSubjectName();
                }
                return "";
            }
            rolloverSigningCert = new CertificateEntry(rolloverSigningCertStoreType, rolloverSigningCertStore, rolloverSigningCertStorePassword, attr.getRawVal());
        } else if (attr.isProp("UseNonRepudiation")) {
            if (attr.isGet()) {
                return useNonRepudiation + "";
            }
            useNonRepudiation = attr.getValAsBool();
        } else if (attr.isProp("CompressionFormat")) {
            if (attr.isGet()) {
                return getCompressionType() + "";
            }
            // CompressionFormat is another name for the compression type and has the same 0/1
            // check.
            setCompressionType(attr.getValAsInt());
        } else {
            if (!attr.isProp("IncludeEBPrefixList")) {
                return super.getConfigValue(attr);
            }
            if (attr.isGet()) {
                return includeEbPrefixList + "";
            }
            includeEbPrefixList = attr.getValAsBool();
        }
        return "";
    }

    /**
     * Compares canonical paths, so ".." segments are resolved before the check. The separator is
     * appended so that a base of "/data/att" does not accept "/data/attic/x". It throws
     * IOException when a canonical path cannot be computed.
     */
    private static boolean isInsideDirectory(String baseDir, String filePath) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(filePath).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return target.startsWith(base);
    }

    /**
     * Logs at error level, then throws 1220. When parseMessage catches the exception, addError
     * turns that code into EBMS:0303 DecompressionFailure.
     */
    private void throwBadGzip() {
        String err = "Bad GZIP format.";
        log(0, err);
        throw new ProviderException(1220, err);
    }

    /**
     * Writes each payload of a received UserMessage. The target is the part's own output stream if
     * it has one, else a file in the attachment directory, else an in-memory buffer stored on the
     * part. Next it writes duplicate-id files, builds the receipt and logs every collected error.
     */
    protected void processAttachments() {
        for (int i = 0; userMessageFound && i < payloadParts.size(); i++) {
            MimePart part = (MimePart) payloadParts.get(i);
            // The dirty flag is read before the part is updated and written back at the end, so
            // this method leaves it as parsing set it.
            boolean dirty = part.isDirty();
            // True only for streams opened here. A stream supplied on the part is left open for
            // its owner.
            boolean closeStream = false;
            OutputStream os = part.getOutputStream();
            try {
                if (os == null && !StringUtil.isEmpty(getAttachmentDirectory())) {
                    new File(attachmentDirectory).mkdirs();
                    String filePath = PathUtils2.buildPath(attachmentDirectory, part.getFileName(), "edi.data");
                    // Rejects any file name that would resolve outside attachmentDirectory, for
                    // example one containing "../". It logs and throws 1204, which addError maps
                    // to EBMS:0011.
                    if (!isInsideDirectory(attachmentDirectory, filePath)) {
                        String err = "Invalid attachment file name: " + part.getFileName();
                        log(0, err);
                        throw new ProviderException(1204, err);
                    }
                    // The part's file name becomes the full path that was written, so callers can
                    // find the file.
                    part.setFileName(filePath);
                    os = new FileOutputStream(filePath);
                    closeStream = true;
                }
                boolean isByteStream = false;
                if (os == null) {
                    os = new ByteArrayOutputStream();
                    closeStream = true;
                    isByteStream = true;
                }
                String href = part.getHref();
                // A non-empty href that does not start with '#' names an attachment. Otherwise the
                // payload is the SOAP body.
                if (!StringUtil.isEmpty(href) && !href.startsWith("#")) {
                    String contentId = href;
                    // Strips "cid:" to get the content id: "cid:p1@host" looks up "p1@host". Any
                    // other external href is looked up verbatim.
                    if (href.startsWith("cid:")) {
                        contentId = href.substring(4);
                    }
                    SwaAttachmentPart payload = processor.findPartById(contentId);
                    if (payload == null) {
                        throw new ProviderException(1204, "Cannot find part href: " + href);
                    }
                    SpoolBuffer source = payload.getContentStream();
                    // Rewound first so the content is copied from its start even if it was read
                    // earlier.
                    source.rewind();
                    InputStream is = source.newInputStream();
                    // compressed payloads have to be unpacked
                    if (!StringUtil.isEmpty(part.getCompressionType())) {
                        // Only "application/gzip", in any case, is accepted. Any other value
                        // throws 1220, and a compressed part without a MIME type throws 1245.
                        if (!StringUtil.equalsIgnoreCase(part.getCompressionType(), "application/gzip")) {
                            throw new ProviderException(1220, "Unsupported compression type: " + part.getCompressionType());
                        }
                        if (StringUtil.isEmpty(part.getContentType())) {
                            throw new ProviderException(1245, "MIME type of the payload is required.");
                        }
                        try {
                            GzipDecompressor gis = new GzipDecompressor(is);
                            gis.setEncoding("");
                            is = gis;
                        } catch (Exception e) {
                            throwBadGzip();
                        }
                    }
                    byte[] buf = new byte[4096];
                    while (true) {
                        int read = 0;
                        try {
                            // While reading, ProviderException codes 101 and 102 are reported as
                            // bad GZIP data. Other codes are rethrown unchanged.
                            read = is.read(buf);
                        } catch (ProviderException ex) {
                            if (ex.getCode() != 102 && ex.getCode() != 101) {
                                throw ex;
                            }
                            throwBadGzip();
                        }
                        // A read of 0 bytes also ends the copy, as end of stream (-1) does.
                        if (read <= 0) {
                            break;
                        }
                        os.write(buf, 0, read);
                    }
                } else {
                    // Body payloads are written from the processor's body bytes in one call.
                    os.write(processor.getBodyBytes());
                }
                if (isByteStream) {
                    // For in-memory targets the collected bytes become the part's data. File and
                    // caller streams keep their content outside the part.
                    part.setData(((ByteArrayOutputStream) os).toByteArray());
                }
                part.setDirty(dirty);
            } catch (IOException e) {
                log(0, "Error writing to stream: " + ProviderException.getErrorText(e));
                // Every I/O failure while writing becomes code 774, with the original exception
                // kept as the cause.
                throw new ProviderException(e, 774, "Error writing to stream: " + ProviderException.getErrorText(e));
            } finally {
                if (closeStream && os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        log(0, "Error closing stream: " + ProviderException.getErrorText(e));
                    }
                }
            }
        }
        // Runs even when no UserMessage was found. Each non-empty id gets a file, and a failure to
        // create one is only logged.
        if (detectDuplicates) {
            if (!StringUtil.isEmpty(messageId) && saveIdFile(true, "messageId", processor.getSoapDocument()) != 0) {
                log(0, "Creation of message id file failed for: " + messageId);
            }
            if (!StringUtil.isEmpty(this.pullMessageId) && saveIdFile(true, "pullMessageId", processor.getSoapDocument()) != 0) {
                log(0, "Creation of message id file failed for: " + this.pullMessageId);
            }
            if (!StringUtil.isEmpty(receiptMessageId) && saveIdFile(true, "receiptMessageId", processor.getSoapDocument()) != 0) {
                log(0, "Creation of message id file failed for: " + receiptMessageId);
            }
        }
        // A receipt is built only for a UserMessage, never in transport mode 2, and only when
        // receiptMessage is null or complete. The processor's security path tells buildReceipt
        // which signature references to cite.
        if (userMessageFound && transportMode != 2 && (receiptMessage == null || receiptMessage.isComplete())) {
            String bodyContent = processor.getSoapDocument();
            TextBuffer securityPath = new TextBuffer();
            processor.getSecurityPaths(securityPath);
            createReceipt(messageId, bodyContent, securityPath.getText());
        }
        // Each collected error is logged at error level here. checkReceiveErrors is what turns
        // errors into an exception.
        for (int i = 0; i < errors.size(); i++) {
            log(0, errors.get(i).toString());
        }
    }

    /**
     * Called by parseMessageHeader before the elements of a new Messaging header are read, so
     * nothing from an earlier message is left behind.
     */
    protected void resetReceiptState() {
        receiptMessageId = "";
        receiptTimestamp = "";
        errorMessageId = "";
        errorTimestamp = "";
        errors.clear();
        receiptMessage.clear();
        signalReceipt.clear();
        userMessageFound = false;
    }

    /**
     * Every error fires an error event and is logged. Only matching errors go into the exception
     * text: those whose reference equals refToMessageId, all errors when refToMessageId is empty,
     * or the single error when there is one. With allowWarnings, warnings (errorNumber 0) are left
     * out. For example, with errors referencing "A" and "B" and refToMessageId "A", only A's text
     * is thrown, under code 1213.
     */
    protected void checkReceiveErrors(String refToMessageId) {
        if (getErrors() != null && errors.size() > 0) {
            String errorSummary = "";
            for (int i = 0; i < errors.size(); i++) {
                ErrorInfo ei = (ErrorInfo) errors.get(i);
                String errorStr = ei.toString();
                fireError(1213, errorStr);
                log(0, "Receive error: " + errorStr);
                // a single error is reported even if its reference does not match
                if ((StringUtil.isEmpty(refToMessageId) || refToMessageId.equals(ei.getRefToMessageId()) || errors.size() == 1)
                        && (!allowWarnings || ei.getErrorNumber() != 0)) {
                    // Lines are joined with CRLF, so two matching errors give "e1\r\ne2".
                    if (!StringUtil.isEmpty(errorSummary)) {
                        errorSummary = errorSummary + "\r\n";
                    }
                    errorSummary = errorSummary + errorStr;
                }
            }
            if (!StringUtil.isEmpty(errorSummary)) {
                throw new ProviderException(1213, errorSummary);
            }
        }
    }

    @Override
    protected void resetRequest() {
        super.resetRequest();
        setTimeout(60);
        processState = 0;
        messageInputStream = null;
        emptyPayload = EMPTY_BYTES;
        messageId = "";
        messageIdAlt = "";
        messageIdSet = false;
        messageTimestamp = "";
        refToMessageId = "";
        messageTimestampSent = "";
        fromParty.clear();
        toParty.clear();
        agreementRef = "";
        agreementRefType = "";
        agreementRefPMode = "";
        service = "";
        serviceType = "";
        action2 = "";
        conversationId = "";
        messageProperties.clear();
        payloadParts.clear();
        pullMessageId = "";
        pullTimestamp = "";
        pullRefToMessageId = "";
        pullConversationId = "";
        pullAgreementRef = "";
        pullService = "";
        pullServiceType = "";
        pullAction = "";
        receiptMessageId = "";
        receiptTimestamp = "";
        errorMessageId = "";
        errorTimestamp = "";
        tempPath = "";
        profile = 0;
        errors.clear();
        receiptMessage.clear();
        signalReceipt.clear();
        processor.reset();
        transportMode = 0;
        compressionType = 0;
        encryptionAlgorithm = "AES128GCM";
        keyEncryptionAlgorithm = "http://www.w3.org/2009/xmlenc11#rsa-oaep";
        rsaHashAlgorithm = "SHA256";
        referenceHashAlgorithm = "SHA256";
        mgf1HashAlgorithm = "SHA256";
        xmlHeaderPrefix = "";
        auxiliaryName = "";
        mpc = "";
        dataDirectory = "";
        attachmentDirectory = "";
        compressXmlPayloads = true;
        detectDuplicates = false;
        duplicateDetected = false;
        closeStreamAfterProcessing = true;
        // Only the field is reset here. readMessage passes the log level to the processor again
        // before the next read.
        logLevel = 1;
        requireEncryption = false;
        requireSignature = false;
        extraInfo = "";
        retryCount = 0;
        filter = "";
        useNonce = true;
        filenameProperty = "";
        messageType = 0;
        attachXMLFiles = true;
        allowWarnings = false;
        ebPrefix = "eb3";
        soapPrefix = "soapenv";
        signingSecurityTokenFormat = 0;
        encryptionSecurityTokenFormat = 0;
        buildInclusiveNamespaces = true;
        transformReceipt = true;
        normalizeIssuerSubject = true;
        forceSigningCert = true;
        debugSymmetricKeys.clear();
        encryptMessaging = false;
        useNonRepudiation = true;
    }

    /**
     * Must run before parseMessage. It resets the processor and passes it the current temp path,
     * actor name, log filter and level, debug keys, content type and input stream. Then it reads
     * the message and parses the Messaging header, leaving processState at 1.
     */
    protected void readMessage() {
        processor.reset();
        processor.setPartData(tempPath);
        processor.setActorName("ebms");
        processor.setLogFilter(getLogOptions());
        processor.setLogLevel(getLogLevel());
        if (debugSymmetricKeys.size() > 0) {
            for (int i = 0; i < debugSymmetricKeys.size(); i++) {
                String name = debugSymmetricKeys.elementAt(i).toString();
                processor.getConfigValueByName("DebugSymmetricKey=" + name);
            }
        }
        processor.parseContentType(getHeaderLines());
        processor.setInputStream(messageInputStream);
        log(2, "Csoapsa: Starting to read message.");
        try {
            processor.readMessage();
        } catch (Exception ex) {
            // A stream this component owns is closed on a failed read, before the error decision,
            // so it is not left open whichever way that decision goes.
            if (ownsInputStream && messageInputStream != null) {
                try {
                    messageInputStream.close();
                } catch (Exception e) {}
                messageInputStream = null;
                ownsInputStream = false;
            }
            // Transport mode 0, and any other value except 1 and 2, treats every read failure as
            // an invalid message. That records EBMS:0009 through addError(1201) and throws 1201.
            boolean isErrorResponse = true;
            if (transportMode == 2) {
                isErrorResponse = false;
            } else if (transportMode == 1) {
                isErrorResponse = processor.getSoapDocument().length() > 0 && !StringUtil.equalsIgnoreCase(processor.getSoapDocument(), "200 OK");
            }
            if (isErrorResponse) {
                log(0, "Invalid eb message (Unexpected data). " + ProviderException.getErrorText(ex));
                addError(1201);
                throw new ProviderException(ex, 1201, "Invalid eb message (Unexpected data). " + ProviderException.getErrorText(ex));
            }
        }
        try {
            parseMessageHeader();
            processState = 1;
        } catch (ProviderException ex) {
            // Duplicate From (1246) and duplicate To (1247) are rethrown as 1201. A 1201 itself is
            // held in pendingError instead of thrown. Every other code propagates.
            if (ex.getCode() != 1201) {
                if (ex.getCode() != 1246 && ex.getCode() != 1247) {
                    throw ex;
                }
                throw new ProviderException(ex, 1201, ex.getMessage());
            }
            // an invalid header is reported again once the message has been parsed
            processState = 1;
            pendingError = ex;
        }
    }

    /**
     * Does nothing when the processor found no header, so messageType is not checked in that case.
     * The header is wrapped in a Header root so the scanner parses one document. If Messaging is
     * not directly under it, the whole SOAP document is scanned at /Envelope/Header/Messaging
     * instead, and when that is missing too it throws 1201.
     */
    private void parseMessageHeader() {
        setSoapPrefix(processor.getSoapPrefix());
        String header = processor.getHeaderXml();
        if (header.length() > 0) {
            resetReceiptState();
            XmlScanner scanner = new XmlScanner(this, syncObject);
            scanner.setBuildDom(true);
            scanner.appendInput("<Header>" + header + "</Header>");
            if (!scanner.hasNode("/Header/Messaging")) {
                scanner.resetParser();
                scanner.appendInput(processor.getSoapDocument());
                if (!scanner.hasNode("/Envelope/Header/Messaging")) {
                    throw new ProviderException(1201, "There is no ebXML Messaging element.");
                }
                scanner.requireNode("/Envelope/Header/Messaging");
            } else {
                scanner.requireNode("/Header/Messaging");
            }
            ebPrefix = scanner.getNodeLabel();
            if (StringUtil.isEmpty(ebPrefix)) {
                ebPrefix = "eb3";
            }
            // UserMessage and SignalMessage children are handled in order. A later UserMessage
            // replaces the fields of an earlier one, because parseUserMessage clears them first.
            Vector nodes = scanner.getChildren();
            int signalMessageCount = 0;
            for (int i = 0; i < nodes.size(); i++) {
                XmlNode node = (XmlNode) nodes.get(i);
                if (node.matchesName("UserMessage")) {
                    parseUserMessage(scanner, node);
                } else if (node.matchesName("SignalMessage")) {
                    // Signal numbering starts at 1 because parseReceipt uses it as a path
                    // position, as in SignalMessage[1].
                    signalMessageCount++;
                    parseSignalMessage(scanner, node, signalMessageCount);
                }
            }
            // A Messaging element with no recognised child leaves every type bit clear and is
            // rejected with 1201.
            if (messageType == 0) {
                String err = "Invalid empty Messaging.";
                log(0, err);
                throw new ProviderException(1201, err);
            }
        }
    }

    /**
     * Call after readMessage. Duplicate ids are checked before security processing. Then the
     * processor is given the certificates and chain rules, the security layer is processed, and
     * the header is parsed again if readMessage deferred an error. Signature and encryption are
     * enforced for user messages, and attachments are handled last.
     */
    protected void parseMessage() {
        if (processState >= 2) {
            log(2, "The request is already parsed and will not be re-parsed.");
            return;
        }
        duplicateDetected = false;
        if (detectDuplicates) {
            // Duplicate detection needs a log directory because the id files live there. Without
            // one it records and throws 1218.
            if (StringUtil.isEmpty(getStorageDirectory())) {
                String errMsg = "LogDirectory must be set if DetectDuplicates is enabled.";
                log(0, errMsg);
                addError(1218);
                throw new ProviderException(1218, errMsg);
            }
            // Check-only call: a return of 1 means an id file exists, so the message counts as a
            // duplicate. A return of 2 means the file is absent or could not be checked, and is
            // ignored.
            if (!StringUtil.isEmpty(messageId) && saveIdFile(false, "messageId", processor.getSoapDocument()) == 1) {
                duplicateDetected = true;
                log(0, "Duplicate message detected with Id: " + messageId);
            }
            if (!StringUtil.isEmpty(this.pullMessageId) && saveIdFile(false, "pullMessageId", processor.getSoapDocument()) == 1) {
                duplicateDetected = true;
                log(0, "Duplicate message detected with Id: " + this.pullMessageId);
            }
            if (!StringUtil.isEmpty(receiptMessageId) && saveIdFile(false, "receiptMessageId", processor.getSoapDocument()) == 1) {
                duplicateDetected = true;
                log(0, "Duplicate message detected with Id: " + receiptMessageId);
            }
        }
        log(1, "Parsing eb message.");
        processor.setPartData(tempPath);
        processor.setSignerCertificate(getSigningCertificate());
        processor.setFallbackCertificate(rolloverCert);
        processor.setRecipientCertificate(getRecipientCertificate());
        processor.setSignerCertificates(signerCaCerts);
        processor.setRequireTrustedChain(verifySignerCertChain);
        processor.setRequiredElementPath("/Envelope/Header/Messaging");
        processor.setEnforceCanonical(useTransformedXMLAttachment);
        try {
            processor.processSecurity();
            setWsseHeaderPayloadNodesCount(processor.getContentItemCount());
            for (int i = 0; i < getWsseHeaderPayloadNodesCount(); i++) {
                setWsseHeaderPayloadNode(i, processor.getContentItem(i));
            }
            // The deferred header error is checked again after security processing. If parsing
            // fails again, the catch below records the new code and throws it.
            if (pendingError != null) {
                parseMessageHeader();
                pendingError = null;
            }
        } catch (ProviderException ex) {
            addError(ex.getCode());
            throw ex;
        } finally {
            if (ownsInputStream && messageInputStream != null) {
                try {
                    messageInputStream.close();
                } catch (Exception e) {}
                messageInputStream = null;
                ownsInputStream = false;
            }
            // With no recipient certificate configured, the one the processor used during security
            // processing is kept for later calls.
            if (getRecipientCertificate() == null) {
                setRecipientCertificate(processor.getRecipientCertificate());
            }
        }
        // Only messages with the UserMessage bit are held to these policies. Signals pass even
        // when unsigned. Both failure codes map to EBMS:0103 PolicyNoncompliance.
        if ((getMessageType() & 2) == 2) {
            if (requireSignature && !processor.getVerified()) {
                String errMsg = "RequireSignature is set to 'True', but the message is not signed.";
                log(0, errMsg);
                addError(1239);
                throw new ProviderException(1239, errMsg);
            }
            if (requireEncryption && !processor.getDecrypted()) {
                String errMsg = "RequireEncryption is set to 'True', but the message is not encrypted.";
                log(0, errMsg);
                addError(1240);
                throw new ProviderException(1240, errMsg);
            }
        }
        // Set before attachments are written, so a failure in processAttachments still blocks a
        // second parse of the same request.
        processState = 2;
        try {
            processAttachments();
        } catch (ProviderException ex) {
            addError(ex.getCode());
            throw ex;
        }
        log(1, "Finished parsing eb message.");
    }

    /**
     * Clears the previous user-message fields and sets bit 2. MessageInfo, PartyInfo and
     * CollaborationInfo must each appear exactly once, and a missing or repeated one throws 1201.
     * MessageProperties and PayloadInfo may repeat and are appended. Unknown children are only
     * logged.
     */
    private void parseUserMessage(XmlScanner scanner, XmlNode node) {
        if (node == null) {
            return;
        }
        resetMessageInfo();
        userMessageFound = true;
        log(2, "Found UserMessage element.");
        messageType |= 2;
        // With an MPC configured, the mpc attribute is required (1201 if absent). A different
        // value is logged and then adopted, so the field shows the MPC actually received.
        if (!StringUtil.isEmpty(mpc)) {
            String resMpc = getAttributeValue(node, "mpc", true);
            if (!StringUtil.equalsIgnoreCase(mpc, resMpc)) {
                log(0, "The MPC in the response does not match the MPC in the request: expected: " + mpc + ", but was: " + resMpc);
                setMpc(resMpc);
            }
        }
        XmlNode partyInfoNode = null;
        XmlNode messageInfoNode = null;
        XmlNode collaborationInfoNode = null;
        for (int i = 0; i < node.size(); i++) {
            XmlNode partNode = node.getChildAt(i);
            if (partNode.matchesName("MessageInfo")) {
                log(2, "Found MessageInfo element.");
                if (messageInfoNode != null) {
                    String err = "Invalid eb message (MessageInfo element can only occur once).";
                    log(0, err);
                    addError(1201);
                    throw new ProviderException(1201, err);
                }
                messageInfoNode = partNode;
                // MessageId and Timestamp are required. updateMessageId may rename log files whose
                // template uses %messageid%.
                String tmpRes = getChildText(partNode, "MessageId", true);
                messageIdSet = false;
                updateMessageId(tmpRes);
                messageIdAlt = tmpRes;
                messageTimestamp = getChildText(partNode, "Timestamp", true);
                refToMessageId = getChildText(partNode, "RefToMessageId", false);
                log(2, "\tMessageId: " + messageId + ", Timestamp: " + messageTimestamp);
                if (!StringUtil.isEmpty(refToMessageId)) {
                    log(2, "\tRefToMessageId: " + refToMessageId);
                }
            } else if (partNode.matchesName("PartyInfo")) {
                log(2, "Found PartyInfo element.");
                if (partyInfoNode != null) {
                    String err = "Invalid eb message (PartyInfo element can only occur once).";
                    log(0, err);
                    addError(1201);
                    throw new ProviderException(1201, err);
                }
                partyInfoNode = partNode;
                XmlNode fromNode = null;
                XmlNode toNode = null;
                for (int j = 0; j < partyInfoNode.size(); j++) {
                    XmlNode child = partyInfoNode.getChildAt(j);
                    if (child.matchesName("From")) {
                        if (fromNode != null) {
                            String err = "Invalid eb message (From element can only occur once).";
                            log(0, err);
                            addError(1201);
                            // Duplicate From throws 1246 but records 1201, so the stored ebMS
                            // error is EBMS:0009. readMessage turns the thrown code into 1201 as
                            // well.
                            throw new ProviderException(1246, err);
                        }
                        fromNode = child;
                        log(2, "Found From element in PartyInfo.");
                        // Role is required. Each PartyId is appended with its type attribute, or
                        // "" when the attribute is absent.
                        fromParty.setNamespace(getChildText(fromNode, "Role", true));
                        for (int k = 0; k < fromNode.size(); k++) {
                            XmlNode partyNode = fromNode.getChildAt(k);
                            if (partyNode.matchesName("PartyId")) {
                                fromParty.add(partyNode.getText(), getAttributeValue(partyNode, "type", false));
                            }
                        }
                        log(2, "\tPartyId: " + fromParty.getFirstName() + ", Role: " + fromParty.getNamespace() + ", @type: " + fromParty.getFirstValue());
                    } else {
                        // PartyInfo may hold only From and To. Any other element throws 1201.
                        if (!child.matchesName("To")) {
                            String err = "Invalid eb message (unexpected element: " + child.getLocalName() + ").";
                            log(0, err);
                            addError(1201);
                            throw new ProviderException(1201, err);
                        }
                        if (toNode != null) {
                            String err = "Invalid eb message (To element can only occur once).";
                            log(0, err);
                            addError(1201);
                            throw new ProviderException(1247, err);
                        }
                        toNode = child;
                        log(2, "Found To element in PartyInfo.");
                        toParty.setNamespace(getChildText(toNode, "Role", true));
                        for (int k = 0; k < toNode.size(); k++) {
                            XmlNode partyNode = toNode.getChildAt(k);
                            if (partyNode.matchesName("PartyId")) {
                                toParty.add(partyNode.getText(), getAttributeValue(partyNode, "type", false));
                            }
                        }
                        log(2, "\tPartyId: " + toParty.getFirstName() + ", Role: " + toParty.getNamespace() + ", @type: " + toParty.getFirstValue());
                    }
                }
                if (fromNode == null) {
                    String err = "Invalid eb message (Cannot find From element).";
                    log(0, err);
                    addError(1201);
                    throw new ProviderException(1201, err);
                }
                if (toNode == null) {
                    String err = "Invalid eb message (Cannot find To element).";
                    log(0, err);
                    addError(1201);
                    throw new ProviderException(1201, err);
                }
                // Runs once both parties are known, so a %as4from% placeholder can be filled from
                // the first From PartyId.
                applyAs4FromRename();
            } else if (partNode.matchesName("CollaborationInfo")) {
                log(2, "Found CollaborationInfo element.");
                if (collaborationInfoNode != null) {
                    String err = "Invalid eb message (CollaborationInfo element can only occur once).";
                    log(0, err);
                    addError(1201);
                    throw new ProviderException(1201, err);
                }
                collaborationInfoNode = partNode;
                // AgreementRef is optional, and its type and pmode attributes default to "".
                // Service, Action and ConversationId are required.
                XmlNode agreementRefNode = getChildElement(collaborationInfoNode, "AgreementRef", false);
                if (agreementRefNode != null) {
                    log(2, "Found AgreementRef element.");
                    agreementRef = agreementRefNode.getText();
                    agreementRefType = getAttributeValue(agreementRefNode, "type", false);
                    agreementRefPMode = getAttributeValue(agreementRefNode, "pmode", false);
                    log(2, "\tAgreementRef: " + agreementRef + ", @type: " + agreementRefType + ", @pmode: " + agreementRefPMode);
                }
                XmlNode serviceNode = getChildElement(partNode, "Service", true);
                log(2, "Found Service element.");
                service = serviceNode.getText();
                serviceType = getAttributeValue(serviceNode, "type", false);
                log(2, "\tService: " + service + ", @type: " + serviceType);
                action2 = getChildText(partNode, "Action", true);
                log(2, "Found Action element.");
                log(2, "\tAction: " + action2);
                conversationId = getChildText(partNode, "ConversationId", true);
                log(2, "Found ConversationId element.");
                log(2, "\tConversationId: " + conversationId);
            } else if (partNode.matchesName("MessageProperties")) {
                log(2, "Found MessageProperties element.");
                for (int j = 0; j < partNode.size(); j++) {
                    XmlNode tmp = partNode.getChildAt(j);
                    if (tmp.matchesName("Property")) {
                        log(2, "Found Property element.");
                        // The Property name attribute is required. The type attribute goes into
                        // the NamedPair prefix slot, which the log line reads back through
                        // getPrefix.
                        NamedPair prop = new NamedPair(getAttributeValue(tmp, "name", true), tmp.getText(), getAttributeValue(tmp, "type", false));
                        messageProperties.add(prop);
                        log(2, "\tName: " + prop.getName() + ", Value: " + prop.getValue() + ", @type: " + prop.getPrefix());
                    }
                }
            } else if (partNode.matchesName("PayloadInfo")) {
                log(2, "Found PayloadInfo element.");
                for (int j = 0; j < partNode.size(); j++) {
                    XmlNode tmpNode = partNode.getChildAt(j);
                    if (tmpNode.matchesName("PartInfo")) {
                        log(2, "Found PartInfo element.");
                        MimePart mimePart = new MimePart();
                        String href = getAttributeValue(tmpNode, "href", false);
                        mimePart.setHref(href);
                        // The part is added before its properties are read, so payloadParts keeps
                        // the document order of PartInfo elements.
                        payloadParts.add(mimePart);
                        boolean mimeTypeFound = false;
                        boolean mimePartFilenameSet = false;
                        XmlNode partPropertiesNode = getChildElement(tmpNode, "PartProperties", false);
                        if (partPropertiesNode != null) {
                            log(2, "Found PartProperties element.");
                            for (int k = 0; k < partPropertiesNode.size(); k++) {
                                XmlNode propertyNode = partPropertiesNode.getChildAt(k);
                                if (propertyNode.matchesName("Property")) {
                                    log(2, "Found Property element.");
                                    String name = getAttributeValue(propertyNode, "name", true);
                                    String value = propertyNode.getText();
                                    log(2, "\tName: " + name + ", Value: " + value);
                                    // MimeType, CompressionType and the file-name property take
                                    // priority in that order. A filenameProperty set to "MimeType"
                                    // would therefore never be used for the file name.
                                    if (IgnoreCaseUtils.equalsIgnoreCase(name, "MimeType")) {
                                        mimePart.setContentType(value);
                                        mimePart.setMimeType(value);
                                        mimeTypeFound = true;
                                    } else if (IgnoreCaseUtils.equalsIgnoreCase(name, "CompressionType")) {
                                        mimePart.setCompressionType(value);
                                    } else if (IgnoreCaseUtils.equalsIgnoreCase(name, filenameProperty)) {
                                        mimePart.setFileNameProperty(value);
                                        mimePart.setName(value);
                                        mimePartFilenameSet = true;
                                    } else {
                                        // A CharacterSet containing '!' or '*' throws 1251, which
                                        // maps to EBMS:0001 ValueNotRecognized. Other properties
                                        // are copied to the part unchanged.
                                        if (IgnoreCaseUtils.equalsIgnoreCase(name, "CharacterSet") && !isValidCharacterSet(value)) {
                                            String err = "Invalid character set";
                                            log(0, err);
                                            addError(1251);
                                            throw new ProviderException(1251, err);
                                        }
                                        mimePart.addProperty(new NamedPair(name, value));
                                    }
                                }
                            }
                        }
                        SwaAttachmentPart swaPart = null;
                        // Only "cid:" hrefs are looked up here. Any other external href gets no
                        // MIME fallback, while an empty or '#' href uses the body part.
                        if (!StringUtil.isEmpty(href) && !href.startsWith("#")) {
                            if (mimePart.getHref().startsWith("cid:")) {
                                swaPart = processor.findPartById(mimePart.getHref().substring(4));
                            }
                        } else {
                            swaPart = processor.getBodyPart();
                        }
                        if (swaPart != null) {
                            // fall back to the MIME headers of the attachment
                            if (!mimeTypeFound) {
                                PacketBuffer tb = new PacketBuffer();
                                swaPart.appendContentType(tb);
                                if (tb.length() > 0) {
                                    mimePart.setContentType(tb.getText());
                                }
                            }
                            // The filename header is preferred and the name header is the
                            // fallback. The part's name is always set from the name header:
                            // filename "a.xml" with no name header gives file name "a.xml" and
                            // name "".
                            if (!mimePartFilenameSet) {
                                PacketBuffer tb = new PacketBuffer();
                                swaPart.appendFileName(tb);
                                PacketBuffer tb2 = new PacketBuffer();
                                swaPart.appendName(tb2);
                                if (tb.length() <= 0) {
                                    tb = tb2;
                                }
                                if (tb.length() > 0) {
                                    mimePart.setDispositionFileName(tb.getText());
                                    mimePart.setName(tb2.getText());
                                    mimePart.setFileName(tb.getText());
                                }
                            }
                        }
                        // Parsed parts start clean. processAttachments writes this flag back after
                        // it updates the part.
                        mimePart.setDirty(false);
                    }
                }
            } else {
                log(2, "Unknown element " + partNode.getLocalName());
            }
        }
        // These checks run after all children are read, so element order inside UserMessage does
        // not matter.
        if (partyInfoNode == null) {
            String err = "Invalid eb message (Cannot find PartyInfo element).";
            log(0, err);
            addError(1201);
            throw new ProviderException(1201, err);
        }
        if (messageInfoNode == null) {
            String err = "Invalid eb message (Cannot find MessageInfo element).";
            log(0, err);
            addError(1201);
            throw new ProviderException(1201, err);
        }
        if (collaborationInfoNode == null) {
            String err = "Invalid eb message (Cannot find CollaborationInfo element).";
            log(0, err);
            addError(1201);
            throw new ProviderException(1201, err);
        }
    }

    // a character set must not contain '!' or '*'
    private boolean isValidCharacterSet(String checkString) {
        if (!checkString.contains("!") && !checkString.contains("*")) {
            return true;
        }
        return false;
    }

    /**
     * The mpc field is replaced by the PullRequest mpc attribute. Child elements are optional, and
     * for AgreementRef only the text is kept.
     */
    private void parsePullRequest(XmlScanner scanner, XmlNode node) {
        mpc = SecurityUtils.getAttributeValue(node, "mpc");
        for (int i = 0; i < node.size(); i++) {
            XmlNode partNode = node.getChildAt(i);
            if (partNode.matchesName("RefToMessageId")) {
                pullRefToMessageId = partNode.getText();
            } else if (partNode.matchesName("ConversationId")) {
                pullConversationId = partNode.getText();
            } else if (partNode.matchesName("AgreementRef")) {
                pullAgreementRef = partNode.getText();
            } else if (partNode.matchesName("Service")) {
                pullService = partNode.getText();
                pullServiceType = SecurityUtils.getAttributeValue(partNode, "type");
            } else if (partNode.matchesName("Action")) {
                pullAction = partNode.getText();
            }
        }
    }

    /**
     * Always creates a new receipt and stores it as signalReceipt. With transformReceipt the
     * receipt is cut from the SOAP document by position and exclusively canonicalized: the second
     * Receipt of the first signal is SignalMessage[1]/Receipt[2]. Without it the receipt is the
     * scanner's raw text of the node.
     */
    protected As4Receipt parseReceipt(XmlScanner scanner, XmlNode node, int nodeIndex, int receiptIndex) {
        signalReceipt = new As4Receipt();
        if (isTransformReceipt()) {
            signalReceipt.setReceiptXml(SecurityUtils.canonicalizeDefault(processor.getSoapDocument(), "/Envelope/Header/Messaging/SignalMessage[" + nodeIndex + "]/Receipt[" + receiptIndex + "]",
                    "http://www.w3.org/2001/10/xml-exc-c14n#", ""));
        } else {
            signalReceipt.setReceiptXml(scanner.getSubstring(node.getLevel(), node.getPosition()));
        }
        return signalReceipt;
    }

    /**
     * errorCode and severity are required (1201 if missing). Severity goes through parseSeverity,
     * so any value other than "failure" becomes a warning (0).
     */
    private ErrorInfo parseError(XmlNode errorNode) {
        ErrorInfo ei = new ErrorInfo();
        ei.setOrigin(getAttributeValue(errorNode, "origin", false));
        ei.setCategory(getAttributeValue(errorNode, "category", false));
        ei.setCode(getAttributeValue(errorNode, "errorCode", true));
        ei.setErrorNumber(parseSeverity(getAttributeValue(errorNode, "severity", true)));
        ei.setRefToMessageId(getAttributeValue(errorNode, "refToMessageInError", false));
        ei.setDescription(getChildText(errorNode, "Description", false));
        ei.setDetail(getChildText(errorNode, "ErrorDetail", false));
        ei.setShortDescription(getAttributeValue(errorNode, "shortDescription", false));
        return ei;
    }

    // maps an internal error code to an ebMS error
    private void addError(int errorCode) {
        String source = "";
        String tmpId = "";
        // Recorded errors always have failure severity and an empty origin. The referenced id is
        // the current messageId, except for 1242, which uses the pull id, and 1251, which
        // references none.
        int severity = 1;
        String code;
        String shortDescription;
        String category;
        if (errorCode == 1225 || errorCode == 1201 || errorCode == 1226 || errorCode == 1231 || errorCode == 1232) {
            code = "EBMS:0009";
            shortDescription = "InvalidHeader";
            category = "Unpackaging";
            tmpId = getMessageId();
        } else if (errorCode == 1242) {
            code = "EBMS:0101";
            shortDescription = "FailedAuthentication";
            category = "Processing";
            tmpId = getPullMessageId();
        } else if (errorCode == 1230 || errorCode == 1227 || errorCode == 1229) {
            code = "EBMS:0101";
            shortDescription = "FailedAuthentication";
            category = "Processing";
            tmpId = getMessageId();
        } else if (errorCode == 1238 || errorCode == 1236) {
            code = "EBMS:0102";
            shortDescription = "FailedDecryption";
            category = "Processing";
            tmpId = getMessageId();
        } else if (errorCode == 1220) {
            code = "EBMS:0303";
            shortDescription = "DecompressionFailure";
            category = "Communication";
            tmpId = getMessageId();
        } else if (errorCode == 1239 || errorCode == 1240) {
            code = "EBMS:0103";
            shortDescription = "PolicyNoncompliance";
            category = "Processing";
            tmpId = getMessageId();
        } else if (errorCode == 1214 || errorCode == 1240) {
            code = "EBMS:0302";
            shortDescription = "InvalidReceipt";
            category = "Communication";
            tmpId = getMessageId();
        } else if (errorCode == 1204) {
            code = "EBMS:0011";
            shortDescription = "ExternalPayloadError";
            category = "Content";
            tmpId = getMessageId();
        } else if (errorCode == 1251) {
            code = "EBMS:0001";
            shortDescription = "ValueNotRecognized";
            category = "Content";
        } else {
            code = "EBMS:0004";
            shortDescription = "Other";
            category = "Content";
            tmpId = getMessageId();
        }
        ErrorInfo ei = new ErrorInfo(code, severity, source, shortDescription);
        ei.setRefToMessageId(tmpId);
        ei.setCategory(category);
        errors.add(ei);
    }

    /**
     * Writes a compact Receipt, with no new lines or indent, in the ebMS core namespace under the
     * current ebPrefix. Without a security path from the processor it uses the default Security
     * header if one exists. A signed message with non-repudiation enabled gets one
     * MessagePartNRInformation per signature Reference. Otherwise the UserMessage is copied, and
     * when it is missing the method throws 1205.
     */
    private void buildReceipt(String messageId, String messageDetails, String headerData) {
        receiptMessage = new As4Receipt();
        receiptMessage.setRefToMessageId(messageId);
        XmlWriter writer = new XmlWriter(this, syncObject);
        writer.setNewLine("");
        writer.setIndent("");
        writer.writeStartElement(ebPrefix + ":Receipt", "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/");
        XmlScanner scanner = new XmlScanner(this, syncObject);
        scanner.setBuildDom(true);
        scanner.appendInput(messageDetails);
        if (StringUtil.isEmpty(headerData) && scanner.hasNode("/Envelope/Header/Security")) {
            headerData = "/Envelope/Header/Security";
        }
        String signaturePath = headerData + "/Signature/SignedInfo/Reference";
        if (useNonRepudiation && !StringUtil.isEmpty(headerData) && scanner.hasNode(signaturePath)) {
            // signed message: one MessagePartNRInformation per signature reference
            XmlNode referenceNode = scanner.findNode(signaturePath);
            writer.writeStartElement("ebbp:NonRepudiationInformation", "http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0");
            XmlNode parentNode = referenceNode.getParent();
            // References are counted from 1 among all children of SignedInfo, so other elements
            // there do not shift the path index used for canonicalization.
            int index = 0;
            for (int i = 0; i < parentNode.size(); i++) {
                XmlNode node = parentNode.getChildAt(i);
                if (node.matchesName("Reference")) {
                    index++;
                    writer.writeStartElement("ebbp:MessagePartNRInformation", "http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0");
                    if (isTransformReceipt()) {
                        writer.writeContent(SecurityUtils.canonicalize(messageDetails, signaturePath + "[" + index + "]", "http://www.w3.org/2001/10/xml-exc-c14n#", "", true, false));
                    } else {
                        writer.writeContent(scanner.getSubstring(node.getLevel(), node.getPosition()));
                    }
                    writer.writeEndElement();
                }
            }
            writer.writeEndElement();
        } else {
            XmlNode userMessageNode = scanner.findNode("/Envelope/Header/Messaging/UserMessage");
            if (userMessageNode == null) {
                log(0, "Unknown orginal message.");
                throw new ProviderException(1205, "Unknown original message.");
            }
            if (isTransformReceipt()) {
                writer.writeContent(SecurityUtils.canonicalizeDefault(messageDetails, userMessageNode.getPath(), "http://www.w3.org/2001/10/xml-exc-c14n#", ""));
            } else {
                writer.writeContent(scanner.getSubstring(userMessageNode.getLevel(), userMessageNode.getPosition()));
            }
        }
        // The XML is stored as text on the new receipt. Its reference is the messageId passed in.
        writer.finish();
        receiptMessage.setReceiptXml(StringUtil.toText(writer.toByteArray()));
    }

    // returns 0 when the id file was created, 1 when it already exists, 2 on failure
    private int saveIdFile(boolean isSaving, String type, String data) {
        // Check mode (isSaving false) can return only 1 or 2, because a missing file gives 2
        // rather than being created. One trailing slash or backslash is dropped before the
        // separator is added. For example, "/logs/" with messageId "m1" gives "/logs" plus the
        // separator plus the converted id.
        try {
            String fileLoc = getStorageDirectory().trim();
            if (fileLoc.endsWith("\\") || fileLoc.endsWith("/")) {
                fileLoc = fileLoc.substring(0, fileLoc.length() - 1);
            }
            StringBuffer fileLocSb = new StringBuffer();
            fileLocSb.append(fileLoc + File.separator);
            if (!expandPlaceholder(fileLocSb, type)) {
                return 2;
            }
            File tmpFile = new File(fileLocSb.toString());
            if (tmpFile.exists()) {
                return 1;
            }
            if (!isSaving || !tmpFile.createNewFile()) {
                return 2;
            }
            OutputStream os = null;
            try {
                // The file records its own name. If writing fails, the new file is deleted so that
                // a later check does not treat the id as a duplicate.
                if (!StringUtil.isEmpty(data)) {
                    os = new FileOutputStream(tmpFile);
                    os.write(StringUtil.toBytes(tmpFile.getName()));
                    os.flush();
                    os.close();
                    os = null;
                }
                return 0;
            } catch (Exception err) {
                if (os != null) {
                    os.close();
                }
                tmpFile.delete();
                return 2;
            }
        } catch (Exception e) {
            log(2, ProviderException.getErrorText(e));
            return 2;
        }
    }

    // Appends the id file's name: the id of the given type (messageId, pullMessageId, receiptMessageId)
    // made safe for a file name. False when there is no such id.
    private boolean expandPlaceholder(StringBuffer path, String type) {
        String id = "";
        if ("messageId".equals(type)) {
            id = messageId;
        } else if ("pullMessageId".equals(type)) {
            id = pullMessageId;
        } else if ("receiptMessageId".equals(type)) {
            id = receiptMessageId;
        }
        if (StringUtil.isEmpty(id)) {
            return false;
        }
        // MimeBodyPart.sanitizeFileName converts the id before it is appended. No extension is
        // added.
        path.append(MimeBodyPart.sanitizeFileName(id));
        return true;
    }

    /**
     * Produces a new random id joined to idRight by '@'.
     */
    private String generateMessageId() {
        return SecurityUtils.generateId() + "@" + getIdRight();
    }

    /**
     * Does nothing when the value is unchanged or there is no message store. Otherwise it stores
     * the id, and it renames log files only when the directory or file template contains
     * %messageid% (in any case) and messageIdSet is false.
     */
    private void updateMessageId(String value) {
        if (!value.equals(this.messageId) && getMessageStore() != null) {
            this.messageId = value;
            String storeDir = messageStore.getDirectory().toLowerCase();
            String storeFile = getStoredMessage().toLowerCase();
            if (!storeDir.contains("%messageid%") && !storeFile.contains("%messageid%")) {
                return;
            }
            if (messageIdSet) {
                return;
            }
            renameStoredFiles();
            return;
        }
    }

    // reopens the log file and moves files already written under the old name
    private void renameStoredFiles() {
        // The old directory and file name are captured before the logger reopens, because opening
        // may expand placeholders to new values.
        String currentDir = getStorageDirectory();
        String currentName = getStorageFile();
        messageStore.clearCurrentFile();
        messageStore.openLogFile();
        if (!currentName.equals(getStorageFile())) {
            String nameWithoutExt = new File(getStorageFile()).getName();
            String oldBase = new File(currentName).getName();
            File oldDir = new File(currentDir);
            File[] logFiles = oldDir.listFiles();
            for (int i = 0; i < logFiles.length; i++) {
                String oldName = logFiles[i].getName();
                // Only files named as the old base plus an extension are moved, and each keeps its
                // extension. For example, "old.log" becomes "new.log" when the base changes from
                // "old" to "new". An existing target is deleted first.
                if (!oldName.startsWith(oldBase + ".")) {
                    continue;
                }
                String ext = oldName.substring(oldBase.length());
                File to = new File(getStorageDirectory(), nameWithoutExt + ext);
                if (!to.getName().equals(oldName)) {
                    if (to.exists()) {
                        to.delete();
                    }
                    HashtableUtil.moveFile(logFiles[i], to);
                }
            }
            if (!getStorageDirectory().equals(currentDir)) {
                // The old directory is removed only when it changed. File.delete removes a
                // directory only if it is empty.
                oldDir.delete();
            }
        }
    }

    /**
     * Renames only when the directory or file template uses %as4from% (in any case), since only
     * that placeholder depends on the From party.
     */
    private void applyAs4FromRename() {
        String storeDir = messageStore.getDirectory().toLowerCase();
        String storeFile = getStoredMessage().toLowerCase();
        if (!storeDir.contains("%as4from%") && !storeFile.contains("%as4from%")) {
            return;
        }
        renameStoredFiles();
    }

    /**
     * Reads one SignalMessage. Error takes priority over PullRequest, and PullRequest over
     * Receipt, when deciding which id and timestamp fields take the MessageInfo values. Several
     * Receipt children are numbered from 1 for parseReceipt.
     */
    private void parseSignalMessage(XmlScanner scanner, XmlNode signalNode, int nodeIndex) {
        if (signalNode == null) {
            return;
        }
        log(2, "Found SignalMessage element.");
        String messageId = "";
        String timestamp = "";
        String refToMessageId = "";
        boolean hasError = false;
        boolean isPull = false;
        int receiptIndex = 0;
        As4Receipt receipt = null;
        for (int i = 0; i < signalNode.size(); i++) {
            XmlNode node = signalNode.getChildAt(i);
            if (node.matchesName("MessageInfo")) {
                log(2, "Found MessageInfo element.");
                messageId = getChildText(node, "MessageId", true);
                timestamp = getChildText(node, "Timestamp", true);
                refToMessageId = getChildText(node, "RefToMessageId", false);
                log(2, "\tMessageId: " + messageId + ", Timestamp: " + timestamp);
                if (!StringUtil.isEmpty(refToMessageId)) {
                    log(2, "\tRefToMessageId: " + refToMessageId);
                }
            } else if (node.matchesName("Error")) {
                messageType |= 8;
                hasError = true;
                log(2, "Found Error element.");
                ErrorInfo ei = parseError(node);
                // The reference comes first from the MessageInfo RefToMessageId read so far, and
                // refToMessageInError wins when present. An Error placed before MessageInfo
                // therefore gets an empty reference unless it carries the attribute.
                ei.setRefToMessageId(refToMessageId);
                String refToMessageInError = getAttributeValue(node, "refToMessageInError", false);
                if (!StringUtil.isEmpty(refToMessageInError)) {
                    ei.setRefToMessageId(refToMessageInError);
                }
                errors.add(ei);
                // Errors received in a signal are marked not retryable.
                ei.setRetryable(false);
                log(2, "\t@errorCode: " + ei.getCode() + ", @severity: " + getSeverityName(ei.getErrorNumber()) + ", Description: " + ei.getDescription());
            } else if (node.matchesName("PullRequest")) {
                messageType |= 1;
                isPull = true;
                parsePullRequest(scanner, node);
            } else if (node.matchesName("Receipt")) {
                receiptIndex++;
                messageType |= 4;
                receipt = parseReceipt(scanner, node, nodeIndex, receiptIndex);
            } else {
                log(2, "Unknown element " + node.getLocalName());
            }
        }
        if (hasError) {
            errorMessageId = messageId;
            errorTimestamp = timestamp;
        } else if (isPull) {
            this.pullMessageId = messageId;
            pullTimestamp = timestamp;
        } else {
            receiptMessageId = messageId;
            receiptTimestamp = timestamp;
            receipt.setRefToMessageId(refToMessageId);
        }
    }

    /**
     * Clears only the UserMessage fields. Pull, receipt and error ids are left for
     * resetReceiptState and resetRequest.
     */
    private void resetMessageInfo() {
        messageId = "";
        messageIdAlt = "";
        messageTimestamp = "";
        refToMessageId = "";
        fromParty.clear();
        toParty.clear();
        agreementRef = "";
        agreementRefType = "";
        agreementRefPMode = "";
        service = "";
        serviceType = "";
        action2 = "";
        conversationId = "";
        messageProperties.clear();
        payloadParts.clear();
    }

    /**
     * Messages above logLevel are dropped: at level 1, errors (0) and info (1) pass and debug (2)
     * does not. Passing messages go to the ".log" store file when logging is enabled there, and to
     * writeAttribute, which subclasses can override.
     */
    protected void log(int level, String message) {
        if (level <= getLogLevel()) {
            if (getMessageStore() != null && processor.isLogEnabled("log")) {
                messageStore.writeString(".log", "[" + getLogLevelName(level) + "]" + message + "\r\n");
            }
            writeAttribute(getLogLevelName(level), "[" + componentName + "]" + message);
        }
    }

    /**
     * A missing optional child gives "". A missing required child throws 1201 from
     * getChildElement.
     */
    protected String getChildText(XmlNode node, String elementName, boolean isMandatory) {
        XmlNode childNode = getChildElement(node, elementName, isMandatory);
        return childNode != null ? childNode.getText() : "";
    }

    /**
     * Uses the first child whose name matches findChild. A missing required child throws 1201 with
     * the element name.
     */
    protected XmlNode getChildElement(XmlNode node, String elementName, boolean isMandatory) {
        XmlNode childNode = node.findChild(elementName);
        if (childNode == null && isMandatory) {
            throw new ProviderException(1201, "The " + elementName + " element is REQUIRED.");
        }
        return childNode;
    }

    /**
     * Takes the first attribute whose name matches. A missing required attribute throws 1201, and
     * a missing optional one gives "".
     */
    protected String getAttributeValue(XmlNode node, String attributeName, boolean isMandatory) {
        XmlAttribute2 attrib = null;
        for (int i = 0; i < node.attributes.size(); i++) {
            if (((XmlAttribute2) node.attributes.elementAt(i)).matchesName(attributeName)) {
                attrib = (XmlAttribute2) node.attributes.elementAt(i);
                break;
            }
        }
        if (attrib == null && isMandatory) {
            throw new ProviderException(1201, "The " + attributeName + " attribute is REQUIRED.");
        }
        if (attrib == null) {
            return "";
        }
        return attrib.getValue();
    }

    /**
     * Names the three levels accepted by setLogLevel. Any other value gives "".
     */
    public static String getLogLevelName(int level) {
        switch (level) {
            case 0:
                return "ERROR";
            case 1:
                return "INFO";
            case 2:
                return "DEBUG";
            default:
                return "";
        }
    }

    /**
     * Case-insensitive. Empty or unknown severities count as warnings (0), so allowWarnings also
     * hides them in checkReceiveErrors.
     */
    public static int parseSeverity(String severity) {
        if (IgnoreCaseUtils.equalsIgnoreCase(severity, "warning")) {
            return 0;
        }
        if (IgnoreCaseUtils.equalsIgnoreCase(severity, "failure")) {
            return 1;
        }
        return 0;
    }

    public static String getSeverityName(int severity) {
        switch (severity) {
            case 0:
                return "WARNING";
            case 1:
                return "FAILURE";
            default:
                return "";
        }
    }

    // reads one line; a CR consumes the following character
    protected static String readLine(InputStream is) throws IOException {
        // End of stream gives "", the same as an empty line. Each byte becomes one char directly:
        // "AB\r\nC" returns "AB" and leaves the stream at "C".
        StringBuilder sb = new StringBuilder();
        for (int c = is.read(); c >= 0; c = is.read()) {
            if (c == '\r') {
                is.read();
                break;
            }
            if (c == '\n') {
                break;
            }
            sb.append((char) c);
        }
        return sb.toString();
    }

    /**
     * Empty hook that receives every log line and stored file. Subclasses override it to pass them
     * on.
     */
    @Override
    public void writeAttribute(String name, String data) {}

    @Override
    public void store(String name, byte[] data) {
        if (writeLogFilesToEvent) {
            writeAttribute(name, StringUtil.toRawText(data));
        }
    }

    @Override
    public void writeText(String configName, String source, String name, String data) {
        processor.setSignerCertificate(signingCertificate);
        processor.setFallbackCertificate(rolloverCert);
    }

    @Override
    public void writeBlob(String configName, String name, String name1, byte[] data) {
        processor.setRecipientCertificate(getRecipientCertificate());
    }

    @Override
    public void writeFlags(String configName, String[] attributes, String name, boolean[] data) {}

    public void setEbPrefix(String prefix) {
        this.ebPrefix = prefix;
    }

    public String getEbPrefix() {
        return ebPrefix;
    }

    public void setSoapPrefix(String prefix) {
        this.soapPrefix = prefix;
    }

    public String getSoapPrefix() {
        return soapPrefix;
    }

    public void setStorageDirectory(String directory) {
        messageStore.setDirectory(directory);
    }

    public String getStorageDirectory() {
        // Reads the logger's active directory. saveIdFile and parseMessage use it as the log
        // directory.
        return messageStore.getActiveDirectory();
    }

    public String getStorageFile() {
        return messageStore.getCurrentFile();
    }

    @Override
    public boolean accept(StringBuffer sb, String placeHolder) {
        if (placeHolder.equalsIgnoreCase("AS4From")) {
            if (fromParty.size() > 0) {
                sb.append(MimeBodyPart.sanitizeFileName(fromParty.getName(0).replace(":", "_")));
            } else {
                sb.append(SecurityUtils.generateId());
            }
            return true;
        }
        String value = null;
        if (placeHolder.equalsIgnoreCase("MessageId")) {
            if (StringUtil.isEmpty(messageId)) {
                // Side effect: an empty messageId is replaced by a generated one, so the file name
                // and later receipts use the same id.
                messageId = generateMessageId();
            }
            value = messageId;
        }
        if (placeHolder.equalsIgnoreCase("receiptMessageId")) {
            value = receiptMessageId;
        }
        if (!StringUtil.isEmpty(value)) {
            // strip surrounding angle brackets
            int start = 0;
            // One leading '<' and one trailing '>' are removed before conversion, so "<abc@host>"
            // is converted from "abc@host" and then wrapped in braces.
            if (value.length() > 0 && value.charAt(0) == '<') {
                start++;
            }
            int end = value.length();
            if (value.charAt(end - 1) == '>') {
                end--;
            }
            String id = value.substring(start, end);
            sb.append("{" + MimeBodyPart.sanitizeFileName(id) + "}");
            return true;
        }
        return false;
    }

    public String getAttachmentDirectory() {
        return attachmentDirectory;
    }

    public void setAttachmentDirectory(String attachmentDirectory) {
        this.attachmentDirectory = attachmentDirectory;
    }

    public String getPullMessageId() {
        return pullMessageId;
    }

    public boolean isCompressXmlPayloads() {
        return compressXmlPayloads;
    }

    public void setCompressXmlPayloads(boolean compressXmlPayloads) {
        this.compressXmlPayloads = compressXmlPayloads;
    }

    public String getIdRight() {
        return idRight;
    }

    @Override
    public int getLogLevel() {
        return logLevel;
    }

    @Override
    public void setLogLevel(int logLevel) {
        // Values outside 0..2 throw 1223 and keep the old level. A valid value is also passed to
        // the processor.
        if (logLevel >= 0 && logLevel <= 2) {
            this.logLevel = logLevel;
            if (getProcessor() != null) {
                processor.setLogLevel(logLevel);
            }
            return;
        }
        throw new ProviderException(1223, "Only 0, 1 or 2 is valid for log level.");
    }

    public void setRequireEncryption(boolean requireEncryption) {
        this.requireEncryption = requireEncryption;
    }

    public void setRequireSignature(boolean requireSignature) {
        this.requireSignature = requireSignature;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void setUseNonce(boolean useNonce) {
        this.useNonce = useNonce;
    }
}
