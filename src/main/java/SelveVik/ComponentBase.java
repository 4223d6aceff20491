package SelveVik;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * The HTTP/1.1 client component (RFC 9110 semantics, RFC 9112 message syntax) that the cloud,
 * feed and XML clients extend. One request at a time: the request is built from the URL, the
 * header fields and the body, sent on a fresh or kept-alive connection, and the response status,
 * header fields and body are kept until the next request.
 */
public class ComponentBase extends SecureTcpClient {
  /** Request method codes as the subclasses pass them. */
  private static final String[] METHOD_NAMES = { "GET", "GET", "POST", "HEAD", "DELETE", "PUT", "PATCH", "OPTIONS" };
  protected static final byte[] emptyBytes = new byte[0];
  private static final int MAX_REDIRECTS = 20;

  /** Set while a wrapper applies its defaults. */
  public boolean initializing = false;
  /** Extra request header fields (NameValuePair), sent after the built-in ones. */
  protected Vector requestHeaders = new Vector();
  /** Query parameters (NameValuePair) appended to the URL by the subclasses. */
  protected Vector queryParams = new Vector();
  protected Vector cookies = new Vector();
  protected PacketBuffer scratch = new PacketBuffer();
  /** The same scratch buffer under the name the WebHDFS client uses. */
  protected final PacketBuffer valueBuffer = scratch;
  protected boolean keepAlive = false;
  protected InputStream uploadStream = null;
  protected long uploadedBytes = 0;
  /** Where the next fragment of a resumable upload starts (the clients keep it under either name). */
  protected long uploadOffset = 0;
  protected long fragmentOffset = 0;
  protected boolean multipartInProgress = false;
  protected int fragmentSize = 0;

