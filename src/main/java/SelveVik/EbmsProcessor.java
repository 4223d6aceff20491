/*
 * Reads an incoming SOAP message, optionally wrapped in a MIME multipart body with attachments,
 * and applies WS-Security processing to it: UsernameToken checks, decryption of EncryptedData
 * through EncryptedKey entries, and verification of XML signature references. Callers configure
 * it, call parseContentType for multipart input, then readMessage to load and parse the root
 * envelope, then processSecurity; reset clears per-message state for reuse. The envelope text in
 * document is the shared source: every decryption rewrites it and re-runs parseEnvelope so
 * xmlDocument, the header and body copies and the security paths stay in step. Attachment parts
 * are pulled lazily from partStream by findPartById.
 */
package SelveVik;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class EbmsProcessor extends AbstractStore {
	/**
	 * Verbosity gate for the log helpers: logDebug needs at least 2, logInfo at least 1, logError
	 * and logStream at least 0; several dumps of keys and XML also test it directly, so raising it
	 * to 2 writes decrypted symmetric keys to the log.
	 */
	private int logLevel = 1;

	/**
	 * Header bytes of the MIME part being read, ending in CRLF. parseContentType seeds it with the
	 * Content-Type text, readNextPart refills it for each part, and validatePart hands it to
	 * XmlSecurity.processManifest; an empty array tells readMessage it must read the first header
	 * block itself.
	 */
	private byte[] buffer = AbstractStore.EMPTY_BYTES;

	/**
	 * Raw text of the root SOAP envelope. Decryption replaces EncryptedData markup inside this
	 * text and re-parses it, so signatures are checked against the latest decrypted form.
	 */
	private ByteBuilder document = new ByteBuilder();

	/**
	 * Character encoding applied to document, headerDocument and bodyDocument and used to turn
	 * decrypted CipherValue bytes and reference text into strings; reset restores UTF-8.
	 */
	private String encoding = "UTF-8";

	/**
	 * Part whose Content-ID matches the start parameter; findPartById checks it before the parts
	 * list, and reset releases it.
	 */
	private SwaAttachmentPart bodyPart = null;

	/**
	 * Attachment parts read so far, in stream order; reset releases each one before clearing the
	 * list.
	 */
	private Vector parts = new Vector();

	private InputStream inputStream = null;

	/**
	 * Delimiter-aware reader created by readMessage; its delimiter is switched between the blank
	 * line ending a header block and the "--boundary" line as parts are consumed.
	 */
	private DelimitedInputStream2 partStream = null;

	private OutputStream outputStream = null;

	private TextBuffer contentType = new TextBuffer();

	/**
	 * Content-ID named by the start parameter, stored without surrounding angle brackets so it
	 * compares directly with part ids.
	 */
	private TextBuffer startId = new TextBuffer();

	/**
	 * Multipart boundary token without the leading "--"; empty means the stream is a single part.
	 */
	private PacketBuffer boundary = new PacketBuffer();

	/**
	 * Copy of a non-Security header child taken by parseEnvelope; each later child overwrites the
	 * previous copy.
	 */
	private ByteBuilder headerDocument = new ByteBuilder();

	/**
	 * Only the most recent id is kept, because addSignedId overwrites rather than appends.
	 */
	private TextBuffer signedIds = new TextBuffer();

	private boolean envelopeParsed = false;

	/**
	 * Set through the SignSoapHeaderPayload setting and restored to true by reset.
	 */
	private boolean signHeaderPayload = true;

	/**
	 * When true, parseEnvelope stores header children in exclusive canonical form instead of their
	 * raw text.
	 */
	private boolean transformHeaderPayload = false;

	private ByteBuilder bodyDocument = new ByteBuilder();

	private String signingBodyChildId = "";

	private boolean encryptBodyPayload = true;

	/**
	 * When true, parseEnvelope stores the Body content in exclusive canonical form instead of its
	 * raw inner XML.
	 */
	private boolean transformBodyPayload = false;

	/**
	 * Path of the Security header chosen for decryption and signature checks; empty makes
	 * processSecurity return right after the UsernameToken step.
	 */
	private TextBuffer securityPaths = new TextBuffer();

	/**
	 * Path of the Security element that carries a UsernameToken; empty skips the password check.
	 */
	private TextBuffer usernameTokenPaths = new TextBuffer();

	/**
	 * Id attribute of each EncryptedKey; index i here matches index i in encryptedKeyPaths and
	 * decryptedKeys.
	 */
	private Vector encryptedKeyIds = new Vector();

	/**
	 * Positional path of each EncryptedKey, used to re-select the element after the document has
	 * been re-parsed.
	 */
	private Vector encryptedKeyPaths = new Vector();

	/**
	 * Cache of unwrapped symmetric keys: null until decryptElement unwraps that EncryptedKey, so
	 * one key is unwrapped once even when several EncryptedData elements use it.
	 */
	private Vector decryptedKeys = new Vector();

	/**
	 * Key ids from DebugSymmetricKey settings, kept parallel to debugSymmetricKeys; both are
	 * consulted only when logLevel is at least 2.
	 */
	private Vector debugKeyIds = new Vector();

	/**
	 * Hex key text paired by index with debugKeyIds; when present it replaces key unwrapping
	 * during decryption.
	 */
	private Vector debugSymmetricKeys = new Vector();

	/**
	 * wsu:Id of each BinarySecurityToken in the Security header, parallel to binaryTokenValueTypes
	 * and binaryTokenValues; readKeyReference looks tokens up here.
	 */
	private Vector binaryTokenIds = new Vector();

	private Vector binaryTokenValueTypes = new Vector();

	private Vector binaryTokenValues = new Vector();

	/**
	 * Parsed view of document; its current selection is moved by many methods, so code re-selects
	 * a path before reading children.
	 */
	private XmlDocument xmlDocument = null;

	/**
	 * Writer configured in the constructor with empty newline and indent so it adds no whitespace.
	 */
	private XmlWriter transformer = null;

	/**
	 * actor or role value of the chosen Security element; once set, later re-parses select
	 * Security by this value instead of scanning the header again.
	 */
	private TextBuffer securityTokenId = new TextBuffer();

	/**
	 * 1 when the envelope prefix is bound to the SOAP 1.1 namespace, otherwise 2; it decides
	 * whether Security is matched on actor or role.
	 */
	private int soapVersion = 2;

	private String soapPrefix = "soapenv";

	private String wssePrefix = "wsse";

	private String wsse11Prefix = "wsse11";

	private String wsuPrefix = "wsu";

	private String dsig11Prefix = "dsig11";

	private String dsPrefix = "ds";

	private String xencPrefix = "xenc";

	private String xenc11Prefix = "xenc11";

	private String ecPrefix = "ec";

	/**
	 * Content encryption algorithm URI; setSymmetricAlgorithm maps short names onto it.
	 */
	private String symmetricAlgorithm = "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";

	private String keyEncryptionAlgorithm = "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p";

	private String keyAgreementAlgorithm = "";

	private String keyDerivationAlgorithm = "http://www.w3.org/2009/xmlenc11#ConcatKDF";

	private String hmacAlgorithm = "http://www.w3.org/2001/04/xmldsig-more#hmac-sha256";

	private byte[] signingKey = AbstractStore.EMPTY_BYTES;

	private byte[] encryptionKey = AbstractStore.EMPTY_BYTES;

	private int keyLength = 16;

	private String recipientId = "";

	private String senderId = "";

	private String issuerName = "";

	private String digestAlgorithm = "http://www.w3.org/2001/04/xmlenc#sha256";

	private String digestName = "SHA256";

	private String fallbackDigestName = "SHA1";

	private String canonicalizationOption = "";

	private String keyDigestAlgorithm = "http://www.w3.org/2001/04/xmlenc#sha256";

	private String signatureAlgorithm = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";

	private String canonicalizationAlgorithm = "";

	private TextBuffer partContent = new TextBuffer();

	private boolean decrypted = false;

	private boolean verified = false;

	private String signerAddress = "";

	private String receiverAddress = "";

	private String actorName = "";

	private boolean secureMode = false;

	/**
	 * Stored by setProcessingLimit; nothing here reads it.
	 */
	private int processingLimit = 0;

	private boolean strictMode = true;

	private TextBuffer bodyFragments = new TextBuffer();

	private String currentPath = "";

	private int decryptionMode = 0;

	private int encryptionMode = 0;

	private boolean includeInclusiveNamespaces = true;

	private boolean allowUnsigned = false;

	/**
	 * Outer XML of Security children that are not Signature, BinarySecurityToken, EncryptedKey or
	 * EncryptedData, refilled by each processSecurity call.
	 */
	private Vector contentItems = new Vector();

	private int maxDepth = 4;

	/**
	 * Certificate texts treated as trusted roots by checkSignerTrust; the SignerCACert setting
	 * replaces the list, or appends when the value starts with "+".
	 */
	private Vector signerCertificates = new Vector();

	/**
	 * When true, chain validation runs even if no CA certificate is configured.
	 */
	private boolean requireTrustedChain = false;

	private int retryCount = 0;

	private boolean signTtlEnabled = false;

	/**
	 * Element path that must exist after decryption; processSecurity decrypts under its parent
	 * until it appears or fails.
	 */
	private String requiredElementPath = "";

	private boolean excludeBodyId = false;

	private boolean sendingEnabled = false;

	private boolean skipEmptyLines = false;

	private boolean skipTrailing = false;

	/**
	 * Passed inverted to SwaAttachmentPart.processSignature when digesting attachments.
	 */
	private boolean enforceCanonical = true;

	private boolean includeX509Certificate = false;

	/**
	 * Reference ids accepted by earlier signatures, parallel to verifiedRefDigests; lookups ignore
	 * case.
	 */
	private Vector<String> verifiedRefIds = new Vector<>();

	/**
	 * Digest value recorded for the id at the same index in verifiedRefIds.
	 */
	private Vector<String> verifiedRefDigests = new Vector<>();

	private boolean checkSignature = true;

	/**
	 * Certificate used to check signature values; resolveSignerKey fills it from the message's
	 * token when it is unset and a listener exists.
	 */
	private CertificateEntry recipientCertificate;

	private Vector unusedList = new Vector();

	private String recipientKey = "";

	/**
	 * Certificate whose private key unwraps EncryptedKey values; its issuer and serial also appear
	 * in unwrap error messages.
	 */
	private CertificateEntry signerCertificate;

	/**
	 * PEM private key text; for X25519 and X448 agreement it is used instead of a certificate.
	 */
	private String keyValue = "";

	/**
	 * File logger; when null, isLogEnabled is always false and no files are written.
	 */
	private FileLogger auditLogger = null;

	private String logFilter = "all";

	/**
	 * Optional callback that receives key info, password checks and log lines; set only when the
	 * constructor's listener is a StorageWriter.
	 */
	private StorageWriter eventListener = null;

	private int tokenCount;

	/**
	 * Second certificate tried once when unwrapping with signerCertificate throws.
	 */
	private CertificateEntry fallbackCertificate;

	/**
	 * Held for the SoapMustUnderstand setting; reading it before any write returns null.
	 */
	private String mustUnderstandValue = null;

	/**
	 * The same listener and owner object go to both the XML parser and the writer; only a
	 * StorageWriter listener becomes the event callback.
	 */
	public EbmsProcessor(Object listener, Object ownerObject) {
		super(ownerObject);
		if (listener instanceof StorageWriter) {
			eventListener = (StorageWriter) listener;
		}
		xmlDocument = new XmlDocument(listener, ownerObject);
		transformer = new XmlWriter(listener, ownerObject);
		transformer.setNewLine("");
		transformer.setIndent("");
	}

	public boolean getIncludeX509Certificate() {
		return includeX509Certificate;
	}

	public void setIncludeX509Certificate(boolean value) {
		includeX509Certificate = value;
	}

	public void setRecipientKey(String value) {
		recipientKey = value;
	}

	public String getRecipientKey() {
		return recipientKey;
	}

	public void setKeyValue(String value) {
		keyValue = value;
	}

	public String getKeyValue() {
		return keyValue;
	}

	public void setEnforceCanonical(boolean value) {
		enforceCanonical = value;
	}

	public void setRequiredElementPath(String value) {
		requiredElementPath = value;
	}

	public void setRequireTrustedChain(boolean value) {
		requireTrustedChain = value;
	}

	/**
	 * Replaces the trusted root list with a copy of the given entries instead of keeping the
	 * caller's vector.
	 */
	public void setSignerCertificates(Vector values) {
		signerCertificates.clear();
		signerCertificates.addAll(values);
	}

	public int getContentItemCount() {
		return contentItems.size();
	}

	/**
	 * Out-of-range indexes return an empty string instead of throwing.
	 */
	public String getContentItem(int index) {
		if ((index >= 0) && (index < contentItems.size())) {
			return (String) contentItems.get(index);
		} else {
			return "";
		}
	}

	public boolean getAllowUnsigned() {
		return allowUnsigned;
	}

	public void setAllowUnsigned(boolean value) {
		allowUnsigned = value;
	}

	public int getDecryptionMode() {
		return decryptionMode;
	}

	public void setDecryptionMode(int mode) {
		decryptionMode = mode;
	}

	public int getEncryptionMode() {
		return encryptionMode;
	}

	public void setEncryptionMode(int mode) {
		encryptionMode = mode;
	}

	public CertificateEntry getSignerCertificate() {
		return signerCertificate;
	}

	public void setSignerCertificate(CertificateEntry certificateObject) {
		signerCertificate = certificateObject;
	}

	public CertificateEntry getRecipientCertificate() {
		return recipientCertificate;
	}

	public void setRecipientCertificate(CertificateEntry certificateObject) {
		recipientCertificate = certificateObject;
	}

	public void setSymmetricAlgorithm(String value) {
		String result = "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";
		if (value.startsWith("http://")) {
			symmetricAlgorithm = value;
			return;
		} else {
			value = StringUtil.normalizeName(value.toUpperCase());
			if (value.equals("AESCBC128") || value.equals("AES") || value.equals("2.16.840.1.101.3.4.1.2")) {
				result = "http://www.w3.org/2001/04/xmlenc#aes128-cbc";
			} else if (value.equals("AESCBC192") || value.equals("2.16.840.1.101.3.4.1.22")) {
				result = "http://www.w3.org/2001/04/xmlenc#aes192-cbc";
			} else if (value.equals("AESCBC256") || value.equals("2.16.840.1.101.3.4.1.42")) {
				result = "http://www.w3.org/2001/04/xmlenc#aes256-cbc";
			} else if (value.equals("3DES")) {
				result = "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";
			} else if (value.equals("DES")) {
				result = "http://www.w3.org/2001/04/xmlenc#des-cbc";
			} else if (value.equals("AESGCM128") || value.equals("AES128GCM") || value.equals("2.16.840.1.101.3.4.1.6")) {
				result = "http://www.w3.org/2009/xmlenc11#aes128-gcm";
			} else if (value.equals("AESGCM192") || value.equals("AES192GCM") || value.equals("2.16.840.1.101.3.4.1.26")) {
				result = "http://www.w3.org/2009/xmlenc11#aes192-gcm";
			} else if (value.equals("AESGCM256") || value.equals("AES256GCM") || value.equals("2.16.840.1.101.3.4.1.46")) {
				result = "http://www.w3.org/2009/xmlenc11#aes256-gcm";
			}
		}
		symmetricAlgorithm = result;
	}

	public String getKeyEncryptionAlgorithm() {
		return keyEncryptionAlgorithm;
	}

	/**
	 * The value is first converted from a short name, then checked against six URIs ignoring case;
	 * any other value throws through failWith, so the field keeps its previous value. For example
	 * "rsa-oaep" becomes the rsa-oaep-mgf1p URI and is accepted.
	 */
	public void setKeyEncryptionAlgorithm(String value) {
		value = toKeyEncryptionUri(value);
		if (!StringUtil.equalsIgnoreCase(value, "http://www.w3.org/2001/04/xmlenc#rsa-1_5") &&
			!StringUtil.equalsIgnoreCase(value, "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p") &&
			!StringUtil.equalsIgnoreCase(value, "http://www.w3.org/2009/xmlenc11#rsa-oaep") &&
			!StringUtil.equalsIgnoreCase(value, "http://www.w3.org/2001/04/xmlenc#kw-aes128") &&
			!StringUtil.equalsIgnoreCase(value, "http://www.w3.org/2001/04/xmlenc#kw-aes256") &&
			!StringUtil.equalsIgnoreCase(value, "http://www.w3.org/2001/04/xmlenc#kw-aes192")) {
			failWith(1235, "Invalid KeyEncryptionAlgorithm: " + value);
		}
		keyEncryptionAlgorithm = value;
	}

	/**
	 * Case-insensitive short name to URI mapping; unknown input, including a URI, is returned
	 * unchanged so setters can accept either form.
	 */
	public static String toKeyEncryptionUri(String name) {
		if (StringUtil.equalsIgnoreCase("RSA-v1.5", name)) {
			return "http://www.w3.org/2001/04/xmlenc#rsa-1_5";
		} else if (StringUtil.equalsIgnoreCase("RSA-OAEP", name)) {
			return "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p";
		} else if (StringUtil.equalsIgnoreCase("RSA-OAEP-XMLENC11", name)) {
			return "http://www.w3.org/2009/xmlenc11#rsa-oaep";
		} else if (StringUtil.equalsIgnoreCase("KW-AES128", name)) {
			return "http://www.w3.org/2001/04/xmlenc#kw-aes128";
		} else if (StringUtil.equalsIgnoreCase("KW-AES256", name)) {
			return "http://www.w3.org/2001/04/xmlenc#kw-aes256";
		} else if (StringUtil.equalsIgnoreCase("KW-AES192", name)) {
			return "http://www.w3.org/2001/04/xmlenc#kw-aes192";
		}
		return name;
	}

	/**
	 * Inverse of toKeyEncryptionUri; unknown URIs are returned unchanged.
	 */
	public static String toKeyEncryptionName(String uri) {
		if (StringUtil.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#rsa-1_5", uri)) {
			return "RSA-v1.5";
		} else if (StringUtil.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p", uri)) {
			return "RSA-OAEP";
		} else if (StringUtil.equalsIgnoreCase("http://www.w3.org/2009/xmlenc11#rsa-oaep", uri)) {
			return "RSA-OAEP-XMLENC11";
		} else if (StringUtil.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#kw-aes128", uri)) {
			return "KW-AES128";
		} else if (StringUtil.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#kw-aes256", uri)) {
			return "KW-AES256";
		} else if (StringUtil.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#kw-aes192", uri)) {
			return "KW-AES192";
		}
		return uri;
	}

	public String getKeyAgreementAlgorithm() {
		return keyAgreementAlgorithm;
	}

	/**
	 * An empty value is accepted and means no key agreement; any other value must be one of five
	 * agreement URIs after name conversion, or failWith throws.
	 */
	public void setKeyAgreementAlgorithm(String value) {
		value = toKeyAgreementUri(value);
		if (!StringUtil.isEmpty(value) &&
			!StringUtil.equalsIgnoreCase(value, "http://www.w3.org/2001/04/xmlenc#dh") &&
			!StringUtil.equalsIgnoreCase(value, "http://www.w3.org/2009/xmlenc11#dh-es") &&
			!StringUtil.equalsIgnoreCase(value, "http://www.w3.org/2021/04/xmldsig-more#x25519") &&
			!StringUtil.equalsIgnoreCase(value, "http://www.w3.org/2021/04/xmldsig-more#x448") &&
			!StringUtil.equalsIgnoreCase(value, "http://www.w3.org/2009/xmlenc11#ECDH-ES")) {
			failWith(1248, "Invalid KeyAgreementAlgorithm: " + value);
		}
		keyAgreementAlgorithm = value;
	}

	/**
	 * Case-insensitive short name to URI mapping for key agreement; unknown input is returned
	 * unchanged.
	 */
	public static String toKeyAgreementUri(String name) {
		if (StringUtil.equalsIgnoreCase("ECDH-ES", name)) {
			return "http://www.w3.org/2009/xmlenc11#ECDH-ES";
		} else if (StringUtil.equalsIgnoreCase("X25519", name)) {
			return "http://www.w3.org/2021/04/xmldsig-more#x25519";
		} else if (StringUtil.equalsIgnoreCase("X448", name)) {
			return "http://www.w3.org/2021/04/xmldsig-more#x448";
		} else if (StringUtil.equalsIgnoreCase("DH", name)) {
			return "http://www.w3.org/2001/04/xmlenc#dh";
		} else if (StringUtil.equalsIgnoreCase("DH-ES", name)) {
			return "http://www.w3.org/2009/xmlenc11#dh-es";
		}
		return name;
	}

	/**
	 * Inverse of toKeyAgreementUri; unknown URIs are returned unchanged.
	 */
	public static String toKeyAgreementName(String uri) {
		if (StringUtil.equalsIgnoreCase("http://www.w3.org/2009/xmlenc11#ECDH-ES", uri)) {
			return "ECDH-ES";
		} else if (StringUtil.equalsIgnoreCase("http://www.w3.org/2021/04/xmldsig-more#x25519", uri)) {
			return "X25519";
		} else if (StringUtil.equalsIgnoreCase("http://www.w3.org/2021/04/xmldsig-more#x448", uri)) {
			return "X448";
		} else if (StringUtil.equalsIgnoreCase("http://www.w3.org/2009/xmlenc11#dh-es", uri)) {
			return "DH-ES";
		} else if (StringUtil.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#dh", uri)) {
			return "DH";
		}
		return uri;
	}

	public String getKeyDerivationAlgorithm() {
		return keyDerivationAlgorithm;
	}

	/**
	 * Empty is accepted; otherwise only pbkdf2, HKDF and ConcatKDF URIs pass the check, compared
	 * ignoring case.
	 */
	public void setKeyDerivationAlgorithm(String value) {
		value = toKeyDerivationUri(value);
		if (!StringUtil.isEmpty(value) &&
			!StringUtil.equalsIgnoreCase(value, "http://www.w3.org/2009/xmlenc11#pbkdf2") &&
			!StringUtil.equalsIgnoreCase(value, "http://www.w3.org/2021/04/xmldsig-more#hkdf") &&
			!StringUtil.equalsIgnoreCase(value, "http://www.w3.org/2009/xmlenc11#ConcatKDF")) {
			failWith(1235, "Invalid KeyDerivationMethod: " + value);
		}
		keyDerivationAlgorithm = value;
	}

	/**
	 * Case-insensitive short name to URI mapping for key derivation; unknown input is returned
	 * unchanged.
	 */
	public static String toKeyDerivationUri(String name) {
		if (StringUtil.equalsIgnoreCase("ConcatKDF", name)) {
			return "http://www.w3.org/2009/xmlenc11#ConcatKDF";
		} else if (StringUtil.equalsIgnoreCase("HKDF", name)) {
			return "http://www.w3.org/2021/04/xmldsig-more#hkdf";
		} else if (StringUtil.equalsIgnoreCase("pbkdf2", name)) {
			return "http://www.w3.org/2009/xmlenc11#pbkdf2";
		}
		return name;
	}

	/**
	 * Inverse of toKeyDerivationUri; unknown URIs are returned unchanged.
	 */
	public static String toKeyDerivationName(String uri) {
		if (StringUtil.equalsIgnoreCase("http://www.w3.org/2009/xmlenc11#ConcatKDF", uri)) {
			return "ConcatKDF";
		} else if (StringUtil.equalsIgnoreCase("http://www.w3.org/2021/04/xmldsig-more#hkdf", uri)) {
			return "HKDF";
		} else if (StringUtil.equalsIgnoreCase("http://www.w3.org/2009/xmlenc11#pbkdf2", uri)) {
			return "pbkdf2";
		}
		return uri;
	}

	public String getDigestAlgorithm() {
		return digestAlgorithm;
	}

	public void setDigestAlgorithm(String value) {
		TextBuffer buffer = new TextBuffer();
		if (!value.startsWith("http://")) {
			new XmlSignatureUriMapper(null, new Object()).resolveUri(value, buffer);
			value = buffer.getText();
		}

		if (!StringUtil.isEmpty(value) &&
			!StringUtil.equalsIgnoreCase(value, "http://www.w3.org/2001/04/xmlenc#sha256") &&
			!StringUtil.equalsIgnoreCase(value, "http://www.w3.org/2001/04/xmldsig-more#sha384") &&
			!StringUtil.equalsIgnoreCase(value, "http://www.w3.org/2001/04/xmlenc#sha512") &&
			!StringUtil.equalsIgnoreCase(value, "http://www.w3.org/2000/09/xmldsig#sha1")) {
			failWith(1235, "Invalid KeyDerivationMethod: " + value);
		}
		digestAlgorithm = value;
	}

	public CertificateEntry getFallbackCertificate() {
		return fallbackCertificate;
	}

	public void setFallbackCertificate(CertificateEntry certificateObject) {
		fallbackCertificate = certificateObject;
	}

	public void setInputStream(InputStream value) {
		inputStream = value;
	}

	/**
	 * Each block handles one setting name: on read it returns the current value as text, on write
	 * it stores the parsed value and returns an empty string. Unmatched names fall through to the
	 * base class. Write-only entries such as SignerCACert and DebugSymmetricKey return empty text
	 * on read, and RootSoapContent and rootSoapEncoding ignore writes.
	 */
	@Override
	protected String getConfigValue(ConfigSetting parser) throws ProviderException {
		if (parser.matches("SOAPPrefix")) {
			if (parser.isRead()) {
				return "" + getSoapPrefix();
			}
			setSoapPrefix(parser.getString());
			return "";
		}
		if (parser.matches("SignerCACert")) {
			if (parser.isRead()) {
				return "";
			}
			String value = parser.getRawValue();
			// A leading "+" appends one more trusted certificate; any other value replaces the
			// whole list with this one entry.
			if (value.startsWith("+")) {
				signerCertificates.add(value.substring(1));
			} else {
				signerCertificates.clear();
				signerCertificates.add(value);
			}
			return "";
		}
		if (parser.matches("DebugSymmetricKey")) {
			if (parser.isRead()) {
				return "";
			}
			String keyValue = parser.getRawValue();
			// The value has the form "id|hexkey" and is split at the first bar; for example
			// "EK-1|00112233" records key id EK-1 with hex key 00112233.
			int index = keyValue.indexOf("|");
			String keyId = StringUtil.substring(keyValue, 0, index);
			keyValue = StringUtil.substringFrom(keyValue, index + 1);
			debugKeyIds.add(keyId);
			debugSymmetricKeys.add(keyValue);
			return "";
		}
		if (parser.matches("TransformSoapHeaderPayload")) {
			if (parser.isRead()) {
				return (transformHeaderPayload + "");
			}
			transformHeaderPayload = parser.getBoolean();
			return "";
		}
		if (parser.matches("TransformSoapBodyPayload")) {
			if (parser.isRead()) {
				return (transformBodyPayload + "");
			}
			transformBodyPayload = parser.getBoolean();
			return "";
		}
		if (parser.matches("SignSoapHeaderPayload")) {
			if (parser.isRead()) {
				return (signHeaderPayload + "");
			}
			signHeaderPayload = parser.getBoolean();
			return "";
		}
		if (parser.matches("EncryptSoapBodyPayload")) {
			if (parser.isRead()) {
				return (encryptBodyPayload + "");
			}
			encryptBodyPayload = parser.getBoolean();
			return "";
		}
		// This setting name reads and writes the allowUnsigned flag.
		if (parser.matches("NormalizeIssuerSubject")) {
			if (parser.isRead()) {
				return ("" + getAllowUnsigned());
			}
			setAllowUnsigned(parser.getBoolean());
			return "";
		}
		if (parser.matches("RootSoapContent")) {
			if (parser.isRead()) {
				return ("" + getSoapDocument());
			}
			return "";
		}
		if (parser.matches("rootSoapEncoding")) {
			if (parser.isRead()) {
				return ("" + encoding);
			}
			return "";
		}
		if (parser.matches("requiredElement")) {
			if (parser.isRead()) {
				return "" + requiredElementPath;
			}
			requiredElementPath = parser.getString();
			return "";
		}
		if (parser.matches("SigningSecurityTokenFormat")) {
			if (parser.isRead()) {
				return "" + getDecryptionMode();
			}
			setDecryptionMode(parser.getInt());
			return "";
		}
		if (parser.matches("EncryptionSecurityTokenFormat")) {
			if (parser.isRead()) {
				return "" + getEncryptionMode();
			}
			setEncryptionMode(parser.getInt());
			return "";
		}
		if (parser.matches("SoapVer")) {
			if (parser.isRead()) {
				return "" + getSoapVersion();
			}
			setSoapVersion(parser.getInt());
			return "";
		}
		// This setting name reads and writes strictMode.
		if (parser.matches("UsePasswordNonce")) {
			if (parser.isRead()) {
				return "" + getStrictMode();
			}
			setStrictMode(parser.getBoolean());
			return "";
		}
		if (parser.matches("SigningSoapBodyPayloadChildId")) {
			if (parser.isRead()) {
				return "" + signingBodyChildId;
			}
			signingBodyChildId = parser.getString();
			return "";
		}
		if (parser.matches("signTTL")) {
			if (parser.isRead()) {
				return "" + signTtlEnabled;
			}
			signTtlEnabled = parser.getBoolean();
			return "";
		}
		if (parser.matches("buildInclusiveNamespaces")) {
			if (parser.isRead()) {
				return "" + includeInclusiveNamespaces;
			}
			includeInclusiveNamespaces = parser.getBoolean();
			return "";
		}
		if (parser.matches("ExcludeBodyIdForUnsignedMsg")) {
			if (parser.isRead()) {
				return "" + excludeBodyId;
			}
			excludeBodyId = parser.getBoolean();
			return "";
		}
		if (parser.matches("EnableSendingSoap")) {
			if (parser.isRead()) {
				return "" + sendingEnabled;
			}
			sendingEnabled = parser.getBoolean();
			return "";
		}
		if (parser.matches("SkipHeadingEmptyLines")) {
			if (parser.isRead()) {
				return "" + skipEmptyLines;
			}
			skipEmptyLines = parser.getBoolean();
			return "";
		}
		if (parser.matches("RecipientKey")) {
			if (parser.isRead()) {
				return (getRecipientKey());
			}
			setRecipientKey(parser.getString());
			return "";
		}
		if (parser.matches("IncludeX509Certificate")) {
			if (parser.isRead()) {
				return (getIncludeX509Certificate() + "");
			}
			setIncludeX509Certificate(parser.getBoolean());
			return "";
		}
		if (parser.matches("Key")) {
			if (parser.isRead()) {
				return (getKeyValue());
			}
			setKeyValue(parser.getString());
			return "";
		}
		if (parser.matches("SoapMustUnderstand")) {
			if (parser.isRead()) {
				return (mustUnderstandValue);
			}
			mustUnderstandValue = parser.getString();
			return "";
		}
		return (super.getConfigValue(parser));
	}

	public void setLogFilter(String logFilter) {

		this.logFilter = logFilter;
	}

	/**
	 * Releases every attachment part and the body part before dropping them, then restores
	 * per-message fields to their defaults. Some configuration is restored too: the transform,
	 * sign and encrypt payload flags, token formats, debug keys, log level and filter.
	 * Certificates, algorithms, requiredElementPath, trusted roots, verifiedRefIds and
	 * contentItems are left as they are; processSecurity clears the last two itself.
	 */
	public void reset() {
		tokenCount = 0;
		for (int i = 0; i < parts.size(); i++) {
			((SwaAttachmentPart) parts.get(i)).release();
		}
		parts.clear();
		if (bodyPart != null) {
			bodyPart.release();
			bodyPart = null;
		}
		buffer = AbstractStore.EMPTY_BYTES;
		document.reset();
		encoding = "UTF-8";
		inputStream = null;
		partStream = null;
		outputStream = null;
		contentType.clear();
		startId.clear();
		boundary.clear();
		headerDocument.reset();
		signedIds.clear();
		securityTokenId.clear();
		envelopeParsed = false;
		signHeaderPayload = true;
		bodyDocument.reset();
		encryptBodyPayload = true;
		securityPaths.clear();
		usernameTokenPaths.clear();
		encryptedKeyIds.clear();
		encryptedKeyPaths.clear();
		decryptedKeys.clear();
		binaryTokenIds.clear();
		binaryTokenValueTypes.clear();
		binaryTokenValues.clear();
		logLevel = 1;
		logFilter = "all";
		decrypted = false;
		verified = false;
		signerAddress = "";
		actorName = "";
		currentPath = "";
		secureMode = false;
		strictMode = true;
		wssePrefix = "wsse";
		wsuPrefix = "wsu";
		bodyFragments.clear();
		decryptionMode = 0;
		encryptionMode = 0;
		setSoapPrefix("soapenv");
		includeInclusiveNamespaces = true;
		debugKeyIds.clear();
		debugSymmetricKeys.clear();
		transformHeaderPayload = false;
		transformBodyPayload = false;
		excludeBodyId = false;
		retryCount = 0;
		signTtlEnabled = false;
		xmlDocument.resetParser();
	}

	public String getSoapDocument() {
		return document.getText();
	}

	public void setAuditLogger(FileLogger loggerObject) {
		auditLogger = loggerObject;
	}

	/**
	 * Returns XmlSecurity.processManifest's verdict on the part, given the current header bytes;
	 * findPartById stops reading parts when it is false.
	 */
	private boolean validatePart(SwaAttachmentPart part) {
		return XmlSecurity.processManifest(part, buffer, encodingConfig);
	}

	/**
	 * Stores the Content-Type value and keeps its bytes in buffer, which makes readMessage skip
	 * reading its own header block. A throwaway part built from partContent parses the header
	 * parameters to extract start and boundary. The part is released in the finally block even
	 * when parsing throws.
	 */
	public void parseContentType(String value) {
		contentType.setText(value);
		buffer = contentType.getBytes();
		SwaAttachmentPart manifest = null;
		try {
			try {
				manifest = new SwaAttachmentPart();
				manifest.startContent(partContent.getText());
			} catch (IOException error) {
				failWithException(1224, error);
			}
			validatePart(manifest);
			PacketBuffer parameters = new PacketBuffer();
			manifest.appendHeaderSection(parameters);
			Vector attrs = HeaderParameter.parseHeaderParameters(parameters.getText());
			for (int i = 0; i < attrs.size(); i++) {
				HeaderParameter tuple = (HeaderParameter) attrs.elementAt(i);
				if (tuple.matchesName("start")) {
					startId.setText(AttributeTypeAndValue.unquoteValue(tuple.getValue()));
					// Angle brackets are stripped so the id compares with Content-IDs; for example
					// "<root@x>" becomes root@x.
					if ((startId.startsWith("<")) && startId.endsWith(">")) {
						startId.deleteLeading(1);
						startId.setLength(startId.length() - 1);
					}
				} else if (tuple.matchesName("boundary")) {
					boundary.setText(tuple.getValue());
				}
			}
		} finally {
			if (manifest != null) {
				manifest.release();
			}
		}
	}

	/**
	 * When logging is enabled, the input is wrapped so the raw bytes are also written to the audit
	 * log. The envelope is then taken from one of three places: the first block itself, the rest
	 * of a single-part stream, or the start part of a multipart stream. After that it is parsed
	 * and optionally logged.
	 */
	public void readMessage() {
		InputStream stream = inputStream;
		if (isLogEnabled("Incoming")) {
			stream = new LoggingInputStream(stream, auditLogger, ".in", contentType.getText());
		}
		partStream = new DelimitedInputStream2(stream, AbstractStore.DOUBLE_CRLF_BYTES);
		DelimitedInputStream2 reader = partStream;
		// Without prior header bytes, the first block up to a blank line is read; the CRLF
		// appended afterwards guarantees at least two bytes, so buffer[0] below never indexes an
		// empty array.
		if (buffer.length == 0) {
			ByteBuilder buffer = new ByteBuilder();
			buffer.setBytes(reader.readToDelimiter());
			if (skipEmptyLines) {
				while (buffer.startsWith(AbstractStore.CRLF_BYTES)) {
					buffer.remove(0, 2);
				}
			}
			buffer.append(AbstractStore.CRLF_BYTES);
			this.buffer = buffer.toBytes();
		}
		document.setEncoding(encoding);
		// A block starting with '<' is taken as the envelope itself, with no MIME headers.
		if (buffer[0] == '<') {
			document.setBytes(buffer);
		} else if (boundary.length() == 0) {
			reader.setStopAtBoundary(false);
			reader.setDelimiter(AbstractStore.EMPTY_BYTES);
			byte[] buf = new byte[1024];
			int len;
			do {
				try {
					// failWithException always throws, so a read error ends the loop with an
					// exception.
					len = reader.read(buf);
					if (len <= 0) {
						break;
					}
				} catch (IOException error) {
					failWithException(1224, error);
					continue;
				}
				document.appendRange(buf, 0, len);
			} while (true);
			logInfo("Read Only one part:");
			logInfo(document.getText());
		} else {
			// Multipart input: reads stop at "--boundary", and the part whose Content-ID equals
			// the start parameter becomes the body part.
			reader.setStopAtBoundary(true);
			reader.setDelimiter(StringUtil.asciiBytes("--" + boundary.getText()));
			reader.setEncoding(encodingConfig);
			bodyPart = findPartById(startId.getText());
			if (bodyPart == null) {
				failWith(1225, "Cannot find body part.");
			}
			// findPartById may return a part whose content is not yet copied; finishing it moves
			// the stream past that part before its content is written into document.
			if (!bodyPart.isComplete()) {
				try {
					copyPartContent(bodyPart, partStream, boundary);
				} catch (IOException error) {
					failWithException(1224, error);
				}
			}
			try {
				bodyPart.writeContent(document);
			} catch (IOException error) {
				failWithException(1224, error);
			}
		}
		// Parsing must follow the document load because it fills the header, body and security
		// path state that processSecurity relies on.
		parseEnvelope();
		if (isLogEnabled("IncomingMessage")) {
			auditLogger.writeBytesNamed(".ieb", document.toBytes());
		}
	}

	/**
	 * Re-parses document into xmlDocument and refreshes everything derived from it: SOAP prefix
	 * and version, the UsernameToken and Security paths, the header and body copies. It runs once
	 * per load and again after every decryption, so it must rebuild these fields from the text
	 * alone. Parse failures surface as code 1226.
	 */
	private void parseEnvelope() {
		xmlDocument.resetParser();
		xmlDocument.setStrictParsing(true);
		try {
			if (logLevel >= 2) {
				logDebug("Loading root soap:" + document.getText());
			}
			xmlDocument.load(document.getText());
		} catch (Exception error) {
			failWithException(1226, error);
		}

		// The SOAP version is read from the namespace bound to the Envelope prefix; with no
		// prefix, soapVersion keeps its previous value.
		xmlDocument.select("/Envelope");
		setSoapPrefix(xmlDocument.getPrefix());
		if (!StringUtil.isEmpty(soapPrefix)) {
			for (int i = 0; i < xmlDocument.getNamespaces().size(); i++) {
				NamespaceDeclaration ns = (NamespaceDeclaration) xmlDocument.getNamespaces().get(i);
				if (ns.getPrefix().equals(soapPrefix)) {
					if (ns.getUri().equals("http://schemas.xmlsoap.org/soap/envelope/")) {
						soapVersion = 1;
					} else {
						soapVersion = 2;
					}
					break;
				}
			}
		}
		if (xmlDocument.exists("/Envelope/Header")) {
			xmlDocument.select("/Envelope/Header");
			// SOAP 1.1 marks the target of a Security header with actor, SOAP 1.2 with role.
			String attr = ((soapVersion == 1) ? "actor" : "role");
			securityPaths.clear();
			usernameTokenPaths.clear();

			// A configured actor name takes priority; for example actorName "next" under SOAP 1.2
			// checks /Envelope/Header/Security[@role="next"]/UsernameToken.
			if (actorName.length() > 0) {
				String path = "/Envelope/Header/Security[@" + attr + "=" + "\"" + actorName + "\"]";
				if (xmlDocument.exists(path + "/UsernameToken")) {
					usernameTokenPaths.setText(path);
				}
			}
			// Otherwise the parent of the first UsernameToken found becomes the UsernameToken
			// path.
			if (usernameTokenPaths.length() <= 0) {
				String path = "/Envelope/Header/Security/UsernameToken";
				if (xmlDocument.exists(path)) {
					XmlNode node = xmlDocument.getElement(path).getParent();
					usernameTokenPaths.setText(node.getPath());
				}
			}

			int countSecurityNode = 0;
			// First pass, before any actor or role value is known: header children are scanned in
			// order to choose the Security element for signatures and to copy the other header
			// blocks.
			if (securityTokenId.length() <= 0) {
				String path = "/Envelope/Header";
				xmlDocument.select(path);
				Vector nodes = xmlDocument.getChildren();
				int count = 0;
				boolean securityFound = false;
				for (int i = 0; i < nodes.size(); i++) {
					XmlNode node = (XmlNode) nodes.get(i);
					if (node.matchesName("Security")) {
						countSecurityNode = 1;
						count++;
						// Security elements holding a UsernameToken are not chosen here. count
						// includes every Security sibling, so the positional path matches document
						// order; for example, a chosen element that is the second Security child
						// gives /Envelope/Header/Security[2].
						if (!securityFound && node.findChild("UsernameToken") == null) {
							String id = null;
							for (int j = 0; j < node.attributes.size(); j++) {
								XmlAttribute2 att = (XmlAttribute2) node.attributes.get(j);
								if (att.matchesName(attr)) {
									id = att.getValue();
									securityTokenId.setText(id);
									break;
								}
							}
							if (StringUtil.isEmpty(id)) {
								securityFound = true;
								path = path + "/Security[" + count + "]";
								securityPaths.setText(path);
							} else {
								if (usernameTokenPaths.length() <= 0) {
									path = "/Envelope/Header/Security[@" + attr + "=" + "\"" + securityTokenId.getText() + "\"]";
									if (xmlDocument.exists(path)) {
										securityPaths.setText(path);
									}
								}
							}
						}
					} else {
						if (transformHeaderPayload) {
							String content = XmlSecurity.canonicalizeWithFlag(document.getText(),
																		xmlDocument.getCurrentPath(),
																		"http://www.w3.org/2001/10/xml-exc-c14n#",
																		"",
																		true);
							XmlDocument doc = new XmlDocument(null, new Object());
							doc.setStrictParsing(true);
							doc.load(content);
							doc.select("/Header/");
							setHeaderXml(doc.getInnerXml());
						} else {
							setHeaderXml(xmlDocument.getXml(node.getLevel(), node.getPosition()));
						}
						addSignedId(XmlSecurity.getAttributeValueNs(node, "Id", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd"));
					}
					// Scanning stops only after a positional Security path is chosen and some
					// header content exists; otherwise later blocks keep overwriting
					// headerDocument.
					if (securityFound && (headerDocument.length() > 0)) {
						break;
					}
				}
			} else {
				String path = "/Envelope/Header/Security[@" + attr + "=" + "\"" + securityTokenId.getText() + "\"]";
				if (xmlDocument.exists(path)) {
					securityPaths.setText(path);
				}
			}
			// Fails only when a Security element exists but neither path could be chosen; a header
			// with no Security element passes.
			if (countSecurityNode != 0 && usernameTokenPaths.length() <= 0 && securityPaths.length() <= 0) {
				failWith(1201, "Cannot find valid Securty node or UsernameToken.");
			}
		}
		// The Body's inner XML is stored, in exclusive canonical form when transformBodyPayload is
		// set, so callers get the decrypted payload after processSecurity.
		if (xmlDocument.exists("/Envelope/Body")) {
			xmlDocument.select("/Envelope/Body");
			if (transformBodyPayload) {
				String content = XmlSecurity.canonicalizeWithFlag(document.getText(),
															xmlDocument.getCurrentPath(),
															"http://www.w3.org/2001/10/xml-exc-c14n#",
															"",
															true);
				XmlDocument doc = new XmlDocument(null, new Object());
				doc.setStrictParsing(true);
				doc.load(content);
				doc.select("/Body/");
				setBodyContent(doc.getInnerXml());
			} else {
				setBodyContent(xmlDocument.getInnerXml());
			}
		}
	}

	/**
	 * Copies the rest of the current part, up to the next "--boundary" line, into the part and
	 * marks it complete. A CRLF ending a chunk is held back and written only if more data follows,
	 * because the CRLF just before a boundary belongs to the delimiter. It returns true on every
	 * path that does not throw.
	 */
	public static boolean copyPartContent(SwaAttachmentPart part, DelimitedInputStream2 reader, TextBuffer boundary) throws IOException {
		reader.setStopAtBoundary(false);
		reader.setDelimiter(AbstractStore.DOUBLE_CRLF_BYTES);
		reader.setStopAtBoundary(true);
		reader.setDelimiter(StringUtil.asciiBytes("--" + boundary.getText()));
		byte[] content = new byte[4096];
		int bytesRead;
		byte[] prevChars = null;
		do {
			bytesRead = reader.read(content);
			if (bytesRead <= 0) {
				break;
			}
			if (prevChars != null) {
				part.write(prevChars, 0, prevChars.length);
				prevChars = null;
			}
			// hold back a trailing CRLF, it may belong to the next boundary line
			if (bytesRead > 1 && content[bytesRead - 2] == '\r' && content[bytesRead - 1] == '\n') {
				prevChars = AbstractStore.CRLF_BYTES;
				bytesRead = bytesRead - 2;
			} else if (bytesRead == content.length && content[bytesRead - 1] == '\r') {
				byte[] temp = new byte[1];
				int readFirst = reader.read(temp, 0, temp.length);
				if (readFirst > 0) {
					int charAtBuffer = 0x00FF & temp[0];
					if (charAtBuffer != '\n') {
						byte[] buf = new byte[bytesRead + 1];
						System.arraycopy(content, 0, buf, 0, bytesRead);
						buf[bytesRead] = (byte) (0x00FF & charAtBuffer);
						part.write(buf, 0, bytesRead + 1);
						continue;
					} else {
						prevChars = AbstractStore.CRLF_BYTES;
						bytesRead -= 1;
					}
				}
			}
			part.write(content, 0, bytesRead);
		} while (true);
		part.setComplete(true);
		part.flushEncrypted();
		return true;
	}

	private boolean isLastPartPending() {
		return false;
	}

	/**
	 * Reads the header block of the next part. After a boundary line, "--" means the closing
	 * boundary, so no part follows; a leading CRLF is moved to the end, for example
	 * "\r\nContent-ID: <a>" becomes "Content-ID: <a>\r\n". Any other text empties buffer, and the
	 * method returns whether header bytes were found.
	 */
	private boolean readNextPart() {
		DelimitedInputStream2 reader = partStream;
		reader.setStopAtBoundary(false);
		reader.setDelimiter(AbstractStore.DOUBLE_CRLF_BYTES);
		byte[] value = reader.readToDelimiter();
		if (value.length == 0 && isLastPartPending()) {
			value = reader.readToDelimiter();
			if (value.length > 0) {
				if (!ByteBuilder.startsWithBytes(value, StringUtil.asciiBytes("--"))) {
					if (!ByteBuilder.startsWithBytes(value, AbstractStore.CRLF_BYTES)) {
						ByteBuilder buffer = new ByteBuilder(AbstractStore.CRLF_BYTES);
						buffer.append(value);
						value = buffer.toBytes();
					}
				}
			}
		}
		if (ByteBuilder.startsWithBytes(value, StringUtil.asciiBytes("--"))) {
			return false;
		}
		if (ByteBuilder.startsWithBytes(value, AbstractStore.CRLF_BYTES)) {
			ByteBuilder buffer = new ByteBuilder();
			buffer.setRange(value, 2, value.length - 2);
			buffer.append(AbstractStore.CRLF_BYTES);
			this.buffer = buffer.toBytes();
		} else {
			this.buffer = AbstractStore.EMPTY_BYTES;
		}
		return this.buffer.length > 0;
	}

	/**
	 * Recomputes the digest of each Reference and fails on a mismatch, or when an id already
	 * verified carries a different digest. The SignatureValue is checked over canonicalized
	 * SignedInfo only when at least one reference id is new. New ids and digests are committed to
	 * the verified lists only after the signature check and the optional chain check pass.
	 */
	private void verifySignature(XmlNode signatureNode, String path2Signature) {
		XmlNode canonicalizationElem = XmlSecurity.findElement(signatureNode,
													"CanonicalizationMethod",
													"http://www.w3.org/2000/09/xmldsig#");
		String tranformAlg = XmlSecurity.getAttributeValue(canonicalizationElem, "Algorithm");
		String signAlgo = XmlSecurity.findElementAttribute(signatureNode,
													"SignatureMethod",
													"http://www.w3.org/2000/09/xmldsig#",
													"Algorithm");
		String sigVal = XmlSecurity.findElementValue(signatureNode,
												"SignatureValue",
												"http://www.w3.org/2000/09/xmldsig#");
		String pref = XmlSecurity.findElementAttribute(canonicalizationElem,
												"InclusiveNamespaces",
												"http://www.w3.org/2001/10/xml-exc-c14n#",
												"PrefixList");
		XmlNode keyInfoElem = XmlSecurity.findElement(signatureNode,
											"KeyInfo",
											"http://www.w3.org/2000/09/xmldsig#");
		// Captured before resolveSignerKey, which may fill the recipient certificate from the
		// message; chain trust is checked only for a certificate taken from the message.
		boolean loadSignerCert = getRecipientCertificate() == null;
		resolveSignerKey(keyInfoElem);
		xmlDocument.getElement("/Envelope");
		Vector refs = XmlSecurity.findElements(signatureNode,
										"Reference",
										"http://www.w3.org/2000/09/xmldsig#");
		Vector verifiedIdsTmp = new Vector();
		Vector verifiedDigestsTmp = new Vector();
		for (int j = 0; j < refs.size(); j++) {
			XmlNode refElement = (XmlNode) refs.get(j);
			String reUri = XmlSecurity.getAttributeValue(refElement, "URI");
			logDebug("Verify ref uri=" + reUri);
			String digestMethod = XmlSecurity.findElementAttribute(refElement,
											"DigestMethod",
											"http://www.w3.org/2000/09/xmldsig#",
											"Algorithm");
			String digestValue = XmlSecurity.findElementValue(refElement,
														"DigestValue",
														"http://www.w3.org/2000/09/xmldsig#");
			SwaAttachmentPart part = null;
			String mimeHash = "";
			PacketBuffer plainDigest = new PacketBuffer();
			String digestTxt = "";
			// For a same-document reference "#id", a transform pipeline is built from the
			// Transform elements: enveloped-signature strips the Signature element, other
			// algorithms become canonicalization steps selecting the element whose Id equals the
			// reference id.
			if (reUri.startsWith("#")) {
				String refId = reUri.substring(1);
				digestTxt = refId;
				String tmp = "" + '@' + "Id=" + refId;
				TransformPipe transformer = new TransformPipe();
				TextBuffer resultBuf = new TextBuffer();
				Vector transforms = XmlSecurity.findElements(refElement,
													"Transform",
													"http://www.w3.org/2000/09/xmldsig#");
				for (int i = 0; i < transforms.size(); i++) {
					XmlNode trans = (XmlNode) transforms.get(i);
					String prefixlist = XmlSecurity.findElementAttribute(trans,
																	"InclusiveNamespaces",
																	"http://www.w3.org/2001/10/xml-exc-c14n#",
																	"PrefixList");
					String strTransform = XmlSecurity.getAttributeValue(trans, "Algorithm");
					if (XmlSignatureUriMapper.matches("http://www.w3.org/2000/09/xmldsig#enveloped-signature", strTransform)) {
						transformer.addXmlProcessor("Signature", 1);
					} else {
						transformer.c14nUriToName(strTransform, resultBuf);
						transformer.addTransform(resultBuf.getText(),
														tmp,
														true,
														true,
														prefixlist,
														false);
					}
				}
				transformer.process(document.getText(), true);
				String transformed = transformer.getOutput();
				// try lowercase id if it failed before
				if (StringUtil.isEmpty(transformed)) {
					tmp = "" + '@' + "id=" + refId;
					transformer = new TransformPipe();
					TextBuffer lowerCaseBuf = new TextBuffer();
					transforms = XmlSecurity.findElements(refElement,
													"Transform",
													"http://www.w3.org/2000/09/xmldsig#");
					for (int i = 0; i < transforms.size(); i++) {
						XmlNode trans = (XmlNode) transforms.get(i);
						String prefixlist = XmlSecurity.findElementAttribute(trans,
																		"InclusiveNamespaces",
																		"http://www.w3.org/2001/10/xml-exc-c14n#",
																		"PrefixList");
						transformer.c14nUriToName(XmlSecurity.getAttributeValue(trans, "Algorithm"),
										lowerCaseBuf);
						transformer.addTransform(lowerCaseBuf.getText(),
														tmp,
														true,
														true,
														prefixlist,
														false);
					}
					transformer.process(document.getText(), true);
					transformed = transformer.getOutput();
				}
				// computeRefDigest also rejects the document when the referenced id occurs more
				// than once.
				mimeHash = computeRefDigest(document.getText(), refId, transformed, digestMethod);
			} else if (reUri.startsWith("cid:")) {
				String refId = reUri.substring(4);
				digestTxt = refId;
				part = findPartById(refId);
				if (part == null) {
					failWith(1225, "Cannot find part with id: " + refId + " to verify.");
				} else {
					String tranform = XmlSecurity.findElementAttribute(refElement,
																"Transform",
																"http://www.w3.org/2000/09/xmldsig#",
																"Algorithm");
					part.setDigestAlgorithm(digestMethod.substring(digestMethod.indexOf('#') + 1));
					part.setSignatureTransform(tranform);
					PacketBuffer bodyBytes = new PacketBuffer();
					try {
						part.processSignature(bodyBytes, false, plainDigest, !enforceCanonical);
					} catch (IOException error) {
						failWithException(1224, error);
					}
					mimeHash = StringUtil.toBase64(bodyBytes.getBytes());
				}
			} else {
				failWith(1228, "Unknown reference: " + reUri);
			}
			// Line breaks are removed from both values because base64 digests may be wrapped
			// across lines.
			String digest = digestValue.replaceAll("\n", "");
			digest = digest.replaceAll("\r", "");
			String mimeActualHash = mimeHash.replaceAll("\n", "");
			mimeActualHash = mimeActualHash.replaceAll("\r", "");
			logDebug("Verify ref DigestValue=" + digest);
			logDebug("Verify ref ActualDigest=" + mimeActualHash);
			boolean ok = digest.equals(mimeActualHash);
			// When the canonical digest differs, the attachment's plain digest, if one was
			// produced, gets a second chance.
			if (!ok && plainDigest.length() > 0) {
				logError("ExcC14n digest match failed. Checking digest with no canonicalization.");
				ok = digest.equals(StringUtil.toBase64(plainDigest.getBytes()));
			}
			// On mismatch for an attachment, its transform, headers and transformed content are
			// logged before the failure is thrown.
			if (!ok) {
				if (part != null) {
					logError("Attachment Uri:" + reUri);
					logError("Attachment transform:" + part.getSignatureTransform());
					PacketBuffer headers = new PacketBuffer();
					part.writeHeaders(headers);
					logError("Attachment transformed headers:" + headers.getText());
					logError("Attachment transformed content:");
					try {
						ByteBuilder temp = new ByteBuilder();
						InputStream target = part.prepareStream(false, new SpoolBuffer(partContent.getText(), ""), temp, false);
						logStream(target);
					} catch (IOException error) {
						logError("Not able to read transformed content." + ProviderException.describe(error));
					}
				}
				failWith(1229, "Digest verification failed for: " + reUri + ", Expected: " + digest + ", but was: " + mimeActualHash);
			}
			// An id verified by an earlier signature must carry the same digest; ids are compared
			// ignoring case.
			String actualDigestByRid = getDigestForId(digestTxt);
			if (!StringUtil.isEmpty(actualDigestByRid) && !StringUtil.equalsIgnoreCase(actualDigestByRid, digest)) {
				failWith(1226, "Invalid document, there are multiple digests values for the same id: " +
										digestTxt +
										", first digest: " +
										actualDigestByRid +
										", second digest : " +
										mimeActualHash);
			}
			if (!isIdVerified(digestTxt)) {
				verifiedIdsTmp.add(digestTxt);
				verifiedDigestsTmp.add(digest);
			}
		}

		// When every reference id was already verified, the SignatureValue is not checked again.
		if (verifiedIdsTmp.size() > 0) {
			// An empty sign method makes computeTransformedSignature return the canonical
			// SignedInfo text instead of signing it.
			String sig = computeTransformedSignature(tranformAlg, pref, path2Signature, "", canonicalizationAlgorithm, null);
			try {
				XmlSecurity.verifySignature(sig,
									getRecipientCertificate(),
									signAlgo,
									sigVal,
									canonicalizationAlgorithm);
				if ((loadSignerCert) && (getRecipientCertificate() != null)) {
					checkSignerTrust();
				}
				verifiedRefIds.addAll(verifiedIdsTmp);
				verifiedRefDigests.addAll(verifiedDigestsTmp);
			} catch (Exception error) {
				failWithException(1227, error);
			}
		}
	}

	/**
	 * Returns the recorded digest for an id, matched ignoring case, or an empty string when the id
	 * has not been verified.
	 */
	private String getDigestForId(String id) {
		for (int i = 0; i < verifiedRefIds.size(); i++) {
			if (StringUtil.equalsIgnoreCase(id, verifiedRefIds.get(i))) {
				return verifiedRefDigests.get(i);
			}
		}
		return "";
	}

	public boolean isIdVerified(String id) {
		for (int i = 0; i < verifiedRefIds.size(); i++) {
			if (StringUtil.equalsIgnoreCase(id, verifiedRefIds.get(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Concatenates the normalized text of every configured CA certificate into one string used as
	 * trusted roots. Validation runs when requireTrustedChain is set or any CA is configured. A
	 * nonzero result from verifyChain is thrown as the error code of a ProviderException.
	 */
	private void checkSignerTrust() {
		String certs = "";
		for (int i = 0; i < signerCertificates.size(); i++) {
			String value = (String) signerCertificates.get(i);
			value = StringUtil.normalizeText(new CertificateEntry(7, value, "", "*", "").getEncodedText());
			certs += value;
		}
		if (requireTrustedChain || certs.length() > 0) {
			CertChainValidator validator = new CertChainValidator();
			validator.setTrustedRootsPath(certs);
			String[] subject = new String[1];
			String[] issuer = new String[1];
			int result = validator.verifyChain(getRecipientCertificate(), subject, issuer);
			if (result != 0) {
				throw new ProviderException(result, "The signature value is ok, but the signer cert chain is not trusted. Code: " + result);
			}
		}
	}

	/**
	 * Decrypts one EncryptedData element. The key comes from the EncryptedKey named by the
	 * element's KeyInfo reference, unwrapped on first use and cached in decryptedKeys. Inline
	 * CipherValue content is decrypted and returned as text. A CipherReference decrypts the
	 * referenced attachment part in place and returns an empty string.
	 */
	private String decryptElement(XmlNode encryptedElement) {
		String keyId = "";
		String elementId = XmlSecurity.getAttributeValue(encryptedElement, "Id");
		String strMimeType = XmlSecurity.getAttributeValue(encryptedElement, "MimeType");
		String strEncoding = XmlSecurity.getAttributeValue(encryptedElement, "Type");
		String encyrptionAlgorithm = XmlSecurity.findElementAttribute(encryptedElement,
																"EncryptionMethod",
																"http://www.w3.org/2001/04/xmlenc#",
																"Algorithm");
		XmlNode keyInfoNode = XmlSecurity.findElement(encryptedElement, "KeyInfo", "http://www.w3.org/2000/09/xmldsig#");
		if (keyInfoNode != null) {
			String id = XmlSecurity.findElementAttribute(keyInfoNode,
													"Reference",
													"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
													"URI");
			if (StringUtil.isEmpty(id)) {
				id = XmlSecurity.findElementAttribute(keyInfoNode,
												"Reference",
												"http://docs.oasis-open.org/wss/oasis-wss-wssecurity-secext-1.1.xsd",
												"URI");
			}
			// A KeyInfo without a wsse Reference URI is rejected; the URI must be local, so
			// "#EK-1" yields key id EK-1.
			if (StringUtil.isEmpty(id)) {
				failWith(1230, "Could not find key id for: " + elementId);
			}
			if (!id.startsWith("#")) {
				failWith(1230, "Invalid key reference id: " + id);
			}
			keyId = id.substring(1);
		}

		ByteStringBuilder decryptKey = new ByteStringBuilder();
		int keyIndex = -1;
		// With no key id, every listed EncryptedKey is unwrapped and cached and the first is used
		// afterwards. An EncryptedKey without an Id matches the empty key id directly and stops
		// the loop.
		for (int i = 0; i < encryptedKeyIds.size(); i++) {
			if (StringUtil.isEmpty(keyId) || encryptedKeyIds.get(i).equals(keyId)) {
				if (encryptedKeyIds.get(i).equals(keyId)) {
					keyIndex = i;
				}

				decryptKey = (ByteStringBuilder) decryptedKeys.get(i);
				if (decryptKey == null) {
					logDebug("Decrypting Key: " + keyId);
					EncryptedKeyInfo ek = readEncryptionKey(xmlDocument, encryptedKeyPaths.get(i).toString());
					resolveRecipientKey(i, encyrptionAlgorithm);
					// Unwrapping needs a signer certificate, a fallback certificate or a key
					// value, unless debug symmetric keys are configured and logLevel is at least
					// 2.
					if (getSignerCertificate() == null &&
						getFallbackCertificate() == null &&
						StringUtil.isEmpty(getKeyValue())) {
						if (logLevel >= 2 && debugSymmetricKeys.size() > 0) {
							logDebug("It seems that we are debugging, Certificate is null, but we have debug symmetric key, let's continue.");
						} else {
							failWith(1238, "Cannot decrypt key. No certificate is specified.");
						}
					}
					decryptKey = new ByteStringBuilder();
					try {
						logDebug("doDecryptKey now");
						// A single debug key is used whatever its id; with several, the key id is
						// matched ignoring case, and if none matches the key stays empty so normal
						// unwrapping runs.
						if (logLevel >= 2 && debugSymmetricKeys.size() > 0) {
							logDebug("It seems that we are debugging, Certificate is null, try use debug symmetric key");
							if (debugSymmetricKeys.size() != 1) {
								logDebug("Try to find debug symmetric key, by key id: " + keyId);
								for (int j = 0; j < debugKeyIds.size(); j++) {
									if (StringUtil.equalsIgnoreCase(debugKeyIds.elementAt(j).toString(), keyId)) {
										String debugKey = debugSymmetricKeys.elementAt(j).toString();
										logDebug("OK, found debug symmetric key: " + debugKey);
										decryptKey.setBytes(StringUtil.fromHex(debugKey));
										break;
									}
								}
							} else {
								logDebug("There is only one debug symmetric key, just use it: " + debugSymmetricKeys.elementAt(0));
								if (debugKeyIds.size() == 1) {
									logDebug("There is only one debug symmetric key, its key id is: " + debugKeyIds.elementAt(0));
								}
								decryptKey.setBytes(StringUtil.fromHex(debugSymmetricKeys.elementAt(0).toString()));
							}
						}
						if (decryptKey.length() == 0) {
							unwrapSymmetricKey(ek, encyrptionAlgorithm, decryptKey);
						}
						// The key is logged as hex in the same "id|hex" form that the
						// DebugSymmetricKey setting accepts.
						if (logLevel >= 2) {
							logDebug("decrypted symmetric key:" + StringUtil.toHex(decryptKey.getBytes()));
							logDebug("DebugSymmetricKey=" + keyId + "|" + StringUtil.toHex(decryptKey.getBytes()));
						}
						decryptedKeys.setElementAt(decryptKey, i);
					} catch (ProviderException error) {
						XmlNode errNode = xmlDocument.getElement(encryptedKeyPaths.get(i).toString());
						String subject = XmlSecurity.findElementValue(errNode,
																"X509IssuerName",
																"http://www.w3.org/2000/09/xmldsig#");
						String serialNumber = XmlSecurity.findElementValue(errNode,
																	"X509SerialNumber",
																	"http://www.w3.org/2000/09/xmldsig#");
						String error2 = "Cannot decrypt key. This may indicate the incorrect certificate is specified.";
						if (!StringUtil.isEmpty(subject)) {
							CertificateEntry sCert = getSignerCertificate();

							if (!subject.equals(sCert.getIssuerName())) {
								error2 += " The required certificate's issuer is: '" + subject +
										"' but the specified certificate's issuer is '" + sCert.getIssuerName() +
										"'.";
							}
							if (!serialNumber.equals(sCert.getSerialNumber())) {
								String hexSerialNumber = sCert.getSerialNumber();

								String decimalSerialNumber = TrustMessage.hexToDecimal(hexSerialNumber);

								error2 += " The required certificate's serial number is: '" +
										serialNumber +
										"' but the specified certificate's serial number is '" +
										decimalSerialNumber +
										"' (Hex:'" +
										hexSerialNumber +
										"').";
							}
						}
						failWith(1238, error2 + " Inner Exception: " + error.getMessage());
					}
				}
				if (keyIndex >= 0) {
					break;
				}
			}
		}
		// No matching key: with an empty key id the first cached key is used, otherwise decryption
		// fails.
		if (keyIndex < 0) {
			if (StringUtil.isEmpty(keyId) && decryptedKeys.size() > 0) {
				decryptKey = (ByteStringBuilder) decryptedKeys.get(0);
			} else {
				failWith(1230, "Cannot find key for id: " + keyId);
			}
		}
		XmlNode cipherDataElem = XmlSecurity.findElement(encryptedElement,
												"CipherData",
												"http://www.w3.org/2001/04/xmlenc#");
		XmlNode cipherRefElem = XmlSecurity.findElement(cipherDataElem,
												"CipherReference",
												"http://www.w3.org/2001/04/xmlenc#");
		String text = XmlSecurity.findElementValue(cipherDataElem,
											"CipherValue",
											"http://www.w3.org/2001/04/xmlenc#");
		// One of CipherReference or CipherValue must be present; CipherReference takes precedence.
		if (cipherRefElem == null && StringUtil.isEmpty(text)) {
			failWith(1231, "No CipherReference or CipherValue node found in: " + elementId);
		}
		if (cipherRefElem != null) {
			String uri = XmlSecurity.getAttributeValue(cipherRefElem, "URI");
			// Only attachment references of the form "cid:id" are accepted, and the id after the
			// prefix must not be empty.
			if (!uri.startsWith("cid:")) {
				failWith(1232, "Only cid references are supported.");
			}
			uri = uri.substring(4);
			if (StringUtil.isEmpty(uri)) {
				failWith(1226, "Bad format, the cid is empty.");
			}
			XmlSecurity.findElementAttribute(cipherRefElem,
															"Transform",
															"http://www.w3.org/2000/09/xmldsig#",
															"Algorithm");
			SwaAttachmentPart part = findPartById(uri);
			if (part == null) {
				failWith(1225, "Cannot find part with id: " + uri);
			}
			try {
				part.setEncrypted(true);
				part.setProfileUri(strEncoding);
				part.decryptAttachment(decryptKey, encyrptionAlgorithm, boundary);
			} catch (IOException error) {
				failWithException(1236, error);
			}
			// A MimeType attribute on EncryptedData becomes the decrypted part's content type.
			if (!StringUtil.isEmpty(strMimeType)) {
				part.setContentType(strMimeType);
			}
			text = "";
		} else {
			text = StringUtil.decodeText(XmlSecurity.encryptToBytes(text, encyrptionAlgorithm, decryptKey), encoding);
		}
		return text;
	}

	/**
	 * AES key wrap is accepted only with ECDH-ES, X25519 or X448 agreement; any other wrap
	 * algorithm is treated as RSA key transport with signerCertificate. In both branches any
	 * exception is retried once with fallbackCertificate, or wrapped in a ProviderException when
	 * no fallback is set.
	 */
	private void unwrapSymmetricKey(EncryptedKeyInfo ek, String encryptionAlgorithm, ByteStringBuilder decryptKey) {
		if (!StringUtil.isEmpty(ek.keyWrapAlgorithm) && isAesKeyWrap(ek.keyWrapAlgorithm)) {
			if (!StringUtil.equalsIgnoreCase(ek.agreementMethod, "http://www.w3.org/2009/xmlenc11#ECDH-ES") &&
				!StringUtil.equalsIgnoreCase(ek.agreementMethod, "http://www.w3.org/2021/04/xmldsig-more#x25519") &&
				!StringUtil.equalsIgnoreCase(ek.agreementMethod, "http://www.w3.org/2021/04/xmldsig-more#x448")) {
				failWith(1248, "Not supported for KeyAgreementMethod: " + ek.agreementMethod);
			} else {
				try {
					unwrapKeyAgreement(ek, encryptionAlgorithm, decryptKey, false);
				} catch (Exception error) {
					if (fallbackCertificate == null) {
						throw new ProviderException(error);
					}
					unwrapKeyAgreement(ek, encryptionAlgorithm, decryptKey, true);
				}
			}
		} else {
			try {
				XmlSecurity.encryptKey(ek.cipherValue,
										ek.digestMethod,
										signerCertificate,
										ek.mgfAlgorithm,
										ek.oaepParams,
										decryptKey);
			} catch (Exception error) {
				if (fallbackCertificate == null) {
					throw new ProviderException(error);
				}
				XmlSecurity.encryptKey(ek.cipherValue,
										ek.digestMethod,
										fallbackCertificate,
										ek.mgfAlgorithm,
										ek.oaepParams,
										decryptKey);
			}
		}
	}

	/**
	 * Rebuilds the sender's ephemeral public key from ek.publicKey and pairs it with the
	 * recipient's own key, taken from a certificate or, for X25519 and X448, from keyValue.
	 * deriveKeyBytes derives a key-encryption key from the pair. With AES key wrap it unwraps
	 * cipherValue; otherwise the derived bytes are the key. The result is appended to decryptKey.
	 */
	private void unwrapKeyAgreement(EncryptedKeyInfo ek, String encryptionAlgorithm, ByteStringBuilder decryptKey, boolean tryFallback) {
		byte[] publicKeyBytes = StringUtil.fromBase64(ek.publicKey);
		KeyMaterial keyFactory = new KeyMaterial();
		CryptoState keyAgreement = new CryptoState();
		CertificateEntry usedCertificate;
		if (!StringUtil.equalsIgnoreCase(ek.agreementMethod, "http://www.w3.org/2021/04/xmldsig-more#x25519") &&
			!StringUtil.equalsIgnoreCase(ek.agreementMethod, "http://www.w3.org/2021/04/xmldsig-more#x448")) {
			// The curve OID is lowercased and any "urn:oid:" prefix removed, so "URN:OID:1.2.3"
			// becomes "1.2.3".
			String curveName = ek.curveOid.toLowerCase();
			if (curveName.startsWith("urn:oid:")) {
				curveName = curveName.substring(8); // get the OID value;
			}
			EcKeyParams recipientPublic = new EcKeyParams();
			recipientPublic.setCurve(curveName);
			recipientPublic.setPublicKey(publicKeyBytes);
			keyAgreement.absorb(recipientPublic, false);
		} else {
			KeyLoaderUtil.loadPublicKeyPem(keyFactory, StringUtil.bytesToString(StringUtil.toPem(publicKeyBytes, "PUBLIC KEY")));
			keyAgreement.absorb(keyFactory.eddsaParams, false);
		}

		CryptoState recipientAgreement = new CryptoState();
		if (!StringUtil.equalsIgnoreCase(ek.agreementMethod, "http://www.w3.org/2021/04/xmldsig-more#x25519") &&
			!StringUtil.equalsIgnoreCase(ek.agreementMethod, "http://www.w3.org/2021/04/xmldsig-more#x448")) {
			usedCertificate = tryFallback ? getFallbackCertificate() : getSignerCertificate();
			EcKeyParams publicKey = Engine.getKeyFromCertificate(usedCertificate, true);
			recipientAgreement.absorb(publicKey, true);
		} else {
			// A configured PEM private key in keyValue takes priority over the certificate for
			// X25519 and X448.
			if (!StringUtil.isEmpty(getKeyValue())) {
				KeyMaterial keyHolder = new KeyMaterial();
				KeyLoaderUtil.loadPrivateKeyPem(keyHolder, getKeyValue());
				recipientAgreement.absorb(keyHolder.eddsaParams, true);
			} else {
				usedCertificate = tryFallback ? getFallbackCertificate() : getSignerCertificate();
				EcKeyParams publicKey = usedCertificate.exportContainer().exportEdDsaKey();
				try {
					// Ed25519 / Ed448 keys are converted to their X25519 / X448 form
					if (publicKey.curve == 3) {
						publicKey = publicKey.toX25519();
					} else if (publicKey.curve == 4) {
						publicKey = publicKey.toX448();
					}
				} catch (Exception error) {
					failWith(712, "Cannot convert from ED cert.");
				}
				recipientAgreement.absorb(publicKey, true);
			}
		}

		// Missing salt or info is treated as empty before base64 decoding; they are used as the
		// HKDF salt and info in deriveKeyBytes.
		byte[] kek = deriveKeyBytes(recipientAgreement,
									keyAgreement,
									ek.keyWrapAlgorithm,
									encryptionAlgorithm,
									ek.derivationMethod,
									ek.kdfDigestMethod,
									ek.hmacMethod,
									StringUtil.fromBase64((ek.salt == null ? "" : ek.salt)),
									StringUtil.fromBase64((ek.info == null ? "" : ek.info)),
									ek.derivedKeyLength);
		PacketBuffer key = new PacketBuffer();
		if (isAesKeyWrap(ek.keyWrapAlgorithm)) {
			AesKeyWrap aes = new AesKeyWrap();
			byte[] keyEncKeyBytes = StringUtil.fromBase64(ek.cipherValue);
			try {
				key.setBytes(aes.unwrap(kek, keyEncKeyBytes, 0, keyEncKeyBytes.length));
			} catch (Exception error) {
				failWith(712, "Error decrypting: Failed to unwrap AES key.");
			}
		} else {
			key.setBytes(kek);
		}
		decryptKey.appendOther(key);
	}

	/**
	 * Selects the EncryptedKey at path, which moves the document's current selection, and fills an
	 * EncryptedKeyInfo. For AES key wrap the whole element is parsed by EncryptedKeyParser.
	 * Otherwise the RSA parameters are read here: OAEPparams from base64 to hex, the MGF and the
	 * DigestMethod. The CipherValue is read in both cases.
	 */
	private EncryptedKeyInfo readEncryptionKey(XmlDocument document, String path) {
		document.select(path);
		XmlNode encKeyNode = document.getCurrentElement();
		XmlNode encElem = XmlSecurity.findElement(encKeyNode,
										"EncryptionMethod",
										"http://www.w3.org/2001/04/xmlenc#");
		String algo = XmlSecurity.getAttributeValue(encElem, "Algorithm");
		logDebug("Algorithm: " + algo);
		EncryptedKeyInfo r = new EncryptedKeyInfo();
		if (isAesKeyWrap(algo)) {
			String encKeyXml = document.getOuterXml();
			EncryptedKeyParser parse = new EncryptedKeyParser(null, new Object());
			parse.setStrictParsing(true);
			parse.load(encKeyXml);
			r = parse.result;
		} else {
			String oaep = XmlSecurity.findElementValue(encElem,
												"OAEPparams",
												"http://www.w3.org/2001/04/xmlenc#");
			TextBuffer oaepParamsBytes = new TextBuffer();
			if (!StringUtil.isEmpty(oaep)) {
				logDebug("OAEPparaams: " + oaep);
				oaepParamsBytes.setText(oaep);
				oaepParamsBytes.decodeBase64();
				oaepParamsBytes.encodeHex();
			}
			r.oaepParams = oaepParamsBytes.getText();
			String mgfAlgo = XmlSecurity.findElementAttribute(encElem,
														"MGF",
														"http://www.w3.org/2009/xmlenc11#",
														"Algorithm");
			// For the two OAEP URIs a missing MGF defaults to MGF1 with SHA-1.
			if (algo.equals("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p") ||
				algo.equals("http://www.w3.org/2009/xmlenc11#rsa-oaep")) {
				if (StringUtil.isEmpty(mgfAlgo)) {
					mgfAlgo = "http://www.w3.org/2009/xmlenc11#mgf1sha1";
				}
				logDebug("MGF:" + mgfAlgo);
			}
			r.mgfAlgorithm = mgfAlgo;
			String digestAlgo = XmlSecurity.findElementAttribute(encElem,
															"DigestMethod",
															"http://www.w3.org/2000/09/xmldsig#",
															"Algorithm");
			logDebug("DigestMethod: " + digestAlgo);
			r.digestMethod = digestAlgo;
		}
		XmlNode tempNode = XmlSecurity.findElement(encKeyNode,
										"CipherValue",
										"http://www.w3.org/2001/04/xmlenc#");
		String encKeyText = XmlSecurity.findElementValue(tempNode,
													"CipherValue",
													"http://www.w3.org/2001/04/xmlenc#");
		logDebug("CipherValue: " + encKeyText);
		r.cipherValue = encKeyText;
		return r;
	}

	/**
	 * Finds the UsernameToken under the 1.0, then the 1.1 secext namespace, and requires Username
	 * and Password. The listener decides acceptance and may replace the password it checks
	 * against. For PasswordDigest tokens the digest is recomputed and compared with the sent
	 * value, overriding the listener's verdict; without a listener, plain passwords are rejected.
	 */
	private void verifyUsernameToken() {
		if (usernameTokenPaths.length() <= 0) {
			return;
		}
		String ns = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
		XmlNode tokenNode = XmlSecurity.findElement(xmlDocument.getElement(usernameTokenPaths.getText()), "UsernameToken", ns);
		if (tokenNode == null) {
			ns = "http://docs.oasis-open.org/wss/oasis-wss-wssecurity-secext-1.1.xsd";
			tokenNode = XmlSecurity.findElement(xmlDocument.getElement(usernameTokenPaths.getText()),
										"UsernameToken",
										ns);
		}
		if (tokenNode == null) {
			failWith(1201, "UsernameToken not found.");
		}
		String userName = XmlSecurity.findElementValue(tokenNode, "Username", ns);
		XmlNode pwNode = XmlSecurity.findElement(tokenNode, "Password", ns);
		if (pwNode == null) {
			failWith(1201, "Password node not found.");
		}
		XmlNode nodeNonce = XmlSecurity.findElement(tokenNode, "Nonce", ns);
		byte[] nonceBytes = AbstractStore.EMPTY_BYTES;
		// Only a base64 nonce is accepted; an empty or missing nonce contributes no bytes to the
		// digest.
		if (nodeNonce != null) {
			String nonce = XmlSecurity.findElementValue(tokenNode, "Nonce", ns);
			if (!StringUtil.isEmpty(nonce)) {
				String encodingType = XmlSecurity.getAttributeValue(nodeNonce, "EncodingType");
				if (StringUtil.equalsIgnoreCase(encodingType, "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary")) {
					nonceBytes = StringUtil.fromBase64(nonce);
				} else {
					failWith(1201, "Not supported nonce encoding type:" + encodingType);
				}
			}
		}
		String pwAttr = XmlSecurity.getAttributeValue(pwNode, "Type");
		String password = XmlSecurity.findElementValue(tokenNode, "Password", ns);
		String[] outPassword = new String[] { password };
		boolean[] pass = new boolean[] { false };
		validateUsernameToken(userName, outPassword, pwAttr, pass);
		String error = "UsernameToken not accepted.";
		if (StringUtil.equalsIgnoreCase(pwAttr, "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest")) {
			String createdTime = XmlSecurity.findElementValue(tokenNode, "Created", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
			TextBuffer computedPw = new TextBuffer();
			try {
				computePasswordDigest(nonceBytes, createdTime, outPassword[0], computedPw);
			} catch (ProtocolException e) {
				failWith(1237, "Cannot calculate password digest.");
			}
			pass[0] = computedPw.toString().equals(password);
			error = "Password digest does not match, probably the password is incorrect.";
		}
		if (!pass[0]) {
			failWith(1242, error);
		}
	}

	/**
	 * Recursively decrypts EncryptedData found under path. After each replacement document is
	 * re-parsed and the scan restarts, because earlier node positions no longer hold. It returns
	 * the outer XML of path when anything was decrypted, otherwise an empty string.
	 */
	private String decryptHeaderElements(String path) {
		if (!xmlDocument.exists(path)) {
			return "";
		}
		boolean decrypted = false;
		boolean needToCheck;
		do {
			needToCheck = false;
			xmlDocument.select(path);
			for (int i = 0; i < xmlDocument.getChildCount(); i++) {
				XmlNode n = (XmlNode) xmlDocument.getChildren().get(i);
				if (n.matchesName("EncryptedData")) {
					if (logLevel >= 2) {
						logDebug("Found:" + n.getPath());
					}

					int startPos = n.getLevel();
					int endPos = n.getPosition();
					if (logLevel >= 2) {
						logDebug("Before decrypt:" + n.getPath() + ":" + xmlDocument.getXml(startPos,
																				endPos));
					}
					String text = decryptElement(n);
					if (logLevel >= 2) {
						logDebug("After decrypt:" + n.getPath() + ":" + text);
					}
					text = document.getText().replace(xmlDocument.getXml(startPos, endPos),
													text);
					document.setText(text);
					this.decrypted = true;
					parseEnvelope();
					needToCheck = true;
					decrypted = true;
					break;
				} else if (!StringUtil.isEmpty(decryptHeaderElements(n.getPath()))) {
					this.decrypted = true;
					needToCheck = true;
					decrypted = true;
					break;
				}
				// The recursive call moves the selection, so path is selected again before reading
				// the next child.
				xmlDocument.select(path);
			}
		} while (needToCheck);
		if (decrypted) {
			xmlDocument.select(path);
			return xmlDocument.getOuterXml();
		}
		return "";
	}

	/**
	 * Loops while the path still exists, because each re-parse exposes the next EncryptedData at
	 * the same path; for example two EncryptedData blocks under Body take two iterations.
	 */
	private void decryptElements(String path) {
		while (xmlDocument.exists(path)) {
			XmlNode n = xmlDocument.getElement(path);
			logDebug("Decrypt " + n.getPath());
			String text = decryptElement(n);
			int startPos = n.getLevel();
			int endPos = n.getPosition();
			text = document.getText().replace(xmlDocument.getXml(startPos, endPos), text);
			document.setText(text);
			decrypted = true;
			parseEnvelope();
		}
	}

	/**
	 * Runs the per-message security steps in order: UsernameToken check, token and EncryptedKey
	 * collection, decryption of the required element and of EncryptedData under Envelope, Body and
	 * Security, then verification of each Signature in the Security header. Signature failures are
	 * collected so every signature is tried, and the first failure is rethrown at the end.
	 */
	public void processSecurity() {
		if (usernameTokenPaths.length() > 0) {
			verifyUsernameToken();
		}
		if (securityPaths.length() <= 0) {
			return;
		}
		binaryTokenIds.clear();
		binaryTokenValueTypes.clear();
		binaryTokenValues.clear();
		Vector nodes = XmlSecurity.findElements(xmlDocument.getElement(securityPaths.getText()),
										"BinarySecurityToken",
										"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
		int i;
		for (i = 0; i < nodes.size(); i++) {
			XmlNode token = (XmlNode) nodes.get(i);
			binaryTokenIds.add(XmlSecurity.getAttributeValueNs(token,
										"Id",
										"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd"));
			binaryTokenValueTypes.add(XmlSecurity.getAttributeValue(token, "ValueType"));
			binaryTokenValues.add(token.getText());
		}

		// Keys are re-listed on each call, with null cache slots, so no key unwrapped for an
		// earlier message is reused.
		encryptedKeyIds.clear();
		decryptedKeys.clear();
		encryptedKeyPaths.clear();
		nodes = XmlSecurity.findElements(xmlDocument.getElement(securityPaths.getText()),
									"EncryptedKey",
									"http://www.w3.org/2001/04/xmlenc#");
		for (i = 0; i < nodes.size(); i++) {
			XmlNode encryptedKey = (XmlNode) nodes.get(i);
			// The path index is the 1-based order in which findElements returned the keys, for
			// example the second key gets Security/EncryptedKey[2].
			String path = securityPaths.getText() + "/EncryptedKey[" + (i + 1) + "]";
			encryptedKeyPaths.add(path);
			encryptedKeyIds.add(XmlSecurity.getAttributeValue(encryptedKey, "Id"));
			decryptedKeys.add(null);
		}
		// Trailing slashes are dropped before the parent is taken; for example
		// "/Envelope/Header/Foo/" gives parent "/Envelope/Header", whose EncryptedData children
		// are decrypted until Foo appears.
		if (!StringUtil.isEmpty(requiredElementPath)) {
			if (!xmlDocument.exists(requiredElementPath)) {
				logDebug("The " + requiredElementPath + "is not found, let's try decrypt it");
				int index;
				String temp = requiredElementPath;
				index = temp.lastIndexOf("/");
				while (index == temp.length() - 1) {
					temp = StringUtil.substring(temp, 0, index);
					index = temp.lastIndexOf("/");
				}
				String parent = "";
				if (index >= 0) {
					parent = StringUtil.substring(temp, 0, index);
				}
				if (!StringUtil.isEmpty(parent)) {
					decryptElements(parent + "/EncryptedData");
					if (!xmlDocument.exists(requiredElementPath)) {
						logDebug("Cannot decrypt for " +
								requiredElementPath +
								" node");
						throw new ProviderException(1201,
												"There is no " +
														requiredElementPath +
														" element.");
					}

				}
			}
			String decryptHeader = decryptHeaderElements(requiredElementPath);
			if (logLevel >= 2) {
				logDebug("decryptedHeader:" + decryptHeader);
			}

		}
		// Decryption must finish before the signature loop, since digests are computed over the
		// decrypted document text.
		decryptElements("/Envelope/EncryptedData");
		decryptElements("/Envelope/Body/EncryptedData");
		decryptElements(securityPaths.getText() + "/EncryptedData");
		if (logLevel >= 2 && auditLogger != null) {
			auditLogger.writeBytesNamed(".decrypted", document.toBytes());
		}

		xmlDocument.select(securityPaths.getText());

		contentItems.clear();
		verifiedRefIds.clear();
		verifiedRefDigests.clear();
		int counter = 0;
		ProviderException lastError = null;
		// Signatures get positional paths among Signature siblings, for example
		// Security/Signature[2]. After each success, verified records whether no earlier signature
		// failed.
		for (i = 0; i < xmlDocument.getChildCount(); i++) {
			XmlNode node = (XmlNode) xmlDocument.getChildren().get(i);
			if (node.matchesName("Signature")) {
				counter++;
				String path = securityPaths.getText() + "/Signature[" + counter + "]";
				try {
					verifySignature(node, path);
					verified = (lastError == null);
				} catch (Exception error) {
					if (lastError == null) {
						lastError = new ProviderException(error);
					}
				}
			} else if (!node.matchesName("BinarySecurityToken")) {
				if (!node.matchesName("EncryptedKey") && !node.matchesName("EncryptedData")) {
					contentItems.add(xmlDocument.getXml(node.getLevel(),
														node.getPosition()));
				}
			}

		}
		if (lastError != null) {
			throw lastError;
		}
	}

	/**
	 * Looks in the body part, then in parts already read, finishing incomplete ones so the stream
	 * moves past them. It then reads new parts until one matches the id. It returns null when the
	 * stream holds no more parts or validatePart rejects the headers.
	 */
	public SwaAttachmentPart findPartById(String id) {
		SwaAttachmentPart part;
		if (bodyPart != null) {
			if (bodyPart.matchesContentId(id)) {
				return bodyPart;
			}
		}
		for (int i = 0; i < parts.size(); i++) {
			part = (SwaAttachmentPart) parts.get(i);
			if (part.matchesContentId(id)) {
				return part;
			}
			if (!part.isComplete()) {
				try {
					copyPartContent(part, partStream, boundary);
				} catch (IOException error) {
					failWithException(1224, error);
				}
			}
		}
		do {
			part = null;
			try {
				part = new SwaAttachmentPart();
				part.startContent(partContent.getText());
			} catch (IOException error) {
				failWithException(1224, error);
			}
			if (!readNextPart()) {
				return null;
			}
			if (!validatePart(part)) {
				return null;
			}
			try {
				copyPartContent(part, partStream, boundary);
			} catch (IOException error) {
				failWithException(1224, error);
			}
			// the start part is kept only once the body part is known
			if (bodyPart != null || !part.matchesContentId(startId.getText())) {
				parts.add(part);
			}
		} while (!part.matchesContentId(id));
		return part;
	}

	public String getHeaderXml() {
		return headerDocument.getText();
	}

	/**
	 * The header block's root id is taken from Id, then ID, then id, first non-empty wins, and
	 * recorded through addSignedId.
	 */
	public void setHeaderXml(String value) {
		headerDocument.setEncoding(encoding);
		headerDocument.setText(value);
		if (!StringUtil.isEmpty(value)) {
			XmlDocument document = new XmlDocument(null, new Object());
			document.setStrictParsing(true);
			document.load(value);
			String id = XmlSecurity.getAttributeValue(document.getElement("/"), "Id");
			if (StringUtil.isEmpty(id)) {
				id = XmlSecurity.getAttributeValue(document.getElement("/"), "ID");
			}
			if (StringUtil.isEmpty(id)) {
				id = XmlSecurity.getAttributeValue(document.getElement("/"), "id");
			}
			addSignedId(id);
		}
	}

	public byte[] getBodyBytes() {
		return bodyDocument.toBytes();
	}

	public void setBodyContent(String value) {
		bodyDocument.setEncoding(encoding);
		bodyDocument.setText(value);
	}

	public void getSecurityPaths(TextBuffer buffer) {
		buffer.copyFrom(securityPaths);
	}

	public void setPartData(String value) {
		partContent.setText(value);
	}

	public void addSignedId(String id) {
		signedIds.setText(id);
	}

	public String getSoapPrefix() {
		return soapPrefix;
	}

	public void setSoapPrefix(String value) {
		soapPrefix = value;
	}

	public int getSoapVersion() {
		return soapVersion;
	}

	public void setSoapVersion(int value) {
		soapVersion = value;
	}

	/**
	 * URIs are stored as given; other names are resolved through XmlSignatureUriMapper, which may
	 * yield an empty string.
	 */
	public void setKeyDigestAlgorithm(String value) {
		if (value.startsWith("http://")) {
			this.keyDigestAlgorithm = value;
		} else {
			TextBuffer buffer = new TextBuffer();
			new XmlSignatureUriMapper(null, new Object()).resolveUri(value, buffer);
			this.keyDigestAlgorithm = buffer.getText();
		}
	}

	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	/**
	 * URIs are stored unchanged. Other values are lowercased, digest names and object identifiers
	 * are mapped to RSA names, and the mapper resolves the result to a URI; an empty resolution
	 * throws code 601. For example "SHA-256" becomes "sha-256", then RSA-SHA256, then its URI.
	 */
	public void setSignatureAlgorithm(String value) {
		String result = value;
		if (value.startsWith("http://")) {
			signatureAlgorithm = result;
			return;
		} else {
			value = value.toLowerCase();
			if (value.equals("")) {
				value = "";
			} else if (value.equals("sha1") || value.equals("sha-1") || value.equals("1.3.14.3.2.26")) {
				value = "RSA-SHA1";
			} else if (value.equals("md5") || value.equals("1.2.840.113549.2.5")) {
				value = "RSA-MD5";
			} else if (value.equals("sha-256") || value.equals("sha256") || value.equals("2.16.840.1.101.3.4.2.1")) {
				value = "RSA-SHA256";
			} else if (value.equals("sha-384") || value.equals("sha384") || value.equals("2.16.840.1.101.3.4.2.2")) {
				value = "RSA-SHA384";
			} else if (value.equals("sha-512") || value.equals("sha512") || value.equals("2.16.840.1.101.3.4.2.3")) {
				value = "RSA-SHA512";
			} else if (value.equals("sha-224") || value.equals("sha224") || value.equals("2.16.840.1.101.3.4.2.4")) {
				value = "RSA-SHA224";
			}

			TextBuffer resultBuffer = new TextBuffer();
			new XmlSignatureUriMapper(null, new Object()).resolveSignatureUri(value, resultBuffer);
			if (resultBuffer.length() == 0) {
				throw new ProviderException(601, "Unsupported signature algorithm.");
			}
			result = resultBuffer.getText();
			signatureAlgorithm = result;
		}
	}

	public String getCanonicalizationAlgorithm() {
		return canonicalizationAlgorithm;
	}

	/**
	 * The raw value is kept when the mapper cannot resolve it to a non-empty URI.
	 */
	public void setCanonicalizationAlgorithm(String value) {
		canonicalizationAlgorithm = value;
		XmlSignatureUriMapper digest = new XmlSignatureUriMapper();
		TextBuffer result = new TextBuffer();
		digest.resolveUri(value, result);
		if (result.length() > 0) {
			canonicalizationAlgorithm = result.getText();
		}
	}

	/**
	 * Fails when the referenced id occurs more than once in the document, then digests the
	 * transformed reference text, encoded with encoding, using the algorithm named after '#' in
	 * the DigestMethod URI.
	 */
	private String computeRefDigest(String strSignature, String rid, String tempObjSignature, String strDigestMethod) {
		logDebug("RefDigest, rid=" + rid);
		if (!StringUtil.isEmpty(rid)) {
			DuplicateIdChecker xmlDoc = new DuplicateIdChecker(null, getSyncObject());
			xmlDoc.setStrictParsing(true);
			xmlDoc.setTargetId(rid);
			xmlDoc.parse(strSignature);
			if (xmlDoc.hasDuplicate()) {
				failWith(1226, "Duplicated id found: " + rid);
			}
		}
		logDebug("RefDigest, transformedref=" + tempObjSignature);
		String referenceStr = null;
		try {
			referenceStr = XmlSecurity.computeDigest(StringUtil.encodeText(tempObjSignature, encoding),
											strDigestMethod.substring(strDigestMethod.indexOf('#') + 1));
		} catch (ProtocolException error) {
			failWithException(1237, error);
		}
		logDebug("RefDigest, hash=" + referenceStr);
		return referenceStr;
	}

	/**
	 * Canonicalizes the SignedInfo under path2Signature with the given algorithm and prefix list.
	 * With an empty sign method the canonical text is returned; otherwise it is signed with the
	 * given certificate.
	 */
	private String computeTransformedSignature(String strTransform, String pref, String path2Signature, String strSignMethod, String c14nMethod, CertificateEntry x2) {
		logDebug("TransformSignature, transform=" + strTransform);
		logDebug("TransformSignature, pref=" + pref);
		logDebug("TransformSignature, path2Signature=" + path2Signature);
		logDebug("TransformSignature, signMethod=" + strSignMethod);
		String transformedSig = XmlSecurity.canonicalizeDefault(document.getText(),
														path2Signature + "/SignedInfo",
														strTransform,
														pref);
		logDebug("TransformSignature, tranformedSig=" + transformedSig);
		if (StringUtil.isEmpty(strSignMethod)) {
			return transformedSig;
		} else {
			try {
				return XmlSecurity.createSignature(transformedSig, x2, strSignMethod, c14nMethod);
			} catch (Exception error) {
				failWithException(1233, error);
			}
		}
		return "";
	}

	/**
	 * The digest is SHA-1 over the nonce bytes followed by the UTF-8 Created time and UTF-8
	 * password, in the text form returned by computeDigest.
	 */
	private static void computePasswordDigest(byte[] nonceBytes, String createdTime, String password, TextBuffer computedPw) throws ProtocolException {
		TextBuffer buffer = new TextBuffer();
		buffer.appendBytes(nonceBytes);
		buffer.appendBytes(StringUtil.utf8Bytes(createdTime));
		buffer.appendBytes(StringUtil.utf8Bytes(password));
		String digestText = XmlSecurity.computeDigest(buffer.getBytes(), "SHA1");
		computedPw.setText(digestText);
	}

	/**
	 * Returns the key size in bytes for the three AES key wrap URIs (16, 32 and 24), and 0 for any
	 * other value.
	 */
	private static int getAesKwKeyLength(String keyEncryptionAlg) {
		if (StringUtil.equalsIgnoreCase(keyEncryptionAlg, "http://www.w3.org/2001/04/xmlenc#kw-aes128")) {
			return 16;
		} else if (StringUtil.equalsIgnoreCase(keyEncryptionAlg, "http://www.w3.org/2001/04/xmlenc#kw-aes256")) {
			return 32;
		} else if (StringUtil.equalsIgnoreCase(keyEncryptionAlg, "http://www.w3.org/2001/04/xmlenc#kw-aes192")) {
			return 24;
		} else {
			return 0;
		}
	}

	/**
	 * With AES key wrap the wrap key size is used; otherwise the size comes from the content
	 * encryption algorithm.
	 */
	private static int getKeyLength(String algorithm, String lengthMethod) {
		if (isAesKeyWrap(algorithm)) {
			return getAesKwKeyLength(algorithm);
		} else {
			int keyLength = XmlSecurity.getKeySizeBytes(lengthMethod);
			return keyLength;
		}
	}

	/**
	 * Runs the key agreement with ConcatKDF parameters and returns the derived bytes; HKDF URIs
	 * add extract and expand steps over that output. Any other derivation URI fails with code
	 * 1249.
	 */
	private byte[] deriveKeyBytes(CryptoState recipientKey, CryptoState senderKey, String keyWrapAlgorithm, String encryptionAlgorithm, String keyDerivationMethod, String keyDigestMethod, String hmacMethod, byte[] algoId, byte[] party, int keyDerivedLength) {
		Engine kdf = new Engine(null, new Object());
		if (StringUtil.equalsIgnoreCase(keyDerivationMethod, "http://www.w3.org/2009/xmlenc11#ConcatKDF")) {
			kdf.setOperationType(13);
		} else if (StringUtil.equalsIgnoreCase(keyDerivationMethod, "http://www.w3.org/2021/04/xmldsig-more#hkdf")) {
			kdf.setOperationType(99);
		} else {
			failWith(1249, "Not supported KeyDerivationMethod: " + keyDerivationMethod);
		}
		if (!StringUtil.isEmpty(keyDigestMethod)) {
			XmlSignatureUriMapper digest = new XmlSignatureUriMapper();
			TextBuffer result = new TextBuffer();
			digest.resolveName(keyDigestMethod, result);
			kdf.setConcatHashAlgorithm(result.toString());
		}
		// AlgorithmID, PartyUInfo and PartyVInfo each get a buffer holding one character of value
		// zero.
		TextBuffer buffer = new TextBuffer();
		buffer.setLength(1);
		buffer.setCharAt(0, (char) 0);
		kdf.setConcatAlgorithmIdBytes(buffer.getBytes());
		kdf.setConcatPartyUInfoBytes(buffer.getBytes());
		kdf.setConcatPartyVInfoBytes(buffer.getBytes());
		// SuppPubInfo is the key length in bits as four big-endian bytes; kw-aes256 gives 32
		// bytes, 256 bits, bytes 00 00 01 00.
		int requiredBytes = getKeyLength(keyWrapAlgorithm, encryptionAlgorithm);
		byte[] temp = new byte[4];
		int bits = requiredBytes * 8;
		temp[0] = (byte) ((bits >>> 24) & 0xFF);
		temp[1] = (byte) ((bits >>> 16) & 0xFF);
		temp[2] = (byte) ((bits >>> 8) & 0xFF);
		temp[3] = (byte) (bits & 0xFF);
		kdf.setConcatSuppPubInfoBytes(temp);
		byte[] pubInfo = null;
		kdf.setConcatSuppPrivInfoBytes(pubInfo);
		kdf.setKeyStore(recipientKey);
		kdf.setRecipientKeyStore(senderKey);
		kdf.encrypt();
		byte[] key = kdf.getOutputData();
		// For HKDF the agreement output is the input key: extract uses the salt, expand uses the
		// info and the requested length, and the hash switches only for the HMAC-SHA1 URI.
		if (StringUtil.equalsIgnoreCase(keyDerivationMethod, "http://www.w3.org/2021/04/xmldsig-more#hkdf")) {
			int hashType;
			try {
				hashType = 3;
				if (StringUtil.equalsIgnoreCase(hmacMethod, "http://www.w3.org/2000/09/xmldsig#hmac-sha1")) {
					hashType = 2; // SHA1
				}
				byte[] prk = CipherSuite.hkdfExtract(hashType, algoId, key);
				key = CipherSuite.hkdfExpand(hashType, prk, party, keyDerivedLength);
			} catch (Exception error) {
				throw new ProviderException(error);
			}
		}
		return key;
	}

	private static boolean isAesKeyWrap(String algorithm) {
		return StringUtil.equalsIgnoreCase(algorithm, "http://www.w3.org/2001/04/xmlenc#kw-aes128") ||
				StringUtil.equalsIgnoreCase(algorithm, "http://www.w3.org/2001/04/xmlenc#kw-aes256") ||
				StringUtil.equalsIgnoreCase(algorithm, "http://www.w3.org/2001/04/xmlenc#kw-aes192");
	}

	/**
	 * False when no audit logger is set. Otherwise the lowercased category is searched within the
	 * lowercased filter text, and "all" anywhere enables every category; for example filter
	 * "incoming,log" enables Incoming but not IncomingMessage.
	 */
	public boolean isLogEnabled(String category) {
		if (auditLogger == null) {
			return false;
		}
		String c = category.toLowerCase();
		String filter = logFilter.toLowerCase();
		return filter.indexOf("all".toLowerCase()) != -1 || filter.indexOf(c) != -1;
	}

	public void setLogLevel(int value) {
		logLevel = value;
	}

	public boolean getVerified() {
		return verified;
	}

	public boolean getDecrypted() {
		return decrypted;
	}

	public SwaAttachmentPart getBodyPart() {
		return bodyPart;
	}

	public void setSignerAddress(String value) {
		signerAddress = value;
	}

	public void setReceiverAddress(String value) {
		receiverAddress = value;
	}

	public void setActorName(String value) {
		actorName = value;
	}

	public void setProcessingLimit(int value) {
		processingLimit = value;
	}

	public boolean getStrictMode() {
		return strictMode;
	}

	public void setStrictMode(boolean value) {
		strictMode = value;
	}

	/**
	 * Written to the .log file only when the log category is enabled; the listener gets every
	 * message at logLevel 2 or more.
	 */
	private void logDebug(String message) {
		if (logLevel < 2) {
			return;
		}
		if (isLogEnabled("log")) {
			auditLogger.writeString(".log", "[DEBUG]" + message + "\r\n");
		}
		logMessage("DEBUG", message);
	}

	private void logInfo(String message) {
		if (logLevel < 1) {
			return;
		}
		if (isLogEnabled("log")) {
			auditLogger.writeString(".log", "[INFO]" + message + "\r\n");
		}
		logMessage("INFO", message);
	}

	private void logError(String message) {
		if (logLevel < 0) {
			return;
		}
		if (isLogEnabled("log")) {
			auditLogger.writeString(".log", "[ERROR]" + message + "\r\n");
		}
		logMessage("ERROR", message);
	}

	/**
	 * Reads in 3072-byte chunks while available() reports data and appends the base64 of the read
	 * buffer each time, then logs the text at error level.
	 */
	private void logStream(InputStream stream) throws IOException {
		if (logLevel < 0) {
			return;
		}
		String buffer = "";
		if (stream != null) {
			byte[] b = new byte[3072];
			int count;
			do {
				count = stream.read(b);
				if (count <= 0) {
					break;
				}
				buffer += StringUtil.toBase64(b);
			} while (stream.available() > 0);
		}
		if (isLogEnabled("log")) {
			auditLogger.writeString(".log", "[ERROR]" + "\r\n" + buffer + "\r\n");
		}
		logMessage("ERROR", buffer);
	}

	/**
	 * Always throws after logging, so the code after a failWith check runs only when the check
	 * passed.
	 */
	private void failWith(int code, String message) {
		logError(message);
		throw new ProviderException(code, message);
	}

	/**
	 * Only the exception's message is passed on; its type is not kept.
	 */
	private void failWithException(int code, Exception error) {
		failWith(code, error.getMessage());
	}

	/**
	 * Returns an empty string for a null KeyInfo or a missing KeyIdentifier. The identifier must
	 * be Base64Binary encoded; its decoded bytes are re-encoded with CodecUtil.writeEncodedBytes
	 * before they are returned.
	 */
	private String readKeyIdentifier(XmlNode keyInfoNode) {
		String kid = "";
		if (keyInfoNode == null) {
			return kid;
		}
		XmlNode nodeKeyIdentifier = XmlSecurity.findElement(keyInfoNode,
												"KeyIdentifier",
												"http://docs.oasis-open.org/wss/oasis-wss-wssecurity-secext-1.1.xsd");
		if (StringUtil.isEmpty(kid)) {
			nodeKeyIdentifier = XmlSecurity.findElement(keyInfoNode,
												"KeyIdentifier",
												"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
		}
		if (nodeKeyIdentifier != null) {
			String str = nodeKeyIdentifier.getText();
			String encodingType = XmlSecurity.getAttributeValue(nodeKeyIdentifier, "EncodingType");
			if (!encodingType.equals("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary")) {
				failWith(1244, "KeyIdentifier encoding type not supported:" + encodingType);
			}
			TextBuffer buf = new TextBuffer();
			byte[] dataBytes = StringUtil.fromBase64(str);
			CodecUtil.writeEncodedBytes(dataBytes, dataBytes.length, buf);
			kid = buf.getText();
		}
		return kid;
	}

	/**
	 * Resolves a wsse Reference to a BinarySecurityToken in this message. The URI must be local,
	 * and the reference and token value types must be X509v3 or X509PKIPathv1, must agree when
	 * both are set, and cannot both be empty. It returns null when no Reference exists.
	 */
	private CertificateEntry readKeyReference(XmlNode keyInfoNode) {
		XmlNode refNode = XmlSecurity.findElement(keyInfoNode,
										"Reference",
										"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
		if (refNode == null) {
			return null;
		}
		String uri = XmlSecurity.getAttributeValue(refNode, "URI");
		String valueType = XmlSecurity.getAttributeValue(refNode, "ValueType");
		if (!uri.startsWith("#")) {
			failWith(1238, "The key reference URI is not supported: " + uri);
		}
		if (!StringUtil.isEmpty(valueType) &&
			!"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3".equals(valueType) &&
			!"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509PKIPathv1".equals(valueType)) {
			failWith(1238, "The key reference type is not supported: " + valueType);
		}
		String keyValue = null;
		String tokenType = "";
		uri = uri.substring(1);
		for (int i = 0; i < binaryTokenIds.size(); i++) {
			if (binaryTokenIds.get(i).equals(uri)) {
				keyValue = (String) binaryTokenValues.get(i);
				tokenType = (String) binaryTokenValueTypes.get(i);
				break;
			}
		}
		if (StringUtil.isEmpty(keyValue)) {
			failWith(1238, "Cannot find the binary token for id: " + uri);
		}
		if (!StringUtil.isEmpty(tokenType) &&
			!"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3".equals(tokenType) &&
			!"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509PKIPathv1".equals(tokenType)) {
			failWith(1238, "The key reference type is not supported: " + tokenType);
		}
		if (!StringUtil.isEmpty(valueType) && !valueType.equals(tokenType)) {
			failWith(1238, "The binary token value type is not correct, expected:" +
									valueType +
									", but was: " +
									tokenType);
		}
		if (StringUtil.isEmpty(valueType) && StringUtil.isEmpty(tokenType)) {
			failWith(1238, "The key reference type is not specified.");
		}
		byte[] keyBytes = StringUtil.fromBase64(keyValue);
		// The PKIPath choice depends only on the reference's ValueType; with it empty, a token of
		// any allowed type is read as a single certificate.
		if ("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509PKIPathv1".equals(valueType)) {
			return new CertificateEntry(7,
					KeyUtil.fromPkiPath(keyBytes),
					"",
					"*");
		} else {
			return new CertificateEntry(keyBytes);
		}
	}

	/**
	 * Only reports the EncryptedKey's key info to the listener: issuer and serial from a
	 * referenced token certificate when there is one, otherwise from X509IssuerName and
	 * X509SerialNumber, plus the key identifier and algorithm. It sets no field.
	 */
	private void resolveRecipientKey(int index, String algorithm) {
		XmlNode keyInfoNode = XmlSecurity.findElement(xmlDocument.getElement(encryptedKeyPaths.get(index).toString()),
											"KeyInfo",
											"http://www.w3.org/2000/09/xmldsig#");
		logDebug("Recipient Key info:");
		logDebug(xmlDocument.getXml(keyInfoNode.getLevel(),
									keyInfoNode.getPosition()));
		CertificateEntry recipientCert = readKeyReference(keyInfoNode);
		if (eventListener != null) {
			String subject = XmlSecurity.findElementValue(keyInfoNode,
													"X509IssuerName",
													"http://www.w3.org/2000/09/xmldsig#");
			String serialNumber = XmlSecurity.findElementValue(keyInfoNode,
														"X509SerialNumber",
														"http://www.w3.org/2000/09/xmldsig#");
			if (recipientCert != null) {
				subject = recipientCert.getIssuerName();
				serialNumber = recipientCert.getSerialNumber();
			}
			eventListener.writeText(subject,
										serialNumber,
										readKeyIdentifier(keyInfoNode),
										algorithm);
		}
	}

	/**
	 * Reports the signer's key info and encoded certificate to the listener. It also adopts the
	 * referenced certificate as the verification certificate when none is set, which happens only
	 * when a listener exists.
	 */
	private void resolveSignerKey(XmlNode keyInfoNode) {
		logDebug("Signer Key info:");
		logDebug(xmlDocument.getXml(keyInfoNode.getLevel(),
									keyInfoNode.getPosition()));
		CertificateEntry signerCert = readKeyReference(keyInfoNode);
		if (eventListener != null) {
			String subject = XmlSecurity.findElementValue(keyInfoNode,
													"X509IssuerName",
													"http://www.w3.org/2000/09/xmldsig#");
			String serialNumber = XmlSecurity.findElementValue(keyInfoNode,
														"X509SerialNumber",
														"http://www.w3.org/2000/09/xmldsig#");
			byte[] data = AbstractStore.EMPTY_BYTES;
			if (signerCert != null) {
				subject = signerCert.getIssuerName();
				serialNumber = signerCert.getSerialNumber();
				data = signerCert.getEncodedBytes();
			}
			eventListener.writeBlob(subject,
										serialNumber,
										readKeyIdentifier(keyInfoNode),
										data);
			if (getRecipientCertificate() == null) {
				setRecipientCertificate(signerCert);
			}
		}
	}

	/**
	 * The listener may set authenticated[0] and replace passwordOut[0]; without a listener both
	 * stay as given.
	 */
	private void validateUsernameToken(String username, String[] passwordOut, String pwTypeOut, boolean[] authenticated) {
		if (eventListener != null) {
			eventListener.writeFlags(username,
										passwordOut,
										pwTypeOut,
										authenticated);
		}
	}

	/**
	 * Forwards log lines to the listener, if any, whatever the file filter.
	 */
	private void logMessage(String level, String message) {
		if (eventListener != null) {
			eventListener.writeAttribute(level, message);
		}
	}
}
