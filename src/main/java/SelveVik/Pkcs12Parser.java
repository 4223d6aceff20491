/*
 * Reads a password-protected certificate store: load parses the outer structure, decrypts
 * encrypted content entries, and hands each one to parseBags, which fills parallel vectors of
 * certificates and keys with two attribute values per bag. Keys are decrypted, rebuilt by
 * decodeKey and kept as PEM text. Afterwards the first certificate becomes certificate and a key
 * matched to a certificate becomes privateKey; ensurePrivateKey and getPrivateKey supply
 * fallbacks. The password lives in a field that decryptWithFallback swaps temporarily while
 * retrying.
 */
package SelveVik;

import java.util.Vector;

class Pkcs12Parser
{
  /**
   * certificates, certFriendlyNames and certLocalKeyIds grow together in parseBags, so one index
   * names the same certificate bag in all three; keys and its two attribute vectors follow the
   * same rule.
   */
  public Vector certificates = new Vector();
  public Vector certFriendlyNames = new Vector();
  public Vector certLocalKeyIds = new Vector();
  public Vector keys = new Vector();
  public Vector keyFriendlyNames = new Vector();
  public Vector keyLocalKeyIds = new Vector();
  public byte[] data = CryptoConfigBase.EMPTY_BYTES;
  public EncodedKey certificate = null;
  public KeyMaterial privateKey = null;
  private String password = "";
  private String keyAlgorithm = "";
  
  public void load(byte[] encoded, String password)
    throws ProtocolException
  {
    // Null or empty input returns silently and leaves every field at its default, without the
    // missing-certificate error.
    if ((encoded == null) || (encoded.length == 0)) {
      return;
    }
    // Non-binary input is decoded first, and the decoded bytes are what data keeps.
    if (!StringUtil.isBinary(encoded)) {
      encoded = StringUtil.decode(1, encoded);
    }
    // Must be set before any content is decrypted, because decryptPbe reads the field rather than
    // a parameter.
    this.password = password;
    
    SequenceFilter pfx = new SequenceFilter();
    pfx.parse(encoded);
    
    SequenceList contentList = new SequenceList();
    // When the content is not of the stream type, contentList stays empty, no bags are read, and
    // load ends in the missing-certificate error.
    if ((pfx.dataCodec.contentSequence.delegate instanceof Asn1StreamDecoder)) {
      contentList.read(new AsnParser(((Asn1StreamDecoder)pfx.dataCodec.contentSequence.delegate).content));
    }
    ContentInfo contentInfo;
    for (int index = 0; index < contentList.items.size(); index++)
    {
      contentInfo = contentList.items.get(index);
      
      if (contentInfo.content != null) {
        parseBags(contentInfo.content);
      } else if (contentInfo.encryptedData != null) {
        PacketSection encrypted = contentInfo.encryptedData;
        // Encrypted entries are decrypted with the algorithm from their own header, then parsed
        // like plain ones.
        parseBags(decryptWithFallback(encrypted.body.content.toBytes(), encrypted.body.pageData));
      }
    }
    this.data = encoded;
    this.certificate = (this.certificates.size() == 0 ? null : new EncodedKey((CertificateHolder)this.certificates.get(0)));
    if (this.certificate == null) {
      throw new ProtocolException("error");
    }
    // load the first key that matches one of the certificates
    int index;
    // Matching uses the 1.2.840.113549.1.9.21 value parseBags stores for both certificates and
    // keys, so a certificate and a key pair up when their hex strings are equal; with no match
    // privateKey stays null.
    for (index = 0; index < this.certFriendlyNames.size(); index++) {
      if (!StringUtil.isNullOrEmpty(getKeyForAlias((String)this.certFriendlyNames.get(index)))) {
        break;
      }
    }
    if (index < this.certFriendlyNames.size())
    {
      this.privateKey = new KeyMaterial();
      CryptoUtil.loadPem(this.privateKey, getKeyForAlias((String)this.certFriendlyNames.get(index)));
    }
  }
  
