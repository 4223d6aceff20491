/*
 * Holds server-wide SSH settings and answers named configuration keys in getConfigValue.
 * createConnection builds each SSHServerConnection by applying those settings to it, and derives
 * the host key algorithm list on each call from the host certificate, the alternate certificates
 * and publicKeyAlgorithms. A channels table shared by all connections is filled by
 * registerChannel, emptied by onChannelOpened and fireClose, and read by getChannel and
 * closeChannel. setListening runs either the inherited TCP listener alone or, in UDP mode, that
 * listener plus a relay thread that it waits on until the relay has started. The forward and fire
 * methods pass their arguments to the event listener when there is one; fireEvent and fireClose
 * change connection or channel state first.
 */
package SelveVik;

import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Configuration for an SSH server listener: algorithm lists, host keys, auth and logging settings,
 * and the event fan-out to an optional SshServerEventListener. Every SSHServerConnection created by
 * createConnection is seeded from these values.
 */
public class SshServerConfig extends ConnectionServer{
  public SshServerConfig(Object conn, Object auth) {
    super(conn, auth);
    // The connection object doubles as the event sink only when it implements
    // SshServerEventListener; otherwise every forward method below is a no-op.
    if (conn instanceof SshServerEventListener) {
      eventListener = (SshServerEventListener) conn;
    }
    resetSshDefaults();        
  }
  private SshServerEventListener eventListener = null;
  

  /**
   * These are the stored lists. The getters for the kex, encryption and MAC lists run them through
   * the KexAlgorithms check again on every read, compression is returned as stored, and
   * publicKeyAlgorithms only serves as the filter in computePublicKeyAlgorithms.
   */
  private String[] keyExchangeAlgorithms = KexAlgorithms.defaultKexAlgorithms;
  private String[] publicKeyAlgorithms = KexAlgorithms.defaultPublicKeyAlgorithms;
  private String[] encryptionAlgorithms = KexAlgorithms.defaultEncryptionAlgorithms;
  private String[] macAlgorithms = KexAlgorithms.defaultMacAlgorithms;
  private String[] compressionAlgorithms = KexAlgorithms.defaultCompressionAlgorithms;

  private CertStoreConfig certificate = null;  
  private Vector authorizedKeys = new Vector();
  /**
   * Alternate host certificates. They are sized by the AltSSHCertCount key and filled per index by
   * the AltSSHCert keys. reset leaves them in place, and createConnection passes this Vector to
   * each new connection.
   */
  private Vector altSshCerts = new Vector();
  private String remoteSshVersion = "";
  private String sshBanner = "";
  private boolean shutdownChannelOutputOnEof = false;
  /**
   * Channels of every connection, keyed by their command string. A second channel with the same
   * command replaces the first one in this table.
   */
  private Hashtable channels = new Hashtable();
  private int maxAuthAttempts = 3;
  private String authMethods = "password,publickey";
  private String kerberosSpn2 = "";
  private boolean utf8Auth = true;
  private boolean logDebug = false;
  /**
   * One level is shared by LogLevel, LogSSHPackets and LogSSHPacketsBytes. The two packet keys
   * read it as "above 1" and "above 2", and setting either of them to true raises it to 3.
   */
  private int logLevel4 = 1;
  private int maxPacketSize = 32768;

  /**
   * Checked by SshTransport.matchesAnyPattern in setRemoteSshVersion. Changing the pattern does
   * not recheck the version string already stored.
   */
  private String sshVersionPattern = "*SSH-1.99-*,*SSH-2.0-*";
  private String[] pubKeyAuthSigAlgorithms = { 
    "ssh-rsa", "rsa-sha2-256", "rsa-sha2-512", "x509v3-sign-rsa", "ssh-dss", "x509v3-sign-dss", "ecdsa-sha2-nistp256", "ecdsa-sha2-nistp384",
    "ecdsa-sha2-nistp521", "ssh-ed25519" };
  private long keyRenegotiationThreshold = 1073741824L;
  private boolean sendExtInfoCReply = true;
  private int keepAliveInterval = 0;
  private int keepAliveCountMax = 5;
  private int gssapiMechanisms = 0;
  private boolean fireAuthRequestAfterSig = false;
  /**
   * An int handed unchanged to each new connection through setStrictKeyExchangeMode.
   */
  private int useStrictKeyExchange = 1;
  private boolean increaseBufFast = false;
  private boolean maskPublicKeys = false;

  public boolean isUtf8Auth() {
    return utf8Auth;
  }

  /**
   * Returns the host certificate set by setSshCert, or null after a reset.
   */
  public CertStoreConfig onEnd() {
    return certificate;
  }

  /** The host key (SSHCert): a certificate with its private key; Listening needs one. */
  public void setSshCert(CertStoreConfig value) {
    certificate = value;
  }

  public Vector getAltSshCerts() {
    return altSshCerts;
  }

  
  public String[] getCompressionAlgorithms() {
    return compressionAlgorithms;
  }
  public String[] getEncryptionAlgorithms() {
    return KexAlgorithms.checkEncryptionAlgorithms(encryptionAlgorithms);
  }

  public String[] getKeyExchangeAlgorithms() {
    return KexAlgorithms.checkKexAlgorithms(keyExchangeAlgorithms);
  }

  public String[] getMacAlgorithms() {
    return KexAlgorithms.checkMacAlgorithms(macAlgorithms);
  }

  public String[] getPubKeyAuthSigAlgorithms() {
    return KexAlgorithms.checkSignatureAlgorithms(pubKeyAuthSigAlgorithms);
  }
  /**
   * Get the list of public key algorithms supported.
   * @return the value of the property.
   */
  public String[] getPublicKeyAlgorithms() {
    // Delegates with the current host certificate, so the result follows any later setSshCert call
    // or change to the alternates.
    return computePublicKeyAlgorithms(certificate);
  }

