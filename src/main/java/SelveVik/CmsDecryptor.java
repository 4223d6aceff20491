/*
 * Decrypts a CMS enveloped-data message that arrives in chunks and streams the plaintext to a
 * Sink. Input passes through PEM unwrapping or Base64 detection, then into a ContentInfoParser
 * that calls back into writeBytes with content bytes. On the first such call the parsed header is
 * used to match a RecipientInfo to one of the held certificates, unwrap the content key with RSA
 * and build a block or AES-GCM decryptor. Callers feed consumeInput repeatedly and then call
 * finish once, which flushes buffered ciphertext, strips the final block and signals the last
 * output chunk.
 */
package SelveVik;

import java.math.BigInteger;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Passes itself to its own ContentInfoParser as the ByteRangeWriter, so parsing inside
 * consumeInput is what drives writeBytes and, through it, cipher creation.
 */
class CmsDecryptor implements ByteRangeWriter {
  /**
   * Candidate certificates in search order: the constructor's certificate first, then any added by
   * addRecipient.
   */
  private Vector certs = new Vector();
  private Sink sink = null;
  private ContentInfoParser parser = null;
  private ChunkCodec cipher = null;
  /**
   * Maps attribute OIDs to short distinguished-name labels; filled once in the constructor.
   */
  protected Hashtable oidNames = new Hashtable();
  /**
   * pendingBlock and pendingLength hold the ciphertext tail kept back between decryptBlock calls;
   * pendingBlock is sized to the cipher block size in initDecryptor.
   */
  private int pendingLength = 0;
  private byte[] pendingBlock = null;
  /**
   * Bytes the parser did not consume on the last call, prepended to the next input.
   */
  private byte[] leftover = new byte[0];
  /**
   * Ciphertext collected here until it reaches 65536 bytes, then decrypted in one decryptBlock
   * call.
   */
  private int bufferedLength = 0;
  private byte[] buffer = new byte[65536];
  /**
   * While detectEncoding is set, headBuffer gathers the first 512 bytes to decide between Base64
   * and binary input; headBuffer becomes null once that head has been replayed.
   */
  private boolean detectEncoding = true;
  private ByteBuilder headBuffer = new ByteBuilder();
  private Base64Decoder base64Decoder = null;
  private PemCmsParser pemParser = new PemCmsParser();
  private String algorithmOid;
  private String recipientCert;
  private String keyEncryptionName;
  private String recipientCertAlt = "";
  /**
   * When fallbackAllowed is set, a failed PKCS#1 v1.5 key unwrap continues with a random key, and
   * fallbackUsed records that this happened.
   */
  private boolean fallbackAllowed = true;
  private boolean fallbackUsed = false;
  private boolean requireOaep = false;
  private ByteBuilder blockBuffer = new ByteBuilder();
  /**
   * Bit length of the unwrapped content key, e.g. a 24-byte key gives 192.
   */
  private int secretKeyBits = 0;
  private SmimeLogListener session;
  private LogSink logger;
  /**
   * Set when the cipher is an AEAD decryptor; gcmData then holds all ciphertext until finishGcm.
   */
  private boolean gcmMode = false;
  private ByteBuilder gcmData = null;

  CmsDecryptor(SmimeLogListener session, Sink sink, CertificateEntry cert, String recipientCert, String recipientCertAlt) {
    this.session = session;
    this.sink = sink;
    this.certs.clear();
    this.certs.add(cert);
    this.parser = new ContentInfoParser(this);
    this.recipientCert = recipientCert;
    this.recipientCertAlt = recipientCertAlt;
    this.fallbackAllowed = true;
    this.fallbackUsed = false;
    HashtableUtil.put(this.oidNames, "1.2.840.113549.1.9.1", "E");
    HashtableUtil.put(this.oidNames, "2.5.4.3", "CN");
    HashtableUtil.put(this.oidNames, "2.5.4.6", "C");
    HashtableUtil.put(this.oidNames, "2.5.4.7", "L");
    HashtableUtil.put(this.oidNames, "2.5.4.8", "S");
    HashtableUtil.put(this.oidNames, "2.5.4.9", "STREET");
    HashtableUtil.put(this.oidNames, "2.5.4.10", "O");
    HashtableUtil.put(this.oidNames, "2.5.4.11", "OU");
    HashtableUtil.put(this.oidNames, "2.5.4.12", "T");
    HashtableUtil.put(this.oidNames, "2.5.4.17", "PostalCode");
    // A missing certificate, or one without certificate data, fails with 10222 before any input is
    // read.
    if(cert == null || cert.hasCertificate() == false) throw new ProtocolException(10222, "No digital id was specified.");
    String serial = cert.getSerialNumber();
    // With neither RecipientCert nor the alternate configured, matching depends on the
    // certificate's own serial number, so an empty serial is rejected here.
    if((recipientCert == null || recipientCert.length() == 0) && (recipientCertAlt == null || recipientCertAlt.length() == 0)) {
      if(serial == null || serial.length() == 0) throw new ProtocolException(10201, "No recipient info could be matched with this certificate.  Please select another certificate or set the RecipientCert configuration.");
    }
  }

