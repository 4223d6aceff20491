/*
 * Loads a certificate store from bytes into a list of certificate entries plus at most one key
 * pair, then answers lookups by thumbprint, by issuer and serial, or by subject against that list.
 * load() must run first: it records the password and type, and loadEntries() hands the bytes to a
 * CertificateContainer, copies each certificate into a CertEntry and keeps the container's current
 * key and attributes. searchEntries() picks an entry, rebuilds the key pair from the container for
 * that subject, and keeps the chosen payload in certBytes, which getCertificate() later parses.
 * The chain methods walk issuer links among the loaded entries and check each signature.
 */
package SelveVik;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An in-memory certificate store that holds the decoded entries and at most one key pair, loaded
 * through CertificateContainer.
 */
public class CertificateStore extends CryptoConfigBase implements CertificateStore3
{
  /**
   * Key pair built from the container's current key. It is replaced on each successful subject
   * lookup and read by the key getters and size().
   */
  protected AsymmetricKeyHolder keyPair = null;
  /**
   * Passed to CertUtil.convertToKey whenever the key pair is rebuilt.
   */
  protected String alias = "";
  /**
   * CertEntry objects in store order. Lookups scan this list, so its order decides which match
   * wins where a scan keeps the first or the last hit.
   */
  protected Vector entries = new Vector();
  /**
   * Subject name of the entry chosen by the last certificate lookup. The container is pointed at
   * it, and it is returned as the details' format.
   */
  protected String currentAlias = "";
  protected int storeType = 0;
  protected byte[] data = EMPTY_BYTES;
  /**
   * Password handed to the container when the store bytes are parsed, so it must be set before
   * loadEntries runs, as load() does.
   */
  protected String password = "";
  /**
   * Filled only when the container holds a key without key data. When it is non-empty,
   * searchEntries reports this key instead of any matched certificate.
   */
  protected byte[] publicKeyBytes = EMPTY_BYTES;
  /**
   * Payload of the last successful searchEntries call. getCertificate() parses it, so it stays
   * empty until a lookup succeeds.
   */
  protected byte[] certBytes = EMPTY_BYTES;
  /**
   * Attributes of the container's current key. They supply the JWK-NotBefore and JWK-NotAfter
   * values and are what getAliases() returns.
   */
  protected Hashtable attributes = new Hashtable();
  /**
   * Kept after loading so a later lookup can select another subject and rebuild the key pair from
   * it. It stays null until loadEntries gets non-empty data.
   */
  private CertificateContainer storeLoader = null;

  protected CertificateStore()
  {
    super(new Object());
  }

  @Override
  public void load(int storeType, byte[] data, String password)
  {
    // Stored before loading because loadEntries hands this password to the container.
    this.password = password;
    this.storeType = storeType;
    this.data = StringUtil.copyOf(data);

    loadEntries(storeType, data);
  }

  public void clear()
  {

  }