  /**
   * Get the list of public key algorithms supported.
   * @return the value of the property.
   */
  public String[] computePublicKeyAlgorithms(CertStoreConfig cert) {
    Vector v = new Vector();
    // Slot 0 holds the cert argument and the later slots hold the alternates, so two alternates
    // mean three certificates are visited. Null certificates and certificates with no known
    // algorithm add nothing, while key algorithm code 4 in FIPS mode throws ProtocolException 271
    // out of this method.
    int count = altSshCerts.size() + 1;
    String[] algs;
    for (int i = 0; i < count; i++) {
      CertStoreConfig cert2 = (i == 0) ? cert : (CertStoreConfig) altSshCerts.get(i - 1);
      algs = getAlgorithmsForCertificate(cert2);
      if (algs != null) {
        for (int j = 0; j < algs.length; j++) {
          // Each name is kept once, in first-seen order. Two RSA-coded certificates with
          // accessible private keys add rsa-sha2-256, rsa-sha2-512 and ssh-rsa only once.
          if (!v.contains(algs[j])) {
            v.add(algs[j]);
          }
        }
      }
    }

    // When no certificate yields any name, the whole configured list is returned rather than an
    // empty one.
    if (v.size() == 0) {
      return publicKeyAlgorithms;
    }
    try {
      String[] list1 = (String[]) v.toArray(new String[0]);
      // Keeps only names that are both configured and backed by a certificate. A failing
      // intersection yields an empty array, which createConnection rejects with error 1005.
      return KexAlgorithms.intersect(publicKeyAlgorithms, "public key", list1);
    }
    catch (ProtocolException ex0) {
      return new String[0];
    }
  }

  /**
   * Get the list of compression algorithms supported.
   * @return the value of the property.
   */
  public String getCompressionAlgorithmsString() {
    return StringUtil.join(",", getCompressionAlgorithms());
  }

  /**
   * Get the list of encryption algorithms supported.
   * @return the value of the property.
   */
  public String getEncryptionAlgorithmsString() {
    return StringUtil.join(",", getEncryptionAlgorithms());
  }

  /**
   * Get the list of key exchange algorithms supported.
   * @return the value of the property.
   */
  public String getKeyExchangeAlgorithmsString() {
    return StringUtil.join(",", getKeyExchangeAlgorithms());
  }

  /**
   * Get the list of key integrity algorithms supported.
   * @return the value of the property.
   */
  public String getMacAlgorithmsString() {
    return StringUtil.join(",", getMacAlgorithms());
  }

  /**
   * Get the list of public key algorithms supported.
   * @return the value of the property.
   */
  public String getPublicKeyAlgorithmsString() {
    return StringUtil.join(",", getPublicKeyAlgorithms());
  }

  /**
   * Get the list of public key authentication signature algorithms supported.
   * @return the value of the property.
   */
  public String getPubKeyAuthSigAlgorithmsString() {
    return StringUtil.join(",", getPubKeyAuthSigAlgorithms());
  }
  
  public boolean isSendExtInfoCReply() {
    return sendExtInfoCReply;
  }  
  public int getSshKeepAliveInterval() {
    return keepAliveInterval;
  }
  public int getKeepAliveCountMax() {
    return keepAliveCountMax;
  }
  public int getMaxPacketSize() {
    return maxPacketSize;
  }
  public boolean isFireAuthRequestAfterSig() {
    return fireAuthRequestAfterSig;
  }
  public int getMaxAuthAttempts() {
    return maxAuthAttempts;
  }
  public boolean isIncreaseBufFast() {
    return increaseBufFast;
  }
  public boolean isMaskPublicKeys() {
    return maskPublicKeys;
  }
  public void setIncreaseBufFast(boolean value) {
    increaseBufFast = value;
  }
  public String getSshBanner() {
    return sshBanner;
  }

  public void toSocksAddress(String value) {
    // Stores the banner text that getSshBanner reads back, keeping null as an empty string.
    this.sshBanner = (value != null) ? value : "";
  }

  public Vector getAuthorizedKeys() {
    return authorizedKeys;
  }


  /**
   * Get the GSSAPI mechanisms setting.
   * @return the value of the property.
   */
  public int getGssapiMechanisms() {
    return gssapiMechanisms;
  }

  /**
   * Set the GSSAPI mechanisms setting.
   * @param value the new value of the property.
   */
  public void setGssapiMechanisms(int value) {
    gssapiMechanisms = value;
  }

  /**
   * Get the Kerberos service principal name.
   * @return the value of the property.
   */
  @Override
  public String getKerberosSpn() {
    return kerberosSpn2;
  }

  /**
   * Set the Kerberos service principal name.
   * @param value the new value of the property.
   */
  @Override
  public void setKerberosSpn(String value) {
    kerberosSpn2 = value;
  }

  /**
   * Get the level of logging.
   * @return the value of the property.
   */
  @Override
  public int getLogLevel() {
    return logLevel4;
  }

  /**
   * Set the level of logging.
   * @param value the new value of the property.
   */
  @Override
  public void setLogLevel(int value) {
    logLevel4 = value;
  }  

  public boolean isLogDebug() {
    return logDebug;
  }
  
  public void setKeyRenegotiationThreshold(long threshold) {
    this.keyRenegotiationThreshold = threshold;
  }
  public long getKeyRenegotiationThreshold() {
    return keyRenegotiationThreshold;
  }


  public void setSshKeepAliveInterval(int value) {
    keepAliveInterval = value;
    // The hook runs on every change. It does nothing in this class, and setListening calls it
    // again with the stored interval after the listener state changes.
    onKeepAliveIntervalChanged(value);
  }