  /**
   * Appended certificates are tried after earlier ones, and the first match found by
   * findRecipientIndex wins.
   */
  public void addRecipient(CertificateEntry cert) {
    this.certs.add(cert);
  }

  public String getAlgorithmOid() {
    return this.algorithmOid;
  }

  public String getKeyEncryptionName() {
    return this.keyEncryptionName;
  }

  /**
   * Also clears fallbackUsed, so the flag only reflects decryption done after this call.
   */
  public void setFallbackAllowed(boolean z) {
    this.fallbackAllowed = z;
    this.fallbackUsed = false;
  }

  public boolean getFallbackUsed() {
    return this.fallbackUsed;
  }

  public void setRequireOaep(boolean z) {
    this.requireOaep = z;
  }

  public void setLogger(LogSink logger) {
    this.logger = logger;
  }

  public int getSecretKeyBits() {
    return this.secretKeyBits;
  }

  /**
   * Returns the number of bytes the parser consumed from leftover plus this chunk; bytes held for
   * encoding detection count as zero.
   */
  public int consumeInput(byte[] data, int offset, int length) {
    // A true result means the PEM parser took this chunk, and its own buffer slice replaces the
    // caller's data from here on.
    if(this.pemParser.feed(data, offset, length)) {
      data = this.pemParser.getBuffer();
      offset = this.pemParser.getOffset();
      length = this.pemParser.getLength();
      // Nothing usable yet, such as while PEM header lines are still being read.
      if(length == 0) return 0;
      if(this.pemParser.isInBody()) {
        log(this.logger, 1, "INFO", "Input message PEM encoded");
      }
      // A PEM body is Base64, so the printable-text test is skipped and a decoder is created once.
      if(this.base64Decoder == null && this.pemParser.isInBody() == true) {
        this.detectEncoding = false;
        this.base64Decoder = new Base64Decoder();
      }
    }
    if(this.detectEncoding) {
      if(this.headBuffer != null) {
        this.headBuffer.append(data, offset, offset + length);
        // Until 512 bytes have arrived nothing reaches the parser; e.g. a first chunk of 100 bytes
        // returns 0 and stays in headBuffer.
        if(this.headBuffer.length() < 512)
          return 0;
        data = this.headBuffer.toBytes();
        offset = 0;
        length = data.length;
        // Clearing headBuffer makes the gathered head be replayed only once; later chunks go
        // straight on.
        this.headBuffer = null;
      }
      if(SmimeInboundProcessor.isPrintableText(data, offset, length)) {
        log(this.logger, 1, "INFO", "Input message Base64 encoded");
        this.base64Decoder = new Base64Decoder();
      }
      this.detectEncoding = false;
    }
    if(this.base64Decoder != null) {
      data = this.base64Decoder.decode(data, offset, length);
      offset = 0;
      length = data.length;
    }
    // Leftover bytes go in front of the new data; e.g. 3 leftover plus 10 new bytes with 11
    // consumed leaves 2 bytes for the next call.
    byte[] ba = new byte[this.leftover.length + length];
    System.arraycopy(this.leftover, 0, ba, 0, this.leftover.length);
    System.arraycopy(data, offset, ba, this.leftover.length, length);
    int consumed = this.parser.parse(ba, 0);
    this.leftover = new byte[ba.length - consumed];
    System.arraycopy(ba, consumed, this.leftover, 0, (ba.length - consumed));
    return consumed;
  }

  /**
   * The first call builds the decryptor from the already parsed header; an AEAD cipher is
   * recognised by its ByteHolder type.
   */
  @Override
  public void writeBytes(byte[] data, int offset, int length) {
    if(this.cipher == null) {
      initDecryptor();
      this.gcmMode = this.cipher instanceof ByteHolder;
      if(this.gcmMode) this.gcmData = new ByteBuilder();
    }
    if(this.gcmMode) {
      bufferGcm(data, offset, length);
    } else {
      // Once the buffer would fill, buffered and new bytes are joined and decrypted together; e.g.
      // 60000 buffered plus 6000 new gives one 66000-byte decryptBlock call and an empty buffer.
      if((this.bufferedLength + length) >= this.buffer.length) {
        byte[] ba = new byte[this.bufferedLength + length];
        System.arraycopy(this.buffer, 0, ba, 0, this.bufferedLength);
        System.arraycopy(data, offset, ba, this.bufferedLength, length);
        decryptBlock(ba, 0, ba.length);
        this.bufferedLength = 0;
      } else {
        System.arraycopy(data, offset, this.buffer, this.bufferedLength, length);
        this.bufferedLength += length;
      }
    }
  }

