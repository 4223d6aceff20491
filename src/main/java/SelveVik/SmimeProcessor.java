/*
 * Runs S/MIME-style message operations (encrypt, sign, sign-and-encrypt, decrypt, verify,
 * decrypt-and-verify, recipient inspection and signed-content extraction) over one working input
 * and one working output stream. Callers configure the processor through setters or the name-based
 * getConfigValue dispatcher, then call an operation, which goes through runMode: it clears the
 * result, records the mode, opens the work streams from a caller stream, a file name or a byte
 * array, dispatches, and then closes the streams, keeping in-memory output in outputBytes.
 * Outbound paths build an SmimeConfig from the option fields and copy its wrapped stream to the
 * output. Inbound paths may first read a MIME header block off the input, then hand headers and
 * stream to SmimeInboundProcessor and copy back headers, signer data and algorithm names. When
 * needsSecurityCheck is false, most operations hand the streams and header vectors to a lazily
 * created StreamTransform helper instead.
 */
package SelveVik;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

public class SmimeProcessor extends AbstractStore {
   /**
    * Mode code of the operation in progress. runMode sets it before dispatch and sets it back to 0
    * after a successful run; prepareStreams and closeStreams skip the helper when it is 8.
    */
   protected int operation;
   protected int keySize;
   /**
    * Only the first ApplyB64Encoding property branch also sets skipBase64Encoding to the inverse;
    * setApplyBase64Encoding changes this flag alone.
    */
   protected boolean applyBase64Encoding = true;
   /**
    * Passed to SmimeConfig.setEmbedCerts when signing or signing and encrypting.
    */
   protected boolean skipBase64Encoding = false;
   protected int encodingIndex = 0;
   /**
    * True when prepareStreams created the work input itself rather than using the caller's stream;
    * in that case closeStreams and the runMode failure path close it.
    */
   protected boolean inputOpenedByUs = false;
   /**
    * Same as inputOpenedByUs, for the output side; it also decides whether a ByteArrayOutputStream
    * result is copied into outputBytes.
    */
   protected boolean outputOpenedByUs = false;
   /**
    * resetState sets this to true, so signing is detached unless setDetached(false) is called
    * after a reset.
    */
   protected boolean detached;
   protected boolean generateSignatureTimestamp = true;
   /**
    * resetState sets this to true; it is passed to setIncludeCrls on the signing config.
    */
   protected boolean includeSignerCert;
   protected boolean includeCertChain = false;
   /**
    * When true, outbound operations write the generated headers at the start of the output stream,
    * and inbound operations always read a header block off the input first.
    */
   protected boolean outputEncoded = false;
   protected boolean includeInternalHeaders = true;
   protected boolean parseInternalHeaders = true;
   protected boolean useOAEP = false;
   protected boolean usePSS = false;
   protected boolean requireOAEP = false;
   protected boolean requirePSS = false;
   protected boolean useRandomFilling = true;
   protected boolean wrapDigestInfo = true;
   private boolean overwrite = true;
   private boolean useAlgorithmOIDs = false;
   private boolean verifyCertChain = false;
   private boolean normalizeMIC = false;
   private boolean normalizeCRLF = false;
   private String oaepHashAlgorithm = "sha256";
   private String mgf1HashAlgorithm = "";
   private String oaepParams = "";
   /**
    * Vectors of SpacedText label/text pairs; inputHeaders describes the incoming message and
    * outputHeaders collects headers produced by an operation. Both are cleared by resetState.
    */
   protected Vector inputHeaders = new Vector();
   protected Vector outputHeaders = new Vector();
   protected String inputContentType = "";
   protected String inputContentTransferEncoding = "";
   /**
    * Set by prepareHeaders during detached signing when a content type or transfer encoding is
    * known, then passed to SmimeConfig.setBase64Input.
    */
   private boolean headersAdjusted = false;
   private boolean processTransferEncoding = true;
   private int signerInfoType = 0;
   private int recipientInfoType = 0;
   protected Vector recipientCerts = new Vector();
   protected Vector signerCerts = new Vector();
   protected String auxiliaryText = "";
   protected String reservedText = "";
   protected String spareText = "";
   protected String cipherName = "";
   protected String digestName = "";
   protected String mimeHeader = "";
   protected String extraData = "";
   protected String recipientCert = "";
   protected String recipientCertFile = "";
   protected String smimeCapabilities = "";
   protected String signatureScheme = "";
   protected String encryptionPaddingScheme = "";
   /**
    * Holds the digest from verifyDetached; runMode clears it to EMPTY_BYTES at the start of every
    * operation.
    */
   protected byte[] resultBytes;
   protected InputStream inputStream;
   protected OutputStream outputStream;
   protected ContentSource smimeBuilder;
   protected CertificateEntry signingId;
   protected CertificateEntry signerCertificate;
   protected CertificateEntry decryptionId;
   protected CertificateEntry encryptionId;
   protected Vector extraCerts;
   /**
    * Maps attribute OIDs to short name labels; filled once in the constructor.
    */
   protected Hashtable oidNames2;
   /**
    * Held as Object and created on first use by getHelper, then reused by later operations.
    */
   private Object nativeHelper;
   private SmimeLogListener logger;
   private String inputFileName;
   private byte[] inputBytes;
   private String outputFileName;
   private byte[] outputBytes;
   /**
    * Streams used by the running operation, chosen by prepareStreams; header peeking and CRLF
    * normalization may replace them with wrapping streams.
    */
   private InputStream workInput;
   private OutputStream workOutput;
   /**
    * When set, closeStreams also closes a stream the caller supplied; otherwise caller streams
    * stay open.
    */
   private boolean closeInputAfterProcess;
   private boolean closeOutputAfterProcess;
   /**
    * Non-null only while verifyStream runs, so setCertificate can push a refreshed certificate
    * list to the verifier mid-operation.
    */
   private SmimeInboundProcessor activeVerifier;

   /**
    * The context is kept as the logger only when it implements SmimeLogListener; any other object
    * leaves logging off.
    */
   public SmimeProcessor(Object context, Object store) {
      super(store);
      this.signingId = null;
      this.signerCertificate = null;
      this.decryptionId = null;
      this.encryptionId = null;
      this.extraCerts = new Vector();
      this.oidNames2 = new Hashtable();
      this.nativeHelper = null;
      this.logger = null;
      this.activeVerifier = null;
      this.inputStream = null;
      this.outputStream = null;
      this.resultBytes = EMPTY_BYTES;
      if (context instanceof SmimeLogListener) {
         this.logger = (SmimeLogListener)context;
      }

      // The builder is created before resetState; resetState then sets the default cipher
      // AESCBC256 and digest SHA256 through their setters, so keySize starts at 256.
      this.smimeBuilder = new ContentSource(null, store);
      this.resetState();
      HashtableUtil.put(this.oidNames2, "1.2.840.113549.1.9.1", "E");
      HashtableUtil.put(this.oidNames2, "2.5.4.3", "CN");
      HashtableUtil.put(this.oidNames2, "2.5.4.6", "C");
      HashtableUtil.put(this.oidNames2, "2.5.4.7", "L");
      HashtableUtil.put(this.oidNames2, "2.5.4.8", "S");
      HashtableUtil.put(this.oidNames2, "2.5.4.9", "STREET");
      HashtableUtil.put(this.oidNames2, "2.5.4.10", "O");
      HashtableUtil.put(this.oidNames2, "2.5.4.11", "OU");
      HashtableUtil.put(this.oidNames2, "2.5.4.12", "T");
      HashtableUtil.put(this.oidNames2, "2.5.4.17", "PostalCode");
   }