  /** The head (request line and header fields) of the last request sent. */
  protected String sentHeaders = "";
  private String pragma = "";
  private String url = "";
  private String otherHeaders = "";
  private String contentType = "";
  private String authorization = "";
  private String acceptHeader = "";
  private String agent = "";
  private String user = "";
  private String password = "";
  /** The Range setting ("100-199", or a whole field value "bytes=100-199"). */
  protected PacketBuffer range = new PacketBuffer();
  private String referer = "";
  /** The From header field: the requesting user's mailbox (RFC 9110 10.1.2). */
  private String from = "";
  private String ifModifiedSince = "";
  private String encoding = "";
  private String httpVersion = "1.1";
  private String redirectMethod = "";
  private int authScheme = 0;
  /** The OAuth access token sent with auth scheme 6. */
  private String token = "";
  private int followRedirects = 0;
  private int timeoutSeconds = 60;
  private long maxBytes = 0;
  private long contentLength = -1;
  private boolean allowCompression = true;
  private boolean streamResponse = false;
  private boolean saveResponse = false;
  private byte[] postData = null;
  private OutputStream downloadStream = null;
  /** The UTF-8 byte order mark, skipped before response text is decoded. */
  protected static final byte[] byteOrderMark = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };
  /** Turns response bytes into text, in UTF-8 unless another encoding is set. */
  protected final TextCodec textCodec = new TextCodec();
  /** The HTTP proxy (host, port, credentials); the firewall is the tunnelling one. */
  protected ProxySettings proxy = new ProxySettings();

  private String statusLine = "";
  private int statusCode = 0;
  private String transferredHeaders = "";
  /** The trailer fields of a chunked response (RFC 9112 7.1.2), each line ending in CRLF. */
  private String responseTrailer = "";
  /** The response header fields (SpacedText). */
  protected Vector headers = new Vector();
  private byte[] responseBody = emptyBytes;
  private int lastBytesRead = 0;
  private volatile boolean busy = false;
  private volatile boolean interrupted = false;
  private Socket socket = null;
  /** Buffered once per connection, so bytes read ahead stay for the next response. */
  private InputStream socketIn = null;
  private String socketKey = "";

  public ComponentBase(Object owner, Object sync) {
    super(owner, sync);
  }

  /** A component without owner or event sink; it locks on an object of its own. */
  public ComponentBase() {
    this(null, new Object());
  }

  // ---- request settings

  public String getUrl() { return url; }
  public void setUrl(String value) { url = value == null ? "" : value; }
  public String getContentType() { return contentType; }
  public void setContentType(String value) { contentType = value == null ? "" : value; }
  public String getAuthorization() { return authorization; }
  public void setAuthorization(String value) { authorization = value == null ? "" : value; }
  public void setAuthorizationValue(String value) { setAuthorization(value); }
  public String getAuthorizationHeader() { return authorization; }
  public String getOtherHeaders() { return otherHeaders; }
  public void setOtherHeaders(String value) { otherHeaders = value == null ? "" : value; }
  public void setAcceptHeader(String value) { acceptHeader = value == null ? "" : value; }
  public String getAcceptHeader() { return acceptHeader; }
  public void setAgent(String value) { agent = value == null ? "" : value; }
  public void setUserAgent(String value) { setAgent(value); }
  public void setPragma(String value) { pragma = value == null ? "" : value; }
  public int getTimeout() { return timeoutSeconds; }
  /** Timeout (seconds) for the transport and for this component's requests, which read it back through getTimeout. */
  @Override
  public void setTimeout(int value) { super.setTimeout(value); timeoutSeconds = value; }
  public long getMaxBytes() { return maxBytes; }
  public boolean isMaskSecrets() { return getMaskSensitive(); }
  public void setMaskSecrets(boolean value) { setMaskSensitive(value); }
  public String getUser() { return user; }
  public void setUser(String value) { user = value == null ? "" : value; }
  public void setPassword(String value) { password = value == null ? "" : value; }
  public void setRange(String value) { range.set(value == null ? "" : value); }
  public void setReferer(String value) { referer = value == null ? "" : value; }
  public String getUserAgent() { return agent; }
  public String getFrom() { return from; }
  public void setFrom(String value) { from = value == null ? "" : value; }
  public void setIfModifiedSince(String value) { ifModifiedSince = value == null ? "" : value; }
  /** Content-Encoding of the request body. */
  public void setEncoding(String value) { encoding = value == null ? "" : value; }
  public void setHttpVersion(String value) { httpVersion = value == null || value.isEmpty() ? "1.1" : value; }
  /** Version codes: 0 HTTP/1.0, 1 HTTP/1.1; HTTP/2 is not spoken, so higher codes keep 1.1. */
  public void setHttpVersion(int value) { setHttpVersion(value == 0 ? "1.0" : "1.1"); }
  public int getAuthScheme() { return authScheme; }
  /** 0 is Basic from user and password; any other scheme sends the authorization value as given. */
  public void setAuthScheme(int value) { authScheme = value; }
  public int getFollowRedirects() { return followRedirects; }
  /** 0 never, 1 always, 2 only when the scheme stays the same. */
  public void setFollowRedirects(int value) { followRedirects = value; }
  public String getRedirectMethod() { return redirectMethod; }
  public void setRedirectMethod(String value) { redirectMethod = value == null ? "" : value; }
  /** The response timeout in seconds (0 waits without limit). */
  public void setIdleTimeout(int seconds) { timeoutSeconds = seconds; }
  public void setIndex(int seconds) { setIdleTimeout(seconds); }
  /** The most response body bytes kept (0 is no limit). */
  public void setMaxBytes(long value) { maxBytes = value; }
  public void setAllowHTTPCompression(boolean value) { allowCompression = value; }
  public byte[] getPostData() { return postData; }
  public void setPostData(byte[] value) { postData = value; uploadStream = null; }
  public void setPostData(byte[] data, int offset, int length) {
    setPostData(java.util.Arrays.copyOfRange(data, offset, offset + length));
  }
  public void setUploadStream(InputStream value) { uploadStream = value; postData = null; }
  public void setDownloadStream(OutputStream value) { downloadStream = value; }
  public void setContentLength(long value) { contentLength = value; }
  public void setStreamResponse(boolean value) { streamResponse = value; }
  public void setSaveResponse(boolean value) { saveResponse = value; }
  public ProxySettings getProxySettings() { return proxy; }
  public void setProxySettings(ProxySettings value) { proxy = value == null ? new ProxySettings() : value; }
  public Vector getCookies() { return cookies; }
  public int getFragmentSize() { return fragmentSize; }
  public void setFragmentSize(int value) { fragmentSize = value; }

  /** Replaces the request cookies with the pairs of a Cookie header value ("a=1; b=2"). */
  public void setCookies(String value) {
    cookies.clear();
    if (value == null) {
      return;
    }
    for (String part : value.split(";")) {
      int eq = part.indexOf('=');
      if (eq > 0) {
        cookies.add(new Cookie(part.substring(0, eq).trim(), part.substring(eq + 1).trim()));
      }
    }
  }

  /** Replaces the scheme of the URL. */
  public void setScheme(String scheme) {
    int sep = url.indexOf("://");
    url = scheme + (sep >= 0 ? url.substring(sep) : "://" + url);
  }

  /** Replaces the host (and port) of the URL. */
  public void setHost(String host) {
    int sep = url.indexOf("://");
    String scheme = sep >= 0 ? url.substring(0, sep) : "http";
    String rest = sep >= 0 ? url.substring(sep + 3) : url;
    int slash = rest.indexOf('/');
    url = scheme + "://" + host + (slash >= 0 ? rest.substring(slash) : "/");
  }

  /** Resolves a reference against the current URL (RFC 3986 section 5). */
  public String resolve(String reference) {
    if (url.isEmpty()) {
      return reference;
    }
    try {
      return new URI(url).resolve(reference).toString();
    } catch (Exception e) {
      throw new ProtocolException(e, 101, "Invalid URL: " + url);
    }
  }

  public void addHeader(String name, String value) {
    NameValuePair header = new NameValuePair();
    header.setName(name);
    header.setValue(value);
    requestHeaders.add(header);
  }

  public void addHeaderIfNotEmpty(String name, String value) {
    if (value != null && value.length() > 0) {
      addHeader(name, value);
    }
  }

  public void addQueryParam(String name, String value) {
    addParam(queryParams, name, value, false);
  }

  public void addIntQueryParam(String name, int value) {
    addQueryParam(name, String.valueOf(value));
  }

  protected int indexOfParam(Vector list, String name) {
    for (int i = 0; i < list.size(); i++) {
      if (((NameValuePair) list.get(i)).getName().equalsIgnoreCase(name)) {
        return i;
      }
    }
    return -1;
  }

  protected boolean hasParam(Vector list, String name) {
    return indexOfParam(list, name) >= 0;
  }

  /** The Range field value for the range setting ("100-199" gives "bytes=100-199"), or "". */
  protected void buildRangeHeader(PacketBuffer out) {
    if (range.length() == 0) {
      out.clear();
    } else {
      out.set(range.contains("=") ? range.get() : "bytes=" + range.get());
    }
  }

  public void addQueryParamIfNotEmpty(String name, String value) {
    if (value != null && value.length() > 0) {
      addQueryParam(name, value);
    }
  }

  public void addQueryParamIf(boolean condition, String name, int value) {
    if (condition) {
      addQueryParam(name, String.valueOf(value));
    }
  }

  /** Adds a pair to the list; with replace set an existing pair of that name takes the value. */
  protected void addParam(Vector list, String name, String value, boolean replace) {
    if (replace) {
      for (int i = 0; i < list.size(); i++) {
        NameValuePair pair = (NameValuePair) list.get(i);
        if (pair.getName().equalsIgnoreCase(name)) {
          pair.setValue(value);
          return;
        }
      }
    }
    NameValuePair pair = new NameValuePair();
    pair.setName(name);
    pair.setValue(value);
    list.add(pair);
  }

  /** Clears the per-request state: extra headers, query parameters, body and length. */
  protected void clearRequest() {
    requestHeaders.clear();
    queryParams.clear();
    postData = null;
    uploadStream = null;
    contentLength = -1;
  }

  /** Clears the request settings: body, content type, extra headers, range and conditions. */
  protected void resetRequest() {
    clearRequest();
    otherHeaders = "";
    contentType = "";
    range.clear();
    referer = "";
    ifModifiedSince = "";
    pragma = "";
  }

  protected void resetHeaders() {
    requestHeaders.clear();
    otherHeaders = "";
  }

  protected void resetTransferState() {
    uploadedBytes = 0;
    uploadOffset = 0;
    fragmentOffset = 0;
    lastBytesRead = 0;
  }

  // ---- response

  public String getStatusLine() { return statusLine; }
  public int getStatusCode() { return statusCode; }

  /** The code token of a status line such as "HTTP/1.1 404 Not Found"; "" if it has none. */
  public String getStatusCode(String line) {
    String[] parts = line.trim().split("\\s+");
    return parts.length > 1 ? parts[1] : "";
  }
  public String getTransferredHeaders() { return transferredHeaders; }
  public String getResponseTrailer() { return responseTrailer; }
  /** The response header fields as SpacedText (label = name, text = value). */
  public Vector getHeaders() { return headers; }
  public byte[] getResponseBody() { return responseBody; }
  public String getReturnedContentType() { return getResponseHeader("Content-Type"); }
  public int getLastBytesRead() { return lastBytesRead; }
  public boolean isIdle() { return !busy; }
  /** Whether a request is running. */
  public boolean isActive() { return busy; }
  /** Request state: 0 idle, otherwise a request is running. */
  protected void setRequestState(int state) { busy = state != 0; }
  // The event gates of FileTransferSession ask the same of their engines under these names.
  public boolean isEnabled() { return isActive(); }
  public boolean isReady() { return isActive(); }
  public boolean isDone() { return isActive(); }
  public boolean isBound() { return isActive(); }

  /** The value of the first response header field of that name, or "". */
  public String getResponseHeader(String name) {
    for (int i = 0; i < headers.size(); i++) {
      SpacedText field = (SpacedText) headers.get(i);
      if (field.getLabel().equalsIgnoreCase(name)) {
        return field.getText();
      }
    }
    return "";
  }

  // ---- helpers for the subclasses

  protected void log(String message) {
    logMessage(1, maskSecrets(message), "Info");
  }

  protected void logMessage(String message, String category) {
    logMessage(1, maskSecrets(message), category);
  }

  protected boolean isMaskingEnabled() {
    return getMaskSensitive();
  }

  protected void logDetail(String message, String category) {
    logMessage(2, maskSecrets(message), category);
  }

  protected void warn(int code, String message) {
    logMessage(1, code + ": " + message, "Warning");
  }

  protected int compareHeaderName(String a, String b) {
    return compareStringsIgnoreCase(a, b);
  }

  protected int compareIgnoreCase(String a, String b) {
    return compareStringsIgnoreCase(a, b);
  }

  protected void requireValue(String value, String message) {
    requireArgument(value, message, false);
  }

  /** Throws when the value is empty; with trim set, blank counts as empty. */
  protected void requireArgument(String value, String message, boolean trim) {
    if (value == null || (trim ? value.trim() : value).isEmpty()) {
      throw new ProviderException(message);
    }
  }

  /** Splits text at each occurrence of sep into the list (empty pieces kept). */
  protected void split(String text, String sep, StringList out) {
    out.clear();
    if (text == null || text.isEmpty()) {
      return;
    }
    int start = 0;
    for (int at; (at = text.indexOf(sep, start)) >= 0; start = at + sep.length()) {
      out.add(text.substring(start, at));
    }
    out.add(text.substring(start));
  }

  protected void createTempFile(PacketBuffer path) {
    try {
      path.set(java.io.File.createTempFile("http", ".tmp").getPath());
    } catch (IOException e) {
      throw new ProviderException(e, "Cannot create a temporary file: " + e.getMessage());
    }
  }

  protected void deleteFile(String path) {
    if (!isEmptyPath(path)) {
      new java.io.File(path).delete();
    }
  }

  protected long getFileSize(String path) {
    return new java.io.File(path).length();
  }

  protected boolean isEmptyPath(String path) {
    return path == null || path.isEmpty();
  }

  /** The response body as text. */
  protected void readResponseText(PacketBuffer out) {
    out.setBytes(responseBody);
  }

  /** Copies the kept response body into the buffer (append keeps what it holds). */
  protected void saveDownload(ByteStringBuilder out, boolean replace) {
    if (replace) {
      out.setBytes(responseBody);
    } else {
      out.append(responseBody);
    }
  }

  /** Writes out what the download stream holds, so a listener sees the data received so far. */
  public void flush() {
    if (downloadStream != null) {
      try {
        downloadStream.flush();
      } catch (IOException e) {
        throw new ProtocolException(e, 301, e.getMessage());
      }
    }
  }

  /** Flushes the download stream, and closes it when the settings ask for that. */
  protected void endDownload() {
    if (downloadStream == null) {
      return;
    }
    try {
      downloadStream.flush();
      if (getCloseStreamAfterTransfer()) {
        downloadStream.close();
        downloadStream = null;
      }
    } catch (IOException e) {
      throw new ProtocolException(e, 301, e.getMessage());
    }
  }

  // ---- requests

  public void get(String target) { sendRequest(target, 1, emptyBytes, 0, true); }
  public void head(String target) { sendRequest(target, 3, emptyBytes, 0, true); }
  public void delete(String target) { sendRequest(target, 4, emptyBytes, 0, true); }
  public void post(String target) { sendPrepared(target, 2); }
  public void put(String target) { sendPrepared(target, 5); }

  private void sendPrepared(String target, int method) {
    setUrl(target);
    executeRequest(method, true);
  }

  protected void getMethodName(int method, PacketBuffer out) {
    out.set(method >= 0 && method < METHOD_NAMES.length ? METHOD_NAMES[method] : "GET");
  }

  protected void sendRequest(String target, int method, String body) {
    sendTextRequest(target, method, body);
  }

  public void sendTextRequest(String target, int method, String body) {
    byte[] data = body == null ? emptyBytes : body.getBytes(StandardCharsets.UTF_8);
    sendRequest(target, method, data, data.length, true);
  }

  /** Sends the request with the response body written to the download stream. */
  public void sendRequestToStream(String target, int method, String body, boolean processResponse) {
    boolean old = streamResponse;
    streamResponse = true;
    try {
      byte[] data = body == null ? emptyBytes : body.getBytes(StandardCharsets.UTF_8);
      sendRequest(target, method, data, data.length, processResponse);
    } finally {
      streamResponse = old;
    }
  }

  protected void sendRequest(String target, int method, byte[] body, int length, boolean processResponse) {
    if (length < 0) {
      length = body.length;
    }
    setUrl(target);
    InputStream fileBody = null;
    if (length > 0) {
      setUploadStream(new ByteArrayInputStream(body, 0, length));
      contentLength = length;
    } else if (!isEmptyPath(uploadFile)) {
      // The upload was written to a file by writeTempFile: the file is the body.
      try {
        fileBody = new FileInputStream(uploadFile);
      } catch (IOException e) {
        throw new ProviderException(e, "Cannot read " + uploadFile + ": " + e.getMessage());
      }
      setUploadStream(fileBody);
      contentLength = new java.io.File(uploadFile).length();
    } else {
      setPostData(emptyBytes);
    }
    try {
      executeRequest(method, processResponse);
    } finally {
      clearRequest();
      closeQuietly(fileBody);
    }
  }

  // Events raised while a response is read; the subclasses pass them to their listeners.

  /** The final status line: protocol version, status code, reason phrase. */
  public void fireStatusLine(String version, int code, String reason) {
  }

  public void fireHeaderPair(String name, String value) {
  }

  public void fireCookie(String name, String value, String expires, String domain, String path, boolean secure) {
  }

  /** A transfer starts: direction 0 is the request, 1 the response. */
  public void onTransferStart(int direction) {
  }

  /** A transfer ends: direction 0 is the request, 1 the response. */
  public void onTransferEnd(int direction) {
  }

  /** A log line: level, text, and its kind ("Info", "Warning", "RequestHeaders"...). */
  public void fireTraceEvent(int level, String message, String kind) {
  }

  @Override
  public void logMessage(int level, String message, String category) {
    fireTraceEvent(level, message, category);
  }

  /** Lets a subclass add header field lines (each ending in CRLF) to the request head. */
  protected void appendHeaders(StringBuffer head) {
  }

  /** Body bytes moved: direction 0 sent, 1 received; total is the count so far. */
  public void fireProgress(int direction, long total, byte[] data) {
  }

  /** Per direction (0 sent, 1 received): the percentage of the body moved, for the progress events. */
  protected ProgressTracker[] transferCounters = { new ProgressTracker(), new ProgressTracker() };

  /** Takes the text of a successful response; the XML clients parse it here. */
  protected void loadXml(TextBuffer xml) {
  }

  /** The name the JSON clients use for reinitialize. */
  public void clear() {
    reinitialize();
  }

  /** Back to the state after construction: no request, no response, no connection. */
  public void reinitialize() {
    closeConnection();
    clearRequest();
    resetHeaders();
    resetTransferState();
    cookies.clear();
    statusLine = "";
    statusCode = 0;
    transferredHeaders = "";
    responseTrailer = "";
    headers = new Vector();
    responseBody = emptyBytes;
  }

  protected int compareText(String a, String b) {
    return compareStringsIgnoreCase(a, b);
  }

  /**
   * Checks an error response body; subclasses throw with the service's message. The clients name
   * this hook several ways, so each name hands on to the next and whichever a subclass overrides
   * is reached: checkErrorResponse, handleErrorResponse, throwRemoteException, throwServerError,
   * parseErrorResponse. With none overridden the status line is the error.
   */
  protected void checkErrorHeader() {
    checkErrorCode();
  }

  /** Throws for an error the response headers carry (x-ms-error-code...); the clients override it. */
  protected void checkErrorCode() {
  }

  protected void checkErrorResponse(PacketBuffer response) {
    handleErrorResponse(response);
  }

  protected void handleErrorResponse(PacketBuffer response) {
    handleErrorResponse((TextBuffer) response);
  }

  protected void handleErrorResponse(TextBuffer response) {
    if (response instanceof PacketBuffer) {
      throwRemoteException((PacketBuffer) response);
    } else {
      PacketBuffer copy = new PacketBuffer();
      copy.assign(response);
      throwRemoteException(copy);
    }
  }

  protected void throwRemoteException(PacketBuffer response) {
    throwServerError(response);
  }

  protected void throwServerError(PacketBuffer response) {
    parseErrorResponse(response);
  }

  protected void parseErrorResponse(PacketBuffer response) {
    logDetail("Error response: " + statusLine, "Info");
  }

  /** Masks secrets in a text before it is logged. */
  protected String maskSecrets(String value) {
    return value;
  }

  public void interrupt() {
    interrupted = true;
    closeConnection();
  }

  public void closeConnection() {
    Socket s = socket;
    socket = null;
    socketIn = null;
    socketKey = "";
    if (s != null) {
      try {
        s.close();
      } catch (IOException e) {
        // already closed
      }
    }
  }

  public void disconnect() {
    closeConnection();
  }

  /** Sends the request built from the current settings and reads the response. */
  public void executeRequest(int method, boolean processResponse) {
    busy = true;
    interrupted = false;
    try {
      String methodName = method >= 0 && method < METHOD_NAMES.length ? METHOD_NAMES[method] : "GET";
      String target = url;
      byte[] body = readBody();
      for (int hops = 0; ; hops++) {
        URI uri = parseUrl(target);
        exchange(uri, methodName, body);
        String location = getResponseHeader("Location");
        if (statusCode < 300 || statusCode > 399 || statusCode == 304 || location.isEmpty() || followRedirects == 0
            || hops >= MAX_REDIRECTS) {
          break;
        }
        URI next = uri.resolve(location);
        if (followRedirects == 2 && !next.getScheme().equalsIgnoreCase(uri.getScheme())) {
          break;
        }
        boolean[] follow = { true };
        onRedirect(next.toString(), follow);
        if (!follow[0]) {
          break;
        }
        // RFC 9110 15.4: 303 turns the request into GET, as do 301/302 after POST.
        if (statusCode == 303 || ((statusCode == 301 || statusCode == 302) && methodName.equals("POST"))) {
          methodName = redirectMethod.isEmpty() ? "GET" : redirectMethod;
          body = null;
        }
        target = next.toString();
      }
      // An error status is raised whether or not the body is to be parsed (downloads and
      // uploads pass false: their body is streamed or empty).
      if (statusCode >= 300) {
        checkErrorHeader();
        PacketBuffer text = new PacketBuffer();
        text.setBytes(responseBody);
        checkErrorResponse(text);
        throw new ProtocolException(statusCode, statusLine);
      }
      if (processResponse && !streamResponse) {
        PacketBuffer text = new PacketBuffer();
        text.setBytes(responseBody);
        loadXml(text);
      }
    } catch (IOException e) {
      closeConnection();
      if (interrupted) {
        throw new ProtocolException(e, 303, "Interrupted.");
      }
      throw new ProtocolException(e, 301, e.getMessage());
    } finally {
      busy = false;
    }
  }

  private URI parseUrl(String target) {
    try {
      URI uri = new URI(target);
      if (uri.getHost() == null || uri.getScheme() == null) {
        throw new ProtocolException(101, "Invalid URL: " + target);
      }
      return uri;
    } catch (java.net.URISyntaxException e) {
      throw new ProtocolException(e, 101, "Invalid URL: " + target);
    }
  }

  private byte[] readBody() throws IOException {
    if (uploadStream != null) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] chunk = new byte[8192];
      for (int n; (n = uploadStream.read(chunk)) > 0; ) {
        out.write(chunk, 0, n);
        uploadedBytes += n;
      }
      return out.toByteArray();
    }
    return postData;
  }

  private void exchange(URI uri, String method, byte[] body) throws IOException {
    boolean https = uri.getScheme().equalsIgnoreCase("https");
    int port = uri.getPort() > 0 ? uri.getPort() : (https ? 443 : 80);
    boolean viaProxy = proxy.getHost() != null && proxy.getHost().length() > 0;
    Socket s = openSocket(uri.getHost(), port, https, viaProxy);
    boolean hasBody = body != null && (body.length > 0 || method.equals("POST") || method.equals("PUT") || method.equals("PATCH"));
    sentHeaders = buildHead(uri, method, body);
    logMessage(2, maskSecrets(sentHeaders), "RequestHeaders");

    OutputStream out = s.getOutputStream();
    onTransferStart(0);
    out.write(sentHeaders.getBytes(StandardCharsets.ISO_8859_1));
    if (hasBody) {
      out.write(body);
      transferCounters[0].total = body.length;
      fireProgress(0, body.length, body);
    }
    out.flush();
    onTransferEnd(0);
    readResponse(socketIn, method.equals("HEAD"));
    if (socket != null && !keepAlive || getResponseHeader("Connection").equalsIgnoreCase("close")) {
      closeConnection();
    }
  }

  /** The request head (request line, header fields, blank line) for this URI, method and body. */
  private String buildHead(URI uri, String method, byte[] body) {
    boolean https = uri.getScheme().equalsIgnoreCase("https");
    String hostPort = uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
    boolean viaProxy = proxy.getHost() != null && proxy.getHost().length() > 0;
    String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
    if (uri.getRawQuery() != null) {
      path += "?" + uri.getRawQuery();
    }
    // A plain request through a proxy uses the absolute form (RFC 9112 3.2.2).
    String requestTarget = viaProxy && !tunnels(https) ? uri.getScheme() + "://" + hostPort + path : path;
    StringBuilder head = new StringBuilder();
    head.append(method).append(' ').append(requestTarget).append(" HTTP/").append(httpVersion).append("\r\n");
    head.append("Host: ").append(hostPort).append("\r\n");
    appendField(head, "User-Agent", agent);
    appendField(head, "Accept", acceptHeader);
    if (indexOfParam(requestHeaders, "Range") < 0) {
      appendField(head, "Range", range.get());
    }
    appendField(head, "Referer", referer);
    appendField(head, "From", from);
    appendField(head, "If-Modified-Since", ifModifiedSince);
    appendField(head, "Content-Encoding", encoding);
    appendField(head, "Pragma", pragma);
    if (allowCompression) {
      head.append("Accept-Encoding: gzip, deflate\r\n");
    }
    if (authorization.length() > 0) {
      head.append("Authorization: ").append(authorization).append("\r\n");
    } else if (authScheme == 6 && token.length() > 0) {
      // OAuth (RFC 6750): the token as a bearer credential.
      head.append("Authorization: Bearer ").append(token).append("\r\n");
    } else if (authScheme == 0 && user.length() > 0) {
      String pair = user + ":" + password;
      head.append("Authorization: Basic ").append(Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)))
          .append("\r\n");
    }
    if (viaProxy && !tunnels(https) && proxy.getUsername() != null && proxy.getUsername().length() > 0) {
      head.append("Proxy-Authorization: ").append(basic(proxy.getUsername(), proxy.getPassword())).append("\r\n");
    }
    if (cookies.size() > 0) {
      StringBuilder line = new StringBuilder();
      for (int i = 0; i < cookies.size(); i++) {
        Cookie c = (Cookie) cookies.get(i);
        line.append(i == 0 ? "" : "; ").append(c.getName()).append('=').append(c.getValue());
      }
      appendField(head, "Cookie", line.toString());
    }
    // The engines flatten their header list into otherHeaders before they send (S3, Blob, B2...).
    if (otherHeaders.length() > 0) {
      head.append(otherHeaders);
      if (!otherHeaders.endsWith("\r\n")) {
        head.append("\r\n");
      }
    }
    boolean hasBody = body != null && (body.length > 0 || method.equals("POST") || method.equals("PUT") || method.equals("PATCH"));
    if (hasBody) {
      appendField(head, "Content-Type", contentType);
      head.append("Content-Length: ").append(body.length).append("\r\n");
    }
    StringBuffer extra = new StringBuffer();
    appendHeaders(extra);
    head.append(extra);
    if (!keepAlive && extra.indexOf("Connection:") < 0) {
      head.append("Connection: close\r\n");
    }
    head.append("\r\n");
    return head.toString();
  }

  /** The head a request with this method to the current URL would send (for posting to a file). */
  public String buildHeaders(String method) {
    return buildHead(parseUrl(url), method, postData);
  }

  public byte[] buildHeaderBytes(String method) {
    return buildHeaders(method).getBytes(StandardCharsets.ISO_8859_1);
  }

  /**
   * Opens a TLS connection to the URL's host (through the proxy when one is set) and completes
   * the handshake, so the server and its certificate are checked as for a request, then closes.
   */
  public void fetchSslUrl(String target) {
    URI uri = parseUrl(target);
    boolean viaProxy = proxy.getHost() != null && proxy.getHost().length() > 0;
    try {
      openSocket(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 443, true, viaProxy);
    } catch (IOException e) {
      throw new ProtocolException(e, 301, e.getMessage());
    } finally {
      closeConnection();
    }
  }

  private static void appendField(StringBuilder head, String name, String value) {
    if (value != null && value.length() > 0) {
      head.append(name).append(": ").append(value).append("\r\n");
    }
  }

  private static String basic(String name, String secret) {
    String pair = name + ":" + (secret == null ? "" : secret);
    return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
  }

  /** Whether a request goes through a CONNECT tunnel: always for https, for http as ProxySSL says. */
  private boolean tunnels(boolean https) {
    return https || proxy.getSsl() == 1 || proxy.getSsl() == 3;
  }

  private Socket openSocket(String host, int port, boolean https, boolean viaProxy) throws IOException {
    String key = (https ? "s:" : "p:") + host + ":" + port;
    if (socket != null && keepAlive && key.equals(socketKey) && !socket.isClosed()) {
      return socket;
    }
    closeConnection();
    int timeout = timeoutSeconds > 0 ? timeoutSeconds * 1000 : 0;
    Socket raw = new Socket();
    String connectHost = viaProxy ? proxy.getHost() : host;
    int connectPort = viaProxy ? (proxy.getPort() > 0 ? proxy.getPort() : 80) : port;
    raw.connect(new InetSocketAddress(connectHost, connectPort), timeout);
    raw.setSoTimeout(timeout);
    if (viaProxy && tunnels(https)) {
      // RFC 9110 9.3.6: a CONNECT tunnel, then TLS end to end.
      StringBuilder connect = new StringBuilder();
      connect.append("CONNECT ").append(host).append(':').append(port).append(" HTTP/1.1\r\nHost: ").append(host).append(':')
          .append(port).append("\r\n");
      if (proxy.getUsername() != null && proxy.getUsername().length() > 0) {
        connect.append("Proxy-Authorization: ").append(basic(proxy.getUsername(), proxy.getPassword())).append("\r\n");
      }
      connect.append("\r\n");
      raw.getOutputStream().write(connect.toString().getBytes(StandardCharsets.ISO_8859_1));
      raw.getOutputStream().flush();
      InputStream in = raw.getInputStream();
      String status = readLine(in);
      String[] parts = status.split(" ", 3);
      while (readLine(in).length() > 0) {
        // skip the proxy's header fields
      }
      if (parts.length < 2 || !parts[1].startsWith("2")) {
        raw.close();
        throw new ProtocolException(status.length() > 0 ? 305 : 301, "Proxy CONNECT failed: " + status);
      }
    }
    Socket s = raw;
    if (https) {
      // Through the component's TLS engine, so its TLS settings and its server-certificate decision
      // (checkServerCertificate: SSLAcceptServerCert, AcceptAnyServerCert, the certificate event) apply.
      SslSocketWrapper engine = platformEngine();
      engine.host = host;
      engine.setKeyManager(getPrivateCertificate());
      // As waitForConnect: SSLServerCACerts (extra trusted certificates), CheckCRL/CheckOCSP, ALPNExtension.
      engine.setPeerName(getAllowedSignatureAlgorithms());
      engine.setSslParameters(getSslOptions());
      engine.setAlpnProtocols(getAlpnExtension());
      engine.connectSocket(raw, host, false, null, true);
      engine.applyCipherSuites(true);
      engine.throwPendingError();
      engine.sslSocket.startHandshake();
      s = engine.sslSocket;
    }
    socket = s;
    socketIn = new BufferedInputStream(s.getInputStream());
    socketKey = key;
    return s;
  }

  /** Reads one CRLF (or LF) terminated line as ISO-8859-1 text, without the terminator. */
  private static String readLine(InputStream in) throws IOException {
    StringBuilder line = new StringBuilder();
    for (int c; (c = in.read()) >= 0; ) {
      if (c == '\n') {
        break;
      }
      if (c != '\r') {
        line.append((char) c);
      }
    }
    return line.toString();
  }

  private void readResponse(InputStream in, boolean headRequest) throws IOException {
    // Interim 1xx responses are skipped (RFC 9110 15.2).
    do {
      statusLine = readLine(in);
      if (statusLine.isEmpty()) {
        throw new ProtocolException(302, "Connection closed without a response.");
      }
      String[] parts = statusLine.split(" ", 3);
      try {
        statusCode = Integer.parseInt(parts[1]);
      } catch (RuntimeException e) {
        throw new ProtocolException(e, 302, "Invalid status line: " + statusLine);
      }
      readHeaders(in);
    } while (statusCode >= 100 && statusCode < 200);
    processResponseHeaders();

    InputStream body;
    boolean noBody = headRequest || statusCode == 204 || statusCode == 304;
    String length = getResponseHeader("Content-Length").trim();
    if (noBody) {
      body = new ByteArrayInputStream(emptyBytes);
    } else if (getResponseHeader("Transfer-Encoding").toLowerCase().contains("chunked")) {
      body = new ByteArrayInputStream(readChunked(in));
    } else if (length.length() > 0) {
      body = new ByteArrayInputStream(readFully(in, Long.parseLong(length)));
    } else {
      // the body ends when the server closes the connection (RFC 9112 6.3)
      body = new ByteArrayInputStream(readFully(in, -1));
      closeConnection();
    }
    deliverBody(body, noBody, length);
  }

  /** The events for the status and header fields just received, and the cookies they set. */
  private void processResponseHeaders() {
    String[] status = statusLine.split(" ", 3);
    fireStatusLine(status[0], statusCode, status.length > 2 ? status[2] : "");
    for (int i = 0; i < headers.size(); i++) {
      SpacedText field = (SpacedText) headers.get(i);
      fireHeaderPair(field.getLabel(), field.getText());
    }

    for (int i = 0; i < headers.size(); i++) {
      SpacedText field = (SpacedText) headers.get(i);
      if (field.getLabel().equalsIgnoreCase("Set-Cookie")) {
        Cookie cookie = Cookie.parse(field.getText());
        if (cookie != null) {
          for (int j = cookies.size() - 1; j >= 0; j--) {
            if (((Cookie) cookies.get(j)).getName().equals(cookie.getName())) {
              cookies.remove(j);
            }
          }
          cookies.add(cookie);
          fireCookie(cookie.getName(), cookie.getValue(), cookie.getExpires(), cookie.getDomain(), cookie.getPath(),
              cookie.isSecure());
        }
      }
    }
  }

  /**
   * Undoes the content coding of the body as received and passes it on: to the download stream
   * when the response is streamed, else kept (up to maxBytes) as the response body.
   */
  private void deliverBody(InputStream body, boolean noBody, String length) throws IOException {
    String coding = getResponseHeader("Content-Encoding").trim().toLowerCase();
    // A response without a body (HEAD, 204, 304) has no gzip header to read, whatever its coding.
    if (noBody) {
      // nothing to decode
    } else if (coding.equals("gzip") || coding.equals("x-gzip")) {
      body = new GZIPInputStream(body);
    } else if (coding.equals("deflate")) {
      body = new InflaterInputStream(body);
    }

    logMessage(2, transferredHeaders, "ResponseHeaders");
    ByteArrayOutputStream kept = new ByteArrayOutputStream();
    byte[] chunk = new byte[8192];
    lastBytesRead = 0;
    transferCounters[1].reset();
    if (!noBody && length.length() > 0 && coding.length() == 0) {
      transferCounters[1].total = Long.parseLong(length);
    }
    onTransferStart(1);
    for (int n; (n = body.read(chunk)) > 0; ) {
      lastBytesRead += n;
      fireProgress(1, lastBytesRead, java.util.Arrays.copyOf(chunk, n));
      if (streamResponse && downloadStream != null && statusCode < 300) {
        downloadStream.write(chunk, 0, n);
      } else if (maxBytes <= 0 || kept.size() < maxBytes) {
        kept.write(chunk, 0, (int) (maxBytes <= 0 ? n : Math.min(n, maxBytes - kept.size())));
      }
    }
    if (streamResponse && downloadStream != null && saveResponse) {
      downloadStream.flush();
    }
    responseBody = kept.toByteArray();
    onTransferEnd(1);
  }

  // ---- HTTP/2 and HTTP/3 responses, handed over piece by piece by the session that reads the frames

  /** Body bytes of the framed response received so far, content coding not yet undone. */
  private ByteArrayOutputStream framedBody = new ByteArrayOutputStream();
  /** Whether the final (non-1xx) header block of the framed response has ended. */
  private boolean framedHeadersDone = false;
  /** Whether the end of the framed response's stream has been handled (a session may report it twice). */
  private boolean framedStreamDone = false;

  /**
   * A piece of an HTTP/2 or HTTP/3 response: event 0 is a header field (a Vector of name and
   * value; each block starts with ":status"), 1 the end of a header block, 2 body bytes (byte[]),
   * 3 the end of the stream. The response lands where readResponse puts an HTTP/1.x one: status,
   * header fields, cookies, body, with the same events. Interim 1xx blocks are dropped (RFC 9110
   * 15.2); fields after the final block are trailers (RFC 9113 8.1).
   */
  public void onEvent(int event, Object data) {
    switch (event) {
    case 0:
      Vector pair = (Vector) data;
      String name = String.valueOf(pair.get(0));
      String value = String.valueOf(pair.get(1));
      if (name.equals(":status")) {
        try {
          statusCode = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
          throw new ProtocolException(e, 302, "Invalid :status: " + value);
        }
        // HTTP/2 and HTTP/3 carry no status line or reason phrase (RFC 9113 8.3.2).
        statusLine = "HTTP/2 " + statusCode;
        headers = new Vector();
        transferredHeaders = "";
        responseTrailer = "";
        framedBody.reset();
        framedHeadersDone = false;
        framedStreamDone = false;
      } else if (framedHeadersDone) {
        responseTrailer += name + ": " + value + "\r\n";
      } else if (!name.startsWith(":")) {
        headers.add(new SpacedText(name, value));
        transferredHeaders += name + ": " + value + "\r\n";
      }
      break;
    case 1:
      if (!framedHeadersDone && (statusCode < 100 || statusCode >= 200)) {
        framedHeadersDone = true;
        processResponseHeaders();
      }
      break;
    case 2:
      byte[] bytes = (byte[]) data;
      framedBody.write(bytes, 0, bytes.length);
      break;
    case 3:
      if (framedStreamDone) {
        break;
      }
      framedStreamDone = true;
      try {
        deliverBody(new ByteArrayInputStream(framedBody.toByteArray()), framedBody.size() == 0,
            getResponseHeader("Content-Length").trim());
      } catch (IOException e) {
        throw new ProtocolException(e, 301, e.getMessage());
      }
      break;
    default:
      break;
    }
  }

  /** Body bytes of the current HTTP/2-3 response received so far (as sent, before any decoding). */
  public long getBytesTransferred() {
    return framedBody.size();
  }

  private void readHeaders(InputStream in) throws IOException {
    headers = new Vector();
    StringBuilder raw = new StringBuilder();
    SpacedText last = null;
    for (String line; (line = readLine(in)).length() > 0; ) {
      raw.append(line).append("\r\n");
      if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && last != null) {
        // obsolete line folding (RFC 9112 5.2) continues the previous field
        last.appendText(" " + line.trim(), true);
        continue;
      }
      int colon = line.indexOf(':');
      if (colon > 0) {
        last = new SpacedText(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        headers.add(last);
      }
    }
    transferredHeaders = raw.toString();
    responseTrailer = "";
  }

  private byte[] readChunked(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    while (true) {
      String sizeLine = readLine(in);
      int semi = sizeLine.indexOf(';');
      long size = Long.parseLong((semi >= 0 ? sizeLine.substring(0, semi) : sizeLine).trim(), 16);
      if (size == 0) {
        StringBuilder trailer = new StringBuilder();
        for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
          trailer.append(line).append("\r\n");
        }
        responseTrailer = trailer.toString();
        return out.toByteArray();
      }
      out.write(readFully(in, size));
      readLine(in);
    }
  }

  /** Reads count bytes, or everything up to the end of the stream when count is negative. */
  private byte[] readFully(InputStream in, long count) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] chunk = new byte[8192];
    long left = count;
    while (count < 0 || left > 0) {
      int n = in.read(chunk, 0, count < 0 ? chunk.length : (int) Math.min(chunk.length, left));
      if (n < 0) {
        if (count >= 0) {
          throw new ProtocolException(302, "Connection closed before the end of the body.");
        }
        break;
      }
      out.write(chunk, 0, n);
      left -= n;
    }
    return out.toByteArray();
  }

  // ---- uploads from LocalFile, a stream or memory, whole or in fragments

  /** The file an upload reads; "" when the data is in memory or comes from a stream. */
  protected String localFile = "";
  /** A file holding the upload's bytes (writeTempFile); requests with no body send it. */
  private String uploadFile = "";
  private boolean ownUploadStream = false;

  public String getLocalFile() { return localFile; }
  public void setLocalFile(String value) { localFile = value == null ? "" : value; }

  public void setProxyHost(String value) { proxy.setHost(value == null ? "" : value); }
  public void setProxyUser(String value) { proxy.setUsername(value == null ? "" : value); }
  public void setProxyPassword(String value) { proxy.setPassword(value == null ? "" : value); }
  public void setProxyPort(int value) { proxy.setPort(value); }
  /** Proxy SSL: 0 automatic (a tunnel for https), 1 always a tunnel, 2 never, 3 a tunnel. */
  public void setProxySsl(int value) { proxy.setSsl(value); }
  public int getProxySsl() { return proxy.getSsl(); }
  /** The proxy settings under the other name the facades use. */
  public ProxySettings getServiceSettings() { return proxy; }
  /** Whether waits pump the GUI event queue: the first default every facade applies. */
  public void setActive(boolean value) { setEventsEnabled(value); }
  public void setTimeoutSeconds(int seconds) { setIdleTimeout(seconds); }
  public void setSslProvider(int value) { setSslProviderMode(value); }

  /** The certificate the server must present (SSLServerCert). */
  public void setCertStore(CertificateEntry certificate) { serverCertificate = certificate; }
  public void send(CertificateEntry certificate) { setCertStore(certificate); }
  public void execute(CertificateEntry certificate) { setCertStore(certificate); }
  /** SSLEnabled, as the facades' defaults set it (the fifth of their common defaults). */
  public void setUseSsl(boolean value) { setSslEnabled(value); }

  protected boolean isFileInput() { return localFile.length() > 0; }

  protected boolean isStreamInput() { return !isFileInput() && uploadStream != null; }

  /** Opens LocalFile as the upload stream; data in memory or a caller's stream needs nothing. */
  protected void openUploadSource() {
    if (isFileInput()) {
      try {
        uploadStream = new FileInputStream(localFile);
        ownUploadStream = true;
      } catch (IOException e) {
        throw new ProviderException(e, "Cannot open " + localFile + ": " + e.getMessage());
      }
    }
  }

  /** Closes what openUploadSource opened and forgets the upload file. */
  protected void closeUploadSource() {
    if (ownUploadStream) {
      closeQuietly(uploadStream);
      uploadStream = null;
      ownUploadStream = false;
    }
    uploadFile = "";
  }

  /** The size of the upload: LocalFile's length, -1 for a stream of unknown length, else the data's. */
  protected long getUploadSize(ByteStringBuilder data) {
    if (isFileInput()) {
      return new java.io.File(localFile).length();
    }
    if (uploadStream != null) {
      return -1L;
    }
    return data == null ? 0L : data.length();
  }

  /**
   * Writes the upload's bytes (the stream if there is one, else the data) to path, replacing or
   * extending the file, and makes the file the body of the next request sent without one.
   */
  protected void writeTempFile(String path, boolean overwrite, ByteStringBuilder data, InputStream source) {
    try (OutputStream out = new FileOutputStream(path, !overwrite)) {
      if (source != null) {
        byte[] chunk = new byte[8192];
        for (int n; (n = source.read(chunk)) > 0; ) {
          out.write(chunk, 0, n);
        }
      } else if (data != null) {
        out.write(data.getRawBytes(), 0, data.length());
      }
    } catch (IOException e) {
      throw new ProviderException(e, "Cannot write " + path + ": " + e.getMessage());
    }
    uploadFile = path;
  }

  /**
   * Sends size bytes, from the file if one is named, else from the data, in fragments of
   * FragmentSize (one fragment when it is 0). An upload resumed after uploadedBytes starts there.
   */
  protected void uploadInFragments(long size, ByteStringBuilder data, String file) {
    long step = getFragmentSize() > 0 ? getFragmentSize() : Math.max(size, 1L);
    long pos = Math.max(uploadedBytes, 0L);
    InputStream in = null;
    try {
      if (!isEmptyPath(file)) {
        in = new FileInputStream(file);
        for (long skipped = 0; skipped < pos; ) {
          long n = in.skip(pos - skipped);
          if (n <= 0) {
            break;
          }
          skipped += n;
        }
      }
      while (pos < size) {
        int n = (int) Math.min(step, size - pos);
        ByteStringBuilder fragment = new ByteStringBuilder();
        if (in != null) {
          byte[] chunk = in.readNBytes(n);
          if (chunk.length == 0) {
            break;
          }
          fragment.setBytes(chunk);
        } else {
          fragment.setBytesRange(data.getRawBytes(), (int) pos, n);
        }
        uploadFragment(fragment, size);
        pos += fragment.length();
      }
    } catch (IOException e) {
      throw new ProviderException(e, "Cannot read " + file + ": " + e.getMessage());
    } finally {
      closeQuietly(in);
    }
  }

  /**
   * Sends one fragment of a piecewise upload; total is the whole upload's size. The clients name
   * this hook uploadFragment, uploadChunk or writeChunk; each hands on to the next, and the last
   * PUTs the fragment to the URL.
   */
  protected void uploadFragment(ByteStringBuilder fragment, long total) {
    uploadChunk(fragment, total);
  }

  protected void uploadChunk(ByteStringBuilder fragment, long total) {
    writeChunk(fragment, total);
  }

  protected void writeChunk(ByteStringBuilder fragment, long total) {
    sendRequest(getUrl(), 5, fragment.getBytes(), fragment.length(), true);
  }

  /**
   * The digest (md5, sha1, sha256...) of data, else of the named file, else of payload, into out
   * as Base64 or as lowercase hex; with append set it is added to out's text.
   */
  protected void computeDigest(String algorithm, String fileName, ByteStringBuilder data, ByteStringBuilder payload,
      boolean append, boolean base64, TextBuffer out) {
    String name = algorithm.toLowerCase();
    name = name.equals("sha1") ? "SHA-1" : name.startsWith("sha") && name.indexOf('-') < 0 ? "SHA-" + name.substring(3) : name.toUpperCase();
    try {
      java.security.MessageDigest md = java.security.MessageDigest.getInstance(name);
      if (data != null) {
        md.update(data.getRawBytes(), 0, data.length());
      } else if (!isEmptyPath(fileName)) {
        try (InputStream in = new FileInputStream(fileName)) {
          byte[] chunk = new byte[8192];
          for (int n; (n = in.read(chunk)) > 0; ) {
            md.update(chunk, 0, n);
          }
        }
      } else if (payload != null) {
        md.update(payload.getRawBytes(), 0, payload.length());
      }
      byte[] hash = md.digest();
      String text;
      if (base64) {
        text = Base64.getEncoder().encodeToString(hash);
      } else {
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
          hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        }
        text = hex.toString();
      }
      if (append) {
        out.append(text);
      } else {
        out.setText(text);
      }
    } catch (java.security.NoSuchAlgorithmException | IOException e) {
      throw new ProviderException(e, "Cannot compute the " + algorithm + " digest: " + e.getMessage());
    }
  }

  private static void closeQuietly(InputStream in) {
    if (in != null) {
      try {
        in.close();
      } catch (IOException e) {
        // nothing more to read from it
      }
    }
  }

  /** A charset for response text. */
  protected static class TextCodec {
    private java.nio.charset.Charset charset = StandardCharsets.UTF_8;

    public void setEncoding(String name) {
      charset = name == null || name.isEmpty() ? StandardCharsets.UTF_8 : java.nio.charset.Charset.forName(name);
    }

    public String decode(byte[] data) {
      return data == null ? "" : new String(data, charset);
    }

    public String decodeRange(byte[] data, int offset, int length) {
      return new String(data, offset, length, charset);
    }
  }

  // ---- the other names the clients use for the request steps

  /** Settings the base does not know go to handleProperty, which the clients override. */
  @Override
  protected String getConfigValue(ConfigSetting attr) throws ProviderException {
    // SentHeaders: the head of the last request sent (request line and header fields), read only.
    if (attr.matchesName("SentHeaders") && attr.isBare()) {
      return sentHeaders;
    }
    return handleProperty(attr);
  }

  protected String handleProperty(ConfigSetting attr) throws ProviderException {
    return checkProperty(attr);
  }

  protected String checkProperty(ConfigSetting attr) throws ProviderException {
    return super.getConfigValue(attr);
  }

  /** A redirect to url is about to be followed; clearing follow[0] stops at the redirect. */
  public void onRedirect(String url, boolean[] follow) {
    fireAuthPrompt(url, follow);
  }

  /** The redirect event under the name the facades override to hand it to their listener. */
  public void fireAuthPrompt(String url, boolean[] follow) {
    logDetail("Redirected to " + url, "Info");
  }

  /** The flags event under the listener interfaces' name; handed on to writeFlags. */
  public void onFlags(int event, int status, boolean[] flags) {
    writeFlags(event, status, flags);
  }

  /** A status with flags (event, status, flags) for the listener. */
  public void writeFlags(int event, int status, boolean[] flags) {
    logDetail("Status " + event + ": " + status, "Info");
  }

  public void execute(int method, boolean processResponse) { executeRequest(method, processResponse); }
  public void doRequest(int method, boolean processResponse) { executeRequest(method, processResponse); }
  public void transmit(int method, boolean processResponse) { executeRequest(method, processResponse); }

  protected void executeRequest(String target, int method, byte[] body, int length, boolean processResponse) {
    sendRequest(target, method, body, length, processResponse);
  }

  public void setBody(byte[] data, int offset, int length) { setPostData(data, offset, length); }
  public void setRequestBody(byte[] data, int offset, int length) { setPostData(data, offset, length); }
  public String getHeader(String name) { return getResponseHeader(name); }

  /** After a request: the per-request state is cleared (clearRequest). */
  protected void resetRequestState() { clearRequest(); }
  protected void clearRequestState() { clearRequest(); }
  protected void resetUploadState() { clearRequest(); }

  /** After a request: its settings (headers, content type, range...) are cleared (resetRequest). */
  protected void finishRequest() { resetRequest(); }
  protected void releaseRequest() { resetRequest(); }

  // The names the WebHDFS client (and its kin) use for the connection settings.
  public String getToken() { return token; }
  public void setToken(String value) { token = value == null ? "" : value; }
  public String getUserName() { return getUser(); }
  public void setUserName(String value) { setUser(value); }
  public String getPassword() { return password; }
  /** The auth scheme: 0 Basic, 1 Digest, 2 proprietary, 3 none, 4 NTLM, 5 Negotiate, 6 OAuth. */
  public int getAuthMechanism() { return getAuthScheme(); }
  public void setAuthMechanism(int value) { setAuthScheme(value); }
  public String getBasePath() { return getUrl(); }
  public void setBasePath(String value) { setUrl(value); }
  public void close() { closeConnection(); }
  protected void request(String target, int method, String body) { sendTextRequest(target, method, body); }
  /** A "Name=value" configuration line. */
  public String applyConfig(String setting) { return getConfigValueByName(setting); }
  public void setExtraHeaders(String value) { setOtherHeaders(value); }
  /** The Authorization field value under the name the Drive client uses. */
  public String getPageToken() { return getAuthorization(); }
  public void setPageToken(String value) { setAuthorization(value); }
  public String getEndpointValue() { return getAuthorization(); }
  public void setEndpointValue(String value) { setAuthorization(value); }
  protected int compare(String a, String b) { return compareText(a, b); }

  /** The items of list joined with the separator, into out. */
  protected void join(StringList list, String separator, TextBuffer out) {
    out.clear();
    for (int i = 0; i < list.size(); i++) {
      if (i > 0) {
        out.append(separator);
      }
      out.append(list.get(i));
    }
  }

  // More of the clients' names for the same steps (ShareFile, Azure Blob).
  public void addQueryParameter(String name, String value) { addQueryParam(name, value); }
  public void sendStreamRequest(String target, int method, String body) { sendRequestToStream(target, method, body, true); }
  protected void sendWithBody(String target, int method, String body) { sendTextRequest(target, method, body); }
  public void writeBody(byte[] data, int offset, int length) { setPostData(data, offset, length); }
  public void performRequest(int method, boolean processResponse) { executeRequest(method, processResponse); }
  public byte[] getResponseData() { return getResponseBody(); }
  /** The response header lines as received. */
  public String getResponseHeaders() { return getTransferredHeaders(); }
  public void setRequestUrl(String value) { setUrl(value); }
  public void setTransferLength(long value) { setContentLength(value); }
  protected long getDataLength(ByteStringBuilder data) { return getUploadSize(data); }
  protected long dataLength(ByteStringBuilder data) { return getUploadSize(data); }
  protected long fileSize(String path) { return getFileSize(path); }
  protected void deleteTempFile(String path) { deleteFile(path); }
  protected void splitInto(String text, String separator, StringList out) { split(text, separator, out); }
  protected void checkRequired(String value, String message, boolean trim) { requireArgument(value, message, trim); }
  protected void addPair(Vector list, String name, String value, boolean replace) { addParam(list, name, value, replace); }
  protected boolean containsName(Vector list, String name) { return hasParam(list, name); }
  public void addHeaderIfPresent(String name, String value) { addHeaderIfNotEmpty(name, value); }
  protected void appendVerb(int method, PacketBuffer out) { getMethodName(method, out); }
  protected void beginUpload() { openUploadSource(); }
  protected void endUpload() { closeUploadSource(); }
  protected void clearUploadState() { clearRequest(); }
  protected void completeRequest() { clearRequest(); }
  public void fireError(int code, String message) { reportError(code, message); }
  /** Log lines of a helper component (AuthHelper) passed to this client's log. */
  public void trace(int level, String message) { logMessage(level, maskSecrets(message), "Info"); }
  public void traceDetail(int level, String prefix, String message) { logMessage(level, maskSecrets(prefix + message), "Info"); }

  // ---- the engine's events, passed to the owner when it listens for them (the facades pass
  // themselves as owner); an engine that implements its facade's listener interface gets these.

  /** Set from the constructor's setOwner call, so it has no initializer. */
  private ComponentBaseListener eventOwner;

  @Override
  public void setOwner(Object owner) {
    super.setOwner(owner);
    eventOwner = owner instanceof ComponentBaseListener ? (ComponentBaseListener) owner : null;
  }

  public void onProgress(int percent) { if (eventOwner != null) eventOwner.onProgress(percent); }
  public void onMessage(int level, String message) { if (eventOwner != null) eventOwner.onMessage(level, message); }
  public void onPair(String name, String value) { if (eventOwner != null) eventOwner.onPair(name, value); }
  public void onResponse(int code, String text, String detail) { if (eventOwner != null) eventOwner.onResponse(code, text, detail); }
  public void onCounters(int id, long done, long total, int percent) { if (eventOwner != null) eventOwner.onCounters(id, done, total, percent); }
  public void onContent(byte[] content, String name, String contentType, String details, boolean[] flags) {
    if (eventOwner != null) eventOwner.onContent(content, name, contentType, details, flags);
  }
  public void onStatus(int status) { if (eventOwner != null) eventOwner.onStatus(status); }
  public void onData(int id, long size, int length, byte[] data) { if (eventOwner != null) eventOwner.onData(id, size, length, data); }
}
