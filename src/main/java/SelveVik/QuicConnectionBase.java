package SelveVik;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

// Basic UDP services implementation.
// 
// <remarks>
// <b>Remarks</b>\nThe control sends and receives UDP datagrams.  Note that the DataToSend configuration
// option is an alternative method of calling sendData.
// </remarks>
public class QuicConnectionBase extends BaseConnection2
{
  private QuicConnectionListener handler;

  /**
   * Only 1 (inactive) and 2 (active) are used: 2 after open() succeeds, 1 after close().
   */
  private int state;

  private QuicConnectionBase.ReceiveLoop receiver;

  /*
  * Size of the incoming network buffer.
  */
  private int inBufferSize;

  /*
  * Size of the outgoing network buffer.
  */
  private int outBufferSize;

  /*
  * Indicates if we want to get event data thru
  * the DataReceived event handler.
  */
  private boolean acceptData;

  /*
  * If the socket is to be used in
  * datagram or connection based mode.
  */
  private boolean useConnection;

  private boolean flag;

  /*
  * The maximum size of a packet to send.
  */
  private int maxPacketSize;

  protected int logLevel8;

  /*
  * Whether to share local ports with other
  * applications that also use them.
  */
  private boolean shareLocalPort;

  /*
  * Whether the receive loop rebinds the socket after a
  * 'socket closed' error.
  */
  private boolean keepSocketActive;

  /* 
  * Flag indicating whether the remote host has been resolved
  */
  private boolean remoteHostResolved;

  /* 
  * Value of the DelayHostResolution configuration setting.
  */
  protected boolean delayHostResolution;


  private DatagramPacket packet;

  private DatagramSocket socket;

  private String remoteHost;

  private int remotePort;

  private String localHost;

  private int localPort;


  // Initializes a new instance of this class.
  // The handler to implement.
  // The associated control object.
  public QuicConnectionBase(Object handler, Object target)
  {
    super(target);
    this.state = 1;
    this.socket = null;
    this.remoteHost = "";
    this.remotePort = 0;
    this.localHost = "";
    this.localPort = 0;
    this.inBufferSize = 2048;
    // Both buffers and the packet size default to 2048 bytes.
    this.outBufferSize = 2 * 1024;
    this.acceptData = true;
    this.useConnection = false;
    this.flag = false;
    this.maxPacketSize = 2 * 1024;
    this.logLevel8 = 1;
    this.shareLocalPort = false;
    this.keepSocketActive = false;
    this.remoteHostResolved = false;
    this.delayHostResolution = false;

    // Any other handler type leaves handler null, so received data and log messages are dropped.
    if (handler instanceof QuicConnectionListener)
    {
      this.handler = (QuicConnectionListener) handler;
    }
  }

