/*
 * Builds a SOAP 1.1 or 1.2 request envelope from the method name, the URI, the namespaces and the
 * parameter list. It posts the envelope through the inherited HTTP machinery and parses the reply
 * into an XmlDocument, refilling the parameter list from the children of the first Body element.
 * runAction funnels each request through performAction, which lets one action run at a time
 * through the state field and syncObject and records failures with setException. The XmlDocument
 * is shared: its namespaces feed outgoing envelopes and its parsed tree feeds the results. Events
 * go to the owner when it is a DiEventListener.
 */
package SelveVik;

import java.util.Vector;

/**
 * Wraps the HTTP component to build SOAP envelopes, post them and parse the reply. If the owner is
 * a DiEventListener, events are forwarded to it.
 */
public class SoapCall extends ComponentBase
{
  /**
   * 0 means idle; otherwise it holds the code of the running action, and performAction's finally
   * block sets it back to 0.
   */
  private int state = 0;

  // 1: attribute text is escaped and parameter values are written in raw chunks, 0: parameter text is escaped
  private int encodeMode = 1;

  /**
   * Written as the Envelope's encodingStyle attribute unless prepareRequest sets it empty.
   */
  private String encodingNamespace = "http://schemas.xmlsoap.org/soap/encoding/";

  /**
   * Inserted unescaped into a Header element; when it is empty, no Header is written.
   */
  private String header = "";

  private String methodName = "";

  private String methodUri = "";

  private String soapAction = "";

  /**
   * Read through requiresBody: 1 selects the SOAP 1.2 namespace and a content type that carries
   * the action, while any other value selects SOAP 1.1 with a SOAPAction header.
   */
  private int version = 0;

  /**
   * Holds EncodedText entries; null slots are skipped when the request is built, and
   * handleRedirect sets the size.
   */
  private Vector params = new Vector();

  /**
   * With an empty prefix, the method element gets a default xmlns declaration instead of a
   * prefixed one.
   */
  private String methodPrefix = "m";

  private String encodingStylePrefix = "encodingStyle";

  private String methodAttributes = "";

  private XmlDocument xml = null;

  private DiEventListener listener = null;

  protected boolean parseResponse = true;

  public SoapCall(Object owner, Object context)
  {
    super(owner, context);
    if (owner instanceof DiEventListener)
      listener = (DiEventListener) owner;
    setMaxBytes(0L);
    xml = new XmlDocument(null, context);
    // Exceptions from the parser setup are swallowed; handleRedirect(0) itself cannot throw,
    // because it rejects only negative counts.
    try
    {
      xml.setCheckNesting(true);
      xml.setBuildDom(true);
      handleRedirect(0);
    }
    catch (ProtocolException ignored)
    {}
    // Pre-authentication needs no setting: ComponentBase sends the credentials with the first
    // request.
  }

  @Override
  public void onCloseChanged(boolean closing) {
    if (xml != null)
      xml.toggleClosed();
    super.onCloseChanged(closing);
  }

  public String isMethodOverride() {
    return StringUtil2.fromBytes(getPostData());
  }

  @Override
  protected String getConfigValue(PropertyAccessor property) throws ProtocolException
  {
    // A bare property is a read and returns the current value; otherwise the value is stored and
    // an empty string is returned. Names not listed go to the base class, and so do XSubTree and
    // RequestPacket when they are given a value.
    if (property.matchesName("IgnoreBadAttributePrefixes")
        || property.matchesName("IgnoreBadElementPrefixes")
        || property.matchesName("CacheContent")
        || property.matchesName("PreserveWhitespace"))
      return xml.getConfigValue(property);
    else if (property.matchesName("MethodNamespacePrefix"))
    {
      if (property.isBare())
        return methodPrefix;
      methodPrefix = property.getValueString();
    }
    else if (property.matchesName("EncodingStyleNamespacePrefix"))
    {
      if (property.isBare())
        return encodingStylePrefix;
      encodingStylePrefix = property.getValueString();
    }
    else if (property.matchesName("XSubTree") && property.isBare())
      return getDefaultTrustManager();
    else if (property.matchesName("RequestPacket")
             && property.isBare())
      return isMethodOverride();
    else if (property.matchesName("MethodAttributes"))
    {
      if (property.isBare())
        return methodAttributes;
      methodAttributes = property.getValueString();
    }
    else if (property.matchesName("ParseResponse"))
    {
      if (property.isBare())
        return parseResponse + "";
      parseResponse = property.getBoolean();
    }
    else
      return super.getConfigValue(property);
    return "";
  }

