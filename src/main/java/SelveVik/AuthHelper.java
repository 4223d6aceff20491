/*
 * Connects named configuration properties to an OAuth base class. setup resets the helper and
 * stores the client id, return URL and scope in an OAuthSettings object. authorize then copies the
 * settings onto the base, fetches the access token and prefixes it with "Bearer ". It also writes
 * the returned tokens, lifetime and timestamp back into the settings. handleProperty reads a
 * property when it is bare and writes it otherwise, mostly through base getters and setters; the
 * web-server certificate parts wait in fields until the subject is set. Trace and log output goes,
 * tagged "[OAuth] ", to an HttpClient passed as the third constructor argument.
 */
package SelveVik;

/**
 * OAuth helper that keeps the OAuth settings, the access token and the
 * certificate options of the embedded web server.
 */
public class AuthHelper extends OAuthBase { 
   
  /** Receives the trace output. */
  private HttpClient client;
  
  /**
   * Holds the OAuth values between calls. authorize copies its values onto the base before each
   * fetch and stores the returned tokens back afterwards. setEndpoints also writes the scope here.
   */
  private OAuthSettings oauthSettings;
  
  /**
   * Set through the OAuthAutomaticRefresh property and restored to true by reset. When false,
   * isExpired treats a stored token as usable even after the base reports it expired, so only a
   * missing token forces a new fetch.
   */
  private boolean autoRefresh = true;
  
  /**
   * Empty after construction and after reset. After a successful authorize it holds the fetched
   * token, which starts with "Bearer ".
   */
  private String accessToken;
  
  /** Passed on when the access token is fetched. */
  private boolean refreshing = false;
  
  /**
   * The four certificate parts are combined into a CertStoreConfig only when
   * OAuthWebServerCertSubject is written. Store, password and type must therefore be set before
   * the subject, or the config is built from their earlier values.
   */
  private int certStoreType = 0;
  private byte[] certStore = AuthHelper.EMPTY_BYTES;
  private String certPassword = "";
  private String certSubject = "";  
  
  
  /**
   * The first two arguments go to the base. Only an HttpClient third argument becomes the trace
   * target; any other value leaves client null, and trace, traceDetail and log then discard their
   * messages.
   */
  public AuthHelper(Object client,
                                      Object log,
                                      Object oAuthLinker) {
    super(client, log);

    if (oAuthLinker instanceof HttpClient) this.client = (HttpClient) oAuthLinker;
    this.accessToken = "";
    this.oauthSettings = new OAuthSettings(this);
    this.autoRefresh = true;
  }
  
  /**
   * Resets the helper and stores the client id, the return URL and the scope.
   */
  public void setup(String clientId, String returnUrl, String scope) {
    
    // Resetting first clears tokens and settings from an earlier session, so only the three values
    // given here are carried into the fresh settings.
    this.reset();
    
    this.oauthSettings.setClientId(clientId);
    this.oauthSettings.setReturnUrl(returnUrl);
    this.oauthSettings.setScope(scope);
  }
  
  /**
   * Check if a client id is set.
   * 
   * @return - <code>true</code> if the client id is not empty.
   */
  public boolean isReady() {
    
     // Only the client id is checked, so an empty scope or return URL still counts as ready.
     return !StringUtil.isEmpty(this.oauthSettings.getClientId()); 
  }
  
  /**
   * Getter to determine if tokens are refreshed automatically.
   */
  public boolean isAutoRefresh() {
    return this.autoRefresh;
  }
  
  /**
   * Method to retrieve the current OAuth access token.
   * 
   * @return - the stored access token, prefixed with "Bearer ".
   */
  public String getBearerToken() {
    
    // Returns "" until the first successful authorize and again after reset.
    return this.accessToken;
  }
  