  // Gets or sets the value of the requested configuration attribute.
  // The configuration attribute.
  // The value for the configuration attribute.
  @Override
  protected String getConfigValue(PropertyAccessor attr)
     throws ProtocolException
  {
    // A bare attribute is a read and returns the value as text. Otherwise the value is applied and
    // "" is returned at the end.
    if (attr.matchesName("QOSFlags"))
    {
      if (!attr.isBare())
      {
        setQOSFlags(attr.getInt());
      }
      else
      {
        // The QOSFlags setter always throws 702, so only reads succeed.
        return "" + (getQOSFlags());
      }

    }
    else if (attr.matchesName("ShareLocalPort"))
    {
      if (!attr.isBare())
      {
        setShareLocalPort(attr.getBoolean());
      }
      else
      {
        return "" + (getShareLocalPort());
      }

    }
    else if (attr.matchesName("UseConnection"))
    {
      if (!attr.isBare())
      {
        setUseConnection(attr.getBoolean());
      }
      else
      {
        return "" + (getUseConnection());
      }

    }
    else if (attr.matchesName("MaxPacketSize"))
    {
      if (!attr.isBare())
      {
        setMaxPacketSize(attr.getInt());
      }
      else
      {
        return "" + (getMaxPacketSize());
      }

    }
    else if (attr.matchesName("InBufferSize"))
    {
      if (!attr.isBare())
      {
        setInBufferSize(attr.getInt());
      }
      else
      {
        return "" + (getInBufferSize());
      }

    }
    else if (attr.matchesName("OutBufferSize"))
    {
      if (!attr.isBare())
      {
        setOutBufferSize(attr.getInt());
      }
      else
      {
        return "" + (getOutBufferSize());
      }

    }
    else if (attr.matchesName("AbsoluteTimeout"))
    {
      // Accepted but ignored for both reads and writes.
      return "";
    }
    else if (attr.matchesName("SocketHandle"))
    {
      if (!attr.isBare())
      {
        setSocket(attr.getValue());
      }
      else
      {
        return "" + (getSocket());
      }

    }
    else if (attr.matchesName("TimeToLive"))
    {
      if (attr.isBare())
      {
        return "" + (getTimeToLive());
      }
      else
      {
        setTimeToLive(attr.getInt());
      }
    }
    else if (attr.matchesName("KeepSocketActive"))
    {
      if (!attr.isBare())
      {
        keepSocketActive = attr.getBoolean();
      }
      else
      {
        // Returns "True"/"False", unlike the "" + boolean reads, which give "true"/"false".
        return (keepSocketActive) ? "True" : "False";
      }
      return "";
    }
    else if (attr.matchesName("LocalHost"))
    {
      if (attr.isBare())
      {
        return getLocalHost();
      }
      else
      {
        setLocalHost(attr.getValue());
      }
    }
    else if (attr.matchesName("LocalPort"))
    {
      if (attr.isBare())
      {
        return "" + (getLocalPort());
      }
      else
      {
        setLocalPort(attr.getInt());
      }
    }
    else if (attr.matchesName("LogLevel"))
    {
      if (attr.isBare())
      {
        return "" + (getLogLevel());
      }
      else
      {
        setLogLevel(attr.getInt());
      }
    }
    else if (attr.matchesName("AcceptData"))
    {
      if (attr.isBare())
      {
        return "" + (getAcceptData());
      }
      else
      {
        setAcceptData(attr.getBoolean());
      }
    }
    else if (attr.matchesName("DataToSend") && !attr.isBare())
    {
      // Only writes are handled here. A bare DataToSend falls through to the base class.
      sendData(StringUtil.toBytes(attr.getValue()));
    }
    else if (attr.matchesName("DelayHostResolution"))
    {
      if (attr.isBare())
      {
        return (delayHostResolution) ? "True" : "False";
      }
      else
      {
        delayHostResolution = attr.getBoolean();
      }
    }
    else
    {
      return super.getConfigValue(attr);
    }

    return "";
  }

  // Sets the datagram socket used by this control.
  // The handle of an existing socket to use.
  public void setSocket(Object handle)
     throws ProtocolException
  {
    // There is no state check. bind() closes any socket set here when the control is activated.
    socket = (DatagramSocket) handle;
  }

  // Returns the currently used datagram socket.
  // The handle of the current socket.
  public Object getSocket()
  {
    return socket;
  }

  // Sends a block of data to the remote host.
  // The data block to send.
  public void sendData(byte[] data)
     throws ProtocolException
  {
    sendBuffer(data);
  }

  // Sends a block of data to the remote host.
  // The data block to send.
  public void sendBytes(byte[] value)
     throws ProtocolException
  {
    sendBuffer(value);
  }

  // Sends part of a buffer to the remote host.
  // The buffer, the start index and the number of bytes to send.
  public void sendRange(byte[] buffer, int index, int size)
     throws ProtocolException
  {
    send(buffer, index, size);
  }

  // Gets the time to live to use for the socket.
  // Always zero.
  public int getTimeToLive()
  {
    return 0;
  }

  // Setting the time to live is not supported.
  // The time to live.
  public void setTimeToLive(int ttl)
     throws ProtocolException
  {
    // Always throws 702; getTimeToLive reports 0.
    throw  new ProtocolException(702, "SetTimeToLive not yet implemented.");
  }

