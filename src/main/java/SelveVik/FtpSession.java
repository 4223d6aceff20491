/*
 * Runs the control channel of one FTP server connection. Each command line arriving through
 * fireDataEvent goes to processCommand, which splits it into verb and argument, rejects it if a
 * transfer is running or the user has not logged in, and dispatches it to a handler that replies
 * with a numeric code. File and directory work runs in a fixed order: a server relay hook is
 * called first, then the local file system under the account home if there is one, then a second
 * relay hook. For transfers, a DiConnection is opened by PASV, EPSV, PORT or EPRT and is later
 * given a stream; onDataComplete then sends the final reply and clears transferFile.
 */
package SelveVik;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

/**
 *  An instance of this class is created whenever the server accepts
 *  a connection from a client. It manages the command channel and
 *  creates and manages the data channel. It also handles the parsing
 *  of the all commands from the client and sending replies back.
 */
public class FtpSession extends ClientConnection
{
    /**
     * Line terminator appended to every reply. It also separates the lines of multi-line replies
     * and of directory listings.
     */
    public String			newline = "\r\n";

    // Data channel.
    private DiConnection	dataConn = null;
    // Account.
    private FtpUserAccount	 	account	 = null;
    /**
     * Owning server, kept apart from the superclass copy. sendReplyRaw, processCommand and most
     * file operations use it without a null check, so only the guarded paths work with the
     * no-argument constructor.
     */
    private FtpServer		server	 = null;
    // Login info.
    private String			username = "";
    private int				timeout					= 0;
    // MODE Z.
    private boolean			modeZ					= false;
    /**
     * Compression level set by "OPTS MODE Z LEVEL n". It is copied into each new data connection
     * by openDataConnection, so it only affects connections opened after it is set.
     */
    private int				compressionLevel		= 7;
    // FTPS.
    private boolean 		tlsActive				= false;
    /**
     * Set to true only by a successful PASS. Until then processCommand answers 530 to every verb
     * outside its pre-login list.
     */
    private boolean			loggedIn				= false;
    // Client/server info.
    private String			connectionId			= ""; // Connection id.
    /**
     * Virtual current directory. setAccount resets it to the home directory, changeDirectory moves
     * it, and resolvePath treats relative client paths as relative to it.
     */
    private String			workingDir				= "/";	// Current dir.
    /**
     * Last path targeted by RETR, STOR, APPE, STOU, MFMT, DELE or RNFR. RNTO renames from this
     * value, and data-channel notifications are tagged with it, so RNTO only renames the RNFR
     * source if no other command set the path in between.
     */
    private String			transferPath			= ""; 
    private String			clientName				= "";
    private int				dataPort				= 0;
    /**
     * Holds whatever setStatus receives, including data-channel status values from onDataStatus
     * and the 5 set by disconnectByServer. It is not limited to FTP reply codes.
     */
    private int				lastReplyCode			= 0;
    /**
     * Only copied by clone; no command in this class changes it.
     */
    private boolean			restartEnabled			= true;
    /**
     * Verb of the most recent command, set before any checks run. prepareUpload and onDataComplete
     * read it to tell APPE and STOU apart from STOR when calling relayStore.
     */
    private String			lastCommand				= "";
    // Transfer settings.
    private int				transferType			= 2;
    /**
     * Non-null while a stream has been handed to the data connection. processCommand then refuses
     * every verb except ABOR, and onDataComplete sets it back to null.
     */
    private String			transferFile			= null;
    /**
     * Canonical local file path of the running transfer. It is passed to the relay calls in
     * onDataComplete and then cleared.
     */
    private String			localPath				= null;
    // TLS.
    private boolean			sslRequired				= true;
    private boolean			sslEnabled				= true;
    private boolean			sslSessionReuse			= true;
    // Data channel buffer size.
    private int				maxBufferSize			= 1024*1024;
    /**
     * Buffer size given to each new data connection through setBufferSize; maxBufferSize goes to
     * setMaxTransferBufferSize.
     */
    private int				bufferSize4				= 256*1024;
    /**
     * Refreshed on every command received and every reply sent. getLastActivityTime also refreshes
     * it while the data connection is busy.
     */
    private long			lastActivityTime		= 0;
    /**
     * Download stream being prepared by prepareDownload. Once handed to the data connection it is
     * set back to null, so the session never holds it during the transfer.
     */
    private InputStream		dataInput				= null;
    /**
     * Upload stream being prepared by prepareUpload. Like dataInput, it is handed over to the data
     * connection and then dropped.
     */
    private OutputStream	dataOutput				= null;
    /**
     * Fresh vector created before each relayListing call in listDirectory. If it is non-empty
     * afterwards, its entries are formatted into the listing text and the field is set back to
     * null.
     */
    private Vector			listing					= null;
    /**
     * In-memory content for the next download. When it is non-empty, prepareDownload sends it
     * instead of a file and then resets it to empty, so it is served only once.
     */
    private byte[]			fileData				= CryptoConfigBase.EMPTY_BYTES;
    // SYST reply when the server has no title (RFC 959 system name).
    private static final String	systemType				= "UNIX Type: L8";
/**
 *  Construct an empty object of FtpSession.
 */
public FtpSession()
{	
    // Leaves the server field null. clone uses this constructor, so a clone cannot process
    // commands.
    super(null, null, null, null);
}

/**
 *	Construct an object of FtpSession with specified attributes.
 */
public FtpSession(FtpServer server, Socket socket, Object o, String s)
{
    super(server, socket, o, s);
    // Kept as a typed FtpServer so the relay, logging and configuration calls need no cast.
    this.server = server;
}

public String getConnectionId()
{ return connectionId; }

/**
 * Local home directory of the account, or "" when there is no account. Every local file operation
 * is skipped when this is empty, and the relay hooks alone decide the result.
 */
public String getAccountHome()
{ return (account == null) ? "" : account.getHomeDirectory(); }

/**
 * Virtual root of the account, or "/" when there is no account or its root is empty. CDUP will not
 * climb above it, and it is the virtual prefix that resolveAgainstRoot maps onto the account home.
 */
public String getHomeDir()
{
    return (account != null && !StringUtil.isEmpty(account.getRootDirectory())) ?
            account.getRootDirectory() : "/";
}

public String getWorkingDir()
{ return workingDir; }

public String getTransferPath()
{ return transferPath; }

public String getClientName()
{ return clientName; }

public int getDataPort()
{ return dataPort; }

public int getStatus()
{ return lastReplyCode; }

public boolean isTlsActive()
{ return tlsActive; }

public boolean isSslRequired()
{ return sslRequired; }

public boolean getSslEnabled()
{ return sslEnabled; }

public boolean getSslSessionReuse()
{ return sslSessionReuse; }

public byte[] getFileData()
{ return fileData; }

/**
 * Returns 0 when there is no server, so every log-level test of 1 or more fails and nothing is
 * logged.
 */
@Override
public int getLogLevel()
{ return (server == null) ? 0 : server.getLogLevel(); }

public void setConnectionId(String id)
{ connectionId = id; }

public void setWorkingDir(String dir)
{ workingDir = dir; }

public void setClientName(String clientName)
{ this.clientName = clientName; }

public void setDataPort(int val)
{ dataPort = val; }

public void setStatus(int val)
{ lastReplyCode = val; }

public void setSslSessionReuse(boolean val)
{ sslSessionReuse = val; }

public void setMaxBufferSize(int val)
{ maxBufferSize = val; }

public void setDataBufferSize(int val)
{ bufferSize4 = val; }

public void setFileData(byte[] val)
{ fileData = val; }

/**
 *	Make a copy of this object.
 */
@Override
public Object clone()
{
    // Copies only the navigation, reply and transfer-setting fields. The account, login and TLS
    // state, streams and data connection are left at their defaults, and the server is null
    // because the empty constructor is used.
    FtpSession s = new FtpSession();
    s.connectionId		 = connectionId;
    s.workingDir 		 = workingDir;
    s.transferPath 		 = transferPath;
    s.clientName 		 = clientName;
    s.dataPort 			 = dataPort;
    s.lastReplyCode 	 = lastReplyCode;
    s.restartEnabled 	 = restartEnabled;
    s.lastCommand 		 = lastCommand;
    s.transferType 		 = transferType;
    s.sslRequired 		 = sslRequired;
    s.sslEnabled 		 = sslEnabled;
    return s;
}

/**
 *	Set account information.
 */
public void setAccount(FtpUserAccount info)
{
    // Starts the session in the account's root. The account path replaces it only when it is a
    // longer string that begins with the root. Example: root "/data" and path "/data/in" give
    // "/data/in", while path "/other" is ignored and "/data" is kept.
    account = info;
    workingDir = getHomeDir();
    // Cleared so a rename source from before the account change is not carried over.
    transferPath = "";
    if (info != null)
    {
        String s = info.getPath();
        if (!StringUtil.isEmpty(s) && s.length() > workingDir.length() && s.startsWith(workingDir))  {
            workingDir = s;
        }
    }
}

/**
 * Returns the account set by setAccount, or null before one is set.
 */
public FtpUserAccount sendSocksV4aConnect()
{ return account; }

/**
 * While the data connection exists and is not idle, this reports the current time. A caller
 * measuring idle time therefore does not see a quiet control channel as inactive during a long
 * transfer.
 */
public long getLastActivityTime()
{
    if ((dataConn != null) && !dataConn.isIdle()) {
        lastActivityTime = System.currentTimeMillis();
    }
    return lastActivityTime;
}

/**
 * If a transfer is running, the channel is closed with status 210 and onDataComplete sends the
 * reply (421 when the code stays non-zero). Otherwise 421 is sent here. The status is then set to
 * 5 and connect(false) is called.
 */
public void disconnectByServer()
{
    if ((transferFile != null) && (dataConn != null))
    { closeDataChannel(210, "Disconnected by the server."); }
    else
    { sendReply(421, "Disconnected by the server."); }
    
    setStatus(5);
    connect(false);
}

/**
 *	Process the client request. Called by the server who received
 *	a message from the client.
 */
@Override
public void fireDataEvent(byte[] message, boolean last)
{ processCommand(StringUtil.fromBytes(message)); }

/**
 *  Send reply after sending a command.
 */
public void sendReply(int code, String message)
{ sendReplyRaw(code, message, true); }

/**
 * A positive code is prefixed, with a space when flag is true. Multi-line replies pass false
 * together with text that starts with "-", which gives "211-Extensions supported:". A code of 0 or
 * less sends the text exactly as given. Each reply is relayed as event type 1 and logged at level
 * 2.
 */
public void sendReplyRaw(int code, String message, boolean flag)
{
    lastActivityTime = System.currentTimeMillis();
    if (code > 0)
    { message = code + (flag?" ":"") + message; }
    
    sendData(StringUtil.toBytes(message + newline));
    
    server.relayEvent(getConnectionId(), 1, message);
    // Log.
    if (getLogLevel() >= 2) {
        server.logMessage(getConnectionId(), 2,
                "Send " + message, "PITrail");
    }
}

/**
 *  Process the FTP command. Load parameters for the command.
 */
public void processCommand(String s)
{    
    // Only a trailing CRLF is removed; a line ending in a bare LF keeps the LF in its last token.
    lastActivityTime = System.currentTimeMillis();
    if (s.endsWith("\r\n")) {
        s = s.substring(0, s.length()-2);
    }
    
    String[] parts;
    // Splits at the first space only, so "RETR my file.txt" gives the verb "RETR" and the
    // parameter "my file.txt" with pCount 1. A leading space gives index 0, so the whole line
    // becomes the verb. Verbs are compared case-sensitively, so "retr" reaches the
    // unrecognized-command branch.
    int iBlank = s.indexOf(" ");
    if (iBlank > 0) {
        parts = new String[]{
            s.substring(0, iBlank),
            s.substring(iBlank+1)
        };
    }
    else { parts = new String[] { s }; }
    int    pCount    = parts.length-1;
    String command   = parts[0];
    String parameter = (pCount>0) ? parts[1] : "";
    String piTrail   = s;
    
    // Recorded before the transfer and login checks, so even a rejected verb becomes the
    // lastCommand that prepareUpload and onDataComplete later read.
    lastCommand = command;
    
    // Hide parameter of PASS command for PI trail.
    if (getMaskSensitive() && command.equals("PASS")) { piTrail = command+" "+"******"; }
    
    // Relayed as event type 0, for a received line, carrying the masked text when PASS masking is
    // on.
    server.relayEvent(getConnectionId(), 0, piTrail);
    
    //Log.
    if (getLogLevel() >= 2) {
        server.logMessage(getConnectionId(), 2,
                "Recv " + piTrail, "PITrail");
    }
    
    // A transfer is in progress: only ABOR is accepted.
    if ((transferFile != null) && !command.equals("ABOR")) {
        // ABOR is the only way out of a running transfer through this method; onDataComplete is
        // the other way transferFile is cleared.
        sendReply(503, "Bad sequence of commands.");
        return;
    }
    
    // User not yet logged in?
    if (!loggedIn &&
        !command.equals("AUTH") &&
        !command.equals("CLNT") &&
        !command.equals("FEAT") &&
        !command.equals("HELP") &&
        !command.equals("NOOP") &&
        !command.equals("OPTS") &&
        !command.equals("PASS") &&
        !command.equals("PBSZ") &&
        !command.equals("PROT") &&
        !command.equals("QUIT") &&
        !command.equals("SYST") &&
        !command.equals("USER"))
    {
        // The pre-login list covers greeting, TLS negotiation and login verbs only; ACCT, for
        // example, is refused here until login.
        sendReply(530, "Please log in with USER and PASS first.");
        return;
    }
    
    
    // Command received.
    if (command.equals("ABOR")) {
        // Close the data channel if open.
        if (closeDataChannel(-1, "Connection closed; transfer aborted.")) {
            // closeDataChannel gets -1, so a running transfer is reported with 204 if it was
            // sending and 206 otherwise. onDataComplete may already have replied before this 226
            // is sent, and 226 is sent only when closing raised no exception.
            sendReply(226, "ABOR command successful");
        }
    }
    else if (command.equals("AUTH")) {
        // SSL.
        if (getTlsMode() == 1) {
            // The reply texts give these TLS modes: 1 is implicit and 3 is disabled. Any other
            // mode accepts AUTH.
            sendReply(421, "The TLS mode is implicit. Please change it to automatic or explicit.");    
        }
        else if (getTlsMode() == 3) {
            sendReply(421, "TLS is disabled.");
        }
        else {
            // The 234 reply goes out in plain text before the handshake starts, and tlsActive is
            // set before the handshake result is known.
            sendReply(234, "Starting TLS...");
            tlsActive = true;
            // The handshake timeout is timeoutCount when a timeout is configured, otherwise 20. A
            // positive connection timeout takes precedence over both.
            int connectTimeout = (timeoutMillis > 0L) ? timeoutCount : 20;
            if(getConnectionTimeout() > 0) connectTimeout = getConnectionTimeout();
            startSslWithTimeout(connectTimeout);
        }
    }
    else if (command.equals("CLNT")) {
        if (pCount == 0) { sendReply(501, "Syntax error in parameters or arguments"); }
        else { sendReply(200, "Don't care"); }
    }
    else if (command.equals("OPTS")) {
        // Parameter missed?
        if (pCount == 0) { sendReply(501, "Syntax error in parameters or arguments"); return; }
        // "OPTS UTF8 ON" splits into 2 tokens and "OPTS MODE Z LEVEL 9" into 4, which sets the
        // level to 9. Any other token count or wording gets 502.
        String[] opts = StringUtil.split(parts[1], " ", true, false);
        int number = opts.length;
        // UTF8
        if (number == 2 &&
            (opts[0].equals("UTF8") || opts[0].equals("UTF-8")) &&
            opts[1].equals("ON"))
        {
            sendReply(202, "UTF8 mode is always enabled. No need to send this command.");
        }
        // Check for MODE 'Z' command.
        else if (number == 4 &&
                opts[0].equals("MODE") &&
                opts[1].equals("Z") &&
                opts[2].equals("LEVEL"))
        {
            try
            {
                // Any value that parses is stored; a non-numeric level falls to the catch block
                // and gets 501.
                compressionLevel = (int)StringUtil.parseLong(opts[3]);
                sendReply(200, "Set MODE 'Z' LEVEL '" + compressionLevel +
                        "' successfully.");
            }
            catch(Exception e)
            {
                sendReply(501, "Syntax error in parameters or arguments \"" +
                    opts[3] + "\"");
            }
        }
        else {
            sendReply(502, "Command not implemented");
        }
    }
    else if (command.equals("USER")) {
        // In TLS mode 4, USER and PASS are refused until AUTH has made tlsActive true.
        if (!tlsActive && getTlsMode() == 4) {
            sendReply(503, "Use AUTH first");
            return;
        }
        // USER with no argument logs in as "anonymous". PASS later checks whichever name was
        // stored last.
        username = (pCount>0) ? parts[1] : "anonymous";
        sendReply(331, "Password required for " + username);
    }
    else if (command.equals("PASS")) {
        // Require SSL before sending user password.
        if (!tlsActive && getTlsMode() == 4) {
            sendReply(503, "Login with USER first");
            return;
        }
        // If PASS comes without a USER, the name checked is the initial "".
        String password = (pCount>0) ?  parts[1] : "";
        if (checkLogin(username, password)) {
            sendReply(230, "Logged on");
            loggedIn = true;
        }
        else {
            sendReply(530, "Login or password incorrect");
        }
    }
    else if (command.equals("PASV")) {
        // The data connection is opened before the reply so that buildPassiveReply can report the
        // port it is bound to.
        openDataConnection(true, null);
        sendReply(227, "Entering Passive Mode " +
                buildPassiveReply(false));
    }
    else if (command.equals("EPSV")) {
        openDataConnection(true, null);
        sendReply(229, "Entering extended Passive Mode " +
                buildPassiveReply(true));
    }
    else if (command.equals("PORT")) {
        // With no server, active mode is allowed.
        if ((server == null) || server.getAllowActiveMode()) {
            if (pCount != 1) {
                sendReply(501, "Syntax error in parameters or arguments");
            }
            else {
                // Gives "host port", or null when the argument has the wrong number of pieces or a
                // piece does not parse.
                String dataAddress = parseAddress(parts[1], false);
                // Failed to parse address?
                if (dataAddress == null) {
                    sendReply(451, "Failed to parse address \"" + parts[1] + "\".");
                }
                // Active mode connects only back to the client's own address.
                else if (!isClientAddress(dataAddress)) {
                    // The data connection is only made to the host of the control connection; any
                    // other host gets 501.
                    sendReply(501, "Illegal PORT command: address \"" + parts[1] + "\" is not the client's.");
                }
                else {
                    openDataConnection(false, dataAddress);
                    sendReply(200, "Entering Active Mode, PORT command successful.");
                }
            }
        }
        else {
            sendReply(421, "ActiveMode is disabled. Please enable it.");
        }
    }
    else if (command.equals("EPRT")) {
        if ((server == null) || server.getAllowActiveMode()) {
            if (pCount != 1) {
                sendReply(501, "Syntax error in parameters or arguments");
            }
            else {
                String dataAddress = parseAddress(parts[1], true);
                // Failed to parse address?
                if (dataAddress == null) {
                    sendReply(451, "Failed to parse address \"" + parts[1] + "\".");
                }
                // Active mode connects only back to the client's own address.
                else if (!isClientAddress(dataAddress)) {
                    sendReply(501, "Illegal EPRT command: address \"" + parts[1] + "\" is not the client's.");
                }
                else {
                    openDataConnection(false, dataAddress);
                    sendReply(200, "Entering Active Mode, EPRT command successful.");
                }
            }
        }
        else {
            sendReply(421, "ActiveMode is disabled. Please enable it.");
        }
    }
    else if (command.equals("SYST")) {
        // Send system type.
        String serverTitle = server.getServerTitle();
        // serverTitle must not be null; an empty title falls back to the RFC 959 system name.
        if (serverTitle.length() == 0) { serverTitle = systemType; }
        sendReply(215, serverTitle);
    }
    else if (command.equals("FEAT")) {
        boolean enableCompression = ( (server != null) && server.getAllowCompression() ) ? true : false;
        // Multi-line reply: the text after the code starts with "-".
        sendReplyRaw(211, "-Extensions supported:" + newline +
            " MDTM" + newline +
            " REST STREAM" + newline +
            " SIZE" + newline +
            (enableCompression ? " MODE Z" + newline : "") +
            " MLST type*;size*;modify*;" + newline +
            " MLSD" + newline +
            " AUTH TLS" + newline +
            " PROT" + newline +
            " PBSZ" + newline +
            " UTF8" + newline +
            " CLNT" + newline +
            " MFMT" + newline +
            " EPSV" + newline +
            " EPRT" + newline +
            "211 END", false);
    }
    else if (command.equals("PWD")) {
        sendReply(257, "\"" + workingDir + "\" is the current directory.");
    }
    else if (command.equals("CWD")) {
        if (pCount != 1) { sendReply(501, "Syntax error in parameters or arguments"); }
        else
        {
            // The working directory changes only if changeDirectory succeeds, and the reply shows
            // the new value read back from it.
            String dir = resolvePath(parts[1]); 
            String[] rtMsg = {""};
            
            if (changeDirectory(getWorkingDir(), dir, rtMsg))
            {
                sendReply(250, "\"" + getWorkingDir() +
                        "\" is the current directory.");
            }
            else {
                sendReply(450, "Failed to change directory - " + rtMsg[0]);
            }
        }
    }
    else if (command.equals("CDUP")) {
        // Parameter missed?
        if (pCount != 0) { sendReply(501, "Syntax error in parameters or arguments"); }
        else {
            // Example: with root "/", a working directory of "/a/b" gives parent "/a", and "/a"
            // gives index 0 and parent "/". With root "/data" and working directory "/data", the
            // lengths are equal, so the reply is 450. The root check is a plain string-prefix
            // test.
            boolean cdupDone = false;
            if (getWorkingDir().length() > getHomeDir().length()) {
                // Get the parent of working directory.
                int iPos = getWorkingDir().lastIndexOf("/");
                if (iPos >= 0){
                    String parent = StringUtil.substring(getWorkingDir(), 0, iPos);
                    // The parent of a top-level directory is the root.
                    if (iPos == 0) { parent = "/"; }
                    // And above the home directory not allowed.
                    if (parent.startsWith(getHomeDir())) {
                        String rtMsg[] = {""};
                        if (changeDirectory(getWorkingDir(), parent, rtMsg)) {
                            sendReply(200, "CDUP successful." +
                                    "\"" + getWorkingDir() +
                                    "\" is the current directory.");
                        }
                        else {
                            sendReply(450, "Field to CDUP - " + rtMsg[0]);
                        }
                        cdupDone = true;
                    }
                }
            }
            // Failed to do CDUP. No such parent directory.
            if (!cdupDone) {
                sendReply(450, "Failed to CDUP. No parent directory.");
            }
        }
    }
    else if (command.equals("REST")) {
        // REST is accepted only after PASV, EPSV, PORT or EPRT has left a non-idle data
        // connection. The offset is stored on that connection, and prepareDownload or
        // prepareUpload reads it later to skip or seek.
        if (pCount != 1) {
            sendReply(501, "Syntax error in parameters or arguments");
        }
        else if ((dataConn != null) &&
            !dataConn.isIdle())
        {
            try {
                long offset = StringUtil.parseLong(parts[1]);
                dataConn.setOffset(offset);
                sendReply(350, "Restarting at " + offset + ". Send STOR or RETR");
            } catch(Exception e){
                sendReply(503, "Bad sequence of commands.");
            }
        }
        else {
            sendReply(503, "Bad sequence of commands.");
        }
    }
    else if (command.equals("RETR")) {
        if (pCount != 1) {
            sendReply(501, "Syntax error in parameters or arguments");
        }
        else {
            // 150 is sent before waiting for the client to connect. prepareDownload returns 0 when
            // done (226), 1 on failure (450) or 2 when the data connection took a stream. In that
            // last case no reply is sent here, because onDataComplete sends it when the transfer
            // ends.
            String path = resolvePath(parts[1]);
            String[] errMsg = {""};
            transferPath = path;
            
            sendReply(150, "Opening data channel for download from server of file \"" +
                    path + "\"");
            
            // Uses dataConn directly, so an earlier PASV, EPSV, PORT or EPRT is required. A
            // ProviderException from the wait leaves this method without a 226 or 450.
            waitForDataConnection();
            
            // Ask relays and gateways to prepare downloading.
            int _r = prepareDownload(path, errMsg);
            
            // Return status.
            if (_r ==0) {
                sendReply(226, "Successfully transferred \"" +
                        path + "\"");
            }
            else if (_r ==1) {
                sendReply(450, "Failed to download file \"" +
                        path + "\" - " + errMsg[0]);	
            }
        }
    }
    else if (command.equals("STOR")) {
        if (pCount != 1) {
            sendReply(501, "Syntax error in parameters or arguments");
        }
        else {   	
            // STOR calls prepareUpload with append and unique both false. The 0, 1 and 2 results
            // mean the same as for RETR.
            String path = resolvePath(parts[1]);
            String[] errMsg = {""};
            transferPath = path;

            sendReply(150, "Opening data channel for upload to server of file "+
                    "\"" + path + "\"");
            
            waitForDataConnection();
            
            // Ask relays and gateways to upload files to the server.
            int result = prepareUpload(path, false, false, errMsg, null);
            
            // Return status.
            if (result ==0) {
                sendReply(226, "Successfully transferred \"" +
                        path + "\"");
            }
            else if (result ==1) {
                sendReply(450, "Failed to upload file \"" +
                        path + "\" - " + errMsg[0]);	
            }
        }
    }
    else if (command.equals("APPE")) {
        if (pCount != 1) {
            sendReply(501, "Syntax error in parameters or arguments");
        }
        else {   	
            // APPE differs from STOR only in passing append as true. A new file is then opened in
            // append mode, unless a REST offset makes prepareUpload seek instead.
            String path = resolvePath(parts[1]);
            String[] errMsg = {""};
            transferPath = path;

            sendReply(150, "Opening data channel for upload to server of file "+
                    "\"" + path + "\"");
            
            waitForDataConnection();
            
            // Ask relays and gateways to upload files to the server.
            int result = prepareUpload(path, true, false, errMsg, null);
            
            // Return status.
            if (result == 0) {
                sendReply(226, "Successfully transferred \"" +
                        path + "\"");
            }
            else if (result ==1) {
                sendReply(450, "Failed to upload file \"" +
                        path + "\" - " + errMsg[0]);	
            }
        }
    }
    else if (command.equals("STOU")) {
        if (pCount != 1) {
            sendReply(501, "Syntax error in parameters or arguments");
        }
        else {
            // STOU passes append and unique as true. newPath starts as the requested path, and
            // prepareUpload replaces it when it has to choose a new name, which the 226 reply then
            // reports.
            String path = resolvePath(parts[1]);
            String[] errMsg = {""};
            String[] newPath = {path};
            transferPath = path;
            sendReply(150, "Opening data channel for upload to server of file "+
                    "\"" + path + "\"");
            
            
            waitForDataConnection();
            
            // Ask the relays and gateways for uploading.
            int result = prepareUpload(path, true, true, errMsg, newPath);
            
            // Return status.
            if (result ==0) {
                sendReply(226, "Successfully transferred \"" +
                        path + "\" to \"" + newPath[0] + "\"");	
            }
            else if (result ==1) {
                sendReply(450, "Failed to upload file \"" +
                        path + "\" - " + errMsg[0]);	
            }
        }
    }
    else if (command.equals("MFMT")) {
        if (pCount != 1) {
            sendReply(501, "Syntax error in parameters or arguments");
        }
        else {
            // Expects a time token followed by a path. A path containing a space splits into more
            // than two pieces and gets 501.
            String[] pars = StringUtil.split(parts[1], " ", true, false);
            if (pars.length != 2) { sendReply(501, "Syntax error in parameters or arguments"); }
            else {
                String path = resolvePath(pars[1]);
                String[] errMsg = {""};
                transferPath = path;
                // Attribute modified.
                if (setFileModifiedTime(path, pars[0], errMsg)) {
                    sendReply(213, "modify=" + pars[0] + ";" + path);
                }
                else {
                    sendReply(450, "Failed to set modified time for \"" + path + "\" - " + errMsg[0]);
                }
            }
        }
    }
    else if (command.equals("MDTM")) {
        if (pCount != 1) {
            sendReply(501, "Syntax error in parameters or arguments");
        }
        else {
            String path = resolvePath(parts[1]);
            String[] errMsg = {""};
            String[] info = {""};
            // SIZE and MDTM both go through getFileAttribute. An MDTM failure replies 550 here,
            // while a SIZE failure replies 450.
            if (getFileAttribute( path, command, info, errMsg)) {
                sendReply(213, info[0]);
            }
            else {
                sendReply(550, "Failed to get file modified time for \"" +
                        path + "\" - " + errMsg[0]);
            }
        }
    }
    else if (command.equals("DELE")) {
        if (pCount != 1) {
            sendReply(501, "Syntax error in parameters or arguments");
        }
        else {
            String path = resolvePath(parts[1]);
            String[] errMsg = {""};
            transferPath = path;
            // File deleted or not?
            if (deleteFile(path, errMsg)) {
                sendReply(250, "File \"" + path + "\" was deleted successfully.");
            }
            else {
                sendReply(450, "Failed to delete file \"" + path + "\" - " + errMsg[0]);
            }
        }
    }
    else if (command.equals("RMD")) {
        if (pCount != 1) {
            sendReply(501, "Syntax error in parameters or arguments");
        }
        else {
            // RMD and MKD normalize against the working directory directly, with the same call
            // resolvePath makes.
            String realDir = PathUtil.normalizePath(getWorkingDir(), parts[1]);
            String[] errMsg = {""};
            // Directory removed?
            if (removeDirectory(realDir, errMsg)) {
                sendReply(250, "Directory \"" + realDir + "\" was deleted successfully.");
            } else {
                sendReply(450, "Failed to remove directory \"" + realDir + "\" - " + errMsg[0]);
            }
        }
    }
    else if (command.equals("MKD")) {
        if (pCount != 1) {
            sendReply(501, "Syntax error in parameters or arguments");
        }
        else {
            String realDir = PathUtil.normalizePath(getWorkingDir(), parts[1]);
            String[] errMsg = {""};
            // Dir created?
            if (createDirectory(realDir, errMsg)) {
                sendReply(257, "Directory \"" + realDir + "\" was created successfully.");
            }
            else {
                sendReply(450, "Failed to create directory \"" + realDir + "\" - " + errMsg[0]);
            }
        }
    }
    else if (command.equals("RNFR")) {
        if (pCount != 1) {
            sendReply(501, "Syntax error in parameters or arguments");
        }
        else {
            // Only stores the source path; RNTO reads it back from transferPath. Existence is
            // checked only when there is a local home; without one, 350 is always sent.
            String path = resolvePath(parts[1]);
            transferPath = path;
            // Check if file exists.
            if (getAccountHome().length() > 0) {
                if (toFile(path).exists()) {
                    sendReply(350, "\"" + path + "\" exists, ready for destination name.");
                }
                else {
                    sendReply(550, "\"" + path + "\" not found.");  
                }
            }
            else {
                sendReply(350, "\"" + path + "\" exists, ready for destination name.");
            }
        }
    }
    else if (command.equals("STRU")) {
        // Only file structure is accepted; "f" passes because of the upper-casing.
        if ((pCount == 1) && parts[1].toUpperCase().equals("F")) {
            sendReply(200, "Set STRU 'F' successfully.");
        }
        else {
            // Other structures not supported.
            sendReply(504, "STRU don't support parameters other than 'F'.");
        }
    }
    else if (command.equals("MODE")) {
        // modeZ is read only when a data connection is opened, so MODE Z sent after PASV or PORT
        // does not change the connection that is already open.
        if ((pCount == 1) && parts[1].toUpperCase().equals("S")) {
            sendReply(200, "Set MODE 'S' successfully.");
        }
        else if ((pCount == 1) && parts[1].toUpperCase().equals("Z")) {
            if ( (server != null) && server.getAllowCompression() ) {
                modeZ = true;
                sendReply(200, "Set MODE 'Z' successfully.");
            }
            else {
                modeZ = false;
                sendReply(504, "MODE Z not enabled");
            }
        }
        else {
            // Other modes not supported.
            sendReply(504, "MODE don't support parameters other than 'S' and 'Z'.");
        }
    }
    else if (command.equals("RNTO")) {
        if (pCount != 1) {
            sendReply(501, "Syntax error in parameters or arguments");
        }
        else {
            // Renames from transferPath. If RNFR never set it, the source is the last path any
            // other command stored there, or "".
            String path = resolvePath(parts[1]);
            String[] errMsg = {""};
            // Ask the relays and gateways to rename the file.
            if (renameFile(transferPath, path, errMsg)) {
                sendReply(250, "Renamed \"" + transferPath + "\" to \"" +
                        path + "\" successfully.");
            }
            else {
                sendReply(450, "Failed to rename \"" + transferPath + "\" to \"" +
                        path + "\" - " + errMsg[0]);
            }
        }
    }
    else if (command.equals("SIZE")) {
        if (pCount != 1) {
            sendReply(501, "Syntax error in parameters or arguments");
        }
        else {
            String path = resolvePath(parts[1]);
            String[] fileSize = {""};
            String[] errMsg =  {""};
            // Attribute received.
            if (getFileAttribute(path, command, fileSize, errMsg)) {
                sendReply(213, fileSize[0]);
            }
            else {
                sendReply(450, "Failed to get size of \"" + path + "\" - " + errMsg[0]);
            }
        }
    }
    else if (command.equals("TYPE")) {
        // The comparison is case-sensitive, so "TYPE a" gets 501. Other parameters such as "A N"
        // are rejected too.
        if ((pCount != 1) || !(
            parts[1].equals("A") || parts[1].equals("I")))
        {
            sendReply(501, "Unsupported type. Supported types are 'I' and 'A'");
        }
        else  {
            transferType = (parts[1].equals("A")) ? 1 : 2;
            sendReply(200, "Type set to " + parts[1]);
        }
    }
    else if (command.equals("NLST") ||
             command.equals("LIST")  ||
             command.equals("MLSD")  ) {
        String[] list = {""};
        // Without an argument the working directory is resolved and listed.
        String path = resolvePath( pCount == 1 ? parts[1] : "");
        String[] message = {""};
        sendReply(150, "Opening data channel for directory listing of \"" + path + "\"");
    
        // Wait for the data connection.
        waitForDataConnection();
        // List successful.
        if (listDirectory(command, path, list, message)) {
                // Send the listing over the data channel.
                String data = list[0];
                // The listing is sent as pending bytes, and the loop busy-waits until sending
                // stops, so the 226 reply never comes before the data. An earlier PASV, EPSV, PORT
                // or EPRT is required, because dataConn is used directly.
                dataConn.setPendingData(StringUtil.toBytes(data));
                
                // Wait until the listing has been sent out.
                while (dataConn.isSending()) { waitShort(); }
                sendReply(226, "Successfully transferred \"" + path + "\"");
            }
            // List failed.
            else {
                sendReply(503, "Failed to list directory - " + message[0]);
            }
    }
    else if (command.equals("MLST")) {
        // MLST answers on the control channel. listDirectory produces the complete text, which is
        // sent without a code prefix.
        String[] rtData = {""};
        String path = resolvePath(pCount == 1 ? parts[1] : "");
        String[] rtMsg = {""};
        // List successful.
        if (listDirectory(command, path, rtData, rtMsg)) { sendReply(-1, rtData[0]); }
        // List failed.
        else {
            sendReply(503, "Failed to list directory - " + rtMsg[0]);
        }
    }
    else if (command.equals("HELP")) {
        sendReplyRaw(214,"-The following commands are recognized:"+newline+
            " ABOR   ADAT   ALLO   APPE   AUTH   CDUP   CLNT   CWD"+newline+
            " DELE   EPRT   EPSV   FEAT   HASH   HELP   LIST   MDTM"+newline+
            " MFMT   MKD    MLSD   MLST   MODE   NLST   NOOP   OPTS"+newline+
            " PASS   PASV   PBSZ   PORT   PROT   PWD    QUIT   REST"+newline+
            " RETR   RMD    RNFR   RNTO   SITE   SIZE   STOR   STOU"+newline+
            " SYST   TYPE   USER"+newline+
            "214 Have a nice day." , false);
    }
    else if (command.equals("ALLO")) {
        // ALLO, ACCT and NOOP are accepted without any action. The flag is false, so no space
        // separates the code from the text.
        sendReplyRaw(202, "OK", false);
    }
    else if (command.equals("ACCT")) {
        sendReplyRaw(202, "OK", false);
    }
    else if (command.equals("NOOP")) {
        sendReplyRaw(200, "OK", false);
    }
    // PBSZ
    else if (command.equals("PBSZ")) {
        // PBSZ is accepted without checking its argument.
        sendReply(200, "OK");
    }
    // PROT
    else if (command.equals("PROT")) {
        // Clear
        if ((pCount == 1) && parts[1].toUpperCase().equals("C")) {
            // Clear data channels are refused with 534, and S and E with 536. "P", any other value
            // and a missing parameter all get 200.
            sendReply(534, "Protection level C not allowed");
        }
        // Unsupported level S and E
        else if ((pCount == 1) && (parts[1].toUpperCase().equals("S") || 
        		                   parts[1].toUpperCase().equals("E"))) {
            sendReply(536, "Protection level " + parts[1] + " not supported");    
        }
        // Other levels.
        else {
            sendReply(200, "OK");
        }
    }
    else if (command.equals("QUIT")) {
        // Close connection.
        closeDataChannel(210, "Disconnected by the client");
        // This branch only closes the data channel and says goodbye; it does not close the control
        // connection itself.
        sendReply(221, "Goodbye");
    }
    else {
        // The default 500 text is handed to the server in a one-element array. relayReply may
        // replace it, and the final text is sent without a code prefix.
        String[] reply = {"500 Command \"" + command + "\" Unrecognized"};
        server.relayReply(getConnectionId(), command, parameter, reply);
        sendReply(-1, reply[0]);
    }
}

// Initialize data channel according to parameters.
private void openDataConnection(boolean isPassive, String dataAddress)
{
    // A new DiConnection is built for every PASV, EPSV, PORT and EPRT and replaces the reference
    // to the previous one. It shares syncObject with this session, which prepareDownload and
    // prepareUpload notify when a stream is ready.
    dataConn = new DiConnection(this, syncObject);
    dataConn.setRemoteHost(server.getPassiveHost());
    if (!StringUtil.isEmpty(getLocalHost())) {
        dataConn.setLocalHost(getLocalHost());
    }
    // The session's Timeout (the server's DefaultTimeout): the DI worker's sends block on it.
    dataConn.setTimeout(getTimeout());
    dataConn.setModeZEnabled(modeZ);
    dataConn.setModeZLevel(compressionLevel);
    try {
        // The data channel takes the control connection's transport settings.
        dataConn.setIpVersion(getIpVersion());
        dataConn.setAutoReconnect(false);
        dataConn.setKeepAliveCount(getKeepAliveCount());
        dataConn.setConnectionTimeout(getConnectionTimeout());
        dataConn.setLogSslPackets(getLogSslPackets());
        dataConn.setLogLevel(getLogLevel());
        dataConn.setFirewall(getFirewall());
        dataConn.setCharset(getCharset());
        // Buffer sizes.
        dataConn.setBufferSize(bufferSize4);
        dataConn.setMaxTransferBufferSize(maxBufferSize);
        dataConn.setInBufferSize(getInBufferSize());
        dataConn.setOutBufferSize(getOutBufferSize());
        dataConn.setTcpNoDelay(getTcpNoDelay());
        dataConn.setLinger(getLinger());
        dataConn.setTcpKeepAlive(getTcpKeepAlive());
        dataConn.setKeepAliveTime(getKeepAliveTime());
        dataConn.setKeepAliveInterval(getKeepAliveInterval());
        dataConn.setProxyExceptionsList(getProxyExceptionsList());
        dataConn.setUseDefaultCredentials(getUseDefaultCredentials());
        dataConn.setUseNtlmV2(getUseNtlmV2());
        dataConn.setKerberosSpn(getKerberosSpn());
        // SSL: on the data channel the server is the TLS server (RFC 4217).
        dataConn.setSslMode(!tlsActive && getTlsMode() != 1 ? 3 : 0);
        dataConn.setSslClientMode(false);
        dataConn.setSslEnabledProtocols(getSslEnabledProtocols());
        dataConn.setPrivateCertificate(getPrivateCertificate());
        dataConn.setOwner(this);
        dataConn.setSslEnabledCipherSuites(getSslEnabledCipherSuites());
        dataConn.sslProviderName = sslProviderName;
        dataConn.copySslFlags(this);
        dataConn.setSslOptions(getSslOptions());
        dataConn.setMaxTransferRate(getMaxTransferRate());
        // The data channel resumes the control connection's TLS session.
        dataConn.setReuseSslSession(getSslEnabled());
        if (getSslEnabled()) {
            dataConn.setSocketFactoryArg(getSocketFactoryArg());
            dataConn.setSslSocketArg(getSslSocketArg());
        }
        if ( getSslEnabled() ) {
            dataConn.setSslSessionObject(getSslSessionObjectValue());
            dataConn.setSslSessionInfo(getSslSessionInfo());
			
            // Passes the session reuse requirement to the connection as a name=value setting
            // string.
            dataConn.getConfigValueByName(
	            "SSLRequireReuseSSLSession=" + ( getSslSessionReuse() ? "True" : "False" )
	        );
        }
        if(!StringUtil.isEmpty(getLocalHost())) dataConn.setLocalHost(getLocalHost());
    }catch(ProviderException e1){
    	// A provider error while copying settings is reported, but the connection is still opened
    	// afterwards.
    	reportError(e1.getErrorCode(), e1.getMessage());
    }
    
    if (!isPassive) {
        // Active mode: connect to the address given by the client.
        String[] pars = StringUtil.split(dataAddress, " ", true, false);
        // Active mode uses a fixed timeout of 20 instead of the session timeout set above. Host
        // and port come from the "host port" string built by parseAddress.
        dataConn.setTimeout(20);
        dataConn.setRemoteHost(pars[0]);
        dataConn.setRemotePort((int)StringUtil.parseLong(pars[1]));
    }else{
        if (server != null) {
            // In passive mode the connection listens within the server's data port range. A
            // negative server data port is clamped to 0.
            dataConn.setPortRange(server.getDataPortRange());
            // Without a DIPortRange the server has no port to give (-1): any free port.
            dataConn.setLocalPort(Math.max(server.getDataPort(), 0));
        }
    }
    
    // Opens in listening mode for passive and in connecting mode for active; the transfer itself
    // waits for waitForDataConnection and a stream.
    dataConn.open(isPassive);
}

/**
 *  Wait for the client to establish a connection so the content
 *  of the data channel (file or result of directory listing)
 *  can be transferred.
 *  <p>
 *  This method blocks until the connection is changed to the
 *  active status. In case of error, an ProviderException
 *  exception is thrown.
 */
private void waitForDataConnection()
{
    // Polls until the data connection is active. It also returns when the control connection
    // drops, and in that case the data connection may still be inactive. Error 293, a data-channel
    // TLS session that could not be resumed, is answered with 425 before the exception is
    // rethrown.
    while (isConnected() && !dataConn.isActive()) {
        try { waitShort(); }
        catch(ProviderException ex) {
            if (ex.getErrorCode() == 293) {
                // Failed to resume TLS session.
                sendReply(425, "Unable to build data connection: TLS session of data connection not resumed.");
            }
            throw ex;
        }
    }
}

/**
 *	Close the data channel and report the result of a running transfer.
 */
private boolean closeDataChannel(int status, String msg)
{
    // isSending is read before destroy so the direction of the transfer is still known. With a
    // negative status, a download (sending) becomes 204 and an upload becomes 206. onDataComplete
    // then receives direction 1 or 0. Without a running transfer, only the connection is
    // destroyed. Any exception makes this return false.
    try {
        if (dataConn != null) {
            boolean isSending = dataConn.isSending();
            dataConn.destroy();
            if (transferFile != null) {
                if (status < 0) {
                    status = isSending ? 204 : 206;
                }
                onDataComplete(isSending ? 1 : 0, status, msg);
            }
        }
        return true;
    } catch(Exception e) { return false; }
}

private String buildPassiveReply(boolean isExtended)
{
    String dataHost = dataConn.getLocalHost();
    int dataPort = dataConn.getLocalPort();
    // Address configured on the server takes precedence.
    if ( (server != null) && !StringUtil.isEmpty(server.getPassiveHost()) ) {
        dataHost = server.getPassiveHost(); 
    }
    
    if (isExtended)
    { return "(|||" + dataPort + "|)"; }
    else {
        StringBuffer buf = new StringBuffer();
        if (dataHost.equals("0.0.0.0"))
        { dataHost = HashtableUtil.localIpv4Address(); }
        buf.append("(");
        String[] pieces = StringUtil.tokenize(dataHost, ".");
        for (int i=0; i < pieces.length; i++)
        {
            buf.append(pieces[i]);
            buf.append(",");
        }
        buf.append((dataPort >>  8) + ",");
        buf.append((dataPort &  0xFF) + ")");
        
        return buf.toString();
    }
}

/**
 * Turns a PORT or EPRT argument into "host port". For EPRT the argument must split on "|" into
 * exactly three pieces, and the second and third are joined by a space. For PORT, six
 * comma-separated numbers a,b,c,d,p1,p2 become "a.b.c.d p1*256+p2", so p1=195 and p2=80 give port
 * 50000. The parts are not range-checked, and parse errors give null.
 */
private String parseAddress(String addr, boolean isExtended)
{
    String[] pieces;
    
    if (isExtended) {
        pieces = StringUtil.split(addr, "|", true, false);
        if (pieces.length != 3) { return null; }
        return pieces[1] + " " + pieces[2];
    }
    else {
        pieces = StringUtil.split(addr, ",", true, false);
        try {
            if (pieces.length != 6) { return null; }
            
            int i1 = (int)StringUtil.parseLong(pieces[0]);
            int i2 = (int)StringUtil.parseLong(pieces[1]);
            int i3 = (int)StringUtil.parseLong(pieces[2]);
            int i4 = (int)StringUtil.parseLong(pieces[3]);
            int i5 = (int)StringUtil.parseLong(pieces[4]);
            int i6 = (int)StringUtil.parseLong(pieces[5]);
            
            return i1 + "." + i2 + "." + i3 + "." + i4 + " " + (i5*256+i6);
        } catch(Exception e) { return null; }
    }
}

// Whether the host of a parsed PORT/EPRT address is the control connection's remote address.
private boolean isClientAddress(String dataAddress)
{
    // Both names go through InetAddress.getByName, which may use DNS for a host name, and the
    // resulting addresses are compared. An empty client IP or any lookup error gives false.
    String clientIp = getRemoteHostIp();
    try {
        return clientIp.length() > 0 &&
            java.net.InetAddress.getByName(StringUtil.split(dataAddress, " ", true, false)[0])
                .equals(java.net.InetAddress.getByName(clientIp));
    } catch(Exception e) { return false; }
}

/**
 * Every client path passes through here, so relative names are resolved against workingDir.
 */
private String resolvePath(String path)
{
    return PathUtil.normalizePath(getWorkingDir(), path);
}

private File toFile(String path)
{
    return resolveFile(path, false);
}

/**
 * Resolves the client path, then maps it under the account home with resolveAgainstRoot. The
 * server may rewrite the name through ignoreNames, except when isSubDir is true. Returns null when
 * there is no local home, so callers check getAccountHome first.
 */
private File resolveFile(String path, boolean isSubDir)
{
    String[] _ps;
    path = resolvePath(path);
    if (getAccountHome().length() > 0) {
        _ps = new String[] {
            PathUtil.resolveAgainstRoot( getAccountHome(), getHomeDir(), path)
        };
        // Let the server adjust the local name.
        if (!isSubDir && server != null) { server.ignoreNames(_ps); }
        return new File(_ps[0]);
    }
    return null;
}

/**
 *  Log data channel info to the server.
 */
public void logDataInfo(DiConnection si, int level, String message)
{  if (server != null) { server.fireError(getConnectionId(), level, "[DI] "+message); } }

/**
 *	onStatus
 */
public void onDataStatus(DiConnection si, int status)
{ setStatus(status); }

/**
 *  Log a data channel message.
 */
public void logDataMessage(DiConnection si, String message)
{ if (server != null) { server.logInfo(getConnectionId(), "[DI] "+message); } }

/**
 *  Log a data channel event at the given level.
 */
public void logDataEvent(DiConnection si, int level, String fact, String title)
{ if (getLogLevel() >= level)
    { server.logMessage(getConnectionId(), level, "[DI] "+fact, title); }
}

/**
 *  Pass a data channel status to the server.
 */
public void notifyDataEvent(int status)
{
    // Data-channel status events are tagged with the current transfer path.
    if (server != null) {
        server.relayLog(getConnectionId(), getTransferPath(), status);
    }
}

/**
 *  Pass a transferred data block to the server.
 */
public void notifyDataBlock(int direction, long blockLen, byte[] buffer)
{
    // Each block of the transfer is passed on with its direction, length and bytes, tagged with
    // the current transfer path.
    if (server != null) {
        server.relayData(getConnectionId(), getTransferPath(),
                direction, blockLen, buffer);
    }
}

/**
 *  Called when a data transfer has ended.
 */
public void onDataComplete(int status, int code, String msg)
{
    // _i32 starts as the completion code, so a non-zero code is treated as a failure unless the
    // relay sets it to 0. For a download (1) the relay call is relayUpload in its after-transfer
    // form, and for an upload (0) it is relayStore. Code 301 maps to 426, 210 to 421 and any other
    // failure to 450. Replies are sent only if the control connection is still up. Clearing
    // transferFile at the end re-enables commands.
    if (server != null) {
        server.relayMessage(getConnectionId(), getTransferPath(), status, code,
                msg);
    }
    
    
    int[] _i32 = {code};
    String[] errMsg = {msg};
    // Download (data sent to the client).
    if (status == 1) {
        if (server != null) {
            server.relayUpload(getConnectionId(), transferFile, (dataConn == null) ? 0 : dataConn.getOffset(), false, new String[] {localPath}, _i32, errMsg);
        }
        if (_i32[0] != 0) { reportError(_i32[0], errMsg[0]); }
        if (isConnected()) {
            if (_i32[0] != 0) {
                if (code == 301) {
                    sendReply(426, errMsg[0]);
                }
                else if (code == 210) {
                    sendReply(421, errMsg[0]);
                }
                else {
                    sendReply(450, "Failed to download file \"" +
                            transferFile + "\" - " + errMsg[0]);
                }
            }
            else {
                sendReply(226, "Successfully transferred \"" +
                         transferFile + "\"");
            }
        }
    }
    // Upload (data received from the client).
    if (status == 0) {
        if (server != null) {
            server.relayStore(getConnectionId(), transferFile,
                    (dataConn == null)
                        ? 0 : dataConn.getOffset(),
                    lastCommand.equalsIgnoreCase("APPE"),
                    lastCommand.equalsIgnoreCase("STOU"),
                    false, new String[] {localPath}, _i32, errMsg);
        }
        if(_i32[0] != 0) { reportError(_i32[0], errMsg[0]); }
        if(isConnected()) {
            if (_i32[0] != 0) {
                if (code == 301) {
                    sendReply(426, errMsg[0]);
                }
                else if (code == 210) {
                    sendReply(421, errMsg[0]);
                }
                else {
                    sendReply(450, "Failed to upload file \"" +
                            transferFile + "\" - " + errMsg[0]);
                }
            }
            else {
                sendReply(226, "Successfully transferred \"" +
                        transferFile + "\"");
            }
        }
    }
    
    transferFile = null;
    localPath = null;
}

//--------------------------FTP command methods---------------------------------
public boolean checkLogin(String user, String pwd)
{ return server.loginUser(this, user, pwd); }

/**
 * Prepare downloading in the server.
 * 
 *  @param path
 *  @param errMsg out[0] is error message returned.
 *  @return int status (0-done, 1-error, 2-need DI proc)
 */
public int prepareDownload(String path, String[] errMsg)
{
    // Initialization.
    int[] errCode = {0};
    // The path goes through four stages: the local file under the home, then relayUpload before
    // the transfer, which may change binaryPath or fail, then a stream taken from the file or from
    // fileData, and finally the data connection. Returns 1 after destroying the channel on
    // failure, 2 once a stream is handed over, and 0 when the relay finished the download with
    // nothing to send.
    String[] binaryPath = { "" };
    // Account HOME directory?
    if ((dataInput == null) &&
        (getAccountHome().length() > 0))
    {
        try {
            File myFile = toFile(path);
            if (myFile != null) {
                binaryPath[0] = myFile.getCanonicalPath();
            }
        }catch(Exception e) {}
    }
    
    // Any stream left from before is discarded, so only the relay or this method decides what is
    // sent.
    dataInput = null;
    server.relayUpload(getConnectionId(),
            path, dataConn.getOffset(), true, binaryPath,
            errCode, errMsg);
    // File transfer status updated?
    if (errCode[0] != 0) {
        reportError(errCode[0], errMsg[0]);
        // Close data channel.
        dataConn.destroy();
        return 1;
    }
    // True when no file data is set.
    boolean isResult = (fileData == null) || (fileData.length == 0);
    if ((dataInput == null) &&
        isResult &&
        !StringUtil.isEmpty(binaryPath[0]))
    {
        // Open input file stream from absolute path.
        localPath = binaryPath[0];
        File myFile = new File(binaryPath[0]);

        // Directories and missing paths fail with 203. That code stays in errCode and is not
        // reported; the RETR handler sends errMsg in its 450 reply.
        if(!myFile.isFile()) {
            errCode[0] = 203;
            errMsg[0] = "File \"" + path + "\" does not exist.";
            // Close data channel.
            dataConn.destroy();
            return 1;
        }
        
        try {
            dataInput = new FileInputStream(myFile.getCanonicalPath());
            // A REST offset is applied by skipping that many bytes of the file before the stream
            // is handed over.
            if (dataConn.getOffset() > 0) {
                ((FileInputStream)dataInput).skip(dataConn.getOffset());
                logInfo("Restart transferring file from " + dataConn.getOffset() + ".");
            }
            
            logInfo("Downloaded server file at \""
                    + path + "\"(" + myFile.getCanonicalPath() + ")");
        }catch(IOException e) {
            errCode [0] = 203;
            errMsg [0] = "Failed to create input file stream: " +
                    ProviderException.describe(e);
            // Close data channel.
            dataConn.destroy();
            return 1;
        }
    }else if ((dataInput != null) && isResult) {
        // Log
        logInfo("Downloaded server file at \"" +
                        path + "\"(InputStream)");
    }
    // Send the file data if it is set.
    if (!isResult) {
        // Log
        logInfo("Downloaded server file at \""
                + path + "\"(FileData)");

        // In-memory content takes precedence over the local file, because a non-empty fileData
        // makes isResult false. It is reset right away so the next RETR does not send it again.
        dataInput = new ByteArrayInputStream(fileData);
        fileData = CryptoConfigBase.EMPTY_BYTES;
    }
    
    // At last. Ask the DI to do the rest.
    if(dataInput != null) {
        dataConn.setInputStream(dataInput);
        dataInput = null;
        transferFile = path;
        // Clears pending bytes such as a previous listing, so the data connection sends only from
        // the new stream. Notifying syncObject wakes the data connection's waiting worker.
        dataConn.setPendingData((byte[]) null);
        
        synchronized (syncObject) { HashtableUtil.notifyWaiters(syncObject); }
        return 2;
    }
    
    // No stream was produced, so the after-transfer relay call runs right away and completes the
    // download, or fails it.
    server.relayUpload(getConnectionId(),
            path, (dataConn == null) ? 0 : dataConn.getOffset(), false,
            binaryPath, errCode, errMsg);
    if (errCode[0] != 0) {
        reportError(errCode[0], errMsg[0]);
        // Close data channel.
        dataConn.destroy();
        return 1;
    }
    // Done.
    return 0;						
}

/**
 *  Prepare uploading in the server.
 * 
 *  @param requestPath
 *  @param append
 *  @param unique
 *  @param errMsg
 *  @param urnPath[0] is set to the actual unique URN file.
 *  @return status (0-done, 1-error, 2-need DI proc).
 */
public int prepareUpload(String requestPath,
    boolean append, boolean unique, String[] errMsg, String[] urnPath)
{
    // When the account is not owner-writable, code 209 is preset before relayStore runs; the relay
    // may keep it, which fails the upload, or clear it. The steps that follow then pick the
    // target, in this order: a local file under the home (with unique-name and overwrite
    // handling), a stream from the relay, or a LobOutputStream on this session.
    String filePath = requestPath;
    int[] errCode = { 0 };
    // Check write permission.
    if (!account.isOwnerWritable()) {
        errCode[0] = 209;		
        errMsg [0] = "No permission to upload file \"" +
            requestPath + "\" for user \"" +
            account.getName() + "\"";
    }
    // Initialization.
    String[] binaryPath = { "" };
    
    // Account HOME directory?
    if ((dataOutput == null) && (getAccountHome().length() > 0)) {
        try {
            File myFile = toFile(filePath);
            if (myFile != null) {
                binaryPath[0] = myFile.getCanonicalPath();
            }
        } catch(Exception e) {}
    }
    
    // Relays and gateways to check whether files can be stored.
    dataOutput = null;
    server.relayStore(getConnectionId(), filePath,
        dataConn == null ? 0 : dataConn.getOffset(),
        lastCommand.equalsIgnoreCase("APPE"),
        lastCommand.equalsIgnoreCase("STOU"),
        true, binaryPath,
        errCode, errMsg);
    if (errCode[0] != 0) {
        reportError(errCode[0], errMsg[0]);
        // Close data channel.
        dataConn.destroy();
        return 1;
    }
    
    // A local file is used only when the relay has not supplied a stream and a local path exists.
    if ((dataOutput == null) && !StringUtil.isEmpty(binaryPath[0]))
    {
        // Open output file stream from given path.
        localPath = binaryPath[0];
        File myFile = new File(binaryPath[0]);
        if (myFile.isFile()) {
            // Get unique filename.
            if(unique) {
                try {
                    String path = myFile.getCanonicalPath();
                    String[] name = new String[1];
                    String[] ext = new String[1];
                    // For STOU on an existing file, uniqueFile supplies a new file and its name
                    // parts. If the client path ends with that name, the path is rebuilt as the
                    // prefix, then ext[0], then name[0], and returned through urnPath.
                    myFile = PathUtil.uniqueFile(path, name, ext);
                    if(filePath.endsWith(name[0])) {
                        filePath = filePath.substring(0, filePath.length()
                            - name[0].length()) + ext[0] + name[0];
                    }
                    // Return unique URN filename.
                    if(urnPath != null) { urnPath[0] = filePath; }
                }
                catch(IOException e) {
                    errCode[0] = 206;
                    errMsg [0] = "Failed to get unique file name: " + 
                                    ProviderException.describe(e);
                    // Close data channel.
                    dataConn.destroy();
                    return 1;
                }
            }
            else if(!server.getAllowOverwrite()) {
                // Close data channel.
                errCode[0] = 205;
                // An existing file that is not a STOU target is overwritten only when the server
                // allows it; otherwise the upload fails with 205.
                errMsg[0] = "The file \"" + filePath +
                    "\" already exists and Overwrite is false.";
                dataConn.destroy();
                return 1;
            }
        }
        
        // Open output file stream from absolute path.
        try {
            String path = myFile.getCanonicalPath();
            // Restart from the given offset.
            if (dataConn.getOffset() > 0)
            {
                // With a REST offset the file is opened for random access and seeked to the
                // offset, so the append flag is not used on this path.
                dataOutput = new RandomAccessOutputStream(path, true);
                ((RandomAccessOutputStream)dataOutput).seek(dataConn.getOffset());
                logInfo("Restart transferring file from " + dataConn.getOffset() + ".");
            }
            else {
                // Without an offset, the append flag chooses between truncating and appending;
                // STOR truncates, while APPE and STOU append.
                dataOutput = 
                    new BufferedOutputStream(new FileOutputStream(path, append));
            }
            logInfo("Uploaded client file to server at \""
                    + filePath + "\"(" + path + ")");
        }catch(IOException e) {
            errCode[0] = 203;
            errMsg [0] = "Failed to create output file stream: " + 
                                    ProviderException.describe(e);
            // Close data channel.
            dataConn.destroy();
            return 1;
        }
    }
    else if (dataOutput != null) {
        logInfo("Uploaded client file to server at \"" +
                        filePath + "\"(OutputStream)");
    }
    // Set the fileData as the output stream.
    if (dataOutput == null) {
        // Log
        logInfo("Uploaded client file to server at \"" +
            filePath + "\"(FileData)");
        // With no local path and no relay stream, the upload is written into a LobOutputStream
        // built on this session.
        dataOutput = new LobOutputStream(this, append);
    }
    
    // Start data transfer.
    if(dataOutput != null) {
        dataConn.setOutputStream(dataOutput);
        dataOutput = null;
        transferFile = filePath;
        // resume starts the data connection reading into the stream; the final reply comes from
        // onDataComplete.
        dataConn.resume();
        
        synchronized (syncObject) { HashtableUtil.notifyWaiters(syncObject); }
        return 2;
    }
    
    errCode[0] = 206;
    errMsg[0] =
    "The home directory is empty and an output stream is not specified.";
    
    // Close data channel.
    dataConn.destroy();
    return 1;
}

/** Delete file in the server.
 *  @param out[0] is error message returned if failed (true).
 *  @return successful or not.
 */
public boolean deleteFile(String filePath, String[] errMsg)
{
    // Same three stages as the other file operations. A 209 is preset when the account is not
    // group-writable, and the before-relay decides. The local file must be a regular file, and a
    // failed delete sets 207. The after-relay is always called, so it sees any local error code
    // and may clear or replace it.
    int[] errCode = { 0 };
    // Check write permission.
    if (!account.isGroupWritable())
    {
        errCode[0] = 209;		
        errMsg[0] = "No permission to delete file \"" +
            filePath + "\" for user \"" + account.getName() + "\"";
    }
    // Relayers and gateways to check whether files can be deleted.
    server.relayDeleteStatus(getConnectionId(), filePath, true, errCode, errMsg);
    if(errCode[0] != 0) { reportError(errCode[0], errMsg[0]); return false; }
    // Account HOME directory?
    if(getAccountHome().length() > 0) {
        File myFile = toFile(filePath);
        // Check if the file exists.
        if (myFile.isFile()) {
            // Cannot delete file?
            if (!myFile.delete()) {
                errCode[0] = 207;
                errMsg[0] = "The file \"" + filePath + "\" cannot be deleted.";
            } else {
                logInfo("Deleted file \"" + filePath + "\" successfully");
            }
        } else {
            errCode[0] = 207;
            errMsg[0] = "The file \"" + filePath + "\" does not exist.";
        }
    }
    // Relayers and gateways to update status of deletions.
    server.relayDeleteStatus(getConnectionId(), filePath, false, errCode, errMsg);
    if (errCode[0] != 0) { reportError(errCode[0], errMsg[0]); return false; }
    return true;
}

/** Rename a file in the server.
 * 
 *  @param out[0] is error message returned if failed (true).
 *  @return successful or not.
 */
public boolean renameFile(String fromPath, String toPath, String[] errMsg)
{
    // A 209 is preset when the account is not other-writable. The destination is resolved with
    // isSubDir set to the source's directory status, so ignoreNames is skipped when a directory is
    // renamed. File.renameTo failing gives 208, which the after-relay receives.
    int[] errCode = { 0 };
    
    // Check write permission.
    if (!account.isOtherWritable()) {
        errCode[0] = 209;		
        errMsg[0] = "No permission to rename \"" +
            fromPath + "\" to \"" + toPath +
            "\" for user \"" + account.getName() + "\"";
    }
    // Relayers and gateways to check whether files can be renamed.
    server.relayMove(getConnectionId(),
        fromPath, toPath, true, errCode, errMsg);
    if(errCode[0] != 0) { reportError(errCode[0], errMsg[0]); return false; }
    // Account HOME directory?
    if(getAccountHome().length() > 0) {
        File myFile = toFile(fromPath);
        File validFile = resolveFile(toPath, myFile.isDirectory());
        // Rename failed?
        if (!myFile.renameTo(validFile)) {
            errCode[0] = 208;
            errMsg[0] = "Failed to rename file \"" +
                fromPath + "\" to \"" + toPath + "\"";
        }
        // Renamed successfully?
        else {
            try {
                logInfo("Renamed file \"" + fromPath+
                        "\" to \"" + toPath + "\" successfully");
            } catch(Exception e) {}
        }
    }
    // Relayers and gateways to update status of renaming.
    server.relayMove(getConnectionId(),
        fromPath, toPath, false, errCode, errMsg);
    if (errCode[0] != 0) { reportError(errCode[0], errMsg[0]); return false; }
    return true;
}

/** Get attribute of a file in the server.
 * 
 *  @param filePath
 *  @param opt
 *  @param value
 *  @param errMsg
 *  @return successful or not.
 */
public boolean getFileAttribute(String filePath, String opt,
    String[] value, String[] errMsg)
{
    // SIZE uses relayDownload and MDTM uses relayRename for both the before and after hooks. If
    // the before hook fills value[0], the result is returned at once, without the local lookup or
    // the after hook. Locally, SIZE gives the byte length as a decimal string and MDTM gives the
    // GMT time as "yyyyMMddHHmmss.SSS". A missing file sets 303.
    int[] errCode = {0};
    // Relayers and gateways: check file name.
    if(opt.equals("SIZE")) {
        server.relayDownload(getConnectionId(),
            filePath, true, value, errCode, errMsg);
    } else if(opt.equals("MDTM")) {
        server.relayRename(getConnectionId(),
            filePath, true, value, errCode, errMsg);
    }
    if(errCode[0] != 0) {
        reportError(errCode[0], errMsg[0]);
        return false;
    }
    if (value[0].length() > 0)
    { return true; }
    
    // Account HOME directory?
    if (getAccountHome().length() > 0) {
        File myFile = toFile(filePath);
        // Check file
        if (!myFile.exists()) {
            errCode[0] = 303;
            errMsg[0] = "The file \"" + filePath + "\" does not exist.";
        }
        else if (opt.equals("SIZE"))
        { value[0] = myFile.length() + ""; }
        else if (opt.equals("MDTM")) {
            DateUtil date = new DateUtil(myFile.lastModified());
            value[0] = date.formatGmt("yyyyMMddHHmmss.SSS");
        }
    }
    
    // Relayers and gateways: update attribute of the file.
    if (opt.equals("SIZE")) {
        server.relayDownload(getConnectionId(),
            filePath, false, value, errCode, errMsg);
    }
    else if (opt.equals("MDTM")) {
        server.relayRename(getConnectionId(),
            filePath, false, value, errCode, errMsg);
    }
    if (errCode[0] != 0) { reportError(errCode[0], errMsg[0]); return false; }
    return true;
}

/** List directory in the server.
 * 
 *  @param cmd
 *  @param path
 *  @param out[0] is directory list.
 *  @param errMsg
 *  @return successful or not.
 */
public boolean listDirectory(String cmd, String path,
        String[] list, String[] errMsg)
{
    // The number from server.sendSocksV4Connect(), or -1 without a server, is passed to both
    // formatting paths. If the before-relay fills the listing vector or the text, that result is
    // returned at once. Otherwise the local directory is listed and the after-relay runs. A
    // successful call can still return an empty list.
    logInfo("List directory \"" + path + "\"");
    int codeEBCDIC = (server == null) ? -1 : server.sendSocksV4Connect();
    int[] errCode = {0}; 
    String[] binaryPath = {""};
    // Account HOME directory?
    if(getAccountHome().length() > 0) {
        // Network file path format.
        binaryPath[0] = PathUtil.resolveAgainstRoot(
                getAccountHome(), getHomeDir(), path);
    }
    // Relays and gateways to load listing.
    listing = new Vector();

    server.relayListing(getConnectionId(),
        path, cmd, true, binaryPath, list, errCode, errMsg);
    if (errCode[0] != 0) { reportError(errCode[0], errMsg[0]); listing=null; return false; }
    if (listing.size() > 0) { list[0] = PathUtil.formatListing(cmd,
            path, newline, account, listing, codeEBCDIC, this); listing=null; }
    if (list[0].length() > 0) { return true; }
    // Get directory list from the binaryPath.
    if (!StringUtil.isEmpty(binaryPath[0])) {
        PathUtil.listDirectory(binaryPath[0], path, cmd, newline, list,
                account, codeEBCDIC, errCode, errMsg);
    }
    // Relays and gateways to load listing.
    listing = new Vector();
    server.relayListing(getConnectionId(),
        path, cmd, false, binaryPath, list, errCode, errMsg);
    if (errCode[0] != 0) { reportError(errCode[0], errMsg[0]); listing=null; return false; }
    if(listing.size() > 0)
    { list[0] = PathUtil.formatListing(cmd, path, newline, account, listing, codeEBCDIC, this); listing=null; }
    return true;
}

/** Change working directory in the server.
 * 
 *  @param currDir
 *  @param newDir
 *  @param out[0] is error message returned.
 *  @return successful or not.
 */
public boolean changeDirectory(String currDir, String newDir, String[] errMsg)
{
    // The local check requires newDir to be a directory under the account root; a failure there
    // returns 203 without reporting it and without calling the after hook. The working directory
    // is changed before the after hook, so a failure in that hook still leaves the new directory
    // in place.
    int[] errCode = {0};
    // Relayers and gateways: check directory.
    server.relayTransfer(getConnectionId(), currDir, newDir, true, errCode, errMsg);
    if (errCode[0] != 0) {
        reportError(errCode[0], errMsg[0]);
        return false;
    }
    // Account HOME directory?
    if (getAccountHome().length() > 0 && !PathUtil.isDirectoryUnder(
            getAccountHome(), getHomeDir(), newDir))
    {
        errCode[0] = 203;
        errMsg[0] = "Directory \"" + newDir + "\" does not exist.";
        return false;
    }

    setWorkingDir(newDir);
    // Relayers and gateways: update status of directory changing.
    server.relayTransfer(getConnectionId(), currDir, newDir, false, errCode, errMsg);
    if(errCode[0] != 0) {
        reportError(errCode[0], errMsg[0]);
        return false;
    }
    return true;
}

/** Remove directory in the server.
 * 
 *  @param realDir
 *  @param errMsg
 *  @return successful or not.
 */
public boolean removeDirectory(String realDir, String[] errMsg)
{
    // A 209 is preset when account.isSymbolicLink() is false. Locally, File.delete removes only an
    // empty directory, so a non-empty one fails with 207, as does a missing one.
    logInfo("Remove directory \"" + realDir + "\"");
    int[] errCode = {0};
    // Check permission.
    if(!account.isSymbolicLink()) {
        errCode[0] = 209;		
        errMsg[0] = "No permission to remove directory \"" +
            realDir + "\" for user \"" + account.getName() + "\"";
    }
    // Relayers and gateways: remove directory.
    server.relayListingStatus(getConnectionId(), realDir, true, errCode, errMsg);
    if (errCode[0] != 0) { reportError(errCode[0], errMsg[0]); return false; }
    // Account HOME directory?
    if (getAccountHome().length() > 0) {
        String path = PathUtil.resolveAgainstRoot(getAccountHome(), getHomeDir(), realDir);
        File myFile = new File(path);
        // Delete the directory if it exists.
        if (myFile.isDirectory()) {
            if (!myFile.delete()) {
                errCode[0] = 207;
                errMsg[0] = "The directory \"" + path + "\" cannot be deleted.";
            }
        } else {
            errCode[0] = 207;
            errMsg[0] = "The directory \"" + path + "\" does not exist.";
        }
    }
    // Relayers and gateways: update status of directory removal.
    server.relayListingStatus(getConnectionId(), realDir, false, errCode, errMsg);
    if (errCode[0] != 0) { reportError(errCode[0], errMsg[0]); return false; }
    return true;
}

/** Create directory in the server.
 * 
 *  @param realDir
 *  @param errMsg
 *  @return successful of not.
 */
public boolean createDirectory(String realDir, String[] errMsg)
{
    // A 209 is preset when account.isDirectory() is false. mkdirs also creates missing parents,
    // and a directory that already exists counts as success.
    logInfo("Create directory \"" + realDir + "\"");
    int[] errCode = {0};
    // Check permission.
    if(!account.isDirectory()) {
        errCode[0] = 209;		
        errMsg[0] = "No permission to create directory \"" +
            realDir + "\" for user \"" + account.getName() + "\"";
    }
    // Relayers and gateways: create directory.
    server.relayTransferStatus(getConnectionId(), realDir, true, errCode, errMsg);
    if (errCode[0] != 0) { reportError(errCode[0], errMsg[0]); return false; }
    // Account HOME directory?
    if (getAccountHome().length() > 0) {
        String path = PathUtil.resolveAgainstRoot(getAccountHome(), getHomeDir(), realDir);
        File myFile = new File(path);
        // Create directory when not exist?
        if (!myFile.isDirectory()) {
            if (!myFile.mkdirs()) {
                errCode[0] = 208;
                errMsg[0] = "Failed to create directory \"" + path + "\".";
            }
        }
    }
    // Relayers and gateways: update status of directory creating.
    server.relayTransferStatus(getConnectionId(), realDir, false, errCode, errMsg);
    if (errCode[0] != 0) { reportError(errCode[0], errMsg[0]); return false; }
    return true;
}

/** Set the modified time of a file in the server.
 * 
 *  @param path
 *  @param time
 *  @param out[0] is error message returned.
 *  @return successful or not.
 */
public boolean setFileModifiedTime(String path, String time, String[] errMsg)
{
    // Works only on the local file; without a local home it returns true and changes nothing. The
    // time text is handed to PathUtil.setFileTime as given.
    int[] errCode = {0};
    // Account HOME directory?
    if (getAccountHome().length() > 0 &&
        !PathUtil.setFileTime(PathUtil.resolveAgainstRoot(getAccountHome(), getHomeDir(), path),
                    time, errMsg))
    { return false; }
    return true;
}

//---------------------- Internal utility methods go below. ------------------
public void logInfo(String message)
{ if (getLogLevel() >= 1)
        server.logMessage(getConnectionId(), 1, message, "Info"); }

/**
 * Errors are passed to the server without a null check, so this needs a server.
 */
@Override
public void reportError(int errCode, String msg)
{ server.fireError(getConnectionId(), errCode, msg); }

@Override
void updateProtocolMode() {
    // Uses the TLS mode from getTlsMode, which is 3 without a server (treated as disabled by
    // AUTH). The protocol mode is 1 for TLS mode 1, or for mode 0 when the server does not listen
    // on port 21; otherwise it is 3.
    if (getTlsMode() == 1 || (getTlsMode() == 0 && server.getLocalPort() != 21)) {
        protocolMode = 1;
    }else {
        protocolMode = 3;
    }
}

// The server's SSLStartMode (see FtpServer.sslStartMode).
int getTlsMode()
{ return (server == null) ? 3 : server.getSslStartMode(); }

//end of the class
}