  /**
   * True when a token must be fetched before the next request: there is none yet, or it has
   * expired and tokens are refreshed automatically.
   */
  public boolean isExpired() {
    // Example: with a token stored and autoRefresh false this returns false even when the base
    // reports expiry. With an empty token it returns true whatever autoRefresh is.
    return StringUtil.isEmpty(this.accessToken) || (this.autoRefresh && this.isAccessTokenExpired());
  }
  
  /**
   * @return - the OAuth settings used for the token requests
   */
  public OAuthSettings getSettings() {
    
    return this.oauthSettings;
  }
  
  /**
   * Resets the settings and the token state.
   */
  @Override
  public void reset() {
    
    this.oauthSettings.reset();
    
    this.autoRefresh = true;
    this.refreshing = false;
    this.accessToken = "";
    super.reset();
    
    // PKCE use and the challenge encoding are set after super.reset, so these values are the ones
    // left in place once reset returns.
    this.setUsePkce(true);
    
    this.setPkceChallengeEncoding(2);
  }
  
  /**
   * Copies the settings and fetches the access token.
   */
  public void authorize(boolean internal) {
    
    // Request offline access if the settings ask for it
    if (this.oauthSettings.isOfflineAccessRequired()) {
      
      int offline = this.oauthSettings.getOfflineAccessMode();
      
      // Modes 0 and 1 add an offline parameter under two different names. Mode 2 changes the scope
      // instead, and any other mode adds nothing.
      if (offline == 0) {
        
        this.addParam("token_access_type", "offline");
      } else if (offline == 1) {
        
        this.addParam("access_type", "offline");
      } else if (offline == 2) {
        
        String scope = this.oauthSettings.getScope();
        // The substring check stops repeated calls from stacking the prefix: "read" becomes
        // "offline_access read" on the first call and then stays that way. The settings are
        // changed before they are copied below, so the base receives the prefixed scope.
        if (!scope.contains("offline_access")) {
          
          scope = "offline_access " + scope;
          this.oauthSettings.setScope(scope);
        }
      }
    }
    
    this.setInternalRequest(internal);
      
    // The settings are copied on every call, so edits made to them between calls take effect. Base
    // values written directly through handleProperty, such as the web server port, browser timeout
    // or reuse flag, are replaced here by the settings' values.
    this.setGrantType(this.oauthSettings.getGrantType());
    this.setScope(this.oauthSettings.getScope());
    this.setClientId(this.oauthSettings.getClientId());
    this.setReturnUrl(this.oauthSettings.getReturnUrl());
    this.setClientSecret(this.oauthSettings.getClientSecret());
    this.setReturnUrl(this.oauthSettings.getRedirectUrl());
    this.setWebServerPort(this.oauthSettings.getWebServerPort());
    this.setBrowserResponseTimeout(this.oauthSettings.getBrowserResponseTimeout());
    this.setAccessTokenExpiration(this.oauthSettings.getAccessTokenExpiration());
    this.setRefreshToken(this.oauthSettings.getRefreshToken());
    this.setReuseWebServer(this.oauthSettings.isReuseWebServer());
      
    try{
      // If the fetch throws, accessToken and the settings keep their previous values, because
      // neither assignment is reached.
      this.accessToken = this.fetchAccessToken(this.refreshing);
    }
    catch(ProviderException e){
      // Only for a call that is not internal is error 816 turned into a 701 error with a fixed
      // message. Internal calls and every other code rethrow the original exception.
      if(!internal && e.getCode() == 816)
        throw new ProviderException(701,
                              "Access token is not set or expired.");
      throw e;
    }
    
    // The prefix is added only when missing, so a fetched value that already starts with "Bearer "
    // is not doubled.
    if (!this.accessToken.startsWith("Bearer ")) this.accessToken = "Bearer " + this.accessToken;
    
    // Tokens, their lifetime and the timestamp are copied back to the settings only after a
    // successful fetch (the next authorize copies the lifetime to the base again).
    this.oauthSettings.setRefreshToken(this.getRefreshToken());
    this.oauthSettings.setAccessToken(this.getAccessToken());
    this.oauthSettings.setTokenTimestamp(this.getTokenTimestamp());
    this.oauthSettings.setAccessTokenExpiration(this.getAccessTokenExpiration());
  }
  
