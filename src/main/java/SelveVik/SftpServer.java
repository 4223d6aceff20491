/*
 * Adds the SFTP layer to the SSH server configuration in SshServerConfig. It holds server-wide
 * SFTP settings (maximum protocol version, root directory, end-of-line sequence, date style) and
 * copies them, together with the SSH transport settings, onto each new SftpSubsystem connection in
 * createConnection. Protocol events are forwarded to the owner when it implements CatalogVisitor;
 * one-element arrays act as out-parameters through which the listener sets accept flags, status
 * codes or attribute values. getConfigValue reads a named setting when the setting is bare and
 * writes it otherwise, and several settings address a single connection by index text. Channel,
 * subsystem and service requests are accepted only for "session", "sftp" and "ssh-userauth".
 */
package SelveVik;

import java.net.Socket;

public class SftpServer extends SshServerConfig
{

	/**
	 * Maximum SFTP version offered to clients; setProtocolVersion keeps it between 1 and 6, and
	 * createConnection copies it into each new connection as that connection's maximum version.
	 */
	private int protocolVersion = 3;
    /**
     * Empty means no root directory is configured; setListening checks that the directory exists
     * only when this is non-empty.
     */
    private String rootDirectory = "";
    private String serverEol = "\r\n";
    private boolean unixStyleDateFormat = false;

    /**
     * Target of every forwarded event; stays null when the owner is not a CatalogVisitor, and then
     * every forward method does nothing and leaves its out-arrays untouched.
     */
    private CatalogVisitor listener8;

    public SftpServer(Object owner, Object protocolEvents)
    {
        super(owner,protocolEvents);

        if (owner instanceof CatalogVisitor)
            listener8 = (CatalogVisitor)owner;

        // Runs after the superclass constructor, so the buffer sizes and flags set here are the
        // ones in effect once construction finishes.
        resetSftpDefaults();
    }
    
    private void resetSftpDefaults()
    {
        // Set traditional SFTP settings
        protocolVersion = 3;
        rootDirectory = "";
        serverEol = "\r\n";
        // 1 << 18 is 262144 bytes, used for both the input and the output buffer.
        setInBufferSize(1 << 18);
        setOutBufferSize(1 << 18);
        // channel buffers grow fast (IncreaseBufFast: each connection's channels double their buffer)
        setIncreaseBufFast(true);
    }

    /**
     * Returns early when the state does not change, so enabling twice does not check the directory
     * again. Only switching on with a non-empty root that is not an existing directory throws
     * 2001, before the superclass starts listening; switching off never checks.
     */
    @Override
    public void setListening(boolean value)
        throws ProviderException
    {
    	/* ignore if no change */
    	if(value == isListening()) return;
    	
        if (value && rootDirectory != null && rootDirectory.length() > 0 && !FileUtils.isExistingDirectory(rootDirectory))
            throw new ProviderException(2001,"The path specified by RootDirectory is not valid: (" + rootDirectory + ").");

        super.setListening(value);
    }

    /**
     * Replaces the listener only for a CatalogVisitor owner; any other owner leaves the previous
     * listener in place, and the superclass setOwner is not called.
     */
    @Override
    public void setOwner(Object owner)
    {
    	if(owner instanceof CatalogVisitor)
    		this.listener8 = (CatalogVisitor)owner;
    }
    
    /**
     * Casts whatever connection is found for the id to SftpSubsystem; the callers in
     * getConfigValue treat a null result as no such connection.
     */
    public SftpSubsystem getUser(String connId)
    {
        return (SftpSubsystem)findConnection((Object)connId);
    }
    
    public int getProtocolVersion()
    {
        return protocolVersion;
    }

    /**
     * Clamps instead of rejecting: 0 or -3 becomes 1, 9 becomes 6, and 4 is kept.
     */
    public void setProtocolVersion(int value)
    {
        if (value <= 0)
            value = 1;
        else
        if (value > 6)
            value = 6;

        protocolVersion = value;
    }

    public String getServerEol()
    {
        return serverEol;
    }

    public void setServerEol(String newValue)
    {
        serverEol = newValue;
    }

    public String getRootDirectory()
    {
        return rootDirectory;
    }