   public String getAttribute(PropertyAccessor property) throws ProtocolException {
      return this.getConfigValue(property);
   }

   @Override
   protected String getConfigValue(PropertyAccessor property) throws ProtocolException {
      if (property.matchesName("GenerateSignatureTimestamp")) {
         if (!property.isBare()) {
            this.generateSignatureTimestamp = property.getBoolean();
            return "";
         } else {
            return this.generateSignatureTimestamp + "";
         }
      } else if (property.matchesName("IncludeHeaders")) {
         if (!property.isBare()) {
            // The IncludeHeaders property name controls outputEncoded, not includeInternalHeaders.
            this.outputEncoded = property.getBoolean();
            return "";
         } else {
            return this.outputEncoded + "";
         }
      } else if (property.matchesName("UseRandomFilling")) {
         if (!property.isBare()) {
            this.useRandomFilling = property.getBoolean();
            return "";
         } else {
            return this.useRandomFilling + "";
         }
      } else if (property.matchesName("RecipientCert")) {
         if (!property.isBare()) {
            this.recipientCert = property.getValueString();
            return "";
         } else {
            return this.recipientCert;
         }
      } else if (property.matchesName("RecipientCertFile")) {
         if (!property.isBare()) {
            this.recipientCertFile = property.getValueString();
            return "";
         } else {
            return this.recipientCertFile;
         }
      } else if (property.matchesName("ApplyB64Encoding")) {
         if (!property.isBare()) {
            this.applyBase64Encoding = property.getBoolean();
            // Keeps the skip flag as the inverse, so setting "false" makes signing pass true to
            // setEmbedCerts.
            this.skipBase64Encoding = !this.applyBase64Encoding;
            return "";
         } else {
            return "" + this.applyBase64Encoding;
         }
      } else if (property.matchesName("ParseInternalHeaders")) {
         if (!property.isBare()) {
            this.parseInternalHeaders = property.getBoolean();
            return "";
         } else {
            return "" + this.parseInternalHeaders;
         }
      } else if (property.matchesName("IncludeInternalHeaders")) {
         if (!property.isBare()) {
            this.includeInternalHeaders = property.getBoolean();
            return "";
         } else {
            return "" + this.includeInternalHeaders;
         }
      } else if (property.matchesName("InputMessageSigned") && property.isBare()) {
         return "" + this.isSigned();
      } else if (property.matchesName("InputMessageEncrypted") && property.isBare()) {
         return "" + this.isEncrypted();
      } else {
         if (property.matchesName("useOAEP")) {
            if (!property.isBare()) {
               this.useOAEP = property.getBoolean();
               return "";
            } else {
               return "" + this.useOAEP;
            }
         } else if (property.matchesName("OAEPRSAHashAlgorithm")) {
            if (property.isBare()) {
               return "" + this.getOaepHashAlgorithm();
            } else {
               this.setOaepHashAlgorithm(property.getValueString());
               return "";
            }
         } else if (property.matchesName("OAEPMGF1HashAlgorithm")) {
            if (property.isBare()) {
               return "" + this.getMgf1HashAlgorithm();
            } else {
               this.setMgf1HashAlgorithm(property.getValueString());
               return "";
            }
         } else if (property.matchesName("OAEPParams")) {
            if (property.isBare()) {
               return "" + this.getOaepParams();
            } else {
               this.setOaepParams(property.getValueString());
               return "";
            }
         } else if (property.matchesName("ApplyB64Encoding")) {
            if (property.isBare()) {
               return "" + this.applyBase64Encoding;
            } else {
               this.applyBase64Encoding = property.getBoolean();
               return "";
            }
         } else if (property.matchesName("NormalizeMIC")) {
            if (property.isBare()) {
               return "" + this.normalizeMIC;
            } else {
               this.normalizeMIC = property.getBoolean();
               return "";
            }
         } else if (property.matchesName("NormalizeCRLF")) {
            if (property.isBare()) {
               return "" + this.normalizeCRLF;
            } else {
               this.normalizeCRLF = property.getBoolean();
               return "";
            }
         } else if (property.matchesName("UsePSS")) {
            if (!property.isBare()) {
               this.usePSS = property.getBoolean();
               return "";
            } else {
               return "" + this.usePSS;
            }
         } else if (property.matchesName("RequireOAEP")) {
            if (!property.isBare()) {
               this.requireOAEP = property.getBoolean();
               return "";
            } else {
               return "" + this.requireOAEP;
            }
         } else if (property.matchesName("RequirePSS")) {
            if (!property.isBare()) {
               this.requirePSS = property.getBoolean();
               return "";
            } else {
               return "" + this.requirePSS;
            }
         } else if (property.matchesName("WrapDigestInfo")) {
            if (property.isBare()) {
               return "" + this.isWrapDigestInfo();
            } else {
               this.setWrapDigestInfo(property.getBoolean());
               return "";
            }
         } else if (property.matchesName("CloseInputStreamAfterProcess")) {
            if (property.isBare()) {
               return "" + this.closeInputAfterProcess;
            } else {
               this.closeInputAfterProcess = property.getBoolean();
               return "";
            }
         } else if (property.matchesName("CloseOutputStreamAfterProcess")) {
            if (property.isBare()) {
               return "" + this.closeOutputAfterProcess;
            } else {
               this.closeOutputAfterProcess = property.getBoolean();
               return "";
            }
         } else if (property.matchesName("SMIMECapabilities")) {
            if (property.isBare()) {
               return this.smimeCapabilities;
            } else {
               this.smimeCapabilities = property.getValue();
               return "";
            }
         } else if (property.matchesName("SignatureScheme") && property.isBare()) {
            return this.signatureScheme;
         } else if (property.matchesName("EncryptionPaddingScheme") && property.isBare()) {
            return this.encryptionPaddingScheme;
         } else if (property.matchesName("InputContentType")) {
            if (property.isBare()) {
               return this.inputContentType;
            } else {
               this.inputContentType = property.getValueString();
               return "";
            }
         } else if (property.matchesName("InputContentTransferEncoding")) {
            if (property.isBare()) {
               return this.inputContentTransferEncoding;
            } else {
               this.inputContentTransferEncoding = property.getValueString();
               return "";
            }
         } else if (property.matchesName("RecipientInfoType")) {
            if (property.isBare()) {
               return "" + this.recipientInfoType;
            } else {
               this.recipientInfoType = property.getInt();
               return "";
            }
         } else if (property.matchesName("SignerInfoType")) {
            if (property.isBare()) {
               return "" + this.signerInfoType;
            } else {
               this.signerInfoType = property.getInt();
               return "";
            }
         } else if (property.matchesName("UseAlgorithmOIDS")) {
            if (property.isBare()) {
               return "" + this.useAlgorithmOIDs;
            } else {
               this.useAlgorithmOIDs = property.getBoolean();
               return "";
            }
         } else if (property.matchesName("VerifyCertChain")) {
            if (property.isBare()) {
               return "" + this.verifyCertChain;
            } else {
               this.verifyCertChain = property.getBoolean();
               return "";
            }
         } else {
            // The value must hold exactly two comma-separated parts, signature then content, each
            // decoded by StringUtil2.decode before verification; one part or three parts throw
            // code 0.
            if (property.matchesName("VerifyMessageSignature") && !property.isBare()) {
               String[] parts = StringUtil2.split(property.getValue(), ",", true);
               if (parts.length != 2) {
                  throw new ProtocolException(0, "Invalid input parameters.");
               }

               this.verifyDetached(StringUtil2.decode(parts[0]), StringUtil2.decode(parts[1]));
               return "";
            }

            // Returns the subject hashes of the certificates carried in the decoded signed data,
            // one per line.
            if (property.matchesName("SignerCertsThumbprint") && !property.isBare()) {
               return this.extractText(StringUtil2.decode(property.getValue()));
            }

            if (property.matchesName("ProcessTransferEncodingForResult")) {
               if (property.isBare()) {
                  return "" + this.processTransferEncoding;
               } else {
                  this.processTransferEncoding = property.getBoolean();
                  return "";
               }
            } else if (property.matchesName("Decompress")) {
               this.decompress();
               return "";
            } else {
               // When set, the base class applies the value first; if it turned the option on
               // while the cipher is the registry OID for 3DES and CipherEngine rejects legacy
               // ciphers, the cipher moves to AESCBC256 with keySize 256. The call then falls
               // through to the base call below, whose result is returned.
               if (property.matchesName("UseFIPSCompliantAPI")) {
                  if (property.isBare()) {
                     return super.getConfigValue(property);
                  }

                  super.getConfigValue(property);
                  if (property.getBoolean() && this.cipherName.equals(OidRegistry.oidForName("3DES")) && !CipherEngine.allowsLegacyCipher()) {
                     this.setCipherName("AESCBC256");
                  }
               }

               return super.getConfigValue(property);
            }
         }
      }
   }

