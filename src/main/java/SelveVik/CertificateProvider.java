/*
 * Runs certificate-store actions one at a time through execute and exposes many settings through
 * getConfigValue. syncObject and the pendingAction flag guard the actions. Listing opens the
 * configured store with openStore, which picks a loader from storeType and the platform and FIPS
 * flags, then asks it to enumerate. Fetching a chain walks the selected certificate's chain
 * instead. Found certificates go through recordCertificate to the ProcessCallback listener and,
 * once readCertificates has created the buffer, into tab-separated text. Log messages are filtered
 * by logLevel and forwarded to the same listener, and store type, data and password must be set
 * before an action opens the store.
 */
package SelveVik;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Vector;

/** This class provides transaction based methods and properties for handling certificates. */
public class CertificateProvider extends CryptoConfigBase
{
  /**
   * Action codes passed to execute. ACTION_ABORT (0) also marks the idle state in pendingAction,
   * so beginAction treats any other value as busy.
   */
  private static final int ACTION_ABORT = 0;
  private static final int ACTION_DELETE_CERT = 1;
  private static final int ACTION_GET_CERT_LIST = 2;
  private static final int ACTION_GET_CERT_CHAIN = 3;
  private static final int ACTION_IMPORT_CERTS = 4;

  /**
   * Holds the running action: execute sets it and its finally block resets it to ACTION_ABORT.
   * abort only records an interruption while it is non-zero.
   */
  private int pendingAction = ACTION_ABORT;

  /**
   * The selected entry used by ACTION_GET_CERT_CHAIN and by most certificate settings in
   * getConfigValue. execute puts back the value it saw at the start of each action.
   */
  private CertificateEntry certificate = null;

  protected String storeName = "";
  /**
   * Store type code that openStore uses to choose a loader; setStoreType refuses 20 and 23.
   */
  protected int storeType = 4;
  protected byte[] storeData = EMPTY_BYTES;
  protected String storePassword = "";
  protected String storeLabel = "";
  /**
   * Null until readCertificates creates it; while it is non-null, each recordCertificate call
   * appends one line.
   */
  private StringBuffer output = null;

  private int validityDays = 365;
  private int validityOffset = 0;
  private String signatureAlgorithm = "SHA256";
  private String publicKeyAlgorithm = "RSA";
  private Vector unusedCertificates = new Vector();
  /**
   * BinaryValue entries keyed by OID string, read and written by getExtension and setExtension
   * when no certificate is selected.
   */
  private Vector extensions = new Vector();
  private int keyLength = 2048;
  private String comment = "";

  private byte[] exportedData = EMPTY_BYTES;

  private boolean encodeExportedCert = false;
  private String pfxKeyEncryption = "2.16.840.1.101.3.4.1.42"; // AES-256-CBC
  private String pfxCertEncryption = "2.16.840.1.101.3.4.1.42"; // AES-256-CBC
  private String requestSubjectAltNames = "";
  private int requestUsageFlags = 0;
  private String requestExtendedKeyUsage = "";

  private String exportFormat = "PFX";
  private String certificateOutputFormat = "PEM";
  private boolean exportPending = true;
  private boolean jwkExportX5C = false;

  /**
   * Key holder: the CSRKey setting stores its key here under the name "CSRKey", and CreatedKey
   * exports the current key.
   */
  private CertificateContainer keyStore = new CertificateContainer();
  /**
   * log drops messages whose level is above this; logCertificateData needs 3 or more.
   */
  private int logLevel = 1;
  private boolean maskSensitiveData = true;
  private ProcessCallback listener = null;

  /**
   * The context becomes the listener only when it implements ProcessCallback; otherwise listener
   * stays null and every callback is skipped.
   */
  public CertificateProvider(Object context, Object logHandler) {
    super(logHandler);
    if (context instanceof ProcessCallback)
      this.listener = (ProcessCallback)context;
  }

  /**
   * Does nothing while idle; while an action runs, it hands an interruption exception (301) to
   * setException for that action.
   */
  void abort() {
    synchronized (syncObject) {
      if (pendingAction != ACTION_ABORT) {
        setException(new ProviderException(301, "Interrupted."));
      }
    }
  }