  //* Loads the certificate entries from store.
  private void loadEntries(int storeType, byte[] data)
  {
    // Types 20 and 23 fail at once with code 702. The listed text types are first Base64-decoded
    // when their text looks like Base64, then passed through CertUtil.ensureEncoded.
    if (storeType == 20 || storeType == 23)
      throw new ProviderException(702, "PKCS#11 store type is not supported in Java");
    else if (storeType == 6 || storeType == 8 || storeType == 13 ||
      storeType == 14 || storeType == 16 ||
      storeType == 18 || storeType == 21)
    {
      data = CertUtil.ensureEncoded(decodeText(data));
    }

    // Null or empty input leaves the store empty with no error, so later lookups throw code 272
    // unless a public key was kept.
    if (data == null || data.length == 0)
      return;

    String storeText = "";

    try
    {
      // A new container is made for each load. A second load() replaces the container but keeps
      // adding to the same entries list.
      storeLoader = new CertificateContainer();
      storeLoader.loadBytes(data, CertUtil.isKnownAlgorithmId(storeType), password);

      // A missing current key is treated as unreadable data. The container's encoding text is
      // saved so the catch below can look for known messages in it.
      if (storeLoader.currentKey() == null)
      {
        storeText = storeLoader.getEncoding();
        throw new ProviderException("Invalid certificate data");
      }
      else
      {
        // Each item's key packet becomes one CertEntry, with its subject name taken from that
        // certificate.
        Vector items = storeLoader.getCertificates();

        for (int i = 0; i < items.size(); i++)
        {
          EncodedKey item = (EncodedKey)items.get(i);
          CertEntry entry = new CertEntry();

          entry.certificate = item.keyPacket;
          entry.subject = getSubjectName(item.keyPacket);
          entries.add(entry);
        }

        if (storeLoader.currentKey() != null)
        {
          // The container's current key becomes the key pair, and its attributes replace the
          // store's.
          keyPair = CertUtil.convertToKey(storeLoader.currentKey(), this.alias);
          attributes = storeLoader.currentKey().attributes;

          // When the current key holds no key data but the container reports a key, the public key
          // is kept as raw bytes. They come from its PEM form, or else from the exported text with
          // the PUBLIC KEY armor lines removed and the rest Base64-decoded.
          if (!storeLoader.currentKey().hasKeyData() && (storeLoader.hasKey()))
          {
            publicKeyBytes = storeLoader.currentKey().getPublicKeyPem();

              if (publicKeyBytes.length == 0)
                publicKeyBytes = StringUtil.decodeBase64(CertUtil.exportPkcs8(storeLoader.currentKey()).replace
                    ("-----BEGIN PUBLIC KEY-----\r\n", "").replace("-----END PUBLIC KEY-----\r\n", ""));
          }
        }
      }
    }
    catch (ProviderException ex)
    {
      // Errors are mapped as follows: wrong-password text in the saved encoding becomes code 280,
      // and the FIPS PPK text and any 9999 error keep code 9999. Everything else is wrapped as
      // code 271 with the described cause. storeText is non-empty only after the no-key path, so
      // errors thrown by loadBytes itself go straight to the code checks.
      if (storeText.contains("Error decoding key: The specified password is not correct."))
        throw new ProviderException(280, "Error decoding key: The specified password is not correct.");
      else if (storeText.contains("Cannot open certificate store: PPK version 3 is not supported in FIPS compliance mode."))
        throw new ProviderException(9999, "Cannot open certificate store: PPK version 3 is not supported in FIPS compliance mode.");
      else if (ex.getErrorCode() == 9999)
        throw ex;
      else
      {
        storeText = "The certificate store could not be opened: " + ProviderException.describe(ex);

        throw new ProviderException(271, storeText);
      }
    }

    // A key-only store with a private key gets one generated self-signed certificate marked
    // verified, so subject lookups and the chain methods have an entry to return.
    if (entries.size() == 0 && this.keyPair != null && keyPair.getPrivateKey() != null)
    {
      CertEntry entry = new CertEntry();

      entry.certificate = buildSelfSigned(keyPair);
      getEncodedCopy(entry.certificate);
      entry.subject = getSubjectName(entry.certificate);
      entry.verified = true;
      entries.add(entry);
    }
  }

  // Base64 text is decoded to its bytes; any other data (PEM text, a file name) is kept.
  private static byte[] decodeText(byte[] data)
  {
    if (data == null)
      return null;
    // Whitespace is removed first, so line-wrapped Base64 still qualifies. The text must be
    // non-empty, a multiple of four characters long, and use only the Base64 alphabet with at most
    // two trailing '=' signs; a 6-character text fails the length check and is returned unchanged.
    String text = StringUtil.toText(data).replaceAll("\\s", "");
    if (text.length() > 0 && text.length() % 4 == 0 && text.matches("[A-Za-z0-9+/]+={0,2}"))
    {
      try
      {
        return StringUtil.decodeBase64(text);
      }
      catch (Exception e)
      {
        // A decoding failure falls back to the original bytes rather than throwing.
        return data;
      }
    }
    return data;
  }

