/*
 * Serves certificate and key lookups from a JDK KeyStore for store types 2 to 5, while most
 * lookups hand types 6 and above to the CertificateStore superclass. load opens the store from a
 * file path (types 2 and 4) or from raw or Base64 bytes (types 3 and 5), and findCertificate scans
 * its aliases by issuer and serial, subject DN or encoded bytes. Each found certificate is cached
 * in the certificate field, which getPublicKey and the no-keystore paths read. findBySubject also
 * records its arguments in currentAlias and certBytes, and the export methods repeat the search
 * from those fields, so it should run before exporting.
 */
package SelveVik;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class JdkKeyStoreProvider extends CertificateStore {

  /**
   * Null until load succeeds and again after clear; while it is null, findCertificate falls back
   * to the cached certificate and getAliasEnumeration, getKeyAlias and getCertificateByAlias avoid
   * the store.
   */
  private KeyStore keyStore = null;
  /**
   * Last certificate found, set or lazily parsed; getPublicKey returns its key, and
   * findCertificate returns it when no keystore is loaded and the exact-match conditions hold.
   */
  private X509Certificate certificate = null;
  protected String alias = "";
  /**
   * Password for recovering private keys in getPrivateKey, separate from the store password given
   * to load; when empty, an empty char array is passed instead.
   */
  private String keyPassword = "";
  /**
   * File path bytes or store contents as last accepted by load (already Base64-decoded for types 3
   * and 5); getCertificateEntryChain reuses it to reopen the store per certificate.
   */
  private byte[] storeData = EMPTY_BYTES;
  private Vector certificateList = new Vector();
  // The JCA provider for the key store; "" uses the platform default.
  protected String provider = "";

  /**
   * Closing drops the keystore and cached certificate before the superclass sees the change.
   */
  @Override
  public void onCloseChanged(boolean okToClose) {
    if (okToClose) {
      clear();
    }

    super.onCloseChanged(okToClose);
  }

  public String getPassword() {
    return password != null ? password : "";
  }

  public void setKeyPassword(String keyPassword) {
    this.keyPassword = keyPassword;
  }

  @Override
  public X509Certificate getCertificate() {
    // Parses certBytes only when no certificate is cached and the bytes are non-empty, then keeps
    // the result, so later calls skip parsing until setCertificate or clear resets the field.
    if ((certificate == null)
        && (certBytes != null)
        && (certBytes.length > 0)) {
      certificate = CryptoUtil.parseCertificate(certBytes);
    }

    return certificate;
  }

  @Override
  public void setCertificate(X509Certificate certificate) {
    this.certificate = certificate;
  }

  @Override
  public int size() {
    if (storeType >= 6) return super.size();

    return certificate != null ? -1 : 0;
  }

  /**
   * Uses the argument as a keystore alias for the chain, then builds one entry per X509
   * certificate: first by reopening storeData with the certificate's subject DN, and when that
   * fails with code 272, the not-found code of findCertificate, by wrapping the certificate's
   * encoded bytes; other errors propagate.
   */
  @Override
  public CertificateEntry[] getCertificateEntryChain(String pubkeyHash) {
    if (storeType >= 6) return super.getCertificateEntryChain(pubkeyHash);

    Vector certs = new Vector();
    Certificate chain[] = getCertificateChain(pubkeyHash);

    for (int i = 0; chain != null && i < chain.length; i++) {
      if (chain[i] instanceof X509Certificate) {
        try {
          certs.add(new CertStoreConfig(storeType, storeData, password, ((X509Certificate) chain[i]).getSubjectDN().getName()));
        }
        catch (ProtocolException ex) {
          if (ex.getErrorCode() == 272)
          try {
            certs.add(new CertStoreConfig(((X509Certificate) chain[i]).getEncoded()));
          }
          catch (Exception ex1) {
            throw new ProtocolException(ex1);
          }
          else
          throw ex;
        }
      }
    }

    return (CertStoreConfig[]) certs.toArray(
      new CertStoreConfig[0]);
  }

  @Override
  public void load(int storeType, byte[] storeData, String password) {
    if (storeType >= 6) {
      super.load(storeType, storeData, password);
      return;
    }

    // Clearing first means a failed load leaves no keystore or cached certificate, while
    // storeType, storeData and password keep their old values because they are assigned only after
    // success.
    clear();

    if (storeType < 2) {
      String s = "Functionality not available: cannot open certificate store type \"" + storeType + "\" in Java.";
      throw new ProtocolException(702, s);
    }

    InputStream stream = null;

    // Types 2 and 4 read storeData as a file path; types 3 and 5 hold the store itself, decoded
    // first when it reads as Base64 text.
    switch (storeType) {
      case 2:
      case 4:

        try {
          stream = new FileInputStream(StringUtil.bytesToString(storeData));
        }
        catch (Exception ex) {
          String s = "Cannot open certificate store: " + ProtocolException.describe(ex);
          throw new ProtocolException(271, s);
        }

        break;
      case 3:
      case 5:

        if (CryptoUtil.isBase64(StringUtil.toAscii(storeData))) {
          storeData = StringUtil.decodeBase64(storeData);
        }

        stream = new ByteArrayInputStream(storeData);
        break;
    }

    try {
      keyStore = CryptoUtil.openKeyStore(storeType, provider);
      
      // An empty password is passed to KeyStore.load as null, which types 4 and 5 accept but types
      // 2 and 3 refuse; that refusal is caught below and rethrown, still with code 271, with the
      // message wrapped by describe.
      char[] keyPassword = null;
      
      if ((password != null) && (password.length() > 0))
        keyPassword = password.toCharArray();
      else
      if ((storeType == 2)
          || (storeType == 3)) {
        throw new ProtocolException(
          271,
          "Cannot open PFX files using empty passwords: "
          +"this functionality is unavailable when using "
          +"JDK-provided keystores.");
      }

      keyStore.load(stream, keyPassword);
    }
    catch (Exception ex) {
      String s = "Cannot open certificate store: " + ProtocolException.describe(ex);
      throw new ProtocolException(271, s);
    }
    finally {
      // The stream is closed on success and failure alike; errors while closing are ignored.
      try {
        if (stream != null) stream.close();
      }
      catch (IOException ex) {
      }
    }

    this.storeType = storeType;
    this.storeData = storeData;
    this.password = password;
    this.provider = provider;
  }

  /**
   * Records the DN pattern in currentAlias and the normalized bytes in certBytes before
   * delegating, so the export methods can repeat this search; for types below 6 the first argument
   * is the subject DN pattern and the raw bytes are matched against encoded certificates.
   */
  @Override
  public CertificateDetails findBySubject(String hashAlgorithm, byte[] digestBytes) {
    currentAlias = hashAlgorithm;
    certBytes = StringUtil.normalizeBytes(digestBytes);

    if (storeType >= 6)
      return super.findBySubject(hashAlgorithm, digestBytes);

    return toCertificateInfo(findCertificate("", "", hashAlgorithm, digestBytes));
  }

  /**
   * Matches only on issuer DN and hexadecimal serial; the found certificate, or null, is flattened
   * into CertificateDetails.
   */
  @Override
  public CertificateDetails findByIssuerSerial(String issuerName, String serial) {
    if (storeType >= 6) return super.findByIssuerSerial(issuerName, serial);

    return toCertificateInfo(findCertificate(issuerName, serial, "", null));
  }

  /**
   * <p>Description: lookup by:<br>
   *                         1. Issuer && Serial<br>
   *                         2. Subject (DN)<br>
   *                         3. Match against the encoded certificate<br>
   *                         in the certificate store.</p>
   * @param issuerName String: Name of the certificate issuer.
   * @param serial String: Hexadecimal serial number of the certificate.
   * @param dn String: Subject Distinguished name, or "*" for any certificate.
   * @param keyhash byte[]: Value matched against the encoded certificate.
   * @return X509Certificate
   */
  public X509Certificate findCertificate(
      String issuerName,
      String serial,
      String dn,
      byte[] keyhash) {
    // With no keystore only the cached certificate can match, and only when its subject equals dn
    // exactly and issuer, serial and keyhash are all empty.
    if (keyStore == null) {
      if ((certificate != null)
          && certificate.getSubjectDN().getName().equals(dn)
          && (issuerName.length() == 0)
          && (serial.length() == 0)
          && (keyhash.length == 0)
          )
        return certificate;
      else
        return null;
    }

    // Returns null when there is no usable criterion: an issuer without a serial, or a serial
    // without an issuer, counts as none, so a full issuer-serial pair, a DN or a non-empty keyhash
    // is needed.
    if (
        (((issuerName == null) || (issuerName.length() == 0))
        || ((serial == null) || (serial.length() == 0)))
        && ((dn == null) || (dn.length() == 0))
        && ((keyhash == null) || (keyhash.length == 0))) return null;

    // Both sides of the DN comparison are normalized and lowercased, so the substring test below
    // ignores case.
    if (dn != null) dn = CryptoUtil.normalizeDn(dn).toLowerCase();

    X509Certificate target = null;
    String alias;

    try {
      Enumeration aliases = keyStore.aliases();

      while (aliases.hasMoreElements()) {
        alias = (String) aliases.nextElement();

        // Entries that are neither key nor certificate entries have no certificate to test.
        if ( (!keyStore.isKeyEntry(alias))
            && (!keyStore.isCertificateEntry(alias))) continue;

        Certificate certificate = keyStore.getCertificate(alias);

        if ((certificate != null) && (certificate instanceof X509Certificate)) {
          target = (X509Certificate) certificate;

          // A full issuer-serial pair takes precedence over the DN; the issuer must equal
          // getIssuerDN().toString() exactly and the serial is compared as lowercase hex from
          // BigInteger.toString(16), so serial 255 must be given as "ff".
          if (
              ( (issuerName != null) && (issuerName.length() > 0))
              && ( (serial != null) && (serial.length() > 0))) {
            if (issuerName.equals(target.getIssuerDN().toString())
                && serial.equals(target.getSerialNumber().toString(16))) {
              return target;
            }
          }
          else if ( (dn != null) && (dn.length() > 0)) {
            // "*" returns the first X509 certificate in alias order; any other value matches when
            // it occurs anywhere in the normalized, lowercased subject DN.
            if (dn.equals("*"))
              return target;
            else if (CryptoUtil.normalizeDn(target.getSubjectDN().getName()).toLowerCase()
                     .indexOf(dn) >= 0)
              return target;
          }

          // Even when the issuer-serial or DN test fails, the certificate still matches if keyhash
          // matches its encoded bytes, tried first with bytesMatch and then with an exact
          // contentEquals.
          if (StringUtil.bytesMatch(target.getEncoded(), keyhash)) {
            return target;
          }

          if (ArrayUtil.contentEquals(target.getEncoded(), keyhash)) {
            return target;
          }
        }
      }
    }
    catch (Exception ex) {
      // Any store error during the scan is reported with code 272, the same code as finding no
      // match.
      String s = "Cannot find specified certificate: "
                 + ProtocolException.describe(ex);
      throw new ProtocolException(272, s);
    }

    // Reaching the end without a match throws rather than returning null, so callers get null only
    // from the early returns above.
    throw new ProtocolException(272,
                                "Cannot find specified certificate.");
  }

  /**
   * Caches the certificate, even null, and flattens it into CertificateDetails; a null certificate
   * yields empty details.
   */
  private CertificateDetails toCertificateInfo(X509Certificate certificate) {
    this.certificate = certificate;

    CertificateDetails info = new CertificateDetails();
    if (certificate == null) return info;

    byte[] certBytes = EMPTY_BYTES;

    // An encoding failure leaves certBytes empty, so the three digests below are computed over no
    // bytes.
    try {
      certBytes = certificate.getEncoded();
    }
    catch (Exception ex) {
    }

    info.setPayload(certBytes);
    // MD5, SHA-1 and SHA-256 digests of the encoded certificate fill the charset, collation and
    // owner fields.
    info.setCharset(CryptoUtil.computeDigestString("MD5", certBytes));
    info.setCollation(CryptoUtil.computeDigestString("SHA1", certBytes));
    info.setOwner(CryptoUtil.computeDigestString("SHA256", certBytes));
    info.setSchemaName(DateUtil.formatDate(certificate.getNotBefore(), "dd-MMM-yyyy HH:mm:ss"));
    info.setTableName(DateUtil.formatDate(certificate.getNotAfter(), "dd-MMM-yyyy HH:mm:ss"));

    // Critical extensions are added before non-critical ones, each as its OID, the content parsed
    // from getExtensionValue, and its critical flag.
    Vector extensions = new Vector();
    Set exts = certificate.getCriticalExtensionOIDs();
    String oid = null;

    if (exts != null) {
      Iterator iterator = exts.iterator();

      while (iterator.hasNext()) {
        oid = (String) iterator.next();
        ByteArrayWriter value = new ByteArrayWriter();
        value.parse(certificate.getExtensionValue(oid));
        extensions.add(new BinaryValue(oid, value.content, true));
      }
    }

    exts = certificate.getNonCriticalExtensionOIDs();

    if (exts != null) {
      Iterator iterator = exts.iterator();

      while (iterator.hasNext()) {
        oid = (String) iterator.next();
        ByteArrayWriter value = new ByteArrayWriter();
        value.parse(certificate.getExtensionValue(oid));
        extensions.add(new BinaryValue(oid, value.content, false));
      }
    }

    info.setItems(extensions);
    info.setCatalogName(certificate.getIssuerDN().toString());
    info.setDisplayName(certificate.getIssuerX500Principal().getName("RFC2253"));

    // The alias is the one the keystore reports for this certificate, except with the provider
    // named "BC", where the first alias in the store is used instead; lookup errors leave the
    // alias unset.
    try {
      if (keyStore != null) {
        info.setAlias(keyStore.getCertificateAlias(certificate));

        if ((keyStore.getProvider() != null)
            && "BC".equals(keyStore.getProvider().getName())) {
          Enumeration aliases = keyStore.aliases();

          if (aliases.hasMoreElements()) {
            info.setAlias( (String) aliases.nextElement());
          }
        }
      }
    }
    catch (Exception ex) {
    }

    byte[] pubBytes = EMPTY_BYTES;
    PublicKey pubKey = certificate.getPublicKey();
    if (pubKey != null) pubBytes = pubKey.getEncoded();

    String keyType = pubKey == null ? "" : pubKey.getAlgorithm();
    String keyLabel = keyType;
    if (keyType.equals("EC")) keyLabel = "ECC";
    else if (keyType.equals("1.3.101.112") || keyType.equals("1.3.101.113")) keyLabel = "EdDSA";

    info.setLabel(keyLabel);

    pubKey = certificate.getPublicKey();

    // Flags carry a key size in bits: the RSA modulus length, the DSA public value length, the EC
    // field size, a fixed 256 or 456 for the two OIDs above, otherwise 0.
    if (pubKey instanceof RSAPublicKey) {
      RSAPublicKey rsaKey = (RSAPublicKey) pubKey;
      info.setFlags(rsaKey.getModulus().bitLength());
    }
    else if (pubKey instanceof DSAPublicKey) {
      DSAPublicKey dsaKey = (DSAPublicKey) pubKey;
      info.setFlags(dsaKey.getY().bitLength());
    }
    else if (pubKey instanceof ECPublicKey) {
      ECPublicKey ecKey = (ECPublicKey) pubKey;
      info.setFlags(ecKey.getParams().getCurve().getField().getFieldSize());
    }
    else if (keyType.equals("1.3.101.112")) {
      info.setFlags(256);
    }
    else if (keyType.equals("1.3.101.113")) {
      info.setFlags(456);
    }
    else {
      info.setFlags(0);
    }

    // A negative serial is reread as unsigned from its two's-complement bytes so the hex has no
    // minus sign: serial -1 encodes as the single byte 0xFF and is shown as "ff".
    if (certificate.getSerialNumber().signum() < 0) {
      info.setComment(new BigInteger(1,
        certificate.getSerialNumber().toByteArray()).toString(16));
    }
    else {
      info.setComment(certificate.getSerialNumber().toString(16));
    }

    info.setDefaultValue(certificate.getSigAlgName());
    info.setFormat(certificate.getSubjectDN().getName());
    info.setTypeName(certificate.getSubjectX500Principal().getName("RFC2253"));
    info.setSourceName(Integer.toString(certificate.getVersion()));
    return info;
  }

  /**
   * <p>
   * Description: returns the public key of the certificate found by
   * subject name or certificate data, wrapped as "PUBLIC KEY".
   * </p>
   */
  @Override
  public String getPublicKeyPem(String issuerName, byte[] keyhash) {
    if (storeType >= 6)
      return super.getPublicKeyPem(issuerName, keyhash);

    // The first argument is used as the subject DN pattern, not as an issuer; a null result from
    // the early returns gives empty key bytes, and the PEM-wrapped bytes go through encodeBase64
    // rather than toAscii as in exportCertificate.
    X509Certificate xcert = findCertificate("", "", issuerName, keyhash);
    byte[] keyBytes = EMPTY_BYTES;
    PublicKey key = null;
    if (xcert != null) key = xcert.getPublicKey();
    if (key != null) keyBytes = key.getEncoded();
    return StringUtil.encodeBase64(StringUtil.wrapPem(keyBytes, "PUBLIC KEY"));
  }

  /**
   * Without a keystore the enumeration holds the cached certificate object itself rather than an
   * alias string; getCertificateByAlias then returns null for it, so enumerate skips it.
   */
  public Enumeration getAliasEnumeration() throws KeyStoreException {
    if (keyStore != null)
      return keyStore.aliases();
    else {
      Vector v = new Vector();

      if (certificate != null)
        v.addElement(certificate);

      return v.elements();
    }
  }

  public Certificate getCertificateByAlias(String alias) throws KeyStoreException {
    if (keyStore != null)
      return keyStore.getCertificate(alias);
    else
      return null;
  }

  /**
   * Resolves the alias through its certificate back to the alias the keystore reports for that
   * certificate; no keystore or any error gives null.
   */
  @Override
  public String getKeyAlias(String alias) {
    if (storeType >= 6) return super.getKeyAlias(alias);

    try {
      if (keyStore == null) return null;
      else
      return keyStore.getCertificateAlias(keyStore.getCertificate(alias));
    }
    catch (Exception ex) {
      return null;
    }
  }

  @Override
  public boolean hasPrivateKey(String alias) {
    if (storeType >= 6) return super.hasPrivateKey(alias);

    // A null keystore throws inside the try and yields false, as does any other store error.
    try {
      return keyStore.isKeyEntry(alias);
    }
    catch (Exception ex) {
      return false;
    }
  }

  @Override
  public PrivateKey getPrivateKey(String alias) {
    if (storeType >= 6) return super.getPrivateKey(alias);

    try {
      if ((alias == null) || (!keyStore.isKeyEntry(alias)))
        return null;

      // Uses keyPassword, not the store password; a null or non-key alias returns null before any
      // recovery is tried.
      char[] keyPass = EMPTY_CHARS;

      if (keyPassword != null
          && keyPassword.length() > 0) {
        keyPass = keyPassword.toCharArray();
      }

      return (PrivateKey) keyStore.getKey(alias, keyPass);
    }
    catch (UnrecoverableKeyException ex) {
      // A wrong key password is an error (289) only for types 4 and 5; for other types it gives
      // null, as does any other failure.
      if (storeType == 4
          || storeType == 5) {
        throw new ProtocolException(289,
                                    "Error decoding key: The specified password is not correct. KeyPassword mismatched. " + ex.getMessage());
      }

      return null;
    }
    catch (Exception ex) {
      return null;
    }
  }

  /**
   * Returns null when getPrivateKey finds no key or encoding fails, otherwise the key's encoded
   * bytes wrapped as PRIVATE KEY and passed through encodeBase64.
   */
  @Override
  public String getPrivateKeyPem(String alias) {
    PrivateKey key = getPrivateKey(alias);

    try {
      byte[] keyBytes = EMPTY_BYTES;

      if (key != null) {
        return StringUtil.encodeBase64(
            StringUtil.wrapPem(key.getEncoded(), "PRIVATE KEY"));
      }
    }
    catch (Exception ex) {
    }

    return null;
  }

  @Override
  public void enumerate(CertificateProvider visitor) throws Exception {
    if (storeType >= 6) {
      super.enumerate(visitor);
      return;
    }

    Certificate certificate = null;
    CertStoreConfig config = null;
    Enumeration aliases = getAliasEnumeration();
    String alias;

    while (aliases.hasMoreElements()) {
      alias = String.valueOf(aliases.nextElement());
      certificate = getCertificateByAlias(alias);
      if (!(certificate instanceof X509Certificate)) continue;

      // Each certificate is reparsed from its encoding as a type 7 store with "*" to read its
      // bytes, subject, issuer and signature algorithm.
      config = new CertStoreConfig(7,
                                   certificate.getEncoded(),
                                   "",
                                   "*");
      // The has-key flag uses the store password rather than keyPassword; getKey gives null for
      // certificate-only entries, and a recovery error propagates out of enumerate.
      char[] password = EMPTY_CHARS;

      if (getPassword() != null
          && getPassword().length() > 0) {
        password = getPassword().toCharArray();
      }

      visitor.recordCertificate(
          config.getCertificateBytes(),
          config.getSubjectName(),
          config.getIssuerName(),
          config.getSignatureAlgorithm(),
          keyStore.getKey(alias, password) != null);
    }
  }

  @Override
  public Certificate[] getCertificateChain(String alias) {
    if (storeType >= 6)
      return super.getCertificateChain(alias);

    // No keystore or any store error gives null.
    try {
      return keyStore.getCertificateChain(alias);
    }
    catch (Exception ex) {
      return null;
    }
  }

  /**
   *
   * <p>Description: close the store, clears out the certificate
   *   and alias</p>
   */
  @Override
  public void clear() {
    // storeType, storeData and password are kept, so later lookups for types below 6 take the
    // no-keystore paths until load runs again.
    keyStore = null;
    certificate = null;
    alias = "";
  }

  @Override
  public PublicKey getPublicKey(String issuerName, byte[] keyhash) {
    if (storeType >= 6)
      return super.getPublicKey(issuerName, keyhash);

    // Ignores both arguments and returns the key of whatever certificate the last lookup or
    // setCertificate left cached.
    if (certificate != null) {
      return certificate.getPublicKey();
    }
    else {
      return null;
    }
  }

  /**
   * <p>Description: export loaded certificate and private key to PFX format.
   * </p>
   */
  public byte[] exportPkcs12(String password) {
    // A null password fails here, before the try, so it is not reported as code 288.
    char[] keyPassword = password.toCharArray();
    ByteArrayOutputStream byteOut = null;

    try {
      // Builds a fresh type 2 keystore, emptied by load(null, null), and stores one key entry
      // named by the subject DN, holding the key and chain found again through currentAlias and
      // certBytes; the same password protects the key and the output.
      KeyStore store = CryptoUtil.openKeyStore(
        2, provider);
      store.load(null, null);
      
      X509Certificate exportCert = findCertificate("", "", currentAlias, certBytes);
      String alias = getAliasFor(exportCert);
      PrivateKey exportKey = getPrivateKey(alias);
      Certificate[] exportChain = getCertificateChain(alias);

      store.setKeyEntry(exportCert.getSubjectDN().getName(),
        exportKey, keyPassword, exportChain);

      byteOut = new ByteArrayOutputStream();
      store.store(byteOut, keyPassword);
      return byteOut.toByteArray();
    } 
    catch (Exception ex) {
      // Every failure inside the try, including a null certificate from the search, is reported as
      // 288.
      String errorMessage = "Cannot export PFX certificate: "
        + ProtocolException.describe(ex);
      throw new ProtocolException(288, errorMessage);
    } 
    finally {
      try {
        if (byteOut != null) byteOut.close();
      } 
      catch (IOException ex) {
      }
    }
  }

  /**
   * <p>Description: export loaded certificate only.</p>
   * @return String
   */
  public String exportCertificate() {
    // Searches by the DN pattern in currentAlias only; with a keystore loaded, an empty
    // currentAlias makes findCertificate return null, which becomes error 288.
    X509Certificate exportCert = findCertificate("", "",
      currentAlias, AbstractStore.EMPTY_BYTES);
    if (exportCert == null) {
      throw new ProtocolException(288, "Cannot export certificate.");
    }
    
    try {
      // Returns the encoded certificate wrapped as CERTIFICATE PEM, converted to text with
      // toAscii.
      return StringUtil.toAscii(StringUtil.wrapPem(exportCert.getEncoded(), "CERTIFICATE"));
    } 
    catch (Exception ex) {
      String errorMessage = "Cannot export certificate: "
        + ProtocolException.describe(ex);
      throw new ProtocolException(288, errorMessage);
    }
  }

  /**
   * <p>Description: export private key only, wrapped as {PRIVATE KEY}.
   * No certificate information included.</p>
   * @return String
   */
  public String exportPrivateKey() {
    X509Certificate cert = findCertificate("", "",
      currentAlias, AbstractStore.EMPTY_BYTES);
    if (cert == null) {
      throw new ProtocolException(288, "Cannot export key.");
    }
    
    try {
      // Under the BC provider getAliasFor gives the first alias rather than this certificate's; a
      // blank or failed PEM falls through to error 288.
      String pem = getPrivateKeyPem(getAliasFor(cert));
      if (!StringUtil.isBlank(pem)) {
        return pem;
      }
    } catch(Exception ex) {
      // ignore;
    }
    
    throw new ProtocolException(288, "Cannot export key.");
  }
  
  /**
   * Resolves the alias like toCertificateInfo: the keystore's alias for the certificate, or the
   * first alias under the provider named "BC"; no keystore or any error gives "", and a
   * certificate not in the store gives null.
   */
  private String getAliasFor(X509Certificate cert) {
    String alias = "";
    
    try {
      if (keyStore != null) {
        alias = keyStore.getCertificateAlias(cert);
        
        if ((keyStore.getProvider() != null)
            && "BC".equals(keyStore.getProvider().getName())) {
          Enumeration aliases = keyStore.aliases();

          if (aliases.hasMoreElements()) {
            alias = (String) aliases.nextElement();
          }
        }
      }
    }
    catch (Exception ex) {
    }
    
    return alias;
  }
}
