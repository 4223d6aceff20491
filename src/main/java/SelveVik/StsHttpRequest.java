package SelveVik;

/** An HTTP request to the security token service; the session token never reaches the log. */
public class StsHttpRequest extends HttpTransfer {
  private String securityToken = "";

  public StsHttpRequest(Object owner) {
    super(owner, new Object());
  }

  public void setSecurityToken(String value) {
    securityToken = value == null ? "" : value;
  }

  @Override
  protected String maskSecrets(String value) {
    return securityToken.isEmpty() ? value : value.replace(securityToken, "****");
  }
}