  /**
   * Builds a certificate for the key pair whose subject is CN=pem_key_ followed by eight hex
   * digits from four random bytes. It is signed with SHA1 when CipherEngine allows it and with
   * SHA256 otherwise, and a ProtocolException is rethrown as a ProviderException.
   */
  private static CertificateHolder buildSelfSigned(AsymmetricKeyHolder kh)
  {
    CertificateHolder res = new CertificateHolder();
    KeyMaterial ai = new KeyMaterial();

    CertUtil.fillKeyFields(ai, kh);

    try
    {
      res.answer = CertUtil.createCertificate(ai, "CN=pem_key_" + StringUtil.toHex(RandomBytes.generate(4)), 1, 0,
        365, null, null, CipherEngine.allowsSha1Signature() ? "SHA1" : "SHA256");
    }
    catch (ProtocolException ex)
    {
      throw new ProviderException(ex);
    }

    return res;
  }

  @Override
  public Hashtable getAliases()
  {
    // Returns the key attribute table, not a table of alias names.
    return this.attributes;
  }

  @Override
  public CertificateDetails findByThumbprint(String alias)
  {
    // The digest string is the fifth argument, so matching goes by thumbprint only.
    return searchEntries("", "", "", null, alias);
  }

  @Override
  public CertificateDetails findByIssuerSerial(String issuer, String serial)
  {
    // The issuer and serial branch is taken only when both strings are non-empty.
    return searchEntries(issuer, serial, "", null, null);
  }

  @Override
  public CertificateDetails findBySubject(String alias, byte[] data)
  {
    return searchEntries("", "", alias, data, null);
  }

