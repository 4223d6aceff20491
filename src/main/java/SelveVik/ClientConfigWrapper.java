package SelveVik;

import java.io.InputStream;
import java.io.OutputStream;

import javax.net.ssl.SSLSocket;

/**
 * Wrapper around a client component that forwards the component events to a listener.
 */
public class ClientConfigWrapper implements SqlEventListener
{
	/**
	 * Created in the constructor; every accessor below delegates to it.
	 */
	private ComponentBase component = null;

	/** The listener for events */
	private StatusListener6 listener = null;

	//-------------------------------Constructors----------------------------------

	/**
	 * Creates the instance of the wrapper
	 */
	public ClientConfigWrapper()
	{
		this(null);
	}

	/**
	 * Creates the instance of the wrapper and sets the listener for the events
	 *
	 * @param listener The listener for the events
	 */
	public ClientConfigWrapper(StatusListener6 listener)
	{
		this(listener, null);
	}

	/**
	 * Creates the instance of the wrapper and sets the listener for the events
	 *
	 * @param listener The listener for the events
	 * @param owner The owner of the object.
	 */
	public ClientConfigWrapper(StatusListener6 listener, Object owner)
	{
		super();
		this.listener = listener;

		try
		{
			// The wrapper is the event sink; when no owner is given the wrapper also acts as the
			// owner.
			component = new ComponentBase(this, owner == null ? this : owner);
			// Kept true while the defaults below are applied, and reset to false after the try
			// block.
			component.initializing = true;
			//set defaults
			component.onStatus(false);
			component.setAcceptHeader("");
			component.setAllowHTTPCompression(true);
			component.setAuthorizationValue("");
			component.setAuthScheme(0);
			component.setFollowRedirects(0);
			component.setAgent("");
			component.setPassword("");
			component.setRange("");
			component.setTimeout(0);
			// The index defaults to 60, unlike the other numeric defaults, which are 0.
			component.setIndex(60);
			component.setMaxBytes(0L);
			component.setUrl("");
			component.setUser("");
		}
		catch (ProtocolException ex)
		{
			/** do nothing */
		}

		// Runs outside the try, so it is reset even when setting a default failed.
		component.initializing = false;
	}

	/**
	 * Sets the listener for events
	 *
	 * @param listener The listener
	 */
	public void setListener(StatusListener6 listener)
	{
		this.listener = listener;
	}