   /**
    * A stream given here takes priority over the input file name and input bytes in
    * prepareStreams, and is closed only when CloseInputStreamAfterProcess is on.
    */
   public void setInputStream(InputStream stream) throws ProtocolException {
      this.inputStream = stream;
   }

   public void setOutputStream(OutputStream stream) throws ProtocolException {
      this.outputStream = stream;
   }

   /**
    * Each public operation maps to a runMode code: 2 encrypt, 3 sign, 5 decrypt, 6 verify and 1
    * reset. Codes 4, 7, 8 and 9 have no wrapper method here.
    */
   public void encrypt() throws ProtocolException {
      this.runMode(2);
   }

   public void sign() throws ProtocolException {
      this.runMode(3);
   }

   public void decrypt() throws ProtocolException {
      this.runMode(5);
   }

   public void verify() throws ProtocolException {
      this.runMode(6);
   }

   public void reset() throws ProtocolException {
      this.runMode(1);
   }

   /**
    * Rejects entries from a smart-card store with code 702; null is accepted and clears the
    * signing id, which checkSigningId later rejects.
    */
   public void setSigningId(CertificateEntry certificate) {
      if (certificate != null && certificate.isSmartCardStore()) {
         throw new ProtocolException(702, "The SecurityKey store type is not supported for this operation.");
      } else {
         this.signingId = certificate;
      }
   }

   public void setDecryptionId(CertificateEntry certificate) {
      this.decryptionId = certificate;
   }

   /**
    * If verifyStream is running, the verifier gets a new list built from extraCerts plus this
    * certificate.
    */
   public void setCertificate(CertificateEntry certificate) {
      this.signerCertificate = certificate;
      if (this.activeVerifier != null) {
         this.activeVerifier.setSignerCerts(this.collectCertificates());
      }

   }

   /**
    * Returns the live vector, so certificates added by the caller are picked up by
    * collectCertificates.
    */
   public Vector getExtraCerts() {
      return this.extraCerts;
   }

   public void setDetached(boolean detached) {
      this.detached = detached;
   }

   public void setWrapDigestInfo(boolean wrapDigestInfo) {
      this.wrapDigestInfo = wrapDigestInfo;
   }

   public boolean isWrapDigestInfo() {
      return this.wrapDigestInfo;
   }

   /**
    * The name is uppercased and normalized, keySize is derived from it, and the name is then
    * replaced by its OID from OidRegistry. Example: "aesgcm192" becomes "AESGCM192", sets keySize
    * 192, and cipherName holds the matching OID. A null name throws NullPointerException from
    * toUpperCase.
    */
   public void setCipherName(String name) {
      this.cipherName = StringUtil2.normalize(name.toUpperCase());
      if (this.cipherName.equals("RC2CBC40")) {
         this.keySize = 40;
      } else if (this.cipherName.equals("RC2CBC64")) {
         this.keySize = 64;
      } else if (this.cipherName.equals("RC2CBC128")) {
         this.keySize = 128;
      } else if (!this.cipherName.equals("AESCBC128") && !this.cipherName.equals("AESGCM") && !this.cipherName.equals("AESGCM128")) {
         if (!this.cipherName.equals("AESCBC192") && !this.cipherName.equals("AESGCM192")) {
            if (!this.cipherName.equals("AESCBC256") && !this.cipherName.equals("AESGCM256")) {
               // Names not in the list, including bare names that may already be OIDs, get keySize
               // 0 at this point.
               this.keySize = 0;
            } else {
               this.keySize = 256;
            }
         } else {
            this.keySize = 192;
         }
      } else {
         this.keySize = 128;
      }

      this.cipherName = OidRegistry.oidForName(this.cipherName);
      // For these two OIDs a keySize still at 0 defaults to 128.
      if ((this.cipherName.equals("1.2.840.113549.3.2") || this.cipherName.equals("2.16.840.1.101.3.4.1.2")) && this.keySize == 0) {
         this.keySize = 128;
      }

   }

   public void setIncludeSignerCert(boolean includeSignerCert) {
      this.includeSignerCert = includeSignerCert;
   }

   public void setIncludeCertChain(boolean includeCertChain) {
      this.includeCertChain = includeCertChain;
   }

   public void setOutputEncoded(boolean outputEncoded) {
      this.outputEncoded = outputEncoded;
   }

   public void setOverwrite(boolean overwrite) {
      this.overwrite = overwrite;
   }

   public String getInputHeaders() {
      return this.formatHeaders(this.inputHeaders);
   }

   /**
    * Parses raw header text and appends the results to inputHeaders; existing entries are kept.
    */
   public void addInputHeader(String headers) {
      HeaderBlock.parse(this.inputHeaders, headers);
   }