  /**
   * Scans the entries once in one of three matching modes, chosen by which arguments are set. It
   * then fills a CertificateDetails either from the store's public key bytes or from the chosen
   * entry.
   */
  protected CertificateDetails searchEntries(String issuer, String serial, String alias, byte[] data, String hash)
  {
    CertEntry certEntry = null;

    // Thumbprints are compared in lower case.
    if (hash != null)
      hash = hash.toLowerCase();

    for (int i = 0; i < entries.size(); i++)
    {
      CertEntry c = (CertEntry)entries.get(i);

      if (hash != null && hash.length() > 0)
      {
        String val = "";

        // The hex length picks the digest: 32 characters means MD5, 40 means SHA-1 and 64 means
        // SHA-256. Any other non-empty length throws code 272 at the first entry, while an empty
        // hash falls through to the other modes.
        if (hash.length() == 32)
          val = c.getMd5();
        else if (hash.length() == 40)
          val = c.getSha1();
        else if (hash.length() == 64)
          val = c.getSha256();
        else
          throw new ProviderException(272, "Unsupported thumbprint hash algorithm.");

        if (val.equals(hash))
        {
          certEntry = c;
          break;
        }
      }
      else if (issuer.length() > 0 && serial.length() > 0)
      {
        String issuer_dn = getIssuerName(c.certificate);
        String serial_no = getSerialNumber(c.certificate);

        // The issuer must match exactly, while the serial is compared ignoring case. There is no
        // break, so the last matching entry wins.
        if (issuer_dn.equals(issuer) && serial_no.toUpperCase().equals(serial.toUpperCase()))
        {
          certEntry = c;
        }
      }
      else
      {
        String subject_dn = getSubjectName(c.certificate);

        // Each entry is checked in turn, and the scan stops on it when the alias is '*', when the
        // entry is verified (such as the generated self-signed one), or when its subject equals
        // the alias ignoring case, raw or normalized.
        if (alias.equals("*"))
        {
          certEntry = c;

          break;
        }
        else if (c.verified)
        {
          certEntry = c;

          break;
        }
        else if (EncodingUtils.equalsIgnoreCase(subject_dn, alias) || EncodingUtils.equalsIgnoreCase(CertUtil.normalizeDn(subject_dn), CertUtil.normalizeDn(alias)))
        {
          certEntry = c;

          break;
        }
        else
        {
          // Otherwise the first entry whose subject contains the alias, in either form and
          // ignoring case, is kept as a fallback while the scan goes on.
          if (certEntry == null)
          {
            if (subject_dn.toLowerCase().indexOf(alias.toLowerCase()) > -1 ||
              CertUtil.normalizeDn(subject_dn).toLowerCase().indexOf(CertUtil.normalizeDn(alias.toLowerCase())) > -1)
            {
              certEntry = c;
            }
          }

          // An entry whose encoding equals the decoded PEM payload of data replaces any earlier
          // pick. A later such entry, or a later exact match, can still override it.
          if (StringUtil.equalsBytes(CertUtil.decodePemPayload(data), getEncodedCopy(c.certificate)))
            certEntry = c;
        }
      }

    }

    CertificateDetails request = new CertificateDetails();

    //* If a public key is specified, return it in the request.
    if (publicKeyBytes != null && publicKeyBytes.length > 0)
    {
      request.setPayload(publicKeyBytes);

      // getKeySize values 1 to 4 map to the RSA, DSA, ECC and EdDSA labels; any other value leaves
      // the label unset.
      if (keyPair.getKeySize() == 1)
        request.setLabel("RSA");
      else if (keyPair.getKeySize() == 2)
        request.setLabel("DSA");
      else if (keyPair.getKeySize() == 3)
        request.setLabel("ECC");
      else if (keyPair.getKeySize() == 4)
        request.setLabel("EdDSA");

      byte[] pem_bytes = CertUtil.ensureEncoded(publicKeyBytes);

      // MD5, SHA-1 and SHA-256 digests of the encoded key fill the charset, collation and owner
      // fields, the same slots the certificate branch uses for its thumbprints.
      request.setCharset(CertUtil.computeDigestString("MD5", pem_bytes));
      request.setCollation(CertUtil.computeDigestString("SHA1", pem_bytes));
      request.setOwner(CertUtil.computeDigestString("SHA256", pem_bytes));

      if (this.keyPair != null)
        request.setFlags(keyPair.getKeyType());

      // Validity dates come from the key's JWK attributes when they are present, in the slots the
      // certificate branch uses for notBefore and notAfter.
      if (HashtableUtil.containsKey(attributes, "JWK-NotBefore"))
        request.setSchemaName((String)HashtableUtil.get(attributes, "JWK-NotBefore"));

      if (HashtableUtil.containsKey(attributes, "JWK-NotAfter"))
        request.setTableName((String)HashtableUtil.get(attributes, "JWK-NotAfter"));
    }
    else if (certEntry != null)
    {
      // Choosing an entry also moves the container to that subject and rebuilds the key pair and
      // attributes from it, so the key getters follow the last lookup.
      currentAlias = getSubjectName(certEntry.certificate);

      if (storeLoader != null)
      {
        storeLoader.selectSubject(currentAlias);
        keyPair = CertUtil.convertToKey(storeLoader.currentKey(), this.alias);
        attributes = storeLoader.currentKey().attributes;
      }

      byte[] certData = getEncodedCopy(certEntry.certificate);

      request.setPayload(certData);
      request.setSchemaName(getNotBefore(certEntry.certificate));
      request.setTableName(getNotAfter(certEntry.certificate));
      request.setItems(getKeyUsages(certEntry.certificate));
      request.setCatalogName(getIssuerName(certEntry.certificate));
      request.setDisplayName(getIssuerNameRfc2253(certEntry.certificate));
      request.setAlias(certEntry.subject);
      request.setLabel(getSignatureAlgorithmName(certEntry.certificate));
      request.setFlags(getSignatureAlgorithmId(certEntry.certificate));
      request.setComment(getSerialNumber(certEntry.certificate));
      request.setDefaultValue(getKeyIdentifier(certEntry.certificate));
      request.setFormat(currentAlias);
      request.setTypeName(getSubjectNameRfc2253(certEntry.certificate));
      request.setCharset(CertUtil.computeDigestString("MD5", certData));
      request.setCollation(CertUtil.computeDigestString("SHA1", certData));
      request.setOwner(CertUtil.computeDigestString("SHA256", certData));
      request.setSourceName(getVersion(certEntry.certificate));
      request.setQualifier(certEntry.status);
      request.setNullable(certEntry.verified);
    }
    else
      //* Certificate with the specific alias is not found in the store.
      throw new ProviderException(272, "Cannot find specified certificate.");

    // Kept for getCertificate(). In the public key branch this holds the key bytes rather than a
    // certificate.
    certBytes =  request.getPayload();

    return request;
  }