  @Override
  public void reset() {
    // The base settings are reset first and the SSH ones second. Because resetSshDefaults calls
    // setLocalPort and setDefaultTimeout, its values replace whatever the base reset left for
    // those two settings.
    super.reset();
    resetSshDefaults();
  }
  
  private void resetSshDefaults() {
    // A fresh table drops every registered channel, so getChannel throws 1021 for ids registered
    // before the reset.
    this.channels = new Hashtable();
    // Only the fields assigned here are restored. altSshCerts, logDebug, the keepalive settings,
    // maxPacketSize, sshVersionPattern, the signature list, useUdp and the remaining flags keep
    // their current values.
    keyExchangeAlgorithms = KexAlgorithms.defaultKexAlgorithms;
    publicKeyAlgorithms = KexAlgorithms.defaultPublicKeyAlgorithms;
    encryptionAlgorithms = KexAlgorithms.defaultEncryptionAlgorithms;
    macAlgorithms = KexAlgorithms.defaultMacAlgorithms;
    compressionAlgorithms = KexAlgorithms.defaultCompressionAlgorithms;
    certificate = null;  
    authorizedKeys = new Vector();
    remoteSshVersion = "";
    sshBanner = "";
    shutdownChannelOutputOnEof = false;
    authMethods = "password,publickey";
    maxAuthAttempts = 3;
    logLevel4 = 1;  
    keyRenegotiationThreshold = 1073741824L;
    gssapiMechanisms = 0;
    kerberosSpn2 = "";
    utf8Auth = true;
    setLocalPort(22);
    // The timeout passes through the overridden setDefaultTimeout, which rejects negative values
    // before the base setter sees them.
    setDefaultTimeout(60);
    // Must match sshVersionPattern, or ProtocolException 1002 is thrown during construction.
    setRemoteSshVersion("SSH-2.0-IPWorks SSH Daemon 2024");
    setRequireAuth(true);
  }
  

