package SelveVik;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Vector;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * OAuth 2.0 client (RFC 6749) over the HTTP component: the authorization code grant with PKCE
 * (RFC 7636) through the user's browser and an embedded loopback web server (RFC 8252 7.3), the
 * client credentials and password grants, and the refresh of an access token. Token requests are
 * form posts to the token endpoint with HTTP Basic client authentication when a client secret is
 * set (RFC 6749 2.3.1). When the access token is a JWT, its payload can be read as JSON
 * (OAuthJWTXPath...).
 */
public class OAuthBase extends ComponentBase {

  public static final int GRANT_AUTHORIZATION_CODE = 0;
  public static final int GRANT_CLIENT_CREDENTIALS = 1;
  public static final int GRANT_PASSWORD = 2;

  /** RFC 7636 4.2 code_challenge_method. */
  public static final int PKCE_PLAIN = 1;
  public static final int PKCE_S256 = 2;

  private static final SecureRandom random = new SecureRandom();

  private String authorizationServerUrl = "";
  private String tokenServerUrl = "";
  private String scope = "";
  private String clientId = "";
  private String clientSecret = "";
  private String returnUrl = "";
  private int grantType = GRANT_AUTHORIZATION_CODE;
  private String accessToken = "";
  private String refreshToken = "";
  /** expires_in of the access token, in seconds; 0 when the server gave none. */
  private int accessTokenExpiration = 0;
  /** When the access token was received, in epoch milliseconds. */
  private long tokenTimestamp = 0;
  private String authorizationTokenType = "";
  private String passwordGrantUsername = "";
  private boolean includeEmptyRedirectUri = false;
  private boolean usePkce = true;
  private int pkceChallengeEncoding = PKCE_S256;
  /** The authorization request may use the browser and the embedded web server. */
  private boolean internalRequest = false;
  private boolean transferredRequest = false;
  private Vector params = new Vector();

  private String webServerHost = "localhost";
  private int webServerPort = 0;
  private int browserResponseTimeout = 0;
  private boolean reuseWebServer = false;
  private boolean webServerSslEnabled = false;
  private CertificateEntry webServerCertificate = null;
  private String webServerResponse = "";
  private String webServerFailedResponse = "";
  private ServerSocket webServer = null;

  private String jwtPayload = "";
  private JsonStreamWriter jwt;

  public OAuthBase(Object owner, Object sync) {
    super(owner, sync);
    jwt = new JsonStreamWriter(null, sync);
  }

  @Override
  public void reset() {
    super.reset();
    stopWebServer();
    authorizationServerUrl = "";
    tokenServerUrl = "";
    scope = "";
    clientId = "";
    clientSecret = "";
    returnUrl = "";
    grantType = GRANT_AUTHORIZATION_CODE;
    accessToken = "";
    refreshToken = "";
    accessTokenExpiration = 0;
    tokenTimestamp = 0;
    authorizationTokenType = "";
    passwordGrantUsername = "";
    includeEmptyRedirectUri = false;
    usePkce = true;
    pkceChallengeEncoding = PKCE_S256;
    internalRequest = false;
    transferredRequest = false;
    params = new Vector();
    webServerHost = "localhost";
    webServerPort = 0;
    browserResponseTimeout = 0;
    reuseWebServer = false;
    webServerSslEnabled = false;
    webServerCertificate = null;
    webServerResponse = "";
    webServerFailedResponse = "";
    loadJwt("");
  }

  /** The authorization endpoint, the token endpoint and the scope of the service. */
  public void setEndpoints(String authorizationUrl, String tokenUrl, String scope) {
    authorizationServerUrl = authorizationUrl == null ? "" : authorizationUrl;
    tokenServerUrl = tokenUrl == null ? "" : tokenUrl;
    setScope(scope);
  }

  // ---- settings