  /**
   * Called under syncObject; throws 143 when another action is pending, then calls checkException
   * before execute marks the new action pending.
   */
  private void beginAction() {
    synchronized (syncObject) {
      if (pendingAction != ACTION_ABORT) {
        throw new ProviderException(143, "Busy performing other action.");
      }
      checkException();
    }
  }

  private CertificateStore3 openStore() {
    // The password is written as asterisks unless maskSensitiveData has been turned off.
    logInfo("Opening certificate store: \nStore Type: " + CertUtil.formatName(storeType) +
            "\nPassword: " + (isMaskSensitiveData() ? "******" : storePassword));
    logCertificateData(storeData, "Store contents");
    CertificateStore3 keyStoreProvider = null;

    // Branch order matters: types 11 and 12 always get Pkcs7CertLoader, even when
    // usePlatformSecurityApi is set. Otherwise the platform flag, or type 5 or 4, selects the JDK
    // provider.
    if (storeType == 11 ||
        storeType == 12)
      keyStoreProvider = new Pkcs7CertLoader();
    else if (usePlatformSecurityApi ||
             storeType == 5 ||
             storeType == 4) {
      keyStoreProvider = new JdkKeyStoreProvider();
      // With usePlatformSecurityApi and fipsCompliantApi both set, type 3 or 2 moves to
      // Pkcs12Store. For example, type 3 with the platform flag set and FIPS off stays on
      // JdkKeyStoreProvider.
      if (fipsCompliantApi) {
        if (storeType == 3 ||
            storeType == 2) {
          keyStoreProvider = new Pkcs12Store();
        }
      }
    } else if (storeType == 3 ||
               storeType == 2) {
      keyStoreProvider = new Pkcs12Store();
    }
    else if (storeType >= 6)
      keyStoreProvider = new CertificateStore();
    else
      throw new ProviderException(271, "Store type not supported.");

    // The loader is only chosen here; the data and password are first used in this load call.
    keyStoreProvider.load(storeType, storeData, storePassword);
    logInfo("Successfully opened certificate store");
    return keyStoreProvider;
  }

  /**
   * Runs one action synchronously. Failures are stored during the action and passed to
   * checkException only after the provider is idle again.
   */
  public void execute(int action) {
    // Abort bypasses beginAction because it must work while another action is busy.
    if (action == ACTION_ABORT) {
      abort();
      return;
    }
    // The busy check and the claim on pendingAction share one lock, so two threads cannot both
    // start an action.
    synchronized (syncObject) {
      beginAction();
      pendingAction = action;
    }
    // Saved so the finally block can restore the selection, whatever the action did to it.
    CertificateEntry currentCert = this.certificate;

    try {
      switch (action) {
      // Both codes fail with 702; unknown codes reach default and do nothing.
      case ACTION_DELETE_CERT:
      case ACTION_IMPORT_CERTS:
        throw new ProviderException(702, "Functionality not available");

      case ACTION_GET_CERT_LIST:
        {
          // Errors from openStore pass through unwrapped; only enumeration errors are rewrapped as
          // 274 with the cause described.
          CertificateStore3 keyStoreProvider = openStore();
          try {
            keyStoreProvider.enumerate(this);
          }
          catch (Exception x) {
            String currentMessage = "Cannot get certificate list: " + ProviderException.describe(x);
            throw new ProviderException(274, currentMessage);
          }
          break;
        }

      case ACTION_GET_CERT_CHAIN:
        {
          if (certificate == null)
            throw new ProviderException(274, "Cannot get certificate chain: " +
                                        "a certificate has not be selected.");
          X509Certificate x509 = null;
          Certificate[] chain = null;
          try {
            chain = certificate.getCertificateChain();
          }
          catch (Exception e) {
            String currentMessage = "Cannot get certificate chain: " + ProviderException.describe(e);
            throw new ProviderException(274, currentMessage);
          }
          // A null or empty chain is reported as a missing certificate (272), not as a chain
          // error.
          if (chain == null || chain.length == 0) {
            throw new ProviderException(272,"A certificate must be " +
                                        "specified prior to this operation.");
          }
          // Entries that are not X509Certificate are skipped; each X.509 entry is reported with
          // both flag values 0.
          for (int i = 0; i < chain.length; i++) {
            if (chain[i] instanceof X509Certificate) {
              x509 = (X509Certificate)chain[i];
              String subjectName   = x509.getSubjectDN().getName();
              String issuerName    = x509.getIssuerDN().getName();
              String serialNumber  = x509.getSerialNumber().toString(16);
              // Pads the hex serial to whole bytes: a serial of 0xABC gives "abc", which becomes
              // "0abc".
              if (serialNumber.length() % 2 != 0)
                serialNumber = '0' + serialNumber;

              recordCertificate(x509.getEncoded(), subjectName, issuerName, serialNumber, 0, 0);
            }
          }
          break;
        }

      default:
        break;
      }
    }
    catch (Exception ex) {
      // Exceptions are stored rather than rethrown, so the finally block resets state before they
      // surface.
      setException(ex);
    }
    finally {
      synchronized (syncObject) {
        this.certificate = currentCert;
        // pendingAction returns to idle before checkException runs, so an exception thrown there
        // still leaves the provider ready for the next action.
        pendingAction = ACTION_ABORT;
        checkException();
      }
    }
  }