  public void ensurePrivateKey()
  {
    // Falls back to the first key read when load found no matching pair; does nothing if a key is
    // already set or none was read.
    if ((this.privateKey == null) && (this.keys.size() > 0))
    {
      this.privateKey = new KeyMaterial();
      CryptoUtil.loadPem(this.privateKey, (String)this.keys.get(0));
    }
  }
  
  public KeyMaterial getPrivateKey()
  {
    if (this.privateKey != null) {
      return this.privateKey;
    }
    // Without a loaded key the certificate's keyRing is used, and null is returned when no
    // certificate was loaded.
    return this.certificate != null ? this.certificate.keyRing : null;
  }
  
  private void parseBags(byte[] encoded)
  {
    SafeContentsArray bags = new SafeContentsArray();
    bags.parse(encoded);
    Pkcs12ContentDecoder bag;
    CertBag certBag;
    for (int index = 0; index < bags.size(); index++)
    {
      bag = (Pkcs12ContentDecoder)bags.get(index);
      if ((bag.bagValue.delegate instanceof CertBag))
      {
        certBag = (CertBag)bag.bagValue.delegate;
        // Certificate bags of any other type OID are skipped, as are bags that are neither
        // certificate nor key bags.
        if (certBag.certId.oid.equals("1.2.840.113549.1.9.22.1"))
        {
          CertificateHolder holder = new CertificateHolder();
          holder.parse(((ByteArrayWriter)certBag.certValue.delegate).content);
          this.certFriendlyNames.add(findAttribute(bag.bagAttributes.children, "1.2.840.113549.1.9.21"));
          this.certLocalKeyIds.add(findAttribute(bag.bagAttributes.children, "1.2.840.113549.1.9.20"));
          this.certificates.add(holder);
        }
      }
      else if ((bag.bagValue.delegate instanceof FileEntryBase))
      {
        this.keyFriendlyNames.add(findAttribute(bag.bagAttributes.children, "1.2.840.113549.1.9.21"));
        this.keyLocalKeyIds.add(findAttribute(bag.bagAttributes.children, "1.2.840.113549.1.9.20"));
        // The key bag is encoded, decrypted and rebuilt by decodeKey, then stored as PEM text
        // labelled PRIVATE KEY; a missing attribute is stored as an empty string, keeping the
        // vectors aligned.
        this.keys.add(StringUtil.toText(StringUtil.toPem(decodeKey(bag.bagValue.delegate.encode()), "PRIVATE KEY")));
      }
    }
  }
  
  private String findAttribute(Vector attributes, String oid)
  {
    for (int index = 0; index < attributes.size(); index++)
    {
      CompositeDecoder attribute = (CompositeDecoder)attributes.get(index);
      // An attribute with the right OID but another tag is passed over and the search goes on;
      // only the first value of a matching attribute is read.
      if (attribute.headDecoder.oid.equals(oid))
      {
        AsnDecoder value = attribute.tailDecoder.get(0);
        byte[] content = value.content;
        if ((oid.equals("1.2.840.113549.1.9.21")) && (value.expectedTag == 4)) {
          // Returned as hex of the content, so two content bytes give four hex digits.
          return "" + StringUtil.toHex(content, 0, content.length);
        }
        if ((oid.equals("1.2.840.113549.1.9.20")) && (value.expectedTag == 30))
        {
          // Tag 30 content is decoded as UTF-16BE, two bytes per character.
          String text = StringUtil.decodeString(content, "UTF-16BE");
          // strip trailing NUL characters
          while ((text.length() > 0) && (text.charAt(text.length() - 1) == 0)) {
            text = text.substring(0, text.length() - 1);
          }
          return text;
        }
      }
    }
    return "";
  }
  
