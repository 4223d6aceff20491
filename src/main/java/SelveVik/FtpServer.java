/*
 * Runs an FTP server on top of ConnectionServer: each accepted socket becomes an FtpSession set up
 * from this server's defaults, new sessions get a 220 greeting, and loginUser checks credentials
 * against the account list before the listener decides. doEvents first disconnects sessions idle
 * longer than the timeout, then runs the base event loop. getConfigValue reads or writes settings
 * by name and hands unknown names to the base class. Events go to a SchemaEventSink taken from the
 * container in the constructor; when the container is not one, every relay method does nothing.
 */
package SelveVik;

public class FtpServer extends ConnectionServer
{
	/**
	 * Set on each session and used to join the lines of a multi-line greeting.
	 */
	private String lineTerminator = "\r\n";
	private String serverName = "";
	private String welcomeMessage = "IPWorks FTP Server 2024";
	private String defaultHomeDir = "";
	private String defaultRootDir = "/";
	private boolean allowOverwrite = true;
	private boolean allowCompression = true;
	private boolean allowActiveMode = true;
	/**
	 * Data buffer sizes of 1024*1024 in and 256*1024 out, copied into each session in
	 * createConnection and changeable through getConfigValue.
	 */
	private int defaultDataInBufferSize = 1024 * 1024;
	private int defaultDataOutBufferSize = 256 * 1024;
	private String dataPortRange = "";
	/**
	 * Last port handed out by getDataPort; -1 before the first call.
	 */
	private int dataPort = -1;
	/**
	 * FtpUserAccount entries, searched by findAccount in insertion order.
	 */
	private java.util.Vector accounts = new java.util.Vector();
	private String passiveModeAddress = "";
	private int includeFiletimeAge = 30;
	/**
	 * Zero or less turns off the idle-disconnect sweep in doEvents.
	 */
	private int idleTimeoutSeconds = 0;
	private boolean requireSslSessionReuse = true;
	/**
	 * Receives every relayed event; stays null unless the container given to the constructor
	 * implements SchemaEventSink.
	 */
	private SchemaEventSink listener6 = null;
	/**
	 * How sessions start TLS: 0 automatic (implicit unless on port 21), 1 implicit, 2 explicit
	 * (AUTH TLS), 3 none, 4 explicit and required before USER/PASS.
	 */
	private int sslStartMode = 3;

	/**
	 * Sets the control port to 21 and sslStartMode to 2, replacing the field's initial 3, so a new
	 * server starts with explicit TLS.
	 */
	public FtpServer(Object container, Object owner)
	{
		super(container, owner);

		if (container instanceof SchemaEventSink)
			listener6 = (SchemaEventSink) container;
		super.setLocalPort(21);
		// DefaultTimeout 60, as the other servers: passive data channels take it and block on it.
		setDefaultTimeout(60);
		sslStartMode = 2;
	}

	/**
	 * Returns the welcome message; getConfigValue uses it for WelcomeMessage.
	 */
	public java.lang.String resetDefaults()
	{
		return welcomeMessage;
	}

	public java.lang.String onEnd()
	{
		return defaultRootDir;
	}

	public boolean getAllowOverwrite()
	{
		return allowOverwrite;
	}

	public boolean getAllowCompression()
	{
		return allowCompression;
	}

	public boolean getAllowActiveMode()
	{
		return allowActiveMode;
	}

	public java.lang.String getDataPortRange()
	{
		return dataPortRange;
	}

	/**
	 * Not a plain getter: each call stores and returns the port nextPortInRange derives from
	 * dataPortRange and the previous port, starting from -1, so two calls can return different
	 * ports.
	 */
	public int getDataPort()
	{
		dataPort = nextPortInRange(dataPortRange, dataPort);
		return dataPort;
	}

	public java.lang.String sendNtlmConnect()
	{
		return passiveModeAddress;
	}