  @Override
  public void interrupt() throws ProtocolException {
    // Action 0 skips the busy check, so it can interrupt an action in progress.
    runAction(0);
  }

  @Override
  public void reset() throws ProtocolException {
    runAction(2);
  }

  public void onCancel(String value)
      throws ProtocolException
  {
    // A later change to the method name or URI overwrites this value, so set the action after
    // them.
    soapAction = value == null ? "" : value;
  }

  public void findProxyHost(String value)
      throws ProtocolException
  {
    methodName = value == null ? "" : value;
    // Example: URI "urn:calc" and name "Add" give the action "urn:calc#Add".
    if ((methodUri.length() > 0) || (methodName.length() > 0))
      soapAction = methodUri + "#" + methodName;
  }

  public void onWarning(String value)
      throws ProtocolException
  {
    methodUri = value == null ? "" : value;
    if ((methodUri.length() > 0) || (methodName.length() > 0))
      soapAction = methodUri + "#" + methodName;
  }

  public int requiresBody() {
    return version;
  }

  public String getDefaultTrustManager() {
    return xml.getNodeValueText();
  }

  public Vector getProxy() {
    return xml.getNamespaces();
  }

  private void handleRedirect(int count) throws ProtocolException
  {
    if (count < 0)
      throw new ProtocolException(202, "SOAPParamCount must be greater than or equal to 0.");
    // Vector.setSize drops the entries past count or pads with nulls, so 0 empties the list.
    params.setSize(count);
  }

  public void prepareRequest(String value)
      throws ProtocolException
  {
    encodingNamespace = value == null ? "" : value;
  }

  public String sendNtlmConnect() {
    byte[] responseBody = getResponseBody();

    // Falls back to the post data when there is no response body, which lets action 5 parse text
    // placed there and lets the error path parse a copied body.
    return StringUtil2.fromBytes((responseBody.length != 0) ? responseBody : getPostData());
  }

  public void buildHttp2Headers(String xPathExpression) throws ProtocolException
  {
    xml.requireNode(xPathExpression);
  }

  public String sendNegotiateConnect() {
    switch (requiresBody()) {
    case 1:
      return "http://www.w3.org/2003/05/soap-envelope";
    case 0:
    default:
      return "http://schemas.xmlsoap.org/soap/envelope/";
    }
  }

  public String sendPlainConnect()
  {
    switch (requiresBody()) {
    case 1:
      return "application/soap+xml; action=\"" + soapAction + "\";" + "charset=" + "UTF-8";
    case 0:
    default:
      return "text/xml;" + "charset=" + "UTF-8";
    }
  }

  public void runAction(int action) throws ProtocolException
  {
    performAction(action);
  }

