/*
 * Holds S/MIME signing, compression and encryption settings and, in wrapStream, turns them into a
 * chain of input streams over raw MIME content. The setters only store values. wrapStream reads
 * them, layers each enabled stage around the previous stream, and rewrites m_partHeaders after
 * each stage, so after it returns, getHeaders describes the outermost part. m_mdnStream points at
 * the most recently created digest stream, which signing reads from and which getSignatureBytes
 * and setPartHeaders use, so those two methods depend on wrapStream having run.
 */
package SelveVik;

import java.io.InputStream;
import java.util.Vector;

class SmimeConfig extends BaseConnection2 {

  private boolean m_embedCerts = false; // embed certificates in the output document
  private boolean m_compression = false;
  private boolean m_detached = true; // detached signature
  private boolean m_encryption = false; // S/MIME encryption
  private boolean m_cipher = false;
  private boolean m_embedParams = false;
  private boolean m_embedChain = true;   // embed certification chain
  private boolean m_embedRevoc = true;   // embed revocation info
  private boolean m_signingTime = false;
  private boolean m_encryptedAfterCompression = false; // compression order
  private boolean m_includeContent = true; // include content when signing
  private boolean m_decodeBase64 = false; // decode transfer-encoded input
  /**
   * Set by setDigestAlgorithm but passed to the encrypting stream; the signature digest comes from
   * m_integrityAlgo instead.
   */
  private String m_signingAlgo = "sha256";
  private String m_signingAlgoParam = "";
  private String m_keyAgreeParam = "";
  private String m_contentOid = "1.2.840.113549.1.7.1";

  private String m_signerCap = "";   // SmimeCapabilities attribute.
  private boolean m_embedDigest = false;
  private String m_partHeaders = "";   // headers of the generated part.
  private String m_encryptingAlgo = "";   // encrypting algorithm.
  /**
   * Derived from the cipher name in setCipher; it is 0 when the name carries no known length.
   */
  private int m_keyLen = 0; // encrypting key len.
  /**
   * Hash name or OID read by hashIdOf when wrapStream signs with hashType 0; the empty default
   * makes that lookup throw.
   */
  private String m_integrityAlgo = "";   // Mic algo.
  /**
   * Recipient certificates for encryption; their count is passed alongside them to the encrypting
   * stream.
   */
  private Vector m_certs = new Vector();  // encrypting certs (1:n).
  /**
   * Signer list: slot 0 holds the signing certificate and slot 1 the extra one, and the whole list
   * goes to the signing streams.
   */
  private Vector m_moreCerts = new Vector();  // signer certificates
  /**
   * Stored by isSimulable and handed to both signing streams.
   */
  private int m_smimeMode = 0;
  /**
   * Stored by initRuntime and handed to the encrypting stream.
   */
  private int m_dkim = 0;
  private int m_streaming = 0;
  private MdnDigestInputStream m_mdnStream = null;

  private LogSink m_logger = null;

  SmimeConfig(Object h) {
    super(h);
  }

  /**
   * Restores the constructor defaults; m_signerCap, m_smimeMode, m_dkim and m_streaming are not
   * touched and keep their values.
   */
  public void reset() {
    m_embedCerts = false;
    m_compression = false;
    m_detached = true;
    m_encryption = false;
    m_cipher = false;
    m_includeContent = true;
    m_embedParams = false;
    m_encryptedAfterCompression = false;
    m_embedRevoc = true;
    m_embedChain = true;
    m_signingTime = false;
    m_embedDigest = false;

    m_signingAlgo = "sha256";
    m_signingAlgoParam = "";
    m_keyAgreeParam = "";

    m_partHeaders = "";
    m_encryptingAlgo = "";

    m_keyLen = 0;
    m_integrityAlgo = "";
    m_decodeBase64 = false;

    // A new Vector is assigned, so a list given earlier through setRecipients stays as the caller
    // left it, while the signer list is emptied in place.
    m_certs = new Vector();
    m_moreCerts.clear();

    m_mdnStream = null;
    m_logger = null;
  }

  public byte[] getSignatureBytes() {
    // Null until wrapStream has created a digest stream, and null again after reset.
    if (m_mdnStream == null) {
      return null;
    } else {
      return m_mdnStream.getDigestBytes();
    }
  }

  public Vector getRecipients() {
    return m_certs;
  }

  /**
   * Keeps the caller's Vector itself, so later changes to it show up in encryption.
   */
  public void setRecipients(Vector vec) {

    m_certs = vec;
  }