	/**
	 * Returns the idle timeout in seconds that doEvents checks; waitForConnect sets it.
	 */
	@Override
	public int sendNegotiateConnect()
	{
		return idleTimeoutSeconds;
	}

	public java.lang.String sendPlainConnect()
	{
		return serverName;
	}

	public java.lang.String getServerTitle()
	{
		return serverName;
	}

	public java.lang.String getPassiveHost()
	{
		return passiveModeAddress;
	}

	public int getSslStartMode()
	{
		return sslStartMode;
	}

	/**
	 * Stores the mode as given; the field comment describes values 0 to 4.
	 */
	public void setSslStartMode(int mode)
	{
		sslStartMode = mode;
	}

	/**
	 * Returns includeFiletimeAge, 30 unless changed, as read by getConfigValue.
	 */
	public int sendSocksV4Connect()
	{
		return includeFiletimeAge;
	}

	public void toSocksAddress(java.lang.String wm)
	{
		welcomeMessage = wm;
	}

	public void setAllowOverwrite(boolean ao)
	{
		allowOverwrite = ao;
	}

	public void setAllowCompression(boolean ac)
	{
		allowCompression = ac;
	}

	public void setAllowActiveMode(boolean aam)
	{
		allowActiveMode = aam;
	}

	public void setDataPortRange(java.lang.String dpr)
	{
		dataPortRange = dpr;
	}

	public void setPassiveModeAddress(java.lang.String ma)
	{
		passiveModeAddress = ma;
	}

	/**
	 * Sets the idle timeout read by doEvents.
	 */
	@Override
	public void waitForConnect(int newto)
	{
		idleTimeoutSeconds = newto;
	}

	public void setIncludeFiletimeAge(int newma)
	{
		includeFiletimeAge = newma;
	}

	/**
	 * Only negative values are rejected, with code 202; zero passes through to the base class.
	 */
	@Override
	public void setDefaultTimeout(int defaultTimeout)
	{
		if (defaultTimeout < 0)
			throw new ProtocolException(202, "DefaultTimeout must be a positive value.");
		super.setDefaultTimeout(defaultTimeout);
	}

	/**
	 * An unknown session id throws ProtocolException 202 instead of being ignored.
	 */
	public void disconnectSession(java.lang.String sessionId)
	{
		FtpSession session = findSession(sessionId);
		if (session == null)
			throw new ProtocolException(202, "The FTP connection \"" + sessionId + "\" does not exist.");

		session.disconnectByServer();
	}

	@Override
	public void doEvents()
		throws ProtocolException
	{
		if (idleTimeoutSeconds > 0)
		{
			// The connections table is cloned before enumeration, so disconnects made later in
			// this call do not change the table being walked.
			Enumerator clientList = HashtableUtil.keysOf((java.util.Hashtable) connections.clone());

			// Example: a 300 second timeout gives 300000 ms; a session last active 300001 ms ago
			// is collected, one at exactly 300000 ms is kept, since the test is strictly greater.
			long currentTime = System.currentTimeMillis();
			long maxIdleTime = idleTimeoutSeconds * 1000;
			java.util.Vector idleClientList = new java.util.Vector();

			while (clientList.fetchNextItem())
			{
				String cId = clientList.getValue().toString();
				FtpSession cp = findSession(cId);
				if (cp != null && (currentTime - cp.getLastActivityTime()) > maxIdleTime)
				{
					idleClientList.add(cId);
				}
			}

			// Disconnects happen in a second pass after the scan, each logged before it runs.
			for (int i = 0; i < idleClientList.size(); i++)
			{
				java.lang.String idleClientId = (java.lang.String) idleClientList.get(i);
				logInfo(idleClientId, "The FTP connection '" + idleClientId + "' has been idle for '" + idleTimeoutSeconds + "' seconds and will be disconnected.");
				disconnectSession(idleClientId);
			}
		}
		// The base event loop runs on every call, whether or not the sweep ran.
		super.doEvents();
	}

