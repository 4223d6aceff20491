package SelveVik;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
  This is the TurnAllocation class. It is a specialization of
  the StunClient class with additionnal Allocation and Indications
  methods.
  */
public class TurnAllocation extends StunClient
{
  /** Turn client listener */
  private ResultHandler turnListener = null;

  /** Received allocation response */
  private StunMessage allocation = null;
  /** Allocation lifetime. */
  private int allocationLifetime = 10*60;
  /** Time where allocation was issued (seconds from 1970). */
  private long allocatedAt = 0;
  /** If the DF bit must be set on outgoing messages. */
  private boolean dontFragment = false;
  /** If even port should be requested at allocation time. */
  private boolean evenPort = false;
  /** If even port should be requested with reserve next port.*/
  private boolean evenPortReserveNext = false;
  /** Allocation reservation token to be provided for allocation. */
  private String reservationToken = "";
  /** If automatics refreshes should be performed to keep the allocation. */
  private boolean autoRefresh = true;
  /** If auto refresh is being performed. */
  private boolean refreshing = false;
  /** If destroying the current allocation. */
  private boolean deleting = false;

  /** Buffer used to format received messages for logging. */
  private TextBuffer receivedMessages = new TextBuffer();

  /** Amount of time to retain allocation information after expiration.*/
  private int allocationRetentionTime = 60;
  /** Amount of time to retain permissions or channel information after expiration.*/
  private int peerRetentionTime = 60;

  /** Current action. */
  private int currentAction = 0;
  /** Requested lifetime. */
  private int requestedLifetime = 0;
  /** Peer address for some requests. */
  private String peerAddress = "";
  /** Channel number or peer port. */
  private int peerPort = 0;
  /** Result for actions. */
  private String lastResult = "";
  /** Data for actions. */
  private byte[] payload = DEFAULT_PAYLOAD;

  /** Whether deprecated DTLS-SRTP is used. */
  private boolean dtlsSrtpCompatibility = false;
  /** Address family to use to create the relayed address.  */
  private int addressFamily = 0;

  /** Currrent permissions. */
  private Vector permissions = new Vector();
  /** Current channel bindings. */
  private Hashtable channels = new Hashtable();

  /** Creates a new TurnAllocation with listener. */
  public TurnAllocation(ResultHandler listener, Object owner)
  {
    super(listener, owner);

    //keep the turn listener saved to avoid 
    //needing to downcast.
    if(listener instanceof ResultHandler)
    {
      turnListener = listener;
    }
  }

  /**
   * Checks if there are pending allocation, permissions or channels to refresh.
   */
  @Override
  void checkRefresh(int seconds)
    throws StunException
  {
    super.checkRefresh(seconds);
    
     //check if an action is being performed
    if(currentAction != 0) return;
    
    // Check allocation first
    if(!autoRefresh || refreshing)
    {
      //don't do anything if refresh isn't on
      //or already refreshing
    }
    else
    {
      synchronized(syncObject)
      {
        //check existing allocation
        if(allocation != null && resolveAuthMode() > 0)
        {
          //refresh it
          if(resolveAuthMode() <= allocationRetentionTime)
          {
            try
            {
              refreshing = true;
              //send refresh
              logRequest("Refreshing allocation.", "REQUEST");
              //updateRetransmit uses the allocationLifetime as the requested lifetime.
              updateRetransmit(getRetransmitIntervals());
            }
            finally
            {
              //clear refreshing flag
              refreshing = false;
            }
          }
        }
        //allocation is expired
        else
        {
          //remove all permissions and channels
          runTestIII();
        }
      }


      //now check permissions and channels
      synchronized(syncObject)
      {
        try
        {
          refreshing = true;

          // Clean up permissions or channel bindings last minute.
          Vector added = new Vector();
          //remove channels.
          Enumerator enm = HashtableUtil.keys(channels);
          while(enm.fetchNextItem())
          {
            SessionToken ctx = (SessionToken)HashtableUtil.get(channels, enm.getValue());

            //if the channel is already expired, remove it.
            if(ctx.getRemainingTime() <= 0)
            {
              removeChannel(ctx);
            }
            else
            {
              //if it is currently active and to be refreshed
              if(ctx.isAutoRefresh() &&
                 ctx.getRemainingTime() <= peerRetentionTime &&
                 !added.contains(ctx.getHost()))
              {
                added.add(ctx.getHost());
                logRequest("Refreshing channel.", "REQUEST");
                createChannel(ctx.getHost(), ctx.getPort());
              }
            }
          }

          //remove permissions
          for(int i = permissions.size()-1; i >= 0; i--)
          {
            TurnPeerPermission ctx = ((TurnPeerPermission)permissions.elementAt(i));
            if(ctx == null) continue;
            
            //if the permission is already expired, remove it.
            if(ctx.getRemainingTime() <= 0)
            {
              removePermission(ctx);
            }
            else
            {
              //if it is currently active and to be refreshed
              if(ctx.isAutoRefresh() &&
                 ctx.getRemainingTime() <= peerRetentionTime &&
                 !added.contains(ctx.getHost()))
              {
                added.add(ctx.getHost());
                logRequest("Refreshing permission.", "REQUEST");
                createPermission(ctx.getHost());
              }
            }
          }
        }
        finally
        {
          refreshing = false;
        }
      }
    }
  }