  public CertificateEntry getCertificate() {
    return m_moreCerts.size() > 0 ? (CertificateEntry) m_moreCerts.get(0) : null;
  }

  public void setExtraCertificate(CertificateEntry h) {

    if (h != null) {
      // Pads with nulls so that slot 1 exists; on an empty list the result is [null, h] until
      // setCertificate fills slot 0.
      while (m_moreCerts.size() < 2) {
        m_moreCerts.add(null);
      }

      m_moreCerts.setElementAt(h, 1);
    }
  }

  public void setCertificate(CertificateEntry h) {
    // A null certificate is ignored rather than clearing the slot.
    if (h != null) {
      if (m_moreCerts.size() == 0) {
        m_moreCerts.add(h);
      } else {
        m_moreCerts.setElementAt(h, 0);
      }
    }
  }

  public void isSimulable(int runtimeMode) {
    this.m_smimeMode = runtimeMode;
  }

  public void initRuntime(int smimeMode) {
    this.m_dkim = smimeMode;
  }

  public String getCipherAlgorithm() {
    String algo = OidRegistry.nameForOid(m_encryptingAlgo);

    // Only AES and RC2 get the mode and length appended. An OID that OidRegistry names AES, with
    // m_keyLen 192, gives AESCBC192.
    if (!StringUtil.isNullOrEmpty(algo) && (algo.equalsIgnoreCase("AES") || algo.equalsIgnoreCase("RC2"))) {
      return algo + "CBC" + m_keyLen;
    }

    return algo;
  }

  public void setCipher(String encryptingAlgo) {
    // encryptingAlgo must be non-null; upper-casing lets names such as aescbc256 match the checks
    // below.
    m_encryptingAlgo = StringUtil.normalize(encryptingAlgo.toUpperCase());

    // Accepts either a name or its OID string and sets the key length from it; anything else
    // leaves the length at 0.
    if (m_encryptingAlgo.equals("RC2CBC40")) {
      m_keyLen = 40;
    } else if (m_encryptingAlgo.equals("RC2CBC64")) {
      m_keyLen = 64;
    } else if (m_encryptingAlgo.equals("RC2CBC128") || m_encryptingAlgo.equals("1.2.840.113549.3.2")) {
      m_keyLen = 128;
    } else if (m_encryptingAlgo.equals("AESCBC128") || m_encryptingAlgo.equals("2.16.840.1.101.3.4.1.2")) {
      m_keyLen = 128;
    } else if (m_encryptingAlgo.equals("AESCBC192") || m_encryptingAlgo.equals("2.16.840.1.101.3.4.1.22")) {
      m_keyLen = 192;
    } else if (m_encryptingAlgo.equals("AESCBC256") || m_encryptingAlgo.equals("2.16.840.1.101.3.4.1.42")) {
      m_keyLen = 256;
    } else if (m_encryptingAlgo.equals("AESGCM") || m_encryptingAlgo.equals("AESGCM128") || m_encryptingAlgo.equals("2.16.840.1.101.3.4.1.6")) {
      m_keyLen = 128;
    } else if (m_encryptingAlgo.equals("AESGCM192") || m_encryptingAlgo.equals("2.16.840.1.101.3.4.1.26")) {
      m_keyLen = 192;
    } else if (m_encryptingAlgo.equals("AESGCM256") || m_encryptingAlgo.equals("2.16.840.1.101.3.4.1.46")) {
      m_keyLen = 256;
    } else {
      m_keyLen = 0;
    }

    // From here on the field holds an OID, which getCipherAlgorithm and the GCM check in
    // wrapStream rely on.
    m_encryptingAlgo = OidRegistry.oidForName(m_encryptingAlgo);

    // A name not matched above that still maps to one of these two OIDs gets a 128-bit key instead
    // of 0.
    if ((m_encryptingAlgo.equals("1.2.840.113549.3.2")
        || m_encryptingAlgo.equals("2.16.840.1.101.3.4.1.2"))
        && m_keyLen == 0) {
      m_keyLen = 128;
    }
  }

  public boolean isCipherEnabled() {
    return m_cipher;
  }

  public void setCipherEnabled(boolean cipher) {
    m_cipher = cipher;
  }

  public void setBase64Input(boolean b64) {
    m_decodeBase64 = b64;
  }

  public void setDigestAlgorithm(String integrityAlgo) {
    m_signingAlgo = integrityAlgo;
  }