	/**
	 * Sets hostName
	 *
	 * @param hostName The new value.
	 */
	public void setHostName(String hostName)
	{
		try
		{
			component.setAcceptHeader(hostName);
		}
		catch (ProtocolException ex)
		{
			// Every setter turns the checked ProtocolException into an unchecked
			// CryptoRuntimeException, so callers need no throws clause.
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Returns serviceName
	 *
	 * @return Returns serviceName
	 */
	public String getServiceName()
	{
		return component.getAuthorizationHeader();
	}

	/**
	 * Sets path
	 *
	 * @param path The new value.
	 */
	public void setPath(String path)
	{
		try
		{
			component.setAuthorizationValue(path);
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Gets connectionTimeout
	 *
	 * @return Returns connectionTimeout
	 */
	public int getConnectionTimeout()
	{
		return component.getAuthScheme();
	}

	/**
	 * Sets connectionTimeout
	 *
	 * @param connectionTimeout The new value.
	 */
	public void setRetryCount(int connectionTimeout)
	{
		try
		{
			component.setAuthScheme(connectionTimeout);
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Returns true if the component is connected
	 *
	 * @return true if the component is connected
	 */
	public boolean isEnabled()
	{
		return component.isConnected();
	}

	/**
	 * Returns domain
	 *
	 * @return Returns domain
	 */
	public String getDomain()
	{
		return component.getContentType();
	}

	/**
	 * Sets domain
	 *
	 * @param domain The new value.
	 */
	public void setPassword(String domain)
	{
		try
		{
			component.setContentType(domain);
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Clears the headers
	 */
	public void clearHeaders()
	{
		// Headers are stored in the component's cookie list, so clearing headers also clears
		// cookies.
		component.getCookies().clear();
	}

	/**
	 * Adds a header to the list
	 *
	 * @param name Name of the header
	 * @param value Value of the header
	 */
	public void addHeader(String name, String value)
	{
		component.getCookies().add(new Cookie(name, value));
	}

	/**
	 * Replaces the firewall settings with a new configuration
	 */
	public void reset()
	{
		try
		{
			// Replaces the whole firewall configuration with a new default object.
			component.setFirewall(new ProxyConfig());
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Sets keepAlive
	 *
	 * @param keepAlive The new value.
	 */
	public void setKeepAlive(boolean keepAlive)
	{
		try
		{
			// Changes the existing proxy configuration in place instead of replacing it.
			component.getFirewall().setAutoDetect(keepAlive);
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Sets maxConnections
	 *
	 * @param maxConnections The new value.
	 */
	public void setMaxConnections(int maxConnections)
	{
		try
		{
			component.getFirewall().setType(maxConnections);
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Sets the proxy host
	 *
	 * @param maxConnections The new value.
	 */
	public void setProxyHost(String maxConnections)
	{
		try
		{
			component.getFirewall().setHost(maxConnections);
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Sets proxyUser
	 *
	 * @param proxyUser The new value.
	 */
	public void setProxyUser(String proxyUser)
	{
		try
		{
			component.getFirewall().setUser(proxyUser);
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Sets proxyPort
	 *
	 * @param proxyPort The new value.
	 */
	public void setProxyPort(int proxyPort)
	{
		try
		{
			component.getFirewall().setPort(proxyPort);
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Sets proxyPassword
	 *
	 * @param proxyPassword The new value.
	 */
	public void setProxyPassword(String proxyPassword)
	{
		try
		{
			component.getFirewall().setPassword(proxyPassword);
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Returns priority
	 *
	 * @return Returns priority
	 */
	public int getPriority()
	{
		return component.getFollowRedirects();
	}

	/**
	 * Sets priority
	 *
	 * @param priority The new value.
	 */
	public void setLimit(int priority)
	{
		try
		{
			component.setFollowRedirects(priority);
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Returns realm
	 *
	 * @return Returns realm
	 */
	public String getRealm()
	{
		return component.getRedirectMethod();
	}

	/**
	 * Sets realm
	 *
	 * @param realm The new value.
	 */
	public void setAuthToken(String realm)
	{
		try
		{
			component.setRedirectMethod(realm);
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Sets signature
	 *
	 * @param signature The new value.
	 */
	public void setSignature(String signature)
	{
		try
		{
			component.setHttpVersion(signature);
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Returns whether the component is idle
	 *
	 * @return true if the component is idle
	 */
	public boolean isActive()
	{
		return component.isIdle();
	}

	/**
	 * Sets cookie
	 *
	 * @param cookie The new value of cookie .
	 */
	public void setCookie(String cookie)
	{
		try
		{
			component.setIfModifiedSince(cookie);
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Sets userAgent
	 *
	 * @param userAgent The new value.
	 */
	public void setAgent(String userAgent)
	{
		try
		{
			component.setAgent(userAgent);
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Sets multiValuedFields
	 *
	 * @param multiValuedFields The new value.
	 */
	public void setEncoding(String multiValuedFields)
	{
		try
		{
			component.setEncoding(multiValuedFields);
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Sets locale
	 *
	 * @param locale The new value.
	 */
	public void setLocale(String locale)
	{
		try
		{
			component.setOtherHeaders(locale);
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Returns headerCount
	 *
	 * @return headerCount
	 */
	public int getHeaderCount()
	{
		return component.getHeaders().size();
	}

	/**
	 * Returns headerName
	 *
	 * @return headerName
	 */
	public String getHeaderName(int index)
	{
		return ((SpacedText) component.getHeaders().get(index)).getLabel();
	}

	/**
	 * Returns headerValue
	 *
	 * @return headerValue
	 */
	public String getHeaderValue(int index)
	{
		return ((SpacedText) component.getHeaders().get(index)).getText();
	}

	/**
	 * Returns the accept value
	 *
	 * @return the accept value
	 */
	public String getAcceptValue()
	{
		return component.getAcceptHeader();
	}

	/**
	 * Sets contentType
	 *
	 * @param contentType The new value.
	 */
	public void setContentType(String contentType)
	{
		try
		{
			component.setPassword(contentType);
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Returns body
	 *
	 * @return body
	 */
	public byte[] getBody()
	{
		return component.getPostData();
	}

	/**
	 * Sets body
	 *
	 * @param body The new value.
	 */
	public void setBody(byte[] body)
	{
		try
		{
			// A copy of the array is stored, so later changes to the caller's array do not affect
			// the body; null is passed through.
			component.setPostData((body != null) ? body.clone() : null);
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Sets the proxy settings
	 *
	 * @param circuitId The first value of the settings.
	 * @param requestId The second value of the settings.
	 */
	public void setCredentials(String circuitId, int requestId)
	{
		try
		{
			// Replaces the whole proxy settings object; the setters below change fields of the
			// current one.
			component.setProxySettings(new ProxySettings(circuitId, requestId));
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Sets authType
	 *
	 * @param authType The new value.
	 */
	public void setLoginTimeout(int authType)
	{
		try
		{
			component.getProxySettings().setScheme(authType);
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Sets authTypeName
	 *
	 * @param authTypeName The new value of authTypeName.
	 */
	public void setAuthTypeName(String authTypeName)
	{
		try
		{
			// Matching ignores case; null or an unknown name throws CryptoRuntimeException, and
			// the setting is left unchanged.
			if (authTypeName == null)
			{
				throw new ProtocolException("The Enum string value can't be null.");
			}
			else if (authTypeName.equalsIgnoreCase("BASIC"))
			{
				// Names map to codes 0 to 5 in this order: BASIC, DIGEST, PROPRIETARY, NONE, NTLM,
				// NEGOTIATE.
				setLoginTimeout(0);
			}
			else if (authTypeName.equalsIgnoreCase("DIGEST"))
			{
				setLoginTimeout(1);
			}
			else if (authTypeName.equalsIgnoreCase("PROPRIETARY"))
			{
				setLoginTimeout(2);
			}
			else if (authTypeName.equalsIgnoreCase("NONE"))
			{
				setLoginTimeout(3);
			}
			else if (authTypeName.equalsIgnoreCase("NTLM"))
			{
				setLoginTimeout(4);
			}
			else if (authTypeName.equalsIgnoreCase("NEGOTIATE"))
			{
				setLoginTimeout(5);
			}
			else
			{
				throw new ProtocolException("The Enum string value '" + authTypeName
						+ "' is invalid.");
			}
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Sets autoDetect
	 *
	 * @param autoDetect The new value.
	 */
	public void setVerbose(boolean autoDetect)
	{
		try
		{
			component.getProxySettings().setAutoDetect(autoDetect);
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Sets delimiter
	 *
	 * @param delimiter The new value.
	 */
	public void setDelimiter(String delimiter)
	{
		try
		{
			component.getProxySettings().setPassword(delimiter);
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Sets port
	 *
	 * @param port The new value.
	 */
	public void setRequestLimit(int port)
	{
		try
		{
			component.getProxySettings().setPort(port);
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Sets host
	 *
	 * @param host The new value.
	 */
	public void setPrefix(String host)
	{
		try
		{
			component.getProxySettings().setHost(host);
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Sets authType
	 *
	 * @param authType The new value.
	 */
	public void setCount(int authType)
	{
		try
		{
			component.getProxySettings().setAuthType(authType);
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Sets username
	 *
	 * @param username The new value.
	 */
	public void setSuffix(String username)
	{
		try
		{
			component.getProxySettings().setUsername(username);
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Sets target
	 *
	 * @param target The new value.
	 */
	public void setTarget(String target)
	{
		try
		{
			component.setReferer(target);
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Sets the client certificate
	 *
	 * @param filter The certificate value.
	 */
	public void setFilter(String filter)
	{
		try
		{
			component.setClientCertificate(new CertStoreConfig(filter));
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Sets the client certificate
	 *
	 * @param index index to be used.
	 * @param filterType type of the certificate store.
	 * @param publicKey first certificate value.
	 * @param privateKey second certificate value.
	 */
	public void addRule(int index, String filterType, String publicKey, String privateKey)
	{
		try
		{
			// Each call replaces the client certificate with one built from these four values.
			component.setClientCertificate(new CertStoreConfig(index, filterType, publicKey,
					privateKey));
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Removes a certificate.
	 *
	 * @param index index to be used.
	 * @param filterType type of the certificate store.
	 * @param publicKey first certificate value.
	 * @param privateKey second certificate value.
	 */
	public void removeRule(int index, String filterType, String publicKey, String privateKey)
	{
		try
		{
			component.setSslAcceptServerCert(new CertStoreConfig(index, filterType, publicKey,
					privateKey));
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Sets timeout
	 *
	 * @param timeout The new value.
	 */
	public void setTimeout(int timeout)
	{
		try
		{
			component.setTimeout(timeout);
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Returns schema
	 *
	 * @return schema
	 */
	public String getSchema()
	{
		return component.getStatusLine();
	}

	/**
	 * Sets index
	 *
	 * @param index The new value.
	 */
	public void setIndex(int index)
	{
		try
		{
			component.setIndex(index);
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Gets stateCode
	 *
	 * @return stateCode
	 */
	public int getStateCode()
	{
		return component.getLastBytesRead();
	}

	/**
	 * Returns secret
	 *
	 * @return Returns secret
	 */
	public byte[] getSecret()
	{
		return component.getResponseBody();
	}

	/**
	 * Sets timestamp
	 *
	 * @param timestamp The new value.
	 */
	public void setTimestamp(long timestamp)
	{
		try
		{
			component.setMaxBytes(timestamp);
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Gets message
	 *
	 * @return message
	 */
	public String getMessage()
	{
		return component.getTransferredHeaders();
	}

	/**
	 * Returns source
	 *
	 * @return source
	 */
	public String getSource()
	{
		return component.getUrl();
	}

	/**
	 * Sets textDefinedDTD
	 *
	 * @param textDefinedDTD The new value.
	 */
	public void setUser(String textDefinedDTD)
	{
		try
		{
			component.setUrl(textDefinedDTD);
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Sets xmlVersion
	 *
	 * @param xmlVersion The new value.
	 */
	public void setNamespace(String xmlVersion)
	{
		try
		{
			component.setScheme(xmlVersion);
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Sets xmlEncoding
	 *
	 * @param xmlEncoding The new value of xmlEncoding.
	 */
	public void setContext(String xmlEncoding)
	{
		try
		{
			component.setHost(xmlEncoding);
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Returns xmlResult
	 *
	 * @return xmlResult
	 */
	public String getResult()
	{
		return component.getUser();
	}

	/**
	 * Sets xmlPath
	 *
	 * @param xmlPath The new value of xmlPath.
	 */
	public void setQuery(String xmlPath)
	{
		try
		{
			component.setUser(xmlPath);
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Returns the SSL socket
	 *
	 * @return the SSL socket
	 */
	public SSLSocket getSocket()
	{
		return component.getSslSocket();
	}

	/**
	 * Resolves the given value
	 *
	 * @return the resolved value
	 */
	public String resolve(String urlH)
	{
		try
		{
			return component.resolve(urlH);
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Sends a delete request
	 *
	 * @param data The target of the request.
	 */
	public void setFormat(String data)
	{
		// Despite the setter name, this sends a delete request for the given target.
		try
		{
			component.delete(data);
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Flushes the component
	 */
	public void flush()
	{
		try
		{
			component.flush();
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Sends a get request
	 *
	 * @param owner The target of the request.
	 */
	public void setOwner(String owner)
	{
		try
		{
			// Despite the setter name, this sends a get request for the given target.
			component.get(owner);
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Sends a head request
	 *
	 * @param group The target of the request.
	 */
	public void setGroup(String group)
	{
		try
		{
			component.head(group);
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Sends a post request
	 *
	 * @param scope The target of the request.
	 */
	public void setScope(String scope)
	{
		try
		{
			component.post(scope);
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Sends a put request
	 *
	 * @param principal The target of the request.
	 */
	public void setPrincipal(String principal)
	{
		try
		{
			component.put(principal);
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Interrupts the component
	 */
	public void close()
	{
		// Interrupts the component rather than disconnecting it; run disconnects.
		try
		{
			component.interrupt();
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Disconnects the component
	 */
	public void run()
	{
		try
		{
			component.disconnect();
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Sets the download stream
	 *
	 * @param sink The new stream.
	 */
	public void writeTo(OutputStream sink)
	{
		try
		{
			component.setDownloadStream(sink);
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Sets the upload stream
	 *
	 * @param sink The new stream.
	 */
	public void readFrom(InputStream sink)
	{
		try
		{
			component.setUploadStream(sink);
		}
		catch (ProtocolException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	/**
	 * Forwards the event to the listener
	 *
	 * @param severity message severity
	 * @param message The message text
	 */
	@Override
	public void onWarning(int severity, String message)
	{
		// Events are dropped when no listener is set; each handler checks before forwarding.
		if (listener != null)
		{
			listener.onMessage(severity, message);
		}
	}

	/**
	 * Forwards the event to the listener
	 */
	@Override
	public void onRelation(String level, int code, String description)
	{
		if (listener != null)
		{
			listener.onEvent(level, code, description);
		}
	}

	/**
	 * Forwards the event to the listener
	 */
	@Override
	public void onNotice(int acCode, String description)
	{
		if (listener != null)
		{
			// A notice is forwarded to the listener's onWarning method.
			listener.onWarning(acCode, description);
		}
	}

	/**
	 * Forwards the status to the listener
	 */
	@Override
	public void onCount(int message)
	{
		if (listener != null)
		{
			listener.onStatus(message);
		}
	}

	/**
	 * Forwards the event to the listener
	 */
	@Override
	public void onName(int workPhone, String dt)
	{
		if (listener != null)
		{
			listener.onDetail(workPhone, dt);
		}
	}

	/**
	 * Forwards the name and value to the listener
	 */
	@Override
	public void onPair(String a, String b)
	{
		if (listener != null)
		{
			listener.onPair(a, b);
		}
	}

	/**
	 * Forwards the event to the listener
	 */
	@Override
	public void onTriple(int a, String b, String c)
	{
		if (listener != null)
		{
			listener.onTriple(a, b, c);
		}
	}

	/**
	 * Forwards the event to the listener
	 */
	@Override
	public void onFlags(String a, boolean[] b)
	{
		if (listener != null)
		{
			listener.onFlags(a, b);
		}
	}

	/**
	 * Forwards the record to the listener
	 */
	@Override
	public void onColumn(String a, String b, String c, String d, String e, boolean f)
	{
		if (listener != null)
		{
			listener.onRecord(a, b, c, d, e, f);
		}
	}

	/**
	 * Forwards the data to the listener
	 */
	@Override
	public void onServerCertificate(byte [] a, String b, String c, String d, boolean [] e)
	{
		if (listener != null)
		{
			listener.onBlob(a, b, c, d, e);
		}
	}

	/**
	 * Forwards the text to the listener
	 *
	 * @param text text
	 */
	@Override
	public void onTlsStatus(String text)
	{
		if (listener != null)
		{
			listener.onText(text);
		}
	}

	/**
	 * Forwards the count to the listener
	 */
	@Override
	public void onLimit(int a)
	{
		if (listener != null)
		{
			listener.onCount(a);
		}
	}

	/**
	 * Forwards the event to the listener
	 */
	@Override
	public void onTable(String a, int b, String c)
	{
		if (listener != null)
		{
			listener.onNamed(a, b, c);
		}
	}

	/**
	 * Forwards the data block to the listener
	 */
	@Override
	public void onBlock(int offset, long size, int remaining, byte[] data)
	{
		if (listener != null)
		{
			// The block is forwarded unchanged; nothing here copies the data array.
			listener.onPacket(offset, size, remaining, data);
		}
	}

	// The names SslConfigHelper calls.
	public String config(String setting) { return component.getConfigValueByName(setting); }
	public void loadServerCertFile(String path) { setFilter(path); }
	public void setServerCert(int storeType, String store, String password, String subject) { addRule(storeType, store, password, subject); }
}