  /**
   * Each key is read when the accessor is bare and written otherwise, and a write returns an empty
   * string. Names that match none of the tests go to the base class. Keys handled here only for
   * reads, such as ClientSSHVersion and NegotiatedStrictKex, fall through on a write and also end
   * up in the base class.
   */
  @Override
  protected String getConfigValue(PropertyAccessor accessor) {
    // A write goes through setRemoteSshVersion, so the new string must match the current
    // SSHVersionPattern. Set the pattern first when changing both.
    if (accessor.matchesName("ServerSSHVersion") || accessor.matchesName("ServerSSHVersionString")) {
      if (accessor.isBare())
        return getRemoteSshVersion();
      setRemoteSshVersion(accessor.getValue());
      return "";
    }
    if ((accessor.matchesName("ClientSSHVersion") || accessor.matchesName("ClientSSHVersionString")) && accessor.isBare()) {
      // The index text names a connection; an unknown id reads as an empty string.
      SSHServerConnection conn = (SSHServerConnection) findConnection(accessor.getIndexText());
      if (conn != null) {
        return conn.getStatus();
      }
      return "";
    } 
    if (accessor.matchesName("ShutdownChannelOutputOnEOF") || accessor.matchesName("ShutdownChannelOnEOF")) {
      // onChannelEvent reads this flag and closes the named channel when it is on.
      if (accessor.isBare())
        return "" + this.shutdownChannelOutputOnEof;
      this.shutdownChannelOutputOnEof = accessor.getBoolean();
      return "";
    } 
    if (accessor.matchesName("SSHEncryptionAlgorithms")) {
      // Reads return the list after the KexAlgorithms check. Writes split the value on commas and
      // validate it before storing.
      if (accessor.isBare())
        return getEncryptionAlgorithmsString();
      setEncryptionAlgorithmsFromString(accessor.getValue());
      return "";
    } 
    if (accessor.matchesName("SSHMacAlgorithms")) {
      if (accessor.isBare())
        return getMacAlgorithmsString();
      setMacAlgorithmsFromString(accessor.getValue());
      return "";
    } 
    if (accessor.matchesName("SSHCompressionAlgorithms")) {
      if (accessor.isBare())
        return getCompressionAlgorithmsString();
      setCompressionAlgorithmsFromString(accessor.getValue());
      return "";
    } 
    if (accessor.matchesName("SSHKeyExchangeAlgorithms")) {
      if (accessor.isBare())
        return getKeyExchangeAlgorithmsString();
      setKeyExchangeAlgorithmsFromString(accessor.getValue());
      return "";
    } 
    if (accessor.matchesName("SSHPublicKeyAlgorithms")) {
      // Reads return the certificate-filtered list from computePublicKeyAlgorithms, not the raw
      // list written here. A written name that no certificate backs therefore does not appear in
      // the result.
      if (accessor.isBare())
        return getPublicKeyAlgorithmsString();
      setPublicKeyAlgorithmsFromString(accessor.getValue());
      return "";
    } 
    if (accessor.matchesName("GSSAPIMechanisms")) {
      if (accessor.isBare())
        return "" + getGssapiMechanisms();
      setGssapiMechanisms(accessor.getInt());
      return "";
    } 
    if (accessor.matchesName("KerberosSPN")) {
      if (accessor.isBare())
        return getKerberosSpn();
      setKerberosSpn(accessor.getValue());
      return "";
    } 
    if (accessor.matchesName("LogDebug")) {
      if (accessor.isBare())
        return "" + this.logDebug;
      this.logDebug = accessor.getBoolean();
      return "";
    } 
    if (accessor.matchesName("LogSSHPackets")) {
      // True means a level above 1. Turning it off caps the level at 1 and leaves lower levels
      // alone, so 3 becomes 1 and 0 stays 0.
      if (accessor.isBare())
        return "" + ((this.logLevel4 > 1));
      if (accessor.getBoolean()) {
        this.logLevel4 = 3;
      } else {
        this.logLevel4 = (this.logLevel4 < 1) ? this.logLevel4 : 1;
      } 
      return "";
    } 
    if (accessor.matchesName("LogSSHPacketsBytes")) {
      // True means a level above 2. Turning it off caps the level at 2, so 3 becomes 2 and
      // LogSSHPackets still reads true.
      if (accessor.isBare())
        return "" + ((this.logLevel4 > 2));
      if (accessor.getBoolean()) {
        this.logLevel4 = 3;
      } else {
        this.logLevel4 = (this.logLevel4 < 2) ? this.logLevel4 : 2;
      } 
      return "";
    } 
    if (accessor.matchesName("KeyRenegotiationThreshold")) {
      if (accessor.isBare())
        return "" + getKeyRenegotiationThreshold();
      setKeyRenegotiationThreshold(accessor.getLong());
      return "";
    } 
    if (accessor.matchesName("MaxAuthAttempts")) {
      if (accessor.isBare())
        return "" + this.maxAuthAttempts;
      this.maxAuthAttempts = accessor.getInt();
      return "";
    } 
    if (accessor.matchesName("UserAuthBanner")) {
      // Per-connection key named by the index text. For an unknown id, both read and write do
      // nothing and return an empty string.
      SSHServerConnection conn1 = (SSHServerConnection) findConnection(accessor.getIndexText());
      if (conn1 != null) {
        if (accessor.isBare())
          return conn1.decryptBuffered();
        conn1.isAeadCipher(accessor.getValue());
      }
      return "";
    } 
    if (accessor.matchesName("KeyboardInteractivePrompts")) {
      SSHServerConnection conn2 = (SSHServerConnection) findConnection(accessor.getIndexText());
      if (conn2 != null) {
        if (accessor.isBare())
          return conn2.encodePrompts();
        conn2.logDebug(accessor.getValue());
      }
      return "";
    } 
    // Needs a channel id in the index text; without one the name falls through to the base class.
    // An unregistered id throws 1021 from getChannel.
    if (accessor.matchesName("AcceptData") && !StringUtil.isNullOrEmpty(accessor.getIndexText())) {
      if (accessor.isBare())
        return "" + getChannel(accessor.getIndexText()).isReadEnabled();
      getChannel(accessor.getIndexText()).setReadEnabled(accessor.getBoolean());
      return "";
    } 
    if (accessor.matchesName("Utf8Auth")) {
      if (accessor.isBare())
        return "" + this.utf8Auth;
      this.utf8Auth = accessor.getBoolean();
      return "";
    } 
    if (accessor.matchesName("SSHKeepAliveInterval")) {
      // Writes go through setSshKeepAliveInterval so the change hook runs, unlike
      // SSHKeepAliveCountMax below, which is stored directly.
      if (accessor.isBare())
        return "" + this.keepAliveInterval;
      setSshKeepAliveInterval(accessor.getInt());
      return "";
    } 
    if (accessor.matchesName("SSHKeepAliveCountMax")) {
      if (accessor.isBare())
        return "" + this.keepAliveCountMax;
      this.keepAliveCountMax = accessor.getInt();
      return "";
    } 
    if (accessor.matchesName("LogLevel")) {
      if (accessor.isBare())
        return "" + this.logLevel4;
      this.logLevel4 = accessor.getInt();
      return "";
    } 
    if (accessor.matchesName("SSHVersionPattern")) {
      // The version string already stored is not rechecked. Only later calls to
      // setRemoteSshVersion are held to the new pattern, including the one made by reset.
      if (accessor.isBare())
        return this.sshVersionPattern;
      this.sshVersionPattern = accessor.getValueString();
      return "";
    } 
    if (accessor.matchesName("SSHPubKeyAuthSigAlgorithms")) {
      if (accessor.isBare())
        return getPubKeyAuthSigAlgorithmsString();
      setPubKeyAuthSigAlgorithmsFromString(accessor.getValue());
      return "";
    } 
    if (accessor.matchesName("SendExtInfoCReply")) {
      if (accessor.isBare())
        return "" + sendExtInfoCReply;
      sendExtInfoCReply = accessor.getBoolean();
      return "";
    } 
    if (accessor.matchesName("AltSSHCertCount")) {
      if (accessor.isBare()) {
        return "" + altSshCerts.size();
      }
      int num = accessor.getInt();
      // Growing appends fresh CertStoreConfig objects, so going from size 1 to 3 adds two. An
      // equal or smaller count goes to Vector.setSize, so going from 3 to 1 drops the last two and
      // a count of 0 empties the list.
      if ((num > 0) && (altSshCerts.size() < num)) {
        while ((num > 0) && (altSshCerts.size() < num)) {
          altSshCerts.add(new CertStoreConfig());
        }
      }
      else {
        altSshCerts.setSize(num);
      }
      return "";
    } 
    if (accessor.matchesName("AltSSHCertStoreType")) {
      int idx = accessor.getIndex();
      // Out-of-range slots are left alone: an index at or past the count reads as an empty string
      // and ignores writes. Raise AltSSHCertCount first.
      if (idx >= altSshCerts.size()) {
        return "";
      }
      if (accessor.isBare())
        return "" + ((CertStoreConfig) altSshCerts.get(idx)).getStoreType();
      ((CertStoreConfig) altSshCerts.get(idx)).setStoreType(accessor.getInt());
      return "";
    } 
    if (accessor.matchesName("AltSSHCertStore")) {
      int idx = accessor.getIndex();
      if (idx >= altSshCerts.size()) {
        return "";
      }
      // Key data crosses this interface as text, through StringUtil.encodeBytes on read and
      // StringUtil.decodeBytes on write.
      if (accessor.isBare())
        return StringUtil.encodeBytes(((CertStoreConfig) altSshCerts.get(idx)).getKeyData());
      ((CertStoreConfig) altSshCerts.get(idx)).setKeyData(StringUtil.decodeBytes(accessor.getValueString()));
      return "";
    } 
    if (accessor.matchesName("AltSSHCertStorePassword")) {
      int idx = accessor.getIndex();
      if (idx >= altSshCerts.size()) {
        return "";
      }
      if (accessor.isBare())
        return ((CertStoreConfig) altSshCerts.get(idx)).getAlias();
      ((CertStoreConfig) altSshCerts.get(idx)).setAlias(accessor.getValueString());
      return "";
    } 
    if (accessor.matchesName("AltSSHCertSubject")) {
      int idx = accessor.getIndex();
      if (idx >= altSshCerts.size()) {
        return "";
      }
      if (accessor.isBare())
        return ((CertStoreConfig) altSshCerts.get(idx)).getSubjectName();
      ((CertStoreConfig) altSshCerts.get(idx)).setSubjectAltName(accessor.getValueString());
      return "";
    } 
    if (accessor.matchesName("MaxPacketSize")) {
      if (accessor.isBare())
        return "" + maxPacketSize;
      maxPacketSize = accessor.getInt();
      return "";
    } 
    if (accessor.matchesName("FireAuthRequestAfterSig")) {
      if (accessor.isBare())
        return "" + fireAuthRequestAfterSig;
      fireAuthRequestAfterSig = accessor.getBoolean();
      return "";
    } 
    if (accessor.matchesName("UseStrictKeyExchange")) {
      if (accessor.isBare())
        return "" + useStrictKeyExchange;
      useStrictKeyExchange = accessor.getInt();
      return "";
    }
    if (accessor.matchesName("IncreaseBufFast")) {
      if (accessor.isBare())
        return increaseBufFast ? "True" : "False";
      increaseBufFast = accessor.getBoolean();
      return "";
    }
    if (accessor.matchesName("NegotiatedStrictKex") && accessor.isBare()) {
      // Read-only per-connection key; an unknown connection id reads as an empty string.
      SSHServerConnection conn = (SSHServerConnection) findConnection(accessor.getIndexText());
      if (conn != null) {
        return "" + conn.isStrictKexNegotiated();
      }
      return "";
    }
    if (accessor.matchesName("MaskPublicKeys")) {
      if (accessor.isBare())
        return maskPublicKeys ? "True" : "False";
      maskPublicKeys = accessor.getBoolean();
      return "";
    }
    if (accessor.matchesName("UseUDP")) {
      // Chooses which branch setListening takes the next time the listener is started or stopped.
      if (accessor.isBare())
        return "" + this.useUdp;
      this.useUdp = accessor.getBoolean();
      return "";
    }
    return super.getConfigValue(accessor);
    
  }
 
