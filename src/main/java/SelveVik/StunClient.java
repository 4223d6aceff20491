package SelveVik;

import java.util.Vector;

/**
 * A STUN client (RFC 5389) over UDP. It sends one request at a time to the STUN server, matches
 * the response by its transaction id, retransmits an unanswered request (RTO 500 ms, doubled on
 * each try, 7 tries, section 7.2.1) and answers a 401/438 challenge with the long-term credentials
 * (section 10.2). TurnAllocation adds the TURN methods (RFC 5766).
 */
public class StunClient extends QuicConnectionBase
{
  /** Empty data for actions that carry none. */
  public static final byte[] DEFAULT_PAYLOAD = CryptoConfigBase.EMPTY_BYTES;

  private static final int MAGIC_COOKIE = 0x2112A442;

  private ResultHandler listener = null;

  private String serverHost = "";
  private int serverPort = 3478;
  private String user = "";
  private String password = "";
  private byte[] realm = CryptoConfigBase.EMPTY_BYTES;
  private byte[] nonce = CryptoConfigBase.EMPTY_BYTES;

  private boolean started = false;
  private Thread refreshThread = null;

  /** Attributes the next request or indication carries. */
  private Vector extraAttributes = new Vector();

  /** The response to the last request. */
  protected StunMessage message = null;
  /** A request was sent and no response matched it yet. */
  protected boolean requestPending = false;
  /** message holds the response to the last request. */
  protected boolean responseValid = false;

  private byte[] pendingTransaction = null;
  private byte[] pendingPacket = null;
  private byte[] pendingKey = null;
  private int transmissions = 0;
  private long nextRetransmit = 0;
  private int rto = 500;

  public StunClient(ResultHandler listener, Object owner)
  {
    super(null, owner);
    this.listener = listener;
  }

  // Message type predicates (section 6): the class is in bits 0x0010 (C0) and 0x0100 (C1).

  public static boolean isRequest(int type)
  {
    return (type & 0x0110) == 0x0000;
  }

  public static boolean isIndication(int type)
  {
    return (type & 0x0110) == 0x0010;
  }

  public static boolean isSuccessResponse(int type)
  {
    return (type & 0x0110) == 0x0100;
  }

  public static boolean isErrorResponse(int type)
  {
    return (type & 0x0110) == 0x0110;
  }

  /** A success response, given the message type or only its class bits. */
  public static boolean isSuccessClass(int type)
  {
    return isSuccessResponse(type);
  }

  /** True for TURN ChannelData (RFC 5766 section 11.4): its first two bits are 01, a STUN message's are 00. */
  public static boolean isChannelData(byte[] data)
  {
    return data != null && data.length > 0 && (data[0] & 0xC0) == 0x40;
  }

  public void setServerHost(String host)
  {
    serverHost = host == null ? "" : host;
  }

  public void setServerPort(int port)
  {
    serverPort = port;
  }

  public boolean isStarted()
  {
    return started;
  }

  /**
   * Starting binds the UDP socket towards the server and runs the refresh timer, which calls
   * checkRefresh once a second; stopping closes both.
   */
  public void setStarted(boolean value)
  {
    if (value == started)
    {
      return;
    }
    if (value)
    {
      if (StringUtil2.isEmpty(serverHost))
      {
        throw new StunException(2002, "No STUN server set.");
      }
      setRemoteHost(serverHost);
      setRemotePort(serverPort);
      setActive(true);
      started = true;
      refreshThread = new Thread(new Runnable()
      {
        public void run()
        {
          refreshLoop();
        }
      });
      refreshThread.setDaemon(true);
      refreshThread.start();
    }
    else
    {
      started = false;
      synchronized (syncObject)
      {
        requestPending = false;
        HashtableUtil.notifyLock(syncObject);
      }
      setActive(false);
    }
  }

  private void refreshLoop()
  {
    while (started)
    {
      try
      {
        Thread.sleep(1000);
        if (started)
        {
          checkRefresh(1);
        }
      }
      catch (InterruptedException e)
      {
        return;
      }
      catch (ProviderException e)
      {
        notifyEvent(1, e.getMessage(), "REFRESH");
      }
    }
  }

  /** Called once a second while started: retransmits an unanswered request that nobody waits on. */
  void checkRefresh(int seconds)
    throws StunException
  {
    synchronized (syncObject)
    {
      checkRetransmit();
    }
  }

  public Vector getExtraAttributes()
  {
    return extraAttributes;
  }