  public void setExportFormat(String format) {
    exportFormat = format;
  }

  public void setExportPending(boolean pending) {
    this.exportPending = pending;
  }

  public CertificateEntry getCertificate() {
    return certificate;
  }

  public void setCertificate(CertificateEntry certEntry) {
    certificate = certEntry;
  }

  // Whether waits pump the AWT event queue, as in ScriptSession.
  public void setEventsEnabled(boolean value) throws ProviderException {
    onStatus(value);
  }

  public void setStoreData(byte[] certStore) {
    // Uses the whole array; a null argument throws NullPointerException at certStore.length.
    setStoreData(certStore, 0, certStore.length);
  }

  public void setStoreData(byte[] certStore, int offset, int length) {
    storeData = StringUtil.copyRange(certStore, offset, length);
  }

  public void setStorePassword(String password) {
    storePassword = password;
  }

  public void setStoreType(int storeType) {
    // A rejected value throws before assignment, so the previous storeType stays.
    if (storeType == 20 ||
        storeType == 23) {
      throw new ProviderException(702, "The SecurityKey store type is not supported on this platform.");
    }
    else
      this.storeType = storeType;
  }

  /**
   * Forwards to the listener's onVerifyResult and, while output exists, appends subject, issuer,
   * serial and true or false, separated by tabs.
   */
  public void recordCertificate(byte[] derEncoded, String subjectName, String issuerName,
                                String serialNumber, boolean trusted) {

    if (listener != null)
      listener.onVerifyResult(derEncoded, subjectName, issuerName, serialNumber, trusted);
    // the text output is only collected while listing certificates
    if (output != null)
      output.append(subjectName + '\t' + issuerName + '\t' +
                    serialNumber + '\t' + trusted + EnvironmentConstants.getLineSeparator());
  }

  /**
   * Holds syncObject while forwarding to onSignatureResult. The two flag values are appended in
   * hex, so keyUserFlags 160 is written as "a0".
   */
  public void recordCertificate(byte[] derEncoded, String subjectName, String issuerName,
                                String serialNumber, int keyUserFlags, int dwCertFlags) {
    synchronized (syncObject) {
      if (listener != null)
        listener.onSignatureResult(derEncoded, subjectName, issuerName, serialNumber, keyUserFlags, dwCertFlags);
      if (output != null)
        output.append(subjectName + '\t' + issuerName + '\t' + serialNumber + '\t' +
                      Integer.toHexString(keyUserFlags) + '\t' + Integer.toHexString(dwCertFlags) +
                      EnvironmentConstants.getLineSeparator());
    }
  }

  /**
   * Every log path ends here and is dropped silently when no listener is set.
   */
  public void reportMessage(int messageType, String message, String category) {
    if (listener != null) {
      listener.onCallbackError(messageType, message, category);
    }
  }

