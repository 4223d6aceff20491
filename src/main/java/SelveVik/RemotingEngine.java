package SelveVik;

/**
 * The engine under RemotingEngineFacade: a connection on the TLS client transport. Active opens or
 * closes it, Port is the remote port, LocalHost the address it binds to; Options are the
 * protocol option flags the owner's requests carry. Nothing in the tree sends a request yet, so
 * only the settings the wrapper (a RemotingProtocol) applies are here.
 */
public class RemotingEngine extends SecureTcpClient {
  private int options = 0;

  public RemotingEngine(Object owner, Object sync) {
    super(owner, sync);
  }

  public void setActive(boolean value) throws ProviderException { connect(value); }

  public void setPort(int port) throws ProviderException { setRemotePort(port); }

  public void setOptions(int value) { options = value; }

  /** The certificate of the server that is accepted without checking. */
  public void addConfig(CertificateEntry certificate) { setSslAcceptServerCert(certificate); }

  public String config(String setting) { return getConfigValueByName(setting); }
}