  public String getAuthorizationServerUrl() { return authorizationServerUrl; }
  public String getTokenServerUrl() { return tokenServerUrl; }
  public String getScope() { return scope; }
  public void setScope(String value) { scope = value == null ? "" : value; }
  public String getClientId() { return clientId; }
  public void setClientId(String value) { clientId = value == null ? "" : value; }
  public String getClientSecret() { return clientSecret; }
  public void setClientSecret(String value) { clientSecret = value == null ? "" : value; }
  public String getReturnUrl() { return returnUrl; }
  public void setReturnUrl(String value) { returnUrl = value == null ? "" : value; }
  public int getGrantType() { return grantType; }
  public void setGrantType(int value) { grantType = value; }
  public String getAccessToken() { return accessToken; }
  public String getRefreshToken() { return refreshToken; }
  public void setRefreshToken(String value) { refreshToken = value == null ? "" : value; }
  public int getAccessTokenExpiration() { return accessTokenExpiration; }
  public void setAccessTokenExpiration(int seconds) { accessTokenExpiration = seconds; }
  public long getTokenTimestamp() { return tokenTimestamp; }
  public String getAuthorizationTokenType() { return authorizationTokenType; }
  public void setAuthorizationTokenType(String value) { authorizationTokenType = value == null ? "" : value; }
  public String getPasswordGrantUsername() { return passwordGrantUsername; }
  public void setPasswordGrantUsername(String value) { passwordGrantUsername = value == null ? "" : value; }
  public boolean isIncludeEmptyRedirectUri() { return includeEmptyRedirectUri; }
  public void setIncludeEmptyRedirectUri(boolean value) { includeEmptyRedirectUri = value; }
  public boolean isUsePkce() { return usePkce; }
  public void setUsePkce(boolean value) { usePkce = value; }
  public int getPkceChallengeEncoding() { return pkceChallengeEncoding; }
  public void setPkceChallengeEncoding(int value) { pkceChallengeEncoding = value; }
  public boolean isInternalRequest() { return internalRequest; }
  public void setInternalRequest(boolean value) { internalRequest = value; }
  public boolean isTransferredRequest() { return transferredRequest; }
  public void setTransferredRequest(boolean value) { transferredRequest = value; }
  public int getSslProvider() { return getSslProviderMode(); }
  public String getWebServerHost() { return webServerHost; }
  public void setWebServerHost(String value) { webServerHost = value == null || value.isEmpty() ? "localhost" : value; }
  public int getWebServerPort() { return webServer != null ? webServer.getLocalPort() : webServerPort; }
  public void setWebServerPort(int value) { webServerPort = value; }
  public int getBrowserResponseTimeout() { return browserResponseTimeout; }
  public void setBrowserResponseTimeout(int seconds) { browserResponseTimeout = seconds; }
  public boolean isReuseWebServer() { return reuseWebServer; }
  public void setReuseWebServer(boolean value) { reuseWebServer = value; }
  public boolean isWebServerSslEnabled() { return webServerSslEnabled; }
  public void setWebServerSslEnabled(boolean value) { webServerSslEnabled = value; }
  public void setWebServerCertificate(CertificateEntry value) { webServerCertificate = value; }
  public String getWebServerResponse() { return webServerResponse; }
  public void setWebServerResponse(String value) { webServerResponse = value == null ? "" : value; }
  public String getWebServerFailedResponse() { return webServerFailedResponse; }
  public void setWebServerFailedResponse(String value) { webServerFailedResponse = value == null ? "" : value; }

  /** The extra parameters of the authorization request (OAuthParam). */
  public Vector getParams() { return params; }

  /** Adds or replaces an extra parameter of the authorization request. */
  public void addParam(String name, String value) {
    for (int i = 0; i < params.size(); i++) {
      OAuthParam p = (OAuthParam) params.get(i);
      if (p.getName().equals(name)) {
        p.setValue(value);
        return;
      }
    }
    params.add(new OAuthParam(name, value));
  }

  // ---- tokens

  /** True when there is no access token or its lifetime has run out. */
  public boolean isAccessTokenExpired() {
    if (accessToken.isEmpty()) return true;
    if (accessTokenExpiration <= 0) return false;
    return System.currentTimeMillis() >= tokenTimestamp + accessTokenExpiration * 1000L;
  }

  /**
   * The access token: the current one while it is valid (unless forceRefresh), else one from the
   * refresh token, else one from the grant. The authorization code grant needs the user: without
   * an internal request it fails with error 816.
   */
  protected String fetchAccessToken(boolean forceRefresh) {
    if (!forceRefresh && !isAccessTokenExpired()) return accessToken;
    if (!refreshToken.isEmpty()) {
      // RFC 6749 6
      StringBuilder form = new StringBuilder("grant_type=refresh_token");
      appendForm(form, "refresh_token", refreshToken);
      if (!scope.isEmpty()) appendForm(form, "scope", scope);
      requestToken(form);
      return accessToken;
    }
    if (grantType == GRANT_CLIENT_CREDENTIALS) {
      // RFC 6749 4.4
      StringBuilder form = new StringBuilder("grant_type=client_credentials");
      if (!scope.isEmpty()) appendForm(form, "scope", scope);
      requestToken(form);
    } else if (grantType == GRANT_PASSWORD) {
      // RFC 6749 4.3
      StringBuilder form = new StringBuilder("grant_type=password");
      appendForm(form, "username", passwordGrantUsername);
      appendForm(form, "password", getPassword());
      if (!scope.isEmpty()) appendForm(form, "scope", scope);
      requestToken(form);
    } else {
      if (!internalRequest) throw new ProviderException(816, "The access token is not set or expired, and getting one needs the user to sign in.");
      authorizeInBrowser();
    }
    return accessToken;
  }