  /**
   * In AEAD mode nothing is decrypted here; all ciphertext stays in memory until finishGcm.
   */
  private void bufferGcm(byte[] data, int offset, int length) {
    this.gcmData.append(data, offset, offset + length);
  }

  /**
   * Takes the nonce, tag and authenticated attributes from the parsed authenticated-enveloped
   * structure, initialises the cipher with them and decrypts all buffered ciphertext in one
   * doFinal. The whole plaintext goes to the sink in a single chunk marked final.
   */
  private void finishGcm() {
    MixedPacketCodec authData = (MixedPacketCodec)this.parser.contentSequence.delegate;
    byte[] nonce = ((PropertyCodec)authData.trailerSegment.serialField.paramsDecoder).header.content;
    // The tag length is passed in bits, e.g. a 16-byte tag gives 128.
    byte[] mac = authData.bodyWriter.content;
    ByteBuilder aad = new ByteBuilder();
    // The AAD is the DER encoding of authAttrs (RFC 5083 2.2); present when the [1] tag was read.
    if(authData.headerWriter.isPrimitive()) {
      aad.append(authData.headerWriter.getEncoded());
      // the implicit [1] tag is replaced by a SET tag
      if(aad.byteAt(0) == -95) {
        aad.internalBuffer()[0] = '1';
      }
    }
    try {
      // AesGcmFactory.GcmDecryptor is a CtrBaseCipher: init(iv, aad, tag, tagBits)
      ((CtrBaseCipher)this.cipher).init(nonce, aad.toBytes(), mac, mac.length * 8);
    } catch(Exception ex) {
      // A failure while setting nonce, AAD or tag is reported as 10284; a failure in doFinal below
      // is reported as 10220.
      throw new ProtocolException(10284, "Failed to decrypt AES-GCM encrypted data: " + ProtocolException.describe(ex));
    }
    byte[] ba = AbstractStore.EMPTY_BYTES;
    try {
      ba = this.cipher.doFinal(this.gcmData.internalBuffer(), 0, this.gcmData.length());
    } catch(Exception ex) {
      throw new ConnectionError(10220, "Unknown AES-GCM crypto error: " + ProtocolException.describe(ex));
    }
    this.sink.processDecrypt(ba, 0, ba.length, true);
  }

  /**
   * Compares the normalised form of both names, so the result depends entirely on what normalizeDn
   * treats as equal.
   */
  private static boolean issuerMatches(String name, TwoPartSequence issuerAndSerial) {
    String issuer = CryptoUtil.dnToString(issuerAndSerial.chunkedBuffer.getEncoded());
    String normalizedIssuer = CryptoUtil.normalizeDn(issuer);
    String normalizedName = CryptoUtil.normalizeDn(name);
    if(normalizedIssuer.equals(normalizedName)) return true;
    return false;
  }