    /**
     * A null path is stored as "", the same value meaning no root directory.
     */
    public void setRootDirectory(String value)
    {
        if (value == null)
            value = "";

        rootDirectory = value;
    }

    public boolean isUnixStyleDateFormat()
    {
        return unixStyleDateFormat;
    }
    
    /**
     * Resets the superclass first and then reapplies the SFTP defaults; resetSftpDefaults does not
     * touch unixStyleDateFormat, so that flag keeps its value.
     */
    @Override
    public void reset()
    {
        super.reset();
        resetSftpDefaults();
    }

    /**
     * For each name, a bare setting returns the current value as text; otherwise the value is
     * applied and the method falls through to return "". Per-connection settings find their
     * connection by the setting's index text, and when none is found both reading and writing
     * silently return "". Unmatched names go to the superclass.
     */
    @Override
    protected String getConfigValue(ConfigSetting a_Config)
    {
        if (a_Config.matchesName("ProtocolVersion"))
        {
            // Get the maximum version of the SFTP protocol to negotiate with clients
            if (a_Config.isBare())
                return getProtocolVersion() + "";

            // Set the maximum version of the SFTP protocol to negotiate with clients
            setProtocolVersion(a_Config.getInt());
        }
        else
        if (a_Config.matchesName("ServerEOL"))
        {
            // Get the end-of-line sequence to be used by the server.
            if (a_Config.isBare())
            	return getServerEol() + "";

            // End-of-line sequence to be used by the server.
            setServerEol(a_Config.getValue());
        }
        else
        if (a_Config.matchesName("LongName"))
        {
            // The index text names the connection whose value is read or replaced; the server-wide
            // settings above ignore it.
            SftpSubsystem dp3 = getUser(a_Config.getIndexText());
            if (dp3 != null)
            {
                // Get the LongName response string
                if (a_Config.isBare())
                    return dp3.getLastPath();
                // Specify the LongName response string
                dp3.setLastPath(a_Config.getValue());
            }
        }
        else
        if (a_Config.matchesName("DirListBufferSize"))
        {
            SftpSubsystem dp3 = getUser(a_Config.getIndexText());
            if (dp3 != null)
            {
                // Gets the directory listing buffer size.
                if (a_Config.isBare())
                	return dp3.getMaxDirEntries() + "";

                // Directory listing buffer size.
                dp3.setMaxDirEntries(a_Config.getInt());
            }
        }
        else
        if (a_Config.matchesName("SFTPErrorMessage") || a_Config.matchesName("StatusDescription"))
        {
            SftpSubsystem dp3 = getUser(a_Config.getIndexText());
            if (dp3 != null)
            {
                // Gets the status message.
                if (a_Config.isBare())
                    return dp3.getLastStatus();

                // Specify the status message.
                dp3.setLastStatus(a_Config.getValue());
            }
        }
        else
        if (a_Config.matchesName("RestrictUserToHomeDir"))
        {
            SftpSubsystem dp3 = getUser(a_Config.getIndexText());
            if (dp3 != null)
            {
                // Gets whether a client is restricted to the home directory.
                if (a_Config.isBare())
                    return dp3.isRestrictToHome() + "";

                // Whether a client is restricted to the home directory.
                dp3.setRestrictToHome(a_Config.getBoolean());
            }
        }
        else
        if (a_Config.matchesName("RootDirectory") || a_Config.matchesName("UserRootDirectory"))
        {
            SftpSubsystem dp3 = getUser(a_Config.getIndexText());
            if (dp3 != null)
            {
                // Gets the path used for UserRootDirectory.
                if (a_Config.isBare())
                    return dp3.getRootDir();

                // The path used for UserRootDirectory.
                dp3.setRootDir(a_Config.getValue());
            }
        }
        else
        if (a_Config.matchesName("ResolveOwnerAndGroup"))
        {
            // Reads and writes the connection's preserve-times flag, shown as "true" or "false"
            // when read.
            SftpSubsystem dp3 = getUser(a_Config.getIndexText());
            if (dp3 != null)
            {
                // Gets whether owner and group are resolved.
                if (a_Config.isBare())
                    return dp3.isPreserveTimes() + "";

                // Whether owner and group are resolved.
                dp3.setPreserveTimes(a_Config.getBoolean());
            }
        }
        else
        if (a_Config.matchesName("UnixStyleDateFormat"))
        {
            // Gets whether Unix style date formats are used.
            if (a_Config.isBare())
                return unixStyleDateFormat + "";

            // Whether Unix style date formats are used.
            unixStyleDateFormat = a_Config.getBoolean();
        }
        else
            return super.getConfigValue(a_Config);

        // no error
        return "";
    }