  /** Puts the long-term credentials in the attributes of the next request, once the server gave its realm. */
  protected void addAuthentication()
  {
    if (realm.length == 0 || StringUtil2.isEmpty(user))
    {
      return;
    }
    StunMessage credentials = new StunMessage();
    credentials.putAttribute(6, StringUtil2.toBytes(user));
    credentials.putAttribute(20, realm);
    credentials.putAttribute(21, nonce);
    for (int i = 0; i < credentials.getAttributes().size(); i++)
    {
      StunAttribute attr = (StunAttribute) credentials.getAttributes().get(i);
      removeExtraAttribute(attr.getType());
      extraAttributes.add(attr);
    }
  }

  private void removeExtraAttribute(int type)
  {
    for (int i = extraAttributes.size() - 1; i >= 0; i--)
    {
      if (((StunAttribute) extraAttributes.get(i)).getType() == type)
      {
        extraAttributes.remove(i);
      }
    }
  }

  private StunMessage buildMessage(int type)
  {
    StunMessage msg = new StunMessage();
    msg.setMessageType(type);
    msg.setTransactionId(RandomBytes.randomBytes(12));
    for (int i = 0; i < extraAttributes.size(); i++)
    {
      StunAttribute attr = (StunAttribute) extraAttributes.get(i);
      // Usernames, realms and nonces go through the credential fields, which encode writes.
      if (attr.getType() == 6 || attr.getType() == 20 || attr.getType() == 21)
      {
        continue;
      }
      // Repeated types stay repeated (one XOR-PEER-ADDRESS per peer in CreatePermission).
      msg.putAttribute(attr.getType(), attr.getValue(), true);
    }
    return msg;
  }

  /** Sends a request of the given method with the extra attributes; checkResponse waits for its answer. */
  protected void sendRequest(int method)
  {
    StunMessage request = buildMessage(method & 0x3EEF);
    byte[] key = null;
    if (realm.length > 0 && !StringUtil2.isEmpty(user))
    {
      request.setUsername(StringUtil2.toBytes(user));
      request.setPassword(StringUtil2.toBytes(password));
      request.setRealm(realm);
      request.setNonce(nonce);
      key = StunMessage.computeKey(realm, request.getUsername(), request.getPassword(), null, false);
    }
    byte[] packet = request.encode(false);
    synchronized (syncObject)
    {
      pendingTransaction = request.getTransactionId();
      pendingPacket = packet;
      pendingKey = key;
      message = null;
      responseValid = false;
      requestPending = true;
      transmissions = 1;
      rto = 500;
      nextRetransmit = System.currentTimeMillis() + rto;
    }
    logRequest("Sending request, method " + (method & 0x3EEF) + ".", "REQUEST");
    sendRaw(packet);
  }

  /** Sends an indication of the given method with the extra attributes; no answer comes. */
  protected void sendIndication(int method)
  {
    StunMessage indication = buildMessage((method & 0x3EEF) | 0x0010);
    logRequest("Sending indication, method " + (method & 0x3EEF) + ".", "INDICATION");
    sendRaw(indication.encode(false));
  }

  /** Sends bytes to the server as they are (ChannelData). */
  protected void sendRaw(byte[] data)
  {
    sendBuffer(data);
  }

  /**
   * Waits for a signal on the lock: a response, the end of a refresh, or 100 ms; an unanswered
   * request is retransmitted meanwhile and fails after its last try.
   */
  protected void waitForSignal()
  {
    synchronized (syncObject)
    {
      HashtableUtil.waitLock(syncObject, 100);
      checkRetransmit();
    }
  }

  private void checkRetransmit()
  {
    if (!requestPending || System.currentTimeMillis() < nextRetransmit)
    {
      return;
    }
    if (transmissions >= 7)
    {
      requestPending = false;
      HashtableUtil.notifyLock(syncObject);
      throw new StunException(2001, "No response from the STUN server.");
    }
    transmissions++;
    rto *= 2;
    // After the last try the client waits 16 times the initial RTO.
    nextRetransmit = System.currentTimeMillis() + (transmissions == 7 ? 16 * 500 : rto);
    logRequest("Retransmitting request.", "REQUEST");
    sendRaw(pendingPacket);
  }

  public void logRequest(String text, String location)
  {
    notifyEvent(2, text, location);
  }

  public void logMessage(String text)
  {
    notifyEvent(3, text, "TRANSPORT");
  }

  /** The transport finished an operation: whoever waits on the lock looks again. */
  public void notifyDone()
  {
    synchronized (syncObject)
    {
      HashtableUtil.notifyLock(syncObject);
    }
  }

  /** A packet from the server; transport is 0 for UDP. */
  public void onPacketReceived(byte[] data, int transport)
  {
    handleResponse(data);
  }

  @Override
  public void dispatchData(byte[] data, String orHost, int orPort)
  {
    onPacketReceived(data, 0);
  }