   /**
    * Each entry becomes "Label:" plus a space, the text and CRLF; an entry with an empty label
    * becomes a line starting with a space. Example: ("Subject", "Hi") gives "Subject: Hi\r\n" and
    * ("", "x") gives " x\r\n".
    */
   public String formatHeaders(Vector headers) {
      String result = "";

      for(int i = 0; i < headers.size(); ++i) {
         if (((SpacedText)headers.elementAt(i)).getLabel().length() > 0) {
            result = result + ((SpacedText)headers.elementAt(i)).getLabel() + ":";
         }

         result = result + " " + ((SpacedText)headers.elementAt(i)).getText() + "\r\n";
      }

      return result;
   }

   public void addOutputHeader(String headers) {
      HeaderBlock.parse(this.outputHeaders, headers);
   }

   /**
    * Searches the lowercased formatted headers, values included, for either signature media type
    * or the text "signed-data" anywhere.
    */
   public boolean isSigned() {
      String headers = this.formatHeaders(this.inputHeaders).toLowerCase();
      if (headers.indexOf("application/pkcs7-signature") != -1) {
         return true;
      } else if (headers.indexOf("application/x-pkcs7-signature") != -1) {
         return true;
      } else {
         return headers.indexOf("signed-data") != -1;
      }
   }

   /**
    * Same search style as isSigned, for the pkcs7-mime types or "enveloped-data".
    */
   public boolean isEncrypted() {
      String headers = this.formatHeaders(this.inputHeaders).toLowerCase();
      if (headers.indexOf("application/pkcs7-mime") != -1) {
         return true;
      } else if (headers.indexOf("application/x-pkcs7-mime") != -1) {
         return true;
      } else {
         return headers.toLowerCase().indexOf("enveloped-data") != -1;
      }
   }

   public Vector getRecipientCerts() {
      return this.recipientCerts;
   }

   public String getDigestName() {
      return this.digestName;
   }

   /**
    * Uppercases and normalizes the name, then stores the registry OID, so getDigestName returns
    * the OID form.
    */
   public void setDigestName(String name) {
      this.digestName = OidRegistry.oidForName(StringUtil2.normalize(name.toUpperCase()));
   }

   public boolean isApplyBase64Encoding() {
      return this.applyBase64Encoding;
   }

   public void setApplyBase64Encoding(boolean applyBase64Encoding) {
      this.applyBase64Encoding = applyBase64Encoding;
   }

   public void setBuilderFlag(boolean flag) {
      this.smimeBuilder.setEnabled(flag);
   }

   /**
    * Unlike formatHeaders, an entry with an empty label gives its text with no leading space.
    * Example: ("Subject", "Hi") gives "Subject: Hi\r\n" and ("", "x") gives "x\r\n".
    */
   public String formatHeaderList(Vector headers) {
      String result = "";

      for(int i = 0; i < headers.size(); ++i) {
         SpacedText header = (SpacedText)headers.elementAt(i);
         if (header.getLabel().length() > 0) {
            result = result + header.getLabel() + ": ";
         }

         result = result + header.getText() + "\r\n";
      }

      return result;
   }

   public void setUsePss(boolean usePSS) {
      this.usePSS = usePSS;
   }

   public void setUseOaep(boolean useOAEP) {
      this.useOAEP = useOAEP;
   }

   public void setOaepHashAlgorithm(String algorithm) {
      this.oaepHashAlgorithm = algorithm;
   }

   public String getOaepHashAlgorithm() {
      return this.oaepHashAlgorithm;
   }

   public String getMgf1HashAlgorithm() {
      return this.mgf1HashAlgorithm;
   }

   public void setMgf1HashAlgorithm(String algorithm) {
      this.mgf1HashAlgorithm = algorithm;
   }

   public void setOaepParams(String params) {
      this.oaepParams = params;
   }

   public String getOaepParams() {
      return this.oaepParams;
   }

   /**
    * Lazily creates the helper once; later operations reuse the same instance.
    */
   private StreamTransform getHelper() {
      if (this.nativeHelper == null) {
         this.nativeHelper = new StreamTransform(this);
      }

      return (StreamTransform)this.nativeHelper;
   }

   /**
    * Clears resultBytes, not inputBytes.
    */
   void resetInputBytes() {
      this.resultBytes = EMPTY_BYTES;
   }

   /**
    * Restores the per-message defaults. Option flags such as useOAEP, usePSS, requireOAEP,
    * requirePSS, includeInternalHeaders, parseInternalHeaders and the caller-supplied streams are
    * left as they are.
    */
   public void resetState() throws ProtocolException {
      this.operation = 0;
      this.includeSignerCert = true;
      this.detached = true;
      this.inputBytes = EMPTY_BYTES;
      this.outputBytes = EMPTY_BYTES;
      this.inputHeaders.clear();
      this.outputHeaders.clear();
      this.recipientCerts.clear();
      this.setInternalApiFlag(true);
      this.setCipherName("AESCBC256");
      this.setDigestName("SHA256");
      this.mimeHeader = "Content-Type: text/plain\r\n";
      this.inputFileName = "";
      this.outputFileName = "";
      this.closeInputAfterProcess = false;
      this.closeOutputAfterProcess = false;
      this.useRandomFilling = true;
      this.inputContentType = "";
      this.inputContentTransferEncoding = "";
      this.signerCertificate = null;
      this.overwrite = true;
      this.outputEncoded = false;
   }

   /**
    * Clears the previous result, records the mode, and opens streams for every mode except 0 and
    * 1, then dispatches. On success the streams are closed and the mode goes back to 0. An unknown
    * mode still opens and closes streams but runs nothing.
    */
   void runMode(int mode) throws ProtocolException {
      this.resetInputBytes();
      this.operation = mode;
      // Modes 0 and 1 only reset settings, so they touch no streams.
      if (mode != 0 && mode != 1) {
         this.prepareStreams();
      }

      try {
         switch(mode) {
         case 0:
         case 1:
            this.resetState();
            // Returning here skips closeStreams; resetState has already set operation to 0.
            return;
         case 2:
            this.encryptStream();
            break;
         case 3:
            this.signStream();
            break;
         case 4:
            this.signAndEncryptStream();
            break;
         case 5:
            this.decryptStream();
            break;
         case 6:
            this.verifyStream();
            break;
         case 7:
            this.decryptAndVerifyStream();
            break;
         case 8:
            this.exportCertificates();
            break;
         case 9:
            this.extractSignedContent();
         }
      } catch (ProtocolException ex) {
         if (this.isClientMode()) {
            this.getHelper().finish();
         } else {
            try {
               if (this.inputOpenedByUs) {
                  this.workInput.close();
                  this.workInput = null;
               }

               if (this.outputOpenedByUs) {
                  this.workOutput.close();
                  this.workOutput = null;
               }
            } catch (Exception ignored) {
            }
         }

         throw ex;
      }

      // Closing is where in-memory output is copied into outputBytes, so getOutputBytes reflects a
      // run only after this call.
      this.closeStreams();
      this.operation = 0;
   }