	/**
	 * Returns whether the logon is accepted. A known user starts from a case-sensitive comparison
	 * with the stored password; an unknown user gets a fresh account with the given credentials,
	 * default home and empty root, and starts rejected. The listener reached through relayAuth has
	 * the final say.
	 */
	public boolean loginUser(FtpSession session, java.lang.String userName, java.lang.String password)
	{
		boolean[] accept = {false};
		FtpUserAccount userObject = null;

		FtpUserAccount cm = findAccount(userName);
		if (cm != null)
		{
			// Works on a copy so callback changes to home directory or path never alter the stored account.
			userObject = cm.copy();
			accept[0] = cm.getPassword().equals(password);
		}
		else
			userObject = new FtpUserAccount(userName, password, defaultHomeDir, "", 65535);

		// Empty home or root directories are filled from the server defaults before the listener
		// sees the account.
		if (StringUtil.isNullOrEmpty(userObject.getHomeDirectory()))
			userObject.setHomeDirectory(defaultHomeDir);

		if (StringUtil.isNullOrEmpty(userObject.getRootDirectory()))
			userObject.setRootDirectory(defaultRootDir);
		userObject.setParent(this);
		// The account is attached before the callback and removed below if the logon is refused,
		// so a rejected session ends with no account.
		session.setAccount(userObject);

		// One-element arrays carry the home directory and path to the listener and back; the
		// listener may overwrite them and change accept.
		String[] newusername = {userObject.getHomeDirectory()};
		String[] newpassword = {userObject.getPath()};
		// With no listener, accept keeps its starting value: true only for a known user with the
		// matching password.
		relayAuth(session.getConnectionId(), session.getClientName(), session.getDataPort(), userName, password, newusername, newpassword, accept);
		if (accept[0])
		{
			// If succeeded, set the root path and log
			if (!StringUtil.isNullOrEmpty(newusername[0]))
				userObject.setHomeDirectory(newusername[0]);

			if (!StringUtil.isNullOrEmpty(newpassword[0]))
				userObject.setPath(newpassword[0]);

			logInfo(session.getConnectionId(), "Set the root directory to \"" + userObject.getHomeDirectory() + "\".");
			logInfo(session.getConnectionId(), "User " + userObject.getName() + " logged on from IP address " + session.getRemoteHostIp() + ".");
		}
		else
			session.setAccount((FtpUserAccount) null);

		return accept[0];
	}

	/**
	 * Each new session takes the server's current timeout, line ending, buffer sizes, connection
	 * timeout, TLS options, statistics and TLS session reuse setting at creation time.
	 */
	@Override
	protected ClientConnection createConnection(java.net.Socket socket, String connectionId)
	{
		FtpSession session = new FtpSession(this, socket, syncObject, connectionId);
		session.setTimeout(getDefaultTimeout());
		session.newline = lineTerminator;

		session.setClientName(StringUtil.hostNameOf(socket));
		session.setRemoteHost(StringUtil.addressOf(socket));
		session.setLocalPort(getLocalPort());
		session.setInBufferSize(defaultDataInBufferSize);
		session.setOutBufferSize(defaultDataOutBufferSize);
		session.setConnectionTimeout(getConnectionTimeout());
		session.setSslOptions(getSslOptions());
		session.setConnectionId(connectionId);
		session.setStats(stats);
		session.setSslSessionReuse(this.requireSslSessionReuse);
		return session;
	}

	/**
	 * accept is the out-value the listener can change; with no listener it stays as the base class
	 * passed it.
	 */
	@Override
	protected void fireAcceptEvent(String remoteHost2, int port, boolean[] accept)
	{
		relayCommand(remoteHost2, port, accept);
	}

