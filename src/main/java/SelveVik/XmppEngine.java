package SelveVik;

/**
 * The engine under XmppClient: the settings of an XMPP client-to-server stream (RFC 6120) on the
 * TLS client transport. The server's port (5222 by default, RFC 6120 14.7), the SASL mechanism and
 * password (RFC 6120 6), the resource asked for at binding (RFC 6120 7), the default from and to
 * addresses, the command timeout and the firewall the transport goes through. The owner, a
 * TransferEventListener, gets the transport's events. Nothing in the tree opens a stream yet, so
 * only the settings the wrapper applies are here.
 */
public class XmppEngine extends SecureTcpClient {
  private static final int XMPP_PORT = 5222;

  private String authPassword = "";
  /** The SASL mechanisms offered, "*" for any the server lists. */
  private String authMechanism = "*";
  private String from = "";
  private String to = "";
  private String resource = "";
  /** Seconds a request (an IQ) waits for its answer. */
  private int commandTimeout = 0;

  public XmppEngine(Object owner, Object sync) {
    super(owner, sync);
    setRemotePort(XMPP_PORT);
  }

  public void setAuthPassword(String value) { authPassword = value == null ? "" : value; }
  public void setAuthMechanism(String value) { authMechanism = value == null || value.length() == 0 ? "*" : value; }
  public void setServerPort(int port) { setRemotePort(port); }
  public void setFrom(String value) { from = value == null ? "" : value; }
  public void setTo(String value) { to = value == null ? "" : value; }
  public void setResource(String value) { resource = value == null ? "" : value; }

  public void setCommandTimeout(int seconds) {
    if (seconds < 0) {
      throw new ProviderException(202, "CommandTimeout must not be negative.");
    }
    commandTimeout = seconds;
  }

  // The firewall (proxy) settings of the transport.
  public void setFirewallHost(String value) { firewall.setHost(value); }
  public void setFirewallUser(String value) { firewall.setUser(value); }
  public void setFirewallAuthentication(String value) { firewall.setAuthorization(value); }
  public void setFirewallPort(String value) { firewall.setPort(toInt(value)); }
  public void setFirewallType(String value) { firewall.setType(toInt(value)); }

  /** The certificate of the server that is accepted without checking. */
  public void addEntry(CertificateEntry certificate) { setSslAcceptServerCert(certificate); }

  private static int toInt(String value) {
    return value == null || value.trim().length() == 0 ? 0 : Integer.parseInt(value.trim());
  }
}