  /**
   * Fills the parameter that goes with m_signingAlgo to the encrypting stream.
   */
  public void setCipherParam(String algoParam) {
    m_signingAlgoParam = algoParam;
  }

  public void setRecipientParam(String keyAgreeParam) {
    m_keyAgreeParam = keyAgreeParam;
  }

  public void setEmbedCerts(boolean embedCerts) {
    m_embedCerts = embedCerts;
  }

  public void setDetached(boolean detach) {
    m_detached = detach;
  }

  public void setIncludeCerts(boolean embedChain) {
    m_embedChain = embedChain;
  }

  public void setIncludeCrls(boolean embedRevoc) {
    m_embedRevoc = embedRevoc;
  }

  public void setIncludeAttrs(boolean signingTime) {
    m_signingTime = signingTime;
  }

  /**
   * Sets the hash used for the signature digest when wrapStream gets hashType 0.
   */
  public void setHashName(String signerCap) {
    m_integrityAlgo = signerCap;
  }

  public void setPartHeaders(String encryptParams, String signParams, String signingTime, String verifyChain) {
    // Needs wrapStream to have run first, because m_mdnStream is null before that.
    m_mdnStream.setMdnData(encryptParams, signParams, signingTime, verifyChain);
  }

  public String getHeaders() {
    return m_partHeaders;
  }

  public boolean isCompressFirst() {
    return m_encryptedAfterCompression;
  }

  public void setCompressFirst(boolean encryptedAfterCompression) {
    m_encryptedAfterCompression = encryptedAfterCompression;
  }

  public void setLogger(LogSink l) {
    m_logger = l;
  }

  public boolean isLogging() {
    return m_logger != null && m_logger.isEnabled();
  }

  public boolean isIncludeContent() {
    return m_includeContent;
  }

  public void setIncludeContent(boolean includeCont) {
    m_includeContent = includeCont;
  }


  public void setHashedSignature(boolean hashedSignature) {
    m_embedDigest = hashedSignature;
  }

  public boolean isHashedSignature() {
    return m_embedDigest;
  }

  public void setSignatureProtocol(String protocol) {
    // Passed to the detached signer only; the non-detached path does not use it.
    m_signerCap = protocol;
  }