	/**
	 * Every event is reported to the listener through relayConnect, but the greeting goes out only
	 * for event 0 on a session without active TLS.
	 */
	@Override
	protected void fireEvent(String remoteHost2, int event, java.lang.String message)
	{
		FtpSession session = findSession(remoteHost2);
		relayConnect(session.getConnectionId());

		// Send welcome message
		if (event == 0 && !session.isTlsActive())
		{
			if (welcomeMessage.contains("\r") || welcomeMessage.contains("\n"))
			{
				// CRLF and lone CR are first turned into LF, so all three line endings split the
				// same way.
				String[] lines = StringUtil.split(welcomeMessage.replace("\r\n", "\n").replace('\r', '\n'), "\n", false, true);

				String wm = "";
				// Example: "Hello\nBye" becomes "220-Hello\r\n220 Bye", which is sent with code
				// -1, unlike the single-line case that passes 220.
				for (int i = 0; i < lines.length - 1; i++)
					wm += "220-" + lines[i] + lineTerminator;
				wm += "220 " + lines[lines.length - 1];

				session.sendReply(-1, wm);
			}
			else
				session.sendReply(220, welcomeMessage);
		}
	}

	/**
	 * The log line names the user when the session has an account attached, otherwise it reports a
	 * plain TCP disconnect; the listener is told of the disconnect afterwards.
	 */
	@Override
	protected void fireClose(String remoteHost2, int errorCode, java.lang.String description)
	{
		FtpSession session = findSession(remoteHost2);

		logInfo(session.getConnectionId(), (session.sendSocksV4aConnect() == null ? "TCP client disconnected. IP address " : "User " + session.sendSocksV4aConnect().getName() + " logged off. IP address ") + session.getRemoteHostIp() + ".");
		relayDisconnect(session.getConnectionId());
	}

	/**
	 * A bare property returns the current setting as text; one with a value stores it and the
	 * method returns an empty string. Names not matched go to the base class.
	 */
	@Override
	protected java.lang.String getConfigValue(PropertyAccessor property)
		throws ProtocolException
	{
		if (property.matchesName("DefaultDIInBufferSize"))
		{
			if (property.isBare())
				return "" + defaultDataInBufferSize;
			else
				defaultDataInBufferSize = property.getInt();
		}
		else if (property.matchesName("DefaultDIOutBufferSize"))
		{
			if (property.isBare())
				return "" + defaultDataOutBufferSize;
			else
				defaultDataOutBufferSize = property.getInt();
		}
		else if (property.matchesName("DefaultRemoteRootDir"))
		{
			if (property.isBare())
				return onEnd();
			else
				defaultRootDir = property.getValue();
		}
		else if (property.matchesName("RemoteRootDir"))
		{
			// The property index is a session id; an unknown session, or one without an account,
			// gives an empty string for reads and ignores writes.
			FtpSession session = findSession(property.getIndexText());
			if (session != null)
			{
				FtpUserAccount acct = session.sendSocksV4aConnect();
				if (acct != null)
				{
					if (property.isBare())
						return acct.getRootDirectory();
					else
						acct.setRootDirectory(property.getValue());
				}
			}
		}
		else if (property.matchesName("AllowActiveMode"))
		{
			if (property.isBare())
			{
				// Booleans read back as True or False here, whereas RequireReusePISSLSessionInDI
				// below gives lower-case true or false.
				return getAllowActiveMode() ? "True" : "False";
			}
			else
			{
				setAllowActiveMode(property.getBoolean());
			}
		}
		else if (property.matchesName("AllowOverwrite"))
		{
			if (property.isBare())
			{
				return getAllowOverwrite() ? "True" : "False";
			}
			else
			{
				setAllowOverwrite(property.getBoolean());
			}
		}
		else if (property.matchesName("AllowCompression"))
		{
			if (property.isBare())
			{
				return getAllowCompression() ? "True" : "False";
			}
			else
			{
				setAllowCompression(property.getBoolean());
			}
		}
		else if (property.matchesName("WelcomeMessage"))
		{
			if (property.isBare())
				return resetDefaults();
			else
				toSocksAddress(property.getValue());
		}
		else if (property.matchesName("ConnectionBacklog"))
		{
			if (property.isBare())
				return getBacklog() + "";
			else
				setBacklog(property.getInt());
		}
		else if (property.matchesName("DefaultConnectionTimeout"))
		{
			if (property.isBare())
				return getConnectionTimeout() + "";
			else
				setConnectionTimeout(property.getInt());
		}
		else if (property.matchesName("IncludeFiletimeAge"))
		{
			if (property.isBare())
				return sendSocksV4Connect() + "";
			else
				setIncludeFiletimeAge(property.getInt());
		}
		else if (property.matchesName("DIPortRange") ||
			  property.matchesName("PassiveModePortRange"))
		{
			// Both names read and write the same range that getDataPort walks.
			if (property.isBare())
				return getDataPortRange();
			else
				setDataPortRange(property.getValue());
		}
		else if (property.matchesName("PassiveModeAddress"))
		{
			if (property.isBare())
				return sendNtlmConnect();
			else
				setPassiveModeAddress(property.getValue());
		}
		else if (property.matchesName("RequireReusePISSLSessionInDI"))
		{
			if (property.isBare())
				return requireSslSessionReuse + "";
			else
				requireSslSessionReuse = property.getBoolean();
		}
		else
		{
			return super.getConfigValue(property);
		}
		return "";
	}