  protected byte[] getEncodedCopy(CertificateHolder certificate)
  {
    return StringUtil.copyOf(certificate.getEncoded());
  }

  protected String getNotBefore(CertificateHolder certificate)
  {
    // Converts the stored time tag and value to local time, formatted as day-month-year with
    // 24-hour time.
    return CertUtil.loadCertificateFromString(certificate.answer.header.numberReader.notBefore.expectedTag, certificate.answer.header.numberReader.notBefore.value).toLocal().format("dd-MMM-yyyy HH:mm:ss");
  }

  protected String getNotAfter(CertificateHolder certificate)
  {
    return CertUtil.loadCertificateFromString(certificate.answer.header.numberReader.notAfter.expectedTag, certificate.answer.header.numberReader.notAfter.value).toLocal().format("dd-MMM-yyyy HH:mm:ss");
  }

  protected Vector getKeyUsages(CertificateHolder certificate)
  {
    // The extension block is decoded only when it is present; otherwise an empty Vector is
    // returned.
    if (certificate.answer.header.flagReader163.present)
    {
      ExtensionList list = new ExtensionList();
      list.decode(certificate.answer.header.flagReader163.content);

      return CertUtil.toEntryList(list);
    }

    return new Vector();
  }

  protected String getIssuerName(CertificateHolder certificate)
  {
    return CertUtil.nameToString(certificate.answer.header.stringReader.getEncoded());
  }

  protected String getIssuerNameRfc2253(CertificateHolder certificate)
  {
    return CertUtil.nameToRfcString(certificate.answer.header.stringReader.getEncoded(), true);
  }

  protected static String getSignatureAlgorithmOid(CertificateHolder certificate)
  {
    return certificate.answer.header.extraReader.algorithmIdentifier.algorithm.oid;
  }

  protected String getSignatureAlgorithmName(CertificateHolder certificate)
  {
    return CertUtil.getKeyAlgorithm(certificate.answer.header.extraReader);
  }

  protected int getSignatureAlgorithmId(CertificateHolder certificate)
  {
    return CertUtil.keyAlgorithmType(certificate.answer.header.extraReader.algorithmIdentifier.algorithm.oid);
  }

  protected String getSerialNumber(CertificateHolder certificate)
  {
    // The content bytes are read as an unsigned value in upper-case hex, then left-padded with
    // zeros to two digits per byte. For example, bytes 00 0A give 000A rather than A.
    byte[] octets = certificate.answer.header.nameReader.content;
    String res = new BigInteger(1, octets).toString(16).toUpperCase();

    for (int i = res.length(); i < octets.length * 2; i++)
      res = "0" + res;

    return res;
  }

  protected String getKeyIdentifier(CertificateHolder certificate)
  {
    return certificate.answer.body.algorithm.oid;
  }

  protected static String getSubjectName(CertificateHolder certificate)
  {
    return CertUtil.nameToString(certificate.answer.header.dateReader.getEncoded());
  }

  protected static String getSubjectNameRfc2253(CertificateHolder certificate)
  {
    return CertUtil.nameToRfcString(certificate.answer.header.dateReader.getEncoded(), true);
  }

  protected String getVersion(CertificateHolder certificate)
  {
    String result = "";

    // Version numbers are zero-based: 0, 1 and 2 become V1, V2 and V3, and any other value gives
    // an empty string.
    switch (((CiAdapter)certificate.answer.header.blockReader.delegate).decodedValue)
    {
      case 0:
        result = "V1";
        break;
      case 1:
        result = "V2";
        break;
      case 2:
        result = "V3";
        break;
      default:
        break;
    }

    return result;
  }