  // Gets the Quality of Service flags for outbound packets.
  // Always zero.
  public int getQOSFlags()
  {
    return 0;
  }

  // Setting the Quality of Service flags is not supported.
  // The set of flags.
  public void setQOSFlags(int flags)
     throws ProtocolException
  {
    throw  new ProtocolException(702, "SetQOSFlags not yet implemented.");
  }

  // Starts or stops the control.
  // Whether to start the control.
  public void setActive(boolean value)
     throws ProtocolException
  {
    synchronized (syncObject)
    {
      if (value)
      {
        // Starting while active throws 104; stopping while inactive does nothing.
        if (state == 2)
          throw  new ProtocolException(104, "Control is already Active.");

        open();
      }
      else if (state == 2)
      {
        close();
      }
    }
  }

  // Indicates the current state of the connection.
  public boolean isActive()
  {
    return (state == 2);
  }

  // Binds the socket and starts the receive thread.
  private void open()
     throws ProtocolException
  {
    try
    {
      // The socket must exist before the thread starts, because run() copies it. The caller holds
      // syncObject, so run() waits until state is 2.
      bind();

      // Create a receiving thread for this control.
      receiver = new QuicConnectionBase.ReceiveLoop(useDaemonThreads);
      receiver.start();

      state = 2;
    }
    catch (IOException e)
    {
      // Resets state to 1 and releases any partly set up socket before the error is rethrown.
      close();
      throw  new ProtocolException(e);
    }
  }

  // Binds the datagram socket and prepares the outgoing packet.
  private void bind()
     throws IOException
  {
    // Close any previous socket.
    if (socket != null)
    {
      socket.close();
      socket = null;
    }
    // An empty local host means any local address.
    InetAddress local = (localHost.length() == 0) ? null : InetAddress.getByName(localHost);
    InetAddress remote = InetAddress.getByName(remoteHost);

    // Create a new datagram socket and bind it to the local port.
    socket = tools.createDatagramSocket(local, localPort, this.shareLocalPort);
    // Reads back the reuse setting the socket actually got, so getShareLocalPort reports that. The
    // 100 ms timeout set next makes receive() return regularly; the loop swallows the timeout and
    // goes round again, picking up InBufferSize changes.
    shareLocalPort = socket.getReuseAddress();

    // Set a short receive timeout.
    socket.setSoTimeout(100);

    // If we use a connection then connect the socket.
    if (useConnection)
    {
      // Only connection mode needs the port at bind time.
      if (remotePort == 0)
        throw  new ProtocolException(116, "RemotePort can't be zero. Please specify a valid service port number.");
      tools.connectDatagramSocket(socket, remote, remotePort);
    }
    tools.setDatagramSendBuffer(socket, outBufferSize);
    tools.setDatagramReceiveBuffer(socket, inBufferSize);
    // One packet is reused for every send; send() fills in its data each time.
    packet = new DatagramPacket(EMPTY_BYTES, 0, remote, remotePort);
  } // bind method

  // Stops the receive thread and closes the socket.
  private void close()
  {
    // close() closes the socket, which makes a blocked receive() throw. The loop then sees running
    // false and exits once the caller releases syncObject.
    state = 1;
    if (receiver != null)
    {
      receiver.stop();
      receiver = null;
    }
    if (socket != null)
    {
      socket.close();
    }

    socket = null;
    packet = null;
  }

  // Switches between connection-based or datagram protocol.
  // True for connection protocol.
  public void setUseConnection(boolean value)
     throws ProtocolException
  {
    synchronized (syncObject)
    {
      if (state == 2)
        throw  new ProtocolException(117, "Cannot change UseConnection while control is Active.");

      useConnection = value;
    }
  }

  // Gets whether the control is a connection based protocol.
  // True if using a connection based protocol.
  public boolean getUseConnection()
  {
    return useConnection;
  }

  // Stops and starts data receiving.
  // While false, the receive loop holds received data back.
  public void setAcceptData(boolean value)
  {
    synchronized (syncObject)
    {
      acceptData = value;
      // Wakes the receive thread if it is holding a datagram while acceptData is false.
      HashtableUtil.notifyLock(syncObject);
    }
  }