  public int getUseStrictKeyExchange(){
    return useStrictKeyExchange;
  }
  
  public String getRemoteSshVersion() {
    return remoteSshVersion;
  }
  
  public void setRemoteSshVersion(String value) {
    // A string that matches none of the sshVersionPattern entries throws 1002. The stored value is
    // replaced only after the check passes.
    if (!SshTransport.matchesAnyPattern(value, sshVersionPattern)) {
      String msg = "Unrecognized remote SSH version string format: " + value;
      throw new ProtocolException(1002, msg);
    }
    remoteSshVersion = value;
  }
  
  public String getAuthMethods() {
    return authMethods;
  }
  
  public void setAuthMethods(String authMethods2) {
    authMethods = authMethods2;
  }
  
  @Override
  public void setDefaultTimeout(int value) {
    // Negative values throw 202 before reaching the base setter.
    if (value < 0) {
      throw new ProtocolException(202, "DefaultTimeout must be a positive value.");
    }
    super.setDefaultTimeout(value);
  }
  
  /**
   * All *FromString setters split on commas and pass the result to the matching array setter,
   * which validates it through KexAlgorithms.
   */
  public void setCompressionAlgorithmsFromString(String value) {
    setCompressionAlgorithms(StringUtil.split(value, ",", true));
  }

  public void setEncryptionAlgorithmsFromString(String value) {
    setEncryptionAlgorithms(StringUtil.split(value, ",", true));
  }

  public void setKeyExchangeAlgorithmsFromString(String value) {
    setKeyExchangeAlgorithms(StringUtil.split(value, ",", true));
  }

  public void setMacAlgorithmsFromString(String value) {
    setMacAlgorithms(StringUtil.split(value, ",", true));
  }

  public void setPublicKeyAlgorithmsFromString(String value) {
    setPublicKeyAlgorithms(StringUtil.split(value, ",", true));
  }
  
  public void setPubKeyAuthSigAlgorithmsFromString(String value) {
    setPubKeyAuthSigAlgorithms(StringUtil.split(value, ",", true));
  }
  

  /**
   * The stored value is what the KexAlgorithms check returns, not the raw array. If the check
   * throws, the previous list stays in place.
   */
  public void setCompressionAlgorithms(final String[] value) {
    this.compressionAlgorithms = KexAlgorithms.checkCompressionAlgorithms(value);
  }

  public void setEncryptionAlgorithms(final String[] value) {
    this.encryptionAlgorithms = KexAlgorithms.checkEncryptionAlgorithms(value);
  }

  public void setKeyExchangeAlgorithms(final String[] value) {
    this.keyExchangeAlgorithms = KexAlgorithms.checkKexAlgorithms(value);
  }