    /**
     * Builds each accepted connection and copies onto it the host key, additional host keys,
     * algorithm lists, version limits, root directory, logging, authentication and keep-alive
     * settings. Values such as the maximum version and root directory are copied here, so changing
     * them later on the server does not change connections already created.
     */
    @Override
	protected SecureTcpClient createConnection(Socket sock, String connId)
	{
		// Create the connection object
		SftpSubsystem dp3client = new SftpSubsystem(this,sock,connId);

		((SshTransport)dp3client).setHostKey(onEnd());
		
		((SshTransport)dp3client).setAdditionalHostKeys(getAltSshCerts());
		((SshTransport)dp3client).setCompressionAlgorithmList(getCompressionAlgorithms());
		((SshTransport)dp3client).setEncryptionAlgorithmList(getEncryptionAlgorithms());
		((SshTransport)dp3client).setKexAlgorithmList(getKeyExchangeAlgorithms());
		((SshTransport)dp3client).setMacAlgorithmList(getMacAlgorithms());
		
		// An empty public key algorithm list throws 1005 before the connection is configured
		// further or returned, so no connection is handed out without host-key algorithms.
		String[] pubkey_algs = getPublicKeyAlgorithms();
		if (pubkey_algs.length == 0)
		{
			throw new ProviderException(1005,"The specified certificate does not support any configured SSHPublicKeyAlgorithms.");
		}
		((SshTransport)dp3client).setHostKeyAlgorithmList(pubkey_algs);
		((SshTransport)dp3client).setSignatureAlgorithms(getPubKeyAuthSigAlgorithmsString());
		((SshTransport)dp3client).setExtInfoEnabled(isSendExtInfoCReply());	

		// Set or initialize other general properties
		dp3client.setSshVersion(getRemoteSshVersion());
		// The connection's maximum SFTP version is the server's clamped value, from 1 to 6.
		dp3client.setMaxVersion(getProtocolVersion());
		dp3client.setRootDir(getRootDirectory());
		// Logging is passed as a "LogDebug=true" or "LogDebug=false" text setting through the
		// connection's config lookup rather than through a setter.
		dp3client.getConfigValueByName("LogDebug=" + isLogDebug());
		((SshTransport)dp3client).setLogLevel(getLogLevel());
		dp3client.trimToSshId(getAuthMethods());
		((SshTransport)dp3client).setKeyRenegotiationThreshold(getKeyRenegotiationThreshold());
		// Copies the server's maximum number of authentication attempts onto this connection.
		dp3client.setMaxAuthAttempts(getMaxAuthAttempts());
		((SshTransport)dp3client).setKeepAliveInterval(getSshKeepAliveInterval());
		((SshTransport)dp3client).setKeepAliveCountMax(getKeepAliveCountMax());
		((SshTransport)dp3client).setMaxPacketSize(getMaxPacketSize());

		// SSH flags		
		((SshTransport)dp3client).setStrictMode(isFireAuthRequestAfterSig());
		// Passes the IncreaseBufFast flag, which resetSftpDefaults switches on.
		dp3client.flushOutput(isIncreaseBufFast());
		((SshTransport)dp3client).setStrictKeyExchangeMode(getUseStrictKeyExchange());
		((SshTransport)dp3client).setMaskPublicKeys(isMaskPublicKeys());

		// The connection already holds every copied setting when it is returned.
		return dp3client;
	}

    @Override
	protected void fireAcceptEvent(String connId, int protId, boolean[] performTunnel)
    {
        // The accept decision travels back in performTunnel[0]; without a listener it keeps
        // whatever value the caller put there.
        if (listener8 != null)
            listener8.addIndexFlags(connId,protId,performTunnel);
    }

    @Override
    protected void fireError(String connId, int errNum, String errMsg)
    {
        if (listener8 != null)
            listener8.addTableType(connId,errNum,errMsg);
    }
    