   /**
    * Passes the formatted input headers and the work input to the inspector; the result is not
    * stored here, and closeStreams skips copying output for mode 8.
    */
   public void exportCertificates() {
      CmsRecipientInspector decryptor = new CmsRecipientInspector(this.logger);
      decryptor.setRawOids(this.useAlgorithmOIDs);
      decryptor.decrypt(this.formatHeaderList(this.inputHeaders), this.workInput);
   }

   /**
    * Reads a leading header block if present, then runs a verifying processor with chain checking
    * that writes to workOutput; none of its results are copied back into this object.
    */
   public void extractSignedContent() {
      if (this.outputEncoded || this.hasMimeHeaders()) {
         this.readMimeHeaders();
      }

      SmimeInboundProcessor processor = new SmimeInboundProcessor(this.logger, this.syncObject, this.workOutput);
      processor.setVerifying(true);
      processor.setCheckChain(true);
      processor.processMessage(this.getInputHeaders(), this.workInput);
   }

   /**
    * Outside client mode: builds mimeHeader from the input headers, requires at least one
    * recipient certificate with encoded bytes, configures cipher, recipients and OAEP settings,
    * then copies the wrapped input to the output in 64 KiB blocks.
    */
   public void encryptStream() throws ProtocolException {
      if (this.isClientMode()) {
         this.getHelper().encodeStream(this.workInput, this.workOutput, this.inputHeaders, this.outputHeaders);
      } else {
         this.prepareHeaders(2);
         this.checkRecipientCerts();
         SmimeConfig config = new SmimeConfig(this.syncObject);
         config.setCipher(this.cipherName);
         config.setRecipients(this.recipientCerts);
         config.setCipherEnabled(this.useOAEP);
         config.setDigestAlgorithm(this.getOaepHashAlgorithm());
         config.setCipherParam(this.getMgf1HashAlgorithm());
         config.setRecipientParam(this.getOaepParams());
         config.initRuntime(this.recipientInfoType);
         // The inner MIME header is passed only when includeInternalHeaders is on; otherwise an
         // empty header string is passed.
         InputStream stream = config.wrapStream(this.workInput, true, false, false, this.includeInternalHeaders ? this.mimeHeader : "", this.applyBase64Encoding, 0);

         try {
            // Headers go either at the start of the output stream, making it a full message, or
            // into outputHeaders for the caller.
            if (this.outputEncoded) {
               this.workOutput.write(StringUtil2.encodeString(config.getHeaders()));
            } else {
               this.addOutputHeader(config.getHeaders());
            }

            int read = 0;
            byte[] buffer = new byte[65536];

            // Copies until read returns -1 at end of stream; each block is written before the next
            // read.
            while((read = stream.read(buffer)) > 0) {
               this.workOutput.write(buffer, 0, read);
            }

         } catch (IOException e) {
            // Any I/O failure during header writing or copying becomes code 10220.
            throw new ProtocolException(10220, "Unable to encrypt stream (" + ProtocolException.describeTrimmed(e, true) + ").");
         }
      }
   }

   /**
    * Outside client mode: builds mimeHeader, requires a signing id with a private key, resets
    * encodingIndex, configures the signer from the option fields, then copies the wrapped stream
    * like encryptStream.
    */
   public void signStream() throws ProtocolException {
      if (this.isClientMode()) {
         this.getHelper().decodeStream(this.workInput, this.workOutput, this.inputHeaders, this.outputHeaders);
      } else {
         this.prepareHeaders(3);
         this.checkSigningId();
         this.encodingIndex = 0;
         SmimeConfig config = new SmimeConfig(this.syncObject);
         // Each option field below is handed to the config setter named on its line; the pairing
         // is as written here.
         config.setEmbedCerts(this.skipBase64Encoding);
         config.setCertificate(this.signingId);
         config.isSimulable(this.signerInfoType);
         config.setExtraCertificate(this.encryptionId);
         config.setDetached(this.detached);
         config.setIncludeCerts(this.generateSignatureTimestamp);
         config.setHashName(this.digestName);
         config.setIncludeCrls(this.includeSignerCert);
         config.setIncludeAttrs(this.includeCertChain);
         config.setIncludeContent(this.wrapDigestInfo);
         config.setHashedSignature(this.usePSS);
         config.setBase64Input(this.headersAdjusted);
         config.setSignatureProtocol(this.smimeCapabilities);
         InputStream stream = config.wrapStream(this.workInput, false, false, true, this.includeInternalHeaders ? this.mimeHeader : "", this.applyBase64Encoding, 0);

         try {
            if (this.outputEncoded) {
               this.workOutput.write(StringUtil2.encodeString(config.getHeaders()));
            } else {
               this.addOutputHeader(config.getHeaders());
            }

            int read = 0;
            byte[] buffer = new byte[65536];

            while((read = stream.read(buffer)) > 0) {
               this.workOutput.write(buffer, 0, read);
            }

         } catch (IOException e) {
            // Signing failures report the same code 10220 and message text as encryption.
            throw new ProtocolException(10220, "Unable to encrypt stream (" + ProtocolException.describeTrimmed(e, true) + ").");
         }
      }
   }

   /**
    * Combines the signing and encryption settings in one config. It checks recipient certificates
    * but does not call checkSigningId, and it always passes mimeHeader, whatever
    * includeInternalHeaders says.
    */
   public void signAndEncryptStream() throws ProtocolException {
      if (this.isClientMode()) {
         this.getHelper().verifyStream(this.workInput, this.workOutput, this.inputHeaders, this.outputHeaders);
      } else {
         this.prepareHeaders(4);
         this.checkRecipientCerts();
         this.encodingIndex = 0;
         SmimeConfig config = new SmimeConfig(this.syncObject);
         config.setEmbedCerts(this.skipBase64Encoding);
         config.setCertificate(this.signingId);
         config.setExtraCertificate(this.encryptionId);
         config.setDetached(this.detached);
         config.setCipher(this.cipherName);
         config.setIncludeCerts(this.generateSignatureTimestamp);
         config.setHashName(this.digestName);
         config.setIncludeCrls(this.includeSignerCert);
         config.setIncludeAttrs(this.includeCertChain);
         config.setRecipients(this.recipientCerts);
         config.setCipherEnabled(this.useOAEP);
         config.setDigestAlgorithm(this.getOaepHashAlgorithm());
         config.setCipherParam(this.getMgf1HashAlgorithm());
         config.setRecipientParam(this.getOaepParams());
         config.setIncludeContent(this.wrapDigestInfo);
         config.setHashedSignature(this.usePSS);
         config.setBase64Input(this.headersAdjusted);
         config.initRuntime(this.recipientInfoType);
         config.isSimulable(this.signerInfoType);
         config.setSignatureProtocol(this.smimeCapabilities);
         InputStream stream = config.wrapStream(this.workInput, true, false, true, this.mimeHeader, this.applyBase64Encoding, 0);

         try {
            if (this.outputEncoded) {
               this.workOutput.write(StringUtil2.encodeString(config.getHeaders()));
            } else {
               this.addOutputHeader(config.getHeaders());
            }

            int read = 0;
            byte[] buffer = new byte[65536];

            while((read = stream.read(buffer)) > 0) {
               this.workOutput.write(buffer, 0, read);
            }

         } catch (IOException e) {
            throw new ProtocolException(10220, "Unable to encrypt stream (" + ProtocolException.describeTrimmed(e, true) + ").");
         }
      }
   }

