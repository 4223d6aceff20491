/*
 * Talks to a WebHDFS REST endpoint on top of the inherited JSON-over-HTTP connection. Its setters
 * hold the user, password, token and mechanism, and each change is pushed down to the base
 * connection through applyAuthMechanism. A request URL is built from the base path, the encoded
 * file path and an op query parameter. buildUrl then folds user, extra and inline query parameters
 * into one query string, and sendRequest hands that full URL to the base, transmits, and tears the
 * request state down even when the send fails. Error bodies are read as RemoteException JSON, and
 * transfer events are passed on to the listener given at construction.
 */
package SelveVik;

import java.util.Vector;

public class HdfsWebConnection extends JsonPathNode implements TransferListener
{	
    /**
     * Set only when the first constructor argument is a TransferListener; otherwise it stays null
     * and onTransferEvent drops every event.
     */
    private TransferListener delegate;
    
    private CounterSet credentials;      
    private Vector extraParams;
    private Vector extraHeaders;
    /**
     * Holds the CreatePermission setting, which getProperty both stores and reads back.
     */
    private PacketBuffer permissionValue;
    
	private PacketBuffer token;
	/**
	 * Kept in the range 0 to 5 by setAuthMechanism; resetState puts it back to 0.
	 */
	private int mechanism;
	private PacketBuffer password;
	private PacketBuffer basePath;
	private PacketBuffer userName;
	
	private long expiration;
	private boolean recursiveDelete;	

	private ByteStringBuilder sessionCache;

	/**
	 * While true, buildUrl returns the trimmed URL without adding any query parameters;
	 * clearRequestState and resetState set it back to false.
	 */
	private boolean requestActive;	
	
	public HdfsWebConnection(Object arg1,Object arg2)
	{
		super(arg1,arg2);
	
		// Every buffer and list must exist before resetState runs, because resetState calls clear
		// or reset on each of them.
		this.sessionCache = new ByteStringBuilder();
		this.extraParams = new Vector();
		this.extraHeaders = new Vector();
		this.credentials = new CounterSet();
		this.permissionValue = new PacketBuffer();
		this.token = new PacketBuffer();
		this.password = new PacketBuffer();
		this.basePath = new PacketBuffer();
		this.userName = new PacketBuffer();
		
		this.delegate = null;
		if (arg1 instanceof TransferListener)
		{
			this.delegate = (TransferListener)arg1; 
		}
		
		resetState();		
		
		return;
	}
	
	private void resetState()
	{
		this.requestActive = false;
		this.mechanism = 0;
		
		this.expiration = -1;
		this.recursiveDelete = true;
		
		// Scheme 3 is what applyAuthMechanism picks for mechanism 0, so the reset mechanism and
		// the base scheme agree.
		super.setAuthScheme(3);
		
		this.permissionValue.clear();
		this.credentials.reset();
		this.token.clear();
		this.password.clear();
		this.basePath.clear();
		this.userName.clear();
		this.sessionCache.clear();
		
		this.extraParams.clear();
		this.extraHeaders.clear();
	}
	
	@Override
	public String getToken()
	{
		return this.token.text();
	}
	
	@Override
	public void setToken(String value)
	{
		// The auth settings are reapplied only when the text changes. The token reaches the base
		// connection only under mechanism 5.
		if (this.token.equalsText(value) == false)
		{
			this.token.set(value);
            applyAuthMechanism();
		}
	}
	
	@Override
	public int getAuthMechanism()
	{
		return this.mechanism;	
	}
	
	@Override
	public void setAuthMechanism(int value)
	{
		// The range is checked before anything is stored, so an out-of-range value leaves the
		// current mechanism in place and fails with code 202.
		if (value < 0 || value > 5)
		{
			throw new ProviderException(202, "AuthMechanism must be set to 0, 1, 2, 3, 4, or 5.");
		}

   		if (this.mechanism != value)
		{
			this.mechanism = value;
            applyAuthMechanism();
		}
	}

    @Override
    public String getPassword()
    {
    	return this.password.text();
    }
    
    @Override
    public void setPassword(String value)
    {
    	if (this.password.equalsText(value) == false)
		{
			this.password.set(value);
            applyAuthMechanism();
		}
    }

    @Override
    public String getBasePath() 
    {
    	return this.basePath.text();
    }
    
    @Override
    public void setBasePath(String value) 
    {
		this.basePath.set(value);
		if (this.basePath.length() > 0)
		{
			if (this.basePath.endsWith("/"))
			{
				this.basePath.retain(0, this.basePath.length() - 1);
			}
			if (this.basePath.contains("/webhdfs/v1") == false)
			{
				this.basePath.append("/webhdfs/v1");
			}
		}
    } 
    
	@Override
	public String getUserName()
	{
		return this.userName.text();
	}
	
