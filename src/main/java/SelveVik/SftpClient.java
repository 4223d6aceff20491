/*
 * Speaks the SFTP protocol over a session channel of the SSH client it extends, turning numbered
 * actions into request packets and checking the replies that come back. Setters and the config
 * table fill fields such as remoteFile, localFile, targetPath and initialRemotePath, and
 * performAction then runs one action at a time under syncObject, with pendingAction marking the
 * client busy. Outgoing packets go through queuePacket, which stamps the length and a new request
 * id. Incoming channel data is rebuilt into whole packets by onChannelMessage and queued in
 * receivedPackets, where receiveResponse takes and checks them. Transfers run either pipelined,
 * with a per-file state machine and many outstanding requests, or one request at a time; when
 * useSftpChannel is set, several calls are handed to an SftpChannel object instead.
 */
package SelveVik;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The SftpClient class implements the Secure File Transfer Protocol.
 */
public class SftpClient
    extends SshClientBase
    implements ResultWriter
{
    /**
     * Packet type codes that follow the 4-byte length of each SFTP packet. Request types run from
     * 1 to 20 and replies from 101 to 105. The two extended codes exceed the signed byte range, so
     * the casts make them negative byte values, and formatPacket switches on a cast byte so that
     * they still match.
     */
    private static final byte SSH_FXP_INIT = 1;
    private static final byte SSH_FXP_VERSION = 2;
    private static final byte SSH_FXP_OPEN = 3;
    private static final byte SSH_FXP_CLOSE = 4;
    private static final byte SSH_FXP_READ = 5;
    private static final byte SSH_FXP_WRITE = 6;
    private static final byte SSH_FXP_LSTAT = 7;
    private static final byte SSH_FXP_FSTAT = 8;
    private static final byte SSH_FXP_SETSTAT = 9;
    private static final byte SSH_FXP_FSETSTAT = 10;
    private static final byte SSH_FXP_OPENDIR = 11;
    private static final byte SSH_FXP_READDIR = 12;
    private static final byte SSH_FXP_REMOVE = 13;
    private static final byte SSH_FXP_MKDIR = 14;
    private static final byte SSH_FXP_RMDIR = 15;
    private static final byte SSH_FXP_REALPATH = 16;
    private static final byte SSH_FXP_STAT = 17;
    private static final byte SSH_FXP_RENAME = 18;
    private static final byte SSH_FXP_READLINK = 19;
    private static final byte SSH_FXP_SYMLINK = 20;
    private static final byte SSH_FXP_STATUS = 101;
    private static final byte SSH_FXP_HANDLE = 102;
    private static final byte SSH_FXP_DATA = 103;
    private static final byte SSH_FXP_NAME = 104;
    private static final byte SSH_FXP_ATTRS = 105;
    private static final byte SSH_FXP_EXTENDED = (byte) 200;
    private static final byte SSH_FXP_EXTENDED_REPLY = (byte) 201;

    /**
     * SFTP protocol version negotiated with the server.
     */
    public int negotiatedVersion = 0;

    /**
     * SFTP protocol version requested by the client.
     */
    private int protocolVersion = 3;

    /**
     * 0 for binary transfers, 1 for ASCII transfers with EOL conversion.
     */
    private int transferMode = 0;

    /**
     * True while a packet is being written to the session channel.
     */
    private boolean sendBusy = false;

    /**
     * Set while waiting for a packet.
     */
    private boolean waitingForPacket = false;

    /**
     * Set to True when an abort has been requested.
     */
    private boolean abortRequested = false;

    /**
     * Last status code. Set when a status packet is received.
     */
    private int lastStatusCode = 0;

    /**
     * Request id of the last received response.
     */
    private int lastResponseId = 0;

    /**
     * Current SFTP action being performed.
     */
    private int pendingAction = 0;

    /**
     * Session channel carrying the sftp subsystem.
     */
    private SshChannel sessionChannel = null;

    /**
     * If True, the remote path is resolved on the server (SSH_FXP_REALPATH).
     */
    private boolean resolveInitialPath = true;

    /**
     * Current remote path.
     */
    private String initialRemotePath = "";

    /**
     * Name of the remote file.
     */
    private String remoteFile = "";

    /**
     * Path argument of the current action.
     */
    private String targetPath = "";

    /**
     * Name of the local file.
     */
    private String localFile = "";

    /**
     * If True, file mask matching in directory listings ignores case.
     */
    private boolean ignoreMaskCase = true;

    /**
     * When non-null, a single-file download writes into this stream instead of opening localFile,
     * and closeStreamAfterTransfer decides whether the transfer closes it. resetSftpState closes
     * any stream left here and sets the field back to null.
     */
    private OutputStream localOutputStream = null;

    /**
     * When non-null, a single-file upload reads from this stream instead of localFile. startByte
     * bytes are skipped first, and available() plus any start offset gives the expected length
     * used for percentages.
     */
    private InputStream localInputStream = null;

    /**
     * Number of bytes to skip before downloading/uploading remote file.
     */
    private long startByte = 0L;

    /**
     * If > 0, limits upload/download to this many bytes.
     */
    private long transferLimit = 0L;

    /**
     * Maximum size of packet data (in bytes), between 4096 and 131072.
     */
    private int maxFileData = 0;

    /**
     * Response packet parsing state.
     */
    private byte[] lengthBuffer = null;
    /**
     * Count of length-header bytes gathered into lengthBuffer so far, from 0 to 4; a header can
     * arrive split across several channel messages, so this carries over between calls.
     */
    private int headerFill = 0;
    /**
     * Body length read from the 4-byte header of the packet being assembled; a value of zero or
     * less is rejected with code 1105.
     */
    private int packetLength = 0;
    /**
     * Receives the body of the packet being assembled. setMaxFileData sizes it, and
     * onChannelMessage replaces it with a larger array when a longer packet is announced.
     */
    private byte[] packetBuffer = null;
    /**
     * Body bytes of the current packet received so far; the packet is complete and queued when
     * this equals packetLength.
     */
    private int packetFill = 0;

    /**
     * Holds pending packets that have been received.
     */
    private Vector receivedPackets = new Vector();

    /**
     * 0 while reading the length header of a packet, 1 while reading its body.
     */
    private int parseState = 0;

    /**
     * Request counter for outgoing packets.
     */
    private int requestCounter = 0;

    /**
     * Holds the handle returned from an open directory request.
     */
    private byte[] openDirHandle = EMPTY_BYTES;

    /**
     * Attributes of the remote file, read after attribute actions.
     */
    private FileAttributes fileAttributes = null;

    /**
     * Date pattern that formatTime hands to FileUtils.formatDateLocalized for listing dates, with
     * "MM/dd/yyyy HH:mm:ss" passed alongside it. It is also given to a new SftpChannel through
     * setFilterDelimiter.
     */
    private String fileTimeFormat = "";

    /**
     * Entries of the last directory listing.
     */
    private Vector listedEntries = new Vector();

    /**
     * Passed into every open request built by FileUtils.createFileEntry and into the copy-file
     * extension, and forwarded to the SftpChannel whenever one exists.
     */
    private boolean overwrite = false;

    /**
     * Passed to each FileUtils path helper that joins or tests remote paths, and to a new
     * SftpChannel through setUtf8Paths.
     */
    private boolean allowBackslash = false;

    /**
     * If True, transfers are pipelined; otherwise each request waits for its reply.
     */
    private boolean asyncTransfer = true;

    /**
     * Whether to transfer the file modification time.
     */
    private boolean preserveFileTime = false;

    /**
     * Octal mode (such as "0755") given to each uploaded file; empty leaves the server's mode.
     */
    private String filePermissions = "";

    /**
     * Number of outstanding requests per pipelined transfer.
     */
    private int maxOutstanding = 32;

    /**
     * Receiver of all events. It is set only when the owner object implements ClientEventListener;
     * while it is null, every on... forwarder at the end of the class does nothing.
     */
    private ClientEventListener listener = null;

    /**
     * EOL bytes of the server, used in ASCII transfer mode.
     */
    private byte[] serverEol = AbstractStore.CRLF_BYTES;

    /**
     * EOL bytes of the local host, used in ASCII transfer mode.
     */
    private byte[] localEol = AbstractStore.LINE_SEPARATOR_BYTES;

    /**
     * When set, an upload that reads no data keeps polling its input until a deadline
     * realTimeUploadAgeLimit seconds after the last write, instead of finishing at once; upload
     * percentages are then reported as -1.
     */
    private boolean realTimeUpload = false;

    /**
     * If True, check for an abort request while transferring.
     */
    private boolean checkInterrupt = true;

    /**
     * Seconds to wait for more data when RealTimeUpload is set.
     */
    private int realTimeUploadAgeLimit = 1;

    /**
     * Remote and local file name pairs queued for transfer.
     */
    private Vector pendingFiles = new Vector();

    /**
     * Maximum number of simultaneous file transfers.
     */
    private int simultaneousLimit = 5;

    /**
     * Control byte sent with SSH_FXP_REALPATH when set to 2 or 3.
     */
    private int realPathControl = 1;

    /**
     * Its only use here is as the cache sweep interval handed to a new SftpChannel.
     */
    private int maxWaitMillis = 2000;

    /**
     * File names to leave out of directory listings.
     */
    private String[] ignoreEntries = new String[0];

    /**
     * Delimiter separating several file masks.
     */
    private String fileMaskDelimiter = "";

    /**
     * File masks to leave out of directory listings.
     */
    private String excludeFileMask = "";

    /**
     * Command executed when the sftp subsystem request is refused.
     */
    private String fallbackCommand =
          "test -x /usr/lib/sftp-server && exec /usr/lib/sftp-server\n"
        + "test -x /usr/local/lib/sftp-server && exec /usr/local/lib/sftp-server\n"
        + "exec sftp-server";

    /**
     * Free and total bytes of the remote file system, filled by the GetSpaceInfo setting and read
     * back through FreeSpace and TotalSpace. queryStatvfs leaves both at 0 when neither query
     * yields usable numbers.
     */
    private long freeSpace = 0L;

    private long totalSpace = 0L;

    /**
     * Created once by ensureChannel and used in place of this class's own packet methods when
     * useSftpChannel is true; resetConnection drops and rebuilds it.
     */
    private SftpChannel channel = null;
    /**
     * When true, performAction still reports a failure through reportError and records it in
     * lastError, but does not rethrow it from its finally block.
     */
    private boolean ignoreFailure = false;
    /**
     * Chooses LSTAT over STAT when statFile fetches attributes after actions 12 and 13; changing
     * it through GetSymLinkAttrs drops the cached fileAttributes so the next fetch uses the new
     * choice.
     */
    private boolean symLinkAttrs = false;
    /**
     * When true, an action that needs a connection first runs action 1 to open a new session
     * instead of failing with code 32000.
     */
    private boolean reconnectOnDisconnect = true;
    /**
     * Lets appendSlash add a trailing slash before a path is sent to the server for canonical
     * resolution.
     */
    private boolean normalizePath = true;
    /**
     * Selects the SftpChannel route for remote path, file name, directory, handle and space calls;
     * set through either UseSFTPChannel or EnableDirectUpload.
     */
    private boolean useSftpChannel = false;
    /**
     * Failure recorded by the running performAction call; the finally block rethrows it unless
     * ignoreFailure is set.
     */
    private ProtocolException lastError = null;
    /** True while a thread is creating the SftpChannel object. */
    private boolean channelOpening = false;
    /**
     * When true, attributes come from a STAT or LSTAT request; when false, statFile scans the
     * current directory instead, and pipelined downloads start at the open step without a stat.
     */
    private boolean useFxpStat = true;
    /**
     * Passed as the last argument of FileUtils.formatDateLocalized in formatTime; set through
     * UseServerFileTime.
     */
    private boolean useServerFileTime = false;
    /**
     * When true, making a nested directory sends MKDIR for each parent and ignores their failures,
     * instead of checking each level with fileExists and creating only the missing ones.
     */
    private boolean ignoreMkdirErrors = false;
    /**
     * Destination of the copy-file and copy-data extensions; a name without a leading separator is
     * joined to initialRemotePath.
     */
    private String copyTargetFile = "";
    /**
     * Byte count sent in the copy-data request; parsed from the length key of CopyRemoteData and
     * reset to 0 when absent or not a number.
     */
    private long copyLength = 0L;
    /**
     * Offset in the destination for copy-data; it is also the offset given when the destination
     * file is opened.
     */
    private long copyWriteOffset = 0L;
    /**
     * Attributes of the listing entry being handled. listDirectory sets it just before building
     * the entry and clears it after addEntry returns, so the Attr... settings only give values
     * when read from inside the entry event.
     */
    private FileAttributes currentAttributes = null;
    /**
     * True while connection has been swapped for a SocketConnection; savedStream keeps the
     * original connection so that turning the wrapper off can put it back.
     */
    private boolean dataStreamWrapped = false;
    private BaseConnection savedStream = null;

    public SftpClient(Object listener, Object config)
    {
        // The base client is set up first, since resetSftpState and setRemotePath below use its
        // charset, buffer and action machinery.
        super(listener, config);

        if (listener instanceof ClientEventListener)
            this.listener = (ClientEventListener) listener;

        // Defaults, the 4-byte header buffer and packetBuffer must exist before any action runs.
        resetSftpState();
        // Runs action 11 with an empty path, which stores "." as initialRemotePath; canonical
        // resolution there needs a connection, so the server-side form is only fetched when action
        // 1 starts a session.
        setRemotePath("");

        setLogChannelData(false);
    }

    /**
     * Restores the per-session fields to their defaults, closes any local streams left open and
     * reallocates the parsing buffers. Fields not assigned here, among them useSftpChannel,
     * excludeFileMask, fallbackCommand and the copy settings, keep their values across a reset.
     */
    private void resetSftpState() {
        negotiatedVersion = 0;
        protocolVersion = 3;
        transferMode = 0;
        sendBusy = false;
        waitingForPacket = false;
        abortRequested = false;
        lastStatusCode = 0;
        lastResponseId = 0;
        pendingAction = 0;
        sessionChannel = null;
        resolveInitialPath = true;
        initialRemotePath = "";
        remoteFile = "";
        targetPath = "";
        localFile = "";
        ignoreMaskCase = true;
        startByte = 0L;
        transferLimit = 0L;
        maxFileData = 0;
        freeSpace = 0L;
        totalSpace = 0L;
        lengthBuffer = null;
        headerFill = 0;
        packetLength = 0;
        packetBuffer = null;
        packetFill = 0;
        receivedPackets = new Vector();
        parseState = 0;
        requestCounter = 0;
        openDirHandle = EMPTY_BYTES;
        fileAttributes = null;
        fileTimeFormat = "";
        listedEntries = new Vector();
        overwrite = false;
        allowBackslash = false;
        asyncTransfer = true;
        preserveFileTime = false;
        filePermissions = "";
        maxOutstanding = 32;
        serverEol = AbstractStore.CRLF_BYTES;
        localEol = AbstractStore.LINE_SEPARATOR_BYTES;
        realTimeUpload = false;
        checkInterrupt = true;
        realTimeUploadAgeLimit = 1;
        pendingFiles = new Vector();
        simultaneousLimit = 5;
        realPathControl = 1;
        ignoreEntries = new String[0];
        fileMaskDelimiter = "";
        // A close failure is ignored, and the reference is cleared either way so a later transfer
        // cannot reuse a stream from an earlier session.
        if (localOutputStream != null) {
            try {
                localOutputStream.close();
            } catch (IOException ex) {
            }
            localOutputStream = null;
        }
        if (localInputStream != null) {
            try {
                localInputStream.close();
            } catch (IOException ex) {
            }
            localInputStream = null;
        }
        // Exactly four bytes, the size of the length header that onChannelMessage collects before
        // reading a body.
        lengthBuffer = new byte[4];

        // 32768 lies inside the allowed range, so maxFileData becomes 32768 and packetBuffer gets
        // max(32768 + 256, 32768) = 33024 bytes.
        setMaxFileData(32768);
        setCharset("UTF8");
        setInBufferSize(1048576);
    }

    @Override
    public void setOwner(Object listener) {
        // The listener is captured again here because the base class only receives the plain owner
        // object.
        if (listener instanceof ClientEventListener)
            this.listener = (ClientEventListener) listener;
        super.setOwner(listener);
    }

    public void execute(int action)
    {
        // Public entry into performAction, so it throws code 143 when another action is still
        // pending.
        performAction(action);
    }

    public void setTargetPath(String path)
    {
        targetPath = path;
    }

    /**
     * If True, make pattern-matching used in listdir for the RemoteFile parameter case-insensitive.
     */
    public void setIgnoreMaskCase(boolean newValue) {
        ignoreMaskCase = newValue;
    }

    public boolean isIgnoreMaskCase() {
        return ignoreMaskCase;
    }

    /**
     * Sets the maximum size of packet data (in bytes). Values outside
     * 4096 to 131072 are changed to the nearest value within the range.
     */
    public void setMaxFileData(int value) {
        // Clamps into 4096..131072: a request of 200000 becomes 131072 and a request of 1000
        // becomes 4096.
        maxFileData = Math.max(4096, Math.min(value, 131072));
        // The body buffer is 256 bytes larger than the data size, with 32768 as its minimum:
        // 131072 gives 131328 bytes, while 4096 gives max(4352, 32768) = 32768.
        packetBuffer = new byte[Math.max(maxFileData + 256, 32768)];
    }

    public int getMaxFileData() {
        return maxFileData;
    }

    private String getLocalEol() {
        // The EOL settings are kept as bytes because the ASCII transfer code searches and replaces
        // raw byte sequences.
        return StringUtil.decodeString(localEol);
    }

    private void setLocalEol(String eol) {
        localEol = StringUtil.encodeString(eol);
    }

    private String getServerEol() {
        return StringUtil.decodeString(serverEol);
    }

    private void setServerEol(String eol) {
        serverEol = StringUtil.encodeString(eol);
    }

    public void setTransferMode(int value) {
        // Only 0 (binary) and 1 (ASCII) pass; any other value throws code 202 and leaves the
        // current mode unchanged.
        if ((value != 0) && (value != 1)) {
            throw new ProtocolException(202,
                "TransferMode must be either tmBinary or tmASCII.");
        }
        this.transferMode = value;
    }

    public int getTransferMode() {
        return transferMode;
    }

    public void setOverwrite(boolean value) {
        this.overwrite = value;
        // A channel created later takes the value in ensureChannel, so the setting reaches the
        // channel whether it exists yet or not.
        if (channel != null)
            channel.setOverwrite(value);
    }

    public void setLocalFile(String value) {
        this.localFile = value;
    }

    public void setRemoteFile(String value) {
        // In channel mode the name goes to the SftpChannel and remoteFile keeps its old value; in
        // both modes the cached attributes are dropped so the next attribute action fetches fresh
        // ones.
        if (useSftpChannel)
            channel.setRemoteName(value);
        else
            this.remoteFile = value;
        fileAttributes = null;
    }

    public long getStartByte() {
        return startByte;
    }

    public void setStartByte(long value) {
        this.startByte = value;
    }

    public void setFilePermissions(String value) {
        // A null value is treated as empty, which leaves uploaded files without a permissions
        // update.
        value = value != null ? value : "";
        // Accepts one to four octal digits: "644" and "0755" pass, while "999" and "12345" throw
        // code 202.
        if ((value.length() > 0) && !value.matches("[0-7]{1,4}"))
            throw new ProtocolException(202, "FilePermissions must be an octal mode such as 0644.");
        this.filePermissions = value;
    }

    public void setActive(boolean value) {
        // Connecting or disconnecting is left entirely to the base class connect method.
        connect(value);
    }

    public String config(String setting) {
        return getConfigValueByName(setting);
    }

    public long getTransferLimit() {
        return transferLimit;
    }

    public void setTransferLimit(long value) {
        this.transferLimit = value;
    }

    /**
     * Changes the current remote directory.
     */
    public void setRemotePath(String value) {
        // In channel mode the SftpChannel changes directory itself and initialRemotePath is not
        // touched.
        if (useSftpChannel) {
            channel.changeDirectory(value);
            return;
        }
        // targetPath is set and action 11 run under the same lock, so another thread cannot change
        // targetPath between the two; performAction clears targetPath again when it finishes.
        synchronized (syncObject) {
            setTargetPath(value);
            performAction(11);
        }
    }

    public void setResolveInitialPath(boolean value) {
        this.resolveInitialPath = value;
    }

    public boolean isResolveInitialPath() {
        return resolveInitialPath;
    }

    public void setDataStreamWrapped(boolean value) {
        // Only a real change acts, so turning the wrapper on twice does not overwrite savedStream
        // with the wrapper itself.
        if (value != dataStreamWrapped) {
            dataStreamWrapped = value;
            if (dataStreamWrapped) {
                // The current connection is saved and replaced by a SocketConnection that shares
                // syncObject with this client.
                savedStream = connection;
                connection = new SocketConnection(this, null, syncObject);
            }
            else {
                // Puts the saved connection back; it is cast to TcpConnection on the way.
                connection = (TcpConnection) savedStream;
            }
        }
    }

    public boolean isDataStreamWrapped() {
        return dataStreamWrapped;
    }

    @Override
    void waitFor(int events) throws ProtocolException {
        // The base wait runs first; progress is then passed to the wrapper only while the data
        // stream is wrapped.
        super.waitFor(events);
        if (!isDataStreamWrapped()) return;
        if (connection instanceof SocketConnection)
            ((SocketConnection) connection).onProgress(events);
    }

    @Override
    public void reset()
    {
        // Base state is reset before the SFTP fields so that resetSftpState sees the base defaults
        // when it sets charset and buffer size.
        super.reset();
        resetSftpState();
    }

    @Override
    public void interrupt()
        throws ProtocolException
    {
        // Action 0 is handled by performAction without the busy check, so an interrupt can arrive
        // while another action runs.
        performAction(0);
    }

    @Override
    protected void resetConnection()
    {
        // In channel mode the base connection is reset, the channel dropped and rebuilt by
        // ensureChannel, and the directory set to the channel default.
        if (useSftpChannel) {
            super.resetConnection();
            resetMasterThread();
            channel = null;
            ensureChannel();
            channel.changeDirectory("");
            return;
        }
        // Otherwise action 1 opens a new session channel and renegotiates the SFTP version.
        performAction(1);
    }

    @Override
    public void logoff() {
        logMessage(1, "Starting SFTP logoff", "Info");
        // Action 26 is one of the actions that skip the connection check, so logoff works on a
        // closed connection.
        performAction(26);
    }

    /**
     * Assigns or retrieves the value of a config setting.
     */
    @Override
    protected String getConfigValue(PropertyAccessor arg)
    {
        // For each known name a get returns the value as text, and a set stores it and falls
        // through to the empty-string return at the end. Names tested together with isGet are
        // read-only or write-only; a name matching no branch goes to the base class.
        if (arg.matches("FileTimeFormat")) {
            if (arg.isGet())
                return fileTimeFormat;
            fileTimeFormat = arg.getString();
        } else if (arg.matches("TransferMode")) {
            if (arg.isGet())
                return "" + getTransferMode();
            setTransferMode(arg.getInt());
        } else if (arg.matches("DisableRealPath")) {
            // DisableRealPath is the inverse of resolveInitialPath, so reading it returns "true"
            // when path resolution is off.
            if (arg.isGet())
                return "" + !isResolveInitialPath();
            setResolveInitialPath(!arg.getBoolean());
        } else if (arg.matches("MaxFileData")) {
            if (arg.isGet())
                return "" + getMaxFileData();
            setMaxFileData(arg.getInt());
        } else if (arg.matches("ProtocolVersion")) {
            if (arg.isGet())
                return "" + protocolVersion;
            // The requested version is sent in SSH_FXP_INIT; the negotiated version is the smaller
            // of this and the server's answer, e.g. 6 requested against a server reporting 3 gives
            // 3.
            protocolVersion = arg.getInt();
        } else if (arg.matches("IgnoreFileMaskCasing")) {
            if (arg.isGet())
                return "" + isIgnoreMaskCase();
            setIgnoreMaskCase(arg.getBoolean());
        } else if (arg.matches("StartByte")) {
            if (arg.isGet())
                return "" + getStartByte();
            setStartByte(arg.getLong());
        } else if (arg.matches("TransferredDataLimit")) {
            if (arg.isGet())
                return "" + getTransferLimit();
            setTransferLimit(arg.getLong());
        } else if (arg.matches("ResetRemotePath")) {
            // Sets initialRemotePath directly, without the join and server resolution that action
            // 11 performs.
            if (arg.isGet())
                return initialRemotePath;
            setInitialRemotePath(arg.getString());
        } else if (arg.matches("LocalEOL")) {
            if (arg.isGet())
                return "" + getLocalEol();
            setLocalEol(arg.getString());
        } else if (arg.matches("ServerEOL")) {
            if (arg.isGet())
                return "" + getServerEol();
            setServerEol(arg.getString());
        } else if (arg.matches("RealTimeUpload")) {
            if (arg.isGet())
                return "" + realTimeUpload;
            realTimeUpload = arg.getBoolean();
        } else if (arg.matches("CheckInterrupt")) {
            if (arg.isGet())
                return "" + checkInterrupt;
            checkInterrupt = arg.getBoolean();
        } else if (arg.matches("RealTimeUploadAgeLimit")) {
            if (arg.isGet())
                return "" + realTimeUploadAgeLimit;
            realTimeUploadAgeLimit = arg.getInt();
        } else if (arg.matches("IgnoreEntries")) {
            if (arg.isGet())
                return StringUtil.join(ignoreEntries, ",");
            // The comma-separated names are compared by exact equality in addEntry, so "." and
            // ".." would hide those two entries from every listing.
            ignoreEntries = StringUtil.split(arg.getString(), ",", true, false);
        } else if (arg.matches("SimultaneousTransferLimit")) {
            if (arg.isGet())
                return "" + simultaneousLimit;
            simultaneousLimit = arg.getInt();
        } else if (arg.matches("NegotiatedProtocolVersion") && arg.isGet()) {
            return "" + negotiatedVersion;
        } else if (arg.matches("RealPathControlFlag")) {
            if (arg.isGet())
                return "" + realPathControl;
            realPathControl = arg.getInt();
        } else if (arg.matches("AllowBackslashInName")) {
            if (arg.isGet())
                return "" + allowBackslash;
            allowBackslash = arg.getBoolean();
        } else if (arg.matches("ReadLink") && !arg.isGet()) {
            // Setting ReadLink to a path returns the link target as the result of the set call.
            return readLink(arg.getString());
        } else if (arg.matches("SendSFTPPacket") && !arg.isGet()) {
            // Setting SendSFTPPacket sends the decoded packet and returns the encoded reply, with
            // no type or status check.
            return sendRawPacket(arg.getString());
        } else if (arg.matches("AsyncTransfer")) {
            if (arg.isGet())
                return "" + asyncTransfer;
            asyncTransfer = arg.getBoolean();
        } else if (arg.matches("PreserveFileTime")) {
            if (arg.isGet())
                return "" + preserveFileTime;
            preserveFileTime = arg.getBoolean();
        } else if (arg.matches("MaxOutstandingPackets")) {
            if (arg.isGet())
                return "" + maxOutstanding;
            maxOutstanding = arg.getInt();
        } else if (arg.matches("FileMaskDelimiter")) {
            if (arg.isGet())
                return fileMaskDelimiter;
            fileMaskDelimiter = arg.getText();
        } else if (arg.matches("ExcludeFileMask")) {
            if (arg.isGet())
                return excludeFileMask;
            excludeFileMask = arg.getText();
        } else if (arg.matches("CheckFileHash") && arg.isGet()) {
            // performAction rethrows a mismatch, so reaching "True" means the hashes matched or
            // ignoreFailure kept the error from propagating.
            performAction(15);
            return "True";
        } else if (arg.matches("FreeSpace") && arg.isGet()) {
            return "" + freeSpace;
        } else if (arg.matches("TotalSpace") && arg.isGet()) {
            return "" + totalSpace;
        } else if (arg.matches("GetSpaceInfo") && arg.isGet()) {
            // In channel mode the channel computes the figures; otherwise action 16 stores them in
            // freeSpace and totalSpace, which FreeSpace and TotalSpace read back.
            if (useSftpChannel) {
                channel.getCanonicalPath(false);
                freeSpace = channel.getFreeBytes();
                totalSpace = channel.getAvailableBytes();
            } else {
                performAction(16);
            }
        } else if (arg.matches("GetSymLinkAttrs")) {
            if (arg.isGet())
                return "" + symLinkAttrs;
            // The cache is dropped only when the value really changes.
            if (symLinkAttrs != arg.getBoolean()) {
                symLinkAttrs = arg.getBoolean();
                fileAttributes = null;
            }
        } else if (arg.matches("NormalizeRemotePath")) {
            if (arg.isGet())
                return "" + normalizePath;
            normalizePath = arg.getBoolean();
        } else if (arg.matches("AttrAccessTime") && arg.isGet()) {
            // These readers need currentAttributes, which exists only while a listing entry is
            // being reported; outside that window they return "" or "-1".
            return currentAttributes == null ? "" : formatTime(currentAttributes.accessTime);
        } else if (arg.matches("AttrCreationTime") && arg.isGet()) {
            return currentAttributes == null ? "" : formatTime(currentAttributes.creationTime);
        } else if (arg.matches("AttrFileType") && arg.isGet()) {
            return currentAttributes == null ? "-1" : currentAttributes.fileType + "";
        } else if (arg.matches("AttrGroupId") && arg.isGet()) {
            return currentAttributes == null ? "" : currentAttributes.group;
        } else if (arg.matches("AttrLinkCount") && arg.isGet()) {
            return currentAttributes == null ? "-1" : currentAttributes.linkCount + "";
        } else if (arg.matches("AttrOwnerId") && arg.isGet()) {
            return currentAttributes == null ? "" : currentAttributes.owner;
        } else if (arg.matches("AttrPermission") && arg.isGet()) {
            return currentAttributes == null ? "-1" : currentAttributes.permissions + "";
        } else if (arg.matches("SftpServerExec") || arg.matches("ExecFallbackCommand")) {
            if (arg.isGet())
                return fallbackCommand;
            fallbackCommand = arg.getString();
        } else if (arg.matches("UseFxpStat")) {
            if (arg.isGet())
                return "" + useFxpStat;
            useFxpStat = arg.getBoolean();
        } else if (arg.matches("UseServerFileTime")) {
            if (arg.isGet())
                return "" + useServerFileTime;
            useServerFileTime = arg.getBoolean();
        } else if (arg.matches("OpenFile") && arg.isGet()) {
            // Opens the channel's current remote name for reading and returns its handle as hex;
            // this and the next two settings go through channel, so an SftpChannel must already
            // exist.
            return StringUtil.toHex(openFileHandle(
                channel.getRemoteDirectory(),
                channel.getRemoteName(), true));
        } else if (arg.matches("CloseFile") && !arg.isGet()) {
            // Takes a hex handle, as returned by OpenFile, and closes it.
            closeFileHandle(StringUtil.fromHex(arg.getText()));
        } else if (arg.matches("SendFileData") && !arg.isGet()) {
            byte[] data = StringUtil.fromHex(arg.getText());
            // The hex data is written at startByte to the channel's current remote file.
            channel.writeBlock(channel.getRemoteDirectory(),
                channel.getRemoteName(), this.startByte, data.length, data);
        } else if (arg.matches("UseSFTPChannel") || arg.matches("EnableDirectUpload")) {
            if (arg.isGet())
                return "" + useSftpChannel;
            useSftpChannel = arg.getBoolean();
        } else if (arg.matches("IgnoreMkdirPathErrors")) {
            if (arg.isGet())
                return "" + ignoreMkdirErrors;
            ignoreMkdirErrors = arg.getBoolean();
        } else if (arg.matches("CopyRemoteFile") && !arg.isGet()) {
            copyTargetFile = arg.getText();
            performAction(27);
        } else if (arg.matches("CopyRemoteData") && !arg.isGet()) {
            // Both values start at 0 so that a key left out of the list does not inherit the
            // previous call's value.
            copyLength = 0L;
            copyWriteOffset = 0L;
            // Expects "key=value" pairs separated by ";", with keys compared without regard to
            // case: "DestFile=b.txt;Length=1024;WriteOffset=0" copies 1024 bytes into b.txt at
            // offset 0.
            String[] changes = StringUtil.split(arg.getText(), ";", true);
            for (int x = 0; x < changes.length; x++) {
                int ix = changes[x].indexOf("=");
                // A pair whose "=" is missing or comes first has no key and is skipped.
                if (ix > 0) {
                    String key = changes[x].substring(0, ix);
                    String val = changes[x].substring(ix + 1);
                    if (StringUtil.equalsIgnoreCase(key, "destfile")) {
                        copyTargetFile = val;
                    } else if (StringUtil.equalsIgnoreCase(key, "length")) {
                        try {
                            copyLength = Long.parseLong(val);
                        } catch (Exception ex) {
                            copyLength = 0L;
                        }
                    } else if (StringUtil.equalsIgnoreCase(key, "writeoffset")) {
                        try {
                            copyWriteOffset = Long.parseLong(val);
                        } catch (Exception ex) {
                            copyWriteOffset = 0L;
                        }
                    }
                }
            }
            performAction(28);
        } else if (arg.matches("UseUDP")) {
            if (arg.isGet())
                return "" + isDataStreamWrapped();
            // UseUDP toggles the SocketConnection wrapper rather than any transport setting of its
            // own.
            setDataStreamWrapped(arg.getBoolean());
        } else {
            return super.getConfigValue(arg);
        }
        return "";
    }

    /**
     * Formats an SFTP packet for logging.
     */
    public static String formatPacket(BinaryPacketBuffer data, boolean outgoing,
        boolean showData, boolean decodeData)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("[SFTP] ");
        // Direction decides where the type byte sits: outgoing buffers still begin with their
        // 4-byte length, incoming ones start at the type.
        sb.append(outgoing ? "Outgoing" : "Incoming");
        sb.append(" packet type ");
        // outgoing packets still start with their 4-byte length
        int pos = outgoing ? 4 : 0;
        // Stays as dashes for a type code with no name below.
        String st = "------";
        int type = data.getByte(pos) & 0xff;

        sb.append("(" + type + ")");
        // Padding keeps the names aligned: type 3 gives "(3)  : ", type 11 gives "(11) : " and
        // type 101 gives "(101): ".
        sb.append(type >= 100 ? ": " : type >= 10 ? " : " : "  : ");

        switch ((byte) type) {
            case SSH_FXP_EXTENDED:
                st = "SSH_FXP_EXTENDED";
                break;
            case SSH_FXP_EXTENDED_REPLY:
                st = "SSH_FXP_EXTENDED_REPLY";
                break;
            case SSH_FXP_INIT:
                st = "SSH_FXP_INIT";
                break;
            case SSH_FXP_VERSION:
                st = "SSH_FXP_VERSION";
                break;
            case SSH_FXP_OPEN:
                st = "SSH_FXP_OPEN";
                break;
            case SSH_FXP_CLOSE:
                st = "SSH_FXP_CLOSE";
                break;
            case SSH_FXP_READ:
                st = "SSH_FXP_READ";
                break;
            case SSH_FXP_WRITE:
                st = "SSH_FXP_WRITE";
                break;
            case SSH_FXP_LSTAT:
                st = "SSH_FXP_LSTAT";
                break;
            case SSH_FXP_FSTAT:
                st = "SSH_FXP_FSTAT";
                break;
            case SSH_FXP_SETSTAT:
                st = "SSH_FXP_SETSTAT";
                break;
            case SSH_FXP_FSETSTAT:
                st = "SSH_FXP_FSETSTAT";
                break;
            case SSH_FXP_OPENDIR:
                st = "SSH_FXP_OPENDIR";
                break;
            case SSH_FXP_READDIR:
                st = "SSH_FXP_READDIR";
                break;
            case SSH_FXP_REMOVE:
                st = "SSH_FXP_REMOVE";
                break;
            case SSH_FXP_MKDIR:
                st = "SSH_FXP_MKDIR";
                break;
            case SSH_FXP_RMDIR:
                st = "SSH_FXP_RMDIR";
                break;
            case SSH_FXP_REALPATH:
                st = "SSH_FXP_REALPATH";
                break;
            case SSH_FXP_STAT:
                st = "SSH_FXP_STAT";
                break;
            case SSH_FXP_RENAME:
                st = "SSH_FXP_RENAME";
                break;
            case SSH_FXP_READLINK:
                st = "SSH_FXP_READLINK";
                break;
            case SSH_FXP_SYMLINK:
                st = "SSH_FXP_SYMLINK";
                break;
            case SSH_FXP_STATUS:
                st = "SSH_FXP_STATUS";
                break;
            case SSH_FXP_HANDLE:
                st = "SSH_FXP_HANDLE";
                break;
            case SSH_FXP_DATA:
                st = "SSH_FXP_DATA";
                break;
            case SSH_FXP_NAME:
                st = "SSH_FXP_NAME";
                break;
            case SSH_FXP_ATTRS:
                st = "SSH_FXP_ATTRS";
                break;
            default:
                break;
        }
        sb.append(st);

        // Decoding works on a copy, so reading from msg does not move the position of the packet
        // being logged.
        BinaryPacketBuffer msg = new BinaryPacketBuffer(data.toByteArray());
        msg.readRaw(pos);

        // INIT and VERSION carry a version number where other packets carry a request id, so the
        // id is only printed for the rest.
        if ((data.getByte(pos) != SSH_FXP_INIT) &&
            (data.getByte(pos) != SSH_FXP_VERSION))
            sb.append(", RequestId: " + data.readIntAt(pos + 1));
        // Size excludes the length prefix: a 13-byte outgoing buffer is logged as Size 9.
        sb.append(", Size: " + (data.length() - pos));

        switch (data.getByte(pos)) {
            case SSH_FXP_OPEN: {
                msg.skip(1);
                msg.readInt();
                sb.append(" (Path=" + msg.readString("UTF8") + ")");
                break;
            }
            case SSH_FXP_CLOSE: {
                msg.skip(1);
                msg.readInt();
                byte[] handle = msg.readBlob();
                sb.append(" (Handle=" + StringUtil.toHex(handle) + ")");
                break;
            }
            case SSH_FXP_READ: {
                msg.skip(1);
                msg.readInt();
                byte[] handle = msg.readBlob();
                long offset = msg.readLong();
                // The length is an unsigned 32-bit field, masked into a long so values above
                // 2^31-1 do not print as negative.
                long length = msg.readInt() & 0xffffffffL;
                sb.append(" (Offset=" + offset + " Len=" + length +
                    " Handle=" + StringUtil.toHex(handle) + ")");
                break;
            }
            case SSH_FXP_WRITE: {
                msg.skip(1);
                msg.readInt();
                byte[] handle = msg.readBlob();
                long offset = msg.readLong();
                long length = msg.readInt() & 0xffffffffL;
                sb.append(" (Offset=" + offset + " Len=" + length +
                    " Handle=" + StringUtil.toHex(handle) + ")");
                // File data in WRITE and DATA packets is hex-dumped only when decodeData allows
                // it, so transfer contents stay out of the log by default.
                if (!decodeData) showData = false;
                break;
            }
            case SSH_FXP_LSTAT: {
                msg.skip(1);
                msg.readInt();
                sb.append(" (Path=" + msg.readString("UTF8") + ")");
                break;
            }
            case SSH_FXP_STAT: {
                msg.skip(1);
                msg.readInt();
                sb.append(" (Path=" + msg.readString("UTF8") + ")");
                break;
            }
            case SSH_FXP_HANDLE: {
                msg.skip(1);
                msg.readInt();
                byte[] handle = msg.readBlob();
                sb.append(" (Handle=" + StringUtil.toHex(handle) + ")");
                break;
            }
            case SSH_FXP_DATA: {
                msg.skip(1);
                msg.readInt();
                sb.append(" (Len=" + msg.readInt() + ")");
                if (!decodeData) showData = false;
                break;
            }
            default:
                break;
        }

        if (showData) {
            sb.append(StringUtil.hexDump(16, data.copyBytes(pos, data.length() - pos), 0, data.length() - pos, true));
        }

        return sb.toString();
    }

    public void logPacket(BinaryPacketBuffer data, boolean outgoing)
    {
        // Nothing is formatted below log level 2; level 3 and above adds the hex dump.
        if (getLogLevel() > 1) {
            logMessage(getLogLevel(), formatPacket(data, outgoing,
                getLogLevel() > 2, isLogSftpFileData()), "Info");
        }
    }

    private void setInitialRemotePath(String path) {
        // Used by the ResetRemotePath setting only.
        this.initialRemotePath = path;
    }

    /**
     * True while a download, upload or directory listing is running.
     */
    private boolean isBusy() {
        boolean busy;
        synchronized (syncObject) {
            // Only download, upload and listing count as busy; an append (5) and every other
            // action are treated as idle by interruptInternal.
            busy = (pendingAction == 3) ||
                   (pendingAction == 4) ||
                   (pendingAction == 8);
        }
        return busy;
    }

    /**
     * Interrupts the current action.
     */
    @Override
    void interruptInternal() {
        // A disconnected client has nothing to interrupt.
        if (!isConnected()) return;
        boolean notBusy = !isBusy();

        synchronized (syncObject) {
            // A second interrupt while one is in progress returns at once, and the signal wakes
            // any thread blocked in waitRemaining so it can see abortRequested.
            if (abortRequested) return;
            abortRequested = true;
            HashtableUtil.signal(syncObject);
        }

        // An idle client is interrupted by the base class and disconnected.
        if (notBusy) {
            super.interruptInternal();
            doConnect(false, false);
        }
        else if (HashtableUtil.currentThread() != getMasterThread()) {
            // A busy action is stopped by the transfer loops when they notice abortRequested; a
            // caller other than the master thread waits until pendingAction changes, that is,
            // until the action has ended.
            int action = pendingAction;
            while (pendingAction == action) {
                waitRemaining();
            }
        }
    }

    private void ensureChannel() {
        synchronized (syncObject) {
            // only one thread may create the channel
            while (channelOpening)
                waitRemaining();

            // A thread that waited for another opener finds the channel ready and returns without
            // creating a second one.
            if (channel != null)
                return;

            channelOpening = true;

            try {
                if (channel != null)
                    return;

                // Searches upward from nextChannelId for an id not in channels, wrapping modulo
                // getMaxChannelCount(); coming back to the starting id means every id is taken,
                // which throws code 1020.
                int id = nextChannelId;
                while (HashtableUtil.get(channels, "" + id) != null) {
                    id = (id + 1) % getMaxChannelCount();
                    if (id == nextChannelId)
                        throw new ProtocolException(1020, "No channels available.");
                }
                nextChannelId = id;

                logMessage("Attempting to open \"session\" channel [" + id + "].");

                // The channel is registered in channels before negotiation, so its incoming
                // messages can be routed while negotiateSubsystem runs.
                channel = new SftpChannel(this, "session", "" + id);
                channel.initLocal(id, getMaxWindowSize(), getMaxPacketSize());
                HashtableUtil.put(channels, "" + id, channel);

                // Client settings are copied into the channel once, at creation; later changes
                // through the config table reach it only when it is rebuilt, with overwrite as the
                // exception.
                channel.setOverwrite(overwrite);
                channel.setOpenFlags(transferMode);
                channel.setUtf8Paths(allowBackslash);
                channel.setBufferSize(maxFileData);
                channel.setPathEncoding(localEol);
                channel.setMaxVersion(protocolVersion);
                channel.setCacheSweepInterval(maxWaitMillis);
                channel.setFallbackCommand(fallbackCommand);
                channel.setFilterDelimiter(fileTimeFormat);

                channel.negotiateSubsystem(this);
            } finally {
                // Cleared in finally so a failed negotiation does not leave other threads waiting
                // in the loop above.
                channelOpening = false;
            }
        }
    }

    /**
     * Performs the work for an SFTP action.
     * Action codes: 0 abort, 1 start session, 3 download, 4 upload, 5 append upload,
     * 6 delete, 7 rename, 8 list directory, 9 make directory, 10 remove directory,
     * 11 change directory, 12 set attributes, 13 get attributes, 14 open and close a file,
     * 15 check file hash, 16 space info, 26 logoff, 27 copy remote file, 28 copy remote data.
     */
    private void performAction(int action)
    {
        // The previous action is restored at the end, so an action started from inside another
        // one, such as action 1 for a reconnect, hands the busy mark back.
        int previousAction = pendingAction;
        synchronized (syncObject) {
            if (action == 0) {
                interruptInternal();
                return;
            }
            // Only one action may run at a time; a second call throws code 143 instead of queuing.
            if (pendingAction != 0)
                throw new ProtocolException(143, "Busy performing current action.");

            // make sure connected
            switch (action) {
                // Session start, action 2, change directory and logoff run without a connection;
                // every other action needs one.
                case 1:
                case 2:
                case 11:
                case 26:
                    break;
                default:
                    if (!isConnected()) {
                        if (reconnectOnDisconnect) {
                            // Reconnecting runs action 1 as a nested call, which is possible
                            // because pendingAction is still 0 here.
                            execute(1);
                            break;
                        }
                        throw new ProtocolException(32000, "Connection disconnected.");
                    }
                    break;
            }

            // The new action is recorded and any earlier abort cleared before work starts, so an
            // interrupt arriving from now on applies to this action.
            pendingAction = action;
            abortRequested = false;
        }

        resetMasterThread();
        lastError = null;
        try {
            switch (action) {
                case 1: {
                    // Base connection state is reset and any SftpChannel dropped before a new
                    // session channel is opened for the subsystem.
                    super.resetConnection();
                    resetMasterThread();
                    channel = null;
                    sessionChannel = openChannel("session");

                    try {
                        // If the server refuses the sftp subsystem, the fallback shell command is
                        // run in the same channel, so the server program is expected to speak SFTP
                        // on stdin and stdout.
                        startService(sessionChannel, "subsystem", "sftp");
                    } catch (ProtocolException e) {
                        if (StringUtil.isEmpty(fallbackCommand)) {
                            logMessage("Request for sftp subsystem failed, fallback command is empty.");
                            throw e;
                        }
                        logMessage("Request for sftp subsystem failed, attempting fallback.");
                        startService(sessionChannel, "exec", fallbackCommand);
                    }

                    // INIT is the only request without a request id; queuePacket leaves it out and
                    // receiveResponse does not check one on the VERSION reply.
                    BinaryPacketBuffer data = FileUtils.createEntry(SSH_FXP_INIT);
                    data.writeInt(protocolVersion);

                    BinaryPacketBuffer recvMsg = sendAndWait(data, SSH_FXP_VERSION, 0, "FXP initialization");

                    int version = recvMsg.readInt();
                    // The smaller of the two versions is used from here on; a client asking for 3
                    // and a server reporting 6 use 3.
                    negotiatedVersion = Math.min(protocolVersion, version);

                    // extension pairs, only the first "newline" pair is used
                    if (negotiatedVersion > 3) {
                        // Extension pairs are only read above version 3; once a "newline" pair is
                        // found its value becomes serverEol and the rest of the packet is left
                        // unread.
                        while (recvMsg.getPosition() < recvMsg.length()) {
                            String key = recvMsg.readString();
                            String value = recvMsg.readString();
                            if (key.equals("newline")) {
                                serverEol = StringUtil.encodeString(value);
                                break;
                            }
                        }
                    }

                    logMessage("Negotiated SFTP protocol draft version: " +
                        negotiatedVersion);

                    // The starting path, "." after construction, is resolved on the server into an
                    // absolute path ending in a separator.
                    if (resolveInitialPath) {
                        try {
                            initialRemotePath = canonicalizePath(
                                appendSlash(initialRemotePath));
                        } catch (ProtocolException e) {
                            // The error keeps its code, but the message names the path that could
                            // not be resolved.
                            String msg = "Could not resolve initial remote path \"" +
                                initialRemotePath + "\": " + e.getMessage();
                            throw new ProtocolException(e.getErrorCode(), msg);
                        }
                    }
                    return;
                }
                case 3:
                    // Download and upload choose pipelined or one-request-at-a-time loops by
                    // asyncTransfer; append (5) shares the upload loops.
                    if (asyncTransfer) {
                        runPipelinedDownload();
                        return;
                    }
                    runSyncDownload();
                    return;
                case 4:
                case 5:
                    if (asyncTransfer) {
                        runPipelinedUpload();
                        return;
                    }
                    runSyncUpload();
                    return;
                case 6: {
                    String targetFile;
                    // A targetPath that starts with the separator is used as is, any other is
                    // joined to initialRemotePath; the same rule resolves paths in most actions
                    // below.
                    if (targetPath.startsWith(FileUtils.toUnixSeparator(allowBackslash, PathConstants.PATH_SEPARATOR)))
                        targetFile = targetPath;
                    else
                        targetFile = FileUtils.combinePath(allowBackslash,
                            initialRemotePath, targetPath);

                    BinaryPacketBuffer data = FileUtils.createEntry(SSH_FXP_REMOVE);
                    data.writeString(targetFile, getCharset());
                    sendAndWait(data, SSH_FXP_STATUS, 0, "File delete");
                    return;
                }
                case 7: {
                    String newName = targetPath;
                    if (!targetPath.startsWith(FileUtils.toUnixSeparator(allowBackslash, PathConstants.PATH_SEPARATOR)))
                        newName = FileUtils.combinePath(allowBackslash, initialRemotePath, newName);
                    // Version 1 servers are refused a rename up front with code 1104.
                    if (negotiatedVersion == 1) {
                        String msg = "Server does not support renaming (version " +
                            negotiatedVersion + ").";
                        throw new ProtocolException(1104, msg);
                    }

                    // The old name is remoteFile and the new name is targetPath, both resolved
                    // against initialRemotePath.
                    String oldName = FileUtils.combinePath(allowBackslash,
                        initialRemotePath, remoteFile);

                    BinaryPacketBuffer data = FileUtils.createEntry(SSH_FXP_RENAME);
                    data.writeString(oldName, getCharset());
                    data.writeString(newName, getCharset());
                    sendAndWait(data, SSH_FXP_STATUS, 0, "File rename");
                    return;
                }
                case 8:
                    listDirectory();
                    return;
                case 9: {
                    String path;
                    // A leading separator starts the walk at "/", otherwise at the current
                    // directory.
                    if (targetPath.startsWith(PathConstants.PATH_SEPARATOR))
                        path = "/";
                    else
                        path = initialRemotePath;
                    // targetPath is split into levels that are created from the top down, e.g.
                    // "a/b/c" gives "a", "a/b" and "a/b/c".
                    String[] folders = StringUtil.split(targetPath, PathConstants.PATH_SEPARATOR);
                    if (ignoreMkdirErrors) {
                        // Each parent level is created with failures swallowed, so existing
                        // parents do not stop the request; only the last level reports an error.
                        for (int i = 0; i < folders.length - 1; i++) {
                            path = FileUtils.combinePath(allowBackslash, path, folders[i]);
                            BinaryPacketBuffer data = FileUtils.createEntry(SSH_FXP_MKDIR);
                            data.writeString(path, getCharset());
                            // An empty attribute flags word; servers at version 4 or above also
                            // get the extra type byte.
                            data.writeInt(0);
                            if (negotiatedVersion >= 4)
                                data.writeByte(2);
                            try {
                                sendAndWait(data, SSH_FXP_STATUS, 0, "Make directory");
                            } catch (ProtocolException e) {
                            }
                        }
                        String lastPath = FileUtils.combinePath(allowBackslash, path,
                            folders[folders.length - 1]);
                        BinaryPacketBuffer data = FileUtils.createEntry(SSH_FXP_MKDIR);
                        data.writeString(lastPath, getCharset());
                        data.writeInt(0);
                        if (negotiatedVersion >= 4)
                            data.writeByte(2);
                        sendAndWait(data, SSH_FXP_STATUS, 0, "Make directory");
                        return;
                    }
                    // Without ignoreMkdirErrors each level is checked with fileExists and only a
                    // missing one gets MKDIR, so existing levels cost a STAT each.
                    for (int i = 0; i < folders.length; i++) {
                        path = FileUtils.combinePath(allowBackslash, path, folders[i]);
                        if (!fileExists(path)) {
                            BinaryPacketBuffer data = FileUtils.createEntry(SSH_FXP_MKDIR);
                            data.writeString(path, getCharset());
                            data.writeInt(0);
                            if (negotiatedVersion >= 4)
                                data.writeByte(2);
                            sendAndWait(data, SSH_FXP_STATUS, 0, "Make directory");
                        }
                    }
                    return;
                }
                case 10: {
                    String dir;
                    if (targetPath.startsWith(PathConstants.PATH_SEPARATOR))
                        dir = targetPath;
                    else
                        dir = FileUtils.combinePath(allowBackslash,
                            initialRemotePath, targetPath);

                    BinaryPacketBuffer data = FileUtils.createEntry(SSH_FXP_RMDIR);
                    data.writeString(dir, getCharset());
                    sendAndWait(data, SSH_FXP_STATUS, 0, "Remove directory");
                    return;
                }
                case 11: {
                    String path = targetPath;
                    // An empty target keeps the current directory, represented as ".".
                    if ((path == null) || (path.length() == 0))
                        path = ".";
                    // A relative target is joined to the current directory; "." is left alone so a
                    // reset returns to the directory the server reports as current.
                    if ((initialRemotePath != null) && (initialRemotePath.length() > 0) && !path.equals("."))
                        path = FileUtils.combinePath(allowBackslash, initialRemotePath, path);
                    // Resolution needs a live connection; before one exists the path is stored
                    // unresolved.
                    if (isConnected() && resolveInitialPath)
                        path = canonicalizePath(appendSlash(path));
                    initialRemotePath = path;
                    // A directory change empties the previous listing.
                    listedEntries.clear();
                    return;
                }
                case 12: {
                    // Attributes must have been set beforehand; the statFile call after the switch
                    // also refreshes them for the next call.
                    if (fileAttributes == null)
                        throw new ProtocolException(1100,
                            "FileAttributes must be set to a valid value before attempting to update remote file properties.");
                    FileTransfer ft = null;
                    try {
                        // The channel's cached entry for this file is dropped before the change.
                        if (channel != null)
                            channel.evictPath(initialRemotePath, remoteFile);
                        // From version 4 on, the file is opened and changed through its handle
                        // with FSETSTAT; earlier versions use SETSTAT with the path.
                        if (negotiatedVersion >= 4)
                            ft = openRemoteFile(remoteFile, startByte);
                        BinaryPacketBuffer data;
                        if (ft != null) {
                            data = FileUtils.createEntry(SSH_FXP_FSETSTAT);
                            data.writeBlob(ft.getHandle());
                        } else {
                            String name = FileUtils.combinePath(allowBackslash,
                                initialRemotePath, remoteFile);
                            data = FileUtils.createEntry(SSH_FXP_SETSTAT);
                            data.writeString(name, getCharset());
                        }
                        fileAttributes.writeTo(data, negotiatedVersion);
                        sendAndWait(data, SSH_FXP_STATUS, 0, "Set file properties");
                    } finally {
                        // The handle is closed only if it was opened and the connection is still
                        // up.
                        if ((negotiatedVersion >= 4) && isConnected() && (ft != null))
                            closeFileHandle(ft.getHandle());
                    }
                    break;
                }
                case 13:
                    // Actions 12 and 13 break out of the switch instead of returning, so both
                    // reach the statFile call after it and refresh fileAttributes.
                    break;
                case 14: {
                    String targetFile;
                    if (targetPath.startsWith(FileUtils.toUnixSeparator(allowBackslash, PathConstants.PATH_SEPARATOR)))
                        targetFile = targetPath;
                    else
                        targetFile = FileUtils.combinePath(allowBackslash,
                            initialRemotePath, targetPath);

                    FileTransfer ft = null;
                    try {
                        // Opening and closing the file makes the server create it or check access
                        // without transferring data.
                        ft = openRemoteFile(targetFile, 0L);
                    } finally {
                        if (ft != null)
                            closeFileHandle(ft.getHandle());
                    }
                    return;
                }
                case 15:
                    checkFileHash();
                    return;
                case 16:
                    queryStatvfs();
                    return;
                case 26:
                    super.logoff();
                    return;
                case 27:
                    copyRemoteFile();
                    return;
                case 28:
                    copyRemoteData();
                    return;
                default:
                    return;
            }
            // Reached only by actions 12 and 13, which leave the switch with break.
            fileAttributes = statFile(remoteFile, symLinkAttrs);
        } catch (ProtocolException e) {
            // The failure is reported through the listener, kept in lastError and rethrown from
            // the finally block unless ignoreFailure is set.
            reportError(e.getErrorCode(), e.getMessage());
            lastError = e;
            return;
        } finally {
            popMasterThread();
            synchronized (syncObject) {
                // targetPath is cleared after every action except session start, so each action
                // needs its target set again.
                if (pendingAction != 1)
                    targetPath = "";
                pendingAction = previousAction;

                if ((lastError != null) && !ignoreFailure)
                    throw lastError;

                // Runs under the lock after the busy mark is cleared, so a base-class exception
                // thrown here no longer blocks new actions.
                checkException();
            }
            // Lets the channel handle replies it collected during the action, after the lock is
            // released.
            if (channel != null) channel.processResponses();
        }
    }

    private FileAttributes statFile(String path, boolean symlink) {
        // Relative paths are joined to initialRemotePath, as in the actions.
        if (!path.startsWith(FileUtils.toUnixSeparator(allowBackslash, PathConstants.PATH_SEPARATOR)))
            path = FileUtils.combinePath(allowBackslash, initialRemotePath, path);
        if (useFxpStat) {
            // lstat for the link itself, stat for its target
            BinaryPacketBuffer data = FileUtils.createEntry(symlink ? SSH_FXP_LSTAT : SSH_FXP_STAT);
            // From version 4 on, a flags word of 65535 asks for every attribute the server can
            // send.
            data.writeString(path, getCharset());
            if (negotiatedVersion >= 4)
                data.writeInt(65535);
            BinaryPacketBuffer resp = sendAndWait(data, SSH_FXP_ATTRS, 0, "Get file properties");
            return new FileAttributes(resp, negotiatedVersion);
        }
        // Without STAT support, the current directory is opened and read until an entry with the
        // name in remoteFile turns up; null means no entry matched before the listing ended.
        setListedPath(initialRemotePath);
        boolean done = false;
        try {
            do {
                throwIfInterrupted();

                BinaryPacketBuffer data = FileUtils.createEntry(SSH_FXP_READDIR);
                data.writeBlob(openDirHandle);
                BinaryPacketBuffer resp = sendAndWait(data, SSH_FXP_NAME, 1, "Read remote directory");

                if (getPacketType(resp) == SSH_FXP_NAME) {
                    // Each NAME reply holds cnt entries, each a name, a long name up to version 3,
                    // and an attribute block; every field must be read in order to reach the next
                    // entry.
                    int cnt = resp.readInt();
                    for (int j = 0; j < cnt; j++) {
                        String name = resp.readString(getCharset());
                        // up to version 3 a long name follows
                        if (negotiatedVersion <= 3)
                            resp.readString(getCharset());
                        FileAttributes attributes = new FileAttributes(resp, negotiatedVersion);
                        if (name.equals(remoteFile)) return attributes;
                    }
                } else if (getPacketType(resp) == SSH_FXP_STATUS) {
                    // A status reply, allowed by requiredStatus 1, marks the end of the listing.
                    done = true;
                }
            } while (!done);
        } finally {
            // The directory handle is closed on every path out, including the early return of a
            // match.
            closeRemoteDirectory();
        }
        return null;
    }

    /**
     * Has the server hash the remote file and compares that hash to one of the local file.
     */
    private void checkFileHash() {
        FileTransfer ft = null;
        try {
            // The remote file is opened at startByte so the server can hash it through its handle.
            ft = openRemoteFile(remoteFile, this.startByte);

            BinaryPacketBuffer data = FileUtils.createEntry(SSH_FXP_EXTENDED);
            data.writeString("check-file-handle");
            data.writeBlob(ft.getHandle());
            // The server picks the first algorithm it supports from this list; md5 is left out in
            // FIPS mode.
            data.writeString(fipsCompliantApi ? "sha256,sha224,sha384,sha512,sha1" : "sha256,sha224,sha384,sha512,sha1,md5");
            // Offset 0, length 0 and block size 0 are sent as the request's range fields.
            data.writeLong(0L);
            data.writeLong(0L);
            data.writeInt(0);

            BinaryPacketBuffer reply = sendAndWait(data, SSH_FXP_EXTENDED_REPLY, 0, "Check file hash");

            // The reply names the chosen algorithm, and the rest of it is the hash bytes.
            String algo = reply.readString();
            byte[] hash = reply.readRaw(reply.remaining());

            ByteBuilder b = new ByteBuilder();
            try {
                // The whole local file is hashed with the algorithm the server chose; any local
                // failure leaves the builder empty, which fails the comparison below unless the
                // server hash is also empty.
                long length = new File(localFile).length();
                b.append(FileUtils.computeHash(localFile, 0L, length, algo));
            } catch (Exception e) {
            }

            // Hashes are compared byte by byte and must have the same length; any difference ends
            // in code 1109.
            if (b.size() == hash.length) {
                boolean match = true;
                for (int i = 0; i < hash.length; i++) {
                    if (b.byteAt(i) != hash[i]) {
                        match = false;
                        break;
                    }
                }
                if (match)
                    return;
            }
            throw new ProtocolException(1109,
                "Hashes do not match. The remote file is different from the localfile.");
        } finally {
            // The remote handle is closed whether the hashes match or not.
            if (ft != null)
                closeFileHandle(ft.getHandle());
        }
    }

    /**
     * Queries the free and total space of the file system holding the remote path.
     */
    private void queryStatvfs() {
        BinaryPacketBuffer data = FileUtils.createEntry(SSH_FXP_EXTENDED);
        // The extension takes the current remote directory as its path.
        data.writeString("statvfs@openssh.com");
        data.writeString(initialRemotePath);
        BinaryPacketBuffer reply = new BinaryPacketBuffer();

        try {
            reply = sendAndWait(data, SSH_FXP_EXTENDED_REPLY, 0, "Statvfs");

            // Eleven 64-bit fields are read in order; only the first, third and fourth are kept,
            // as block size, block count and free block count.
            long blockSize = reply.readLong();
            reply.readLong();
            long blocks = reply.readLong();
            long freeBlocks = reply.readLong();
            reply.readLong();
            reply.readLong();
            reply.readLong();
            reply.readLong();
            reply.readLong();
            reply.readLong();
            reply.readLong();

            // Sizes are block counts times block size: 4096-byte blocks, 1000 blocks and 250 free
            // give 4096000 total and 1024000 free bytes.
            freeSpace = freeBlocks * blockSize;
            totalSpace = blocks * blockSize;
        }
        catch (Exception e) {
            totalSpace = 0L;
            freeSpace = 0L;
            // A failed statvfs query is reported and the space-available extension tried next.
            reportError(e.hashCode(), ProtocolException.describe(e));

            // fall back to the space-available extension
            data = FileUtils.createEntry(SSH_FXP_EXTENDED);
            data.writeString("space-available");
            data.writeString(initialRemotePath);
            reply = new BinaryPacketBuffer();

            try {
                // If this second query also fails, both values stay 0.
                reply = sendAndWait(data, SSH_FXP_EXTENDED_REPLY, 0, "Query avaliable space");
            }
            catch (Exception ex) {
                totalSpace = 0L;
                freeSpace = 0L;
                reportError(ex.hashCode(), ProtocolException.describe(ex));
                return;
            }

            try {
                long bytesOnDevice = reply.readLong();
                long unusedBytesOnDevice = reply.readLong();
                long bytesAvailableToUser = reply.readLong();
                long unusedBytesAvailableToUser = reply.readLong();
                reply.readInt();

                // Device-wide figures are preferred when positive, and the per-user figures are
                // used otherwise.
                freeSpace = unusedBytesOnDevice > 0L ? unusedBytesOnDevice : unusedBytesAvailableToUser;
                totalSpace = bytesOnDevice > 0L ? bytesOnDevice : bytesAvailableToUser;
            }
            catch (Exception ex) {
                totalSpace = 0L;
                freeSpace = 0L;
            }
        }
    }

    public void copyRemoteFile() {
        // Both names resolve against initialRemotePath unless they start with the separator.
        String src = remoteFile;
        if (!src.startsWith(FileUtils.toUnixSeparator(allowBackslash, PathConstants.PATH_SEPARATOR)))
            src = FileUtils.combinePath(allowBackslash, initialRemotePath, remoteFile);
        String dst = copyTargetFile;
        if (!dst.startsWith(FileUtils.toUnixSeparator(allowBackslash, PathConstants.PATH_SEPARATOR)))
            dst = FileUtils.combinePath(allowBackslash, initialRemotePath, copyTargetFile);
        BinaryPacketBuffer data = FileUtils.createEntry(SSH_FXP_EXTENDED);
        data.writeString("copy-file");
        data.writeString(src);
        data.writeString(dst);
        // The overwrite flag decides whether an existing destination may be replaced.
        data.writeBoolean(overwrite);
        sendAndWait(data, SSH_FXP_STATUS, 0, "Copy remote file");
    }

    public void copyRemoteData() {
        FileTransfer srcFile = null;
        FileTransfer dstFile = null;
        try {
            String src = remoteFile;
            if (!src.startsWith(FileUtils.toUnixSeparator(allowBackslash, PathConstants.PATH_SEPARATOR)))
                src = FileUtils.combinePath(allowBackslash, initialRemotePath, remoteFile);
            try {
                // pendingAction is set to 3 while the source opens, so openRemoteFile stats it and
                // opens it for download, and reset to 28 afterwards even on failure.
                pendingAction = 3;
                srcFile = openRemoteFile(src, 0L);
            } finally {
                pendingAction = 28;
            }
            String dst = copyTargetFile;
            if (!dst.startsWith(FileUtils.toUnixSeparator(allowBackslash, PathConstants.PATH_SEPARATOR)))
                dst = FileUtils.combinePath(allowBackslash, initialRemotePath, copyTargetFile);
            try {
                // The destination opens as an upload (4) at copyWriteOffset, with the same restore
                // of pendingAction to 28.
                pendingAction = 4;
                dstFile = openRemoteFile(dst, copyWriteOffset);
            } finally {
                pendingAction = 28;
            }
            BinaryPacketBuffer data = FileUtils.createEntry(SSH_FXP_EXTENDED);
            data.writeString("copy-data");
            data.writeBlob(srcFile.getHandle());
            // The source range is startByte plus copyLength bytes, written into the destination at
            // copyWriteOffset.
            data.writeLong(startByte);
            data.writeLong(copyLength);
            data.writeBlob(dstFile.getHandle());
            data.writeLong(copyWriteOffset);
            sendAndWait(data, SSH_FXP_STATUS, 0, "Copy remote data");
        } finally {
            // Both handles are closed on every path out, each only if it was opened.
            if (srcFile != null)
                closeHandle(srcFile.getHandle());
            if (dstFile != null)
                closeHandle(dstFile.getHandle());
        }
    }

    private BinaryPacketBuffer sendAndWait(BinaryPacketBuffer data, byte responseType, int requiredStatus, String actionName)
    {
        try {
            synchronized (syncObject) {
                // lastStatusCode is cleared before sending, so a caller reading it afterwards sees
                // only the status of this reply.
                waitingForPacket = true;
                lastStatusCode = 0;
            }

            queuePacket(data);
            // requestCounter now holds the id queuePacket just stamped on this packet, so the
            // reply must carry that id.
            return receiveResponse(responseType, requiredStatus, requestCounter, actionName);
        } finally {
            synchronized (syncObject) {
                // The signal wakes threads waiting in interruptInternal or queuePacket once this
                // request is done.
                waitingForPacket = false;
                HashtableUtil.signal(syncObject);
            }
        }
    }

    /**
     * Sends the given packet data, waits for a response and returns it.
     */
    private String sendRawPacket(String packet)
    {
        byte[] data = decodeBytes(packet);

        BinaryPacketBuffer msg = new BinaryPacketBuffer();
        // Four placeholder bytes for the length, which queuePacket fills in.
        msg.writeInt(0);
        msg.write(data);

        // requiredStatus -1 skips type and status checks; the caller's bytes must still leave room
        // for a request id after the type, since queuePacket overwrites bytes 5 to 8 unless the
        // type is INIT.
        return encodeBytes(sendAndWait(msg, (byte) 0, -1, "").toByteArray());
    }

    @Override
    protected boolean isKeyExchangeDone()
    {
        // Also reports false while rekeying, so queuePacket holds packets back until a rekey
        // completes.
        return super.isKeyExchangeDone() && !rekeying;
    }

    private void queuePacket(BinaryPacketBuffer data) {
        synchronized (syncObject) {
            // Only one packet is written at a time, and none until key exchange is done.
            while (sendBusy)
                waitRemaining();

            if (!sendBusy) {
                while (!isKeyExchangeDone())
                    waitRemaining();
            }

            sendBusy = true;
        }

        try {
            // The length field counts everything after itself: a 13-byte buffer gets length 9.
            data.writeIntAt(0, (long) (data.length() - 4));

            // Each packet except INIT gets the next request id at offset 5, right after the length
            // and type byte; the first request after INIT gets id 1.
            if (data.getByte(4) != SSH_FXP_INIT)
                data.writeIntAt(5, (long) ++requestCounter);

            sessionChannel.writeData(data.getBuffer(), 0, data.length());
        } finally {
            // Logging and clearing sendBusy happen in finally, so a failed write neither hides the
            // packet from the log nor blocks later senders.
            logPacket(data, true);

            synchronized (syncObject) {
                sendBusy = false;
                HashtableUtil.signal(syncObject);
            }
        }
    }

    /**
     * Takes the next received packet and checks its request id, type and status.
     */
    protected BinaryPacketBuffer receiveResponse(int responseType, int requiredStatus, int requestID, String actionName)
    {
        synchronized (syncObject) {
            waitingForPacket = true;
            try {
                // Blocks until onChannelMessage queues a packet, and gives up with code 1001 when
                // the connection drops while waiting.
                while (receivedPackets.size() == 0) {
                    waitRemaining();

                    if (!isConnected()) {
                        throw new ProtocolException(1001,
                            "Encountered error while waiting for packet: server disconnected.");
                    }
                }
            } finally {
                waitingForPacket = false;
                HashtableUtil.signal(syncObject);
            }
        }

        // Takes the head of receivedPackets; the pipelined loops make sure the head is the reply
        // they expect before calling this.
        BinaryPacketBuffer resp = (BinaryPacketBuffer) receivedPackets.elementAt(0);
        receivedPackets.removeElementAt(0);

        int packetType = getPacketType(resp);
        try {
            // the version packet carries no request id
            if (packetType != SSH_FXP_VERSION) {
                // A reply whose id differs from the request id is rejected with code 1105; VERSION
                // carries no id and skips this check.
                lastResponseId = resp.readInt();
                if (lastResponseId != requestID) {
                    String msg = actionName + " failed: received invalid response from server (expected response id " + requestID
                        + "; received " + lastResponseId + ").";
                    throw new ProtocolException(1105, msg);
                }
            }

            // With requiredStatus -1 any reply is returned unchecked.
            if (requiredStatus != -1) {
                if (packetType == SSH_FXP_STATUS) {
                    lastStatusCode = resp.readInt();

                    // Status 0 and the required status are accepted and the status packet is
                    // returned for the caller to test; any other status throws code 1103 with the
                    // server's message from version 3 on, or a local text for older versions.
                    if ((lastStatusCode != 0) && (lastStatusCode != requiredStatus)) {
                        String errorMessage;
                        if (negotiatedVersion > 2)
                            errorMessage = resp.readString(getCharset());
                        else
                            errorMessage = FileUtils.errorMessage(lastStatusCode);

                        String msg = actionName + " failed [" + lastStatusCode + "]";
                        if (errorMessage != null && errorMessage.length() > 0)
                            msg = msg + ": " + errorMessage;
                        // E.g. "File delete failed [2]: No such file" gains a final period.
                        if (!msg.endsWith("."))
                            msg = msg + ".";
                        throw new ProtocolException(1103, msg);
                    }
                }
                else if (packetType != responseType) {
                    String msg = actionName + " failed: received invalid response from server (expected response type " + responseType
                        + "; received " + packetType + ").";
                    throw new ProtocolException(1105, msg);
                }
            }

            // Waits until the session channel reports sent bytes before handing back the reply.
            while (sessionChannel.getSentBytes() <= 0L) {
                waitRemaining();
            }
        } finally {
            // The reply is logged whether or not it passed the checks.
            logPacket(resp, false);
        }

        return resp;
    }

    /**
     * Closes a remote file handle.
     */
    private void closeHandle(byte[] handle)
    {
        // A handle cannot be closed without a connection, and an empty handle has nothing to
        // close.
        if (!isConnected()) return;

        if (!ByteBuilder.contentEquals(handle, EMPTY_BYTES)) {
            BinaryPacketBuffer data = FileUtils.createEntry(SSH_FXP_CLOSE);
            data.writeBlob(handle);
            sendAndWait(data, SSH_FXP_STATUS, 0,
                "Close file handle(" + StringUtil.toHex(handle) + ")");
        }
    }

    private void closeOpenFiles(Vector files) {
        for (int i = 0; i < files.size(); i++) {
            FileTransfer file = (FileTransfer) files.get(i);
            // The local side is closed first; the remote handle is then closed unless the transfer
            // already reached state 10, where its close was already answered.
            if (!file.isClosed())
                file.close();
            if (file.getHandle() != null && file.getHandle().length > 0
                && isConnected() && (file.stats.getState() != 10))
                closeFileHandle(file.getHandle());
        }
    }

    /**
     * Opens a remote directory so that it can be read.
     */
    public void setListedPath(String path)
    {
        // In channel mode the channel keeps the directory handle, and openDirHandle is left alone.
        if (useSftpChannel) {
            channel.openDirectory(path);
            return;
        }
        BinaryPacketBuffer data = FileUtils.createEntry(SSH_FXP_OPENDIR);
        data.writeString(path, getCharset());
        // The returned handle is kept in openDirHandle for the READDIR requests and
        // closeRemoteDirectory.
        openDirHandle = sendAndWait(data, SSH_FXP_HANDLE, 0, "Open remote directory").readBlob();
    }

    /**
     * Closes the directory handle when all entries have been read.
     */
    public void closeRemoteDirectory() {
        if (useSftpChannel) {
            channel.closeHandle();
            return;
        }
        closeHandle(openDirHandle);
        // Reset to empty so a second close does nothing.
        openDirHandle = EMPTY_BYTES;
    }

    /**
     * Lists the current remote directory, filtered by RemoteFile and ExcludeFileMask.
     */
    private void listDirectory() {
        // The previous listing is cleared even if this one fails.
        listedEntries.clear();

        // A listing needs a current directory; an empty one throws code 1106.
        if ((initialRemotePath == null) || (initialRemotePath.length() == 0))
            throw new ProtocolException(1106,
                "You must set RemotePath before attempting to list the directory.");

        setListedPath(initialRemotePath);

        boolean listingFinished = false;
        try {
            onTransferStart(1, "", initialRemotePath);
            do {
                throwIfInterrupted();

                BinaryPacketBuffer data = FileUtils.createEntry(SSH_FXP_READDIR);
                data.writeBlob(openDirHandle);

                // requiredStatus 1 lets a status reply through, which marks the end of the
                // directory.
                BinaryPacketBuffer resp = sendAndWait(data, SSH_FXP_NAME, 1, "Read remote directory");

                if (getPacketType(resp) == SSH_FXP_NAME) {
                    int cnt = resp.readInt();

                    // A NAME reply with no entries also ends the listing, so a server that keeps
                    // sending empty replies cannot loop forever.
                    if (cnt == 0) {
                        logMessage(1, "Empty directory listing packet. Aborting read remote directory.", "Info");
                        listingFinished = true;
                    }

                    for (int j = 0; j < cnt; j++) {
                        String filename = resp.readString(getCharset());
                        // From version 4 on no long name is sent, so the short name stands in for
                        // it.
                        String longName = filename;
                        // up to version 3 a long name follows
                        if (negotiatedVersion <= 3)
                            longName = resp.readString(getCharset());
                        FileAttributes attributes = new FileAttributes(resp, negotiatedVersion);
                        currentAttributes = attributes;

                        DirectoryEntry entry = new DirectoryEntry(longName, filename,
                            attributes.directory, attributes.symlink, attributes.size,
                            formatTime(attributes.modifiedTime));
                        entry.setMode(attributes.getMode());
                        // Owner and group are set on the entry only when numeric; names that do
                        // not parse are left off.
                        if (attributes.getOwner().length() > 0) {
                            try {
                                entry.setOwnerId(Integer.parseInt(attributes.getOwner()));
                            } catch (Exception e) {
                            }
                        }
                        if (attributes.getGroup().length() > 0) {
                            try {
                                entry.setGroupId(Integer.parseInt(attributes.getGroup()));
                            } catch (Exception e) {
                            }
                        }

                        // With no file mask and no exclude mask every entry is kept.
                        boolean addDirectory = StringUtil.isEmpty(remoteFile) && StringUtil.isEmpty(excludeFileMask);
                        if (!addDirectory) {
                            // With a delimiter, remoteFile may hold several masks and an entry is
                            // kept if any of them matches; "*.txt;*.csv" with ";" keeps both
                            // kinds. An entry matching any exclude mask is then dropped.
                            if (!StringUtil.isEmpty(fileMaskDelimiter)) {
                                if (!StringUtil.isEmpty(remoteFile)) {
                                    String[] fileSpecs = StringUtil.split(remoteFile, fileMaskDelimiter, true);
                                    int p = 0;
                                    while ((p < fileSpecs.length) && !addDirectory) {
                                        addDirectory = WildcardMatcher.matchesIgnoreCase(filename, fileSpecs[p], ignoreMaskCase);
                                        p++;
                                    }
                                } else {
                                    addDirectory = true;
                                }
                                if (!StringUtil.isEmpty(excludeFileMask)) {
                                    String[] fileSpecs = StringUtil.split(excludeFileMask, fileMaskDelimiter, true);
                                    boolean remove = false;
                                    int p = 0;
                                    while ((p < fileSpecs.length) && !remove) {
                                        remove = WildcardMatcher.matchesIgnoreCase(filename, fileSpecs[p], ignoreMaskCase);
                                        p++;
                                    }
                                    if (remove)
                                        addDirectory = false;
                                }
                            } else {
                                // Without a delimiter remoteFile and excludeFileMask are each a
                                // single mask.
                                if (!StringUtil.isEmpty(remoteFile))
                                    addDirectory = WildcardMatcher.matchesIgnoreCase(filename, remoteFile, ignoreMaskCase);
                                else
                                    addDirectory = true;
                                if (!StringUtil.isEmpty(excludeFileMask)
                                    && WildcardMatcher.matchesIgnoreCase(filename, excludeFileMask, ignoreMaskCase))
                                    addDirectory = false;
                            }
                        }

                        // addEntry may still drop the entry if its name is in ignoreEntries.
                        if (addDirectory)
                            addEntry(entry);

                        // Cleared after the entry event, so the Attr... settings only give values
                        // during that event.
                        currentAttributes = null;
                    }
                } else if (getPacketType(resp) == SSH_FXP_STATUS) {
                    listingFinished = true;
                }
            } while (!listingFinished);
        } finally {
            // The directory handle is closed even when the listing fails or is interrupted.
            closeRemoteDirectory();
        }
        onTransferComplete(1, "", initialRemotePath);
    }

    /**
     * Opens a remote file and returns its handle.
     */
    public byte[] openFileHandle(String directory, String fileName,
        boolean forReading)
    {
        // In channel mode the channel opens the file.
        if (useSftpChannel)
            return channel.openForWrite(directory, fileName, forReading);
        // Passes mode code 4 when forReading is true and 3 otherwise, in the slot where
        // openRemoteFile passes pendingAction.
        return sendAndWait(FileUtils.createFileEntry(directory, fileName,
                forReading ? 4 : 3, 0L, negotiatedVersion, transferMode, overwrite,
                allowBackslash, PathConstants.PATH_SEPARATOR, getCharset()),
            SSH_FXP_HANDLE, 0, "Open remote file").readBlob();
    }

    private FileTransfer openRemoteFile(String fileName, long offset) {
        // An empty name throws code 1107 before anything is sent.
        if (fileName.length() == 0)
            throw new ProtocolException(1107,
                "You must set RemoteFile before attempting a download or upload.");

        FileAttributes props = null;
        // Downloads, and appends to a file that exists, are stat'ed first so the size and times
        // are known.
        if ((pendingAction == 3) ||
            ((pendingAction == 5) && fileExists(fileName))) {
            props = statFile(fileName, false);
        }

        // pendingAction goes into the open request, so the same call opens for reading, writing or
        // appending.
        BinaryPacketBuffer resp = sendAndWait(FileUtils.createFileEntry(initialRemotePath, fileName,
                pendingAction, offset, negotiatedVersion, transferMode,
                overwrite, allowBackslash, PathConstants.PATH_SEPARATOR, getCharset()),
            SSH_FXP_HANDLE, 0, "Open remote file");

        FileTransfer file = new FileTransfer(fileName, resp.readBlob());
        // An append starts writing at the current remote size; otherwise the position is the given
        // offset.
        if ((pendingAction == 5) && (props != null))
            file.setPosition(props.size);
        else
            file.setPosition(offset);
        // The offset field carries the byte limit: a transferLimit of 0 means no limit.
        file.offset = transferLimit;
        if (props != null) {
            // Size and times from the stat become the transfer's length and file times, used for
            // percentages and preserveFileTime.
            file.setLength(props.size);
            file.setModifiedTime(props.modifiedTime);
            file.setAccessTime(props.accessTime);
            file.setCreationTime(props.creationTime);
        }
        return file;
    }

    /**
     * Closes a remote file handle.
     */
    public void closeFileHandle(byte[] handle)
        throws ProtocolException
    {
        if (useSftpChannel) {
            // In channel mode the handle is given to the channel through writeBuffered.
            channel.writeBuffered(handle);
            return;
        }
        closeHandle(handle);
    }

    private void fillTransferQueue(Vector transfers) throws ProtocolException
    {
        synchronized (syncObject) {
            // pendingFiles holds remote and local names in pairs; pairs are taken while at least
            // two names remain and fewer than simultaneousLimit transfers run. With seven names
            // and a limit of five, three pairs are taken and the leftover name stays.
            while ((pendingFiles.size() >= 2) && (transfers.size() < simultaneousLimit))
            {
                if (!isConnected())
                    throw new ProtocolException(32000, "Connection closed unexpectedly.");

                String remote = (String) pendingFiles.get(0);
                String local = (String) pendingFiles.get(1);
                pendingFiles.removeElementAt(0);
                pendingFiles.removeElementAt(0);

                try {
                    FileTransfer transfer;
                    // Downloads open the remote file first and then the local file; uploads open
                    // the local file first, so a missing local file fails before anything is sent.
                    if (pendingAction == 3) {
                        transfer = openRemoteFile(remote, 0L);
                        transfer.openDownloadFile(local, overwrite);
                        onTransferStart(1, transfer.getLocalFile(), transfer.getFileName());
                    }
                    else {
                        long[] totalBytes = new long[] { 0L };
                        InputStream is = null;
                        try {
                            is = FileTransfer.openUploadFile(local, totalBytes, 0L);
                            transfer = openRemoteFile(remote, 0L);
                            transfer.setUploadStream(local, is, true);
                            transfer.setLength(totalBytes[0]);
                            onTransferStart(0, transfer.getLocalFile(), transfer.getFileName());
                        }
                        catch (ProtocolException e) {
                            // The local stream is closed if the remote open failed after it was
                            // opened.
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException ex) {
                                }
                            }
                            throw e;
                        }
                    }
                    if (transfer != null)
                        transfers.add(transfer);
                } catch (ProtocolException e) {
                    // A failure is reported for that pair and the loop goes on with the next.
                    onFileError(e.getErrorCode(), e.getMessage(), local, remote);
                }
            }
        }
    }

    private String readLink(String fileName) {
        // READLINK is refused below version 3 with code 1103.
        if (negotiatedVersion < 3)
            throw new ProtocolException(1103, "Not supported for SFTP version " + negotiatedVersion);
        BinaryPacketBuffer data = FileUtils.createEntry(SSH_FXP_READLINK);
        data.writeString(fileName, getCharset());

        // requiredStatus 5 lets that status through so it can be turned into code 1106.
        BinaryPacketBuffer resp = sendAndWait(data, SSH_FXP_NAME, 5, "Read link.");
        if (lastStatusCode == 5)
            throw new ProtocolException(1106,
                "Cannot resolve symbol link \"" + fileName + "\": link target does not exist.");
        // drop count
        resp.readInt();
        // The first name in the reply is the link target.
        return resp.readString(getCharset());
    }

    // Transfer states: 0 stat needed, 2 stat sent, 3 open needed, 4 open sent, 5 transferring,
    // 6 close needed, 7 close sent, 8 set times needed, 9 set times sent, 10 done, 1 closed locally.
    private void runPipelinedDownload()
    {
        Vector transfers = new Vector();
        boolean singularTransfer = false;

        synchronized (syncObject) {
            // With no queued pairs, one transfer is built from remoteFile and localFile, starting
            // at startByte.
            if (pendingFiles.size() <= 0) {
                singularTransfer = true;
                FileTransfer transfer = new FileTransfer(remoteFile, null);
                transfer.offset = transferLimit;
                transfer.setPosition(this.startByte);
                transfer.setRequestedOffset(this.startByte);
                transfer.setLocalFile(localFile);
                transfer.setFileName(remoteFile);
                transfer.stats.setMaxOutstanding(maxOutstanding);
                // The transfer starts at the stat step, or at the open step when STAT is turned
                // off.
                if (useFxpStat)
                    transfer.stats.setState(0);
                else
                    transfer.stats.setState(3);

                try {
                    // A caller stream takes priority over opening localFile.
                    if (localOutputStream != null)
                        transfer.setOutputStream(localOutputStream, closeStreamAfterTransfer);
                    else
                        transfer.openDownloadFile(localFile, overwrite);
                } catch (ProtocolException e) {
                    // A failure closes whatever local file was opened before it is rethrown.
                    try {
                        transfer.close();
                    } catch (ProtocolException e2) {
                    }
                    throw e;
                }

                transfers.add(transfer);
                onTransferStart(1, transfer.getLocalFile(), transfer.getFileName());
                // The start offset is used once; clearing it keeps the next action from inheriting
                // it.
                this.startByte = 0L;
            }
        }

        if (!isConnected())
            throw new ProtocolException(32000, "Connection closed unexpectedly.");

        synchronized (syncObject) {
            try {
                // The loop runs until nothing is queued and no transfer is left.
                while ((pendingFiles.size() > 0) || (transfers.size() > 0)) {
                    if (pendingFiles.size() > 0) {
                        // An abort with no running transfer ends the loop and leaves the remaining
                        // pairs in pendingFiles.
                        if (abortRequested && (transfers.size() == 0))
                            break;

                        // New transfers are started up to simultaneousLimit; queued downloads
                        // always start from byte 0.
                        while (!abortRequested && (pendingFiles.size() >= 2) && (transfers.size() < simultaneousLimit)) {
                            if (!isConnected())
                                throw new ProtocolException(32000, "Connection closed unexpectedly.");

                            String remote = (String) pendingFiles.get(0);
                            String local = (String) pendingFiles.get(1);
                            pendingFiles.removeElementAt(0);
                            pendingFiles.removeElementAt(0);

                            try {
                                FileTransfer transfer = new FileTransfer(remote, null);
                                transfer.setLocalFile(local);
                                transfer.setFileName(remote);
                                transfer.stats.setMaxOutstanding(maxOutstanding);
                                if (useFxpStat)
                                    transfer.stats.setState(0);
                                else
                                    transfer.stats.setState(3);
                                transfer.openDownloadFile(local, overwrite);
                                onTransferStart(1, transfer.getLocalFile(), transfer.getFileName());
                                if (transfer != null)
                                    transfers.add(transfer);
                            } catch (ProtocolException e) {
                                onFileError(e.getErrorCode(), e.getMessage(), local, remote);
                            }
                        }
                    }

                    for (int i = 0; i < transfers.size(); i++) {
                        if (!isConnected())
                            throw new ProtocolException(32000, "Connection closed unexpectedly.");

                        FileTransfer transfer = (FileTransfer) transfers.get(i);

                        if (transfer.isClosed()) {
                            transfer.stats.setState(1);
                            continue;
                        }

                        // On abort or error, a transfer that is open or transferring goes to the
                        // close step if it has a handle; one not yet open goes straight to done.
                        if ((abortRequested || (transfer.stats.error != null)) && !transfer.stats.isFull()) {
                            if ((3 < transfer.stats.getState()) && (transfer.stats.getState() < 6)) {
                                // only an opened file can be closed
                                if (transfer.getHandle() != null)
                                    transfer.stats.setState(6);
                            } else if (transfer.stats.getState() <= 3) {
                                transfer.stats.setState(10);
                            }
                        }

                        // Each pass sends at most one request for this transfer, and only while
                        // its window of outstanding requests is not full; the id is recorded so
                        // the reply can be matched.
                        if ((transfer.stats.getState() == 0) && !transfer.stats.isFull()) {
                            if (transfer.getFileName().length() == 0)
                                throw new ProtocolException(1107,
                                    "You must set RemoteFile before attempting a download or upload.");

                            String remotePath = transfer.getFileName();
                            if (!remotePath.startsWith(FileUtils.toUnixSeparator(allowBackslash, PathConstants.PATH_SEPARATOR)))
                                remotePath = FileUtils.combinePath(allowBackslash, initialRemotePath, transfer.getFileName());

                            BinaryPacketBuffer data = FileUtils.createEntry(SSH_FXP_STAT);
                            data.writeString(remotePath, getCharset());
                            if (negotiatedVersion >= 4)
                                data.writeInt(65535);

                            queuePacket(data);
                            transfer.stats.addRequest(requestCounter);
                            transfer.stats.setState(2);
                        } else if ((transfer.stats.getState() == 3) && !transfer.stats.isFull()) {
                            // The open uses startByte, which is already 0 for every transfer after
                            // the first.
                            queuePacket(FileUtils.createFileEntry(initialRemotePath, transfer.getFileName(),
                                pendingAction, this.startByte, negotiatedVersion, transferMode, overwrite,
                                allowBackslash, PathConstants.PATH_SEPARATOR, getCharset()));
                            transfer.stats.addRequest(requestCounter);
                            transfer.stats.setState(4);
                        } else if ((transfer.stats.getState() == 5) && !transfer.stats.isFull()) {
                            // blockSize is the number of bytes requested but not yet received.
                            long blockSize = transfer.getRequestedOffset() - transfer.getPosition();
                            long blockOffset = transfer.getRequestedOffset();

                            // A read is sent when the length is unknown or passed and nothing is
                            // outstanding, or when the next offset is within the file and fewer
                            // than a channel packet of bytes are outstanding.
                            if (((transfer.getLength() == 0L) || (blockOffset > transfer.getLength())) && (transfer.stats.getOutstandingCount() == 0)
                                || (blockOffset <= transfer.getLength()) && (blockSize < sessionChannel.getLocalMaxPacket())) {
                                BinaryPacketBuffer data = FileUtils.createEntry(SSH_FXP_READ);
                                data.writeBlob(transfer.getHandle());
                                data.writeLong(blockOffset);

                                // The request is sized to fill the channel packet: with a
                                // 32768-byte packet, 32768 for maxFileData and 8192 bytes
                                // outstanding, it asks for 24576; with nothing outstanding it asks
                                // for the full 32768.
                                if ((sessionChannel.getLocalMaxPacket() < blockSize + maxFileData) &&
                                    (blockSize < sessionChannel.getLocalMaxPacket())) {
                                    data.writeUInt32((int) (sessionChannel.getLocalMaxPacket() - blockSize));
                                    transfer.setRequestedOffset(blockOffset + sessionChannel.getLocalMaxPacket() - blockSize);
                                } else {
                                    data.writeInt(maxFileData);
                                    transfer.setRequestedOffset(blockOffset + maxFileData);
                                }

                                queuePacket(data);
                                transfer.stats.addRequest(requestCounter);
                            }
                        } else if ((transfer.stats.getState() == 6) && !transfer.stats.isFull()) {
                            BinaryPacketBuffer data = FileUtils.createEntry(SSH_FXP_CLOSE);
                            data.writeBlob(transfer.getHandle());
                            queuePacket(data);
                            transfer.stats.addRequest(requestCounter);
                            transfer.stats.setState(7);
                        }

                        // If nothing is waiting, one round of channel events is processed.
                        int rcid = 0;
                        if (receivedPackets.size() == 0)
                            waitFor(1);

                        try {
                            // handle responses in the order of their request ids
                            while (receivedPackets.size() > 0) {
                                // The transfer whose oldest outstanding id is lowest is chosen,
                                // and its reply must be at the head of the queue; if the head
                                // packet's id is higher, that reply has not arrived and the loop
                                // waits.
                                rcid = requestCounter;
                                for (int j = 0; j < transfers.size(); j++) {
                                    FileTransfer t = (FileTransfer) transfers.get(j);
                                    if ((t.stats.getOutstandingCount() > 0) && (t.stats.getFirstRequestId() <= rcid)) {
                                        transfer = t;
                                        rcid = t.stats.getFirstRequestId();
                                    }
                                }

                                // The request id sits at offset 1, right after the type byte.
                                if (((BinaryPacketBuffer) receivedPackets.get(0)).readIntAt(1) > rcid)
                                    break;

                                // A stat reply provides the size and times used once the file is
                                // opened.
                                if (transfer.stats.getState() == 2) {
                                    BinaryPacketBuffer resp = receiveResponse(SSH_FXP_ATTRS, 0, rcid, "Get file properties");
                                    transfer.stats.attributes = new FileAttributes(resp, negotiatedVersion);
                                    transfer.stats.removeRequest(rcid);
                                    transfer.stats.setState(3);
                                    continue;
                                }
                                if (transfer.stats.getState() == 4) {
                                    // The handle comes back with the open reply, and the stat
                                    // attributes become the transfer's length and times.
                                    transfer.setHandle(receiveResponse(SSH_FXP_HANDLE, 0, rcid, "Open remote file").readBlob());
                                    if (transfer.stats.attributes != null) {
                                        transfer.setLength(transfer.stats.attributes.size);
                                        transfer.setModifiedTime(transfer.stats.attributes.modifiedTime);
                                        transfer.setAccessTime(transfer.stats.attributes.accessTime);
                                        transfer.setCreationTime(transfer.stats.attributes.creationTime);
                                    }
                                    transfer.stats.removeRequest(rcid);
                                    transfer.stats.setState(5);
                                    continue;
                                }
                                if (transfer.stats.getState() == 5) {
                                    BinaryPacketBuffer dataResponse;
                                    try {
                                        // requiredStatus 1 lets the end-of-data status through as
                                        // a normal reply.
                                        dataResponse = receiveResponse(SSH_FXP_DATA, 1, rcid, "Read remote file");
                                    } catch (ProtocolException e) {
                                        if ((lastStatusCode != 23) || (transfer.getRequestedOffset() <= transfer.getLength()))
                                            throw e;
                                        // read past the end of the file: treat as end of file
                                        dataResponse = new BinaryPacketBuffer();
                                        // A status packet stands in for the reply so the
                                        // end-of-data branch below closes the transfer.
                                        dataResponse.writeByte(SSH_FXP_STATUS);
                                    }
                                    transfer.stats.removeRequest(rcid);

                                    if (getPacketType(dataResponse) == SSH_FXP_DATA) {
                                        boolean limitReached = false;
                                        byte[] dataBuffer = dataResponse.readBlob();
                                        // The data is cut at the byte limit: a limit of 100 with
                                        // 90 bytes received and 32 arriving keeps 10 bytes and
                                        // ends the transfer.
                                        if ((transfer.offset > 0L) &&
                                            (dataBuffer.length + transfer.getReceivedBytes() > transfer.offset)) {
                                            dataBuffer = StringUtil.subBytes(dataBuffer, 0,
                                                (int) (transfer.offset - transfer.getReceivedBytes()));
                                            limitReached = true;
                                        }

                                        transfer.setPosition(transfer.getPosition() + dataBuffer.length);
                                        // Once the whole file is received, the requested offset is
                                        // pulled back to the length so no further reads are sent.
                                        if (transfer.getPosition() == transfer.getLength())
                                            transfer.setRequestedOffset(transfer.getLength());
                                        transfer.addReceivedBytes(dataBuffer.length);

                                        OutputStream out = transfer.getOutputStream();
                                        if (out != null) {
                                            // In ASCII mode server line endings are replaced by
                                            // local ones when
                                            // FileUtils.isBytesNotContained(localEol, serverEol)
                                            // holds.
                                            if (transferMode == 1 && FileUtils.isBytesNotContained(localEol, serverEol))
                                                FileUtils.writeReplaced(out, dataBuffer, serverEol, localEol);
                                            else
                                                out.write(dataBuffer);
                                        }

                                        // The percentage is position over length: 512 of 2048
                                        // bytes gives 25, and an unknown length gives -1.
                                        int pctComplete = (transfer.getLength() != 0L) ?
                                            (int) ((double) transfer.getPosition() / transfer.getLength() * 100.0) : -1;
                                        // The flag starts true when the byte limit was reached,
                                        // and a listener can also set it to stop the transfer.
                                        boolean[] cancel = new boolean[] { limitReached };
                                        onFileProgress(1, transfer.getLocalFile(), transfer.getFileName(),
                                            transfer.getPosition(), pctComplete, dataBuffer, cancel);
                                        if (cancel[0])
                                            transfer.stats.setState(6);
                                        continue;
                                    }
                                    // Status 1, or a read past the known end, moves the transfer
                                    // to the close step.
                                    if ((getPacketType(dataResponse) == SSH_FXP_STATUS) &&
                                        ((lastStatusCode == 1) ||
                                         ((lastStatusCode == 23) && (transfer.getRequestedOffset() > transfer.getLength()))))
                                        transfer.stats.setState(6);
                                    continue;
                                }
                                if (transfer.stats.getState() == 7) {
                                    BinaryPacketBuffer closeResponse;
                                    try {
                                        // The close reply is a status, which the type check lets
                                        // through because statuses 0 and 1 are accepted; a failure
                                        // is reported but still counts as closed.
                                        closeResponse = receiveResponse(SSH_FXP_DATA, 1, rcid,
                                            "Close file handle(" + StringUtil.toHex(transfer.getHandle()) + ")");
                                    } catch (ProtocolException e) {
                                        reportError(e.getErrorCode(), ProtocolException.describe(e));
                                        closeResponse = new BinaryPacketBuffer();
                                        closeResponse.writeByte(SSH_FXP_STATUS);
                                    }
                                    transfer.stats.removeRequest(rcid);
                                    // The transfer is done only when no other reply is still
                                    // outstanding.
                                    if ((getPacketType(closeResponse) == SSH_FXP_STATUS) && (transfer.stats.getOutstandingCount() == 0))
                                        transfer.stats.setState(10);
                                    continue;
                                }
                                if (transfer.stats.getState() == 6) {
                                    // Replies to reads sent before the close was decided are
                                    // drained and dropped.
                                    receiveResponse(SSH_FXP_DATA, 1, rcid, "Read remote file");
                                    transfer.stats.removeRequest(rcid);
                                    continue;
                                }
                                if (transfer.stats.getState() == 10)
                                    break;
                            }
                        } catch (ProtocolException ex) {
                            // An error is stored on the transfer so it is closed and reported
                            // below instead of ending the whole loop.
                            transfer.stats.error = ex;
                            transfer.stats.removeRequest(rcid);
                        } catch (IOException ex) {
                            String msg = "Cannot write LocalFile: " + ProtocolException.describe(ex);
                            transfer.stats.error = new ProtocolException(304, msg);
                            transfer.stats.removeRequest(rcid);
                        }

                        // Completion is handled once no error is pending or every outstanding
                        // reply has arrived.
                        if ((transfer.stats.error == null) || (transfer.stats.getOutstandingCount() <= 0)) {
                            boolean doneFlag = false;
                            if ((transfer.stats.getState() == 10) || (transfer.stats.error != null)) {
                                transfer.close();
                                // When the server rejected the file with a status error, the
                                // partial local file is deleted.
                                if ((transfer.stats.error != null) && (transfer.stats.error.getErrorCode() == 1103))
                                    new File(transfer.getLocalFile()).delete();
                                doneFlag = true;
                            }

                            if (transfer.stats.error != null) {
                                // A failure of a single-file download is thrown to the caller;
                                // with queued files it is reported and the others go on.
                                if (singularTransfer) throw transfer.stats.error;
                                onFileError(transfer.stats.error.getErrorCode(), transfer.stats.error.getMessage(),
                                    transfer.getLocalFile(), transfer.getFileName());
                            } else if (doneFlag) {
                                onTransferComplete(1, transfer.getLocalFile(), transfer.getFileName());
                                // Only the modification time is copied to the local file.
                                if (preserveFileTime)
                                    applyFileTimes(transfer.getLocalFile(), transfer.getModifiedTime(),
                                        transfer.getAccessTime(), transfer.getCreationTime());
                            }
                        }
                    }

                    // remove finished files
                    int i = 0;
                    while (i < transfers.size()) {
                        FileTransfer transfer = (FileTransfer) transfers.get(i);
                        // Transfers in state 10 or closed locally are removed; any not yet closed
                        // are closed and reported as complete.
                        if (!transfer.isClosed() && (transfer.stats.getState() != 10) && (transfer.stats.getState() != 1)) {
                            i++;
                            continue;
                        }
                        if (!transfer.isClosed()) {
                            transfer.close();
                            onTransferComplete(1, transfer.getLocalFile(), transfer.getFileName());
                            if (preserveFileTime)
                                applyFileTimes(transfer.getLocalFile(), transfer.getModifiedTime(),
                                    transfer.getAccessTime(), transfer.getCreationTime());
                        }
                        transfers.removeElementAt(i);
                    }
                }
            } finally {
                // An abort raises code 301 after the loop; the finally block still closes open
                // files.
                throwIfInterrupted();
                closeOpenFiles(transfers);
            }
        }
    }

    private void runSyncDownload()
    {
        Vector transfers = new Vector();
        boolean singularTransfer = false;
        boolean singleFile = false;

        synchronized (syncObject) {
            // Queued pairs are opened through fillTransferQueue; otherwise one transfer is opened
            // for remoteFile at startByte.
            if (pendingFiles.size() > 0) {
                fillTransferQueue(transfers);
            }
            else {
                singleFile = true;
                singularTransfer = true;
                FileTransfer transfer = openRemoteFile(remoteFile, this.startByte);
                transfer.offset = transferLimit;

                try {
                    if (localOutputStream != null)
                        transfer.setOutputStream(localOutputStream, closeStreamAfterTransfer);
                    else
                        transfer.openDownloadFile(localFile, overwrite);
                } catch (ProtocolException e) {
                    try {
                        transfer.close();
                        // A local-file failure also closes the remote handle that was just opened.
                        closeFileHandle(transfer.getHandle());
                    } catch (ProtocolException ex) {
                    }
                    throw e;
                }

                transfers.add(transfer);
                onTransferStart(1, transfer.getLocalFile(), transfer.getFileName());
                this.startByte = 0L;
            }
        }

        if (!isConnected())
            throw new ProtocolException(32000, "Connection closed unexpectedly.");

        synchronized (syncObject) {
            try {
                while (true) {
                    boolean tfrComplete = false;
                    for (int i = 0; i < transfers.size(); i++) {
                        if (!isConnected())
                            throw new ProtocolException(32000, "Connection closed unexpectedly.");

                        // Each pass checks for an abort and for failures recorded by the base
                        // class.
                        throwIfInterrupted();
                        checkException();

                        FileTransfer transfer = (FileTransfer) transfers.get(i);
                        if (transfer.isClosed()) {
                            tfrComplete = true;
                            continue;
                        }

                        ProtocolException error = null;
                        boolean isComplete = false;
                        try {
                            BinaryPacketBuffer data = FileUtils.createEntry(SSH_FXP_READ);
                            data.writeBlob(transfer.getHandle());
                            // Reads start at the current position, and each request asks for the
                            // smaller of the channel packet size and maxFileData.
                            data.writeLong(transfer.getPosition());
                            if (sessionChannel.getLocalMaxPacket() < maxFileData)
                                data.writeInt(sessionChannel.getLocalMaxPacket());
                            else
                                data.writeInt(maxFileData);

                            BinaryPacketBuffer dataResponse = sendAndWait(data, SSH_FXP_DATA, 1, "Read remote file");

                            if (getPacketType(dataResponse) == SSH_FXP_DATA) {
                                boolean limitReached = false;
                                byte[] dataBuffer = dataResponse.readBlob();
                                if ((transfer.offset > 0L) &&
                                    (dataBuffer.length + transfer.getReceivedBytes() > transfer.offset)) {
                                    dataBuffer = StringUtil.subBytes(dataBuffer, 0,
                                        (int) (transfer.offset - transfer.getReceivedBytes()));
                                    limitReached = true;
                                }

                                transfer.setPosition(transfer.getPosition() + dataBuffer.length);
                                transfer.addReceivedBytes(dataBuffer.length);
                                OutputStream out = transfer.getOutputStream();

                                if (out != null) {
                                    if (transferMode == 1 && FileUtils.isBytesNotContained(localEol, serverEol))
                                        FileUtils.writeReplaced(out, dataBuffer, serverEol, localEol);
                                    else
                                        out.write(dataBuffer);
                                }

                                int pctComplete = (transfer.getLength() != 0L) ?
                                    (int) ((double) transfer.getPosition() / transfer.getLength() * 100.0) : -1;
                                boolean[] cancel = new boolean[] { limitReached };
                                onFileProgress(1, transfer.getLocalFile(), transfer.getFileName(),
                                    transfer.getPosition(), pctComplete, dataBuffer, cancel);
                                isComplete = cancel[0];
                            }
                            else if (getPacketType(dataResponse) == SSH_FXP_STATUS) {
                                // Status 1 ends the transfer; any other accepted status leaves it
                                // running.
                                isComplete = lastStatusCode == 1;
                            }
                        } catch (ProtocolException ex) {
                            error = ex;
                        } catch (IOException ex) {
                            String msg = "Cannot write LocalFile: " + ProtocolException.describe(ex);
                            error = new ProtocolException(304, msg);
                        }

                        if (isComplete || (error != null)) {
                            tfrComplete = true;
                            transfer.close();

                            // Error code 201 skips the remote close; otherwise the handle is
                            // closed and the transfer removed.
                            if ((error == null) || (error.getErrorCode() != 201)) {
                                try {
                                    closeFileHandle(transfer.getHandle());
                                    transfers.removeElementAt(i);
                                } catch (ProtocolException ex) {
                                    // A close failure becomes the error unless one is already set,
                                    // in which case it is reported separately.
                                    if (error == null) {
                                        error = ex;
                                    } else {
                                        onFileError(ex.getErrorCode(), "Failed to close remote file: " + ex.getMessage(),
                                            transfer.getLocalFile(), transfer.getFileName());
                                    }
                                }
                            }
                        }

                        if (error != null) {
                            // Only a single-file download throws; a failure among queued files is
                            // reported and the loop goes on.
                            if (singularTransfer)
                                throw error;
                            onFileError(error.getErrorCode(), error.getMessage(), transfer.getLocalFile(), transfer.getFileName());
                        }
                        else if (isComplete) {
                            onTransferComplete(1, transfer.getLocalFile(), transfer.getFileName());
                            if (preserveFileTime)
                                applyFileTimes(transfer.getLocalFile(), transfer.getModifiedTime(),
                                    transfer.getAccessTime(), transfer.getCreationTime());
                        }
                    }

                    int i = 0;
                    // Closed transfers are removed only when a pass completed one.
                    while (tfrComplete && (i < transfers.size())) {
                        if (((FileTransfer) transfers.get(i)).isClosed())
                            transfers.removeElementAt(i);
                        else
                            i++;
                    }

                    // In queue mode, channel events are processed and the free slots refilled from
                    // pendingFiles.
                    if (!singleFile) {
                        waitFor(1);
                        fillTransferQueue(transfers);
                    }

                    if (transfers.size() <= 0)
                        break;
                    // Once two or more transfers have run together, errors are reported instead of
                    // thrown for the rest of the action.
                    singularTransfer = singularTransfer && (transfers.size() <= 1);
                }
            } finally {
                closeOpenFiles(transfers);
            }
        }
    }

    private void runPipelinedUpload()
    {
        Vector transfers = new Vector();
        boolean singularTransfer = false;
        boolean singleFile = false;

        synchronized (syncObject) {
            resetMasterThread();
            // With no queued pairs, one transfer uploads localFile or the caller's stream,
            // starting at startByte.
            if (pendingFiles.size() <= 0) {
                singularTransfer = true;
                singleFile = true;
                long[] totalBytes = new long[] { 0L };
                InputStream is = null;
                try {
                    if (localInputStream == null)
                        is = FileTransfer.openUploadFile(localFile, totalBytes, this.startByte);
                } catch (ProtocolException e) {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ex) {
                        }
                    }
                    throw e;
                }
                FileTransfer transfer = new FileTransfer(remoteFile, null);
                transfer.offset = transferLimit;
                transfer.setPosition(this.startByte);
                transfer.setLocalFile(localFile);
                transfer.setFileName(remoteFile);
                transfer.stats.setMaxOutstanding(maxOutstanding);
                // A plain upload starts at the open step; an append starts at the stat step to
                // learn the remote size.
                if (pendingAction == 4)
                    transfer.stats.setState(3);
                else if (pendingAction == 5)
                    transfer.stats.setState(0);
                try {
                    if (localInputStream != null) {
                        try {
                            if (this.startByte > 0L)
                                localInputStream.skip(this.startByte);
                        } catch (IOException e) {
                            reportError(305, "Failed to skip '" + this.startByte + "' bytes for upload stream.");
                        }
                        transfer.setUploadStream("", localInputStream, closeStreamAfterTransfer);
                        try {
                            // The length is what is left in the stream plus the skipped bytes for
                            // an upload (4), or just what is left for an append.
                            transfer.setLength(localInputStream.available() +
                                (pendingAction == 4 ? this.startByte : 0L));
                        } catch (Exception e) {
                        }
                    } else {
                        transfer.setUploadStream(localFile, is, true);
                        // If openUploadFile reports 1000 bytes and startByte is 200, an upload
                        // keeps length 1000 and counts the 200 skipped bytes as uploaded, while an
                        // append uses length 800.
                        transfer.setLength(totalBytes[0] - (pendingAction == 4 ? 0L : this.startByte));
                    }
                    if (pendingAction == 4)
                        transfer.addUploadedBytes(this.startByte);
                } catch (ProtocolException ex) {
                    try {
                        transfer.close();
                        closeFileHandle(transfer.getHandle());
                    } catch (ProtocolException e) {
                    }
                    throw ex;
                }

                transfers.add(transfer);
                onTransferStart(0, transfer.getLocalFile(), transfer.getFileName());
            }
        }

        if (!isConnected())
            throw new ProtocolException(32000, "Connection closed unexpectedly.");

        // One read buffer serves all transfers; sentData keeps a copy of the last block written,
        // for the progress event.
        byte[] dataBuffer = new byte[maxFileData];
        byte[] sentData = null;

        synchronized (syncObject) {
            try {
                while ((pendingFiles.size() > 0) || (transfers.size() > 0)) {
                    if (pendingFiles.size() > 0) {
                        if (abortRequested && (transfers.size() == 0))
                            break;

                        // Queued uploads start from byte 0 and take their length from the opened
                        // local file.
                        while (!abortRequested && (pendingFiles.size() >= 2) && (transfers.size() < simultaneousLimit)) {
                            if (!isConnected())
                                throw new ProtocolException(32000, "Connection closed unexpectedly.");

                            String remote = (String) pendingFiles.get(0);
                            String local = (String) pendingFiles.get(1);
                            pendingFiles.removeElementAt(0);
                            pendingFiles.removeElementAt(0);

                            try {
                                FileTransfer transfer = new FileTransfer(remote, null);
                                transfer.setLocalFile(local);
                                transfer.setFileName(remote);
                                transfer.stats.setMaxOutstanding(maxOutstanding);
                                if (pendingAction == 4)
                                    transfer.stats.setState(3);
                                else if (pendingAction == 5)
                                    transfer.stats.setState(0);

                                long[] totalBytes = new long[] { 0L };
                                InputStream is = null;
                                try {
                                    is = FileTransfer.openUploadFile(local, totalBytes, 0L);
                                    transfer.setUploadStream(local, is, true);
                                    transfer.setLength(totalBytes[0]);
                                    onTransferStart(0, transfer.getLocalFile(), transfer.getFileName());
                                } catch (ProtocolException ex) {
                                    if (is != null) {
                                        try {
                                            is.close();
                                        } catch (IOException ey) {
                                        }
                                    }
                                    throw ex;
                                }

                                if (transfer != null)
                                    transfers.add(transfer);
                            } catch (ProtocolException e) {
                                onFileError(e.getErrorCode(), e.getMessage(), local, remote);
                            }
                        }
                    }

                    for (int i = 0; i < transfers.size(); i++) {
                        if (!isConnected())
                            throw new ProtocolException(32000, "Connection closed unexpectedly.");

                        FileTransfer transfer = (FileTransfer) transfers.get(i);

                        if (transfer.isClosed()) {
                            transfer.stats.setState(1);
                            continue;
                        }

                        if ((abortRequested || (transfer.stats.error != null)) && !transfer.stats.isFull()) {
                            if ((3 < transfer.stats.getState()) && (transfer.stats.getState() < 6)) {
                                // only an opened file can be closed
                                if (transfer.getHandle() != null)
                                    transfer.stats.setState(6);
                            } else if (transfer.stats.getState() <= 3) {
                                transfer.stats.setState(10);
                            }
                        }

                        // A transfer in the stat step that is not appending moves straight to the
                        // open step.
                        if ((transfer.stats.getState() == 0) && !transfer.stats.isFull()) {
                            // only appending needs the remote file size
                            if (pendingAction != 5) {
                                transfer.stats.setState(3);
                                continue;
                            }
                            if (transfer.getFileName().length() == 0)
                                throw new ProtocolException(1107,
                                    "You must set RemoteFile before attempting a download or upload.");

                            String remotePath = transfer.getFileName();
                            if (!remotePath.startsWith(FileUtils.toUnixSeparator(allowBackslash, PathConstants.PATH_SEPARATOR)))
                                remotePath = FileUtils.combinePath(allowBackslash, initialRemotePath, transfer.getFileName());

                            // The stat reply gives the remote size, the position where an append
                            // starts writing.
                            BinaryPacketBuffer data = FileUtils.createEntry(SSH_FXP_STAT);
                            data.writeString(remotePath, getCharset());
                            if (negotiatedVersion >= 4)
                                data.writeInt(65535);

                            queuePacket(data);
                            transfer.stats.addRequest(requestCounter);
                            transfer.stats.setState(2);
                        } else if ((transfer.stats.getState() == 3) && !transfer.stats.isFull()) {
                            if (transfer.getFileName().length() == 0)
                                throw new ProtocolException(1107,
                                    "You must set RemoteFile before attempting a download or upload.");
                            queuePacket(FileUtils.createFileEntry(initialRemotePath, transfer.getFileName(),
                                pendingAction, this.startByte, negotiatedVersion, transferMode, overwrite,
                                allowBackslash, PathConstants.PATH_SEPARATOR, getCharset()));
                            transfer.stats.addRequest(requestCounter);
                            transfer.stats.setState(4);
                        } else if ((transfer.stats.getState() == 5) && !transfer.stats.isFull()) {
                            // The deadline is first set when writing starts, and the write handler
                            // moves it forward after each acknowledged write.
                            if (realTimeUpload && (transfer.getDeadline() == null))
                                transfer.setDeadline(new DateUtil().addSeconds(realTimeUploadAgeLimit));
                            try {
                                // Each pass reads at most maxFileData bytes and sends them as one
                                // WRITE at the current position.
                                int totalRead = transfer.getInputStream().read(dataBuffer, 0, dataBuffer.length);

                                if (totalRead <= 0) {
                                    // with real time upload, wait for more data until the deadline
                                    if (realTimeUpload && (transfer.getDeadline().compareWith(DateUtil.now()) > 0))
                                        continue;
                                    // At end of input, once every write is acknowledged, version 4
                                    // and above set attributes through the open handle before
                                    // closing; older versions close first.
                                    if (transfer.stats.getOutstandingCount() == 0)
                                        transfer.stats.setState((setsFileAttributes() && !abortRequested && (negotiatedVersion >= 4)) ? 8 : 6);
                                } else {
                                    BinaryPacketBuffer data = FileUtils.createEntry(SSH_FXP_WRITE);
                                    data.writeBlob(transfer.getHandle());
                                    data.writeLong(transfer.getPosition());

                                    // In ASCII mode local line endings become server ones, and the
                                    // expected length grows by the bytes added.
                                    if ((transferMode == 1) && FileUtils.isBytesNotContained(localEol, serverEol)) {
                                        int prevLength = totalRead;
                                        sentData = FileUtils.replaceBytes(dataBuffer, localEol, serverEol, totalRead);
                                        totalRead = sentData.length;
                                        data.writeLengthPrefixed(sentData, 0, totalRead);
                                        if (!realTimeUpload)
                                            transfer.setLength(transfer.getLength() + (totalRead - prevLength));
                                    } else {
                                        data.writeLengthPrefixed(dataBuffer, 0, totalRead);
                                        sentData = new byte[totalRead];
                                        System.arraycopy(dataBuffer, 0, sentData, 0, totalRead);
                                    }

                                    queuePacket(data);
                                    transfer.stats.addRequest(requestCounter);
                                    // Position and byte count advance when the write is sent, not
                                    // when it is acknowledged.
                                    transfer.setPosition(transfer.getPosition() + totalRead);
                                    transfer.addUploadedBytes(totalRead);
                                }
                            } catch (ProtocolException ex) {
                                transfer.stats.error = ex;
                            } catch (IOException ex) {
                                String msg = "Cannot read LocalFile: " + ProtocolException.describe(ex);
                                transfer.stats.error = new ProtocolException(305, msg);
                            }
                            // A read error skips the reply handling for this pass.
                            if (transfer.stats.error != null)
                                continue;
                        } else if ((transfer.stats.getState() == 6) && !transfer.stats.isFull()) {
                            BinaryPacketBuffer data = FileUtils.createEntry(SSH_FXP_CLOSE);
                            data.writeBlob(transfer.getHandle());
                            queuePacket(data);
                            transfer.stats.addRequest(requestCounter);
                            transfer.stats.setState(7);
                        } else if ((transfer.stats.getState() == 8) && !transfer.stats.isFull()) {
                            // Sets the file time, permissions or both, as built by
                            // buildSetTimesPacket.
                            queuePacket(buildSetTimesPacket(transfer));
                            transfer.stats.addRequest(requestCounter);
                            transfer.stats.setState(9);
                        }

                        int rcid = 0;
                        if (receivedPackets.size() == 0)
                            waitFor(1);

                        try {
                            // handle responses in the order of their request ids
                            while (receivedPackets.size() > 0) {
                                // Replies are matched as in the pipelined download: the lowest
                                // oldest outstanding id wins, and the loop waits when the queue
                                // head is a later reply.
                                rcid = requestCounter;
                                for (int j = 0; j < transfers.size(); j++) {
                                    FileTransfer t = (FileTransfer) transfers.get(j);
                                    if ((t.stats.getOutstandingCount() > 0) && (t.stats.getFirstRequestId() <= rcid)) {
                                        transfer = t;
                                        rcid = t.stats.getFirstRequestId();
                                    }
                                }

                                if (((BinaryPacketBuffer) receivedPackets.get(0)).readIntAt(1) > rcid)
                                    break;

                                if (transfer.stats.getState() == 2) {
                                    // A failed stat is ignored; the file is then opened without a
                                    // known size.
                                    try {
                                        BinaryPacketBuffer resp = receiveResponse(SSH_FXP_ATTRS, 0, rcid, "Get file properties");
                                        transfer.stats.attributes = new FileAttributes(resp, negotiatedVersion);
                                    } catch (ProtocolException e) {
                                    }
                                    transfer.stats.removeRequest(rcid);
                                    transfer.stats.setState(3);
                                    continue;
                                }
                                if (transfer.stats.getState() == 4) {
                                    BinaryPacketBuffer resp;
                                    // A single upload fails as a whole when the open fails; with
                                    // queued files the failed one is closed locally, reported and
                                    // marked done.
                                    if (singleFile) {
                                        resp = receiveResponse(SSH_FXP_HANDLE, 0, rcid, "Open remote file");
                                    } else {
                                        try {
                                            resp = receiveResponse(SSH_FXP_HANDLE, 0, rcid, "Open remote file");
                                        } catch (ProtocolException e) {
                                            if (transfer.getInputStream() != null) {
                                                try {
                                                    transfer.getInputStream().close();
                                                } catch (IOException ex) {
                                                }
                                            }
                                            transfer.stats.removeRequest(rcid);
                                            transfer.stats.setState(10);
                                            onFileError(e.getErrorCode(), e.getMessage(), transfer.getLocalFile(), transfer.getFileName());
                                            continue;
                                        }
                                    }
                                    if (transfer.stats.error == null) {
                                        transfer.setHandle(resp.readBlob());
                                        // An append with known attributes starts writing at the
                                        // remote size.
                                        if ((pendingAction == 5) && (transfer.stats.attributes != null))
                                            transfer.setPosition(transfer.stats.attributes.size);
                                        transfer.stats.setState(5);
                                    }
                                    // Later opens no longer use the start offset.
                                    this.startByte = 0L;
                                    transfer.stats.removeRequest(rcid);
                                    continue;
                                }
                                if (transfer.stats.getState() == 5) {
                                    try {
                                        receiveResponse(SSH_FXP_STATUS, 0, rcid, "Write remote file");
                                    } catch (ProtocolException e) {
                                        // A rejected write with other writes still outstanding
                                        // shrinks the window to the current outstanding count and
                                        // goes on; otherwise the error is stored.
                                        if (e.getErrorCode() == 1103) {
                                            transfer.stats.removeRequest(rcid);
                                            if (transfer.stats.getOutstandingCount() > 0) {
                                                transfer.stats.setMaxOutstanding(transfer.stats.getOutstandingCount());
                                                continue;
                                            }
                                        }
                                        throw e;
                                    }
                                    transfer.stats.removeRequest(rcid);

                                    // The percentage uses acknowledged bytes: 300 of 1200 gives
                                    // 25, and a real-time upload or unknown length gives -1.
                                    int pctComplete = ((transfer.getLength() != 0L) && !realTimeUpload) ?
                                        (int) ((double) transfer.getUploadedBytes() / transfer.getLength() * 100.0) : -1;
                                    boolean[] cancel = new boolean[] { false };
                                    onFileProgress(0, transfer.getLocalFile(), transfer.getFileName(),
                                        transfer.getUploadedBytes(), pctComplete, sentData, cancel);
                                    if (cancel[0])
                                        transfer.stats.setState(6);
                                    if (realTimeUpload)
                                        transfer.setDeadline(new DateUtil().addSeconds(realTimeUploadAgeLimit));
                                    continue;
                                }
                                if (transfer.stats.getState() == 7) {
                                    BinaryPacketBuffer resp = receiveResponse(SSH_FXP_DATA, 1, rcid,
                                        "Close file handle(" + StringUtil.toHex(transfer.getHandle()) + ")");
                                    transfer.stats.removeRequest(rcid);
                                    if ((getPacketType(resp) == SSH_FXP_STATUS) && (transfer.stats.getOutstandingCount() == 0)) {
                                        // Below version 4 the attributes are set by name after the
                                        // close; otherwise the transfer is done.
                                        if (setsFileAttributes() && !abortRequested && (negotiatedVersion < 4)) {
                                            transfer.stats.setState(8);
                                            continue;
                                        }
                                        transfer.stats.setState(10);
                                    }
                                    continue;
                                }
                                if (transfer.stats.getState() == 9) {
                                    BinaryPacketBuffer resp = receiveResponse(SSH_FXP_STATUS, 0, rcid, "Set file properties");
                                    transfer.stats.removeRequest(rcid);
                                    if ((getPacketType(resp) == SSH_FXP_STATUS) && (transfer.stats.getOutstandingCount() == 0))
                                        transfer.stats.setState((negotiatedVersion >= 4) ? 6 : 10);
                                    continue;
                                }
                                if (transfer.stats.getState() == 6) {
                                    // Write replies still outstanding after the close was decided
                                    // are received and dropped.
                                    receiveResponse(SSH_FXP_STATUS, 0, rcid, "Write remote file");
                                    transfer.stats.removeRequest(rcid);
                                    continue;
                                }
                                if (transfer.stats.getState() == 10)
                                    break;
                            }
                        } catch (ProtocolException ex) {
                            transfer.stats.error = ex;
                            transfer.stats.removeRequest(rcid);
                        }

                        if ((transfer.stats.error == null) || (transfer.stats.getOutstandingCount() <= 0)) {
                            boolean doneFlag = false;
                            if ((transfer.stats.getState() == 10) || (transfer.stats.error != null)) {
                                transfer.close();
                                doneFlag = true;
                            }

                            if (transfer.stats.error != null) {
                                // A single-file upload throws its error; with queued files it is
                                // reported and the others go on.
                                if (singularTransfer) throw transfer.stats.error;
                                onFileError(transfer.stats.error.getErrorCode(), transfer.stats.error.getMessage(),
                                    transfer.getLocalFile(), transfer.getFileName());
                            } else if (doneFlag) {
                                onTransferComplete(0, transfer.getLocalFile(), transfer.getFileName());
                            }
                        }
                    }

                    // remove finished files
                    int i = 0;
                    while (i < transfers.size()) {
                        FileTransfer transfer = (FileTransfer) transfers.get(i);
                        // Done or locally closed transfers are removed; one not yet closed is
                        // closed and reported as complete.
                        if (!transfer.isClosed() && (transfer.stats.getState() != 10) && (transfer.stats.getState() != 1)) {
                            i++;
                            continue;
                        }
                        if (!transfer.isClosed()) {
                            transfer.close();
                            onTransferComplete(0, transfer.getLocalFile(), transfer.getFileName());
                        }
                        transfers.removeElementAt(i);
                    }
                }
            } finally {
                // An abort raises code 301 after the loop, and open files are closed in either
                // case.
                throwIfInterrupted();
                closeOpenFiles(transfers);
            }
        }
    }

    private void runSyncUpload()
    {
        Vector transfers = new Vector();
        boolean singularTransfer = false;
        // request ids of writes still waiting for their status, single file uploads only
        Vector pendingWrites = null;

        synchronized (syncObject) {
            resetMasterThread();

            if (pendingFiles.size() > 0) {
                fillTransferQueue(transfers);
            }
            else {
                pendingWrites = new Vector();
                singularTransfer = true;
                long[] totalBytes = new long[] { 0L };
                InputStream is = null;
                try {
                    if (localInputStream == null)
                        is = FileTransfer.openUploadFile(localFile, totalBytes, this.startByte);
                } catch (ProtocolException e) {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ex) {
                        }
                    }
                    throw e;
                }
                FileTransfer transfer;
                try {
                    // The remote file is opened before the stream is attached, and a failure
                    // closes both local streams before being rethrown.
                    transfer = openRemoteFile(remoteFile, this.startByte);
                } catch (ProtocolException e) {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ex) {
                        }
                    }
                    if ((localInputStream != null) && closeStreamAfterTransfer) {
                        try {
                            localInputStream.close();
                        } catch (IOException ex) {
                        }
                    }
                    throw e;
                }

                try {
                    if (localInputStream != null) {
                        try {
                            if (this.startByte > 0L)
                                localInputStream.skip(this.startByte);
                        } catch (IOException e) {
                            reportError(305, "Failed to skip '" + this.startByte + "' bytes for upload stream.");
                        }
                        transfer.setUploadStream("", localInputStream, closeStreamAfterTransfer);
                        try {
                            // The expected length is worked out as in the pipelined upload.
                            transfer.setLength(localInputStream.available() +
                                (pendingAction == 4 ? this.startByte : 0L));
                        } catch (IOException ex) {
                        }
                    }
                    else {
                        transfer.setUploadStream(localFile, is, true);
                        transfer.setLength(totalBytes[0] - (pendingAction == 4 ? 0L : this.startByte));
                    }
                    if (pendingAction == 4)
                        transfer.addUploadedBytes(this.startByte);
                } catch (ProtocolException ex) {
                    try {
                        transfer.close();
                        closeFileHandle(transfer.getHandle());
                    } catch (ProtocolException e) {
                    }
                    throw ex;
                }

                transfers.add(transfer);
                onTransferStart(0, transfer.getLocalFile(), transfer.getFileName());
                this.startByte = 0L;
            }
        }

        if (!isConnected())
            throw new ProtocolException(32000, "Connection closed unexpectedly.");

        synchronized (syncObject) {
            try {
                byte[] dataBuffer = new byte[maxFileData];
                while (true) {
                    boolean tfrComplete = false;
                    for (int i = 0; i < transfers.size(); i++) {
                        if (!isConnected())
                            throw new ProtocolException(32000, "Connection closed unexpectedly.");

                        throwIfInterrupted();
                        checkException();

                        FileTransfer transfer = (FileTransfer) transfers.get(i);

                        if (transfer.isClosed()) {
                            tfrComplete = true;
                            continue;
                        }

                        if (realTimeUpload && (transfer.getDeadline() == null))
                            transfer.setDeadline(new DateUtil().addSeconds(realTimeUploadAgeLimit));

                        ProtocolException error = null;
                        boolean isComplete = false;

                        try {
                            int totalRead = transfer.getInputStream().read(dataBuffer, 0, dataBuffer.length);
                            if (totalRead <= 0) {
                                // with real time upload, wait for more data until the deadline
                                if (realTimeUpload && (transfer.getDeadline().compareWith(DateUtil.now()) > 0))
                                    continue;
                                // With no more input the transfer is complete.
                                isComplete = true;
                            }
                            if (!isComplete) {
                                BinaryPacketBuffer data = FileUtils.createEntry(SSH_FXP_WRITE);
                                data.writeBlob(transfer.getHandle());
                                data.writeLong(transfer.getPosition());

                                byte[] sentData;
                                if ((transferMode == 1) && FileUtils.isBytesNotContained(localEol, serverEol)) {
                                    int prevLength = totalRead;
                                    sentData = FileUtils.replaceBytes(dataBuffer, localEol, serverEol, totalRead);
                                    totalRead = sentData.length;
                                    data.writeLengthPrefixed(sentData, 0, totalRead);
                                    if (!realTimeUpload)
                                        transfer.setLength(transfer.getLength() + (totalRead - prevLength));
                                } else {
                                    data.writeLengthPrefixed(dataBuffer, 0, totalRead);
                                    sentData = new byte[totalRead];
                                    System.arraycopy(dataBuffer, 0, sentData, 0, totalRead);
                                }

                                // Cleared before the write so only this write's status is seen.
                                lastStatusCode = 0;
                                if (pendingWrites != null) {
                                    queuePacket(data);
                                    pendingWrites.addElement(new Integer(requestCounter));

                                    // Replies already waiting are matched to the oldest pending
                                    // write ids; the first failure is kept.
                                    while (receivedPackets.size() > 0) {
                                        try {
                                            receiveResponse(SSH_FXP_STATUS, 0, ((Integer) pendingWrites.elementAt(0)).intValue(),
                                                "Write remote file");
                                        } catch (ProtocolException e) {
                                            if (error == null)
                                                error = e;
                                        } finally {
                                            pendingWrites.removeElementAt(0);
                                        }
                                    }
                                } else {
                                    // Queued uploads wait for each write's status before the next
                                    // read.
                                    sendAndWait(data, SSH_FXP_STATUS, 0, "Write remote file");
                                }

                                transfer.setPosition(transfer.getPosition() + totalRead);
                                transfer.addUploadedBytes(totalRead);
                                int pctComplete = ((transfer.getLength() != 0L) && !realTimeUpload) ?
                                    (int) ((double) transfer.getUploadedBytes() / transfer.getLength() * 100.0) : -1;
                                boolean[] cancel = new boolean[] { false };
                                onFileProgress(0, transfer.getLocalFile(), transfer.getFileName(),
                                    transfer.getUploadedBytes(), pctComplete, sentData, cancel);
                                isComplete = cancel[0];
                                if (realTimeUpload)
                                    transfer.setDeadline(new DateUtil().addSeconds(realTimeUploadAgeLimit));
                            }
                        } catch (ProtocolException ex) {
                            error = ex;
                        } catch (IOException ex) {
                            String msg = "Cannot read LocalFile: " + ProtocolException.describe(ex);
                            error = new ProtocolException(305, msg);
                        }

                        BinaryPacketBuffer attrData = null;
                        if (isComplete || (error != null)) {
                            tfrComplete = true;
                            // The attribute packet is built before the close because it reads the
                            // local file's modification time.
                            if ((error == null) && isComplete && setsFileAttributes())
                                attrData = buildSetTimesPacket(transfer);
                            transfer.close();
                            try {
                                // Every write reply still pending is collected before the handle
                                // is closed; after this the loop works as the queued form.
                                while ((pendingWrites != null) && (pendingWrites.size() > 0)) {
                                    try {
                                        receiveResponse(SSH_FXP_STATUS, 0, ((Integer) pendingWrites.elementAt(0)).intValue(),
                                            "Write remote file");
                                    } catch (ProtocolException e) {
                                        if (error == null)
                                            error = e;
                                    } finally {
                                        pendingWrites.removeElementAt(0);
                                    }
                                }
                                pendingWrites = null;
                                closeFileHandle(transfer.getHandle());
                                transfers.removeElementAt(i);
                            } catch (ProtocolException ex) {
                                error = ex;
                            }
                        }

                        if (error != null) {
                            if (singularTransfer) throw error;
                            onFileError(error.getErrorCode(), error.getMessage(), transfer.getLocalFile(), transfer.getFileName());
                        } else if (isComplete) {
                            // A failure to set the attributes is reported but does not fail the
                            // upload.
                            if (attrData != null) {
                                try {
                                    sendAndWait(attrData, SSH_FXP_STATUS, 0, "Set file properties");
                                } catch (Exception e) {
                                    reportError(1100, "Failed to set remote file times. (" +
                                        ProtocolException.describe(e) + ")");
                                }
                            }
                            onTransferComplete(0, transfer.getLocalFile(), transfer.getFileName());
                        }
                    }

                    int i = 0;
                    while (tfrComplete && (i < transfers.size())) {
                        if (((FileTransfer) transfers.get(i)).isClosed())
                            transfers.removeElementAt(i);
                        else
                            i++;
                    }

                    // Single-file uploads skip the refill until their transfer has finished.
                    if (pendingWrites == null) {
                        waitFor(1);
                        fillTransferQueue(transfers);
                    }

                    if (transfers.size() <= 0)
                        break;
                    singularTransfer = singularTransfer && (transfers.size() <= 1);
                }
            } finally {
                closeOpenFiles(transfers);
            }
        }
    }

    // An upload ends with a SETSTAT when the file time is kept or FilePermissions is set.
    private boolean setsFileAttributes() {
        // Either a preserved time or a permissions value means a final SETSTAT or FSETSTAT after
        // the data.
        return preserveFileTime || (filePermissions.length() > 0);
    }

    private BinaryPacketBuffer buildSetTimesPacket(FileTransfer t) {
        BinaryPacketBuffer data = null;
        try {
            // From version 4 on the attributes are set through the open handle; older versions use
            // the path.
            if (negotiatedVersion >= 4) {
                data = FileUtils.createEntry(SSH_FXP_FSETSTAT);
                data.writeBlob(t.getHandle());
            }
            else {
                String name = FileUtils.combinePath(allowBackslash,
                    initialRemotePath, t.getFileName());
                data = FileUtils.createEntry(SSH_FXP_SETSTAT);
                data.writeString(name, getCharset());
            }

            FileAttributes fattrs = new FileAttributes();
            int flags = 0;
            if (preserveFileTime) {
                File file = new File(t.getLocalFile());
                // The flags value 56 goes with the modification time taken from the local file.
                flags = 56;
                fattrs.setModifiedTime(file.lastModified());
            }
            // SSH_FILEXFER_ATTR_PERMISSIONS
            if (filePermissions.length() > 0) {
                // A value like "0755" is parsed as octal, giving mode 493.
                flags |= 4;
                fattrs.setMode(Integer.parseInt(filePermissions, 8));
            }
            fattrs.setFlags(flags);
            fattrs.writeTo(data, negotiatedVersion);
        }
        catch (Exception e) {
            // A failure is reported, and whatever packet was built so far is returned.
            reportError(1100, "Failed to set remote file times. (" +
                ProtocolException.describe(e) + ")");
        }
        return data;
    }

    private void throwIfInterrupted() {
        if (checkInterrupt) {
            synchronized (syncObject) {
                // Waits briefly on the lock, so an interrupt signalled meanwhile is seen, and
                // throws code 301 if one was requested.
                HashtableUtil.waitLock(syncObject, 1);
                if (abortRequested)
                    throw new ProtocolException(301, "Interrupted.");
            }
        }
    }

    private String appendSlash(String path) {
        // With normalizePath set, "docs" becomes "docs/", while "docs/", ".", ".." and an empty
        // path stay unchanged.
        return (!StringUtil.isEmpty(path) && normalizePath &&
            !path.endsWith("/") &&
            !path.endsWith(".") &&
            !path.endsWith("..") ? path + "/" : path);
    }

    /**
     * Retrieves the canonical form of the specified path name from the server.
     */
    private String canonicalizePath(String path)
    {
        BinaryPacketBuffer data = FileUtils.createEntry(SSH_FXP_REALPATH);
        data.writeString(path, getCharset());
        // The control byte is sent only for values 2 and 3; the default 1 sends none.
        if ((realPathControl == 2) || (realPathControl == 3))
            data.writeByte((byte) realPathControl);
        // requiredStatus 2 lets the not-found status through so it can become code 1106.
        BinaryPacketBuffer resp = sendAndWait(data, SSH_FXP_NAME, 2, "Canonicalize path");
        if (lastStatusCode == 2)
            throw new ProtocolException(1106,
                "Cannot resolve path \"" + path + "\": path does not exist.");
        // drop count
        resp.readInt();
        // The first name is the canonical path, given a trailing separator: "/home/user" becomes
        // "/home/user/".
        String result = resp.readString(getCharset());
        if (!result.endsWith(PathConstants.PATH_SEPARATOR))
            result = result + PathConstants.PATH_SEPARATOR;
        return result;
    }

    /**
     * Returns True if the file exists on the server.
     */
    public boolean fileExists(String fileName)
    {
        // A disconnected client reports every file as missing.
        if (!isConnected()) return false;

        if (!fileName.startsWith(FileUtils.toUnixSeparator(allowBackslash, PathConstants.PATH_SEPARATOR)))
            fileName = FileUtils.combinePath(allowBackslash, initialRemotePath, fileName);
        BinaryPacketBuffer data = FileUtils.createEntry(SSH_FXP_STAT);
        data.writeString(fileName, getCharset());
        // From version 4 on, an empty flags word asks for no attributes.
        if (negotiatedVersion >= 4)
            data.writeInt(0);

        // A status reply with code 2 means missing; any other status that passed the check counts
        // as present.
        BinaryPacketBuffer resp = sendAndWait(data, SSH_FXP_ATTRS, 2, "Get file properties");
        if (getPacketType(resp) == SSH_FXP_STATUS)
            return lastStatusCode != 2;
        return getPacketType(resp) == SSH_FXP_ATTRS;
    }

    public String formatTime(long value) {
        // The pattern comes from FileTimeFormat, with "MM/dd/yyyy HH:mm:ss" given as the default.
        return FileUtils.formatDateLocalized(value, fileTimeFormat,
            "MM/dd/yyyy HH:mm:ss", useServerFileTime);
    }

    private void applyFileTimes(String destFile, long modifiedTime, long accessTime, long creationTime) {
        File newFile = new File(destFile);
        // Only the modification time is applied, and only when positive; the access and creation
        // times are not used.
        if (modifiedTime > 0L) {
            try {
                newFile.setLastModified(modifiedTime);
            } catch (Exception e) {
                reportError(1100, "Failed to set last modified time. (file: " + destFile + ")");
            }
        }
    }

    @Override
    public void onStatus(int errorCode, String status)
    {
        // Status events are forwarded only when a listener is set.
        if (listener != null)
            listener.onCode(errorCode, status);
    }

    /**
     * Splits the channel data into SFTP packets and queues them.
     */
    @Override
    protected void onChannelMessage(SshChannel channel, BinaryPacketBuffer bb)
    {
        // Each channel message may hold part of a packet or several packets, so the state carries
        // over between calls.
        int len = bb.readInt();

        while (len > 0) {
            switch (parseState) {
                case 0: {
                    // Header bytes are collected until four have arrived; a header split over two
                    // messages is completed on the next call.
                    int count = Math.min(len, 4 - headerFill);
                    bb.readInto(lengthBuffer, headerFill, count);
                    headerFill += count;
                    len -= count;

                    if (headerFill < 4)
                        continue;

                    packetLength = StringUtil.readUInt32(lengthBuffer, 0);

                    // A zero or negative length resets the header state and throws code 1105.
                    if (packetLength <= 0) {
                        int invalidLength = packetLength;
                        headerFill = 0;
                        packetLength = 0;
                        throw new ProtocolException(1105,
                            "Received invalid packet length from server (" + invalidLength + ").");
                    }

                    // The buffer grows for a packet longer than the current one and is reused
                    // otherwise.
                    if (packetLength > packetBuffer.length)
                        packetBuffer = new byte[packetLength];
                    packetFill = 0;

                    parseState = 1;
                    continue;
                }
                default: {
                    // Body bytes are copied until the length is reached; remaining bytes in the
                    // message start the next packet.
                    int count = Math.min(len, packetLength - packetFill);
                    bb.readInto(packetBuffer, packetFill, count);
                    packetFill += count;
                    len -= count;

                    if (packetFill == packetLength) {
                        BinaryPacketBuffer packet = new BinaryPacketBuffer(packetBuffer, 0, packetLength);
                        // The packet view begins at the type byte, which is skipped so that
                        // readInt returns the request id.
                        packet.skip(1);

                        // Packets go into receivedPackets through FileUtils.insertSorted rather
                        // than being appended, and the signal wakes a thread waiting in
                        // receiveResponse.
                        FileUtils.insertSorted(packet, receivedPackets);

                        headerFill = 0;
                        parseState = 0;
                        HashtableUtil.signal(syncObject);
                    }
                    continue;
                }
            }
        }
    }

    @Override
    public void fireStatusEvent(String event, int errorCode, String response, String msgText)
    {
        // Named status events are forwarded with their code and response.
        if (listener != null)
            listener.onNamedCode(event, errorCode, response);
    }

    @Override
    protected void onChannelClose(SshChannel channel)
    {
        // Closing a channel while not logging off calls doConnect(false, false), the same call
        // interruptInternal makes for an idle client.
        super.onChannelClose(channel);

        if (!loggingOff)
            doConnect(false, false);
    }

    /**
     * Adds an entry to the directory listing unless its name is ignored.
     */
    public void addEntry(DirectoryEntry entry) {
        // Names in IgnoreEntries are compared exactly, with case, and a match drops the entry
        // before it is stored or reported.
        for (int i = 0; i < ignoreEntries.length; i++) {
            if (entry.getFileName().equals(ignoreEntries[i]))
                return;
        }
        listedEntries.addElement(entry);

        // The entry event fires while currentAttributes still holds this entry's attributes.
        if (listener != null)
            listener.onEntry(entry.getText(),
                entry.getFileName(),
                entry.isDirectory(),
                entry.getSize(),
                entry.getDate(),
                entry.isSymlink());
    }

    @Override
    public void fireProtocolEvent(int errorCode, String message)
    {
        // Protocol events go to the base class and then to the listener as warnings.
        super.fireProtocolEvent(errorCode, message);
        if (listener != null)
            listener.onWarning(errorCode, message);
    }

    public void onTransferComplete(int command, String path, String fileSpec) {
        // Transfer completion goes to the listener with the direction code, local path and remote
        // name.
        if (listener != null)
            listener.onTriple(command, path, fileSpec);
    }

    @Override
    public void reportError(int errorCode, String statusMessage)
    {
        // General errors are sent as file errors with empty paths.
        onFileError(errorCode, statusMessage, "", "");
    }

    public void onFileError(int errorCode, String statusMessage, String path, String fileSpec) {
        // File errors are forwarded with both names, so a queued transfer can be identified.
        if (listener != null)
            listener.onExtendedDetail(errorCode, statusMessage, path, fileSpec);
    }

    public void onTransferStart(int command, String path, String fileSpec) {
        // Transfer start goes to the listener with the direction code, local path and remote name.
        if (listener != null)
            listener.onPair(command, path, fileSpec);
    }

    public void onFileProgress(int command, String path, String fileSpec,
        long contentLength, int percentDone, byte[] buffer, boolean[] cancel) {
        // The cancel array lets the listener stop a transfer by setting its first element.
        if (listener != null)
            listener.onBlob(command, path, fileSpec, contentLength,
                percentDone, buffer, cancel);
    }

    @Override
    public boolean isOpen() {
        // isOpen reports the closeStreamAfterTransfer setting.
        return getCloseStreamAfterTransfer();
    }

    @Override
    public void log(int errorCode, String message) {
        // Log calls from the ResultWriter side become error events.
        reportError(errorCode, message);
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public void fireError(String name, int errorCode, String message, String responseText, String action) {
        // responseText and action take the places of the local and remote paths in the file error
        // event.
        onFileError(errorCode, message, responseText, action);
    }

    @Override
    public void fireTransferProgress(String name, int command, String path, String fileSpec, String action,
                                long contentLength, int percentDone, byte[] buffer, boolean[] cancel) {
        // Progress reports from the ResultWriter side go through the same forwarder as this
        // class's own transfers.
        onFileProgress(command, path, fileSpec, contentLength, percentDone, buffer, cancel);
    }

    @Override
    public void fireTransferStart(String name, int command, String path, String fileSpec, String action, String[] list) {
        onTransferStart(command, path, fileSpec);
    }

    @Override
    public void fireTransferEnd(String name, int command, String path, String fileSpec, String action) {
        onTransferComplete(command, path, fileSpec);
    }

    @Override
    public void fireDirList(String name, DirectoryEntry entry) {
        // Listing entries from the ResultWriter side pass through the same IgnoreEntries filter.
        addEntry(entry);
    }

    /**
     * Completion notices for rename, download, upload, create, delete, directory, set-attribute,
     * append and remove operations are not forwarded to the listener.
     */
    @Override
    public void fireRenameComplete(String name, int errorCode, String path, String fileSpec, String action, String url) {
    }

    @Override
    public void fireDownloadComplete(String name, int errorCode, String path, String fileSpec, String action, String url) {
    }

    @Override
    public void fireUploadComplete(String name, int errorCode, String path, String fileSpec, String action, String url) {
    }

    @Override
    public void fireCreateFileComplete(String name, int errorCode, String path, String fileSpec, String action) {
    }

    @Override
    public void fireDeleteComplete(String name, int errorCode, String path, String fileSpec, String action) {
    }

    @Override
    public void fireMakeDirectoryComplete(String name, int errorCode, String path1, String path2) {
    }

    @Override
    public void fireDirListComplete(String name, int errorCode, String path1, String path2) {
    }

    @Override
    public void fireSetAttributesComplete(String name, int errorCode, String url1, String recordCount, String digest) {
    }

    @Override
    public void fireAppendComplete(String name, int errorCode, String path, String url, String firstPart, String data) {
    }

    @Override
    public void fireRemoveDirectoryComplete(String name, int errorCode, String path1, String path2, String firstPart) {
    }
}