   /**
    * Reads the outer header block first when outputEncoded is on or the input starts with one.
    * After processing, output headers, cipher name and key algorithm are copied back; if the
    * processor still reports an encrypted message, code 10192 is thrown.
    */
   public void decryptStream() {
      if (this.outputEncoded || this.hasMimeHeaders()) {
         this.readMimeHeaders();
      }

      if (this.isClientMode()) {
         this.getHelper().postProcess(this.workInput, this.workOutput, this.inputHeaders, this.outputHeaders);
      } else {
         SmimeInboundProcessor processor = new SmimeInboundProcessor(this.logger, this.syncObject, this.workOutput);
         // Each option field is handed to the inbound setter on its line; signingId goes in as the
         // decryption certificate and decryptionId as the rollover certificate.
         processor.setStrictDecrypt(this.useRandomFilling);
         processor.setDecryptMode(true);
         processor.setAllowExpired(this.requireOAEP);
         processor.setCheckValidity(this.requirePSS);
         processor.setDecryptionCert(this.signingId);
         processor.setRolloverCert(this.decryptionId);
         processor.setRecipientCertName(this.recipientCert);
         processor.setRecipientCertFile(this.recipientCertFile);
         processor.setEncodingDecode(this.processTransferEncoding);
         processor.setTrimHeaders(this.parseInternalHeaders);
         processor.processMessage(this.getInputHeaders(), this.workInput);
         this.addOutputHeader(processor.getCurrentHeaders());
         // Going through setCipherName converts the reported algorithm to its OID and recomputes
         // keySize.
         this.setCipherName(processor.getEncryptionAlgorithm());
         this.encryptionPaddingScheme = processor.getKeyAlgorithm();
         if (processor.isEncryptedMessage()) {
            throw new ProtocolException(10192, "Unable to decrypt message.");
         }
      }
   }

   /**
    * Reached from getConfigValue, not runMode, so it opens and closes streams itself; operation is
    * not changed.
    */
   private void decompress() {
      this.prepareStreams();
      if (this.outputEncoded || this.hasMimeHeaders()) {
         this.readMimeHeaders();
      }

      SmimeInboundProcessor processor = new SmimeInboundProcessor(this.logger, this.syncObject, this.workOutput);
      processor.setEncodingDecode(this.processTransferEncoding);
      processor.setTrimHeaders(this.parseInternalHeaders);
      processor.processMessage(this.getInputHeaders(), this.workInput);
      this.addOutputHeader(processor.getCurrentHeaders());
      this.closeStreams();
   }

   /**
    * Outside client mode, the verifier is kept in activeVerifier during processing so
    * setCertificate can update its signer list. Afterwards the headers, signer certificate, signer
    * list and signer name are copied back, and the verifier reference is always cleared in
    * finally.
    */
   public void verifyStream() {
      if (this.outputEncoded || this.hasMimeHeaders()) {
         this.readMimeHeaders();
      }

      if (this.isClientMode()) {
         this.getHelper().runStages(this.workInput, this.workOutput, this.inputHeaders, this.outputHeaders);
      } else {
         try {
            this.activeVerifier = new SmimeInboundProcessor(this.logger, this.syncObject, this.workOutput);
            this.activeVerifier.setVerifying(true);
            this.activeVerifier.setAllowExpired(this.requireOAEP);
            this.activeVerifier.setCheckValidity(this.requirePSS);
            this.activeVerifier.setSignerCerts(this.collectCertificates());
            this.activeVerifier.setTrimHeaders(this.parseInternalHeaders);
            this.activeVerifier.setCheckRevocation(this.verifyCertChain);
            this.activeVerifier.setUseChainBuild(this.normalizeMIC);
            this.activeVerifier.processMessage(this.getInputHeaders(), this.workInput);
            this.addOutputHeader(this.activeVerifier.getCurrentHeaders());
            this.signerCertificate = this.activeVerifier.getSignerCertificate();
            this.signerCerts = this.activeVerifier.getSignerList();
            // The verifier's signer name is stored in smimeCapabilities, which the
            // SMIMECapabilities property returns.
            this.smimeCapabilities = this.activeVerifier.getSignerName();
         } catch (Exception ex) {
            // Any failure is rethrown as HttpProtocolException with code 10196, except a
            // ProtocolException carrying 10201, which keeps that code. Example: a
            // ProtocolException with 10222 is reported as 10196.
            int code = 10196;
            if (ex instanceof ProtocolException) {
               int errorCode = ((ProtocolException)ex).getErrorCode();
               if (errorCode == 10201) {
                  code = errorCode;
               }

               throw new HttpProtocolException(ex, code, "Unable to verify signature: " + ProtocolException.describe(ex));
            }

            throw new HttpProtocolException(ex, code, "Unable to verify signature: " + ProtocolException.describe(ex));
         } finally {
            this.activeVerifier = null;
         }

      }
   }

   /**
    * Verifies a detached signature against content bytes, using extraCerts plus signerCertificate
    * as candidates. Certificates the verifier found are appended to signerCerts, the digest name
    * goes through setDigestName as an OID, and the digest lands in resultBytes. Errors map to
    * codes as in verifyStream.
    */
   public void verifyDetached(byte[] signature, byte[] content) {
      int code = 10196;

      try {
         SmimeSignatureVerifier verifier = new SmimeSignatureVerifier(null, null, this.collectCertificates(), "");
         verifier.setRequirePss(this.requirePSS);
         SignatureVerificationResult result = verifier.verifyWithContent(signature, content, false);
         this.signerCerts.addAll(verifier.getOtherCerts());
         this.signerCertificate = result.signerCertificate;
         this.setDigestName(result.digestName);
         this.resultBytes = result.digest;
         this.smimeCapabilities = result.smimeCapabilities;
         this.signatureScheme = result.signatureAlgorithm;
      } catch (Exception ex) {
         if (ex instanceof ProtocolException) {
            int errorCode = ((ProtocolException)ex).getErrorCode();
            if (errorCode == 10201) {
               code = errorCode;
            }

            throw new HttpProtocolException(ex, code, "Unable to verify signature: " + ProtocolException.describe(ex));
         } else {
            throw new HttpProtocolException(ex, code, "Unable to verify signature: " + ProtocolException.describe(ex));
         }
      }
   }

   /**
    * Parses the bytes as content info, takes the signed data inside, and for each entry of its
    * option160 list builds a certificate from answer, or else from ec. Subject hashes are joined
    * with CRLF, and entries with neither are skipped. Example: two certificates give "h1\r\nh2".
    */
   public String extractText(byte[] data) {
      ContentInfoParser parser = new ContentInfoParser();
      parser.parse(data);
      ExtensionBlockWriter signedData = (ExtensionBlockWriter)parser.contentSequence.delegate;
      StringBuffer result = new StringBuffer();

      for(int i = 0; i < signedData.option160.childCount(); ++i) {
         CertificateHolder holder = (CertificateHolder)signedData.option160.getChild(i);
         CertStoreConfig certificate = null;
         if (holder.answer != null) {
            certificate = new CertStoreConfig(holder.answer.getEncoded());
         } else if (holder.ec != null) {
            certificate = new CertStoreConfig(holder.ec.certificateInfo.bodySection.getEncoded());
         }

         if (certificate != null) {
            if (result.length() > 0) {
               result.append("\r\n");
            }

            result.append(certificate.getSubjectHash());
         }
      }

      return result.toString();
   }