  public void setMacAlgorithms(final String[] value) {
    this.macAlgorithms = KexAlgorithms.checkMacAlgorithms(value);
  }

  public void setPublicKeyAlgorithms(final String[] value) {
    this.publicKeyAlgorithms = KexAlgorithms.checkPublicKeyAlgorithms(value);
  }
  
  public void setPubKeyAuthSigAlgorithms(final String[] value) {
    this.pubKeyAuthSigAlgorithms = KexAlgorithms.checkSignatureAlgorithms(value);
  }
  
  @Override
  public void setListening(boolean value) throws ProtocolException {
    // Requesting the current state does nothing, so a second setListening(true) neither rechecks
    // the certificate nor starts another relay.
    if (value == isListening())
      return;
    // Only starting needs a host certificate with a private key; stopping works without one.
    if (value && (this.certificate == null || !this.certificate.hasPrivateKey()))
      throw new ProtocolException(1301, "No server certificate specified or no private key found."); 
    // In TCP mode the base listener is the whole server, and after each start or stop the
    // keepalive hook is told the current interval.
    if (!useUdp) {
      super.setListening(value);
      onKeepAliveIntervalChanged(this.keepAliveInterval);
    }
    else if (value) {
      // The host and the requested port are read before the base listener starts, because the
      // relay binds to them. channelPort is read after the listener starts.
      final int bindPort = super.getLocalPort();
      final String host = super.getLocalHost();
      super.setListening(value);
      int channelPort = super.getLocalPort();
      // The flag is set before the thread starts so that the wait loops below run. The relay
      // thread clears it on failure, which ends those loops.
      udpActive = true;

      // UDP mode runs a relay on its own thread in front of the listening port
      Thread thread = AbstractStore.newThread(new Runnable() {
        @Override
        public void run() {
          runUdpServer(host, bindPort, channelPort);
        }});
      thread.start();
      // Pumps events until the relay thread has created its server or given up, then until that
      // server reports active or fails. setListening(true) returns only after that.
      while ((udpServer == null) && (udpActive)) {
        doEvents();
      }
      while ((udpServer != null) && (!udpServer.isActive()) && (udpActive)) {
        doEvents();
      }
    }
    else {
      try {
        // The finally block stops the base listener even if deactivating the relay throws.
        udpServer.setActive(value);
      }
      finally {
        super.setListening(value);
        onKeepAliveIntervalChanged(this.keepAliveInterval);
      }
    }
  }
  
  @Override
  public int getLocalPort() {
    // While the relay runs, callers get the relay's port instead of the base listener's.
    if ((useUdp) && (udpServer != null) && (udpActive)) {
      return udpServer.getLocalPort();
    }
    return super.getLocalPort();
  }
  
  /**
   * Both fields are volatile because the relay thread writes them while the thread inside
   * setListening polls them.
   */
  private volatile boolean udpActive;
  private volatile ServerSessionThread udpServer;
  private void runUdpServer(String host, int bindPort, int channelPort) {
    try {
      // The relay is built with channelPort and bound to the host and port the caller asked for.
      udpServer = new ServerSessionThread(channelPort);
      udpServer.setLocalPort(bindPort);
      udpServer.setLocalHost(host);
      udpServer.setRemoteHost("");
      udpServer.setInterfaceName("");

      udpServer.activate();
    }
    catch (Exception ex1) {
      // Clearing the flag on any setup failure is what lets setListening stop waiting.
      udpActive = false;
      return;
    }
    udpServer.getLocalPort();
    // Processes events until the relay stops being active, as after setListening(false), or until
    // an exception clears udpActive.
    while ((udpServer.isActive()) && (udpActive))
      try {
        udpServer.processEvents();
      }
      catch (Exception ex2) {
        udpActive = false;
      }
  }


  public SshChannel getChannel(String key) {
    // An unknown id throws ProtocolException 1021 rather than returning null.
    if (!this.channels.containsKey(key))
      throw new ProtocolException(1021, "Invalid channel id."); 
    return (SshChannel) HashtableUtil.get(this.channels, key);
  }

  public void closeChannel(String key) {
    // An unknown id throws 1021 here before anything is sent.
    SshChannel chan = getChannel(key);
    chan.sendClose();
    chan.sendEof();
  }
  
  /**
   * Changed only through the UseUDP configuration key.
   */
  private boolean useUdp = false;
 
  /**
   * Empty in this class; subclasses can override it. setSshKeepAliveInterval calls it with the new
   * interval, and setListening calls it with the stored interval after a state change.
   */
  protected void onKeepAliveIntervalChanged(int ternaryAvg) {}
  