    @Override
    public void onChannelEvent(String connId, String event)
    {
    	super.onChannelEvent(connId,event);
    	// The superclass handles the event first; the event string is then passed to closeChannel.
    	closeChannel(event);
    }

    @Override
    public void forwardAuthRequest(String connId, String remoteName, String user, String event, String data, boolean[] dynamicPartners, boolean[] permitsKnownHosts, String[] knownHostsFiles, String encoding)
    {
        // Looked up before authorization; it is dereferenced only on the accepted path.
        SftpSubsystem dp3 = (SftpSubsystem)getConnections().get(connId);

        // First, ask for basic permission
        String[] provider = new String[]{""};

        // The listener sets dynamicPartners[0] to accept and may set provider[0] as the base path;
        // provider starts as "", so accepting without setting it leaves an empty base path.
        forwardAuthorize(connId,remoteName,user,event,data,dynamicPartners,permitsKnownHosts,knownHostsFiles,provider,encoding);
        if (dynamicPartners[0])
        {
            // Accepted: set base path and working directory
            dp3.setBasePath(provider[0]);
            // On acceptance the base path comes from the listener and the working directory is the
            // remoteName argument; a rejection changes neither.
            dp3.setWorkingDir(remoteName);
        }
    }

    public void forwardAuthorize(String commType, String remoteName, String user, String event, String data, boolean[] dynamicPartners, boolean[] permitsKnownHosts, String[] knownHostsFiles, String[] infoFile, String encoding)
    {
        // Plain passthrough; infoFile is the out-array that forwardAuthRequest reads as the base
        // path.
        if (listener8 != null)
            listener8.addProcedureEntry(commType,remoteName,user,event,data,dynamicPartners,permitsKnownHosts,knownHostsFiles,infoFile,encoding);
    }

    @Override
    public void forwardSignedData(String connId, String sourceHostName, String typeName, byte[] data, boolean[] dynamicPartners)
    {
        // Logs every request before the decision, so rejected channel types are reported too.
        logInfo(connId,"Received open channel request for " + typeName + " service.");

        // If the request is for a session, accept it
        // Else, reject the request explicitly
        if (typeName.equalsIgnoreCase("session"))
            dynamicPartners[0] = true;
        else
            dynamicPartners[0] = false;
    }

    @Override
    public void forwardData(String connId, String event, byte[] data)
    {
        super.forwardData(connId,event,data);
    }
    
    @Override
    public void forwardCertificateData(String connId, String sourceHostName, String requestType, byte[] data, boolean[] dynamicPartners)
    {
        if (requestType.equalsIgnoreCase("subsystem"))
        {
            // The reads below must follow the packet's field order, because each read moves the
            // position forward; skipping one would read the subsystem name from the wrong offset.
            BinaryPacketBuffer serverBuffer = new BinaryPacketBuffer(data);

            serverBuffer.readByte();		// Message type
            serverBuffer.readInt();		// Recipient channel
            serverBuffer.readString();		// String name
            serverBuffer.readBoolean();		// Boolean want response
            // Only this last field is used; the earlier reads just move past the message type,
            // channel, request name and reply flag.
            String subsystemName = serverBuffer.readString();		// String sub-system name
            SftpSubsystem client = getUser(connId);

            logInfo(connId,"Received channel request for subsystem " + subsystemName + ".");
            if (subsystemName.equalsIgnoreCase("sftp"))
            {
                // The current file is set to sourceHostName only when authenticate returns an
                // empty string; the sftp subsystem is accepted either way.
                if (client.authenticate().length() == 0)
                    client.setCurrentFile(sourceHostName);

                dynamicPartners[0] = true;
                return;
            }
        }

        // Reached both for non-subsystem requests and for subsystem requests whose name is not
        // "sftp", and both are rejected.
        logInfo(connId,"Received channel request for " + requestType + " .");
        dynamicPartners[0] = false;
    }

    @Override
    public void forwardPublicKey(String connId, String requestName, String connRole, byte[] components)
    {
    	super.forwardPublicKey(connId,requestName,connRole,components);
    }