   /**
    * Builds a new vector on every call, extraCerts first and the signer certificate last;
    * duplicates are not removed.
    */
   private Vector collectCertificates() {
      Vector certificates = new Vector();
      if (this.extraCerts != null && this.extraCerts.size() > 0) {
         certificates.addAll(this.extraCerts);
      }

      if (this.signerCertificate != null) {
         certificates.add(this.signerCertificate);
      }

      return certificates;
   }

   /**
    * Outside client mode, a signing id with a private key is required before processing, because
    * it is passed as the decryption certificate. Results are copied back as in verifyStream, and a
    * message still encrypted after processing throws 10192.
    */
   public void decryptAndVerifyStream() {
      if (this.outputEncoded || this.hasMimeHeaders()) {
         this.readMimeHeaders();
      }

      if (this.isClientMode()) {
         this.getHelper().decodeStream(this.workInput, this.workOutput, this.inputHeaders, this.outputHeaders);
      } else {
         this.checkSigningId();
         SmimeInboundProcessor processor = new SmimeInboundProcessor(this.logger, this.syncObject, this.workOutput);
         processor.setStrictDecrypt(this.useRandomFilling);
         processor.setDecryptMode(true);
         processor.setVerifying(true);
         processor.setEncodingDecode(this.processTransferEncoding);
         processor.setAllowExpired(this.requireOAEP);
         processor.setCheckValidity(this.requirePSS);
         processor.setDecryptionCert(this.signingId);
         processor.setRecipientCertName(this.recipientCert);
         processor.setRecipientCertFile(this.recipientCertFile);
         processor.setSignerCerts(this.collectCertificates());
         processor.setCheckRevocation(this.verifyCertChain);
         // The message is parsed against the input headers that were just read.
         processor.processMessage(this.getInputHeaders(), this.workInput);
         this.addOutputHeader(processor.getCurrentHeaders());
         this.signerCertificate = processor.getSignerCertificate();
         this.signerCerts = processor.getSignerList();
         if (processor.isEncryptedMessage()) {
            throw new ProtocolException(10192, "Unable to decrypt message.");
         }
      }

   }

   /**
    * Wraps the input in a CrLfInputStream if it is not one already, reads one block of up to 8192
    * bytes, and reports true only if that block contains a blank line whose prefix looks like
    * headers. The bytes are pushed back, so the stream is unchanged for later reads. A header
    * block that does not end inside the first read gives false.
    */
   public boolean hasMimeHeaders() {
      try {
         boolean found = false;
         CrLfInputStream stream;
         if (this.workInput instanceof CrLfInputStream) {
            stream = (CrLfInputStream)this.workInput;
         } else {
            stream = new CrLfInputStream(this.workInput);
         }

         // peek at the first block and push it back after the check
         byte[] buffer = new byte[8192];
         int read = stream.read(buffer);
         if (read > 0) {
            ByteBuilder data = new ByteBuilder(buffer, 0, read);
            int headerEnd = data.indexOf(AbstractStore.DOUBLE_CRLF_BYTES);
            if (headerEnd >= 0 && SmimeInboundProcessor.looksLikeHeaders(data.copyRange(0, headerEnd), true)) {
               found = true;
            }

            stream.unread(data.toBytes());
         }

         // The wrapper must replace workInput; otherwise the pushed-back bytes would be lost to
         // later readers.
         this.workInput = stream;
         return found;
      } catch (IOException e) {
         throw new ProtocolException(0, "Error reading data:" + ProtocolException.describe(e));
      }
   }

   /**
    * Reads one byte at a time until a line feed is followed by another line feed or by CR LF, so
    * both LF and CRLF blank lines end the block. Example: for "A: b\r\n\r\nbody", the bytes up to
    * the second "\n" are parsed into inputHeaders and "body" stays unread. At end of stream,
    * whatever was read is parsed.
    */
   public void readMimeHeaders() {
      try {
         ByteBuilder buffer = new ByteBuilder();

         int read;
         // read up to and including the empty line that ends the header block
         while((read = this.workInput.read()) > -1) {
            buffer.appendByte((byte)read);
            if (read != 10) {
               continue;
            }

            int next = this.workInput.read();
            buffer.appendByte((byte)next);
            if (next == 13) {
               int last = this.workInput.read();
               buffer.appendByte((byte)last);
               if (last != 10) {
                  continue;
               }
            } else if (next != 10) {
               continue;
            }

            break;
         }

         this.addInputHeader(buffer.toText());
      } catch (IOException e) {
         throw new ProtocolException(0, "Error reading data:" + ProtocolException.describe(e));
      }
   }

   /**
    * Client mode means the base class reports no security check is needed; operations then use the
    * StreamTransform helper.
    */
   private boolean isClientMode() {
      return !this.needsSecurityCheck();
   }

   /**
    * Starts the helper in client mode except for mode 8. The input comes from the caller's stream,
    * else the input file, else inputBytes; the output comes from the caller's stream, else the
    * output file, else a ByteArrayOutputStream. The opened-by-us flags record which case applied.
    */
   protected void prepareStreams() {
      if (this.isClientMode() && this.operation != 8) {
         this.getHelper().start();
      }

      // Example: with no output stream, outputFileName naming an existing file and overwrite
      // false, code 10289 is thrown before any stream is opened.
      if (this.outputStream == null && this.outputFileName.length() > 0 && !this.overwrite && (new File(this.outputFileName)).exists()) {
         throw new ProtocolException(10289, "OutputFile already exists and Overwrite is False.");
      } else {
         this.outputOpenedByUs = false;
         this.inputOpenedByUs = false;
         this.workInput = this.inputStream;
         if (this.workInput == null) {
            if (!StringUtil2.isEmpty(this.inputFileName)) {
               try {
                  this.workInput = new BufferedInputStream(new FileInputStream(this.inputFileName));
               } catch (FileNotFoundException e) {
                  throw new ProtocolException(e);
               }
            } else {
               this.workInput = new ByteArrayInputStream(this.inputBytes);
            }

            this.inputOpenedByUs = true;
         }

         // With CRLF normalization on, any input source, the caller's stream included, is wrapped.
         if (this.normalizeCRLF) {
            this.workInput = new CrLfInputStream(this.workInput, true);
         }

         this.workOutput = this.outputStream;
         if (this.workOutput == null) {
            if (!StringUtil2.isEmpty(this.outputFileName)) {
               try {
                  this.workOutput = new BufferedOutputStream(new FileOutputStream(this.outputFileName));
               } catch (FileNotFoundException e) {
                  throw new ProtocolException(e);
               }
            } else {
               // Collected into outputBytes by closeStreams.
               this.workOutput = new ByteArrayOutputStream();
            }

            this.outputOpenedByUs = true;
         }

      }
   }

