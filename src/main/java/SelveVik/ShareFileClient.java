/*
 * Configures and sends file-share REST requests on top of the HTTP and XML machinery inherited
 * from XPathNavigator. getConfigValue reads and writes named settings. sendRequest assembles each
 * request in a fixed order: it merges query parameters into the URL, adds the version header and
 * user headers, chooses the authorization (an explicit header, a bearer token or a shared-key
 * signature), serializes the headers, writes the body and performs the call, then always clears
 * per-request state. uploadFragment and uploadRange send byte-range writes. Error responses become
 * ProtocolException 603 when authentication failed and 600 otherwise, and flag events are
 * forwarded to the owning listener.
 */
package SelveVik;

import java.util.Vector;

public class ShareFileClient extends XPathNavigator
implements ShareFileClientListener
{
  //copy of parent listener, so we can dispatch events from here.
  private ShareFileClientListener parentListener = null;

  //mem vars
  private TextBuffer oauthProfile= new TextBuffer(); //visible prop
  private TextBuffer tenantId = new TextBuffer(); //visible prop
  private TextBuffer accountName = new TextBuffer();
  private TextBuffer accountKey= new TextBuffer();
  /**
   * Builds the shared-key signature from account name, key, method, URL, query parameters and
   * headers; its last string to sign is exposed as LastStringToSign.
   */
  private SharedKeySigner stringToSign;
  private AuthHelper authHelper;
  private JsonStreamWriter retryPolicy;
  private JsonStreamWriter secondaryRetryPolicy;
  private TextBuffer subscriptionId = new TextBuffer();
  private TextBuffer resourceGroupName = new TextBuffer();

  private TextBuffer copyId = new TextBuffer(); //visible prop
  private TextBuffer copyProgress = new TextBuffer(); //visible prop
  private TextBuffer copyStatus = new TextBuffer(); //visible prop
  private TextBuffer copyStatusDesc = new TextBuffer(); //visible prop
  private int shareQuota;
  private boolean deleteShareSnapshots;
  private TextBuffer endpoint = new TextBuffer(); //visible prop
  /**
   * -1 or a value from 1 to 5000, as enforced by setMaxResults.
   */
  private int maxResults;
  private Vector names = new Vector();
  private TextBuffer lastHeaderBuffer = new TextBuffer();
  private ByteStringBuilder dataSource = new ByteStringBuilder();
  private TextBuffer copySource = new TextBuffer();
  private boolean sendMetadata;
  private boolean sendMetadataOnCopy;
  private TextBuffer fileName = new TextBuffer();
  private TextBuffer sharedAccessSignature = new TextBuffer();
  private TextBuffer fileRange = new TextBuffer();
  private boolean initialized;
  /** Set at the end of the constructor; from then on resetState configures the auth helper again. */
  private boolean started = false;
  /**
   * This class's own parameter list; the URL's query string is built from super.queryParams, into
   * which these values are copied.
   */
  private Vector queryParams = new Vector();
  private Vector queryOverrides = new Vector();
  private Vector pathSegments = new Vector();
  private TextBuffer sourceBuffer = new TextBuffer();
  /**
   * Raw extra header text holding "Name: value" lines separated by CRLF, which parseHeaders splits
   * into request headers.
   */
  private TextBuffer headersText = new TextBuffer();
  /**
   * Holds the value set through setAuthorization. When it is non-empty it is sent verbatim as the
   * Authorization header, ahead of bearer tokens and shared-key signing.
   */
  private TextBuffer requestBody = new TextBuffer();
  private Vector pendingBlocks = new Vector();



  /**
   * The owner becomes the parent listener only when it implements ShareFileClientListener; otherwise
   * events raised here are dropped.
   */
  public ShareFileClient(Object owner, Object handle)
  {
    super(owner, handle);
    if(owner instanceof ShareFileClientListener)
    {
      parentListener = (ShareFileClientListener)owner;
    }
    stringToSign = new SharedKeySigner(handle);
    authHelper = new AuthHelper(null, handle, this);
    // Runs here because resetState skips this call while started is still false.
    authHelper.setEndpoints("", "", "");
    retryPolicy = new JsonStreamWriter(owner, handle);
    secondaryRetryPolicy = new JsonStreamWriter(owner, handle);
    resetState();
    started = true;
  }

  /**
   * Restores every default; the fragment size is 4194304 bytes (4 * 1024 * 1024), the endpoint
   * suffix is ".core.windows.net" and the OAuth profile is "files".
   */
  private void resetState()
  {
    shareQuota = 0;
    deleteShareSnapshots = false;
    fragmentSize = 4194304;
    maxResults = -1;
    sendMetadata = false;
    sendMetadataOnCopy = false;
    initialized = true;
    accountName.clear();
    accountKey.clear();
    stringToSign.reset();
    copyId.clear();
    copyProgress.clear();
    copyStatus.clear();
    copyStatusDesc.clear();

    endpoint.setValue(".core.windows.net");
    names.clear();
    lastHeaderBuffer.clear();
    queryParams.clear();
    queryOverrides.clear();
    pathSegments.clear();
    dataSource.clear();
    copySource.clear();

    fileName.clear();
    sharedAccessSignature.clear();
    pendingBlocks.clear();
    fileRange.clear();
    sourceBuffer.clear();
    requestBody.clear();
    headersText.clear();

    subscriptionId.clear();
    resourceGroupName.clear();
    oauthProfile.setValue("files");
    tenantId.clear();

    // Avoids touching authHelper endpoints during construction, where the constructor has already
    // set them.
    if(started)
    {
      authHelper.setEndpoints("", "", "");
    }
  }

  public String getEndpoint()
  {
    return endpoint.getValue();
  }

  /**
   * The value is trimmed; an empty value falls back to the default suffix, and one trailing slash
   * is dropped, so "x.net/" becomes "x.net" while "x.net//" becomes "x.net/".
   */
  public void setEndpoint(String value)
  {
    endpoint.setValue(value);
    endpoint.trim();
    if(endpoint.length() == 0)
    {
      endpoint.setValue(".core.windows.net");
    }
    else
    {
      if(endpoint.endsWith("/"))
      {
        //Remove trailing slashes
        endpoint.keepRange(0, endpoint.length() - 1);
      }
    }
  }

  private int getMaxResults()
  {
    return maxResults;
  }

  private void setMaxResults(int value)
  {
    // Because && binds tighter than ||, this rejects anything below 1 except -1, and anything
    // above 5000; for example, 0 and 5001 fail while -1 and 5000 pass.
    if((value != -1) && (value < 1) || (value > 5000))
    {
      throw new ProtocolException(202,
        "Valid values for MaxResults are -1 or"
        + " 1-" + 5000
        + " (inclusive).");
    }
    maxResults = value;
  }


  @Override
  public String getOtherHeaders()
  {
    return headersText.getValue();
  }

  @Override
  public void setOtherHeaders(String header)
  {
    headersText.setValue(header);
  }

  @Override
  public void setRange(String b)
  {
    // range is an inherited field, also reachable through the Range property.
    range.setValue(b);
  }

  @Override
  public String getAuthorization()
  {
    return requestBody.getValue();
  }

  @Override
  public void setAuthorization(String data)
  {
    requestBody.setValue(data);
  }

  /**
   * Only "files" and "shares" are accepted; a change clears the stored access token, refresh
   * token, token type and expiration.
   */
  private void setOAuthProfile(String value)
  {
    TextBuffer temp = new TextBuffer();
    temp.setValue(value);

    if(!temp.equals("files") && !temp.equals("shares"))
    {
      throw new ProtocolException(202,
        "Valid values for OAuthProfile.");
    }
    oauthProfile.setValue(value);
    authHelper.getOAuthSettings().setAccessToken("");
    authHelper.getOAuthSettings().setRefreshToken("");
    authHelper.getOAuthSettings().setTokenType("");
    authHelper.getOAuthSettings().setExpiration("");
  }



  @Override
  public void reset()
  {
    super.reset();
    resetState();
  }


  @Override
  protected String getConfigValue(PropertyAccessor accessor) throws ProtocolException
  {
    if(accessor.isNamed("APIVersion") && accessor.isGet())
    {
      return "2022-11-02";
    }
    else if(accessor.isNamed("CopyId") && accessor.isGet())
    {
      return copyId.getValue();
    }
    else if(accessor.isNamed("CopyProgress") && accessor.isGet())
    {
      return copyProgress.getValue();
    }
    else if(accessor.isNamed("CopyStatus") && accessor.isGet())
    {
      return copyStatus.getValue();
    }
    else if(accessor.isNamed("CopyStatusDesc") && accessor.isGet())
    {
      return copyStatusDesc.getValue();
    }
    else if(accessor.isNamed("CreateShareQuota"))
    {
      if(accessor.isGet())
      {
        return shareQuota + "";
      }
      else
      {
        shareQuota = accessor.getIntValue();
      }
    }
    else if(accessor.isNamed("DeleteShareSnapshots"))
    {
      if(accessor.isGet())
      {
        return deleteShareSnapshots?"True":"False";
      }
      else
      {
        deleteShareSnapshots = accessor.getBooleanValue();
      }
    }
    else if(accessor.isNamed("Endpoint"))
    {
      if(accessor.isGet())
      {
        return getEndpoint();
      }
      else
      {
        setEndpoint(accessor.getStringValue());
      }
    }
    else if(accessor.isNamed("FragmentSize") && !accessor.isGet())
    {
      //Writes are ignored.
    }
    else if(accessor.isNamed("LastStringToSign") && accessor.isGet())
    {
      return stringToSign.getStringToSign();
    }
    else if(accessor.isNamed("MaxResults"))
    {
      if(accessor.isGet())
      {
        return getMaxResults() + "";
      }
      else
      {
        setMaxResults(accessor.getIntValue());
      }
    }
    else if(accessor.isNamed("SendMetadata"))
    {
      if(accessor.isGet())
      {
        return sendMetadata?"True":"False";
      }
      else
      {
        sendMetadata = accessor.getBooleanValue();
      }
    }
    else if(accessor.isNamed("SendMetadataOnCopy"))
    {
      if(accessor.isGet())
      {
        return sendMetadataOnCopy?"True":"False";
      }
      else
      {
        sendMetadataOnCopy = accessor.getBooleanValue();
      }
    }
    else if(accessor.isNamed("SharedAccessSignature"))
    {
      if(accessor.isGet())
      {
        return sharedAccessSignature.getValue();
      }
      else
      {
        sharedAccessSignature.setValue(accessor.getStringValue());
      }
    }
    else if(accessor.isNamed("SubscriptionID"))
    {
      if(accessor.isGet())
      {
        return subscriptionId.getValue();
      }
      else
      {
        subscriptionId.setValue(accessor.getStringValue());
      }
    }
    else if(accessor.isNamed("ResourceGroupName"))
    {
      if(accessor.isGet())
      {
        return resourceGroupName.getValue();
      }
      else
      {
        resourceGroupName.setValue(accessor.getStringValue());
      }
    }
    else if(accessor.isNamed("OAuthProfile"))
    {
      if(accessor.isGet())
      {
        return oauthProfile.getValue();
      }
      else
      {
        setOAuthProfile(accessor.getStringValue());
      }
    }
    else if(accessor.isNamed("TenantID"))
    {
      if(accessor.isGet())
      {
        return tenantId.getValue();
      }
      else
      {
        tenantId.setValue(accessor.getStringValue());
      }
    }
    else if(authHelper != null && authHelper.handlesProperty(accessor))
    {
      return authHelper.handleProperty(accessor);
    }
    else if(accessor.isNamed("LogLevel"))
    {
      if(accessor.isGet())
      {
        return super.getConfigValue(accessor);
      }
      else
      {
        // A LogLevel write reaches both authHelper and the superclass.
        authHelper.handleProperty(accessor);
        return super.getConfigValue(accessor);
      }
    }
    else if(accessor.isNamed("Range"))
    {
      if(accessor.isGet())
      {
        return range.getValue();
      }
      else
      {
        range.setValue(accessor.getStringValue());
      }
    }
    else
    {
      return super.getConfigValue(accessor);
    }

    return "";
  }


  /**
   * Update the content of a range.
   */

  private void uploadRange(String params, long startIndex, ByteStringBuilder data)
  {
    TextBuffer range = new TextBuffer();

    long rangeStart = data != null ? data.getLength() : getDataLength(dataSource);
    long rangeEnd = rangeStart > 0 ? rangeStart - 1 : rangeStart;
    rangeEnd += startIndex;

    addQueryParameter("comp", "range");
    addHeader("x-ms-write", "update");
    range.setValue("bytes=");
    range.appendLong(startIndex);
    range.append('-');
    range.appendLong(rangeEnd);
    addHeader("x-ms-range", range.getValue());
    try
    {
      setContentLength(rangeStart);

      // Picks the body source: an explicit fragment first, then the in-memory dataSource when
      // input is neither a file nor a stream, and otherwise a streamed request whose length the
      // signer must know beforehand.
      if(data != null)
      {
        sendRequest(params, 5, data.getBytes(), data.getLength(), false);
      }
      else if(!isFileInput() && !isStreamInput())
      {
        sendRequest(params, 5, dataSource.getBytes(), dataSource.getLength(), false);
      }
      else
      {
        stringToSign.setContentLength(rangeStart);
        sendStreamRequest(params, 5, "");
      }
    }
    finally
    {
      // Runs even when sending throws, so upload state never carries into the next call.
      clearUploadState();
    }
  }


  @Override
  protected void uploadFragment(ByteStringBuilder b, long i)
  {
    uploadRange(sourceBuffer.getValue(),
      uploadOffset,
      b);
    uploadOffset += b.getLength();
  }

  /**
   * With skipExisting true, names already in super.queryParams are left alone; sendRequest passes
   * false, so every entry is added.
   */
  private void applyQueryParams(boolean skipExisting)
  {
    int i = 0;
    HttpNameValuePair v;

    while(i < queryParams.size())
    {
      v = (HttpNameValuePair)queryParams.get(i);
      if(!skipExisting || !containsName(super.queryParams, v.getName()))
      {
        addQueryParameter(v.getName(), v.getValue());
      }
      ++i;
    }
  }


  /**
   * Builds the final URL in target. Any query string already in p is split on '&': "a=1" adds a
   * with its URL-decoded value, "b" or "b=" adds b with an empty value, and "=x" is dropped. The
   * query string is then rebuilt from super.queryParams with encoded names and values, starting
   * with '?' and joining with '&'.
   */
  private void buildUrl(String p, TextBuffer target)
  {
    int i, e;
    TextBuffer vs;
    TextBuffer value;
    HttpNameValuePair h;
    StringList vl;

    target.setValue(p);
    target.setValue(StringUtil.normalize(target.getValue()));
    /*
      Apply query parameters.
    */

    i = 0;
    while(i < queryParams.size())
    {
      h = (HttpNameValuePair)queryParams.get(i);
      addQueryParameter(h.getName(), h.getValue());
      ++i;
    }


    i = target.indexOf('?');
    if(i > -1)
    {
      vl = new StringList();
      split(target.substringFrom(i + 1),
        "&",
        vl);
      target.keepRange(0, i);
      vs = new TextBuffer();
      value = new TextBuffer();
      i = 0;
      while(i < vl.size())
      {
        vs.setValue(vl.get(i));
        e = vs.indexOf('=');

        if((e < 0) || (e >= vs.length() - 1))
        {
          value.clear();
          if(e > 0)
          {
            vs.keepRange(0, e);
          }
        }
        else if(e > 0)
        {
          value.setValue(vs.substringFrom(e + 1));
          value.urlDecode();
          vs.keepRange(0, e);
        }
        else
        {
          //Unsupported.
          ++i;
          continue;
        }

        addQueryParameter(vs.getValue(), value.getValue());
        ++i;
      }
    }

    i = 0;
    while(i < super.queryParams.size())
    {
      h = (HttpNameValuePair)super.queryParams.get(i);
      target.append((i > 0) ? '&' : '?');
      target.appendEncoded(h.getName());
      target.append('=');
      target.appendEncoded(h.getValue());
      ++i;
    }

  }

  /**
   * Adds the version header first. Each non-blank CRLF line containing ':' becomes a header, split
   * at its first colon with the value trimmed. A line without a colon is appended with a space to
   * the previous header, so "A: 1" followed by "  2" gives A = "1 2". Colon-less lines before any
   * header are dropped.
   */
  private void parseHeaders()
  {
    TextBuffer item;
    DelimitedTokenizer st;
    DefaultNameValuePair nvp = null;
    int e;

    addHeader("x-ms-version", "2022-11-02");

    item = new TextBuffer();
    st = new DelimitedTokenizer();
    st.resetWith(headersText.getValue(), "\r\n");
    st.setSkipEmpty(true);
    while(st.hasMoreTokens())
    {
      //Misc message headers.
      item.setValue(st.nextToken());
      e = item.indexOf(':');
      if(e >= 0)
      {
        nvp = new DefaultNameValuePair();
        nvp.setName(item.getValue().substring(0, e));
        item.deleteBefore(e + 1);
        item.trim();
        nvp.setValue(item.getValue());
        requestHeaders.add(nvp);
      }
      else if(nvp != null)
      {
        //Multi-line header.
        item.trim();
        nvp.setValue(nvp.getValue() + " " + item.getValue());
      }
    }
  }

  /**
   * Chooses the Authorization value. An explicit value or a bearer token is used as is and adds
   * the backup intent header. Otherwise a shared-key signature is computed over the method, URL,
   * query parameters and request headers, so buildUrl and parseHeaders must have run first.
   */
  private void sendBody(int s, String uril)
  {
    PacketBuffer temp;
    PacketBuffer signature;

    if(requestBody.length() == 0)
    {
      /*
        If we have a token, this always takes precedence.
      */
      if(lengthOf(authHelper.getBearerToken()) > 0)
      {
        addHeader("x-ms-file-request-intent", "backup");
        super.setAuthorization(authHelper.getBearerToken());
      }
      else
      {
        temp = new PacketBuffer();
        signature = new PacketBuffer();
        getMethodName(s, temp);
        stringToSign.setCredentials(accountKey.getValue(),
          accountName.getValue());
        stringToSign.sign(
          temp.getValue(),
          uril,
          super.queryParams,
          requestHeaders,
          signature);
        super.setAuthorization(signature.getValue());
      }
    }
    else
    {
      addHeader("x-ms-file-request-intent", "backup");
      super.setAuthorization(requestBody.getValue());
    }
  }

  /**
   * Replaces, rather than appends to, the superclass's other headers, writing each header as a
   * "Name: value" line followed by CRLF.
   */
  private void writeHeaders()
  {
    int i;
    HttpNameValuePair nvp;
    TextBuffer b = new TextBuffer();

    nvp = null;
    i = 0;
    while(i < requestHeaders.size())
    {
      nvp = (HttpNameValuePair)requestHeaders.get(i);
      b.append(nvp.getName());
      b.append(": ");
      b.append(nvp.getValue());
      b.append("\r\n");
      ++i;
    }

    super.setOtherHeaders(b.getValue());

  }

  /**
   * Checks in precedence order: an explicit header, then a ready helper holding an access token,
   * then account name and key (both are required), then a shared access signature, and otherwise
   * defaults to OAuth.
   */
  private boolean useOAuth()
  {
    if(requestBody.length() > 0)
    {
      //Always use supplied authorization header.
      return true;
    }

    if(authHelper.isReady() &&
       authHelper.getOAuthSettings().getAccessToken().length() > 0)
    {
      return true;
    }

    //Account key credentials
    if(accountKey.length() > 0 &&
       accountName.length() > 0)
    {
      return false;
    }

    //Using sas
    if(sharedAccessSignature.length() > 0)
    {
      return false;
    }

    //Default
    return true;
  }


  @Override
  protected void sendRequest(String mask, int s, byte[] data, int size, boolean call)
  {
    TextBuffer uril;

    // A negative size means the whole array is sent.
    if(size < 0)
    {
      size = data.length;
    }

    // Refreshes the token only when no explicit header is set, OAuth is the chosen method and the
    // helper reports expiry.
    if( requestBody.length() == 0 &&
        useOAuth() &&
        authHelper.isExpired())
    {
      authHelper.authorize(false);
      super.setAuthorization(authHelper.getBearerToken());
    }
    try
    {
      uril = new TextBuffer();
      /*
        Prepare request with headers.
      */
      applyQueryParams(false);
      buildUrl(mask, uril);
      parseHeaders();

      /*
        Prepare signing, if not supplied from outside
        (Authorization header)
       */
      if(size > 0)
      {
        stringToSign.setContentLength(size);
      }
      sendBody(s, uril.getValue());
      writeHeaders();

      super.setUrl(uril.getValue());
      writeBody(data, 0, size);
      performRequest(s, call);
    }
    finally
    {
      // The finally block runs on success and on failure alike, so connection handling and request
      // cleanup always happen.
      if(!keepAlive)
      {
        closeConnection();
      }
      finishRequest();
      resetRequest();
    }
  }

  @Override
  protected void resetRequest()
  {
    super.resetRequest();
    super.setAuthorization("");
    super.setContentType("");
    super.setOtherHeaders("");
    super.setRange("");
  }

  @Override
  protected void checkErrorHeader()
  {
    TextBuffer b;
    String v;

    v = getResponseHeader("x-ms-error-code");
    if(lengthOf(v) <= 0)
    {
      return;
    }
    b = new TextBuffer();
    try
    {
      b.format("Server Error [%s]: ", new Object[]{v});
      b.append(textCodec.decode(getResponseData()));
    }
    catch (Exception ex)
    {
      //Report whatever was collected.
    }
    if(b.length() == 0)
    {
      return;
    }
    if(b.contains("AuthenticationFailed"))
    {
      throw new ProtocolException(603, b.getValue());
    }
    else
    {
      throw new ProtocolException(600, b.getValue());
    }
  }

  @Override
  protected void handleErrorResponse(TextBuffer b)
  {
    TextBuffer des = new TextBuffer();

    resetXmlParser();
    try
    {
      xmlReader.load(b.getValue());
      xmlReader.parse();

      selectPath("/Error/Code");
      des.format("Server Error [%s]",
        new Object[]{getNodeText()});
      if(tryPath("/Error/Message"))
      {
        des.append(": ");
        des.append(getNodeText());
      }
      if(tryPath("/Error/Reason"))
      {
        des.append(" (Reason: ");
        des.append(getNodeText());
        des.append(')');
      }
      if(tryPath("/Error/HeaderName"))
      {
        des.append(" (HeaderName: ");
        des.append(getNodeText());
        des.append(')');
      }
    }
    catch (Exception ex)
    {
      des.setValue("Unable to parse the response error from the received data.");
    }

    if(des.contains("AuthenticationFailed"))
    {
      throw new ProtocolException(603, des.getValue());
    }
    else
    {
      throw new ProtocolException(600, des.getValue());
    }
  }

  //callback from super
  @Override
  public void onFlags(int listenerId, int code, boolean[] dataMask)
  {
    // Events are dropped when the owner did not implement ShareFileClientListener.
    if(parentListener != null)
    {
      parentListener.onFlags(listenerId, code, dataMask);
    }
  }
}