  // Gets whether the control is in data receiving mode.
  // True if in data receiving mode.
  public boolean getAcceptData()
  {
    return acceptData;
  }

  // Indicates the maximum size for data packets.
  // Maximum size of a packet in bytes.
  public void setMaxPacketSize(int value)
     throws ProtocolException
  {
    synchronized (syncObject)
    {
      if (state == 2)
        throw  new ProtocolException(112, "Cannot change the MaxPacketSize while control is Active.");

      maxPacketSize = value;
    }
  }

  // Gets the maximum size for data packets.
  // Maximum size of a packet in bytes.
  public int getMaxPacketSize()
  {
    return maxPacketSize;
  }

  // Transmits the indicated data.
  // The data to send.
  // The start index of the data.
  // The number of bytes to send.
  public void send(byte[] data, int index, int count)
     throws ProtocolException
  {
    // Null data or a zero count is ignored without error, even while inactive.
    if ((data == null) || (count == 0))
      return;

    synchronized (syncObject)
    {
      if (state != 2)
        throw  new ProtocolException(109, "Control must be Active for this operation.");

      try
      {
        tools.setPacketData(packet, data, index, count);

        // Fill the packet and send it.
        socket.send(packet);

        onTimeout(count);
      }
      catch (IOException ex)
      {
        throw  new ProtocolException(ex);
      }
    }
  }

  // Transmits the indicated data.
  // The data to send.
  public void sendBuffer(byte[] data)
     throws ProtocolException
  {
    if ((data == null) || (data.length == 0))
      return;

    send(data, 0, data.length);
  }

  // Returns a value indicating whether multiple examples of this control can run on
  // the same machine with the same LocalPort setting.
  // Whether local port sharing is enabled.
  public boolean getShareLocalPort()
  {
    return shareLocalPort;
  }

  // When set to true, allows multiple versions of this control to be run on the same
  // machine with the same LocalPort setting.
  // Whether local port sharing is enabled.
  public void setShareLocalPort(boolean value)
     throws ProtocolException
  {
    synchronized (syncObject)
    {
      if (state == 2)
        throw  new ProtocolException(113, "Cannot change ShareLocalPort option while the control is Active.");

      shareLocalPort = value;
    }
  }

  // Specifies the size of the incoming network buffer in bytes.
  // The size of the buffer in bytes.
  public void setInBufferSize(int value)
     throws ProtocolException
  {
    synchronized (syncObject)
    {
      try
      {
        // The live socket is updated first; if that throws, inBufferSize keeps its old value. The
        // receive loop resizes its buffer on its next pass.
        if (state == 2)
          tools.setDatagramReceiveBuffer(socket, value);
        inBufferSize = value;
      }
      catch (SocketException ex)
      {
        throw  new ProtocolException(ex);
      }
    }
  }

  // Gets the size of the incoming network buffer in bytes.
  public int getInBufferSize()
  {
    return inBufferSize;
  }

  // Specifies the size of the outgoing network buffer in bytes.
  // The size of the buffer in bytes.
  public void setOutBufferSize(int value)
     throws ProtocolException
  {
    synchronized (syncObject)
    {
      try
      {
        if (state == 2)
          tools.setDatagramSendBuffer(socket, value);
        outBufferSize = value;
      }
      catch (SocketException ex)
      {
        throw  new ProtocolException(ex);
      }
    }
  }

  // Gets the size of the outgoing network buffer in bytes.
  public int getOutBufferSize()
  {
    return outBufferSize;
  }

  // Sets the log level.
  @Override
  public void setLogLevel(int value)
  {
    logLevel8 = value;
  }

  // Gets the log level.
  @Override
  public int getLogLevel()
  {
    return logLevel8;
  }