  /**
   * Runs once, on the first writeBytes call, after the parser has read everything up to the
   * encrypted content. Picks the target identity, validates content type, algorithm and IV, finds
   * the matching RecipientInfo, unwraps the content key with RSA and stores the resulting
   * decryptor in cipher.
   */
  private void initDecryptor() {
    log(this.logger, 1, "DECRYPT", "Initializing decryptor");
    String matchedIssuer = "";
    byte[] matchedSerial = null, matchedKeyId = null;
    try {
      // An explicit RecipientCert takes precedence over the alternate; each is loaded through
      // CertStoreConfig with its own store type code and supplies issuer, serial and key id for
      // matching.
      if(this.recipientCert != null && this.recipientCert.length() > 0) {
        CertStoreConfig cert = new CertStoreConfig(7, this.recipientCert, "", "*");
        matchedIssuer = cert.getIssuer();
        matchedSerial = StringUtil2.hexToBytes(cert.getSerialNumber());
        matchedKeyId = cert.getSubjectKeyId();
      } else if(this.recipientCertAlt != null && this.recipientCertAlt.length() > 0) {
        CertStoreConfig cert = new CertStoreConfig(6, this.recipientCertAlt, "", "*");
        matchedIssuer = cert.getIssuer();
        matchedSerial = StringUtil2.hexToBytes(cert.getSerialNumber());
        matchedKeyId = cert.getSubjectKeyId();
      } else {
        // Each flag stays true only while every certificate so far lacks that value, so the error
        // is raised only when no certificate has either a serial number or a subject key id.
        boolean noSerials = true, noKeyIds = true;
        for(int i = 0; i < this.certs.size(); i++) {
          CertificateEntry cert = (CertificateEntry)this.certs.get(i);
          if(noSerials) noSerials = StringUtil2.isEmpty(cert.getSerialNumber());
          if(noKeyIds) noKeyIds = (cert.getSubjectKeyId() == null || cert.getSubjectKeyId().length == 0);
        }
        if(noSerials && noKeyIds) throw new ProtocolException(10201, "No recipient info could be matched with this certificate.  Please select another certificate or set the RecipientCert configuration.");
      }
      if(this.parser.contentSequence.delegate instanceof MessageCodec == false) throw new ProtocolException(10193, "Data is not encrypted data.");
      MessageCodec envelopedData = (MessageCodec)this.parser.contentSequence.delegate;
      logRecipientInfo(this.logger, envelopedData, "DECRYPT");
      // Only one inner content type is accepted.
      if(envelopedData.trailerSegment.valueField.oid.equals("1.2.840.113549.1.7.1") == false) throw new ProtocolException(10193, "Unrecognized encrypted content type.");
      this.algorithmOid = envelopedData.trailerSegment.serialField.algorithm.oid;
      // Ten content-encryption OIDs are allowed; the branches below map them to 3des, rc2, des,
      // rc4, AES in CBC mode and AES-GCM.
      if(this.algorithmOid.equals("1.2.840.113549.3.7") == false && this.algorithmOid.equals("1.2.840.113549.3.2") == false && this.algorithmOid.equals("1.2.840.113549.3.4") == false && this.algorithmOid.equals("1.3.14.3.2.7") == false && this.algorithmOid.equals("2.16.840.1.101.3.4.1.2") == false && this.algorithmOid.equals("2.16.840.1.101.3.4.1.22") == false && this.algorithmOid.equals("2.16.840.1.101.3.4.1.42") == false && this.algorithmOid.equals("2.16.840.1.101.3.4.1.6") == false && this.algorithmOid.equals("2.16.840.1.101.3.4.1.26") == false && this.algorithmOid.equals("2.16.840.1.101.3.4.1.46") == false) throw new ProtocolException(10194, "Unrecognized encryption algorithm.");
      AsnDecoder parameters = envelopedData.trailerSegment.serialField.paramsDecoder;
      byte[] iv = null;
      // The IV comes straight from the parameter octets for 3des, des and AES-CBC, from the header
      // of the GCM parameters, or from decoded RC2-CBC parameters; rc4 sets no IV.
      if(this.algorithmOid.equals("1.2.840.113549.3.7") || this.algorithmOid.equals("1.3.14.3.2.7") || this.algorithmOid.equals("2.16.840.1.101.3.4.1.2") || this.algorithmOid.equals("2.16.840.1.101.3.4.1.22") || this.algorithmOid.equals("2.16.840.1.101.3.4.1.42")) {
        iv = parameters.content;
      } else if(this.algorithmOid.equals("2.16.840.1.101.3.4.1.6") || this.algorithmOid.equals("2.16.840.1.101.3.4.1.26") || this.algorithmOid.equals("2.16.840.1.101.3.4.1.46")) {
        iv = ((PropertyCodec)parameters).header.content;
      } else if(this.algorithmOid.equals("1.2.840.113549.3.2")) {
        byte[] encoded = parameters.getEncoded();
        Rc2CbcParameters rc2 = new Rc2CbcParameters();
        rc2.decode(encoded);
        iv = rc2.cbcMode.content;
      }
      if((this.algorithmOid.equals("2.16.840.1.101.3.4.1.2") || this.algorithmOid.equals("2.16.840.1.101.3.4.1.22") || this.algorithmOid.equals("2.16.840.1.101.3.4.1.42")) && iv.length != 16) throw new ProtocolException(10192, "Length of initialization vector must be 16.");
      if((this.algorithmOid.equals("2.16.840.1.101.3.4.1.6") || this.algorithmOid.equals("2.16.840.1.101.3.4.1.26") || this.algorithmOid.equals("2.16.840.1.101.3.4.1.46")) && iv.length != 12) throw new ProtocolException(10192, "Length of initialization vector for AES-GCM must be 12.");
      // This check excludes rc4 and every AES OID, so it applies to 3des, des and rc2.
      if(this.algorithmOid.equals("1.2.840.113549.3.4") == false && this.algorithmOid.startsWith("2.16.840.1.101.3.4.1")  == false && iv.length != 8) throw new ProtocolException(10192, "Length of initialization vector must be 8.");
      if(envelopedData.bodySegment.size() == 0) throw new ProtocolException(10192, "No RecipientInfos specified.");
      FrameCodec matchedRecipient = null;
      int matchedIndex = -1, certIndex = -1;
      String recipients = "";
      // Tries each RecipientInfo in order and stops at the first full match; partial matches are
      // remembered in matchedIndex.
      for(int i = 0; i < envelopedData.bodySegment.size(); i++) {
        FrameCodec recipientInfo = (FrameCodec)envelopedData.bodySegment.get(i);
        byte[] serialBytes = recipientInfo.zeroCodec.trailerBuffer.content;
        byte[] keyId = recipientInfo.twoCodec.content;
        // Normalises the serial as an unsigned number: e.g. bytes 00 00 80 become 00 80, the
        // minimal positive two's-complement form.
        byte[] serial = new BigInteger(1, serialBytes).toByteArray();
        String serialHex = StringUtil2.toHex(serial).toUpperCase();
        String issuerName = CryptoUtil.dnToString(recipientInfo.zeroCodec.chunkedBuffer.getEncoded());
        String[] matchedName = new String[] {""};
        boolean serialMatched = false;
        boolean issuerMatched = false;
        boolean keyIdMatched = false;
        boolean listMatched = false;
        // A serial match against the configured certificate does not by itself confirm the issuer;
        // issuerMatched is computed separately, and certIndex points at the last certificate in
        // the list.
        if(matchedSerial != null && CryptoUtil.equalsUnsigned(serial, matchedSerial)) {
          serialMatched = true;
          issuerMatched = issuerMatches(matchedIssuer, ((FrameCodec)envelopedData.bodySegment.get(i)).zeroCodec);
          matchedIndex = i;
          certIndex = this.certs.size() - 1;
          if(issuerMatched) matchedName[0] = matchedIssuer;
        } else if(matchedKeyId != null && matchedKeyId.length > 0 && bytesEqual(keyId, matchedKeyId)) {
          keyIdMatched = true;
          matchedIndex = i;
          certIndex = this.certs.size() - 1;
        } else {
          // Without a configured match, the candidate list is searched by issuer with serial, or
          // by subject key id.
          certIndex = findRecipientIndex(((FrameCodec)envelopedData.bodySegment.get(i)).zeroCodec, keyId, this.certs, matchedName);
          if(certIndex >= 0) {
            listMatched = true;
            matchedIndex = i;
            matchedIssuer = ((CertStoreConfig)this.certs.get(certIndex)).getIssuer();
            matchedSerial = StringUtil2.hexToBytes(((CertStoreConfig)this.certs.get(certIndex)).getSerialNumber());
          }
        }
        // The session gets one record for every RecipientInfo examined, named by the matched
        // issuer when there is one.
        if(this.session != null) {
          String displayName = (matchedName[0].length() > 0) ? matchedName[0] : issuerName;
          this.session.logRecord(displayName, serialHex, StringUtil2.toHex(keyId).toUpperCase(), this.algorithmOid);
        }
        if(listMatched == false && serialMatched == false && keyIdMatched == false) {
          certIndex = findRecipientIndex(((FrameCodec)envelopedData.bodySegment.get(i)).zeroCodec, keyId, this.certs, matchedName);
          if(certIndex >= 0) {
            listMatched = true;
            matchedIndex = i;
            matchedIssuer = ((CertStoreConfig)this.certs.get(certIndex)).getIssuer();
            matchedSerial = StringUtil2.hexToBytes(((CertStoreConfig)this.certs.get(certIndex)).getSerialNumber());
          }
        }
        // When no name has matched yet, the issuer is compared against whatever issuer is current,
        // including one taken from an earlier list match.
        if(StringUtil2.isEmpty(matchedName[0])) {
          issuerMatched = issuerMatches(matchedIssuer, ((FrameCodec)envelopedData.bodySegment.get(i)).zeroCodec);
          if(issuerMatched) matchedName[0] = matchedIssuer;
        }
        // A serial match whose issuer differs does not end the loop; the entry is added to the
        // error text, but matchedIndex still records it.
        if((!serialMatched || !issuerMatched) && !keyIdMatched && !listMatched) {
          recipients += "\r\nRecipient SerialNumber: " + serialHex + ";  ";
          recipients += "Recipient Issuer: " + ((matchedName[0].length() > 0) ? matchedName[0] : issuerName) + "";
        } else {
          matchedRecipient = (FrameCodec)envelopedData.bodySegment.get(i);
          break;
        }
      }
      // With no full match, the last RecipientInfo that matched in any way is used.
      if(matchedRecipient == null) {
        if(matchedIndex != -1) {
          matchedRecipient = (FrameCodec)envelopedData.bodySegment.get(matchedIndex);
        }
      }
      // The full recipient list goes only to the session log; the exception carries a short
      // message.
      if(matchedRecipient == null) {
        String message = "This certificate cannot be used to decrypt this message. The message can be decrypted with one of the following certificates:" + recipients;
        if(this.session != null) {
          this.session.logMessage(10201, message);
        }
        throw new ProtocolException(10201, "This certificate cannot be used to decrypt this message. Check the error event for more detailed information.");
      }
      log(this.logger, 1, "DECRYPT", "RecipientInfo " + matchedIndex + " Matched");
      log(this.logger, 1, "DECRYPT", "Matched Issuer      : " + CryptoUtil.normalizeDn(matchedIssuer));
      log(this.logger, 1, "DECRYPT", "Matched SerialNumber: " + StringUtil2.toHex(matchedSerial));
      log(this.logger, 1, "DECRYPT", "Encryption algorithm: " + this.algorithmOid + " (" + CryptoUtil.oidToName(this.algorithmOid) + ")");
      log(this.logger, 3, "DECRYPT", "EncryptedKey        : (" + matchedRecipient.trailerCodec.content.length + " bytes) " + StringUtil2.toHex(matchedRecipient.trailerCodec.content));
      byte[] encryptedKey = matchedRecipient.trailerCodec.content;
      CertStoreConfig cert = (CertStoreConfig)this.certs.get(certIndex);
      this.keyEncryptionName = AlgorithmOids.oidToEncryptionName(matchedRecipient.bodyCodec.algorithm.oid);
      boolean oaep = false;
      // Two key-encryption OIDs are accepted: the one the error text calls RSA, and one that
      // switches to OAEP unwrapping.
      if(matchedRecipient.bodyCodec.algorithm.oid.equals("1.2.840.113549.1.1.1") == false) {
        if(matchedRecipient.bodyCodec.algorithm.oid.equals("1.2.840.113549.1.1.7"))
          oaep = true;
        else
          throw new ProtocolException(10194, "Unrecognized secret key encryption algorithm (OID: " + matchedRecipient.bodyCodec.algorithm.oid + "). Please use RSA.");
      }
      // The RSA private key as RsaKeyData (what CipherEngine.setRsaKey takes), read from the
      // entry's store (PKCS#12, JKS, PKCS#7 ...) as CertFormatUtil exports it.
      RsaKeyData privateKey = (RsaKeyData)CertFormatUtil.extractRsaKey(cert);
      // Requires either a private exponent or the CRT prime P.
      if(privateKey == null || (privateKey.privateExponent == null && privateKey.primeP == null))
        throw new ProtocolException(10201, "The decryption certificate has no RSA private key.");
      byte[] label = null;
      String hashName = null, mgfHashName = null;
      // OAEP parameters are optional; any missing hash, MGF hash or label is passed to
      // rsaDecryptWith as null.
      if(oaep) {
        ContextSpecificSequence oaepParams = (ContextSpecificSequence)matchedRecipient.bodyCodec.paramsDecoder;
        if(oaepParams != null) {
          if(oaepParams.algorithmIdentifiers != null) hashName = AlgorithmOids.oidToHashName(oaepParams.algorithmIdentifiers.algorithm.oid);
          if(oaepParams.extensions != null) mgfHashName = AlgorithmOids.oidToHashName(oaepParams.extensions.digestParams.algorithm.oid);
          if(oaepParams.content2 != null && oaepParams.content2.paramsDecoder != null && oaepParams.content2.paramsDecoder.content != null) label = oaepParams.content2.paramsDecoder.content;
        }
      } else if(this.requireOaep)
        throw new ProtocolException(10192, "S/MIME message was not encrypted with RSAES-OAEP.");
      byte[] secretKey;
      try {
        CipherEngine rsa = new CipherEngine();
        rsa.setRsaKey(privateKey);
        secretKey = rsa.rsaDecryptWith(encryptedKey, oaep, label, hashName, mgfHashName);
        this.secretKeyBits = secretKey.length * 8;
        log(this.logger, 3, "DECRYPT", "Decrypted secret key: (" + secretKey.length + " bytes)");
      } catch(Exception ex) {
        // The fallback applies only to non-OAEP unwrapping when it is allowed and the key size is
        // known; e.g. a key size of 128 gives 16 random bytes. Decryption then carries on, and
        // finish ignores the final-block failure while fallbackUsed is set.
        if(oaep == true || this.fallbackAllowed == false) throw ex;
        int len = AlgorithmOids.oidToKeySize(this.algorithmOid);
        if(len < 0) throw ex;
        // continue with a random key of the expected size
        secretKey = new byte[len / 8];
        secretKey = RandomBytes.nextBytes(secretKey.length);
        this.fallbackUsed = true;
      }
      SymmetricAlgorithm alg = null;
      boolean aead = false;
      if(this.algorithmOid.equals("1.2.840.113549.3.7")) {
        alg = new DefaultCryptoProvider().createSymmetric("3des");
      } else if(this.algorithmOid.equals("1.2.840.113549.3.2")) {
        alg = new DefaultCryptoProvider().createSymmetric("rc2");
      } else if(this.algorithmOid.equals("1.3.14.3.2.7")) {
        alg = new DefaultCryptoProvider().createSymmetric("des");
      } else if(this.algorithmOid.equals("1.2.840.113549.3.4")) {
        alg = new DefaultCryptoProvider().createSymmetric("rc4");
      } else if(this.algorithmOid.equals("2.16.840.1.101.3.4.1.2") || this.algorithmOid.equals("2.16.840.1.101.3.4.1.22") || this.algorithmOid.equals("2.16.840.1.101.3.4.1.42")) {
        alg = new DefaultCryptoProvider().createSymmetric("aes");
      } else if(this.algorithmOid.equals("2.16.840.1.101.3.4.1.6") || this.algorithmOid.equals("2.16.840.1.101.3.4.1.26") || this.algorithmOid.equals("2.16.840.1.101.3.4.1.46")) {
        aead = true;
        alg = new DefaultCryptoProvider().createSymmetric("aes-gcm");
      }
      // padding 2 (PKCS#5/7, RFC 5652 6.3) for block ciphers in CBC, 1 (none) for AES-GCM
      if(aead == false) {
        alg.setPadding(2);
        this.cipher = alg.newDecryptor(iv, secretKey);
      } else {
        alg.setPadding(1);
        // nonce, AAD and tag are set on the decryptor when the content has been read
        this.cipher = ((AeadCipherBase)alg).createCipherWithAad(secretKey, iv, null, null);
      }
      // Sized to one block, the most decryptBlock ever holds back.
      this.pendingBlock = new byte[this.cipher.getBlockSize()];
    } catch(Exception ex) {
      // Every failure, including ProtocolExceptions raised above, reaches the caller as
      // ConnectionError 10192, with the original code appended to the message when there is one.
      String message = "Unable to decrypt message: " + ProtocolException.describe(ex);
      if(ex instanceof ProtocolException) message += " (Code " + ((ProtocolException)ex).getErrorCode() + ")";
      if(ex instanceof ProtocolException) throw new ConnectionError(ex, 10192, message);
      else throw new ConnectionError(ex, 10192, message);
    }
  }