  public InputStream wrapStream(InputStream in, boolean encrypt,
      boolean compress, boolean sign, String headers, boolean isEncoded,
      int hashType) {
    int digestType = 0;

    if (!StringUtil.isNullOrEmpty(headers)) {
      log(m_logger, 2, "Input headers: " + headers);
    }

    boolean canBeEncoded = isEncoded;
    m_encryption = encrypt;
    m_compression = compress;

    m_embedParams = sign;

    // A nonzero hashType is used as given, even when not signing. With sign true and hashType 0,
    // the id comes from m_integrityAlgo, so sha-256 gives 4.
    if (sign && hashType == 0) {
      digestType = hashIdOf(m_integrityAlgo);
    } else {
      digestType = hashType;
    }

    // input stream logged here
    if (isLogging()) {
      in = new LoggingInputStream(in, m_logger, ".input", headers);
    }

    // headers must be non-null here. The match is on the exact lower-cased header text, with one
    // space after the colon.
    if (m_decodeBase64) {
      if (headers.toLowerCase().contains("content-transfer-encoding: base64")) {
        in = new Base64InputStream(in);
      } else if (headers.toLowerCase().contains("content-transfer-encoding: quoted-printable")) {
        in = new QuotedPrintableInputStream(in);
      }
    }

    // Every later stage is built on this stream, so it sees the content after any transfer
    // decoding.
    m_mdnStream = new MdnDigestInputStream(in, headers, digestType);
    in = m_mdnStream;
    // Cleared here so that headers from an earlier call never carry into this one.
    m_partHeaders = "";
    String shaDesc = "";

    // Compression before signing. A second digest stream is then placed over the compressed part,
    // so signing reads that part.
    if (compress && m_encryptedAfterCompression) {
      log(m_logger, 2, "Compression enabled");
      log(m_logger, 1, "Beginning compression");
      in = new CmsCompressingInputStream(in, m_partHeaders, m_logger);
      boolean useBase64 = false;

      // Base64 is used only when this is the final stage; signing or encryption later wraps the
      // raw bytes.
      if (isEncoded && !sign && !encrypt) {
        useBase64 = true;
      }

      m_partHeaders = "Content-Type: application/pkcs7-mime; smime-type=compressed-data; name=\"smime.p7z\"\r\n";
      m_partHeaders += "Content-Disposition: attachment; filename=smime.p7z\r\n";
      m_partHeaders += "Content-Transfer-Encoding: "
          + (useBase64 ? "base64" : "binary") + "\r\n\r\n";

      if (useBase64) {
        in = new Base64InputStream(in);
      }

      if (isLogging()) {
        in = new LoggingInputStream(in, m_logger, ".compress", m_partHeaders);
      }

      // Enclosing stream created here
      m_mdnStream = new MdnDigestInputStream(in, m_partHeaders, digestType);
      in = m_mdnStream;
    }

    if (sign) {
      shaDesc = hashNameOf(digestType);
      // Base64 is used here only when nothing else wraps the signed data. With isEncoded true,
      // encrypt false, compress true and compress-first off, b64 is false because the later
      // compression stage does its own encoding.
      boolean b64 = isEncoded && !encrypt && (!compress || m_encryptedAfterCompression);
      log(m_logger, 1, "Beginning signing");

      // Detached mode gives multipart/signed with a fresh boundary; otherwise the content is
      // carried inside application/pkcs7-mime signed-data.
      if (m_detached) {
        log(m_logger, 2, "Signature detached");
        String boundary = newBoundary();
        log(m_logger, 2, "Generated boundary: " + boundary);
        // Content-type: multipart/signed
        CmsSigningStream signer = new CmsSigningStream(m_mdnStream, boundary,
            m_embedCerts, m_embedChain, m_embedRevoc, m_signingTime,
            digestType, m_moreCerts, m_includeContent, m_embedDigest,
            m_smimeMode);
        signer.setContentType(m_contentOid);
        signer.setStreaming(m_streaming != 0);
        signer.setSmimeCapabilities(m_signerCap);
        in = signer;

        // MIME-Version: 1.0
        m_partHeaders = "MIME-Version: 1.0\r\n";
        // micalg takes the hashNameOf text, so digest ids outside 1 to 6 leave it empty.
        m_partHeaders += "Content-Type: multipart/signed; protocol=\"application/pkcs7-signature\"; micalg="
            + shaDesc + "; boundary=\"" + boundary + "\"\r\n\r\n";
      } else {
        log(m_logger, 2, "Signature non-detached");
        // Content-type: application/pkcs7-mime
        CmsSignedDataStream signer = new CmsSignedDataStream(m_mdnStream,
            m_embedChain, m_embedRevoc, m_signingTime, digestType, m_moreCerts,
            m_includeContent, m_embedDigest, m_smimeMode, m_contentOid, m_logger);
        in = signer;

        m_partHeaders = "MIME-Version: 1.0\r\n";
        m_partHeaders += "Content-Type: application/pkcs7-mime; smime-type=signed-data; name=\"smime.p7m\"\r\n";

        if (b64) {
          m_partHeaders += "Content-Transfer-Encoding: base64\r\n";
        }

        m_partHeaders += "Content-Disposition: attachment; filename=\"smime.p7m\"\r\n\r\n";

        if (b64) {
          in = new Base64InputStream(in);
        }
      }

      // signed SigningStream logged here
      if (isLogging()) {
        in = new LoggingInputStream(in, m_logger, ".sign", m_partHeaders);
      }
    }

    // Compression after signing; its base64 choice depends only on encryption not following.
    if (compress && !m_encryptedAfterCompression) {
      log(m_logger, 2, "Compression enabled");
      log(m_logger, 1, "Beginning compression");
      in = new CmsCompressingInputStream(in, m_partHeaders, m_logger);
      boolean b64 = isEncoded && !encrypt;
      m_partHeaders = "Content-Type: application/pkcs7-mime; smime-type=compressed-data; name=\"smime.p7z\"\r\n";
      m_partHeaders += "Content-Disposition: attachment; filename=smime.p7z\r\n";
      m_partHeaders += "Content-Transfer-Encoding: "
          + (b64 ? "base64" : "binary") + "\r\n\r\n";

      if (b64) {
        in = new Base64InputStream(in);
      }

      // compressed compressingStream logged here
      if (isLogging()) {
        in = new LoggingInputStream(in, m_logger, ".compress", m_partHeaders);
      }
    }

    if (encrypt) {
      log(m_logger, 1, "Beginning encryption");
      in = new CmsEncryptingInputStream(in, m_partHeaders, m_certs, m_certs.size(),
          m_encryptingAlgo, m_keyLen, m_cipher, m_signingAlgo, m_signingAlgoParam,
          m_keyAgreeParam, m_dkim, m_logger);

      // Encryption is the outermost stage, so these are the headers getHeaders returns whenever
      // encrypt is true.
      m_partHeaders = "MIME-Version: 1.0\r\n";
      m_partHeaders += "Content-Type: application/pkcs7-mime; smime-type=enveloped-data; name=\"smime.p7m\"\r\n";

      if (canBeEncoded) {
        m_partHeaders += "Content-Transfer-Encoding: base64\r\n";
      }

      m_partHeaders += "Content-Disposition: attachment; filename=\"smime.p7m\"\r\n\r\n";

      // These are the OID strings setCipher pairs with AESGCM, AESGCM192 and AESGCM256; they
      // switch the part to authEnveloped-data.
      if (StringUtil.equals(m_encryptingAlgo, "2.16.840.1.101.3.4.1.6")
          || StringUtil.equals(m_encryptingAlgo, "2.16.840.1.101.3.4.1.26")
          || StringUtil.equals(m_encryptingAlgo, "2.16.840.1.101.3.4.1.46")) {
        // adjust the content-type if using AES GCM
        m_partHeaders = m_partHeaders.replace("smime-type=enveloped-data",
            "smime-type=authEnveloped-data");
      }

      // Encoding follows the caller's isEncoded directly, since nothing wraps this stage.
      if (canBeEncoded) {
        in = new Base64InputStream(in);
      }

      // encrypted CmsEncryptingStream logged here
      if (isLogging()) {
        in = new LoggingInputStream(in, m_logger, ".encrypt", m_partHeaders);
      }
    }

    return in;
  }