  private static String escapeXml(String text, boolean escapeQuotes)
  {
    // Escapes &, < and > always and double quotes only when escapeQuotes is set; everything else,
    // whitespace included, is kept. Example: a<"b" with quotes gives a&lt;&quot;b&quot;.
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      switch (c)
      {
        case '&':
          buf.append("&amp;");
          break;

        case '<':
          buf.append("&lt;");
          break;

        case '>':
          buf.append("&gt;");
          break;

        case '"':
          if (escapeQuotes)
          {
            buf.append("&quot;");
            break;
          }
          buf.append(c);
          break;

        case ' ':
        case '\t':
        case '\n':
        case '\r':
        default:
          buf.append(c);
      }
    }
    return buf.toString();
  }

  // 0: close, 1: build, send and parse, 2: reset, 3: build request, 4: send, 5: parse response
  private void performAction(int action) throws ProtocolException
  {
    // Closing runs outside the lock, so it works while another action is busy.
    if (action == 0)
    {
      super.interrupt();
      return;
    }
    synchronized (syncObject)
    {
      // Only one action runs at a time; a second call fails with 168 rather than waiting.
      if (state != 0)
        throw new ProtocolException(168, "Busy performing current operation.");
      resetMasterThread();
      state = action;
    }
    try
    {
      switch (action)
      {
        case 2:
          // Reset clears the request packet, the parser state and the parameters, then restores a
          // 60 second timeout.
          setPostData(EMPTY_BYTES);
          xml.resetParser();
          handleRedirect(0);
          reinitialize();
          super.setTimeout(60);
          break;
        case 3:
          sendSocksV4Connect();
          break;
        case 4:
          try
          {
            executeRequest(2, true);
          }
          catch (ProtocolException e)
          {
            // On an HTTP error status (ComponentBase throws the status code) with an XML reply, the
            // body is parsed first so that a SOAP Fault raises error 173 with its details.
            // Otherwise, or with no fault, the original error is rethrown.
            if (e.getErrorCode() == getStatusCode())
              if (getReturnedContentType().indexOf("xml") >= 0)
              {
                setPostData(this.getResponseBody());
                sendSocksConnectStart();
              }
            throw e;
          }
          // Clearing the post data makes a later parse read the response body.
          setPostData(EMPTY_BYTES);
          break;
        case 5:
          sendSocksConnectStart();
          break;
        case 1:
          sendSocksV4Connect();
          try
          {
            executeRequest(2, true);
          }
          catch (ProtocolException e)
          {
            if (e.getErrorCode() == getStatusCode())
              if (getReturnedContentType().indexOf("xml") >= 0)
              {
                setPostData(getResponseBody());
                sendSocksConnectStart();
              }
            throw e;
          }
          // With ParseResponse false, the reply is left unparsed and params keep the values of the
          // request.
          if(parseResponse)
            sendSocksConnectStart();
      }
    }
    catch (ProtocolException e)
    {
      // The error is stored rather than thrown here; the finally block hands it to checkException
      // only after state is back to 0, so the component is not left busy.
      setPostData(EMPTY_BYTES);
      setException(e);
    }
    finally {
      synchronized (syncObject)
      {
        state = 0;

        if (exception != null)
        {
          // Error 201 also drops the connection before the stored error is checked.
          if (exception.getErrorCode() == 201)
          {
            disconnectQuietly();
          }
          checkException();
        }
      }
    }
  }

  @Override
  protected void appendHeaders(StringBuffer buf)
  {
    // SOAP 1.2 carries the action in the content type instead; see sendPlainConnect.
    if (requiresBody() == 0) {
      buf.append("SOAPAction: " + soapAction + "\r\n");
    }
  }

  private String sendSocksConnectDomain()
  {
    // Uses the prefix that the document declares for the envelope namespace, compared
    // case-insensitively, and otherwise SOAP-ENV.
    String soapNs = sendNegotiateConnect();
    for (int i = 0; i < getProxy().size(); i++)
    {
      NamespaceDeclaration ns = (NamespaceDeclaration) getProxy().get(i);
      if (soapNs.equalsIgnoreCase(ns.getUri()))
        return ns.getPrefix();
    }
    return "SOAP-ENV";
  }

  protected void sendSocksV4Connect() throws ProtocolException
  {
    // Both the method name and the URI are required; a content type is derived only when none is
    // set.
    if (methodName.length() == 0)
      throw new ProtocolException(171, "No method name. Please specify a valid MethodName.");
    if (methodUri.length() == 0)
      throw new ProtocolException(172, "No method URI. Please specify a valid MethodURI.");
    if (StringUtil2.isEmpty(getContentType())) {
      setContentType(sendPlainConnect());
    }

    String soapPrefix = sendSocksConnectDomain();
    String soapNs = sendNegotiateConnect();
    ByteBuilder str = new ByteBuilder();
    str.setEncoding("UTF8");

    str.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");

    str.append("<" + soapPrefix + ":Envelope xmlns:" + soapPrefix + "=" + "\"" + soapNs + "\"");

    if (this.encodingNamespace.length() > 0) {
      str.append(" " + soapPrefix + ":" + encodingStylePrefix + "=" + "\"" + encodingNamespace + "\"");
    }

    // Each document namespace except the envelope one is declared on the Envelope as an
    // xmlns:prefix attribute.
    for (int i = 0; i < xml.getNamespaceCount(); i++)
    {
      NamespaceDeclaration ns = xml.getNamespace(i);
      if (!ns.matchesUri(soapNs)) {
        String nsDecl = " xmlns:" + ns.getPrefix() + "=" + "\"" + ns.getUri() + "\"";
        str.append(nsDecl);
      }
    }

    str.append(">");

    if (header.length() > 0) {
      str.append("<" + soapPrefix + ":Header>" + header + "</" + soapPrefix + ":Header>");
    }

    // Example with the defaults: <SOAP-ENV:Body><m:Add xmlns:m="urn:calc"> for name Add and URI
    // urn:calc.
    str.append("<" + soapPrefix + ":Body>" + "<");
    if (methodPrefix.length() > 0) {
      str.append(methodPrefix + ":");
    }
    str.append(methodName);
    if (methodUri.length() > 0)
    {
      str.append(" xmlns");
      if (methodPrefix.length() > 0) {
        str.append(":" + methodPrefix);
      }
      str.append("=" + "\"" + methodUri + "\"");
    }
    if ((methodAttributes != null) && (methodAttributes.length() > 0))
    {
      // A leading space is added only when the attribute text lacks one.
      if (!methodAttributes.startsWith(" ")) {
        str.append(" ");
      }
      str.append(methodAttributes);
    }
    str.append(">");

    for (int i = 0; i < params.size(); i++)
    {
      EncodedText param = (EncodedText) params.elementAt(i);
      if (param == null)
        continue;
      String name = param.getLabel();
      if (name == null)
        name = "";
      // The suffix is attribute text; in mode 1 it is escaped with quotes and given a leading
      // space.
      String attrCopy = param.getSuffix();
      if (attrCopy == null) {
        attrCopy = "";
      }
      else if (attrCopy.length() > 0) {
        if (encodeMode == 1) {
          attrCopy = escapeXml(attrCopy, true);
        }
        attrCopy = " " + attrCopy;
      }

      str.append("<" + name + attrCopy + ">");
      int len = param.getLength();
      if (len == 0) {
        str.append("");
      }
      else if (encodeMode == 0) {
        str.append(escapeXml(param.getText(), false));
      }
      else {
        // write the value in chunks of at most 64 KB
        int offset = 0;
        int remaining = len;
        while (remaining > 0)
        {
          // Example: 150000 bytes go out as 65536, 65536 and 18928.
          int chunk = remaining > 65536 ? 65536 : remaining;
          str.append(param.getBytes(offset, chunk));
          remaining -= chunk;
          offset += chunk;
        }

      }

      str.append("</" + name + ">");
    }

    if (methodPrefix.length() > 0) {
      str.append("</" + methodPrefix + ":");
    } else {
      str.append("</");
    }
    str.append(methodName + ">" + "</" + soapPrefix + ":Body>");
    str.append("</" + soapPrefix + ":Envelope>");
    setPostData(str.toBytes());
  }

  protected void sendSocksAuthMethods() throws ProtocolException
  {
    xml.parseFragment(sendNtlmConnect(), false);
  }

  protected void sendSocksConnectStart() throws ProtocolException
  {
    sendSocksAuthMethods();
    if (xml.hasNode("/Envelope/Body/Fault"))
    {
      // requireNode leaves the document on the Fault node before error 173 is raised.
      xml.requireNode("/Envelope/Body/Fault");
      throw new ProtocolException(173, "SOAP Fault. See the FaultCode or FaultString property for details.");
    }

    // params is emptied only after a reply without a fault; a reply with an empty Body leaves it
    // empty.
    handleRedirect(0);
    if (!xml.evaluatePath("/Envelope/Body/[1]"))
      return;
    // After the path step the document sits on the method element, so nodes counts its children,
    // and each child becomes one parameter.
    int nodes = xml.getChildren().size();
    for (int j = 1; j <= nodes; j++)
    {
      if (!xml.evaluatePath("/Envelope/Body/[1]/[" + j + "]"))
        break;
      StringBuffer attrs = new StringBuffer();
      boolean first = true;
      // Attributes are rebuilt as name="value" pairs joined by single spaces, with the values
      // written as getValue returns them.
      for (int i = 0; i < xml.attributes.size(); i++)
      {
        XmlAttribute currentAttr = (XmlAttribute) xml.attributes.elementAt(i);
        if (!first)
          attrs.append(' ');
        attrs.append(currentAttr.getName()).append("=\"").append(currentAttr.getValue()).append("\"");
        first = false;
      }
      // EncodedText is built from getNodeStartText, getNodeString and the rebuilt attribute text.
      params.add(new EncodedText(xml.getNodeStartText(), xml.getNodeString(), attrs.toString()));
    }
  }

  @Override
  public void fireConnectionEvent(int st, String sm) {
    // Events reach the listener only when the owner was a DiEventListener; without one they are
    // ignored here.
    if (listener != null)
      listener.logMessage(st, sm);
  }

  @Override
  public void fireStatusEvent(String header, int statusc, String statusm, String statusURI) {
    if (listener != null)
      listener.onEvent(header, statusc, statusm);
  }

  @Override
  public void fireAuthPrompt(String prompt, boolean[] abort) {
    if (listener != null)
      listener.onFlags(prompt, abort);
  }

  @Override
  public void fireProtocolEvent(int eventType, String eventMessage) {
    // The base class handles the event before it is forwarded.
    super.fireProtocolEvent(eventType, eventMessage);
    if (listener != null)
      listener.onConnect(eventType, eventMessage);
  }

  @Override
  public void fireHeaderPair(String field, String encodedName) {
    if (listener != null)
      listener.onValue(field, encodedName);
  }

  @Override
  public void fireCookie(String name, String encodedName, String output, String domain, String opaque, boolean secure) {
    if (listener != null)
      listener.onAttach(name, encodedName, output, domain, opaque, secure);
  }

  @Override
  public void onTransferStart(int encodingFlags) {
    // Only a value of 1 is forwarded, like the direction test in fireProgress and onTransferEnd.
    if ((encodingFlags == 1) && (listener != null))
      listener.onCount(encodingFlags);
  }

  @Override
  public void fireProgress(int total, long position, byte[] data) {
    // Only direction 1 (the response) is forwarded, with the percent done from its transfer
    // counter.
    if ((total == 1) && (listener != null))
      listener.onDataBlock(total, position, transferCounters[total].computePercent(position), data);
  }

  @Override
  public void onTransferEnd(int i) {
    if ((i == 1) && (listener != null))
      listener.reportProgress(i);
  }

  @Override
  public void logMessage(int i, String j) {
    if (listener != null)
      listener.onClosed(i, j);
  }

  @Override
  public void fireTraceEvent(int threadId, String command, String encodedCommandParams) {
    if (listener != null)
      listener.onStatusDetail(threadId, command, encodedCommandParams);
  }
}