  /**
   * Returns the index of the first candidate whose serial and issuer, or else whose subject key
   * id, match; returns -1 for a null or empty list or no match. matchedName is filled only on a
   * serial-and-issuer match.
   */
  private int findRecipientIndex(TwoPartSequence issuerAndSerial, byte[] keyId, Vector candidates, String[] matchedName) {
    int index = -1;
    boolean certfound = false;
    if(candidates == null || candidates.size() == 0) return index;
    byte[] serial = new BigInteger(1, issuerAndSerial.trailerBuffer.content).toByteArray();
    for(int i = 0; i < candidates.size(); i++) {
      CertStoreConfig cert = (CertStoreConfig)candidates.get(i);
      String s1 = cert.getSerialNumber();
      // An odd-length hex serial is left-padded so hexToBytes sees whole bytes, e.g. "ABC" becomes
      // "0ABC".
      if(s1.length() % 2 == 1) s1 = "0" + s1;
      if(StringUtil2.isEmpty(s1) == false && CryptoUtil.equalsUnsigned(serial, StringUtil2.hexToBytes(s1)) && issuerMatches(cert.getIssuer(), issuerAndSerial)) {
        index = i;
        certfound = true;
        matchedName[0] = cert.getIssuer();
      }
      // The key id is tried for a certificate only when its serial and issuer did not match.
      if(certfound == false) {
        byte[] certKeyId = cert.getSubjectKeyId();
        if(certKeyId != null && certKeyId.length > 0 && bytesEqual(keyId, certKeyId)) {
          index = i;
          certfound = true;
        }
      }
      if(certfound) break ;
    }
    return index;
  }

