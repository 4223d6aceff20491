package SelveVik;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The UDP side of an SSH server that listens with UseUDP: it takes datagrams on the server's
 * port and relays each peer (host and port) over its own TCP connection to the server's TCP
 * listener on this host, and the TCP replies back to that peer as datagrams.
 */
class ServerSessionThread extends QuicConnectionBase
{
  // The TCP port the SSH server listens on; relayed connections go to it on the loopback address.
  private final int channelPort;
  // "host:port" of each peer -> its Socket to the TCP listener.
  private final Hashtable peers = new Hashtable();
  private String interfaceName = "";

  ServerSessionThread(int channelPort)
  {
    super(null, new Object());
    this.channelPort = channelPort;
  }

  /**
   * Binds to the first address of the named network interface; an empty name keeps the local
   * host as set.
   */
  public void setInterfaceName(String name)
  {
    interfaceName = (name == null) ? "" : name;
    if (interfaceName.length() == 0)
      return;
    try {
      NetworkInterface nif = NetworkInterface.getByName(interfaceName);
      if (nif == null)
        throw new ProtocolException(1001, "Unknown network interface: " + interfaceName);
      Enumeration addresses = nif.getInetAddresses();
      if (addresses.hasMoreElements())
        setLocalHost(((InetAddress) addresses.nextElement()).getHostAddress());
    }
    catch (IOException ex) {
      throw new ProtocolException(1001, ProviderException.describe(ex));
    }
  }

  public String getInterfaceName()
  {
    return interfaceName;
  }

  public void activate()
  {
    setActive(true);
  }

  /** Waits a little for events; the relay itself runs on the receive and socket threads. */
  public void processEvents()
  {
    processEvents(100);
  }

  @Override
  public void setActive(boolean value)
  {
    super.setActive(value);
    if (!value) {
      synchronized (peers) {
        Enumeration keys = peers.keys();
        while (keys.hasMoreElements()) {
          closeQuietly((Socket) peers.get(keys.nextElement()));
        }
        peers.clear();
      }
    }
  }

  /** A datagram from a peer: its payload goes to that peer's TCP connection, opened on first use. */
  @Override
  public void dispatchData(byte[] data, String fromHost, int fromPort)
  {
    String key = fromHost + ":" + fromPort;
    Socket socket;
    synchronized (peers) {
      socket = (Socket) peers.get(key);
      if (socket == null) {
        try {
          socket = new Socket(InetAddress.getLoopbackAddress(), channelPort);
        }
        catch (IOException ex) {
          logMessage(1, "Cannot relay " + key + " to port " + channelPort + ": " + ProviderException.describe(ex));
          return;
        }
        peers.put(key, socket);
        startReader(key, socket, fromHost, fromPort);
      }
    }
    try {
      OutputStream out = socket.getOutputStream();
      out.write(data);
      out.flush();
    }
    catch (IOException ex) {
      dropPeer(key);
    }
  }

  // Sends what the TCP side answers back to the peer, one datagram per read.
  private void startReader(final String key, final Socket socket, final String host, final int port)
  {
    Thread reader = AbstractStore.newThread(new Runnable() {
      @Override
      public void run() {
        byte[] buffer = new byte[getMaxPacketSize()];
        try {
          InputStream in = socket.getInputStream();
          int count;
          while ((count = in.read(buffer)) > 0) {
            synchronized (syncObject) {
              setRemoteHost(host);
              setRemotePort(port);
              send(buffer, 0, count);
            }
          }
        }
        catch (Exception ex) {
          // The TCP side closed or the relay stopped: the peer is dropped below.
        }
        dropPeer(key);
      }
    });
    reader.setDaemon(true);
    reader.start();
  }

  private void dropPeer(String key)
  {
    Socket socket;
    synchronized (peers) {
      socket = (Socket) peers.remove(key);
    }
    closeQuietly(socket);
  }

  private static void closeQuietly(Socket socket)
  {
    if (socket == null)
      return;
    try {
      socket.close();
    }
    catch (IOException ignored) {
    }
  }
}