  /**
   * If the bytes, read as a string, name an existing file, the file's bytes are logged instead.
   * Binary data is encoded to text with StringUtil.encode(1, ...) before it is written.
   */
  public void logCertificateData(byte[] certData, String category) {
    if (this.logLevel < 3)
      return;
    if (HashtableUtil.fileExists(StringUtil.bytesToString(certData)))
      certData = CertUtil.readFileBytesOrEmpty(StringUtil.bytesToString(certData));
    if (StringUtil.isBinary(certData))
      certData = StringUtil.encode(1, certData);
    log(3, category + ": \n" + StringUtil.bytesToString(certData), "Certificate Store");
  }

  public void logInfo(String message) {
    log(1, message, "Info");
  }

  /**
   * With the default logLevel 1, logInfo messages (level 1) pass and certificate dumps (level 3)
   * are dropped.
   */
  public void log(int level, String message, String category) {
    if (level > logLevel)
      return;
    // A single trailing CRLF is removed before forwarding, so "Done\r\n" is sent as "Done".
    if (message.endsWith("\r\n"))
      message = message.substring(0, message.length() - 2);
    reportMessage(level, message, category);
  }

  public int getValidityDays() {
    return validityDays;
  }

  public void setValidityDays(int days) {
    this.validityDays = days;
  }

  public String getSignatureAlgorithm() {
    return signatureAlgorithm;
  }

  public void setSignatureAlgorithm(String sigAlgorithm) {
    // Null is stored as the empty string, so the getter never returns null.
    signatureAlgorithm = sigAlgorithm != null ? sigAlgorithm : "";
  }

  public String getPublicKeyAlgorithm() {
    return publicKeyAlgorithm;
  }

  public void setPublicKeyAlgorithm(String algorithm) {
    publicKeyAlgorithm = algorithm != null ? algorithm : "";
  }

  public int getKeyLength() {
    return keyLength;
  }

  public void setKeyLength(int length) {
    keyLength = length;
  }

  public void setMaskSensitiveData(boolean maskSensitiveData) {
    this.maskSensitiveData = maskSensitiveData;
  }

  public boolean isMaskSensitiveData() {
    return this.maskSensitiveData;
  }

  /**
   * Creates the buffer before execute, so every recordCertificate call during the listing appends
   * a line; the buffer's text is returned afterwards.
   */
  public String readCertificates() {
    output = new StringBuffer();
    execute(ACTION_GET_CERT_LIST);
    return output.toString();
  }

  /**
   * Clears the selection and the pending flag without taking syncObject.
   */
  public void reset() {
    pendingAction = ACTION_ABORT;
    setCertificate((CertificateEntry)null);
  }

  /**
   * Maps known PBES names to OID strings. Anything else, including an OID that is already in
   * dotted form, is returned unchanged.
   */
  private String toOid(String algorithm) {
    switch (algorithm) {
    case "PBES2-DES-EDE3-CBC": return "1.2.840.113549.3.7";
    case "PBES2-AES-128-CBC":  return "2.16.840.1.101.3.4.1.2";
    case "PBES2-AES-256-CBC":  return "2.16.840.1.101.3.4.1.42";
    case "PBES1-RC4-128":      return "1.2.840.113549.1.12.1.1";
    case "PBES1-RC4-40":       return "1.2.840.113549.1.12.1.2";
    case "PBES1-3-KeyTripleDES-CBC": return "1.2.840.113549.1.12.1.3";
    case "PBES1-2-KeyTripleDES-CBC": return "1.2.840.113549.1.12.1.4";
    case "PBES1-RC2-128-CBC": return "1.2.840.113549.1.12.1.5";
    case "PBES1-RC2-40-CBC": return "1.2.840.113549.1.12.1.6";
    }
    // If not looked up, return it as given.
    return algorithm;
  }