	@Override
	public void setUserName(String value)
	{
    	if (this.userName.equalsText(value) == false)
		{
			this.userName.set(value);
            applyAuthMechanism();
		}
	}

	@Override
	public void close()
	{
		super.close();
		// The base connection is closed first, then every local setting, including the password
		// and token, is cleared.
		resetState();		
		return;
	}

	@Override
	protected String getProperty(ConfigSetting attr) throws ProviderException
	{
		// Serves as both getter and setter. A bare attribute reads the value, and one that carries
		// a value stores it and returns an empty string.
		if (attr.matchesName("CreatePermission"))
		{
			if (attr.isBare())
			{
				return this.permissionValue.text();
			}
			else
			{
				this.permissionValue.set(attr.getValue());
			}
		}
		else if (attr.matchesName("HomeDir") && attr.isBare())
		{
			// Reading HomeDir sends a live GETHOMEDIRECTORY request each time.
			fetchHomeDirectory(this.valueBuffer);
			return this.valueBuffer.text();
		}
		else if (attr.matchesName("RecursiveDelete"))
		{
			if (attr.isBare())
			{
				return this.recursiveDelete ? "True" : "False";
			}
			else
			{
				this.recursiveDelete = attr.getBoolean();
			}
		}		
		else
		{ 
			return super.getProperty(attr);
		}
		
		return "";
	}
	
	/**
	 * Joins the base path and the argument, adding a slash only when the argument does not start
	 * with one. An empty argument gives the base path plus "/". Any "%2F" the encoding produced is
	 * turned back into "/" so path separators stay literal, so "tmp/x" stays "tmp/x" after the
	 * base path.
	 */
	private void buildOperationUrl(String operation, String operationArgument, PacketBuffer url)
	{
		PacketBuffer encodedArgument = new PacketBuffer();
				
		encodedArgument.set(operationArgument);
		
		url.set(this.basePath.text());
		if (comparePrefix("/", operationArgument, 1) != 0)
		{
			url.append('/');
		}
		url.appendEncoded(encodedArgument.text());
		url.replace("%2F", "/");
		
		// The op goes into the shared query parameter list rather than into url; buildUrl appends
		// it when the request is sent.
		addQueryParam("op", operation);
	}
	
	private void fetchHomeDirectory(PacketBuffer directory)
	{
		PacketBuffer result = new PacketBuffer();
		buildOperationUrl("GETHOMEDIRECTORY", "", result);
		request(result.text(), 1, "");
		// The GETHOMEDIRECTORY reply is JSON whose Path field holds the directory.
		setPathSuffix("/json/Path");
		directory.set(getText());
	}
	
    // Maps the WebHDFS auth mechanism (0-5) onto the scheme used by the base connection.
    private void applyAuthMechanism()
    {
        // Mechanism mapping to the base scheme: 0 and 1 map to 3, 2 to 0, 3 to 4, 4 to 5, and 5 to
        // 6 with the token. Mechanisms 2 to 4 also copy the user name and password to the base
        // connection. Mechanism 1 sends the user as a user.name query parameter in buildUrl
        // instead.
        if ((this.mechanism == 0) || (this.mechanism == 1))
        {
        	super.setAuthScheme(3);
        }
        else if (this.mechanism == 5)
        {
        	super.setAuthScheme(6);
        	super.setToken(this.token.text());
        }
        else
        {
    		if (this.mechanism == 2)
    		{
    			super.setAuthScheme(0);
    		}
    		else if (this.mechanism == 3)
    		{
    			super.setAuthScheme(4);
    		}
    		else if (this.mechanism == 4)
    		{
    			super.setAuthScheme(5);
    		}
    		else
    		{
    			throw new ProviderException(202, "Unknown AuthMechanism.");
    		}

        	super.setUserName(this.userName.text());
        	super.setPassword(this.password.text());
        }
    }

    private void applyExtraParams(boolean restrictToExtraParams)
    {
		int index = 0;
		HttpNameValuePair param;
		
		for (index = 0; index < this.extraParams.size(); index++)
		{
			param = (HttpNameValuePair)this.extraParams.get(index);
			// With restrictToExtraParams set, an extra parameter whose name is already in
			// queryParams is skipped; without it, every extra parameter is added.
			if (restrictToExtraParams == false || hasParam(this.queryParams, param.getName()) == false)
			{
				addQueryParam(param.getName(), param.getValue());
			}
		}
    }
    
