package SelveVik;

/**
 * The OAuth settings a cloud client keeps for its AuthHelper: the client registration, the grant,
 * the embedded web server's port and timeout, and the tokens copied back after each authorization.
 */
public class OAuthSettings {
  private final AuthHelper owner;

  private String clientId;
  private String clientSecret;
  private String returnUrl;
  private String redirectUrl;
  private String scope;
  private int grantType;
  private int webServerPort;
  private int browserResponseTimeout;
  private boolean reuseWebServer;
  /** 0 adds token_access_type=offline, 1 access_type=offline, 2 the offline_access scope; other values nothing. */
  private int offlineAccessMode;
  private String accessToken;
  private String refreshToken;
  private String tokenType;
  /** The access token's lifetime in seconds (expires_in); 0 when unknown. */
  private int accessTokenExpiration;
  /** When the access token was issued, in epoch milliseconds. */
  private long tokenTimestamp;

  public OAuthSettings(AuthHelper owner) {
    this.owner = owner;
    reset();
  }

  public void reset() {
    clientId = "";
    clientSecret = "";
    returnUrl = "";
    redirectUrl = "";
    scope = "";
    grantType = OAuthBase.GRANT_AUTHORIZATION_CODE;
    webServerPort = 0;
    browserResponseTimeout = 0;
    reuseWebServer = false;
    offlineAccessMode = 2;
    accessToken = "";
    refreshToken = "";
    tokenType = "";
    accessTokenExpiration = 0;
    tokenTimestamp = 0;
  }

  /**
   * A refresh token is asked for when the user signs in (authorization code grant) and the owner
   * refreshes tokens on its own.
   */
  public boolean isOfflineAccessRequired() {
    return grantType == OAuthBase.GRANT_AUTHORIZATION_CODE && (owner == null || owner.isAutoRefresh());
  }

  public int getOfflineAccessMode() { return offlineAccessMode; }
  public void setOfflineAccessMode(int value) { offlineAccessMode = value; }

  public String getClientId() { return clientId; }
  public void setClientId(String value) { clientId = value == null ? "" : value; }
  public String getClientSecret() { return clientSecret; }
  public void setClientSecret(String value) { clientSecret = value == null ? "" : value; }
  public String getReturnUrl() { return returnUrl; }
  public void setReturnUrl(String value) { returnUrl = value == null ? "" : value; }
  public String getRedirectUrl() { return redirectUrl; }
  public void setRedirectUrl(String value) { redirectUrl = value == null ? "" : value; }
  public String getScope() { return scope; }
  public void setScope(String value) { scope = value == null ? "" : value; }
  public int getGrantType() { return grantType; }
  public void setGrantType(int value) { grantType = value; }
  public int getWebServerPort() { return webServerPort; }
  public void setWebServerPort(int value) { webServerPort = value; }
  public int getBrowserResponseTimeout() { return browserResponseTimeout; }
  public void setBrowserResponseTimeout(int value) { browserResponseTimeout = value; }
  public boolean isReuseWebServer() { return reuseWebServer; }
  public void setReuseWebServer(boolean value) { reuseWebServer = value; }

  public String getAccessToken() { return accessToken; }
  public void setAccessToken(String value) { accessToken = value == null ? "" : value; }
  public String getRefreshToken() { return refreshToken; }
  public void setRefreshToken(String value) { refreshToken = value == null ? "" : value; }
  public String getTokenType() { return tokenType; }
  public void setTokenType(String value) { tokenType = value == null ? "" : value; }
  public int getAccessTokenExpiration() { return accessTokenExpiration; }
  public void setAccessTokenExpiration(int value) { accessTokenExpiration = value; }

  /** The lifetime as text; "" (or text that is no number) clears it. */
  public void setExpiration(String value) { accessTokenExpiration = StringUtil.parseIntOrDefault(value, 0); }

  public long getTokenTimestamp() { return tokenTimestamp; }
  public void setTokenTimestamp(long value) { tokenTimestamp = value; }
}