  // An empty password may be encoded as "" or as a single NUL, so the other form is tried as well.
  private byte[] decryptWithFallback(byte[] encrypted, AsnAlgorithmIdentifier algorithmId)
  {
    // Kept so that, when the retry also fails, the caller sees the first attempt's error rather
    // than the retry's.
    Exception firstError = null;
    byte[] decrypted = null;
    try
    {
      decrypted = decryptPbe(encrypted, algorithmId);
    }
    catch (Exception e)
    {
      firstError = e;
      // Only the two empty forms are retried; a failure with any other password is rethrown at
      // once.
      if ((!this.password.equals("")) && (!this.password.equals("\000"))) {
        throw e;
      }
    }
    String savedPassword;
    byte[] retried;
    // The retry also runs when the first attempt succeeded but did not give complete ASN.1, e.g.
    // the empty password yielding garbage is retried with a single NUL character.
    if (((this.password.equals("")) || (this.password.equals("\000"))) && ((decrypted == null) || (!Asn1Parser.isComplete(decrypted))))
    {
      savedPassword = this.password;
      try
      {
        this.password = (this.password.equals("") ? "\000" : "");
        retried = decryptPbe(encrypted, algorithmId);
        // The retried output replaces the first only when it is complete ASN.1; otherwise the
        // first result, possibly null, is returned.
        if (Asn1Parser.isComplete(retried)) {
          decrypted = retried;
        }
      }
      catch (Exception e)
      {
        if (firstError == null) {
          firstError = e;
        }
        // Other error types are wrapped, so a failed retry always surfaces as a ProtocolException.
        if ((firstError instanceof ProtocolException)) {
          throw ((ProtocolException)firstError);
        }
        throw new ProtocolException(firstError);
      }
      finally
      {
        // Restores the caller's password whether or not the retry worked, so later decryptions
        // start from the original form.
        this.password = savedPassword;
      }
    }
    return decrypted;
  }
  