  @Override
  public PrivateKey getPrivateKey(String alias)
  {
    // A loaded key pair wins over any certificate, so the alias is then ignored.
    if (keyPair != null)
      return keyPair.getPrivateKey();

    return null;
  }

  @Override
  public PublicKey getPublicKey(String alias, byte[] data)
  {
    if (keyPair != null)
      return keyPair.getPublicKey();

    CertEntry certEntry = null;

    for (int i = 0; i < entries.size(); i++)
    {
      CertEntry c = (CertEntry)entries.get(i);

      // Matching keeps the last entry when the alias is '*' or equals the subject exactly. A
      // substring match only fills an empty pick, and an entry whose encoding equals the decoded
      // payload of data overrides both.
      if (alias.equals("*"))
        certEntry = c;
      else if (getSubjectName(c.certificate).equals(alias))
        certEntry = c;
      else if (certEntry == null)
      {
        if (getSubjectName(c.certificate).indexOf(alias) > -1)
          certEntry = c;
      }

      if (StringUtil.equalsBytes(CertUtil.decodePemPayload(data), getEncodedCopy(c.certificate)))
        certEntry = c;
    }

    // If nothing matched, certEntry is null here and null is returned.
    return certEntry == null ? null : toPublicKey(certEntry.certificate);
  }

  protected PublicKey toPublicKey(CertificateHolder certificate)
  {
    if (certificate == null)
      return null;

    return CertUtil.toPublicKey(certificate.answer.header.extraReader);
  }

  @Override
  public String getPublicKeyPem(String alias, byte[] data)
  {
    CertEntry certEntry = null;

    for (int i = 0; i < entries.size(); i++)
    {
      CertEntry c = (CertEntry)entries.get(i);

      // Uses the same matching rules as getPublicKey.
      if (alias.equals("*"))
        certEntry = c;
      else if (getSubjectName(c.certificate).equals(alias))
        certEntry = c;
      else if (certEntry == null)
      {
        if (getSubjectName(c.certificate).indexOf(alias) > -1)
          certEntry = c;
      }

      if (StringUtil.equalsBytes(CertUtil.decodePemPayload(data), getEncodedCopy(c.certificate)))
        certEntry = c;
    }

    byte[] keyBytes = EMPTY_BYTES;
    PublicKey key = null;
    String alg_name = "";

    // With no matched certificate, the store's key pair is used. If that is missing too, key stays
    // null and the PEM is built from empty bytes.
    if (certEntry == null || certEntry.certificate == null)
    {
      if (this.keyPair != null)
      {
        key = this.keyPair.getPublicKey();

        if (keyPair.getKeySize() == 1)
          alg_name = "RSA";
        else if (keyPair.getKeySize() == 2)
          alg_name = "DSA";
        else if (keyPair.getKeySize() == 3)
          alg_name = "ECC";
        else if (keyPair.getKeySize() == 4)
          alg_name = "EdDSA";
      }
    }
    else
    {
      key = toPublicKey(certEntry.certificate);
      alg_name = getSignatureAlgorithmName(certEntry.certificate);
    }

    if (key != null)
      keyBytes = key.getEncoded();

    return StringUtil.pemToString(StringUtil.toPem(keyBytes, "PUBLIC KEY"));
  }

  public String getPrivateKeyPem(String alias)
  {
    String result = null;

    try
    {
      // No key pair yields null. The PEM is built from empty bytes when the pair has no private
      // key, and any exception also gives null.
      if (keyPair == null)
        return null;

      PrivateKey key = keyPair.getPrivateKey();
      byte[] keyBytes = EMPTY_BYTES;

      if (key != null)
        keyBytes = key.getEncoded();

      result = StringUtil.pemToString(StringUtil.toPem(keyBytes, "PRIVATE KEY"));
    }
    catch (Exception ex)
    {
      result = null;
    }

    return result;
  }

  @Override
  public boolean hasPrivateKey(String alias)
  {
    boolean result = false;

    // Exceptions from the key holder count as having no private key.
    try
    {
      if (this.keyPair == null)
        return false;

      result = keyPair.getPrivateKey() != null;
    }
    catch (Exception ex)
    {
      result = false;
    }

    return result;
  }