	/**
	 * The cast relies on connections being FtpSession objects, as createConnection makes them.
	 */
	private FtpSession findSession(java.lang.String clientId)
	{
		return (FtpSession) findConnection((Object) clientId);
	}

	/**
	 * Linear scan returning the first account whose name equals userName exactly, case included;
	 * null when none matches.
	 */
	public FtpUserAccount findAccount(java.lang.String userName)
	{
		for (int i = 0; i < accounts.size(); i++)
		{
			FtpUserAccount account = (FtpUserAccount) accounts.get(i);
			if (account.getName().equals(userName))
			{
				return account;
			}
		}
		return null;
	}

	/**
	 * Nothing is logged below level 1; logMessage gets level 1, the message, then the text Info.
	 */
	void logInfo(java.lang.String origin, java.lang.String message)
	{
		if (getLogLevel() >= 1)
				logMessage(origin, 1, message, "Info");
	}

	@Override
	protected void fireError(String remoteHost, int errorCode, java.lang.String description)
	{
		if (listener6 != null)
			listener6.addEntry(remoteHost, errorCode, description);
	}

	public void logMessage(java.lang.String origin, int statusCode, java.lang.String statusDescription, java.lang.String message)
	{
		if (listener6 != null)
			listener6.addEntry(origin, statusCode, statusDescription, message);
	}

	public void relayEvent(java.lang.String remoteHost2, int errorCode, java.lang.String description)
	{
		if (listener6 != null)
			listener6.removeEntry(remoteHost2, errorCode, description);
	}

	/**
	 * Like the other relay methods, this forwards its arguments unchanged to one listener method;
	 * array parameters are out-values the listener may fill, and with no listener they stay as the
	 * caller set them.
	 */
	public void relayReply(java.lang.String remoteHost2, java.lang.String replyCode, java.lang.String replyCodeDesc, java.lang.String[] reply)
	{
		if (listener6 != null)
			listener6.addEntry(remoteHost2, replyCode, replyCodeDesc, reply);
	}

	public void relayTransfer(java.lang.String remoteHost2, java.lang.String direction, java.lang.String localFile, boolean overwrite, int[] reason, java.lang.String[] permissions)
	{
		if (listener6 != null)
			listener6.addEntry(remoteHost2, direction, localFile, overwrite, reason, permissions);
	}

	public void relayTransferStatus(java.lang.String remoteHost2, java.lang.String localFile, boolean overwrite, int[] reason, java.lang.String[] permissions)
	{
		if (listener6 != null)
			listener6.addEntry(remoteHost2, localFile, overwrite, reason, permissions);
	}

	public void relayListing(java.lang.String remoteHost2, java.lang.String directoryName, java.lang.String fileName, boolean isDirectory, java.lang.String[] size, java.lang.String[] fileOwner, int[] reason, java.lang.String[] permissions)
	{
		if (listener6 != null)
			listener6.addEntry(remoteHost2, directoryName, fileName, isDirectory, size, fileOwner, reason, permissions);
	}