	private void buildUrl(String operation, PacketBuffer url)
	{		
		url.set(operation);
		url.trim();

		if (this.requestActive)
			return;
		
		// Mechanism 1 sends the user name only when one is set.
		if (this.mechanism == 1 && this.userName.length() > 0)
		{
			addQueryParam("user.name", this.userName.text());
		}
		
		applyExtraParams(false);
		
		// move any query string of the given url into the query parameters
		int index = url.indexOf('?');
		if (index > -1)
		{
			StringList queryPairs = new StringList();
			
			// Example: "…/a?op=OPEN&length=10" leaves "…/a" in url and adds op=OPEN and length=10
			// after any parameters already queued. A pair "flag" or "flag=" is added as flag with
			// an empty value.
			split(url.substring(index + 1), "&", queryPairs);
			url.retain(0, index);
			
			PacketBuffer extractedName = new PacketBuffer();
			PacketBuffer extractedValue = new PacketBuffer();
				
			for (int jj = 0; jj < queryPairs.size(); jj++)
			{
				extractedName.set(queryPairs.get(jj));
				int equalIndex = extractedName.indexOf('=');
				// A pair with no '=' keeps the whole text as the name, one with '=' as its last
				// character keeps the text before it; both get an empty value. A pair that starts
				// with '=' has no name and is skipped.
				if (equalIndex < 0 || equalIndex >= extractedName.length() - 1)
				{
					extractedValue.clear();
					if (equalIndex > 0) extractedName.retain(0, equalIndex);
				}
				else if (equalIndex > 0)
				{
					extractedValue.set(extractedName.substring(equalIndex + 1));
					extractedName.retain(0, equalIndex);
				}
				else
				{
					continue;
				}
				
				addQueryParam(extractedName.text(), extractedValue.text());
			}
		}

		// The inline query was moved into queryParams above, so the rebuilt URL has exactly one
		// "?" and lists every parameter in insertion order with name and value encoded.
		for (int each = 0; each  < this.queryParams.size(); each++)
		{
			HttpNameValuePair pair = (HttpNameValuePair)this.queryParams.get(each);
			
			url.append(each > 0 ? '&' : '?');
			url.appendEncoded(pair.getName());
			url.append('=');
			url.appendEncoded(pair.getValue());
		}
		
		return;
	}

	@Override
	protected void sendRequest(String policy, int operation, byte[] buffer, int length, boolean readResponse)
	{
		if (0 > length)
		{
			// A negative length means the whole buffer is sent.
			length = buffer.length;
		}

		PacketBuffer naturalUrl = new PacketBuffer();
		
		try
		{
			buildUrl(policy, naturalUrl);
			
			// A URL that already carries escapes is sent with URL encoding turned off, so its
			// escapes are not encoded a second time.
			this.applyConfig(StringUtil.isEncoded(naturalUrl.text()) ? "EncodeURL=FALSE" : "EncodeURL=TRUE");
		
			// The base setter is called directly. The local setBasePath would append "/webhdfs/v1"
			// to the already complete URL.
			super.setBasePath(naturalUrl.text());
			this.setRequestBody(buffer, 0, length);
			transmit(operation, readResponse);
		}
		finally
		{
			// The connection is closed unless it is already closed, and the request state is
			// cleared whether transmit succeeded or threw.
			if (this.closed == false)
			{
				closeConnection();
			}

			releaseRequest();
			clearRequestState();
		}
	}

	@Override
	protected void clearRequestState()
	{
		// Clearing the flag lets the next buildUrl add query parameters again.
		this.requestActive = false;
	
		super.setRequestState(0);
		super.clearRequestState();
		
		return;
	}
	
	@Override
	protected void throwRemoteException(PacketBuffer response)
	{
		// Always throws. For example, an exception "AccessControlException" with message
		// "Permission denied" gives "Server Error [AccessControlException]: Permission denied" and
		// code 603. Any other exception name gives 600, and so does a body that cannot be parsed,
		// which gets a fixed message.
		PacketBuffer error = new PacketBuffer();
		
		// The previous response is reset before the error body is loaded into secondaryState.
		resetResponse();
	
		try
		{
			this.secondaryState.load(response.text());
			
			this.secondaryState.parse();
			this.secondaryState.selectPath("/json/RemoteException/exception");
			error.format("Server Error [%s]", new Object[]{getText()});
			if (testPath("/json/RemoteException/message"))
			{
				error.append(": ");
				error.append(getText());
			}
		}
		catch (Exception e)
		{
			error.set("Unable to parse the response error from the received data.");
		}
		
		if (error.contains("SecurityException") || error.contains("AccessControlException"))
		{
			throw new ProviderException(603, error.text());
		} 
		else
		{
			throw new ProviderException(600, error.text());
		}

	}

	/** Transfer events go on to the owner that listens for them (the delegate), if any. */
	public void onTransferEvent(int code, String name, String path, long size, String date, String text, String extra)
	{
		if (this.delegate != null)
		{
			this.delegate.onTransferEvent(code, name, path, size, date, text, extra);
		}
	}
}