   /**
    * The in-memory output is copied before the stream is closed; mode 8 skips the copy. Caller
    * streams are closed only when their close-after-process flag is set, and any close failure
    * becomes code 0.
    */
   protected void closeStreams() throws ProtocolException {
      if (this.isClientMode() && this.operation != 8) {
         this.getHelper().finish();
      }

      try {
         if (this.inputOpenedByUs || this.closeInputAfterProcess) {
            this.workInput.close();
            this.workInput = null;
         }

         if (this.outputOpenedByUs && this.operation != 8 && this.workOutput instanceof ByteArrayOutputStream) {
            this.outputBytes = ((ByteArrayOutputStream)this.workOutput).toByteArray();
         }

         if (this.outputOpenedByUs || this.closeOutputAfterProcess) {
            this.workOutput.close();
            this.workOutput = null;
         }

      } catch (IOException e) {
         throw new ProtocolException(0, "Error writing data (" + ProtocolException.describeTrimmed(e, true) + ").");
      }
   }

   /**
    * Requires a signing id that holds a private key; otherwise code 10222.
    */
   protected void checkSigningId() throws ProtocolException {
      if (this.signingId == null || !this.signingId.hasPrivateKey()) {
         throw new ProtocolException(10222, "No digital id was specified.");
      }
   }

   /**
    * Counts recipient entries with non-empty encoded bytes; an empty list, or entries with no
    * bytes, throws code 10199.
    */
   protected void checkRecipientCerts() throws ProtocolException {
      int count = 0;

      for(int i = 0; i < this.recipientCerts.size(); ++i) {
         if (((CertificateEntry)this.recipientCerts.elementAt(i)).getEncodedBytes().length > 0) {
            ++count;
         }
      }

      if (count == 0) {
         throw new ProtocolException(10199, "An encryption certificate was not specified.");
      }
   }

   @Override
   public void logMessage(int level, String message) {
      if (this.logger != null) {
         this.logger.logMessage(level, message);
      }

   }

   /**
    * Returns "" when the name or value is empty; otherwise encodes "name: value" with
    * MimeCharsetCodec at the given line length and appends CRLF.
    */
   public static String formatHeader(String name, String value, int lineLength) {
      return !value.equals("") && !name.equals("") ? MimeCharsetCodec.encodeText(name + ": ", value, lineLength, "") + "\r\n" : "";
   }

   /**
    * Passes the largest int as the line length.
    */
   public static String formatHeaderValue(String name, String value) {
      return formatHeader(name, value, Integer.MAX_VALUE);
   }

   /**
    * Takes the text that HeaderBlock returns for the named header and decodes it with
    * MimeCharsetCodec.
    */
   public static String joinHeaders(Vector headers, String name) {
      return MimeCharsetCodec.decodeText(HeaderBlock.getHeaderText(headers, name));
   }

   public void setInputFile(String fileName) {
      this.inputFileName = fileName;
   }

   public void setInputBytes(byte[] data) {
      this.inputBytes = data;
   }

   public void setOutputFile(String fileName) {
      this.outputFileName = fileName;
   }

   public byte[] getOutputBytes() {
      return this.outputBytes;
   }

   /**
    * Works on a copy of inputHeaders, fills in defaults for the mode, and stores the result in
    * mimeHeader in formatHeaderList style. Example: mode 3 with no headers, no file and no
    * overrides gives text/plain with charset iso-8859-1 and 7bit, while mode 2 with no headers
    * uses 8bit.
    */
   private void prepareHeaders(int mode) {
      this.headersAdjusted = false;
      Vector headers = (Vector)this.inputHeaders.clone();
      String[] mimeType = null;
      switch(mode) {
      case 2:
         if (headers.size() == 0) {
            headers.add(new SpacedText("Content-Type", "text/plain; charset=\"iso-8859-1\""));
            headers.add(new SpacedText("Content-Transfer-Encoding", "8bit"));
         }
         break;
      case 3:
      case 4:
         // The file's type is looked up only for detached signing from a file name with no caller
         // stream; index 0 is used as the content type and index 1 as the transfer encoding.
         if (this.detached && this.inputStream == null && !StringUtil2.isEmpty(this.inputFileName)) {
            mimeType = MimeBodyPart.getMimeTypeForFile(this.inputFileName);
         }

         // Marks headersAdjusted when detached and a transfer encoding is known from the file, the
         // property or the headers.
         if (this.detached && (mimeType != null || !StringUtil2.isEmpty(this.inputContentTransferEncoding) || this.indexOfHeader(headers, "Content-Transfer-Encoding") >= 0)) {
            this.headersAdjusted = true;
         }

         if (headers.size() == 0) {
            headers.add(new SpacedText("Content-Type", mimeType == null ? "text/plain; charset=\"iso-8859-1\"" : mimeType[0]));
            headers.add(new SpacedText("Content-Transfer-Encoding", mimeType == null ? "7bit" : mimeType[1]));
         } else {
            // Existing headers without a transfer encoding get 8bit, or the file's encoding when
            // one was found.
            if (this.indexOfHeader(headers, "Content-Transfer-Encoding") < 0) {
               headers.add(new SpacedText("Content-Transfer-Encoding", mimeType == null ? "8bit" : mimeType[1]));
            }

            if (mimeType != null && this.indexOfHeader(headers, "Content-Type") < 0) {
               headers.add(new SpacedText("Content-Type", mimeType[0]));
            }
         }

         // An explicit inputContentType replaces the first Content-Type entry's text, or is added
         // when none exists.
         if (!StringUtil2.isEmpty(this.inputContentType)) {
            int typeIndex = this.indexOfHeader(headers, "Content-Type");
            if (typeIndex < 0) {
               headers.add(new SpacedText("Content-Type", this.inputContentType));
            } else {
               ((SpacedText)headers.get(typeIndex)).setText(this.inputContentType);
            }
         }

         // Same override rule for inputContentTransferEncoding.
         if (!StringUtil2.isEmpty(this.inputContentTransferEncoding)) {
            int encodingIndex = this.indexOfHeader(headers, "Content-Transfer-Encoding");
            if (encodingIndex < 0) {
               headers.add(new SpacedText("Content-Transfer-Encoding", this.inputContentTransferEncoding));
            } else {
               ((SpacedText)headers.get(encodingIndex)).setText(this.inputContentTransferEncoding);
            }
         }
      }

      this.mimeHeader = this.formatHeaderList(headers);
   }

   /**
    * Case-insensitive label match that returns the first matching index or -1; null entries are
    * skipped.
    */
   private int indexOfHeader(Vector headers, String name) {
      for(int i = 0; i < headers.size(); ++i) {
         SpacedText header = (SpacedText)headers.elementAt(i);
         if (header != null && StringUtil2.compare(header.getLabel().toLowerCase(), name.toLowerCase()) == 0) {
            return i;
         }
      }

      return -1;
   }
}