    @Override
    public void forwardAuthResult(String connId, String serviceName, boolean[] results)
    {
        logInfo(connId,"Received request for service " + serviceName + ".");
        // Only the "ssh-userauth" service is accepted, compared case-insensitively; every other
        // service name gets false.
        if (serviceName.equalsIgnoreCase("ssh-userauth"))
            results[0] = true;
        else
            results[0] = false;
    }

    /**
     * Each info message reaches the listener twice: once through forwardRequest and once through
     * forwardError with number 1 and code "Info".
     */
    public void logInfo(String connId, String infoMsg)
    {
        forwardRequest(connId,infoMsg);
        forwardError(connId,1,infoMsg,"Info");
    }

    @Override
    public void forwardRequest(String connId, String infoMsg)
    {
        if (listener8 != null)
            listener8.addSchemaName(connId,infoMsg);
    }

    @Override
    public void forwardError(String connId, int errNum, String errMsg, String errorCode)
    {
        if (listener8 != null)
            listener8.addTypeName(connId,errNum,errMsg,errorCode);
    }
    
    @Override
    public void onChannelOpened(String connId, SshChannel chan)
    {
    	super.onChannelOpened(connId,chan);
    }

    @Override
    public void forwardRequestData(String connId, int requestType, String requestId, int[] beginRead, String[] group, String[] userBuffer, String[] simpleBuffer)
    {
        // The superclass handles the request first, so the listener sees the arrays after the
        // superclass has used them and can still change them.
        super.forwardRequestData(connId,requestType,requestId,beginRead,group,userBuffer,simpleBuffer);

        if (listener8 != null)
        	listener8.addIndexColumns(connId,requestType,requestId,beginRead,group,userBuffer,simpleBuffer);
    }

    @Override
    protected void fireClose(String connId, int errNum, String errMsg)
    {
        // Superclass close handling runs before the listener is notified of the number and
        // message.
        super.fireClose(connId,errNum,errMsg);

        if (listener8 != null)
            listener8.addRemark(connId,errNum, errMsg);
    }

    public void forwardDirEntry(String connId, String filename, String name, int flags, String[] longName, int[] status)
    {
        // Passthrough; the listener can fill longName[0] and status[0].
        if (listener8 != null)
            listener8.addColumnEntry(connId,filename,name,flags,longName,status);
    }

    public void forwardFlagRequest(String connId, String path, String fileName, boolean createPath, int[] status)
    {
        if (listener8 != null)
            listener8.addPrivilege(connId,path,fileName,createPath,status);
    }

    public void forwardStringRequest(String connId, String path, String fileName, String targetName, int[] status)
    {
        if (listener8 != null)
            listener8.addGrant(connId,path,fileName,targetName,status);
    }
    
    /**
     * The listener gets each attribute in a one-element array so it can change it. Values are
     * written back only when status[0] is 0 after the call; any other status leaves the entry as
     * it was. Without a listener nothing is copied and status is untouched.
     */
    public void transferAttributes(String connId, String path, String fileName, int binaryVersion, FileEntry entry, int[] status)
    {
        if (listener8 != null)
        {
        	// Each array is seeded from the entry's current value, so a listener that changes
        	// nothing writes the same values back.
        	int[] format = new int[]{entry.getFormat()};
        	long[] size = new long[]{entry.getSize()};
        	String[] owner = new String[]{entry.getOwner()};
        	String[] group = new String[]{entry.getGroup()};
        	int[] mode = new int[]{entry.getMode()};
        	long[] mtime = new long[]{entry.getMtime()};
        	long[] atime = new long[]{entry.getAtime()};
        	long[] ctime = new long[]{entry.getCtime()};
        	int[] majorDev = new int[]{entry.getMajorDev()};
        	int[] minorDev = new int[]{entry.getMinorDev()};
        	// The remaining attributes travel as one serialized string, which the listener may
        	// replace.
        	String[] attributes = new String[]{FileUtils.serializeAttributes(entry)};

        	listener8.addColumnDetails(connId, path, fileName, binaryVersion,
        				format, size, owner, group, mode, mtime, atime, ctime,
        				majorDev, minorDev, attributes, status);

        	// copy back the values the listener may have changed
        	if (status[0] == 0)
        	{
        		entry.setFormat(format[0]);
        		entry.setSize(size[0]);
        		entry.setOwner(owner[0]);
        		entry.setGroup(group[0]);
        		entry.setMode(mode[0]);
        		entry.setMtime(mtime[0]);
        		entry.setAtime(atime[0]);
        		entry.setCtime(ctime[0]);
        		entry.setMajorDev(majorDev[0]);
        		entry.setMinorDev(minorDev[0]);

        		// Parsed after the individual setters, so anything it sets on the entry is applied
        		// last and overrides those fields.
        		FileUtils.parseAttributes(entry,attributes[0]);
        	}
        }
    }
    