  @Override
  public String getKeyAlias(String alias)
  {
    return "";
  }

  @Override
  public int size()
  {
    // With no key pair this gives -1 when certificates are loaded and 0 when the store is empty.
    // Otherwise it returns the key holder's getKeySize value, the same value searchEntries maps to
    // an algorithm label.
    if (this.keyPair == null)
    {
      if (entries.size() > 0)
        return -1;
      else
        return 0;
    }

    return keyPair.getKeySize();
  }

  @Override
  public CertificateEntry[] getCertificateEntryChain(String alias)
  {
    Vector list = new Vector();
    CertificateHolder certificate = null;

    for (int i = 0; i < entries.size(); i++)
    {
      CertEntry c = (CertEntry)entries.get(i);

      // Takes the last entry whose stored subject equals the alias; when none matches, the first
      // entry is used.
      if (c.subject.equals(alias))
        certificate = c.certificate;
    }

    if (certificate == null && entries.size() > 0)
    {
      CertEntry c = (CertEntry)entries.get(0);

      certificate = c.certificate;
    }

    if (certificate != null)
    {
      // The leaf goes first, then its issuers in the order appendChain finds them.
      list.add(new CertificateEntry(StringUtil.toPem(getEncodedCopy(certificate), "CERTIFICATE")));
      appendChain(certificate, list);
    }

    return (CertificateEntry[])list.toArray(new CertificateEntry[0]);
  }

  private void appendChain(CertificateHolder certificate, Vector chain)
  {
    String subject = getSubjectName(certificate);
    String issuer = getIssuerName(certificate);

    // Recursion ends at a certificate whose subject equals its issuer, or when no entry both
    // carries the issuer's subject and verifies the current signature.
    if (subject.equals(issuer))
      return;

    for (int i = 0; i < entries.size(); i++)
    {
      CertEntry c = (CertEntry)entries.get(i);
      String value = getSubjectName(c.certificate);

      if (issuer.equals(value))
      {
        CertificateEntry ce = new CertificateEntry(StringUtil.toPem(getEncodedCopy(c.certificate), "CERTIFICATE"));

        try
        {
          // Only a signature-verified issuer joins the chain, and the first one found ends the
          // search at this level. A ProtocolException just moves on to the next candidate.
          if (CertUtil.verifyCertificateSignature(certificate.answer, ce))
          {
            chain.add(ce);
            appendChain(c.certificate, chain);

            break;
          }
        }
        catch (ProtocolException ex)
        {

        }
      }
    }
  }

  @Override
  public void enumerate(CertificateProvider provider) throws Exception
  {
    for (int i = 0; i < entries.size(); i++)
    {
      CertEntry c = (CertEntry)entries.get(i);

      // Each entry is reported as PEM with its subject, issuer and upper-case hex serial; the last
      // argument is always false here.
      provider.recordCertificate(StringUtil.toPem(getEncodedCopy(c.certificate), "CERTIFICATE"),
        getSubjectName(c.certificate), getIssuerName(c.certificate), getSerialNumber(c.certificate), false);
    }
  }

  @Override
  public Certificate[] getCertificateChain(String alias)
  {
    // This local array shadows the entries field.
    CertificateEntry[] entries = getCertificateEntryChain(alias);
    Certificate[] result = new Certificate[entries.length];

    for (int i = 0; i < result.length; i++)
    {
      CertificateEntry ce = entries[i];

      result[i] = CertUtil.parseCertificate(ce.getRawCertificate());
    }

    return result;
  }

  @Override
  public X509Certificate getCertificate()
  {
    X509Certificate result = null;

    // Returns null until a lookup has set certBytes.
    if (certBytes != null && certBytes.length > 0)
      result = CertUtil.parseCertificate(certBytes);

    return result;
  }

  @Override
  public void setCertificate(X509Certificate cert)
  {
    // Setting a certificate always throws code 702.
    throw new ProviderException(702, "Functionality not available");
  }
}