  /** The authorization request URL (RFC 6749 4.1.1, RFC 7636 4.3). */
  public String buildAuthorizationUrl(String redirectUri, String state, String codeChallenge) {
    if (authorizationServerUrl.isEmpty()) throw new ProviderException("No authorization server URL is set.");
    StringBuilder url = new StringBuilder(authorizationServerUrl);
    url.append(authorizationServerUrl.indexOf('?') >= 0 ? '&' : '?').append("response_type=code");
    appendForm(url, "client_id", clientId);
    if (!redirectUri.isEmpty() || includeEmptyRedirectUri) appendForm(url, "redirect_uri", redirectUri);
    if (!scope.isEmpty()) appendForm(url, "scope", scope);
    appendForm(url, "state", state);
    if (!codeChallenge.isEmpty()) {
      appendForm(url, "code_challenge", codeChallenge);
      appendForm(url, "code_challenge_method", pkceChallengeEncoding == PKCE_PLAIN ? "plain" : "S256");
    }
    for (int i = 0; i < params.size(); i++) {
      OAuthParam p = (OAuthParam) params.get(i);
      if (!p.getName().isEmpty()) appendForm(url, p.getName(), p.getValue());
    }
    return url.toString();
  }

  /** The authorization code grant: the user signs in in the browser, which returns to the web server. */
  private void authorizeInBrowser() {
    boolean running = isWebServerActive();
    if (!running) startWebServer();
    try {
      String redirectUri = returnUrl;
      if (redirectUri.isEmpty()) {
        redirectUri = (webServerSslEnabled ? "https" : "http") + "://" + webServerHost + ":" + webServer.getLocalPort() + "/";
      }
      String verifier = usePkce ? randomText(32) : "";
      String challenge = verifier;
      if (usePkce && pkceChallengeEncoding != PKCE_PLAIN) {
        challenge = base64Url(sha256(verifier.getBytes(StandardCharsets.US_ASCII)));
      }
      String state = randomText(16);
      String url = buildAuthorizationUrl(redirectUri, state, challenge);
      trace(1, "Authorization URL: " + url);
      openBrowser(url);
      String code = waitForAuthorizationCode(state);
      // RFC 6749 4.1.3
      StringBuilder form = new StringBuilder("grant_type=authorization_code");
      appendForm(form, "code", code);
      if (!redirectUri.isEmpty() || includeEmptyRedirectUri) appendForm(form, "redirect_uri", redirectUri);
      if (!verifier.isEmpty()) appendForm(form, "code_verifier", verifier);
      requestToken(form);
    } finally {
      if (!running && !reuseWebServer) stopWebServer();
    }
  }

  private void openBrowser(String url) {
    try {
      if (java.awt.Desktop.isDesktopSupported() && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
        java.awt.Desktop.getDesktop().browse(new URI(url));
        return;
      }
    } catch (Exception e) {
      traceDetail(1, "Cannot open the browser: ", e.getMessage());
    }
    trace(1, "Open this URL in a browser to sign in: " + url);
  }

