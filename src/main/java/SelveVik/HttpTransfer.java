package SelveVik;

/** A stand-alone HTTP client for one-off requests (credential endpoints, identity providers). */
public class HttpTransfer extends ComponentBase {
  public HttpTransfer(Object owner, Object sync) {
    super(owner, sync);
  }

  public void setProxy(ProxySettings value) { setProxySettings(value); }
  /** The body of the last response. */
  public byte[] getTransferredData() { return getResponseBody(); }
  public void clearState() { reinitialize(); }
  public void send(int method) { executeRequest(method, true); }
}