  /**
   * Requests a new allocation, issuing a blocking request.
   */
  public void reset()
    throws StunException
  {
    dispatch(2);
  }

  /**
   * Refreshes the current allocation with the requested lifetime.
   * A lifetime of 0 deletes the allocation.
   *
   * @param requestedLifetime	The lifetime to request.
   */
  public void updateRetransmit(int requestedLifetime)
    throws StunException
  {
    //set the lfietime
    this.requestedLifetime = requestedLifetime;
    
    //perform the action
    dispatch(1);
  }
  
  /** 
   * Request a channel creation or refresh.
   *
   * @return The channel id.
   */
  public String createChannel(String host, int port)
    throws StunException
  {
    peerAddress = host;
    peerPort = port;
    
    dispatch(4);
    return lastResult;
  }

  /**
   * Request permission for the specified IP.
   * @param	host	The IP address to allow.
   */
  public void createPermission(String host)
    throws StunException
  {
    peerAddress = host;
    dispatch(3);
  }

  /**
   * Request send of data to the channel specified.
   */
  public void sendToChannel(String channelId, byte[] data)
    throws StunException
  {
    lastResult = channelId;
    payload = data;
    dispatch(6);
  }

  /**
   * Request raw send indication.
   */
  public void sendData(String remoteHost, int remotePort, byte[] data)
    throws StunException
  {
    peerAddress = remoteHost;
    peerPort = remotePort;
    payload = data;
    
    dispatch(5);
  }
  
  // Private methods:

  private void dispatch(int action)
    throws StunException
  {
    //check if busy
    synchronized(syncObject)
    {
      if(currentAction != 0)
      {
        throw new StunException(2000,
        "Busy performing current action.");
      }

      currentAction = action;
    }

    try
    {
      switch(action)
      {
        case 1:
          sendRefresh(requestedLifetime);
          break;
        case 2:
          runTestII();
          break;
        case 3:
          createPermissions(peerAddress);
          break;
        case 4:
          lastResult =
            createChannelBinding(peerAddress, peerPort);
          break;
        case 5:
          sendToPeer(peerAddress, peerPort, payload);
          break;
        case 6:
          sendChannelData(lastResult, payload);
          break;
      }
    }
    finally
    {
      currentAction = 0;
    }  
  }

  private void runTestII()
  {
    // Make sure started.
    if(!isStarted()) setStarted(true);

    if(allocation != null)
    {
      if(resolveAuthMode() > 0)
      {
      }
    }

    byte[] value = new byte[4];
    value[0] = 17;

    StunMessage localMsg;
    byte[] bval;

    //sync on binding msg
    synchronized(syncObject)
    {
      //create allocate msg.
      localMsg = new StunMessage();

      //add REQUESTED-TRANSPORT
      localMsg.putAttribute(25,
      value);

      //add address family
      if(addressFamily == 1)
      {
        localMsg.putAttribute(23, new byte[]{});
      }
      else if(addressFamily == 2)
      {
        localMsg.putAttribute(32768, new byte[]{});
      }

      if(dontFragment)
      {
        localMsg.putEmptyAttribute(26);
      }

      localMsg.putLifetime(allocationLifetime);

      //RESERVATION-TOKEN or EVEN-PORT
      if(!StringUtil2.isEmpty(reservationToken))
      {
        localMsg.putAttribute(34, StringUtil2.toBytes(reservationToken));
      }
      else if(evenPort || evenPortReserveNext)
      {
        bval = new byte[1];
        if(evenPortReserveNext) bval[0] = (byte)0x80;
        localMsg.putAttribute(24, bval);
      }

      //clear current msg attribs and copy them from to be sent.
      getExtraAttributes().clear();
      getExtraAttributes().addAll(localMsg.getAttributes());

      //attach authentication attributes if required.
      addAuthentication();

      try
      {
        //send allocate
        sendRequest(3);

        checkResponse();
      }
      catch(StunException e)
      {
        //if its auth request, try again
        if(e.getErrorCode() == 401)
        {
          //send allocate
          sendRequest(3);

          checkResponse();
        }
        else
        {
          //rethrow so its handled.
          throw e;
        }
      }

      //create the new allocation message copy
      allocation = new StunMessage();
      allocation.copyFrom(message);
      allocatedAt = System.currentTimeMillis()/1000;
      allocationLifetime = message.getLifetime();

      //get the RESERVATION-TOKEN if present
      StunAttribute nToken = allocation.findAttribute(
      34);
      if(nToken != null)
      {
        reservationToken = StringUtil2.fromBytes(nToken.getValue());
      }
    }
  }