  /**
   * Every name tested here has its own branch in handleProperty, and any other name returns false.
   * The trailing false only closes the chain of ors.
   */
  public boolean isOAuthProperty(ConfigSetting property) {
    
    if (
        property.matchesName("OAuthAccessTokenExpiration") || 
        property.matchesName("OAuthAuthorizationTokenType") || 
        property.matchesName("OAuthAutomaticRefresh") ||
        property.matchesName("OAuthBrowserResponseTimeout") ||
        property.matchesName("OAuthIncludeEmptyRedirectURI") ||  
        property.matchesName("OAuthJWTPayload") ||
        property.matchesName("OAuthJWTXPath") ||
        property.matchesName("OAuthJWTXText") ||
        property.matchesName("OAuthJWTXChildCount") ||
        property.matchesName("OAuthJWTXChildName") ||
        property.matchesName("OAuthJWTXChildXText") ||
        property.matchesName("OAuthJWTXElement") ||
        property.matchesName("OAuthJWTXParent") ||
        property.matchesName("OAuthJWTXSubTree") ||
        property.matchesName("OAuthParamCount") ||
        property.matchesName("OAuthParamName") ||
        property.matchesName("OAuthParamValue") ||
        property.matchesName("OAuthPasswordGrantUsername") ||
        property.matchesName("OAuthPKCEChallengeEncoding") ||
        property.matchesName("OAuthReUseWebServer") ||
        property.matchesName("OAuthUsePKCE") ||
        property.matchesName("OAuthWebServerFailedResponse") ||
        property.matchesName("OAuthWebServerHost") ||
        property.matchesName("OAuthWebServerPort") ||
        property.matchesName("OAuthWebServerResponse") ||
        property.matchesName("OAuthWebServerCertStore") ||
        property.matchesName("OAuthWebServerCertStorePassword") ||
        property.matchesName("OAuthWebServerCertStoreType") ||
        property.matchesName("OAuthWebServerCertSubject") ||
        property.matchesName("OAuthWebServerSSLEnabled") ||
        property.matchesName("OAuthWebServerActive") ||
        property.matchesName("OAuthSSLProvider") ||
        property.matchesName("OAuthTransferredRequest") ||
        property.matchesName("OAuthTimeout") ||
        false
      ) return true;
    
    return false;
  }