  /**
   * Writes nothing unless the logger is at level 2 or higher and enabled; encrypted key bytes
   * appear only at level 3.
   */
  public static void logRecipientInfo(LogSink logger, MessageCodec envelopedData, String s) {
    if(logger == null) return ;
    if(logger.getLevel() >= 2) {
      if(logger.isEnabled() == false) return ;
      log(logger, 2, s, "RecipientInfo count: " + envelopedData.bodySegment.size());
      for(int i = 0; i < envelopedData.bodySegment.size(); i++) {
        FrameCodec recipientInfo = (FrameCodec)envelopedData.bodySegment.get(i);
        log(logger, 2, s, "-----BEGIN RecipientInfo " + i + "-----");
        log(logger, 2, s, "CMSVersion      : " + recipientInfo.typeCodec.decodedValue);
        // Shows the subject key id when it is non-empty, otherwise the issuer and serial number.
        if(recipientInfo.twoCodec.content.length > 0) {
          log(logger, 2, s, "SubjectKeyIdentifier   : " + StringUtil2.toHex(recipientInfo.twoCodec.content));
        } else {
          log(logger, 2, s, "Issuer          : " + CryptoUtil.dnToString(recipientInfo.zeroCodec.chunkedBuffer.getEncoded()));
          log(logger, 2, s, "SerialNumber    : " + StringUtil2.toHex(recipientInfo.zeroCodec.trailerBuffer.content));
        }
        log(logger, 2, s, "KeyEncryptionAlg: " + recipientInfo.bodyCodec.algorithm.oid + " (" + CryptoUtil.oidToName(recipientInfo.bodyCodec.algorithm.oid) + ")");
        log(logger, 3, s, "EncryptedKey    : (" + recipientInfo.trailerCodec.content.length + " bytes) " + StringUtil2.toHex(recipientInfo.trailerCodec.content));
        log(logger, 2, s, "-----END RecipientInfo " + i + "-----");
      }
      log(logger, 2, s, "ContentEncryptionAlg: " + envelopedData.trailerSegment.serialField.algorithm.oid + " (" + CryptoUtil.oidToName(envelopedData.trailerSegment.serialField.algorithm.oid) + ") ");
    }
  }