  @Override
  protected SecureTcpClient createConnection(Socket socket, String connectionId) {
    // All settings are applied to the new connection in this one place. A later change to this
    // object is not pushed to existing connections by this method.
    SSHServerConnection conn = new SSHServerConnection(this, socket, connectionId);
    conn.setHostKey(certificate);
    conn.setAdditionalHostKeys(this.altSshCerts);
    conn.setCompressionAlgorithmList(getCompressionAlgorithms());
    conn.setEncryptionAlgorithmList(getEncryptionAlgorithms());
    conn.setKexAlgorithmList(getKeyExchangeAlgorithms());
    conn.setMacAlgorithmList(getMacAlgorithms());
    // Host key algorithms come from the host and alternate certificates, filtered by
    // SSHPublicKeyAlgorithms. If an RSA-only certificate meets a list naming only ecdsa
    // algorithms, the result is empty, and the connection is refused with 1005.
    String[] algs = getPublicKeyAlgorithms();
    if (algs.length == 0)
      throw new ProtocolException(1005, "The specified certificate does not support any configured SSHPublicKeyAlgorithms."); 
    conn.setHostKeyAlgorithmList(algs);
    conn.setSignatureAlgorithms(getPubKeyAuthSigAlgorithmsString());
    conn.setExtInfoEnabled(isSendExtInfoCReply());
    conn.setSshVersion(remoteSshVersion);
    conn.setForwardCount(getGssapiMechanisms());
    conn.setKerberosSpn(getKerberosSpn());
    conn.getConfigValueByName("LogDebug=" + isLogDebug());
    conn.setLogLevel(getLogLevel());
    conn.trimToSshId(getAuthMethods());
    conn.setKeyRenegotiationThreshold(getKeyRenegotiationThreshold());
    conn.setMaxAuthAttempts(maxAuthAttempts);
    conn.setMaxPacketSize(getMaxPacketSize());
    conn.setKeepAliveInterval(getSshKeepAliveInterval());
    conn.setKeepAliveCountMax(getKeepAliveCountMax());
    conn.setStrictMode(isFireAuthRequestAfterSig());
    conn.setStrictKeyExchangeMode(this.useStrictKeyExchange);
    conn.flushOutput(this.increaseBufFast);
    conn.setMaskPublicKeys(maskPublicKeys);
    return conn;
  }  
    
  @Override
  void waitFor(int ternaryDiff) throws ProtocolException {
    super.waitFor(ternaryDiff);
    // Per-connection waits run only when the server-level interval is positive, and then only for
    // connections whose own interval is positive.
    if (keepAliveInterval > 0) {
      // The loop walks a clone of the connections table, so connections added or removed during
      // the per-connection waits do not disturb the walk.
      Hashtable conns1 = (Hashtable) connections.clone();
      Enumerator enm = HashtableUtil.keys(conns1);
      while (enm.fetchNextItem()) {
        SSHServerConnection conn = (SSHServerConnection) HashtableUtil.get(conns1, enm.getValue());
        if ((conn != null) && (conn.getKeepAliveInterval() > 0))
          conn.waitFor(ternaryDiff); 
      } 
    }
  }
    
  @Override
  protected void processConnection(Object source) {
    SSHServerConnection conn = (SSHServerConnection) source;
    // the accepted socket is taken up first, as ConnectionServer.processConnection does, and
    // waited for: the version exchange that follows writes at once
    synchronized (conn.getSyncObject()) {
      conn.doConnect(true, true);
    }
    conn.resetConnection();
  }
  
  
  /**
   * Maps a certificate to the host key names it can back. Codes 1 and 2 give the rsa and dss names
   * and add the x509v3 variant only when isPrivateKeyAccessible is false. Codes 3 and 4 pick one
   * name from the curve of the extracted key. A null certificate, any other code, or an unlisted
   * curve returns null, and callers treat null as no contribution.
   */
  private String[] getAlgorithmsForCertificate(CertStoreConfig cert) {
    if (cert == null)
      return null;
    if (cert.getKeyAlgorithm() == 1) {
      return (cert.isPrivateKeyAccessible()) ? new String[] { "rsa-sha2-256", "rsa-sha2-512", "ssh-rsa" }
        : new String[] { "rsa-sha2-256", "rsa-sha2-512", "ssh-rsa", "x509v3-sign-rsa" };
    } 
    if (cert.getKeyAlgorithm() == 3) {
      EcKeyParams ecKey = (EcKeyParams) SshTransport.extractKeyObject(cert, true);
      if (ecKey.curve == 0)
        return new String[] { "ecdsa-sha2-nistp256" }; 
      if (ecKey.curve == 1)
        return new String[] { "ecdsa-sha2-nistp384" }; 
      if (ecKey.curve == 2)
        return new String[] { "ecdsa-sha2-nistp521" }; 
    } else if (cert.getKeyAlgorithm() == 4) {
      // Throws 271 in FIPS mode before the key is read, so such a certificate makes
      // computePublicKeyAlgorithms and createConnection fail outright.
      if (AbstractStore.fipsCompliantApi) {
        throw new ProtocolException(271, "EdDSA is not supported in FIPS compliance mode.");
      }
      EcKeyParams ecKey = (EcKeyParams) SshTransport.extractKeyObject(cert, true);
      if (ecKey.curve == 3)
        return new String[] { "ssh-ed25519" }; 
      if (ecKey.curve == 4)
        return new String[] { "ssh-ed448" }; 
    } else if (cert.getKeyAlgorithm() == 2) {
      return (cert.isPrivateKeyAccessible()) ? new String[] { "ssh-dss" } : new String[] { "ssh-dss", "x509v3-sign-dss" };
    } 
    return null;
  }
  
  @Override
  protected void fireAcceptEvent(String connectionId, int port, boolean[] canAccept) {
    if (this.eventListener != null) {
      this.eventListener.writeFlags(connectionId, port, canAccept);
    }
  }
  
 
  
  public void onChannelEvent(String connectionId, String event) {
    // With ShutdownChannelOutputOnEOF on, the event string is taken as a channel id and that
    // channel is closed first. An id not in the table throws 1021, and the listener is then not
    // called.
    if (shutdownChannelOutputOnEof) {
      closeChannel(event);
    }
    if (this.eventListener != null) {
      this.eventListener.writeOwner(connectionId, event);
    }
  }
  
  public void forwardAuthRequest(String connectionId, String overrideId, String user, String value3
    , String value4, boolean[] boolObj, boolean[] canAccept, String[] changeId, String serverAuthId) {
    if (this.eventListener != null) {
      this.eventListener.writeConstraint (connectionId, overrideId, user, value3
        , value4, boolObj, canAccept, changeId, serverAuthId);
    }
  }
  