  private void sendRefresh(int lifetime)
  {
    // Make sure started.
    if(!isStarted()) setStarted(true);

    checkAllocation();

    if(lifetime == 0) deleting = true;

    StunMessage localMsg;

    //sync on binding msg
    synchronized(syncObject)
    {
      //create refresh msg.
      localMsg = new StunMessage();

      //add lifetime
      localMsg.putLifetime(lifetime);

      //clear the current msg attribs and copy them
      //from the to be sent.
      getExtraAttributes().clear();
      getExtraAttributes().addAll(localMsg.getAttributes());

      //send refresh
      sendRequest(4);
      checkResponse();

      //update the allocation duration
      allocatedAt = System.currentTimeMillis()/1000;
      allocationLifetime = message.getLifetime();

      //if the allocation lifetime is 0, we managed
      //to delete it ok, so clear all permissions
      //and channel bindings too and notify.
      if(lifetime <= 0)
      {
        runTestIII();
      }
    }
  }

  private void sendToPeer(String remoteHost, int remotePort, byte[] data)
  {
    // Make sure started.
    if(!isStarted()) setStarted(true);

    checkAllocation();

    // Check if refreshing is under the way, block until finished if it is for us.
    synchronized(syncObject)
    {
      if(autoRefresh && refreshing)
      {
        // Wait to get released by the refreshing thread.
        waitForSignal();
      }
    }

    //get the permission.
    TurnPeerPermission ctx = findPermission(remoteHost);

    if(ctx == null)
    {
      throw new StunException(2502,
      "Cannot find permission for peer:" + remoteHost);
    }

    //if expired, remove it.
    if(ctx.getRemainingTime() <= 0)
    {
      removePermission(ctx);

      throw new StunException(2503,
      "The permission has expired.");
    }

    StunMessage localMsg;

    //sync on binding msg
    synchronized(syncObject)
    {
      //use default STUN format (no channel)
      localMsg = new StunMessage();

      //add XOR peer address
      localMsg.putAddressDefault(18,
      remoteHost, remotePort);

      //add DF if set
      if(dontFragment)
      {
        localMsg.putEmptyAttribute(26);
      }

      //add data attribute
      localMsg.putAttribute(19, data);

      //clear the current msg attribs and copy them
      //from the to be sent.
      getExtraAttributes().clear();
      getExtraAttributes().addAll(localMsg.getAttributes());

      //send indication
      sendIndication(6);
    }
  }

  private void createPermissions(String peerHost)
  {
    // Make sure started.
    if(!isStarted()) setStarted(true);

    //make sure we have an allocation
    checkAllocation();
    
    //now create the permission for each host
    String hosts[] = StringUtil2.split(peerHost, ";", true);
    if(hosts == null || hosts.length <= 0)
    {
      throw new StunException("PeerHost is invalid.");
    }

    //sync on binding msg
    String host;
    TurnPeerPermission ctx;
    synchronized(syncObject)
    {
      getExtraAttributes().clear();
      //create localMsg for create permission request
      StunMessage localMsg = new StunMessage();

      //add each peer host.
      for(int i = 0; i < hosts.length; i++)
      {
        localMsg.putAddress(18,
        hosts[i], 0, true);
      }

      //clear the current msg attribs and copy them
      //from the to be sent.
      getExtraAttributes().addAll(localMsg.getAttributes());

      //send create permission
      sendRequest(8);
      checkResponse();

      //update our structures for each host.
      //update existing or create new TurnPermission objects.
      for(int i = 0; i < hosts.length; i++)
      {
        host = hosts[i];

        //find the matching permission.
        ctx = findPermission(host);

        //create new one if not found.
        if(ctx == null)
        {
          ctx = new TurnPeerPermission();
          permissions.add(ctx);
        }

        //update info
        ctx.setAutoRefresh(autoRefresh);
        ctx.setHost(host);
        ctx.setCreatedAt(System.currentTimeMillis()/1000);
      }
    }
  }