  private byte[] decryptPbe(byte[] encrypted, AsnAlgorithmIdentifier algorithmId)
  {
    String algorithm = algorithmId.algorithm;
    // Salt, iteration count, hash and cipher come from the nested scheme parameters; only the HMAC
    // OID checked below is accepted, and it is passed on as hmacsha256.
    if (algorithm.equals("1.2.840.113549.1.5.13"))
    {
      SequenceCodec pbes2 = (SequenceCodec)algorithmId.parameterObject;
      
      byte[] salt = pbes2.pbkdf2Params.salt;
      int iterations = pbes2.pbkdf2Params.iterationCount;
      String hash = pbes2.pbkdf2Params.prfAlgorithm.algorithm;
      String cipherOid = pbes2.encryptionScheme.algorithm;
      byte[] iv = new Asn1Parser(pbes2.encryptionScheme.parameters).readBytes();
      if (!hash.equals("1.2.840.113549.2.9")) {
        throw new ProtocolException(271, "Cannot open certificate store: The specified hash algorithm is not supported for PBES2, oid=" + hash);
      }
      hash = "hmacsha256";
      String cipher;
      // Three cipher OIDs map to the names decryptPemBodyWithKdf takes; any other OID is refused
      // with code 271.
      if (cipherOid.equals("2.16.840.1.101.3.4.1.42")) {
        cipher = "AES-256-CBC";
      } else if (cipherOid.equals("2.16.840.1.101.3.4.1.2")) {
        cipher = "AES-128-CBC";
      } else if (cipherOid.equals("1.2.840.113549.3.7")) {
        cipher = "DES-EDE3-CBC";
      } else {
        throw new ProtocolException(271, "Cannot open certificate store: The specified encryption algorithm is not supported for PBES2, oid=" + cipherOid);
      }
      return CryptoUtil.decryptPemBodyWithKdf(encrypted, this.password, cipher, salt, false, hash, iterations, iv);
    }
    // The remaining schemes are refused in FIPS mode with code 9999.
    if (CryptoConfigBase.fipsCompliantApi) {
      throw new ProtocolException(9999, "PBES1 algorithm " + algorithm + " is not supported in FIPS mode.");
    }
    int keyBits = 0;
    // Key length in bits per scheme OID, e.g. 1.2.840.113549.1.12.1.3 gives 192 bits, a 24-byte
    // key; an unknown OID leaves 0 and the cipher choice below returns empty bytes.
    if (algorithm.equals("1.2.840.113549.1.12.1.1")) {
      keyBits = 128;
    } else if (algorithm.equals("1.2.840.113549.1.12.1.2")) {
      keyBits = 40;
    } else if (algorithm.equals("1.2.840.113549.1.12.1.3")) {
      keyBits = 192;
    } else if (algorithm.equals("1.2.840.113549.1.12.1.4")) {
      keyBits = 128;
    } else if (algorithm.equals("1.2.840.113549.1.12.1.5")) {
      keyBits = 128;
    } else if (algorithm.equals("1.2.840.113549.1.12.1.6")) {
      keyBits = 40;
    }
    ByteSegment pbeParams = (ByteSegment)algorithmId.parameterObject;
    PbeKeyDeriver kdf = new PbeKeyDeriver();
    kdf.setSalt(pbeParams.data);
    kdf.setAlgorithm("SHA1");
    kdf.setPassword(this.password);
    try
    {
      // Key and IV come from the same salt, password and pbeParams.length; the IV is 8 bytes and
      // the key keyBits / 8, e.g. 128 bits give 16 bytes.
      byte[] key = kdf.deriveKey(pbeParams.length, keyBits / 8);
      byte[] iv = kdf.deriveIv(pbeParams.length, 8);
      CipherEngine cipherEngine = new CipherEngine();
      
      String cipher = "";
      if ((algorithm.equals("1.2.840.113549.1.12.1.1")) || (algorithm.equals("1.2.840.113549.1.12.1.2"))) {
        cipher = "rc4";
      } else if ((algorithm.equals("1.2.840.113549.1.12.1.3")) || (algorithm.equals("1.2.840.113549.1.12.1.4"))) {
        cipher = "tripledes";
      } else if ((algorithm.equals("1.2.840.113549.1.12.1.5")) || (algorithm.equals("1.2.840.113549.1.12.1.6"))) {
        cipher = "rc2";
      } else {
        return CryptoConfigBase.EMPTY_BYTES;
      }
      cipherEngine.initSymmetric(cipher, key, iv, true, 1, 2);
      return cipherEngine.symDecrypt(encrypted, 0, encrypted.length, true);
    }
    catch (Exception e)
    {
      // Code 9999 errors pass through unchanged; every other failure is reported as a wrong
      // password with code 271.
      if (((e instanceof ProtocolException)) && (((ProtocolException)e).getErrorCode() == 9999)) {
        throw ((ProtocolException)e);
      }
      throw new ProtocolException(e, 271, "Cannot open certificate store: The specified password is not correct.");
    }
  }
  
  public String getKeyForAlias(String alias)
  {
    // Linear search; the first match wins, and keys.get(index) lines up only because the two
    // vectors are filled together.
    for (int index = 0; index < this.keyFriendlyNames.size(); index++) {
      if (((String)this.keyFriendlyNames.get(index)).equals(alias)) {
        return (String)this.keys.get(index);
      }
    }
    return "";
  }
  