  /**
   * Must be called after the last consumeInput call. Flushes remaining PEM data and any head
   * shorter than 512 bytes, then completes decryption and sends the final chunk.
   */
  public void finish() {
    byte[] rest = this.pemParser.takeData();
    if(rest != null) consumeInput(rest, 0, rest.length);
    // Input shorter than 512 bytes never left headBuffer; nulling it first makes consumeInput skip
    // the gathering step and run detection on these bytes directly.
    if(this.detectEncoding && this.headBuffer != null && this.headBuffer.length() > 0) {
      byte[] ba = this.headBuffer.toBytes();
      this.headBuffer = null;
      consumeInput(ba, 0, ba.length);
    }
    if(this.gcmMode) {
      if(this.parser.done == false) throw new ConnectionError(447, "No more data.");
      finishGcm();
    } else {
      // Buffered ciphertext is decrypted before checking that the parser reached the end of the
      // structure.
      if(this.bufferedLength > 0) decryptBlock(this.buffer, 0, this.bufferedLength);
      if(this.parser.done == false) throw new ConnectionError(447, "No more data.");
      byte[] last = AbstractStore.EMPTY_BYTES;
      try {
        // Decrypts the held-back last block, where padding is removed; if padding fails while
        // fallbackUsed is set, the error is ignored and an empty final chunk is sent.
        last = this.cipher.finish(this.pendingBlock, 0, this.pendingLength);
      } catch(Exception ex) {
        if(this.fallbackUsed == false) throw new ConnectionError(10192, "Could not decode message.");
      }
      this.sink.processDecrypt(last, 0, last.length, true);
    }
  }