  // Indicates from which local address the UDP traffic should originate.
  // An empty string means any local address.
  // The default value is empty string.The local address.
  public void setLocalHost(String value)
     throws ProtocolException
  {
    synchronized (syncObject)
    {
      if (state == 2)
        throw  new ProtocolException(107, "Cannot change the LocalHost while control is Active.");

      // Null is stored as "", meaning any local address.
      localHost = (value != null) ? value : "";
    }
  }

  // Gets the local address used for traffic origin.
  // The local address used for traffic origin.
  public String getLocalHost()
  {
    synchronized (syncObject)
    {
      // While active, reports the address the socket is actually bound to, not the configured
      // value.
      if (state == 2)
        return socket.getLocalAddress().getHostAddress();
      else
        return localHost;

    }
  }

  // Indicates from which local port the UDP traffic should originate.
  // Zero means any port.
  public void setLocalPort(int value)
     throws ProtocolException
  {
    synchronized (syncObject)
    {
      if (state == 2)
        throw  new ProtocolException(106, "Cannot change the LocalPort while control is Active.");

      localPort = value;
    }
  }

  // Gets the source port used for the UDP traffic.
  // The local port.
  public int getLocalPort()
  {
    synchronized (syncObject)
    {
      // While active, reports the bound port, so a configured 0 shows the port that was picked.
      if (state == 2)
        return socket.getLocalPort();
      else
        return localPort;

    }
  }

  // Sets the remote host datagrams are sent to.
  // The remote address.
  public void setRemoteHost(String value)
     throws ProtocolException
  {
    synchronized (syncObject)
    {
      // Set true only when the live packet's address was updated below.
      remoteHostResolved = false;

      // Check the updated value.		
      if (value == null)
        value = "";

      if (state == 2)
      {
        // A connected socket has a fixed destination. In datagram mode the packet is redirected at
        // once; if resolution fails it throws and remoteHost keeps its old value.
        if (useConnection)
          throw  new ProtocolException(114, "Cannot change the RemoteHost when control is Active.");
        else
          try
          {
            packet.setAddress(InetAddress.getByName(value));
            remoteHostResolved = true;
          }
          catch (UnknownHostException e)
          {
            throw  new ProtocolException(e);
          }
      }
      remoteHost = value;
    }
  }

  // Gets the remote host name value.
  // The remote host name or IP value.
  public String getRemoteHostName()
  {
    return remoteHost;
  }

  /**
   * Returns the remote host name or the specified IP address.
   *
   * @return remote host string.
   *
   */
  public String getRemoteHostValue()
  {
    return remoteHost;
  }

  // The destination address for the datagram to be sent.
  // The destination address.
  public String getRemoteAddress()
  {
    return getRemoteAddressString();
  }

  // The remote IP destination address in string format.
  // The IP address of the host for receiving the outgoing datagram stream.
  public String getRemoteAddressString()
  {
    // While active, this is the resolved IP from the packet; otherwise the configured name.
    return (state == 2) ? packet.getAddress().getHostAddress() : remoteHost;
  }

  // Sets the remote port datagrams are sent to.
  // The remote port number.
  public void setRemotePort(int value)
     throws ProtocolException
  {
    synchronized (syncObject)
    {
      if (state == 2)
      {
        if (useConnection)
          throw  new ProtocolException(115, "You cannot change the RemotePort when control is Active.");
        else
          packet.setPort(value);
      }

      // In datagram mode, while active, the packet was retargeted above.
      remotePort = value;
    }
  }

  // Gets the service port number.
  // The service port number.
  public int getRemotePort()
  {
    return remotePort;
  }

  // Reports received data to client.
  // The response data block.
  public void dispatchData(byte[] data, String orHost, int orPort)
  {
    if (handler != null)
    {
      handler.onData(data, orHost, orPort);
    }
  }

  // Called when this control logs a message.
  @Override
  public void logMessage(int level, String message)
  {
    if (handler != null)
    {
      handler.onMessage(level, message);
    }
  }

  @Override
  void interruptInternal()
  {
    synchronized (syncObject)
    {
      super.interruptInternal();
      try
      {
        // syncObject is reentrant, so setActive can take it again here. Errors while stopping are
        // ignored.
        setActive(false);
      }
      catch (ProtocolException e)
      {
      }
    }
  }