  /**
   * Accepts either a name or an OID: "PBES1-RC4-40" maps to 1.2.840.113549.1.12.1.2 and returns
   * true, while "PBES2-AES-128-CBC" returns false.
   */
  private boolean isPbes1Algorithm(String algorithm) {
    String oid = toOid(algorithm);
    if (oid.equals("1.2.840.113549.1.12.1.1") || // PBES1-RC4-128
        oid.equals("1.2.840.113549.1.12.1.2") || // PBES1-RC4-40
        oid.equals("1.2.840.113549.1.12.1.3") || // PBES1-3-KeyTripleDES-CBC
        oid.equals("1.2.840.113549.1.12.1.4") || // PBES1-2-KeyTripleDES-CBC
        oid.equals("1.2.840.113549.1.12.1.5") || // PBES1-RC2-128-CBC
        oid.equals("1.2.840.113549.1.12.1.6") // PBES1-RC2-40-CBC
    )
      return true;
    return false;
  }

  /** This method gets or sets the value of a named configuration
   * setting. */
  @Override
  protected String getConfigValue(ConfigSetting attr) throws ProviderException {
    // Each branch returns the current value when attr is bare, or stores attr's value. Stores fall
    // through to the final return of "", and names not matched here go to the base class.
    if (attr.matchesName("CertFriendlyName")) {
      if (attr.isBare()) {
        String name = "";

        if (certificate != null)
          name = certificate.getKeyContainerName();
        return name;
      }
    }
    else if (attr.matchesName("CertValidityTime")) {
      if (attr.isBare())
        return "" + getValidityDays();
      else
        setValidityDays(attr.getInt());
    }
    else if (attr.matchesName("CertValidityOffset")) {
      if (attr.isBare())
        return "" + validityOffset;
      else
        validityOffset = attr.getInt();
    }
    else if (attr.matchesName("CertKeyLength")) {
      if (attr.isBare())
        return "" + getKeyLength();
      else
        setKeyLength(attr.getInt());
    }
    else if (attr.matchesName("CertIssuerCertURL") &&
             attr.isBare()) {
      if (getCertificate() == null)
        return "";
      // The list is read as alternating pairs of OID and SubjectAltNameExtension, so i steps by 2.
      // The first pair keyed by the looked-up OID supplies the value.
      Vector certificateAuthorityList = getCertificate().getAuthorityInfo();
      for (int i = 0; i < certificateAuthorityList.size(); i += 2) {
        if (certificateAuthorityList.get(i).equals("1.3.6.1.5.5.7.48.2")) {
          SubjectAltNameExtension ext = (SubjectAltNameExtension)certificateAuthorityList.get(i + 1);
          return ext.value;
        }
      }
      return "";
    }
    else if (attr.matchesName("CertSignatureAlgorithm")) {
      if (attr.isBare())
        return getSignatureAlgorithm();
      else
        setSignatureAlgorithm(attr.getValue());
    }
    else if (attr.matchesName("CertPublicKeyAlgorithm")) {
      if (attr.isBare())
        return getPublicKeyAlgorithm();
      else
        setPublicKeyAlgorithm(attr.getValue());
    }
    else if (attr.matchesName("KeyFormat")) {
      // Reads and writes the static CertUtil.counter, so the value is shared by every instance.
      if (attr.isBare())
        return "" + CertUtil.counter;
      else
        CertUtil.counter = attr.getInt();
    }
    else if (attr.matchesName("CertUsageFlags")) {
      if (attr.isBare())
        return certificate == null ? "0" : "" + certificate.getKeyUsageBits();
      else if (certificate != null) {
        // The entry is made writable only for the update, and its previous flag is restored in
        // finally, even if the setter throws.
        boolean writable = certificate.isWritable();
        try {
          certificate.setWritable(true);
          certificate.setKeyUsageBits(attr.getInt());
        }
        finally {
          certificate.setWritable(writable);
        }
      }
    }
    else if (attr.matchesName("CertUsage")) {
      if (attr.isBare())
        return certificate == null ? "" : certificate.getKeyUsageText();
      else if (certificate != null) {
        boolean writable = certificate.isWritable();
        try {
          certificate.setWritable(true);
          certificate.setKeyUsageText(attr.getValue());
        }
        finally {
          certificate.setWritable(writable);
        }
      }
    }
    else if (attr.matchesName("SubjectAltNames") || attr.matchesName("CertSubjectAltNames")) {
      if (attr.isBare()) {
        // Reads from the selected certificate, or from the pending extensions list when none is
        // selected.
        byte[] ext = certificate != null ? certificate.getExtension("2.5.29.17")
          : getExtension("2.5.29.17");
        return ext == null ? "" : CertUtil.subjectAltNamesToString(ext);
      }
      else if (certificate != null) {
        boolean writable = certificate.isWritable();
        try {
          certificate.setWritable(true);
          certificate.setSubjectAltName(attr.getValue());

        }
        finally {
          certificate.setWritable(writable);
        }
      }
      else {
        // With no certificate, an empty value removes the stored extension; any other value is
        // parsed and stored in encoded form.
        setExtension("2.5.29.17",
                     StringUtil.isEmpty(attr.getValue()) ? null :
                     CertUtil.parseSubjectAltNames(attr.getValue()).encode());
      }
    }
    else if (attr.matchesName("CertExtendedKeyUsage")) {
      if (attr.isBare())
        return certificate == null ? "" : certificate.getExtendedKeyUsage();
      else if (certificate != null) {
        boolean writable = certificate.isWritable();
        try {
          certificate.setWritable(true);
          certificate.setExtendedKeyUsage(attr.getValue());
        }
        finally {
          certificate.setWritable(writable);
        }
      }
    }
    else if (attr.matchesName("SubjectAltNames")) {
      if (attr.isBare())
        return certificate == null ? "" : certificate.getSubjectAltNameText();
      else if (certificate != null) {
        boolean writable = certificate.isWritable();
        try {
          certificate.setWritable(true);
          certificate.setSubjectAltName(attr.getValue());

        }
        finally {
          certificate.setWritable(writable);
        }
      }
    }
    else if (attr.matchesName("BasicConstraints")) {
      if (attr.isBare())
        return certificate == null ? "" : StringUtil.formatBytes(certificate.getExtension("2.5.29.19"));
      else if (certificate != null) {
        boolean writable = certificate.isWritable();
        try {
          certificate.setWritable(true);
          certificate.setExtension("2.5.29.19", StringUtil.parseBytes(attr.getValue()));
        }
        finally {
          certificate.setWritable(writable);
        }
      }
    }
    else if (attr.matchesName("SubjectKeyIdentifier") &&
             attr.isBare()) {
      if (certificate != null)
        return StringUtil.formatBytes(certificate.getSubjectKeyId());
    }
    else if (attr.matchesName("CertIsGenerated") && attr.isBare()) {
      // True only when a certificate is selected and its private key is accessible.
      return "" + (certificate != null && certificate.isPrivateKeyAccessible());
    }
    else if (attr.matchesName("CertificateOutputFormat")) {
      if (attr.isBare())
        return certificateOutputFormat;
      else
        certificateOutputFormat = attr.getValueString();
    }
    else if (attr.matchesName("ExportFormat")) {
      if (attr.isBare())
        return exportFormat;
      else {
        exportFormat = attr.getValueString();
        // Unlike setExportFormat, setting the format here also sets exportPending.
        this.exportPending = true;
      }
    }
    else if (attr.matchesName("CertComment")) {
      if (attr.isBare())
        return comment;
      else
        comment = attr.getValue();
    }
    else if (attr.matchesName("ExportedCert") && attr.isBare()) {
      // Binary export data is encoded with StringUtil.encode(8, ...) before decodeBytesDefault;
      // text data is passed as is.
      return encodingConfig.decodeBytesDefault(StringUtil.isBinary(exportedData) ? StringUtil.encode(8, exportedData) : exportedData);
    }
    else if (attr.matchesName("SavedCert") && attr.isBare()) {
      return encodingConfig.decodeBytesDefault(StringUtil.isBinary(exportedData) ? StringUtil.encode(8, exportedData) : exportedData);
    }
    else if (attr.matchesName("JWKAlgorithm")) {
      if (attr.isBare()) {
        return certificate == null ? "" : (String)HashtableUtil.get(certificate.getStoreAttributes(), "JWK_2_alg");
      }
      else {
        // JWK settings read "" without a certificate, but writing one throws 202 until a
        // certificate is selected.
        if (certificate == null) {
          throw new ProviderException(202, "Cert must be set before attempting to set this configuration setting.");
        }
        else
          HashtableUtil.put(certificate.getStoreAttributes(), "JWK_2_alg", attr.getValueString());
      }
    }
    else if (attr.matchesName("JWKKeyId")) {
      if (attr.isBare()) {
        return certificate == null ? "" : (String)HashtableUtil.get(certificate.getStoreAttributes(), "JWK_2_kid");
      }
      else {
        if (certificate == null) {
          throw new ProviderException(202, "Cert must be set before attempting to set this configuration setting.");
        }
        else
          HashtableUtil.put(certificate.getStoreAttributes(), "JWK_2_kid", attr.getValueString());
      }
    }
    else if (attr.matchesName("JWKKeyOps")) {
      if (attr.isBare()) {
        return certificate == null ? "" : (String)HashtableUtil.get(certificate.getStoreAttributes(), "JWK_1_key_ops");
      }
      else {
        if (certificate == null) {
          throw new ProviderException(202, "Cert must be set before attempting to set this configuration setting.");
        }
        else
          HashtableUtil.put(certificate.getStoreAttributes(), "JWK_1_key_ops", attr.getValueString());
      }
    }
    else if (attr.matchesName("JWKUse")) {
      if (attr.isBare()) {
        return certificate == null ? "" : (String)HashtableUtil.get(certificate.getStoreAttributes(), "JWK_2_use");
      }
      else {
        if (certificate == null) {
          throw new ProviderException(202, "Cert must be set before attempting to set this configuration setting.");
        }
        else
          HashtableUtil.put(certificate.getStoreAttributes(), "JWK_2_use", attr.getValueString());
      }
    }
    else if (attr.matchesName("JWKExportX5C")) {
      if (attr.isBare())
        return jwkExportX5C + "";
      else
        jwkExportX5C = attr.getBoolean();
    }
    else if (attr.matchesName("ImportCertFormat") && attr.isBare()) {
      return "";
    }
    else if (attr.matchesName("CSRKey")) {
      if (attr.isBare()) {
        // Returns "" when no key named "CSRKey" has been stored.
        KeyMaterial key = keyStore.findKey("CSRKey");
        return key == null ? "" : CertUtil.exportKey(key);
      }
      else {
        // The PEM is parsed into a fresh KeyMaterial first, so a failed parse or a key without
        // private data leaves the previous CSR key in place.
        KeyMaterial newKey = new KeyMaterial();
        try {
          CertUtil.loadPem(newKey, attr.getValueString());
        }
        catch (Exception ex) {
          throw new ProviderException(202, "Invalid CSR Key." + ProviderException.describe(ex));
        }
        if (!newKey.hasKeyData()) {
          throw new ProviderException(202, "Invalid CSR Key. Private key is required.");
        }
        // Any earlier key with the same name is removed before adding, so at most one "CSRKey"
        // remains from these calls.
        keyStore.removeKey("CSRKey");
        newKey.setKeyName("CSRKey");
        keyStore.addKey(newKey);
      }
    }
    else if (attr.matchesName("CreatedKey")) {
      // Returns "" unless the current key is private. Otherwise it returns an encrypted PKCS#8
      // export and then a plain one, separated by CRLF; the encryption password is attr's value,
      // or empty when attr is bare.
      if (!keyStore.isPrivateKey())
        return "";
      else if (attr.isBare())
        return CertUtil.exportEncryptedPkcs8(keyStore.currentKey(), "") + "\r\n" +
          CertUtil.exportPkcs8(keyStore.currentKey());
      else
        return CertUtil.exportEncryptedPkcs8(keyStore.currentKey(), attr.getValueString()) + "\r\n" +
          CertUtil.exportPkcs8(keyStore.currentKey());
    }
    else if (attr.matchesName("RequestSubjectAltNames")) {
      if (attr.isBare())
        return requestSubjectAltNames;
      else
        requestSubjectAltNames = attr.getValueString();
    }
    else if (attr.matchesName("RequestUsageFlags")) {
      if (attr.isBare())
        return "" + requestUsageFlags;
      else
        requestUsageFlags = attr.getInt();
    }
    else if (attr.matchesName("RequestExtendedKeyUsage")) {
      if (attr.isBare())
        return requestExtendedKeyUsage;
      else
        requestExtendedKeyUsage = attr.getValueString();
    }
    else if (attr.matchesName("LogLevel")) {
      if (attr.isBare())
        return "" + logLevel;
      else {
        logLevel = attr.getInt();
      }
    }
    else if (attr.matchesName("EncodeExportedCert")) {
      if (attr.isBare())
        return "" + encodeExportedCert;
      else {
        encodeExportedCert = attr.getBoolean();
      }
    }
    else if (attr.matchesName("X509Algorithm") && attr.isBare()) {
      if (certificate != null)
        return certificate.getKeyAlgorithmName();
    }
    else if (attr.matchesName("X509SignatureAlgorithm") && attr.isBare()) {
      if (certificate != null)
        return certificate.getIssuerCommonName();
    }
    else if (attr.matchesName("PFXKeyEncryptionAlgorithm")) {
      if (attr.isBare())
        return pfxKeyEncryption;
      else {
        // In FIPS mode a PBES1 algorithm is refused (9999), given either as a name or as an OID,
        // and the old value is kept.
        if (fipsCompliantApi && isPbes1Algorithm(attr.getValueString()))
          throw new ProviderException(9999, "PBES1 Algorithm " + attr.getValueString() + " is not supported in FIPS mode.");
        pfxKeyEncryption = attr.getValueString();
      }
    }
    else if (attr.matchesName("PFXCertEncryptionAlgorithm")) {
      if (attr.isBare())
        return pfxCertEncryption;
      else {
        if (fipsCompliantApi && isPbes1Algorithm(attr.getValueString()))
          throw new ProviderException(9999, "PBES1 Algorithm " + attr.getValueString() + " is not supported in FIPS mode.");
        pfxCertEncryption = attr.getValueString();
      }
    }
    else if (attr.matchesName("MaskSensitiveData") || attr.matchesName("MaskSensitive")) {
      if (attr.isBare())
        return "" + isMaskSensitiveData();
      else
        setMaskSensitiveData(attr.getBoolean());
    }
    else if (attr.matchesName("HasOCSP")) {
      if (attr.isBare()) {
        // True when the certificate has a non-empty extension for the looked-up OID; with no
        // certificate selected, the starting value true is returned.
        boolean hasOcsp = certificate == null;
        if (certificate != null) {
          byte[] data = certificate.getExtension("1.3.6.1.5.5.7.1.1");
          hasOcsp = (data != null && data.length > 0);
        }
        return hasOcsp + "";
      }
      else
        return "";
    }
    else if (attr.matchesName("HasCRL") && attr.isBare()) {
      boolean hasCrl = certificate == null;
      if (certificate != null) {
        byte[] data = certificate.getExtension("2.5.29.31");
        hasCrl = (data != null && data.length > 0);
      }
      return hasCrl + "";
    }
    else
      return super.getConfigValue(attr);

    // Reached by every store and by bare reads whose branch returned nothing.
    return "";
  }

  private void setExtension(String oid, byte[] data) {
    // Finds the first entry with a matching OID: null or empty data removes it, other data
    // replaces it. When no entry matches, a new one is appended.
    for (int i = 0; i < extensions.size(); i++) {
      if (oid.equals(((BinaryValue)extensions.elementAt(i)).getName())) {
        if (data == null || data.length == 0)
          extensions.removeElementAt(i);
        else
          ((BinaryValue)extensions.get(i)).setData(data);
        return;
      }
    }
    extensions.add(new BinaryValue(oid, data, false));
  }

  /**
   * Returns the data of the first entry whose name equals the OID, or null when none matches.
   */
  private byte[] getExtension(String oid) {
    for (int i = 0; i < extensions.size(); i++) {
      BinaryValue ext = (BinaryValue)extensions.get(i);
      if (oid.equals(ext.getName()))
        return ext.getData();
    }
    return null;
  }
}