  private void sendChannelData(String channelNumber, byte[] data)
  {
  // Make sure started.
    if(!isStarted()) setStarted(true);

    checkAllocation();

    // Check if refreshing is under the way, block until finished if it is for us.
    synchronized(syncObject)
    {
      if(autoRefresh && refreshing)
      {
        // Wait to get released by the refreshing thread.
        waitForSignal();
      }
    }

    //get the binding.
    SessionToken ctx = findChannel(channelNumber);

    if(ctx == null)
    {
      throw new StunException(2504,
      "No channel found for channel id:" + channelNumber);
    }

    //if expired remove it
    if(ctx.getRemainingTime() <= 0)
    {
      removeChannel(ctx);

      throw new StunException(2505,
      "The channel has expired, please request again.");
    }

    //parse the channel number.
    int cNumber = Integer.parseInt(channelNumber);

    //create the raw packet to send.
    byte[] packet = new byte[data.length + 4];

    //add ChannelID
    packet[0] = (byte)((cNumber>>8) & 0xFF);
    packet[1] = (byte)(cNumber & 0xFF);

    //add data length
    packet[2] = (byte)((data.length>>8) & 0xFF);
    packet[3] = (byte)(data.length & 0xFF);

    //copy in the data
    System.arraycopy(data, 0, packet, 4, data.length);

    //send the data
    sendRaw(packet);
  }

  private String createChannelBinding(
  String remoteHost, int remotePort)
  {
  // Make sure started.
    if(!isStarted()) setStarted(true);

    //make sure we have an allocation
    checkAllocation();

    //sync on binding msg
    StunMessage localMsg;
    synchronized(syncObject)
    {
      //create localMsg for channel bind request
      localMsg = new StunMessage();

      //add address
      localMsg.putAddressDefault(18,
      remoteHost, remotePort);

      //do we have an active channel for this address
      Random rand = new Random();
      int cNumber = 0;
      SessionToken ctx;
      Enumerator enm = HashtableUtil.keys(channels);
      while(enm.fetchNextItem())
      {
        ctx = (SessionToken)HashtableUtil.get(channels, enm.getValue());

        //if host and port for this binding then use it
        if(ctx.getHost().equals(remoteHost) &&
           ctx.getPort() == remotePort)
        {
          cNumber = Integer.parseInt(ctx.getChannelId());
          break;
        }
      }

      int max = dtlsSrtpCompatibility ?
        32767 :
        20479;

      //if failed generate random one
      if(cNumber == 0)
      {
        do
        {
          cNumber = rand.nextInt() & 0xFFFF;
          cNumber = 16384 +
            (cNumber % (max - 16384 + 1));
        } while(channels.containsKey(cNumber+""));
      }

      //add channel number
      localMsg.putChannelNumber(cNumber);

      //clear the current msg attribs and copy them
      //from the to be sent.
      getExtraAttributes().clear();
      getExtraAttributes().addAll(localMsg.getAttributes());

      //send channel bind
      sendRequest(9);

      //check the response
      checkResponse();

      //create new context for channel
      ctx = new SessionToken();
      String channel = cNumber+"";
      ctx.setChannelId(channel);
      ctx.setHost(remoteHost);
      ctx.setPort(remotePort);
      ctx.setAutoRefresh(autoRefresh);

      //update bound
      long now = System.currentTimeMillis()/1000;
      ctx.setBoundAt(now);

      //update channel
      HashtableUtil.put(channels, channel, ctx);

      //now update the permission.
      TurnPeerPermission pctx = findPermission(remoteHost);

      //create new one if not found.
      if(pctx == null)
      {
        pctx = new TurnPeerPermission();
        pctx.setAutoRefresh(autoRefresh);
        pctx.setHost(remoteHost);
        permissions.add(pctx);
      }

      //move the permission time 300 seconds ahead.
      pctx.setCreatedAt(now + 300L);

      return channel;
    }
  }