    public void forwardAttributes(String connId, String path, String fileName, FileEntry entry, boolean keepExisting, int[] status)
    {
        // Unlike transferAttributes, every attribute is passed by value, so the listener cannot
        // change the entry; only status[0] comes back.
        if (listener8 != null)
        	listener8.addTableDetails(connId, path, fileName,
				entry.getFormat(),
				entry.getSize(),
				entry.getOwner(),
				entry.getGroup(),
				entry.getMode(),
				entry.getMtime(),
				entry.getAtime(),
				entry.getCtime(),
				entry.getMajorDev(),
				entry.getMinorDev(),				
				FileUtils.serializeAttributes(entry),
				keepExisting,
				status);
    }
    
    public void forwardRequestFlag(String connId, String name, String fileName, boolean internal, int[] status)
    {
        // Passthrough; only status[0] carries a result back.
        if (listener8 != null)
            listener8.addKeyEntry(connId,name,fileName,internal,status);
    }

    public void forwardAttributeRequest(String connId, String sourceHostName, String name, FileEntry entry, boolean followLinks, int[] status)
    {
        // Attributes are passed by value for reading only; followLinks and status are forwarded
        // unchanged.
        if (listener8 != null)
            listener8.addTableRow(connId,sourceHostName,name,
				entry.getFormat(),
				entry.getSize(),
				entry.getOwner(),
				entry.getGroup(),
				entry.getMode(),
				entry.getMtime(),
				entry.getAtime(),
				entry.getCtime(),
				entry.getMajorDev(),
				entry.getMinorDev(),	
				FileUtils.serializeAttributes(entry),
				followLinks,status);
    }

    public void forwardAttributeUpdate(String connId, String name, String sourceHostName, int fileAccess, int createDisposition, FileEntry entry, String[] fileHandle, boolean internal, int[] status)
    {
        // Besides status, the listener can return a handle through fileHandle[0]; the entry's
        // attributes go in by value and are not updated.
        if (listener8 != null)
            listener8.addFunctionDetails(connId,name,sourceHostName,fileAccess,createDisposition,
				entry.getFormat(),
				entry.getSize(),
				entry.getOwner(),
				entry.getGroup(),
				entry.getMode(),
				entry.getMtime(),
				entry.getAtime(),
				entry.getCtime(),
				entry.getMajorDev(),
				entry.getMinorDev(),				
				FileUtils.serializeAttributes(entry),
				fileHandle,internal,status);
    }

    public void forwardOffsetRequest(String connId, String name, String sourceHostName, long offset, int length, int[] status)
    {
        // Passthrough of the offset and length; the result comes back in status[0].
        if (listener8 != null)
            listener8.addSequence(connId,name,sourceHostName,offset,length,status);
    }
    
	public void forwardOffsetFlagRequest(String connId, String path, String fileName, long targetOffset, boolean useAsciiMode, int[] status)
    {
        // Passthrough; the listener reports its result in status[0].
        if (listener8 != null)
            listener8.addCounter(connId,path,fileName,targetOffset,useAsciiMode,status);
    }

    public void forwardNamedRequest(String connId, String filename, String handle, String data, int len, boolean internal, int[] status)
    {
        // Passthrough of the data and its length; status[0] carries the listener's result.
        if (listener8 != null)
            listener8.addSynonym(connId,filename,handle,data,len,internal,status);
    }
    
    public void forwardCloseRequest(String connId, String fileName, String handle, boolean internal, int[] status)
    {
        // Passthrough of the file name and handle; status[0] is the only output.
        if (listener8 != null)
            listener8.addIndexEntry(connId,fileName,handle,internal,status);
    }
}