  public void forwardSignedData(String connectionId, String pkAlg, String sigAlg, byte[] sigData, boolean[] canSign) {
    if (this.eventListener != null) {
      this.eventListener.writeColumn(connectionId, pkAlg, sigAlg, sigData, canSign);
    }
  }
  
  public void forwardData(String connectionId, String user, byte[] value) {
    if (this.eventListener != null) {
      this.eventListener.writeBlob(connectionId, user, value);
    }
  }

  public void forwardCertificateData(String connectionId, String identifier, String user, byte[] certData, boolean[] canAccept) {
    if (this.eventListener != null) {
      this.eventListener.writeIndex(connectionId, identifier, user, certData, canAccept);
    }
  }
  

  public void forwardPublicKey(String connectionId, String algorithm, String base64Key, byte[] signature) {
    if (this.eventListener != null) {
      this.eventListener.writeKey(connectionId, algorithm, base64Key, signature);
    }
  }
  

  public void forwardAuthResult(String connectionId, String user, boolean[] cnt) {
    if (this.eventListener != null) {
      this.eventListener.writeOptions(connectionId, user, cnt);
    }
  }

  public void forwardCredential(String connectionId, String user) {
    if (this.eventListener != null) {
      this.eventListener.writeReference(connectionId, user);
    }
  }

  public void forwardRequest(String connectionId, String password) {
    if (this.eventListener != null) {
      this.eventListener.writeComment(connectionId, password);
    }
  }

  public void forwardCode(String connectionId, String user, int idx) {
    if (this.eventListener != null) {
      this.eventListener.writeCount(connectionId, user, idx);
    }
  }
  
  
  public void onChannelOpened(String connectionId, SshChannel chan) {
    // The channel's command is removed from the shared table before the listener is told, so
    // getChannel no longer finds it from inside the callback.
    HashtableUtil.remove(this.channels, chan.getCommand());
    if (this.eventListener != null) {
      this.eventListener.writePair(connectionId, chan.getCommand());
    }
  }
  
  public void registerChannel(String connectionId, SshChannel chan) {
    // The channel is stored under its command string before the listener is notified, so the
    // listener can already find it with getChannel. A repeated command replaces the older entry.
    HashtableUtil.put(this.channels, chan.getCommand(), chan);
    if (this.eventListener != null) {
      this.eventListener.writeEntry(connectionId, chan.getCommand());
    }
  }
  
  public void forwardRequestData(String connectionId, int fontStyle, String keyAlgorithm, int[] keyStorageType, String[] storeFile
    , String[] storePassword, String[] alias) {
    if (this.eventListener != null) {
      this.eventListener.writeTable(connectionId, fontStyle, keyAlgorithm, keyStorageType, storeFile
      , storePassword, alias);
    }
  }
  
  @Override
  protected void fireEvent(String connectionId, int styleIndex, String text) {
    // One-element arrays act as out parameters. The listener may overwrite the defaults: storage
    // type 2, empty file and password, and alias "*".
    int[] keyStorageType = new int[1];
    String[] storeFile = new String[1];
    String[] storePassword = new String[1];
    String[] alias = new String[1];
    keyStorageType[0] = 2;
    storeFile[0] = "";
    storePassword[0] = "";
    alias[0] = "*";
    forwardRequestData(connectionId, styleIndex, text
        , keyStorageType, storeFile, storePassword, alias);
    // The host key is swapped only when the listener supplies a non-empty store file. Otherwise
    // the connection keeps the keys it got in createConnection.
    if (!StringUtil.isNullOrEmpty(storeFile[0])) {
      CertStoreConfig cert = new CertStoreConfig(keyStorageType[0], storeFile[0], storePassword[0], alias[0]);
      SSHServerConnection conn = (SSHServerConnection) findConnection(connectionId);
      conn.setHostKey(cert);
      // The new certificate replaces every host key, alternates included, so the algorithm list is
      // rebuilt from this certificate alone.
      conn.clearAdditionalHostKeys();
      String[] certAlgs = getAlgorithmsForCertificate(cert);
      String[] hostAlgs;
      // Uses the same fallback and intersection as computePublicKeyAlgorithms, but an empty result
      // is set on the connection rather than rejected.
      if (certAlgs == null) {
        hostAlgs = publicKeyAlgorithms;
      }
      else {
        try {
          hostAlgs = KexAlgorithms.intersect(publicKeyAlgorithms, "public key", certAlgs);
        }
        catch (ProtocolException ex0) {
          hostAlgs = new String[0];
        }
      }
      conn.setHostKeyAlgorithmList(hostAlgs);
    } 
  }

  @Override
  protected void fireClose(String connectionId, int originator, String message) {
    SSHServerConnection conn = (SSHServerConnection) findConnection(connectionId);
    // Every channel of the closing connection leaves the shared table before the listener is told,
    // so later getChannel calls for those channels throw 1021. Null entries are skipped.
    Enumerator enm = HashtableUtil.collectionIterator(conn.getChannels().values());
    while (enm.fetchNextItem()) {
      SshChannel chan = (SshChannel) enm.getValue();
      if (chan != null)
        HashtableUtil.remove(this.channels, chan.getCommand()); 
    } 
    if (eventListener != null) {
      eventListener.writeNamed(connectionId, originator, message);
    }
  }

  public void forwardStatus(String connectionId, int originator, String code, int[] reason, boolean[] language) {
    if (eventListener != null) {
      eventListener.writeSequence(connectionId, originator, code, reason, language);
    }
  }
  
  public void forwardError(String connectionId, int errorType, String errorParam, String port) {
    if (this.eventListener != null) {
      this.eventListener.writeRow(connectionId, errorType, errorParam, port);
    }
  }
}