	public void relayListingStatus(java.lang.String remoteHost2, java.lang.String directoryName, boolean isDirectory, int[] reason, java.lang.String[] permissions)
	{
		if (listener6 != null)
			listener6.removeEntry(remoteHost2, directoryName, isDirectory, reason, permissions);
	}

	public void relayDeleteStatus(java.lang.String remoteHost2, java.lang.String fileName, boolean isDirectory, int[] reason, java.lang.String[] permissions)
	{
		if (listener6 != null)
			listener6.replaceEntry(remoteHost2, fileName, isDirectory, reason, permissions);
	}

	public void relayUpload(java.lang.String remoteHost2, java.lang.String toFile, long length, boolean append, java.lang.String[] newFile, int[] reason, java.lang.String[] permissions)
	{
		if (listener6 != null)
			listener6.addEntry(remoteHost2, toFile, length, append, newFile, reason, permissions);
	}

	public void relayDownload(java.lang.String remoteHost2, java.lang.String fromFile, boolean restart, java.lang.String[] newFile, int[] reason, java.lang.String[] permissions)
	{
		if (listener6 != null)
			listener6.addEntry(remoteHost2, fromFile, restart, newFile, reason, permissions);
	}

	public void relayRename(java.lang.String remoteHost2, java.lang.String oldName, boolean isDirectory, java.lang.String[] newName, int[] reason, java.lang.String[] permissions)
	{
		if (listener6 != null)
			listener6.removeEntry(remoteHost2, oldName, isDirectory, newName, reason, permissions);
	}

	public void relayMove(java.lang.String remoteHost2, java.lang.String oldName, java.lang.String newName, boolean isDirectory, int[] reason, java.lang.String[] permissions)
	{
		if (listener6 != null)
			listener6.removeEntry(remoteHost2, oldName, newName, isDirectory, reason, permissions);
	}

	public void relayStore(java.lang.String remoteHost2, java.lang.String toFile, long length, boolean append, boolean createFolder, boolean isDirectory, java.lang.String[] newFile, int[] reason, java.lang.String[] permissions)
	{
		if (listener6 != null)
			listener6.addEntry(remoteHost2, toFile, length, append, createFolder, isDirectory, newFile, reason, permissions);
	}

	/**
	 * loginUser passes the home directory and path arrays in the domain and localHostName
	 * positions.
	 */
	public void relayAuth(String remoteHost, java.lang.String remoteClient, int credentialScheme, java.lang.String userName, java.lang.String password, String[] domain, String[] localHostName, boolean[] accept)
	{
		if (listener6 != null)
			listener6.addEntry(remoteHost, remoteClient, credentialScheme, userName, password, domain, localHostName, accept);
	}

	public void relayConnect(String remoteHost)
	{
		if (listener6 != null)
			listener6.dropEntry(remoteHost);
	}

	public void relayDisconnect(String address)
	{
		if (listener6 != null)
			listener6.onClientDisconnected(address);
	}

	public void relayCommand(String remoteHost, int service, boolean[] accept)
	{
		if (listener6 != null)
			listener6.addFlags(remoteHost, service, accept);
	}

	public void relayLog(String remoteHost, String message, int messageType)
	{
		if (listener6 != null)
			listener6.addEntry(remoteHost, message, messageType);
	}

	public void relayData(java.lang.String remoteHost2, java.lang.String direction, int length, long offset, byte[] text)
	{
		if (listener6 != null)
			listener6.addBlob(remoteHost2, direction, length, offset, text);
	}

	public void relayMessage(java.lang.String remoteHost, java.lang.String originator, int length, int level, java.lang.String text)
	{
		if (listener6 != null)
			listener6.addEntry(remoteHost, originator, length, level, text);
	}

	public void ignoreNames(java.lang.String[] names)
	{
	}

}