  // maps a hash algorithm name or OID to its digest type id
  private static int hashIdOf(String shaDesc) {
    int AlgType;

    // Names are compared in lower case and OIDs exactly. SHA-2 names are matched only in their
    // hyphenated form, such as sha-256.
    if (shaDesc.toLowerCase().equals("sha1")
        || shaDesc.toLowerCase().equals("sha-1")
        || shaDesc.equals("1.3.14.3.2.26")) {
      AlgType = 1;
    } else if (shaDesc.toLowerCase().equals("md5")
        || shaDesc.equals("1.2.840.113549.2.5")) {
      AlgType = 2;
    } else if (shaDesc.toLowerCase().equals("sha-256")
        || shaDesc.equals("2.16.840.1.101.3.4.2.1")) {
      AlgType = 4;
    } else if (shaDesc.toLowerCase().equals("sha-384")
        || shaDesc.equals("2.16.840.1.101.3.4.2.2")) {
      AlgType = 5;
    } else if (shaDesc.toLowerCase().equals("sha-512")
        || shaDesc.equals("2.16.840.1.101.3.4.2.3")) {
      AlgType = 6;
    } else if (shaDesc.toLowerCase().equals("sha-224")
        || shaDesc.equals("2.16.840.1.101.3.4.2.4")) {
      AlgType = 3;
    } else {
      // Any other text throws, including the empty default of m_integrityAlgo, so signing with
      // hashType 0 needs setHashName first.
      throw new ProtocolException(10194, "Unrecognized hash algorithm.");
    }

    return AlgType;
  }

  private static String hashNameOf(int digestType) {
    String shaDesc = "";

    // Reverses hashIdOf for the ids it produces; any other id gives an empty string.
    if (digestType == 1)
      shaDesc = "sha1";
    else if (digestType == 2)
      shaDesc = "md5";
    else if (digestType == 4)
      shaDesc = "sha-256";
    else if (digestType == 5)
      shaDesc = "sha-384";
    else if (digestType == 6)
      shaDesc = "sha-512";
    else if (digestType == 3)
      shaDesc = "sha-224";

    return shaDesc;
  }

  // derives the multipart boundary from this object's hash code
  private String newBoundary() {
    // The boundary depends only on this object's hash code, so repeated calls on one instance give
    // the same boundary.
    byte[] key = StringUtil.intToBytes(this.hashCode());
    // A SHA-1 of the key, base64 encoded: the characters are all valid in a MIME boundary.
    return "boundary" + StringUtil.encodeBytes(StringUtil.hashBytes(7, key));
  }

  private static void log(LogSink l, int level, String message) {
    // A message is emitted only when the logger level is at least the message level, so level 1
    // stage messages appear at a lower logger level than level 2 details.
    if (l != null && l.getLevel() >= level && l.isEnabled()) {
      l.log(level, message, "INFO");
    }
  }
}