  /**
   * Handles a message from the server: a Data indication goes to notifyRelayData, a response to
   * the pending request wakes its waiter. A challenge (401, 438) keeps the realm and nonce for the
   * next try.
   */
  protected void handleResponse(byte[] data)
  {
    if (data == null || data.length < 20 || (data[0] & 0xC0) != 0)
    {
      return;
    }
    StunMessage received = new StunMessage();
    try
    {
      received.parse(data, false, pendingKey);
    }
    catch (ProviderException e)
    {
      notifyEvent(1, "Invalid STUN message: " + e.getMessage(), "RECEIVED");
      return;
    }
    int type = received.getMessageType();
    reportUnknownAttributes(received);
    if (isIndication(type))
    {
      // Data indication (RFC 5766 section 10.4).
      if ((type & 0x3EEF) == 7 && received.hasAttribute(19))
      {
        int[] port = new int[1];
        String host = received.readAddress(18, "XOR-PEER-ADDRESS", port);
        notifyRelayData(host, port[0], received.getData());
      }
      return;
    }
    synchronized (syncObject)
    {
      if (!requestPending || !ByteBuilder.contentEquals(received.getTransactionId(), pendingTransaction))
      {
        return;
      }
      if (isSuccessResponse(type) && !StringUtil2.isEmpty(received.getValidationError()))
      {
        notifyEvent(1, "Response discarded: " + received.getValidationError(), "RECEIVED");
        return;
      }
      if (isErrorResponse(type))
      {
        int code = received.getErrorCode();
        if (code == 401 || code == 438)
        {
          if (received.getRealm().length > 0)
          {
            realm = received.getRealm();
          }
          nonce = received.getNonce();
          if (code == 401 && received.getOrigin().length > 0)
          {
            askThirdPartyAuth(received.getOrigin());
          }
        }
      }
      message = received;
      responseValid = true;
      requestPending = false;
      HashtableUtil.notifyLock(syncObject);
    }
  }

  private void askThirdPartyAuth(byte[] serverName)
  {
    String[] userOut = { user };
    String[] realmOut = { StringUtil.bytesToString(realm) };
    String[] nonceOut = { StringUtil.bytesToString(nonce) };
    long[] lifetime = { 0 };
    notifyThirdPartyAuth(userOut, realmOut, nonceOut, lifetime, serverName);
    user = userOut[0] == null ? "" : userOut[0];
    realm = StringUtil2.toBytes(realmOut[0] == null ? "" : realmOut[0]);
    nonce = StringUtil2.toBytes(nonceOut[0] == null ? "" : nonceOut[0]);
  }

  /** Comprehension-optional attributes (0x8000 and up) that the client does not use. */
  private void reportUnknownAttributes(StunMessage received)
  {
    Vector attrs = received.getAttributes();
    for (int i = 0; i < attrs.size(); i++)
    {
      StunAttribute attr = (StunAttribute) attrs.get(i);
      int t = attr.getType();
      if (t >= 0x8000 && t != 0x8022 && t != 0x8023 && t != 0x8028 && t != 0x802E)
      {
        notifyAttribute(t, attr.getValue(), false, new boolean[] { false });
      }
    }
  }

  @Override
  protected String getConfigValue(PropertyAccessor attr)
    throws ProtocolException
  {
    return getProperty(attr);
  }

  /** The STUN settings: User and Password (the long-term credentials); others go to the UDP base. */
  protected String getProperty(PropertyAccessor ctx)
    throws StunException
  {
    if (ctx.matches("User"))
    {
      if (ctx.isGet()) return user;
      user = ctx.getStringValue();
    }
    else if (ctx.matches("Password"))
    {
      if (ctx.isGet()) return password;
      password = ctx.getStringValue();
    }
    else
    {
      return super.getConfigValue(ctx);
    }
    return "";
  }

  // Events, to the listener.

  protected void notifyEvent(int level, String reason, String location)
  {
    if (listener != null && getLogLevel() >= level)
    {
      listener.onLog(level, reason, location);
    }
  }

  public void notifyAttribute(int type, byte[] value, boolean decoded, boolean[] handled)
  {
    if (listener != null)
    {
      listener.onUnknownAttribute(type, value, decoded, handled);
    }
  }

  public void notifyRelayData(String remoteHost, int remotePort, byte[] data)
  {
    if (listener != null)
    {
      listener.onDataReceived(remoteHost, remotePort, "", data);
    }
  }

  public void notifyThirdPartyAuth(String username[], String realm[], String nonce[], long lifetime[], byte[] permission)
  {
    if (listener != null)
    {
      listener.onThirdPartyAuth(username, realm, nonce, lifetime, permission);
    }
  }
}