  private byte[] decodeKey(byte[] encoded)
  {
    byte[] decrypted = null;
    if (encoded != null)
    {
      MessageBlob encryptedInfo = new MessageBlob();
      encryptedInfo.readFrom(new AsnParser(encoded));
      decrypted = decryptWithFallback(encryptedInfo.payload, encryptedInfo.header);
    }
    ExtendedCodec keyInfo = new ExtendedCodec();
    try
    {
      keyInfo.parse(decrypted);
    }
    catch (Exception e)
    {
      // Any parse failure, including one caused by a bad decryption result, is reported as code
      // 500.
      throw new ProtocolException(500, "Private key could not be parsed.");
    }
    byte[] keyBytes;
    ExtendedCodec rebuilt;
    this.keyAlgorithm = keyInfo.body.algorithm.oid;
    // Rebuilt with version 0 and only the algorithm OID set, keeping none of the source's other
    // algorithm fields.
    if (this.keyAlgorithm.equals("1.2.840.113549.1.1.1"))
    {
      keyBytes = StringUtil.copyOf(keyInfo.check.content);
      rebuilt = new ExtendedCodec();
      rebuilt.header.decodedValue = 0;
      rebuilt.body.algorithm.oid = this.keyAlgorithm;
      rebuilt.check.content = keyBytes;
      return StringUtil.copyOf(rebuilt.encode());
    }
    // This and the next OID reuse the source's algorithm section as it is, with version 0.
    if (this.keyAlgorithm.equals("1.2.840.10040.4.1"))
    {
      keyBytes = StringUtil.copyOf(keyInfo.check.content);
      rebuilt = new ExtendedCodec();
      rebuilt.header.decodedValue = 0;
      rebuilt.body = keyInfo.body;
      rebuilt.check.content = keyBytes;
      return StringUtil.copyOf(rebuilt.encode());
    }
    if (this.keyAlgorithm.equals("1.2.840.10045.2.1"))
    {
      keyBytes = StringUtil.copyOf(keyInfo.check.content);
      rebuilt = new ExtendedCodec();
      rebuilt.header.decodedValue = 0;
      rebuilt.body = keyInfo.body;
      rebuilt.check.content = keyBytes;
      return StringUtil.copyOf(rebuilt.encode());
    }
    // These OIDs use version 1 and carry a public key in the trailer; the next block treats two
    // more OIDs the same way.
    if ((this.keyAlgorithm.equals("1.3.101.112")) || (this.keyAlgorithm.equals("1.3.101.113")))
    {
      keyBytes = StringUtil.copyOf(keyInfo.check.content);
      rebuilt = new ExtendedCodec();
      rebuilt.header.decodedValue = 1;
      rebuilt.body = keyInfo.body;
      rebuilt.check.content = keyBytes;
      if ((keyInfo.trailer == null) || (keyInfo.trailer.length == 0))
      {
        // derive the missing public key from the private key
        EcKeyParams keyParams = new EcKeyParams();
        keyParams.setCurve(keyInfo.body.algorithm.oid);
        keyParams.privateKey = new Asn1Parser(keyBytes).readBytes();
        keyParams.derivePublicKey();
        Asn1Parser writer = new Asn1Parser();
        writer.write(keyParams.publicKey, 129);
        keyInfo.trailer = writer.toByteArray();
      }
      rebuilt.trailer = keyInfo.trailer;
      return StringUtil.copyOf(rebuilt.encode());
    }
    if ((this.keyAlgorithm.equals("1.3.101.110")) || (this.keyAlgorithm.equals("1.3.101.111")))
    {
      keyBytes = StringUtil.copyOf(keyInfo.check.content);
      rebuilt = new ExtendedCodec();
      rebuilt.header.decodedValue = 1;
      rebuilt.body = keyInfo.body;
      rebuilt.check.content = keyBytes;
      if ((keyInfo.trailer == null) || (keyInfo.trailer.length == 0))
      {
        EcKeyParams keyParams = new EcKeyParams();
        keyParams.setCurve(keyInfo.body.algorithm.oid);
        keyParams.privateKey = new Asn1Parser(keyBytes).readBytes();
        keyParams.derivePublicKey();
        Asn1Parser writer = new Asn1Parser();
        writer.write(keyParams.publicKey, 129);
        keyInfo.trailer = writer.toByteArray();
      }
      rebuilt.trailer = keyInfo.trailer;
      return StringUtil.copyOf(rebuilt.encode());
    }
    // Any other key OID gives null.
    return null;
  }
}