  /** Posts the form to the token endpoint and takes the tokens from the response (RFC 6749 5.1). */
  private void requestToken(StringBuilder form) {
    if (tokenServerUrl.isEmpty()) throw new ProviderException("No token server URL is set.");
    if (clientSecret.isEmpty()) {
      // A public client names itself in the body (RFC 6749 3.2.1).
      if (!clientId.isEmpty()) appendForm(form, "client_id", clientId);
      setAuthorization("");
    } else {
      String credentials = formEncode(clientId) + ":" + formEncode(clientSecret);
      setAuthorization("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    }
    setContentType("application/x-www-form-urlencoded");
    setAcceptHeader("application/json");
    trace(2, "Token request to " + tokenServerUrl);
    byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);
    try {
      sendRequest(tokenServerUrl, 2, body, body.length, true);
    } finally {
      setAuthorization("");
    }
    parseTokenResponse(new String(getResponseBody(), StandardCharsets.UTF_8));
  }

  private void parseTokenResponse(String text) {
    JsonStreamWriter doc = parseJson(text);
    String token = valueAt(doc, "/json/access_token");
    if (token.isEmpty()) throw new ProviderException("The token response has no access_token.");
    accessToken = token;
    String type = valueAt(doc, "/json/token_type");
    if (!type.isEmpty()) authorizationTokenType = type;
    // A refresh response may leave the refresh token out: the old one stays valid (RFC 6749 6).
    String refresh = valueAt(doc, "/json/refresh_token");
    if (!refresh.isEmpty()) refreshToken = refresh;
    accessTokenExpiration = StringUtil.parseIntOrDefault(valueAt(doc, "/json/expires_in"), 0);
    tokenTimestamp = System.currentTimeMillis();
    trace(2, "Access token received, expires in " + accessTokenExpiration + " s");
    loadJwt(accessToken);
  }

  /** An error from the token endpoint (RFC 6749 5.2): error and error_description. */
  @Override
  protected void parseErrorResponse(PacketBuffer response) {
    String text = response.getString();
    if (text.trim().startsWith("{")) {
      try {
        JsonStreamWriter doc = parseJson(text);
        String error = valueAt(doc, "/json/error");
        if (!error.isEmpty()) {
          String description = valueAt(doc, "/json/error_description");
          throw new ProtocolException(getStatusCode(), "OAuth error " + error + (description.isEmpty() ? "" : ": " + description));
        }
      } catch (ProtocolException e) {
        throw e;
      } catch (ProviderException e) {
        // not JSON after all: the status line is the error
      }
    }
    super.parseErrorResponse(response);
  }

  // ---- the JWT view of the access token

  /** Loads the payload of a JWT (RFC 7519: header.payload.signature, base64url) for the OAuthJWT* getters. */
  private void loadJwt(String token) {
    jwtPayload = "";
    String[] parts = token.split("\\.");
    if (parts.length == 3) {
      try {
        jwtPayload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
      } catch (IllegalArgumentException e) {
        jwtPayload = "";
      }
    }
    jwt = jwtPayload.startsWith("{") ? parseJson(jwtPayload) : new JsonStreamWriter(null, syncObject);
  }

  public String getJwtPayload() { return jwtPayload; }
  public String getJwtXPath() { return jwt.getXPath(); }
  public void setJwtXPath(String path) { jwt.setRecordStart(path); }
  public String getJwtXText() { return jwt.getXText(); }
  public int getJwtXChildCount() { return jwt.getIndex(); }
  public String getJwtXChildName(int i) { return ((PathNode3) jwt.getNameStack().get(i)).getName(); }
  public String getJwtXChildXText(int i) { return ((PathNode3) jwt.getNameStack().get(i)).getValue(); }
  public String getJwtXElement() { return jwt.getPath(); }
  public String getJwtXParent() { return jwt.getElementName(); }
  public String getJwtXSubTree() { return jwt.getLastRecord(); }

  private JsonStreamWriter parseJson(String text) {
    JsonStreamWriter doc = new JsonStreamWriter(null, syncObject);
    doc.setCacheContent(true);
    doc.isSimulable(3);
    doc.setPrefix(text);
    doc.processInput();
    doc.setRecordStart("/json");
    return doc;
  }

  private static String valueAt(JsonStreamWriter doc, String path) {
    try {
      doc.setRecordStart(path);
      String text = doc.getXText();
      return text.equals("null") ? "" : text;
    } catch (ProviderException e) {
      return "";
    }
  }

  // ---- the embedded web server (the redirect target of the authorization code grant)

  public boolean isWebServerActive() { return webServer != null && !webServer.isClosed(); }

  /** Listens on WebServerHost:WebServerPort (0 picks a free port), with TLS when WebServerSSLEnabled. */
  public void startWebServer() {
    if (isWebServerActive()) return;
    try {
      InetAddress address = InetAddress.getByName(webServerHost);
      if (webServerSslEnabled) {
        if (webServerCertificate == null || webServerCertificate.getPrivateKey() == null) {
          throw new ProviderException("The web server needs a certificate with a private key (OAuthWebServerCertSubject).");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        Certificate[] chain = webServerCertificate.getCertificateChain();
        char[] password = new char[0];
        store.setKeyEntry("server", webServerCertificate.getPrivateKey(), password, chain);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        webServer = context.getServerSocketFactory().createServerSocket(webServerPort, 1, address);
      } else {
        webServer = new ServerSocket(webServerPort, 1, address);
      }
      trace(2, "Web server listening on port " + webServer.getLocalPort());
    } catch (ProviderException e) {
      throw e;
    } catch (Exception e) {
      throw new ProviderException(e, "Cannot start the web server: " + e.getMessage());
    }
  }

  public void stopWebServer() {
    if (webServer == null) return;
    try {
      webServer.close();
    } catch (IOException e) {
      // closed either way
    }
    webServer = null;
  }

  /**
   * Answers the browser's requests until one carries the authorization response (RFC 6749 4.1.2):
   * the code, or an error. BrowserResponseTimeout (seconds, 0 none) bounds the wait.
   */
  private String waitForAuthorizationCode(String state) {
    long deadline = browserResponseTimeout > 0 ? System.currentTimeMillis() + browserResponseTimeout * 1000L : 0;
    while (true) {
      try {
        if (deadline > 0) {
          long left = deadline - System.currentTimeMillis();
          if (left <= 0) throw new SocketTimeoutException();
          webServer.setSoTimeout((int) left);
        }
        try (Socket socket = webServer.accept()) {
          InputStream in = socket.getInputStream();
          String requestLine = readLine(in);
          while (!readLine(in).isEmpty()) {
            // the header fields are not needed
          }
          String[] parts = requestLine.split(" ");
          String target = parts.length > 1 ? parts[1] : "/";
          int q = target.indexOf('?');
          String query = q >= 0 ? target.substring(q + 1) : "";
          String code = queryValue(query, "code");
          String error = queryValue(query, "error");
          OutputStream out = socket.getOutputStream();
          if (code.isEmpty() && error.isEmpty()) {
            respond(out, "404 Not Found", "");
            continue;
          }
          if (!state.equals(queryValue(query, "state"))) {
            respond(out, "400 Bad Request", webServerFailedResponse);
            throw new ProviderException("The authorization response has a wrong state.");
          }
          if (!error.isEmpty()) {
            respond(out, "200 OK", webServerFailedResponse);
            String description = queryValue(query, "error_description");
            throw new ProviderException("OAuth error " + error + (description.isEmpty() ? "" : ": " + description));
          }
          respond(out, "200 OK", webServerResponse);
          return code;
        }
      } catch (SocketTimeoutException e) {
        throw new ProviderException(e, "No response from the browser within " + browserResponseTimeout + " seconds.");
      } catch (IOException e) {
        throw new ProviderException(e, "Web server error: " + e.getMessage());
      }
    }
  }

  private static void respond(OutputStream out, String status, String html) throws IOException {
    byte[] body = html.getBytes(StandardCharsets.UTF_8);
    String head = "HTTP/1.1 " + status + "\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + body.length
        + "\r\nConnection: close\r\n\r\n";
    out.write(head.getBytes(StandardCharsets.US_ASCII));
    out.write(body);
    out.flush();
  }

  private static String readLine(InputStream in) throws IOException {
    StringBuilder line = new StringBuilder();
    int c;
    while ((c = in.read()) >= 0 && c != '\n') {
      if (c != '\r') line.append((char) c);
    }
    return line.toString();
  }

  private static String queryValue(String query, String name) {
    for (String pair : query.split("&")) {
      int eq = pair.indexOf('=');
      String key = eq >= 0 ? pair.substring(0, eq) : pair;
      if (key.equals(name)) {
        return URLDecoder.decode(eq >= 0 ? pair.substring(eq + 1) : "", StandardCharsets.UTF_8);
      }
    }
    return "";
  }

  // ---- helpers

  private static void appendForm(StringBuilder out, String name, String value) {
    if (out.length() > 0 && out.charAt(out.length() - 1) != '?') out.append('&');
    out.append(formEncode(name)).append('=').append(formEncode(value));
  }

  /** application/x-www-form-urlencoded (RFC 6749 Appendix B). */
  private static String formEncode(String value) {
    return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
  }

  /** A high-entropy text of unreserved characters (RFC 7636 4.1: 43 to 128 characters for the verifier). */
  private static String randomText(int bytes) {
    byte[] data = new byte[bytes];
    random.nextBytes(data);
    return base64Url(data);
  }

  private static String base64Url(byte[] data) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
  }

  private static byte[] sha256(byte[] data) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(data);
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new ProviderException(e, "SHA-256 is not available.");
    }
  }
}