  /**
   * One instance per open(). Its thread ends when running is false, checked after a datagram or
   * after a socket error.
   */
  class ReceiveLoop implements Runnable
  {

    private Thread thread;

    private boolean running;


    // Creates the worker thread.
    // 
    // <param name="daemon">Whether the thread should be daemon.</param>
    public ReceiveLoop(boolean daemon)
    {
      running = true;
      thread = AbstractStore.newThread(this);
      thread.setDaemon(daemon);
    }

    // Start the worker thread.
    public void start()
    {
      thread.start();
    }

    void stop()
    {
      // Callers hold syncObject, and the loop reads running only inside syncObject blocks.
      running = false;
      HashtableUtil.notifyLock(syncObject);
    }


    // Executes in a separate thread executing the receive loop and dispatching 
    // incoming messages.
    @Override
    public void run()
    {
      // The main receiver loop
      byte[] buffer;
      int bufLen;
      DatagramPacket currentPacket;
      DatagramSocket theSocket;
      synchronized (syncObject)
      {
        // A stop() that ran before this thread got the lock ends it right away.
        if (!running)
          return;

        bufLen = inBufferSize;
        buffer = new byte[inBufferSize];
        currentPacket = new DatagramPacket(buffer, bufLen);

        theSocket = socket;
      }
      while (true)
      {
        try
        {
          while (true)
          {
            synchronized (syncObject)
            {
              // Change the buffer size if the InBufferSize property has changed.
              if (inBufferSize < bufLen)
                currentPacket.setLength(inBufferSize);
              else if (inBufferSize > bufLen)
              {
                buffer = new byte[inBufferSize];
                currentPacket.setData(buffer);
                bufLen = inBufferSize;
              }
            }

            // Do not sync around this call.
            theSocket.receive(currentPacket);
            // The data is copied out because the buffer is reused by the next receive().
            byte[] data = new byte[currentPacket.getLength()];
            System.arraycopy(currentPacket.getData(), 0, data, 0, data.length);
            onTimeout(data.length);
            // receive() shrank the length to the datagram size, so it is restored before the next
            // call.
            currentPacket.setLength(bufLen);
            synchronized (syncObject)
            {
              // Remove the block if we are not accepting data.
              while ((running && !acceptData))
              {
                try
                {
                  syncObject.wait(100);
                }
                catch (InterruptedException e)
                {
                }
              }
              // Send that packet off
              dispatchData(data, currentPacket.getAddress().getHostAddress(), currentPacket.getPort());
              // The handler runs with syncObject held. A datagram already received when stop() was
              // called is still delivered before the thread returns.
              if (!running)
              {
                // We have been stopped.
                return;
              }
            }
          }
        }
        catch (InterruptedIOException e)
        {
          // Ignored this is a timeout
        }
        catch (IOException e)
        {
          synchronized (syncObject)
          {
            if (!running)
            {
              // We have been stopped
              return;
            }
            ProtocolException ex = new ProtocolException(e);
            logMessage(ex.getErrorCode(), ex.getMessage());
            if (isSocketClosedError(ex))
            {
              try
              {
                // bind() closes the old socket and rebuilds the socket and packet from the current
                // settings.
                bind();
                // If the socket has been sucesfully bound after a closed state
                // we update the socket variable.
                theSocket = socket;
              }
              catch (IOException ignored)
              {
                // If the reconnection fails we continue with
                // the same socket object.
              }
            } /* Other exceptions are ignored and the loop continues
            * until the control is stopped.
            */
          }
        }
      }
    }

    // Returns true if socket rebinding is enabled and the provided exception
    // is a 'socket closed' exception.
    private boolean isSocketClosedError(ProtocolException ex)
    {
      // Matching is on the exact message text and code 700. If the wrapped message changes,
      // rebinding stops happening.
      return (keepSocketActive
         && (ex.getErrorCode() == 700) && (ex.getMessage().equalsIgnoreCase("System error: socket closed")));
    }
  }
}