  /**
   * A bare property is a read and returns the current value; otherwise the value is applied and ""
   * is returned. Names without a branch here go to super.handleProperty. Most boolean reads return
   * "True" or "False", but OAuthTransferredRequest returns "true" or "false".
   */
  @Override
  public String handleProperty(ConfigSetting property) {
    
    // Only reads are answered here. A write to OAuthAccessTokenExpiration fails this test, matches
    // no later branch and so reaches super.handleProperty.
    if (property.matchesName("OAuthAccessTokenExpiration") && property.isBare()) {
      
      return "" + getAccessTokenExpiration();
    } else if (property.matchesName("OAuthAuthorizationTokenType")) {
      
      if (property.isBare()) return getAuthorizationTokenType();
      else setAuthorizationTokenType(property.getValue());
    } else if (property.matchesName("OAuthAutomaticRefresh")) {
      
      // This flag lives in this class rather than the base, and isExpired reads it.
      if (property.isBare()) return this.autoRefresh ? "True" : "False";
      else this.autoRefresh = property.getBoolean();
    } else if (property.matchesName("OAuthBrowserResponseTimeout")) {
      
      if (property.isBare()) return "" + getBrowserResponseTimeout();
      else setBrowserResponseTimeout(property.getInt());
    } else if (property.matchesName("OAuthIncludeEmptyRedirectURI")) {
      
      if (property.isBare()) return isIncludeEmptyRedirectUri() ? "True" : "False";
      else setIncludeEmptyRedirectUri(property.getBoolean());
    } else if (property.matchesName("OAuthJWTPayload")) {
      
      // Read-only: writing this property, or any JWT property other than OAuthJWTXPath, changes
      // nothing and returns "".
      if (property.isBare()) return getJwtPayload();
    } else if (property.matchesName("OAuthJWTXPath")) {
      
      if (property.isBare()) return getJwtXPath();
      else setJwtXPath(property.getValue());
    } else if (property.matchesName("OAuthJWTXText")) {
      
      if (property.isBare()) return getJwtXText();
    } else if (property.matchesName("OAuthJWTXChildCount")) {
      
      if (property.isBare()) return "" + getJwtXChildCount();
    } else if (property.matchesName("OAuthJWTXChildName")) {
      
      if (property.isBare()) {
        
        int i = property.getIndex();
        
        // An index outside 0 to count-1 falls through to the final return and yields "".
        if (i >= 0 && i < getJwtXChildCount()) return getJwtXChildName(i);
      }
    } else if (property.matchesName("OAuthJWTXChildXText")) {
      
      if (property.isBare()) {
        
        int i = property.getIndex();
        
        if (i >= 0 && i < getJwtXChildCount()) return getJwtXChildXText(i);
      }
    } else if (property.matchesName("OAuthJWTXElement")) {
      
      if (property.isBare()) return getJwtXElement();
    } else if (property.matchesName("OAuthJWTXParent")) {
      
      if (property.isBare()) return getJwtXParent();
    } else if (property.matchesName("OAuthJWTXSubTree")) {
      
      if (property.isBare()) return getJwtXSubTree();
    } else if (property.matchesName("OAuthParamCount")) {
      
      if (property.isBare()) {
        
        return "" + getParams().size();
      } else {
        
        // The list only grows. A count of 3 on an empty list adds three empty OAuthParam entries,
        // while zero, a negative count or one below the current size leaves the list unchanged.
        int x = property.getInt();
        if(x > 0)
          while(getParams().size() < x) getParams().add(new OAuthParam());
      }
    } else if (property.matchesName("OAuthParamName")) {
      
      int i = property.getIndex();
      // An index past the end returns "" for reads and drops writes, so OAuthParamCount must be
      // raised before names or values are set at new indexes.
      if(i >= getParams().size()) return "";
      if (property.isBare()) return ((OAuthParam)getParams().get(i)).getName();
      else ((OAuthParam)getParams().get(i)).setName(property.getValue());
    } else if (property.matchesName("OAuthParamValue")) {
      
      int i = property.getIndex();
      if(i >= getParams().size()) return "";
      if (property.isBare()) return ((OAuthParam)getParams().get(i)).getValue();
      else ((OAuthParam)getParams().get(i)).setValue(property.getValue());
    } else if (property.matchesName("OAuthPasswordGrantUsername")) {
      
      if (property.isBare()) return getPasswordGrantUsername();
      else setPasswordGrantUsername(property.getValue());
    } else if (property.matchesName("OAuthPKCEChallengeEncoding")) {
      
      if (property.isBare()) return "" + getPkceChallengeEncoding();
      else setPkceChallengeEncoding(property.getInt());
    } else if (property.matchesName("OAuthReUseWebServer")) {
      
      if (property.isBare()) return isReuseWebServer() ? "True" : "False";
      else setReuseWebServer(property.getBoolean());
    } else if (property.matchesName("OAuthUsePKCE")) {
      
      if (property.isBare()) return isUsePkce() ? "True" : "False";
      else setUsePkce(property.getBoolean());
    } else if (property.matchesName("OAuthWebServerFailedResponse")) {
      
      if (property.isBare()) return getWebServerFailedResponse();
      else setWebServerFailedResponse(property.getValue());
    } else if (property.matchesName("OAuthWebServerHost")) {
      
      if (property.isBare()) return getWebServerHost();
      else setWebServerHost(property.getValue());
    } else if (property.matchesName("OAuthWebServerPort")) {
      
      if (property.isBare()) return "" + getWebServerPort();
      else setWebServerPort(property.getInt());
    } else if (property.matchesName("OAuthWebServerResponse")) {
      
      if (property.isBare()) return getWebServerResponse();
      else setWebServerResponse(property.getValue());
    } else if (property.matchesName("OAuthWebServerCertStore")) {
      if (property.isBare()) {
        return StringUtil.encodeBytes(this.certStore);
      }
      this.certStore = StringUtil.decodeBytes(property.getValue());
    } else if (property.matchesName("OAuthWebServerCertStorePassword")) {
      if (property.isBare()) {
        return this.certPassword;
      } else {
        this.certPassword = property.getValue();
      }
    } else if (property.matchesName("OAuthWebServerCertStoreType")) {
      if (property.isBare()) {
        return "" + this.certStoreType;
      } else {
        this.certStoreType = property.getInt();
      }
    } else if (property.matchesName("OAuthWebServerCertSubject")) {
      if (property.isBare()) {
        return this.certSubject;
      } else {
        this.certSubject = property.getValue();
        
        // The config is rebuilt from the four fields each time the subject is written. Changing
        // the store, password or type afterwards has no effect until the subject is written again.
        setWebServerCertificate(new CertStoreConfig(this.certStoreType, this.certStore, this.certPassword, this.certSubject));
      }      
    } else if (property.matchesName("OAuthWebServerSSLEnabled")) {
      if (property.isBare()) {
        return isWebServerSslEnabled() ? "True" : "False";
      } else {
        setWebServerSslEnabled(property.getBoolean());
      } 
    } else if (property.matchesName("OAuthWebServerActive")) {
      if (property.isBare()) {
        return isWebServerActive() ? "True" : "False";
      } else {
        // Writing true starts the web server and false stops it; the read reports whether it is
        // currently active.
        if(property.getBoolean()) {
          startWebServer();
        } else {
          stopWebServer();
        }
      }
    } else if (property.matchesName("OAuthSSLProvider")) {
      if (property.isBare()) {
        return "" + getSslProvider();
      }
      setSslProvider(property.getInt());
    } else if (property.matchesName("OAuthTransferredRequest")) {
      
      // Only the value "On", in any case, enables the flag; "True" or "Yes" set it to false.
      if (property.isBare()) return "" + isTransferredRequest();
      else setTransferredRequest(StringUtil.equalsIgnoreCase(property.getValue(), "On"));
    } else if (property.matchesName("OAuthTimeout")) {
      
      if (property.isBare()) return "" + getTimeout();
      else setTimeout(property.getInt());
    } else {
      
      return super.handleProperty(property);
    }
    
    return "";
  }
  
  /** The service's endpoints; its scope goes to the settings, which authorize copies to the base. */
  @Override
  public void setEndpoints(String authorizationUrl, String tokenUrl, String scope) {
    super.setEndpoints(authorizationUrl, tokenUrl, scope);
    this.oauthSettings.setScope(scope);
  }
  
  // The names the cloud clients call.
  public OAuthSettings getOAuthSettings() { return getSettings(); }
  public boolean handlesProperty(ConfigSetting property) { return isOAuthProperty(property); }
  
  /**
   * Each of the three trace methods adds the "[OAuth] " tag and forwards to the HttpClient. With
   * no client the message is discarded.
   */
  @Override
  public void traceDetail(int level, String prefix, String traceMessage) {
      
      if (this.client != null) this.client.traceDetail(level, "[OAuth] " + prefix, traceMessage);
  }
  
  @Override
  public void trace(int level, String traceMessage) {
      
      if (this.client != null) this.client.trace(level, "[OAuth] " + traceMessage);
  }
    
  @Override
  public void log(String traceMessage) {
      
      if (this.client != null) this.client.log("[OAuth] " + traceMessage);
  }
}