  /**
   * Decrypts all whole blocks of pendingBlock plus the new data and holds back the tail, keeping
   * at least one byte and at most one full block; e.g. with 16-byte blocks, 100 bytes keep 4 and
   * decrypt 96, and 96 bytes keep 16 and decrypt 80.
   */
  private void decryptBlock(byte[] data, int offset, int length) {
    int processed;
    this.blockBuffer.clear();
    this.blockBuffer.append(this.pendingBlock, 0, this.pendingLength);
    this.blockBuffer.append(data, offset, offset + length);
    // the last partial or full block is held back for the final call
    this.pendingLength = this.blockBuffer.length() % this.cipher.getBlockSize();
    // A total that is an exact multiple of the block size keeps one full block, so finish always
    // has a final block to remove padding from.
    this.pendingLength = this.pendingLength > 0 ? this.pendingLength : this.cipher.getBlockSize();
    processed = this.blockBuffer.length() - this.pendingLength;
    // Copies the tail before update runs, since the held-back bytes must not be decrypted here.
    System.arraycopy(this.blockBuffer.toBytes(), processed, this.pendingBlock, 0, this.pendingLength);
    if(processed > 0) {
      byte[] ba = new byte[processed];
      int outlen = 0;
      try {
        outlen = this.cipher.update(this.blockBuffer.toBytes(), 0, processed, ba, 0);
      } catch(Exception ex) {
        throw new ConnectionError(10220, "Unknown crypto error: " + ProtocolException.describe(ex));
      }
      this.sink.processDecrypt(ba, 0, outlen, false);
    }
  }

  /**
   * Two nulls count as equal; one null, or a length difference, as unequal.
   */
  public static boolean bytesEqual(byte[] ba1, byte[] ba2) {
    if(ba1 == null && ba2 == null) return true;
    if(ba1 == null || ba2 == null) return false;
    if(ba1.length != ba2.length) return false;
    for(int i = 0; i < ba1.length; i++) {
      if(ba1[i] != ba2[i]) return false;
    }
    return true;
  }

  /**
   * The message is passed before the category, and nothing is logged unless the level is reached
   * and the logger is enabled.
   */
  private static void log(LogSink logger, int level, String s1, String s2) {
    if(logger != null && logger.getLevel() >= level && logger.isEnabled()) {
      logger.log(level, s2, s1);
    }
  }
}
