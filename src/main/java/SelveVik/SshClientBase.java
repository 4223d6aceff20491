package SelveVik;

import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Hashtable;
import java.util.Vector;

/*
 * This class should manage the tasks of a generic SSH client, such as handling channels, 
 * authenticating, and handling requests. Additional tasks will be performed by subclasses 
 * of this class.
 */
public class SshClientBase
    extends SshTransport
{

  // Initialization /////////////////////////////////////////////////////////////////////////////////////////////
  // Host key and user auth related Configuration Settings
  private CertificateEntry hostKey2 = null;
  private boolean acceptAnyServerHostKey = false;
  private String acceptedFingerprint = "";
  private String caKey = "";
  private String signedSshCert = "";
  private String username = "";
  private String password = "";
  private CertificateEntry serverHostKey = null;
  private String passwordPrompt = "";
  private int authenticationMode = 2;

  // Authentication Settings
  private boolean useNoneAuth = true;
  private boolean doNotRepeatAuthMethods = true;
  private String initKerberosSettings = null;
  private boolean initEcdhKeyExchange = true;

  private boolean allowRejectedSignature = false;
  private int gssapiMechanisms = 0;
  private String kerberosModuleOptions = null;
  private String kerberosKdc = null;
  private boolean autoSetKerberosProps2 = false;

  private final static byte[] EMPTY_SIGNATURE = {'*'};

  // Reconnection Configuration Settings
  private int autoReconnect2 = 0;
  private int maxRetryCount = 0;
  private int retryInterval = 5;

  // Fingerprint Algorithm Configuration Settings
  private int fingerprintEncoding = 0;
  private String fingerprintHashAlgorithm = "SHA256";

  // Additional internal configuration settings
  private CertificateEntry currentHostKey = null;

  // Reconnection Configuration Settings
  private long nextReconnectTime = 0;
  private int reconnectAttempts = 0;
  private boolean reconnectPending = false;
  private boolean reconnecting = false;

  // Authentication Settings
  private int enablePageantAuth = 0;
  private boolean fallbackKeyboardAuth = false;
  private boolean waitForChannelClose = true;
  private boolean waitForServerDisconnect = false;
  // Whether logoff processes messages on this thread while it waits for the channels or the server.
  private boolean attachOnLogoff = true;
  // Set once user authentication succeeded; cleared when the connection ends.
  private boolean authenticated = false;
  protected boolean loggingOff = false;

  private boolean tryAllAuthMethods = false;
  private boolean fallbackPasswordAuth = false;
  private byte[] kerberosToken = null;
  private byte[] kerberosServerToken = null;
  private KerberosTokenProvider kerberosContext = null;

  private SshAuthListener authListener = null;
  private SshClientListener clientListener = null;

  public SshClientBase(Object owner, Object prevConnection)
  {
    super(owner, null, prevConnection);

    if (owner instanceof SshClientListener)
      clientListener = (SshClientListener) owner;
    if (owner instanceof SshAuthListener)
      authListener = (SshAuthListener) owner;
    resetDefaults();

  }

  private void resetDefaults()
  {

    // Initializing the connection Settings
    hostKey2 = null;
    acceptAnyServerHostKey = false;
    acceptedFingerprint = "";
    caKey = "";
    signedSshCert = "";
    username = "";
    password = "";
    serverHostKey = null;
    passwordPrompt = "";
    authenticationMode = 2;

    // Initializing the authentication Settings
    useNoneAuth = true;
    doNotRepeatAuthMethods = true;
    initKerberosSettings = null;
    initEcdhKeyExchange = true;

    allowRejectedSignature = false;
    gssapiMechanisms = 0;
    kerberosModuleOptions = null;
    kerberosKdc = null;
    autoSetKerberosProps2 = false;

    // Initializing the reconnection Settings
    autoReconnect2 = 0;
    maxRetryCount = 0;
    retryInterval = 5;
    nextReconnectTime = 0;
    reconnectAttempts = 0;
    reconnectPending = false;
    reconnecting = false;

    // transport default values
    setSshVersion("SSH-2.0-IPWorks SSH Client 2024"); //$NON-NLS-1$
    dhGroupBits = 2048;

  }

  @Override
  public void setOwner(Object owner)
  {

    if (owner instanceof SshClientListener)
      clientListener = (SshClientListener) owner;
    if (owner instanceof SshAuthListener)
      authListener = (SshAuthListener) owner;
    super.setOwner(owner);
  }

  // Client methods //////////////////////////////////////////////////////////////////////////////////////////////

  public boolean isAuthenticated()
  {
    return authenticated;
  }

  public int getAutoReconnectCount()
  {
    return autoReconnect2;
  }

  public int getMaxRetryCount()
  {
    return maxRetryCount;
  }

  public int getRetryInterval()
  {
    return retryInterval;
  }
  
  public boolean isAcceptAnyServerHostKey()
  {
    return acceptAnyServerHostKey;
  }
  
  public String getUsername()
  {
    return username;
  }
  
  
  public String getPassword()
  {
    return password;
  }

  public int getAuthenticationMode()
  {
    return authenticationMode;
  }

  public int getGssapiMechanisms()
  {
    return gssapiMechanisms;
  }
  
  public String getCaKey()
  {
    return caKey;
  }

  public void setAutoReconnect(int autoReconnect)
  {
    this.autoReconnect2 = autoReconnect;
  }

  public void setAcceptAnyServerHostKey(boolean acceptAnyServerHostKey)
  {
    this.acceptAnyServerHostKey = acceptAnyServerHostKey;
  }

  public void setUsername(String username)
  {
    this.username = username;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }

  public void setAuthenticationMode(int mode)
  {
    authenticationMode = mode;
  }

  public void setGssapiMechanisms(int mechanism)
  {
    gssapiMechanisms = mechanism;
  }

  public void setCaKey(String caKey)
  {
    this.caKey = caKey;
    String[] filteredAlg = getSignatureAlgorithmList();
    Vector temp = new Vector<String>();
    if (!StringUtil.isEmpty(caKey))
      temp.add(""); //$NON-NLS-1$
    for (int i = 0; i < filteredAlg.length; i++)
      if (!filteredAlg[i].equalsIgnoreCase("")) //$NON-NLS-1$
        temp.add(filteredAlg[i]);
    String[] filtered = new String[temp.size()];
    for (int i = 0; i < temp.size(); i++)
      filtered[i] = (String) temp.get(i);
    setHostKeyAlgorithmList(filtered);
  }

  public void setFingerprintHashAlgorithm(String hashAlg)
  {
    fingerprintHashAlgorithm = hashAlg;
  }

  public String getFingerprintHashAlgorithm()
  {
    return fingerprintHashAlgorithm;
  }

  @Override
  public void reset()
  {
    super.reset();
    resetDefaults();
  }

  protected void onReconnected()
  {
  }

  protected void reportReconnectError(int errorCode, String description, int reconnectionAttempt, int retriesLeft)
  {
  }

  protected void connectOnce()
  {
    if (isConnected())
      return;

    boolean[] skipped = {false};
    int retriesLeft = (getMaxRetryCount() <= 0 ? -1 : getMaxRetryCount() - reconnectAttempts - 1);

    onRetryCheck(getHost(), getPort(), this.reconnectAttempts + 1, retriesLeft, this.getMaxRetryCount(), this.getRetryInterval(), 0, 0, skipped);
    if (skipped[0])
    {
      reconnectPending = false;
      return;
    }

    synchronized (syncObject)
    {
      try
      {
        connect(true);
        if (isConnected())
        {
          reconnectAttempts = 0;

          onReconnected();
        }
      }
      catch (Exception ex)
      {
        if ( !isConnected())
        {
          onStatus(ProviderException.errorCodeOf(ex), ProviderException.describe(ex));
          reportReconnectError(ProviderException.errorCodeOf(ex), ProviderException.describe(ex), this.reconnectAttempts + 1, retriesLeft);
        }
        throw new ProviderException(ex);
      }
    }
  }

  protected void reconnect()
  {

    // Do not attempt reconnection if it is already being done or 
    // if the maximum number of attempts has been reached.
    if (reconnecting)
      return;

    if (this.getMaxRetryCount() > 0 && this.reconnectAttempts >= this.getMaxRetryCount())
      return;

    // Do not attempt reconnection if it is not yet time for the next one.
    if (System.currentTimeMillis() < this.nextReconnectTime)
      return;

    // Only one reconnect can be done at one time.
    // if another reconnect is being attempted do not do it.
    try
    {
      this.reconnecting = true;

      this.connectOnce();
      this.reconnectAttempts = 0;
    }
    catch (Exception ex)
    {

      this.reconnectAttempts++;

      // Error 301 stops further reconnection attempts.
      if (ex instanceof ProviderException && ((ProviderException) ex).getErrorCode() == 301)
      {
        this.reconnectPending = false;
        this.reconnectAttempts = 0;
      }

    }
    finally
    {

      // If there is a limit of retries and the maximum has been reached
      // there are no more retries pending
      if (this.reconnectPending && this.getMaxRetryCount() > 0 && this.reconnectAttempts >= this.getMaxRetryCount())
      {
        this.reconnectPending = false;
        if (!isConnected())
          onStatus(1037, "Reconnection attempts stopped. MaxRetryCount reached."); //$NON-NLS-1$
      }

      // Set the next time for reconnection and mark the reconnect flag as false.
      this.nextReconnectTime = System.currentTimeMillis() + this.retryInterval * 1000;
      this.reconnecting = false;
    }
  }

  @Override
  void waitFor(int timeOut)
      throws ProviderException
  {
    Exception ex = null;
    try
    {
      super.waitFor(timeOut);
    }
    catch (Exception e)
    {
      ex = e;
    }

    if ( !reconnecting && reconnectPending && getAutoReconnectCount() > 0)
    {

      if (ex != null)
      {
        onStatus(ProviderException.errorCodeOf(ex), ProviderException.describe(ex));
        resetState();
      }

      synchronized (syncObject)
      {
        reconnect();
      }

    }
    else if (ex != null)
    {
      throw new ProviderException(ex);
    }
  }

  @Override
  protected String getConfigValue(ConfigSetting attr)
  {
    if (attr.matchesName("UseNone"))
    { //$NON-NLS-1$

      if (attr.isBare())
      {
        return useNoneAuth + ""; //$NON-NLS-1$
      }
      useNoneAuth = attr.getBoolean();

    }
    else if (attr.matchesName("AcceptAnyServerCert") || attr.matchesName("SSHAcceptAnyServerHostKey"))
    { //$NON-NLS-1$ //$NON-NLS-2$

      if (attr.isBare())
      {
        return this.isAcceptAnyServerHostKey() + ""; //$NON-NLS-1$
      }
      this.setAcceptAnyServerHostKey(attr.getBoolean());

    }
    else if (attr.matchesName("SSHAcceptServerHostKeyFingerPrint"))
    { //$NON-NLS-1$

      if (attr.isBare())
      {
        return acceptedFingerprint;
      }
      acceptedFingerprint = attr.getValue();

    }
    else if (attr.matchesName("SSHAcceptServerCAKey"))
    { //$NON-NLS-1$

      if (attr.isBare())
      {
        return getCaKey();
      }
      setCaKey(attr.getValue());

    }
    else if (attr.matchesName("DoNotRepeatAuthMethods"))
    { //$NON-NLS-1$

      if (attr.isBare())
      {
        return doNotRepeatAuthMethods + ""; //$NON-NLS-1$
      }
      doNotRepeatAuthMethods = attr.getBoolean();

    }
    else if (attr.matchesName("ClientSSHVersion") || attr.matchesName("ClientSSHVersionString"))
    { //$NON-NLS-1$ //$NON-NLS-2$

      if (attr.isBare())
      {
        return getSshVersion();
      }
      setSshVersion(attr.getValue());

    }
    else if ((attr.matchesName("ServerSSHVersion") || attr.matchesName("ServerSSHVersionString")) && attr.isBare())
    { //$NON-NLS-1$ //$NON-NLS-2$

      return getServerSshVersion();

      //AUTHENTICATION Settings //////////////////////////////////////////////////////////////////
    }
    else if (attr.matchesName("KerberosRealm"))
    { //$NON-NLS-1$

      if (attr.isBare())
      {
        return initKerberosSettings;
      }
      initKerberosSettings = attr.getValueString();

    }
    else if (attr.matchesName("KerberosModuleOptions"))
    { //$NON-NLS-1$

      if (attr.isBare())
      {
        return kerberosModuleOptions;
      }
      kerberosModuleOptions = attr.getValue();

    }
    else if (attr.matchesName("KerberosKDC"))
    { //$NON-NLS-1$

      if (attr.isBare())
      {
        return kerberosKdc;
      }
      kerberosKdc = attr.getValue();

    }
    else if (attr.matchesName("AutoSetKerberosProps"))
    { //$NON-NLS-1$

      if (attr.isBare())
      {
        return autoSetKerberosProps2 + ""; //$NON-NLS-1$
      }
      autoSetKerberosProps2 = attr.getBoolean();

    }
    else if (attr.matchesName("KerberosDelegation"))
    { //$NON-NLS-1$

      if (attr.isBare())
      {
        return initEcdhKeyExchange + ""; //$NON-NLS-1$
      }
      initEcdhKeyExchange = attr.getBoolean();

    }
    else if (attr.matchesName("GSSAPIMechanisms"))
    { //$NON-NLS-1$

      if (attr.isBare())
      {
        return getGssapiMechanisms() + ""; //$NON-NLS-1$
      }
      setGssapiMechanisms(attr.getInt());

    }
    else if (attr.matchesName("PreferredDHGroupBits"))
    { //$NON-NLS-1$

      if (attr.isBare())
      {
        return dhGroupBits + ""; //$NON-NLS-1$
      }
      dhGroupBits = KexAlgorithms.normalizeGroupBits(attr.getInt());

    }
    else if (attr.matchesName("MaxDHGroupBits"))
    { //$NON-NLS-1$

      if (attr.isBare())
      {
        return dhMaxBits + ""; //$NON-NLS-1$
      }
      dhMaxBits = KexAlgorithms.normalizeMaxGroupBits(attr.getInt());

    }
    else if (attr.matchesName("AllowRejectedSignature"))
    { //$NON-NLS-1$

      if (attr.isBare())
      {
        return allowRejectedSignature + ""; //$NON-NLS-1$
      }
      allowRejectedSignature = attr.getBoolean();

    }
    else if (attr.matchesName("UpdateTerminalSize") && !attr.isBare())
    {

      String[] tokens = StringUtil.split(attr.getValue(), ","); //$NON-NLS-1$
      if (tokens.length == 4)
      {
        updateTerminalSize(getChannel(tokens[0]), (int) StringUtil.parseLong(tokens[1]), (int) StringUtil.parseLong(tokens[2]), 
            compareStringsIgnoreCase(tokens[3], "true") == 0); //$NON-NLS-1$
      }

    }
    else if (attr.matchesName("SignedSSHCert"))
    { //$NON-NLS-1$

      if (attr.isBare())
      {
        return signedSshCert + ""; //$NON-NLS-1$
      }
      signedSshCert = attr.getValue();

    }
    else if (attr.matchesName("SSHPubKeyAuthSigAlgorithms"))
    { //$NON-NLS-1$

      if (attr.isBare())
      {
        return this.getSignatureAlgorithms();
      }
      setSignatureAlgorithms(attr.getValue());

    }
    else if (attr.matchesName("PasswordPrompt"))
    { //$NON-NLS-1$

      if (attr.isBare())
      {
        return passwordPrompt;
      }
      passwordPrompt = attr.getValue();

    }
    else if (attr.matchesName("AutoReconnect"))
    { //$NON-NLS-1$

      if (attr.isBare())
      {
        return this.getAutoReconnectCount() + ""; //$NON-NLS-1$
      }
      autoReconnect2 = attr.getInt();

    }
    else if (attr.matchesName("MaxRetryCount"))
    { //$NON-NLS-1$

      if (attr.isBare())
      {
        return this.getMaxRetryCount() + ""; //$NON-NLS-1$
      }
      maxRetryCount = attr.getInt();

    }
    else if (attr.matchesName("RetryInterval"))
    {

      if (attr.isBare())
      {
        return this.getRetryInterval() + ""; //$NON-NLS-1$
      }
      retryInterval = attr.getInt();
    }
    else if (attr.matchesName("SSHFingerprintHashAlgorithm"))
    { //$NON-NLS-1$

      if (attr.isBare())
      {
        return getFingerprintHashAlgorithm();
      }
      setFingerprintHashAlgorithm(attr.getValue());

    }
    else if (attr.matchesName("SSHFingerprintEncoding"))
    { //$NON-NLS-1$

      if (attr.isBare())
      {
        return this.fingerprintEncoding + ""; //$NON-NLS-1$
      }
      this.fingerprintEncoding = attr.getInt();

    }
    else if (attr.matchesName("EnablePageantAuth"))
    { //$NON-NLS-1$

      if (attr.isBare())
      {
        return enablePageantAuth + ""; //$NON-NLS-1$
      }
      enablePageantAuth = attr.getInt();

    }
    else if (attr.matchesName("FallbackKeyboardAuth"))
    { //$NON-NLS-1$

      if (attr.isBare())
      {
        return fallbackKeyboardAuth + ""; //$NON-NLS-1$
      }
      fallbackKeyboardAuth = attr.getBoolean();

    }
    else if (attr.matchesName("FallbackPasswordAuth"))
    { //$NON-NLS-1$

      if (attr.isBare())
      {
        return fallbackPasswordAuth + ""; //$NON-NLS-1$
      }
      fallbackPasswordAuth = attr.getBoolean();

    }
    else if (attr.matchesName("WaitForServerDisconnect"))
    { //$NON-NLS-1$

      if (attr.isBare())
      {
        return waitForServerDisconnect + ""; //$NON-NLS-1$
      }
      waitForServerDisconnect = attr.getBoolean();

    }
    else if (attr.matchesName("WaitForChannelClose"))
    { //$NON-NLS-1$

      if (attr.isBare())
      {
        return waitForChannelClose + ""; //$NON-NLS-1$
      }
      waitForChannelClose = attr.getBoolean();

    }
    else if (attr.matchesName("TryAllAvailableAuthMethods"))
    { //$NON-NLS-1$

      if (attr.isBare())
      {
        return tryAllAuthMethods + ""; //$NON-NLS-1$
      }
      tryAllAuthMethods = attr.getBoolean();

    }
    else if (attr.matchesName("SSHFingerPrintMD5") && attr.isBare())
    { //$NON-NLS-1$

      if (currentHostKey != null)
      {
        return fingerprintEncoding == 0 ? currentHostKey.getSshFingerprint("") : StringUtil.encodeBase64( //$NON-NLS-1$
            StringUtil.decodeHex(currentHostKey.getSshFingerprint("").replace(":", ""))); //$NON-NLS-1$ //$NON-NLS-2$
      }

    }
    else if (attr.matchesName("SSHFingerPrintSHA1") && attr.isBare())
    { //$NON-NLS-1$
      if (currentHostKey != null)
      {
        return fingerprintEncoding == 0 ? currentHostKey.getSshFingerprint("SHA1") : StringUtil.encodeBase64( //$NON-NLS-1$
            StringUtil.decodeHex(currentHostKey.getSshFingerprint("SHA1").replace(":", ""))); //$NON-NLS-1$ //$NON-NLS-2$
      }

    }
    else if (attr.matchesName("SSHFingerPrintSHA256") && attr.isBare())
    { //$NON-NLS-1$
      if (currentHostKey != null)
      {
        return fingerprintEncoding == 0 ? currentHostKey.getSshFingerprint("SHA256") : StringUtil.encodeBase64( //$NON-NLS-1$
            StringUtil.decodeHex(currentHostKey.getSshFingerprint("SHA256").replace(":", ""))); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
    else if (attr.matchesName("SendExtInfoC"))
    { //$NON-NLS-1$

      if (attr.isBare())
      {
        return extInfoClient + ""; //$NON-NLS-1$
      }
      extInfoClient = attr.getBoolean();

    }
    else
    {
      return super.getConfigValue(attr);
    }

    return ""; //$NON-NLS-1$
  }

  @Override
  public void connect(boolean connect)
  {
    synchronized (syncObject)
    {

      if (connect)
      {

        if (isConnected())
        {
          // Throw an exception if connected, don't create a new socket
          String errorMessage = "Already connected. If you want to reconnect, close the current connection first."; //$NON-NLS-1$
          throw new ProviderException(104, errorMessage);
        }

        //Open the SSHProvider socket and process the SSH protocol
        try
        {
          resetConnection();
          this.reconnectPending = true;
        }
        catch (Exception ex)
        {
          super.connect(false);
          if (ex instanceof ProviderException)
          {
            throw new ProviderException(ex);
          }
          else
          {
            String message = "SSH connection failed: " + ProviderException.describe(ex); //$NON-NLS-1$
            throw new ProviderException(ex, 1036, message);
          }
        }
      }
      else
      {
        // Logging off.
        if (!isConnected())
          return;

        prepareLogoff();

        this.reconnectPending = false;

        this.loggingOff = true;

        try
        {

          // Sends the EOF signal to the client channels to enable an 
          // orderly channel shutdown.
          Hashtable channels = getChannels();
          for (Enumerator keys = HashtableUtil.keys(channels); keys.fetchNextItem(); )
          {
            String channelId = (String) keys.getValue();
            try
            {
              SshChannel channel =  (SshChannel) HashtableUtil.get(channels, channelId);
              channel.sendEof();
            }
            catch (Exception e)
            {
            }
          }

          // Send the SshMsgDisconnect packet
          sendDisconnect(11, "logoff"); //$NON-NLS-1$

          // Whether message processing is attached while waiting for the channels or the server
          boolean attached = (attachOnLogoff && (waitForChannelClose || waitForServerDisconnect));

          try
          {
            // Attaches the processing of messages until all channels are closed or until an 
            // SshMsgDisconnect is received from the server
            if (attached)
              attachMasterThread();

            if (waitForChannelClose)
              while (isConnected() && HashtableUtil.size(channels) > 0)
                waitRemaining();

          }
          finally
          {
            // Now that the user issued the SshMsgDisconnect, he should not need 
            // any of the defined channels.
            channels.clear();

            if (waitForServerDisconnect)
              // Attaches the processing of messages until server issues SshMsgDisconnect
              while (isConnected())
                waitRemaining();
            else
              super.connect(false);

            if (attached)
              popMasterThread();
          }

        }
        finally
        {
          this.loggingOff = false;
        }

      }

    }

  }

  // Clears what belongs to one connection before it is made again.
  private void resetState()
  {
    authenticated = false;
    kerberosToken = null;
    kerberosServerToken = null;
  }

  // Hook called before logging off; does nothing here.
  private void prepareLogoff()
  {
  }

  @Override
  protected void resetConnection()
  {
    resetState();
    serverHostKey = null;
    setAcceptAnyServerHostKey(acceptAnyServerHostKey);
    setStrictMode(true);
    resetMasterThread();

    // the TCP connection comes first: the version exchange and key exchange run over it
    if (!isConnected())
    {
      super.connect(true);
    }

    super.resetConnection();

    authenticate("ssh-connection"); //$NON-NLS-1$
    this.popMasterThread();

  }

  /**
   * Disconnects the client. Closes all channels and then sends an disconnect.
   */
  public void logoff()
  {
    logMessage(1, "Starting SSH client logoff", "Info");
    connect(false);
  }

  // Transport level /////////////////////////////////////////////////////////////////////////////////////////////

  @Override
  protected void initialize()
  {
    setRemotePort(22);
  }

  @Override
  protected String chooseAlgorithm(String[] clientAlgorithms, String[] serverAlgorithms)
  {
    return firstCommon(clientAlgorithms, serverAlgorithms);

  }

  @Override
  public void sendDhPublicValue(BigInteger e)
  {
    this.dhInitValue = e;
  }

  public void setDhReplyValue(BigInteger f)
  {
    this.dhReplyValue = f;
  }

  public void setEcPointB(byte[] s)
  {
    this.ecPointB = s;
  }

  public void setEcPointA(byte[] r)
  {
    this.ecPointA = r;
  }

  @Override
  public void prepareExchangeHash()
  {

    if (KexAlgorithms.isEcdh(kexAlgorithm) || KexAlgorithms.isGssEcdh(kexAlgorithm))
    {
      byte[] secretValue = null;

      try
      {
        secretValue = CryptoFacade.ecdhDerive(ecCurve,
            new EcKeyParams(ecCurve.curve, ecPointA));
      }
      catch (Exception ex)
      {
        onStatus(1038, ProviderException.describe(ex));
      }

      // set shared key K  - uses z from ECDH
      sharedSecret = new BigInteger(1, secretValue);

    }
    else
    {
      try
      {
        sharedSecret = CryptoFacade.modPow(dhReplyValue, dhPrivateValue, dhPrime, dhGenerator);
      }
      catch (Exception ex)
      {
        onStatus(1034, ProviderException.describe(ex));
      }
    }
  }

  @Override
  public void setLocalVersion(String version)
  {
    this.localIdentification = version;
  }

  @Override
  public void setRemoteVersion(String version)
  {
    this.remoteIdentification = version;
  }

  public String getServerSshVersion()
  {
    return remoteIdentification;
  }

  @Override
  public void setLocalKexPayload(byte[] payload)
  {
    this.localKexInit = payload;

  }

  @Override
  public void setRemoteKexPayload(byte[] payload)
  {
    this.remoteKexInit = payload;
  }

  @Override
  protected void readKexInit(BinaryPacketBuffer packet)
  {
    super.readKexInit(packet);

    if (KexAlgorithms.isDhGroupExchange(kexAlgorithm))
    {
      // First step of DH "group exchange". Send a "request" asking the server to send a 
      // group from which it would like to generate key.
      sendDhGroupRequest();

    }
    else if (KexAlgorithms.isEcdh(kexAlgorithm))
    {
      // First step of an ECDH key exchange. Create a new EC key and send it to the server.
      sendEcdhRequest();

    }
    else if (KexAlgorithms.isGssKeyExchange(kexAlgorithm))
    {
      // Kerberized ECDH or traditional DH key exchange: the Kerberos token is sent 
      // together with the client's public value.
      byte[] clientPublicKey = EMPTY_BYTES;

      if (KexAlgorithms.isGssEcdh(kexAlgorithm))
      {
        sendEcdhRequest();
        clientPublicKey = this.ecPointB;
      }
      else
      {
        initDhGroup();
        clientPublicKey = getDhInitValue().toByteArray();
      }

      // Create a Kerberos context and get token from KDC
      initKerberosContext();

      BinaryPacketBuffer packetToServer = newPacket((byte) 30);
      packetToServer.writeBlob(kerberosToken);
      packetToServer.writeBlob(clientPublicKey);

      sendPacketForced(packetToServer, true);

    }
    else
    {
      // Key exchange initialization request for "normal" (i.e. non-DH "group exchange" kex type) Diffie Hellman.
      initDhGroup();

      logMessage("Sending Diffie-Hellman key exchange initialization request."); //$NON-NLS-1$

      BinaryPacketBuffer packetToServer = newPacket((byte) 30);
      packetToServer.writeBlob(getDhInitValue().toByteArray());
      sendPacketForced(packetToServer, true);
    }
  }

  protected void sendDhGroupRequest()
  {

    // Sends the key exchange init packet for a Diffie-Hellman "group exchange" key exchange.
    logMessage("Sending Diffie-Hellman Group key exchange initialization request."); //$NON-NLS-1$

    BinaryPacketBuffer packetToServer = newPacket((byte) 34);
    packetToServer.writeUInt32(1024);
    packetToServer.writeUInt32(dhGroupBits);
    packetToServer.writeUInt32(dhMaxBits);
    sendPacketForced(packetToServer, true);

  }

  protected void sendEcdhRequest()
  {

    // Send the key exchange init packet for an ECDH key exchange.
    logMessage("Sending ECDH key exchange initialization request."); //$NON-NLS-1$

    try
    {

      BinaryPacketBuffer packetToServer = newPacket((byte) 30);

      if (kexAlgorithm.equals("ecdh-sha2-nistp256") || kexAlgorithm.equals(KexAlgorithms.KEX_ECDH_NISTP256)) //$NON-NLS-1$
      {
        ecCurve = CryptoFacade.generateEdDsaKey(0);
        kexDigest.initDigest("SHA256"); //$NON-NLS-1$
      }
      else if (kexAlgorithm.equals("ecdh-sha2-nistp384")) //$NON-NLS-1$
      {
        ecCurve = CryptoFacade.generateEdDsaKey(1);
        kexDigest.initDigest("SHA384"); //$NON-NLS-1$
      }
      else if (kexAlgorithm.equals("ecdh-sha2-nistp521")) //$NON-NLS-1$
      {
        ecCurve = CryptoFacade.generateEdDsaKey(2);
        kexDigest.initDigest("SHA512"); //$NON-NLS-1$
      }
      else if (kexAlgorithm.equals("curve25519-sha256") || kexAlgorithm.equals("") || kexAlgorithm.equals(KexAlgorithms.KEX_CURVE25519)) //$NON-NLS-1$ //$NON-NLS-2$
      {
        ecCurve = CryptoFacade.generateEdDsaKey(5);
        kexDigest.initDigest("SHA256"); //$NON-NLS-1$
      }

      byte[] clientPublicECKey = EMPTY_BYTES;

      if (kexAlgorithm.equals("curve25519-sha256") || kexAlgorithm.equals("") || kexAlgorithm.equals(KexAlgorithms.KEX_CURVE25519)) //$NON-NLS-1$ //$NON-NLS-2$
        clientPublicECKey = ecCurve.publicKey;
      else
        //we use this in the first key exchange
        clientPublicECKey = ecCurve.getEncodedPoint(false);

      setEcPointB(clientPublicECKey);

      if ( !KexAlgorithms.isGssKeyExchange(kexAlgorithm))
      { //if not kerberos based key exchange
        packetToServer.writeBlob(clientPublicECKey);
        sendPacketForced(packetToServer, true);
      }

    }
    catch (ProtocolException err)
    {
      throw new ProviderException(1038, ProviderException.describe(err));
    }
  }

  protected void handleDhGroup(BinaryPacketBuffer packet)
  {
    // Save the received group P and G values
    dhPrime = new BigInteger(1, packet.readBlob());
    dhGenerator = new BigInteger(1, packet.readBlob());
    int groupOrder = dhPrime.bitLength();

    try
    {
      // Set the case appropriate digest algorithm
      if (kexAlgorithm.equals(KexAlgorithms.KEX_DH_GEX_SHA256))
        kexDigest.initDigest("SHA256"); //$NON-NLS-1$
      else
        kexDigest.initDigest("SHA1"); //$NON-NLS-1$

      // Set a random private x and compute modPow result - sent as e to server.
      BigInteger[] x_and_e = CryptoFacade.modExpRandom(dhGenerator, dhPrime, groupOrder);
      dhPrivateValue = x_and_e[0];
      sendDhPublicValue(x_and_e[1]);

    }
    catch (ProtocolException err)
    {
      String message = "Cannot set diffie-hellman group: " + ProviderException.describe(err); //$NON-NLS-1$
      throw new ProviderException(1034, message);
    }

    // Logging the successful choice of a Safe Prime.
    logMessage("Sending Diffie-Hellman group exchange init message. Server selected safe prime with order of " + groupOrder + " bits."); //$NON-NLS-1$

    // Send a SSH_MSG_KEXDH_GEX_INIT message to the server. This consists of a 
    // single MPInt e that is computed as modPow result of the server's public key and 
    // a randomly generated private key.
    BinaryPacketBuffer packetToSend = newPacket((byte) 32);
    packetToSend.writeBlob(dhInitValue.toByteArray());
    sendPacketForced(packetToSend, true);

  }

  protected void verifyDhReply(BinaryPacketBuffer packet)
  {
    // Log the verification start.
    logMessage("Verifying server's Diffie-Hellman key exchange response."); //$NON-NLS-1$

    // Get the server's host key. Notify the listener so that it can provide a positive response, or error out. 
    byte[] serverPublicHostKey = packet.readBlob();

    setHostKeyData(serverPublicHostKey);

    byte[] signedHostKey = EMPTY_BYTES;
    boolean isSignatureValid = false;
    String subjectName = ""; //$NON-NLS-1$
    String issuerName = ""; //$NON-NLS-1$

    CertificateEntry certEntry = null;

    if (hostKeyAlgorithm.equalsIgnoreCase("")) // ssh certificate //$NON-NLS-1$
    {

      Hashtable sshCert = parseHostKeyCertificate(serverPublicHostKey);
      certEntry = new CertificateEntry(10, (byte[])HashtableUtil.get(sshCert, "HostKey"), "", ""); //$NON-NLS-1$ //$NON-NLS-2$
      signedHostKey = (byte[])HashtableUtil.get(sshCert, "CAKey"); //$NON-NLS-1$
      isSignatureValid = StringUtil.equalsIgnoreCase("true", (String)HashtableUtil.get(sshCert, "Result")); //$NON-NLS-1$ //$NON-NLS-2$

    }
    else if (isX509Signature(hostKeyAlgorithm))
    { //x509 cert

      // Create the new, temporary CertificateEntry class and fill it with fields from the host key data.
      certEntry = new CertificateEntry(serverPublicHostKey);
      // remember filtered (server) fingerprint
      subjectName = certEntry.getSubjectName();
      issuerName = certEntry.getIssuerName();

    }
    else
    {
      certEntry = new CertificateEntry(10, serverPublicHostKey, "", ""); //$NON-NLS-1$ //$NON-NLS-2$
    }

    if (serverHostKey == null)
    {
      serverHostKey = certEntry;

      // Result of the host key check; starts with the AcceptAnyServerHostKey setting.
      boolean[] results = {acceptAnyServerHostKey};

      if (hostKey2 != null)
      {

        PublicKey publicKeyBefore = hostKey2.getPublicKey();
        PublicKey publicKeyAfter = serverHostKey.getPublicKey();

        if (publicKeyBefore != null && publicKeyAfter != null)
        {

          results[0] = (publicKeyBefore.equals(publicKeyAfter));

        }

      }

      String filteredFp = fingerprintEncoding == 0 ? serverHostKey.getSshFingerprint(getFingerprintHashAlgorithm()) : StringUtil.encodeBase64(StringUtil
          .decodeHex(serverHostKey.getSshFingerprint(getFingerprintHashAlgorithm()).replace(":", ""))); //$NON-NLS-1$ //$NON-NLS-2$
      if (acceptedFingerprint != null && acceptedFingerprint.length() > 0)
      {
        String[] fingerPrints = StringUtil.split(acceptedFingerprint, ",", true, false); //$NON-NLS-1$
        if (fingerPrints != null && fingerPrints.length > 0)
        {

          for (int i = 0; !results[0] && i < fingerPrints.length; i++)
          {
            results[0] |= filteredFp.equalsIgnoreCase(fingerPrints[i]);
          }

          if ( !results[0])
          { // look for fingerprint using other algorithms
            String[] fpalgs = {"SHA256", "SHA1", ""}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            for (int i = 0; i < fpalgs.length; i++)
            {
              if (StringUtil.equalsIgnoreCase(fpalgs[i], getFingerprintHashAlgorithm()))
              {
                continue;
              }

              String otherFp = (fingerprintEncoding == 0) ? serverHostKey.getSshFingerprint(fpalgs[i]) : StringUtil.encodeBase64(StringUtil.decodeHex(serverHostKey
                  .getSshFingerprint(fpalgs[i]).replace(":", ""))); //$NON-NLS-1$ //$NON-NLS-2$
              for (int i2 = 0; !results[0] && i2 < fingerPrints.length; i2++)
              {
                results[0] |= otherFp.equalsIgnoreCase(fingerPrints[i2]);
              }
              if (results[0])
              {
                break;
              }
            }
          }
        }
      }
      if ( !results[0] && isSignatureValid && signedHostKey.length > 0 && !StringUtil.isEmpty(caKey))
        if (StringUtil.equalsBytes(signedHostKey, parseSignedCertificate(caKey, (String[]) null)))
          results[0] = true;

      String certRejectReason = ""; //$NON-NLS-1$
      if (isX509Signature(hostKeyAlgorithm))
      {
        int trustErrorCode = 0;
        String[] verify_errorMessage = new String[1];
        String[] verify_host = new String[1];
        try
        {
          trustErrorCode = CertUtil.validate(serverHostKey, "", "", "", 0, verify_host, verify_errorMessage); //$NON-NLS-1$ //$NON-NLS-2$
        }
        catch (Exception err)
        {
        }

        // Allowing the user to override certificate validation errors. The 
        // reason description is also returned to assist.
        results[0] = trustErrorCode == 0;
        if ( !StringUtil.isEmpty(verify_errorMessage[0]))
          certRejectReason = verify_errorMessage[0];
      }

      // Call the HostKeyVerify event and store the result in the boolean array that will be used to provide 
      // permanent reference to the result of the event.
      currentHostKey = serverHostKey;

      onHostKeyVerify(serverPublicHostKey, filteredFp, hostKeyAlgorithm, subjectName, issuerName, certRejectReason, results);

      currentHostKey = null;

      if ( !(results[0]))
      {
        throw new ProviderException(1030, "Server's host key has been rejected by user."); //$NON-NLS-1$
      }

    }
    else
    {
      logMessage("Verifying that server's host key matches original."); //$NON-NLS-1$

      PublicKey publicKeyBefore = certEntry.getPublicKey();
      PublicKey publicKeyAfter = serverHostKey.getPublicKey();

      boolean isSameKey = false;
      if (publicKeyBefore != null && publicKeyAfter != null)
      {

        isSameKey = publicKeyBefore.equals(publicKeyAfter);

      }

      if ( !isSameKey)
        throw new ProviderException(1030, "Server's host key was different during key renegotiation."); //$NON-NLS-1$

      logMessage("Verified server's host key matched original."); //$NON-NLS-1$
    }

    // Get the servers public value based on the supported key exchange algorithm.
    if (KexAlgorithms.isEcdh(kexAlgorithm))
    {
      setEcPointA(packet.readBlob());
    }
    else
    {
      setDhReplyValue(new BigInteger(1, packet.readBlob()));
    }

    // Save the signature data in a temporary buffer. The signature can only be validated once 
    // the exchange hash is calculated.
    byte[] serverSignature = packet.readBlob();

    computeExchangeHash();

    // Signature algorithm of the server host key.
    String verifyAlgorithm = hostKeyAlgorithm.equals("") ? "ssh-rsa" : hostKeyAlgorithm; //$NON-NLS-1$ //$NON-NLS-2$

    // Verify the server signature based on the host public key and the signature algorithm.
    if ( !verifySignature(serverHostKey, verifyAlgorithm, serverSignature, getExchangeHash()))
    {
      throw new ProviderException(1031, "Cannot verify server host key."); //$NON-NLS-1$
    }

    // Server signature is verified, the Diffie Hellman key exchange process is now complete.
    logMessage("Diffie-Hellman key exchange complete. Calculating key sets."); //$NON-NLS-1$

    // Calculate the keys required for packet protection.
    deriveKeys();

    if (keyExchangeFlag == false)
    {
      onKeysReady();
    }
  }

  @Override
  protected void onKeysReady()
  {
    // Send a new keys packet to the remote host.
    logMessage("Sending new key packet to server. Setting client keys."); //$NON-NLS-1$
    sendPacketForced(newPacket((byte) 21), true);

    initOutgoingCipher(clientCipher, clientIv, clientEncKey, clientMac, clientMacKey, clientCompression);
  }

  @Override
  protected void onKeysSwitched()
      throws ProviderException
  {
    logMessage("Received new key packet from server. Setting server keys."); //$NON-NLS-1$
    super.initIncomingCipher(serverCipher, serverIv, serverEncKey, serverMac, serverMacKey, serverCompression);
  }

  private String choosePublicKeySignatureAlgorithm()
  {

    String filat = ","; //$NON-NLS-1$
    String configuredFilat = getSignatureAlgorithms();
    if (configuredFilat != null)
      filat = configuredFilat + filat;

    // Find a valid signature algorithm for signing.
    String[] algorithms = StringUtil.split(filat, ",", true, true); //$NON-NLS-1$

    String[] serverKeys = (remoteSigAlgs.length() > 0) ? StringUtil.split(remoteSigAlgs, ",", true, true) : null; //$NON-NLS-1$

    for (int i = 0; i < algorithms.length; i++)
    {
      String alg = algorithms[i].trim();

      if (getHostKeyType() == 1)
      {

        //rsa-sha2-256 and rsa-sha2-512
        if (serverKeys != null)
        {
          if (StringUtil.contains(algorithms, "rsa-sha2-256") //$NON-NLS-1$
              && StringUtil.contains(serverKeys, "rsa-sha2-256")) //$NON-NLS-1$
            return "rsa-sha2-256"; //$NON-NLS-1$

          if (StringUtil.contains(algorithms, "rsa-sha2-512") //$NON-NLS-1$
              && StringUtil.contains(serverKeys, "rsa-sha2-512")) //$NON-NLS-1$
            return "rsa-sha2-512"; //$NON-NLS-1$

        }

        // ssh-rsa
        if (StringUtil.isEmpty(configuredFilat) || StringUtil.equalsIgnoreCase(alg, "ssh-rsa")) //$NON-NLS-1$
          return "ssh-rsa"; //$NON-NLS-1$

        //rsa-sha2-256 and rsa-sha2-512
        if (StringUtil.equalsIgnoreCase(alg, "rsa-sha2-256")) //$NON-NLS-1$
          return "rsa-sha2-256"; //$NON-NLS-1$

        if (StringUtil.equalsIgnoreCase(alg, "rsa-sha2-512")) //$NON-NLS-1$
          return "rsa-sha2-512"; //$NON-NLS-1$

        if (StringUtil.equalsIgnoreCase(alg, "")) //$NON-NLS-1$
          return ""; //$NON-NLS-1$

        if (StringUtil.equalsIgnoreCase(alg, "")) //$NON-NLS-1$
          return ""; //$NON-NLS-1$

      }

      if (getHostKeyType() == 2)
        if (StringUtil.isEmpty(configuredFilat) || StringUtil.equalsIgnoreCase(alg, "")) //$NON-NLS-1$
          return ""; //$NON-NLS-1$

      if (getHostKeyType() == 3)
        if (StringUtil.isEmpty(configuredFilat) || StringUtil.equalsIgnoreCase(alg, "ecdsa-sha2-nistp256") //$NON-NLS-1$
            || StringUtil.equalsIgnoreCase(alg, "ecdsa-sha2-nistp384") //$NON-NLS-1$
            || StringUtil.equalsIgnoreCase(alg, "ecdsa-sha2-nistp521")) //$NON-NLS-1$
        {
          // The algorithm name is the first string of the public key blob.
          byte[] publicKeyBlob = encodeHostKeyBlob(getHostKey());
          return new BinaryPacketBuffer(publicKeyBlob).readString();
        }

      if (getHostKeyType() == 4)
        if (StringUtil.isEmpty(configuredFilat) || StringUtil.equalsIgnoreCase(alg, "ssh-ed448")) //$NON-NLS-1$
          return "ssh-ed448"; //$NON-NLS-1$

      if (getHostKeyType() == 4)
        if (StringUtil.isEmpty(configuredFilat) || StringUtil.equalsIgnoreCase(alg, "ssh-ed25519")) //$NON-NLS-1$
          return "ssh-ed25519"; //$NON-NLS-1$

      if (getHostKeyType() == 1 && getHostKey().hasCertificate() && StringUtil.equalsIgnoreCase(alg, "x509v3-sign-rsa")) //$NON-NLS-1$
        return "x509v3-sign-rsa"; //$NON-NLS-1$
      if (getHostKeyType() == 2 && getHostKey().hasCertificate() && StringUtil.equalsIgnoreCase(alg, "")) //$NON-NLS-1$
        return ""; //$NON-NLS-1$

    }

    if (StringUtil.isEmpty(configuredFilat))
    {
      throw new ProviderException(1032, "Cannot find a valid client signing algorithm."); //$NON-NLS-1$
    }
    else
    {
      String errorMessage = "The client signing algorithm is not available: " + configuredFilat; //$NON-NLS-1$
      throw new ProviderException(1032, errorMessage);
    }
  }

  protected void authenticate(String service)
  {
    // Before doing user authentication, the "userauth" service must be started.
    requestService("ssh-userauth"); //$NON-NLS-1$

    // Log the service for which the user will be authenticated.
    logMessage("Authenticating user for service \"" + service + "\"."); //$NON-NLS-1$

    // The remote host answers a "none" request with the list of available authentication methods.
    BinaryPacketBuffer packet = newPacket((byte) 50);
    packet.writeString(username, "UTF8"); //$NON-NLS-1$
    packet.writeString(service, "US-ASCII"); //$NON-NLS-1$

    if (useNoneAuth)
    {
      // Set the authentication method to "none".
      packet.writeString("none", "US-ASCII"); //$NON-NLS-1$

    }
    else
    {
      // Send an empty method name instead of "none".
      packet.writeString(""); //$NON-NLS-1$
      packet.writeBoolean(false);
    }

    // Send the packet and wait for an indication from the server.
    logMessage("Requesting user's authentication mechanism list from SSH host."); //$NON-NLS-1$
    BinaryPacketBuffer receivePacket = sendAndWaitFor(packet, new byte[]{});

    String mechanisms = ""; //$NON-NLS-1$
    if (getPacketType(receivePacket) != 52)
    {
      mechanisms = receivePacket.readString();
    }

    // Flags for the authentication methods that were already tried.
    boolean[] authMethodIssued =
    {true, false, false, false, false, false, false};

    // Loop until authentication succeeds. Each iteration tries one of the methods offered by the server.
    boolean fallbackForPassword = false;
    while (getPacketType(receivePacket) != 52)
    {

      String[] availableMethods = StringUtil.split(mechanisms, ","); //$NON-NLS-1$
      String authMethodType = "Anonymous"; //$NON-NLS-1$

      packet = newPacket((byte) 50);
      packet.writeString(username, "UTF8"); //$NON-NLS-1$
      packet.writeString(service, "US-ASCII"); //$NON-NLS-1$

      if (getAuthenticationMode() == 99)
      {

        logMessage("Attempting custom authentication."); //$NON-NLS-1$

        do
        {
          String[] pageantTemp = {encodeBytes(receivePacket.toByteArray())};
          onCustomAuthPrompt(pageantTemp);
          BinaryPacketBuffer received = new BinaryPacketBuffer();
          received.writeUInt32(0);
          received.writeUInt8(0);
          received.writeBytes(decodeBytes(pageantTemp[0]));
          receivePacket = sendAndWaitFor(received, EMPTY_BYTES);
          if (getPacketType(receivePacket) == 52 || getPacketType(receivePacket) == 51)
          {
            break;
          }
        }
        while (true);

      }
      else if (StringUtil.contains(availableMethods, "publickey") && getHostKeyType() != 0 && !authMethodIssued[3]) //$NON-NLS-1$
      {

        authMethodType = "Public key"; //$NON-NLS-1$
        logMessage("Attempting public key authentication."); //$NON-NLS-1$

        // Set the public key user authentication details.
        byte[] hostKeyBlob = EMPTY_BYTES;
        String keyData = ""; //$NON-NLS-1$
        String signatureAlg;

        if ( !StringUtil.isEmpty(signedSshCert))
        {
          String[] keyType_out = new String[1];
          hostKeyBlob = parseSignedCertificate(signedSshCert, keyType_out);
          signatureAlg = keyType_out[0];

          if (hostKeyBlob.length == 0)
          {
            logMessage("Failed to parse 'SignedSSHCert': \"" + signedSshCert + "\"."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
          }
        }
        else
        {
          signatureAlg = choosePublicKeySignatureAlgorithm();
          hostKeyBlob = selectHostKeyFor(signatureAlg);

          if (getLogLevel() >= 2)
            logAtLevel(2, "Selected public key signature algorithm: " + signatureAlg, "Info"); //$NON-NLS-1$
        }

        packet.writeString("publickey", "US-ASCII"); //$NON-NLS-1$ //$NON-NLS-2$
        packet.writeBoolean(false);
        packet.writeString(signatureAlg);
        packet.writeBlob(hostKeyBlob);

        // Send the authentication details to the host.
        receivePacket = sendAndWaitFor(packet, new byte[]{});

        if (getPacketType(receivePacket) == 60)
        { // The server accepts the key; send the signed request.

          BinaryPacketBuffer pktTmp = newPacket((byte) 50);
          pktTmp.writeString(username, "UTF8"); //$NON-NLS-1$
          pktTmp.writeString(service, "US-ASCII"); //$NON-NLS-1$
          pktTmp.writeString("publickey", "US-ASCII"); //$NON-NLS-1$ //$NON-NLS-2$
          pktTmp.writeBoolean(true);
          pktTmp.writeString(signatureAlg);
          pktTmp.writeBlob(hostKeyBlob);

          // BUILD SIGNATURE BASE
          BinaryPacketBuffer sigAndPk_rawdata = new BinaryPacketBuffer();
          sigAndPk_rawdata.writeBlob(getSessionId());
          sigAndPk_rawdata.writeBytes(pktTmp.getBytesFrom(5));

          signData(pktTmp, sigAndPk_rawdata.toByteArray(), signatureAlg);

          // receivePacket will contain the pk request response
          pktTmp = sendAndWaitFor(pktTmp, new byte[]{});
          if (getPacketType(pktTmp) == 51 && allowRejectedSignature && pktTmp.byteAt(pktTmp.length() - 1) == 0)
          {
            pktTmp = newPacket((byte) 52);
          }
          receivePacket = pktTmp;
        }

        if (doNotRepeatAuthMethods)
        {
          authMethodIssued[3] = true;
        }

      }
      else if (usePlatformSecurityApi && StringUtil.contains(availableMethods, "gssapi-keyex") //$NON-NLS-1$
          && KexAlgorithms.isGssKeyExchange(kexAlgorithm) && !authMethodIssued[6])
      {

        authMethodType = "GSS-API KeyExchange"; //$NON-NLS-1$
        logMessage("Attempting GSS-API KeyExchange authentication."); //$NON-NLS-1$
        packet.writeString("gssapi-keyex", "US-ASCII"); //$NON-NLS-1$ //$NON-NLS-2$

        /* The token is the MIC over:
         * the session identifier,
         * the byte 50,
         * the user name,
         * the service name and
         * the string "gssapi-keyex"   */

        BinaryPacketBuffer keyExchangeMIC = new BinaryPacketBuffer();

        keyExchangeMIC.writeBlob(getSessionId());
        keyExchangeMIC.writeByte((byte) 50);
        keyExchangeMIC.writeString(username, "UTF8"); //$NON-NLS-1$
        keyExchangeMIC.writeString(service, "US-ASCII"); //$NON-NLS-1$
        keyExchangeMIC.writeString("gssapi-keyex"); //$NON-NLS-1$

        packet.writeBlob(wrapKerberosToken(keyExchangeMIC.toByteArray()));
        receivePacket = sendAndWaitFor(packet, new byte[]{});
        if (doNotRepeatAuthMethods)
        {
          authMethodIssued[6] = true;
        }

      }
      else if (usePlatformSecurityApi && StringUtil.contains(availableMethods, "gssapi-with-mic") //$NON-NLS-1$
          && getAuthenticationMode() == 5 && !authMethodIssued[5])
      {

        authMethodType = ""; //$NON-NLS-1$
        logMessage("Attempting GSS-API with MIC authentication."); //$NON-NLS-1$

        packet.writeString("gssapi-with-mic", "US-ASCII"); //$NON-NLS-1$ //$NON-NLS-2$

        // Send the list of mechanism OIDs.
        String[] gssapiSPNegOIDs = KexAlgorithms.getGssMechanismOids(1);
        packet.writeUInt32(gssapiSPNegOIDs.length);

        for (int i_gkn = 0; i_gkn < gssapiSPNegOIDs.length; i_gkn++)
        {
          BerBuffer berBuffer = new BerBuffer();
          berBuffer.writeOid(gssapiSPNegOIDs[i_gkn]);
          packet.writeBlob(berBuffer.getEncoded());
        }

        receivePacket = sendAndWaitFor(packet, new byte[]{});
        if (getPacketType(receivePacket) == 60)
        {
          boolean debugMessages = true;
          String realKrbSettings = initKerberosSettings;
          String spn_service = getKerberosSpn();

          if (debugMessages && (spn_service == null || spn_service.length() == 0))
          {
            spn_service = "host/" + getHost(); //$NON-NLS-1$
          }

          // Log the service principal in use.
          if (debugMessages)
          {
            logMessage("Acquiring client Kerberos credentials with service principal '" + spn_service + "'."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
          }

          // Data signed by the MIC.
          final BinaryPacketBuffer send_packet = new BinaryPacketBuffer();
          send_packet.writeBlob(getSessionId());
          send_packet.writeByte((byte) 50);
          send_packet.writeString(username, "UTF8"); //$NON-NLS-1$
          send_packet.writeString(service, "US-ASCII"); //$NON-NLS-1$
          send_packet.writeString("gssapi-with-mic"); //$NON-NLS-1$

          final BinaryPacketBuffer[] securePacket = new BinaryPacketBuffer[1];
          securePacket[0] = newPacket((byte) 51);

          KerberosTokenProvider krbGssapiContext = new KerberosTokenProvider()
          {

            @Override
            public void log(String message)
            {
              SshClientBase.this.onDebugMessage(message);
            }

            @Override
            public byte[] initToken(byte[] token)
            {
              if (token == null)
                return null;

              BinaryPacketBuffer tokenPacket = SshTransport.newPacket((byte) 61);
              tokenPacket.writeBlob(token);

              securePacket[0] = SshClientBase.this.sendAndWaitFor(tokenPacket, new byte[]{});

              if (SshTransport.getPacketType(securePacket[0]) != 61)
              {
                SshClientBase.this.logMessage("GSSAPI-WITH-MIC authentication failed - invalid server response"); //$NON-NLS-1$
                return null;
              }

              byte[] serverTok = securePacket[0].readBlob();
              SshClientBase.this.logMessage("Calling initSecContext." + ((serverTok != null) ? " Server Token has "  //$NON-NLS-1$ //$NON-NLS-2$
                  + serverTok.length + " bytes." : "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

              return serverTok;
            }

            @Override
            public void setSourceName(String user)
            {
              SshClientBase.this.logMessage("Authenticating with username '" + user + "'."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }

            @Override
            public byte[] getMessageToSign()
            {
              SshClientBase.this.logMessage("Signing GSSAPI MIC packet."); //$NON-NLS-1$

              return send_packet.toByteArray();
            }

            @Override
            public void setMic(byte[] mic)
            {
              // Sends the GSSAPI MIC 
              BinaryPacketBuffer packetToServer = SshTransport.newPacket((byte) 66);
              packetToServer.writeBlob(mic);

              securePacket[0] = SshClientBase.this.sendAndWaitFor(packetToServer, new byte[]{});
            }
          };

          KerberosTokenProvider.fetchKerberosToken(krbGssapiContext, getUsername(), null, getPassword(), spn_service, kerberosModuleOptions,
              realKrbSettings, this.kerberosKdc, autoSetKerberosProps2);

          receivePacket = securePacket[0];
        }

        if (doNotRepeatAuthMethods)
        {
          authMethodIssued[5] = true;
        }
      }
      else if (StringUtil.contains(availableMethods, "password") && (fallbackPasswordAuth || (password != null && password.length() > 0)) //$NON-NLS-1$
          && !authMethodIssued[2])
      {

        authMethodType = "Password"; //$NON-NLS-1$
        logMessage("Attempting password authentication."); //$NON-NLS-1$

        if (fallbackForPassword || fallbackPasswordAuth)
        {
          String[] passwordholder = {""}; //$NON-NLS-1$
          onKeyboardPrompt("", "Please enter the password.", "Password: ", passwordholder, true); //$NON-NLS-1$  //$NON-NLS-2$
          password = (passwordholder[0] == null) ? "" : passwordholder[0]; //$NON-NLS-1$
        }

        packet.writeString("password", "US-ASCII"); //$NON-NLS-1$ //$NON-NLS-2$
        packet.writeBoolean(false);
        packet.writeString(password, "UTF8"); //$NON-NLS-1$

        receivePacket = sendAndWaitFor(packet, new byte[]{});

        if (getPacketType(receivePacket) == 60)
        {

          logMessage("SSHHost has requested that the user change their password."); //$NON-NLS-1$
          String[] newPasswordHolder = {""}; //$NON-NLS-1$
          onKeyboardPrompt("", "Please enter a new password.", "New password: ", newPasswordHolder, true); //$NON-NLS-1$  //$NON-NLS-2$

          if (newPasswordHolder[0] == null)
            newPasswordHolder[0] = ""; //$NON-NLS-1$

          // Reply to the challenge with the old and the new password.
          logMessage("Requesting new user password."); //$NON-NLS-1$

          packet = newPacket((byte) 50);
          packet.writeString(username, "UTF8"); //$NON-NLS-1$
          packet.writeString(service, "US-ASCII"); //$NON-NLS-1$
          packet.writeString("password", "US-ASCII"); //$NON-NLS-1$ //$NON-NLS-2$
          packet.writeBoolean(true);
          packet.writeString(password, "UTF8"); //$NON-NLS-1$
          packet.writeString(newPasswordHolder[0], "UTF8"); //$NON-NLS-1$

          receivePacket = sendAndWaitFor(packet, new byte[]{});

          // Password successfully changed. Use the new password
          // for any subsequent authentication attempts.
          if (getPacketType(receivePacket) != 51)
            password = newPasswordHolder[0];
        }

        if (doNotRepeatAuthMethods)
        {
          authMethodIssued[2] = true;
        }
      }
      else if (StringUtil.contains(availableMethods, "keyboard-interactive") && !authMethodIssued[4]) //$NON-NLS-1$
      {

        authMethodType = "Keyboard-Interactive"; //$NON-NLS-1$
        logMessage("Attempting keyboard-interactive authentication."); //$NON-NLS-1$

        packet.writeString("keyboard-interactive", "US-ASCII"); //$NON-NLS-1$
        packet.writeString(""); //$NON-NLS-1$
        packet.writeString(""); //$NON-NLS-1$

        receivePacket = sendAndWaitFor(packet, new byte[]{});

        // Parse and respond to any keyboard-interactive challenges received from the host.
        while (getPacketType(receivePacket) == 60)
        {

          String authName = receivePacket.readString();
          String authInstruction = receivePacket.readString();
          receivePacket.readString(); // Language tag not used in this implementation.
          int authPrompts = receivePacket.readUInt32();

          String[] authResponseHolder = {""};

          // Reply if we have no promnpt otherwise we stuck
          packet = newPacket((byte) 61);
          packet.writeUInt32(authPrompts);

          if (authPrompts == 0)
          {
            // Send it to the authListener
            onKeyboardPrompt(authName, authInstruction, "", authResponseHolder, false); //$NON-NLS-1$
          }
          else
          {
            // Read the prompt and response details. If the remote host is prompting us for the users password, 
            // respond with the previously entered password. Otherwise, send it to the authListener to be filled with 
            // completed with the users response.
            for (int i = 0; i < authPrompts; i++)
            {
              String prompt = receivePacket.readString();
              boolean response_echo = receivePacket.readBoolean();

              if (PropertyAccessor.matches(prompt.toLowerCase().trim(), passwordPrompt.toLowerCase()))
                authResponseHolder[0] = password;

              onKeyboardPrompt(authName, authInstruction, prompt, authResponseHolder, response_echo);

              if (authResponseHolder[0] == null)
                authResponseHolder[0] = ""; //$NON-NLS-1$

              packet.writeString(authResponseHolder[0]);

              // Having used the authentication response, empty it out for the next response set.
              authResponseHolder[0] = ""; //$NON-NLS-1$

            }
          }

          // Continue the keyboard-interactive challenge-response authentication.
          receivePacket = sendAndWaitFor(packet, new byte[]{});

        }

        if (doNotRepeatAuthMethods)
        {
          authMethodIssued[4] = true;
        }

      }
      else
      {

        // The server doesn't handle any of the applied authentication methods.
        String errorMessage = "Cannot authenticate with provided credentials. " + //$NON-NLS-1$
            "The following authentication methods are available for this user: " + mechanisms + "."; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        throw new ProviderException(1032, errorMessage);

      }

      // On failure the server sends the list of methods that can continue.
      if (getPacketType(receivePacket) == 51)
      {

        mechanisms = receivePacket.readString();

        // No partial success: fall back to another method or fail.
        if ( !receivePacket.readBoolean())
        {

          if (fallbackKeyboardAuth && StringUtil.contains(availableMethods, "password") && authMethodIssued[2] && !fallbackForPassword) //$NON-NLS-1$
          {
            // try fallback password auth
            authMethodIssued[2] = false;
            fallbackForPassword = true;
            continue;
          }
          else if (fallbackKeyboardAuth && StringUtil.contains(availableMethods, "keyboard-interactive") && !authMethodIssued[4]) //$NON-NLS-1$
          {
            logMessage(authMethodType + " authentication failed. Attemping keyboard-interactive authentication."); //$NON-NLS-1$
            continue;
          }
          else if (fallbackPasswordAuth && StringUtil.contains(availableMethods, "password") && !authMethodIssued[2]) //$NON-NLS-1$
          {
            logMessage(authMethodType + " authentication failed. Attemping Password authentication."); //$NON-NLS-1$
            continue;
          }

          // Make sure there are no other known authentication methods that could/should be attempted.
          else if (this.tryAllAuthMethods
              && (
              // If final password auth available, try that
              (StringUtil.contains(availableMethods, "password") && !authMethodIssued[2] && password != null && password.length() > 0) //$NON-NLS-1$
                  ||

                  // If none available, try public key
                  (StringUtil.contains(availableMethods, "publickey") && !authMethodIssued[3] && getHostKeyType() != 0) //$NON-NLS-1$
                  ||

                  // If none available, try gssapi mic 
                  (StringUtil.contains(availableMethods, "gssapi-with-mic") && !authMethodIssued[5] && usePlatformSecurityApi //$NON-NLS-1$
                   && getAuthenticationMode() == 5)
                  ||

                  // If none available, try keyboard interactive
                  (StringUtil.contains(availableMethods, "keyboard-interactive") && !authMethodIssued[4]))) //$NON-NLS-1$
          {
            logMessage(authMethodType + " authentication failed."); //$NON-NLS-1$
            continue;
          }

          // Throw an exception that details the methods that can be used, but only if there 
          // are no other authentication methods available to be tried.

          String signAlgDebug = ""; //$NON-NLS-1$

          if (authMethodType.equals("Public key") && remoteSigAlgs.length() > 0) //$NON-NLS-1$
          {
            boolean found = false;
            String[] clientSigAlgs = StringUtil.split(this.getSignatureAlgorithms(), ",", true, true); //$NON-NLS-1$
            String[] serverSigAlgs = StringUtil.split(remoteSigAlgs, ",", true, true); //$NON-NLS-1$

            for (int i = 0; i < clientSigAlgs.length; i++)
            {
              if (StringUtil.contains(serverSigAlgs, clientSigAlgs[i].trim()))
              {
                found = true;
                break;
              }
            }
            if ( !found)
            {
              signAlgDebug = "no mutually supported public key signature algorithms" + " (client: " + StringUtil.join(",", clientSigAlgs) + " server: " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                  + remoteSigAlgs + ")"; //$NON-NLS-1$
            }
          }

          String errorMessage = authMethodType + " authentication failed. " + //$NON-NLS-1$
              "The following authentication methods are available for this user: " + mechanisms + "."; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

          if (signAlgDebug.length() > 0)
            errorMessage += " Possible reason: " + signAlgDebug; //$NON-NLS-1$

          logMessage(errorMessage);
          throw new ProviderException(1032, errorMessage);

        }
      }

      logMessage(authMethodType + " authentication succeeded."); //$NON-NLS-1$
    }

    if (serverCompression.equals("")) //$NON-NLS-1$
      enableCompression();

    logMessage("Successfully authenticated user for service \"" + service + "\"."); //$NON-NLS-1$
    authenticated = true;
  }

  protected void openTerminal(SshChannel channel, String terminalType, int charWidth, int charHeight, boolean win, String termnalModes)
  {

    int channelId = channel.getLocalChannelId();
    logMessage("Attempting to open " + terminalType + " terminal for channel [" + channelId + "]."); //$NON-NLS-1$
    BinaryPacketBuffer packet = newPacket((byte) 98);
    packet.writeUInt32(channel.getRemoteId());
    packet.writeString(""); //$NON-NLS-1$
    packet.writeBoolean(true);
    packet.writeString(terminalType);
    packet.writeUInt32(win ? 0 : charWidth);
    packet.writeUInt32(win ? 0 : charHeight);
    packet.writeUInt32(win ? charWidth : 0);
    packet.writeUInt32(win ? charHeight : 0);
    packet.writeBlob(StringUtil.toBytes(termnalModes));

    BinaryPacketBuffer received_packet = sendAndWaitFor(packet, new byte[]{});
    if (getPacketType(received_packet) == 100)
    {
      String errorMessage = "Could not open " + terminalType + " terminal for channel [" + channelId + "]."; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      throw new ProviderException(1033, errorMessage);
    }
    logMessage("Successfully opened " + terminalType + " terminal for channel [" + channelId + "]."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }

  protected void updateTerminalSize(SshChannel channel, int charWidth, int charHeight, boolean win)
  {
    int channelId = channel.getLocalChannelId();
    logMessage("Attempting to update terminal size for channel [" + channelId + "]."); //$NON-NLS-1$
    BinaryPacketBuffer packet = newPacket((byte) 98);
    packet.writeUInt32(channel.getRemoteId());
    packet.writeString("window-change"); //$NON-NLS-1$
    packet.writeBoolean(false);
    packet.writeUInt32(win ? 0 : charWidth);
    packet.writeUInt32(win ? 0 : charHeight);
    packet.writeUInt32(win ? charWidth : 0);
    packet.writeUInt32(win ? charHeight : 0);
    sendPacket(packet);
    logMessage("Successfully update terminal size for channel [" + channelId + "]."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }

  protected void startService(SshChannel channel, String serviceType, String command)
      throws ProviderException
  {
    String serviceName = ""; //$NON-NLS-1$
    if (serviceType.equalsIgnoreCase("subsystem") && command != null && command.length() > 0) //$NON-NLS-1$
    {
      serviceName += command + " "; //$NON-NLS-1$
    }
    serviceName += serviceType;
    int channelId = channel.getLocalChannelId();
    logMessage("Attempting to start service \"" + serviceName + "\" on channel [" + channelId + "]."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    BinaryPacketBuffer packet = newPacket((byte) 98);
    packet.writeUInt32(channel.getRemoteId());
    packet.writeString(serviceType);
    packet.writeBoolean(true);
    if (command != null && command.length() > 0)
    {
      packet.writeString(command, getCharset());
    }
    BinaryPacketBuffer receivePacket = sendAndWaitFor(packet, new byte[]{});

    if (getPacketType(receivePacket) == 100)
    {
      String errorMessage = "Channel request failed: could not start \"" + serviceName + "\"."; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      throw new ProviderException(1033, errorMessage);
    }
    logMessage("Successfully started service \"" + serviceName + "\" on channel [" + channelId + "]."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }

  // Responding to SSH packets ///////////////////////////////////////////////////////////////////////////////////

  @Override
  protected boolean dispatchPacket(BinaryPacketBuffer packet)
  {

    if (keyState != 4)
    {
      return handleKexPacket(packet);
    }

    switch (getPacketType(packet))
    {
      case 53:
        logMessage("Userauth banner: " + packet.readString("UTF8")); //$NON-NLS-1$ //$NON-NLS-2$
        return true;
      case 64:
        int reasonCode = packet.readUInt32();
        int lang = packet.readUInt32();
        onStatus(1032, "(" + reasonCode + "." + lang + ") " + packet.readString("UTF8")); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
        return true;
      default:
        return super.dispatchPacket(packet);
    }
  }

  protected byte[] parseSignedCertificate(String sshCert, String[] sshAlgName)
  {
    try
    {

      if (StringUtil.isEmpty(sshCert))
      {
        return EMPTY_BYTES;
      }

      String[] results = StringUtil.split(sshCert, " ", true, false); //$NON-NLS-1$
      if (results.length != 3)
      {
        return EMPTY_BYTES;
      }
      if (sshAlgName != null && sshAlgName.length > 0)
      {
        sshAlgName[0] = results[0];
      }
      return StringUtil.decodeBase64(results[1]);
    }
    catch (Exception ex)
    {
    }
    return EMPTY_BYTES;
  }
  
  private void initKerberosContext()
  {

    boolean debugMessages = true;
    String realKrbSettings = initKerberosSettings;
    String spn_name = getKerberosSpn();

    if (debugMessages && (spn_name == null || spn_name.length() == 0))
    {
      spn_name = "host/" + getHost(); //$NON-NLS-1$
    }

    // Log the service principal in use.
    if (debugMessages)
    {
      logMessage("Acquiring client Kerberos credentials with service principal '" + spn_name + "'."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    kerberosContext = new KerberosTokenProvider()
    {

      @Override
      public void log(String message)
      {
        SshClientBase.this.onDebugMessage(message);
      }

      @Override
      public byte[] initToken(byte[] token)
      {
        return new byte[0];
      }

    };

    kerberosContext.getKerberosToken(getUsername(), null, getPassword(), spn_name, kerberosModuleOptions, realKrbSettings, kerberosKdc,
        autoSetKerberosProps2);

    kerberosToken = kerberosContext.getToken();
    
  }

  private byte[] wrapKerberosToken(byte[] keyExchangeMIC)
  {
    byte[] krb5Mic = null;

    boolean debugMessages = true;
    String realKrbSettings = initKerberosSettings;
    String spn_name = getKerberosSpn();

    if (debugMessages && (spn_name == null || spn_name.length() == 0))
    {
      spn_name = "host/" + getHost(); //$NON-NLS-1$
    }

    // Log the service principal in use.
    if (debugMessages)
    {
      logMessage("Acquiring client Kerberos credentials with service principal '" + spn_name + "'."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    kerberosContext.handleServerResponse(kerberosServerToken, keyExchangeMIC);
    krb5Mic = kerberosContext.getMic();

    return krb5Mic;
  }

  private String formatTime(long unixTime)
  {
    return new DateUtil(unixTime * 1000L).format("yyyy-MM-dd HH:mm:ss");
  }

  protected Hashtable parseHostKeyCertificate(byte[] sshCert)
  {
    Hashtable results = new Hashtable();
    HashtableUtil.put(results,"HostKey", sshCert); //$NON-NLS-1$
    HashtableUtil.put(results,"CAKey", EMPTY_BYTES); //$NON-NLS-1$
    HashtableUtil.put(results,"Result", "True"); //$NON-NLS-1$

    try
    {

      BinaryPacketBuffer packet = new BinaryPacketBuffer(sshCert);

      /*string    certificate type*/
      /*string    nonce*/
      /*mpint     e*/
      /*mpint     n*/
      /*uint64    serial*/
      /*uint32    type*/
      /*string    key id*/
      /*string    valid principals*/
      /*uint64    valid after*/
      /*uint64    valid before*/
      /*string    critical options*/
      /*string    extensions*/
      /*string    reserved*/
      /*string    signature key*/
      /*string    signature*/

      packet.readString();

      packet.readBlob();

      byte[] e = packet.readBlob();

      byte[] n = packet.readBlob();

      packet.readBytes(8);
      packet.readUInt32();

      packet.readString();
      packet.readBlob();
      long valid_after = packet.readLong();
      long valid_before = packet.readLong();

      packet.readBlob();
      packet.readBlob();
      packet.readBlob();

      byte[] signaturekey = packet.readBlob();

      BinaryPacketBuffer pack_temp = new BinaryPacketBuffer(signaturekey);

      pack_temp.readString();

      byte[] sig_e = pack_temp.readBlob();
      byte[] sig_n = pack_temp.readBlob();

      long current_time = StringUtil.currentTimeSeconds();

      /*Check if the certificate is valid now; only then verify its signature*/
      if (current_time >= valid_after && current_time <= valid_before)
      {
        // The signed data is everything read so far.
        int lastPos = packet.getPosition();
        packet.rewind();

        byte[] hash_data = packet.readBytes(lastPos);
        byte[] signature = packet.readBlob();

        BinaryPacketBuffer pack_sig = new BinaryPacketBuffer(signature);
        pack_sig.readString();

        byte[] sig = pack_sig.readBlob();
        byte[] hash = CryptoFacade.digest("SHA1", hash_data); //$NON-NLS-1$

        RsaKeyData hkey = new RsaKeyData();

        hkey.publicExponent = sig_e;
        hkey.modulus = sig_n;

        CryptoFacade rsa = new CryptoFacade();
        rsa.initRsa(hkey);

        if ( !rsa.rsaVerify(sig, hash, "SHA1")) //$NON-NLS-1$
        { //certificate is invalid
          logMessage("Failed to verify signed host key."); //$NON-NLS-1$
          HashtableUtil.put(results,"Result", "False"); //$NON-NLS-1$
        }
      }
      else
      {
        logMessage("The server host key is expired." //$NON-NLS-1$
            + "(valid after: " + formatTime(valid_after) + "  valid before: " + formatTime(valid_before) + ")."); //$NON-NLS-1$
        HashtableUtil.put(results,"Result", "False"); //$NON-NLS-1$
      }

      BinaryPacketBuffer pack_repackit = new BinaryPacketBuffer();

      pack_repackit.writeString("ssh-rsa"); //$NON-NLS-1$
      pack_repackit.writeBlob(e);
      pack_repackit.writeBlob(n);

      HashtableUtil.put(results,"HostKey" , pack_repackit.toByteArray()); //$NON-NLS-1$

      HashtableUtil.put(results,"CAKey" , signaturekey); //$NON-NLS-1$

    }
    catch (Exception ex)
    {
      logMessage("Failed to parse signed host key: " + ProviderException.describe(ex)); //$NON-NLS-1$
      HashtableUtil.put(results,"Result", "False"); //$NON-NLS-1$

    }

    return results;
  }

  private boolean handleKexPacket(BinaryPacketBuffer packet)
  {

    if (KexAlgorithms.isDhGroupExchange(kexAlgorithm))
    { // DH group exchange
      switch (getPacketType(packet))
      {
        case 31:
          if (keyState != 1)
          {
            throw new ProviderException(13003,
                "Received unexpected message SSH_MSG_KEX_DH_GEX_GROUP from server."); //$NON-NLS-1$
          }
          handleDhGroup(packet);
          keyState = 2;
          break;

        case 33:
          if (keyState != 2)
          {
            throw new ProviderException(13003,
                "Received unexpected message SSH_MSG_KEX_DH_GEX_REPLY from server."); //$NON-NLS-1$
          }
          verifyDhReply(packet);
          keyState = 3;
          break;
        default:

          return super.dispatchPacket(packet);

      }
    }
    else if (KexAlgorithms.isGssKeyExchange(kexAlgorithm))
    {
      // GSS-API key exchange methods; may take multiple steps
      switch (getPacketType(packet))
      {

        case 31:
        {
          this.kerberosServerToken = packet.readBlob();
          initKerberosContext();

          BinaryPacketBuffer packetToServer = newPacket((byte) 31);
          packetToServer.writeBlob(kerberosToken);
          sendPacketForced(packetToServer, true);

          break;
        }

        case 32:
        {
          if (KexAlgorithms.isGssEcdh(kexAlgorithm))
          {
            setEcPointA(packet.readBlob());
          }
          else
          {
            setDhReplyValue(new BigInteger(1, packet.readBlob()));
          }

          packet.readString();

          // When the flag is set, the server token follows and the key exchange completes.
          if (packet.readBoolean())
          {
            this.kerberosServerToken = packet.readBlob();
            keyState = 3;

            deriveKeys();

            if (keyExchangeFlag == false)
            {
              onKeysReady();
            }

          }

          break;
        }

        case 33:
          // Save the host key sent by the server
          this.hostKeyData = packet.readBlob();
          break;

        case 34:
        {
          packet.readUInt32();
          packet.readUInt32();

          String errorMessage = packet.readString();
          packet.readString();

          throw new ProviderException(13003, "GSS Key exchange error: " + errorMessage); //$NON-NLS-1$
        }

        default:

          return super.dispatchPacket(packet);

      }
    }

    else
    { // normal DH
      switch (getPacketType(packet))
      {
        case 31:
          if (keyState != 1)
          {
            throw new ProviderException(13003,
                "Received unexpected message SSH_MSG_KEXDH_REPLY from server."); //$NON-NLS-1$
          }

          verifyDhReply(packet);

          keyState = 3;
          break;
        default:
          return super.dispatchPacket(packet);
      }
    }

    return true;
  }

  // Events /////////////////////////////////////////////////////////////////////////////////////////////////

  /*
   * Fired before a reconnection attempt; setting skipFurtherRetries[0] to true cancels it.
   */
  protected void onRetryCheck(String encryption, int mac, int retryAttempt, int addresses, int maxRetryAttempts, int timeAllowed, int lastErrorCode,
                              int functionErrorCode, boolean[] skipFurtherRetries)
  {
    //to be overridden
  }

  /*
   * Reports an error notification message. 
   */
  @Override
  public void fireConnectionEvent(int code, String description)
  {
    super.fireConnectionEvent(code, description);
    if (clientListener != null)
      clientListener.reportError(code, description);
  }

  /*
   * Communicates the status of the connection. 
   */
  @Override
  public void fireStatusEvent(String closeReason, int closeCode, String closeMessage, String description)
  {
    if (clientListener != null)
      clientListener.reportStatus(closeReason, closeCode, closeMessage);

  }

  /*
   * Reports a warning notification message. 
   */
  @Override
  public void fireProtocolEvent(int code, String description)
  {
    super.fireProtocolEvent(code, description);
    if (clientListener != null)
      clientListener.reportWarning(code, description);

    authenticated = false;

    // When the connection to the remote host ends, so should any 
    // channels that were previously open.
    Hashtable channels = getChannels();
    for (Enumerator keys = HashtableUtil.keys(channels); keys.fetchNextItem(); )
    {
      String channelID = (String) keys.getValue();
      channels.remove(channelID);
    }
  }

  /*
   * Reports information about the communications with the host. 
   */
  public void onStatus(int statusCode, String message)
  {
    if (clientListener != null)
      clientListener.reportInfo(statusCode, message);

  }

  /*
   * This event is fired when a channel is opened with a channel of this type. 
   */
  @Override
  protected void onChannelOpened(SshChannel channel)
  {
    if (clientListener != null)
      clientListener.logMessage(channel.getChannelType() + ""); //$NON-NLS-1$

  }

  /*
   * This event is fired when the channel of this type is closed.
   */
  @Override
  protected void onChannelClose(SshChannel channel)
  {
    if (clientListener != null)
      clientListener.onKeyChanged(channel.getChannelType() + ""); //$NON-NLS-1$

  }

  /*
   * This event is fired after the other side has sent eof request. 
   */
  @Override
  protected void onChannelEof(SshChannel channel)
  {
    if (clientListener != null)
      clientListener.forwardMessage(channel.getChannelType() + ""); //$NON-NLS-1$

  }

  /*
   * Fires for each incoming id channel data 
   */
  @Override
  protected void onChannelMessage(SshChannel channel, BinaryPacketBuffer packet)
  {
    if (clientListener != null)
      clientListener.logKeyData(channel.getCommand(), packet.readBlob(), channel.isExitSignalFlag());

  }

  /*
   * Sends the request for the given _channel 
   */
  @Override
  protected void onChannelRequest(SshChannel channel, String requestType, BinaryPacketBuffer requestData, boolean[] failChannel)
  {
    if (clientListener != null)
      clientListener.requestPassphrase(channel.getCommand(), requestType, requestData.toByteArray(), failChannel);

  }

  /*
   * Used the reply for a request that was sent to the connection 
   */
  @Override
  protected void onChannelRequestReply(SshChannel channel, String msgName, BinaryPacketBuffer msgData)
  {
    if (clientListener != null)
      clientListener.requestPassword(channel.getCommand(), msgName, msgData.toByteArray());

  }

  /*
   * Tracks a _channel's ready status. 
   */
  @Override
  protected void onChannelReady(SshChannel channel)
  {
    if (clientListener != null)
      clientListener.logDebug(channel.getCommand());

  }

  /*
   * Prompts the user for custom authentication input. 
   */
  protected void onCustomAuthPrompt(String[] pAuthentication)
  {
    if (authListener != null)
      authListener.onAuthMethods(pAuthentication);

  }

  /*
   * Fired allowing the client to accept or reject the server's host key. 
   */
  protected void onHostKeyVerify(byte[] serverHostRawKey, String serverHostKeyFingerprint, String hostKeyAlgorithm, String subjectName, String issuer,
                                 String validationStatus, boolean[] accept)
  {

    if (authListener != null)
      authListener.onServerKey(serverHostRawKey, serverHostKeyFingerprint, hostKeyAlgorithm, subjectName, issuer, validationStatus, accept);

  }

  /*
  * Fires to log debug messages 
  */
  @Override
  protected void onDebugMessage(String message)
  {
    if (authListener != null)
      authListener.onBanner(message);
  }

  /*
  * Fires to log debug messages 
  */
  @Override
  public void logMessage(int logLevel, String logMessage, String category)
  {
    if (authListener != null)
      authListener.onResult(logLevel, logMessage, category);
  }

  /*
  * Prompts the user for the keyboard based authentication data 
  */
  protected void onKeyboardPrompt(String authenticationName, String instructions, String prompt, String[] response, boolean echoResponse)
  {
    if (authListener != null)
      authListener.onPrompt(authenticationName, instructions, prompt, response, echoResponse);

  }

  /*
   * Fired as a request for authentication 
   */
  @Override
  protected void onChannelOpenRequest(String channel, String requestMessage, byte[] requestData, boolean[] send)
  {
    if (clientListener != null)
      clientListener.requestSecret(channel, requestMessage, requestData, send);

  }

}
