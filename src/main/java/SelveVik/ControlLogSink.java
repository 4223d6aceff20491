package SelveVik;

/**
 * The UDP endpoint under BroadcastClient: the datagram transport (QuicConnectionBase) set up for
 * syslog on port 514 (RFC 5426), by default to the broadcast address. It adds the settings the
 * wrapper applies on top of the transport's own: Echo and the certificate of the peer.
 */
public class ControlLogSink extends QuicConnectionBase {
  /** Whether datagrams this endpoint sends are reported back to the owner as well. */
  private boolean echo = false;
  /** The certificate of the peer that is accepted without checking. */
  private CertificateEntry acceptedCertificate = null;

  public ControlLogSink(Object owner, Object sync) {
    super(owner, sync);
  }

  public void setEcho(boolean value) { echo = value; }

  public void sendEntry(CertificateEntry certificate) { acceptedCertificate = certificate; }

  public String config(String setting) { return getConfigValueByName(setting); }
}