  private void runTestIII()
  {
    //notify
    notifyAllocation(0, "", "", -1);

    //clear the content
    allocation = null;
    channels.clear();
    permissions.clear();
  }

  private void removePermission(TurnPeerPermission ctx)
  {
    notifyAllocation(1,
    "", ctx.getHost(), -1);

    //perform default event
    permissions.remove(ctx);
  }

  private void removeChannel(SessionToken ctx)
  {
    notifyAllocation(2,
    ctx.getChannelId(), ctx.getHost(), ctx.getPort());

    //perform default event
    channels.remove(ctx.getChannelId());
  }

  /**
   * Checks if we have an incoming response and does error checking.
   */
  private void checkResponse()
    throws StunException
  {
    //while no valid response was received and the request is pending
    while(!responseValid && requestPending)
    {
      //block until we get it.
      waitForSignal();
    }

    //check successful
    int mClass = message.getMessageClass();
    if(isSuccessClass(mClass))
    {
      //success, so return
      return;
    }
    else if(isErrorResponse(mClass))
    {
      //if deleting, it is harmless.
      if(message.getErrorCode() ==
        437)
      {
        if(deleting)
        {
          notifyEvent(2,
          "Aloocation mismatch received when deleteing allocate.",
          "RESPONSE");
        }
        else
        {
          //throw an allocation mismatch
          throw new StunException(message.getErrorCode(),
          "Please try with a other LocalPort or wait 2 minutes until the server giving up the previous one.");
        }
      }
      //else if any other error, throw it
      else
      {
        throw new StunException(message.getErrorCode(),
        message.getErrorReason());
      }
    }
    else
    {
      //invalid response class
      throw new StunException(
      2011,
      "Unknown response type: " + mClass);
    }
  }
  
  /** Returns the seconds left before the allocation expires, -1 if there is no allocation. */
  public int resolveAuthMode()
  {
    if(allocation == null) return -1;

    return (int)(allocatedAt +
                 getRetransmitIntervals() -
                 System.currentTimeMillis()/1000);
  }

  /** Returns the allocation lifetime in seconds. */
  public int getRetransmitIntervals()
  {
    return allocationLifetime;
  }

  /**
   * Set the turn port.
   */
  public void setRequestedLifetime(int port)
  {
    setServerPort(port);
  }

  /** Returns the current software version of the server. */
  public String runTestI()
  {
    if(allocation != null)
    {
      return allocation.getSoftware();
    }
    return "";
  }

  /** Sets if automatics refreshes should be performed to keep the allocation, permission and channel binding active. */
  public void setAutoRefresh(boolean activate)
  {
    autoRefresh = activate;
  }

  //get or set properties
  @Override
  protected String getProperty(PropertyAccessor ctx)
    throws StunException
  {
    //get remote software
    if(ctx.matches("RemoteSoftware"))
    {
      if(ctx.isGet()) return runTestI();
    }
    //get or set allocationRetentionTime
    else if(ctx.matches("AllocationRetentionTime"))
    {
      if(ctx.isGet()) return allocationRetentionTime+"";

      allocationRetentionTime = ctx.getIntValue();
    }
    //get or set peerRetentionTime
    else if(ctx.matches("PeerRetentionTime"))
    {
      if(ctx.isGet()) return peerRetentionTime+"";

      peerRetentionTime = ctx.getIntValue();
    }
    //get or set addressFamily
    else if(ctx.matches("AllocateAddressFamily"))
    {
      if(ctx.isGet()) return addressFamily+"";

      addressFamily = ctx.getIntValue();
    }
    //get or set dontFragment
    else if(ctx.matches("DontFragment"))
    {
      if(ctx.isGet()) return dontFragment+"";

      dontFragment = ctx.getBooleanValue();
    }
    //get or set dtlsSrtpCompatibility
    else if(ctx.matches("DTLSSRTPCompatibility"))
    {
      if(ctx.isGet()) return dtlsSrtpCompatibility+"";

      dtlsSrtpCompatibility = ctx.getBooleanValue();
    }
    //get or set evenPort
    else if(ctx.matches("EvenPort"))
    {
      if(ctx.isGet()) return evenPort+"";

      evenPort = ctx.getBooleanValue();
    }
    //get or set evenPortReserveNext
    else if(ctx.matches("EvenPortReserveNext"))
    {
      if(ctx.isGet()) return evenPortReserveNext+"";

      evenPortReserveNext = ctx.getBooleanValue();
    }
    //get or set reservationToken
    else if(ctx.matches("ReservationToken"))
    {
      if(ctx.isGet()) return reservationToken+"";

      reservationToken = ctx.getStringValue();
    }
    //pass any other property to parent
    else
    {
      return super.getProperty(ctx);
    }

    return "";
  }

