/*
 * Wraps an SSLSocketFactory, or the platform default when none is given, so that every socket it
 * creates gets a chosen cipher suite list and set of protocol versions. The constructor splits a
 * semicolon-separated suite string and keeps a protocol bit mask. Each createSocket overload gets
 * its socket from the delegate, then applySettings narrows it. filterSupportedProtocols turns the
 * mask into the protocol names that the socket supports.
 */
package SelveVik;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class TlsSocketFactory extends SSLSocketFactory
{
  private SSLSocketFactory delegate = null;
  private String[] cipherSuites = null;
  private int protocolMask = 0;

  public TlsSocketFactory(String someCipherSuites, int someProtocols, SSLSocketFactory factory)
  {
    if (factory == null)
      this.delegate = ((SSLSocketFactory)SSLSocketFactory.getDefault());
    else {
      this.delegate = factory;
    }
    // A null, empty or "*" suite string leaves cipherSuites null, which keeps the delegate's own
    // suites.
    if ((someCipherSuites != null) && (someCipherSuites.length() > 0) && (!someCipherSuites.equalsIgnoreCase("*"))) {
      this.cipherSuites = someCipherSuites.split(";");
    }
    this.protocolMask = someProtocols;
  }

  public TlsSocketFactory() {
    this(null, 0, null);
  }

  public static String[] filterSupportedProtocols(int protocolMask, String[] supportedProtocols)
  {
    String[] result = null;

    Vector vProtocols = new Vector();

    StringBuilder sbProtocols = new StringBuilder();
    // Walks the parallel arrays cipherStrengthBits and protocolNames in SslSocketWrapper. For each
    // bit set in the mask, the matching name is kept if it appears in supportedProtocols, so
    // results follow that array's order, not the socket's.
    for (int i = 0; i < SslSocketWrapper.cipherStrengthBits.length; ++i) {
      if ((protocolMask & SslSocketWrapper.cipherStrengthBits[i]) != 0) {
        int oldlen = sbProtocols.length();
        for (int j = 0; j < supportedProtocols.length; ++j) {
          if (SslSocketWrapper.protocolNames[i].equals(supportedProtocols[j])) {
            vProtocols.addElement(SslSocketWrapper.protocolNames[i]);
            // sbProtocols only records whether anything matched; its joined text is not returned.
            sbProtocols.append(sbProtocols.length() > 0 ? "; " + SslSocketWrapper.protocolNames[i] : SslSocketWrapper.protocolNames[i]);
            break;
          }
        }
        if (oldlen == sbProtocols.length()) {}
      }
    }

    // If the runtime supports none of the requested versions, this throws instead of returning an
    // empty array.
    if (sbProtocols.length() == 0) {
      Exception e = new Exception("The specified TLS versions are not supported in this runtime environment.");
      throw new ProviderException(e);
    }

    result = (String[])vProtocols.toArray(new String[vProtocols.size()]);

    return result;
  }

  @Override
  public String[] getDefaultCipherSuites() {
    // Reports the delegate's suites, not the configured list.
    return this.delegate.getDefaultCipherSuites();
  }

  @Override
  public String[] getSupportedCipherSuites() {
    return this.delegate.getSupportedCipherSuites();
  }

  private void applySettings(SSLSocket socket)
  {
    if ((this.cipherSuites != null) && (this.cipherSuites.length > 0)) {
      socket.setEnabledCipherSuites(this.cipherSuites);
    }
    // A mask of 0 leaves the delegate's protocol choice unchanged.
    if (this.protocolMask != 0) {
      String[] allowedProtocols = filterSupportedProtocols(this.protocolMask, socket.getSupportedProtocols());
      if ((allowedProtocols != null) && (allowedProtocols.length > 0)) {
        socket.setEnabledProtocols(allowedProtocols);
      }
    }
  }

  @Override
  public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
  {
    // Wraps the existing socket s. The cast assumes the delegate returns an SSLSocket, as do the
    // other overloads.
    SSLSocket socket = (SSLSocket)this.delegate.createSocket(s, host, port, autoClose);
    applySettings(socket);
    return socket;
  }
  @Override
  public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
    SSLSocket socket = (SSLSocket)this.delegate.createSocket(host, port);
    applySettings(socket);
    return socket;
  }
  @Override
  public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
    SSLSocket socket = (SSLSocket)this.delegate.createSocket(host, port, localHost, localPort);
    applySettings(socket);
    return socket;
  }
  @Override
  public Socket createSocket(InetAddress host, int port) throws IOException {
    SSLSocket socket = (SSLSocket)this.delegate.createSocket(host, port);
    applySettings(socket);
    return socket;
  }
  @Override
  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
    SSLSocket socket = (SSLSocket)this.delegate.createSocket(address, port, localAddress, localPort);
    applySettings(socket);
    return socket;
  }
}
