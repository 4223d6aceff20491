package SelveVik;

/**
 * The component EventReader builds: its settings and its config lookup over the TLS client.
 * Its only events are the TLS ones (SSLServerAuthentication, SSLStatus), which SecureTcpClient
 * already hands to an owner that is a TlsEventListener. What each setting stands for is not known
 * (the callers give only the setter names and the empty defaults), so each one is only stored.
 */
public class AssertionRequest extends SecureTcpClient
{
  private boolean strictMode = false;
  private int retryCount = 0;
  private String warning = "";
  private String request = "";
  private String username = "";
  private String http2Headers = "";
  private String authHeader = "";

  public AssertionRequest(Object owner, Object sync)
  {
    super(owner, sync);
  }

  public void setStrictMode(boolean value) { strictMode = value; }
  public void setRetryCount(int value) { retryCount = value; }
  public void onWarning(String value) { warning = value == null ? "" : value; }
  public void prepareRequest(String value) { request = value == null ? "" : value; }
  public void setUsername(String value) { username = value == null ? "" : value; }
  public void buildHttp2Headers(String value) { http2Headers = value == null ? "" : value; }
  public void parseAuthHeader(String value) { authHeader = value == null ? "" : value; }
}