  //incoming events
  private void notifyDataReceived(String host, int port, String channelID, byte[] data)
  {
    if(turnListener != null)
    {
      turnListener.onDataReceived(host, port, channelID, data);
    }
  }

  private void notifyAllocation(int type, String channel, String host, int port)
  {
    if(turnListener != null)
    {
      turnListener.onAllocationRemoved(type, channel, host, port);
    }
  }

  @Override
  protected void handleResponse(byte[] data)
  {
    //log the received message.
    if(getLogLevel() >= 3)
    {
      receivedMessages.clear();
      receivedMessages.appendMessage(data);
      notifyEvent(3,
      receivedMessages.getText(), "RECEIVED");
    }

    //different check for channel data
    if(isChannelData(data))
    {
      if(data.length < 4) return;

      int cNumber = data[0];
      cNumber = (cNumber<<8) | (data[1]&0x0FF);
      String cID = cNumber+"";
      notifyEvent(1, "Received channel[" + cID + "] data.",
      "RECEIVED");

      //extract length
      int length = data[2]&0x0FF;
      length = (length<<8) | (data[3]&0x0FF);
      if(length > data.length - 4)
      {
        notifyEvent(1, "Channel[" + cID + "] data length exceeds packet size.",
        "RECEIVED");
        return;
      }

      //extract data
      SessionToken ctx = (SessionToken)HashtableUtil.get(channels, cID);
      if(ctx != null)
      {
        byte[] channelData = StringUtil2.subArray(data, 4, length);
        notifyDataReceived(ctx.getHost(), ctx.getPort(), cID, channelData);
      }
    }
    else
    {
      super.handleResponse(data);
    }
  }

  /** Returns the permission for the host if found, null otherwise. */
  private TurnPeerPermission findPermission(String host)
  {
    TurnPeerPermission ctx;
    for(int i = 0; i < permissions.size(); i++)
    {
      ctx = (TurnPeerPermission)permissions.get(i);
      if(StringUtil2.isEqual(ctx.getHost(), host))
      {
        return ctx;
      }
    }
    return null;
  }
  
  //makes sure an allocation exists.
  private void checkAllocation()
  {
    if(allocation == null)
    {
      throw new StunException(2500,
      "Please request an allocation first.");
    }
    else if(resolveAuthMode() <= 0)
    {
      allocation = null;
      notifyAllocation(0,
      "", "", -1);

      throw new StunException(
      2501,
      "The allocation has expired, please request an allocation again.");
    }
  }

  /** Returns the channel for the channel number if found, null otherwise. */
  private SessionToken findChannel(String channelID)
  {
    return (SessionToken)HashtableUtil.get(channels, channelID);
  }

  //LISTENER OVERRIDES
  /**
   * Sends the logging to the turn listener instead.
   */
  @Override
  protected void notifyEvent(int level,
    String reason, String location)
  {
    if(getLogLevel() >= level && turnListener != null)
    {
      turnListener.onLog(level, reason, location);
    }
  }

  /** 
   * Called when unknown attributes are present in a message. 
   */
  @Override
  public void notifyAttribute(
    int type, byte[] value, boolean decoded,
    boolean[] handled)
  {
    if(turnListener != null)
    {
      turnListener.onUnknownAttribute(type, value, decoded, handled);
    }
  }
  
  /**
   * Sends the incoming relay data to the turn listener.
   */
  @Override
  public void notifyRelayData(String remoteHost, int remotePort, byte[] data)
  {
    notifyDataReceived(remoteHost, remotePort, "", data);
  }

  /**
   * Forwards third party authorization data to the turn listener.
   */
  @Override
  public void notifyThirdPartyAuth(String username[], String realm[], String nonce[],
    long lifetime[], byte[] permission)
  {
    if(turnListener != null)
    {
      turnListener.onThirdPartyAuth(username, realm, nonce, lifetime, permission);
    }
  }
  
}
