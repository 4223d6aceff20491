/*
 * Serves the SFTP subsystem of an SSH server connection. feedBytes reassembles channel bytes into
 * length-prefixed packets, and handleKexPacket dispatches each one by its type byte to a handleXxx
 * method. That method parses the request, calls a filesystem operation that reports its outcome
 * through a one-element statusCode array, and replies with a typed packet or a STATUS packet via
 * sendSftpPacket. Client paths pass through resolveRemotePath (virtual, under basePath) and
 * resolveLocalPath (onto rootDir), and the disk is touched only when rootDir is set. Most
 * operations call the serverContext listener before and after the work, and that listener can veto
 * or alter results. Open files and directories live in openHandles as DbFile objects keyed by
 * alias, with syncObject guarding the handle table, handle numbering and the sending and
 * dispatching flags.
 */
package SelveVik;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.Hashtable;

public class SftpSubsystem extends SSHServerConnection implements SftpFileSystem {

    /**
     * Shared zero-length default for name lists, so getRequestedNames and readNameList hand back
     * an empty array rather than null.
     */
    private static final String[] EMPTY_ARRAY = new String[0];
    /**
     * Set only when the parent passed to the constructor is an SftpServer; the notify methods skip
     * their listener call while it is null.
     */
    private SftpServer serverContext = null;
    /**
     * Highest SFTP version this side offers; handleInit answers with the smaller of this and the
     * client's version.
     */
    private int maxVersion;
    /**
     * Chooses packet layouts: above 3, STAT and RENAME carry an extra int; from 5, OPEN carries a
     * desired-access int; at 3 or below, name entries carry a longname.
     */
    private int negotiatedVersion;
    /**
     * Command name of the channel that carries SFTP; while empty, getCurrentEntry returns null and
     * newChannel falls back to the superclass.
     */
    protected String currentFile = "";
    /**
     * True while one reply is being written; it is read and changed only under syncObject, so
     * sendSftpPacket sends one packet at a time.
     */
    private boolean sending = false;
    /**
     * Holds the 4-byte big-endian length prefix, which may arrive split across several chunks;
     * lengthBytesRead counts how much of it has arrived.
     */
    private byte[] lengthBytes = new byte[4];
    private int lengthBytesRead = 0;
    /**
     * Body length announced by the last complete prefix; the body excludes the prefix itself.
     */
    private int packetLength2 = 0;
    /**
     * Body bytes of the packet being assembled, grown on demand by ensurePacketCapacity and reused
     * for each packet.
     */
    private byte[] packetBuffer = new byte[4096];
    private int packetBytesRead = 0;
    /**
     * 0 while collecting the length prefix; any other value while collecting the body.
     */
    private int readState2 = 0;
    /**
     * Lets only one request run through handleKexPacket at a time; claimed and released under
     * syncObject.
     */
    private boolean dispatching = false;
    /**
     * Language tag written into every STATUS reply.
     */
    private String languageTag = "";
    private String errorMessage = "";
    /**
     * When non-empty it becomes the longname of version 3 or lower name entries instead of the
     * built listing line; fetchAttributes clears it before calling the stat listener, so the
     * listener may set it per entry.
     */
    private String lastPath = "";
    /**
     * Data of the current read or write; readFileData compares it by identity after the read
     * listener runs to see whether the data was replaced.
     */
    private byte[] responseData = EMPTY_BYTES;
    /**
     * Canonical local directory that virtual paths map onto; while empty, operations skip the disk
     * and rely on the listener alone.
     */
    private String rootDir = "";
    /**
     * Maps each alias string to its open DbFile; written under syncObject.
     */
    private Hashtable openHandles = new Hashtable();
    /**
     * Source of numeric aliases: the first handle gets "1", the next "2", and so on.
     */
    private int handleCounter = 0;
    /**
     * Names a listener supplied for the directory being listed; when hasNameFilter is set they
     * replace the on-disk entries.
     */
    private String[] requestedNames = EMPTY_ARRAY;
    private String basePath = "";
    private String workingDir = "";
    private String lastStatus = "";
    /**
     * Set by any call to setRequestedNames; listDirectory clears it just before the post-listing
     * listener call to learn whether that listener supplied names.
     */
    private boolean hasNameFilter = false;
    private boolean restrictToHome = false;
    private boolean preserveTimes = false;
    /**
     * When true, directory handles are opened with flag value 0; when false, with 1.
     */
    private boolean openWithDefaults = true;
    /**
     * When true, removeFile retries a failed delete after closing an open handle on the same local
     * file.
     */
    private boolean closeHandlesOnDelete = false;
    /**
     * Upper bound on entries per READDIR reply; handleReadDir also sizes its arrays with it, so
     * zero sends no entries.
     */
    private int maxDirEntries = 200;

    /**
     * Keeps the parent as serverContext only when it is an SftpServer; otherwise serverContext
     * stays null.
     */
    SftpSubsystem(Object parent, Socket socket, String id) {
        super(parent, socket, id);

        if ((parent != null) && (parent instanceof SftpServer)) {
            serverContext = (SftpServer) parent;
        }
    }

    public void setMaxVersion(int value) {
        maxVersion = value;
    }

    public String authenticate() {
        return currentFile;
    }

    public void setCurrentFile(String value) {
        currentFile = value;
    }

    public void setErrorMessage(String value) {
        errorMessage = value;
    }

    public String[] getRequestedNames() {
        return requestedNames;
    }

    /**
     * Marks a name list as supplied even for null or empty input, and stores null as the empty
     * array.
     */
    public void setRequestedNames(String[] list) {
        hasNameFilter = true;
        requestedNames = ((list == null) ? EMPTY_ARRAY : list);
    }

    public String getRootDir() {
        return rootDir;
    }

    /**
     * Canonicalizes a non-empty value and drops one trailing separator unless the path is a single
     * character: "/" stays "/", while a result such as "C:\" becomes "C:". An empty value is
     * stored as is and turns disk access off; an IOException comes back wrapped in
     * ProviderException.
     */
    public void setRootDir(String value) {
        if (value.length() > 0) {
            File file = new File(value);

            try {
                value = file.getCanonicalPath();
                if (((value.endsWith("\\") || value.endsWith("/"))) && (value.length() > 1)) {
                    value = value.substring(0, value.length() - 1);
                }
            } catch (IOException e) {
                throw new ProviderException(e);
            }
        }

        rootDir = value;
    }

    public boolean hasRootDir() {
        return rootDir.length() > 0;
    }

    public boolean isRestrictToHome() {
        return restrictToHome;
    }

    public void setRestrictToHome(boolean value) {
        restrictToHome = value;
    }

    public boolean isPreserveTimes() {
        return preserveTimes;
    }

    public void setPreserveTimes(boolean value) {
        preserveTimes = value;
    }

    public String getBasePath() {
        return basePath;
    }

    /**
     * Joins the value onto "/", so the stored base is rooted at "/" whatever the listener
     * returned.
     */
    public void setBasePath(String value) {
        basePath = FileUtils.joinPath("/", value, true);
    }

    /**
     * Increments and formats under syncObject so concurrent opens never receive the same alias.
     */
    private String nextHandleId() {
        synchronized (syncObject) {
            ++handleCounter;
            return "" + handleCounter;
        }
    }

    public String getWorkingDir() {
        return workingDir;
    }

    public void setWorkingDir(String value) {
        workingDir = value;
    }

    public String getLastPath() {
        return lastPath;
    }

    public void setLastPath(String value) {
        lastPath = value;
    }

    public int getMaxDirEntries() {
        return maxDirEntries;
    }

    public void setMaxDirEntries(int value) {
        maxDirEntries = value;
    }

    public String getLastStatus() {
        return lastStatus;
    }

    public void setLastStatus(String value) {
        lastStatus = value;
    }

    /**
     * Reads the connection state of serverContext directly, so it needs the parent to have been an
     * SftpServer.
     */
    public boolean getSslCacheFlag() {
        return serverContext.isConnected();
    }

    /**
     * Sends one reply: it waits for the sending flag and for key exchange, patches the length
     * prefix, sends on the SFTP channel, then traces the packet. The flag is released and waiters
     * notified in finally, so a failed send does not leave later replies waiting for ever.
     */
    private void sendSftpPacket(BinaryPacketBuffer packet) {
        synchronized (syncObject) {
            // Loops on waitRemaining while another reply is in flight, then until
            // isKeyExchangeDone reports true, before claiming the flag.
            while (sending) {
                waitRemaining();
            }

            if (!sending) {
                while (!isKeyExchangeDone()) {
                    waitRemaining();
                }
            }

            sending = true;
        }

        try {
            // The prefix counts everything after itself: a packet whose limit is 13 gets length 9.
            packet.writeIntAt(0, packet.getLimit() - 4);
            sendChannelDataWindowed(getCurrentEntry(), packet.toByteArray(), 0, packet.getLimit());
        } finally {
            traceRequest(packet, true);

            synchronized (syncObject) {
                sending = false;
                HashtableUtil.notifyWaiters(syncObject);
            }
        }
    }

    protected SshChannel getCurrentEntry() {
        // Resolves the SFTP channel by name through serverContext; an empty or null currentFile
        // yields null.
        return ((currentFile == null) || (currentFile.length() == 0)) ? null : serverContext.getChannel(currentFile);
    }

    /**
     * Reads the byte at absolute index 0, the packet type, without moving the read position, so
     * handlers can call it after reading other fields.
     */
    protected byte handleServiceRequest(BinaryPacketBuffer packet) {
        return packet.byteAt(0);
    }

    /**
     * Starts a reply with a zero length placeholder, which sendSftpPacket overwrites, followed by
     * the type byte.
     */
    private BinaryPacketBuffer newSftpPacket(byte type) {
        BinaryPacketBuffer packet = new BinaryPacketBuffer();
        packet.writeInt(0);
        packet.writeByte(type);
        return packet;
    }

    /**
     * Counts strings in a first pass by hopping over their 4-byte length prefixes without
     * consuming them, then reads that many strings. Remaining bytes 00 00 00 01 'a' 00 00 00 02
     * 'b' 'c' give count 2 and {"a", "bc"}. The list is taken to run to the end of the packet.
     */
    private String[] readNameList(BinaryPacketBuffer packet) {
        int itemCount = 0;
        int offset = packet.getPosition();

        while (offset < packet.getLimit()) {
            int length = packet.readIntAt(offset);
            offset = offset + 4 + length;
            ++itemCount;
        }

        String[] itemArray = new String[itemCount];

        for (int i = 0; i < itemCount; ++i) {
            itemArray[i] = packet.readString("UTF8");
        }

        return itemArray;
    }

    /**
     * Uses a message set beforehand in lastStatus, or the default text for the code, then clears
     * lastStatus so a custom message applies to one reply only.
     */
    private void sendStatus(int requestId, int statusCode) {
        if (lastStatus.length() == 0) {
            lastStatus = FileUtils.errorMessage(statusCode);
        }

        BinaryPacketBuffer packet = newSftpPacket(SftpCodes.SSH_FXP_STATUS);
        packet.writeInt(requestId);
        packet.writeInt(statusCode);
        packet.writeString(lastStatus, "UTF8");
        lastStatus = "";
        packet.writeString(languageTag);
        sendSftpPacket(packet);
    }

    /**
     * Writes the filename, then for version 3 or lower a longname, then the attributes; null
     * attributes are written as an empty FileEntry.
     */
    private void writeNameEntry(BinaryPacketBuffer packet, FileEntry attributes, String lastPath, String displayName) {
        packet.writeString(displayName, "UTF8");
        if (negotiatedVersion <= 3) {
            if (lastPath.length() > 0) {
                packet.writeString(lastPath, "UTF8");
            } else {
                // Builds an ls-style longname: permissions, " 1", owner and group ("0" when
                // empty), size, date and name, for example "<perms> 1 u g 1024 Mar 5 14:07 a.txt".
                // Without attributes the longname is just the display name.
                String dateFormat = "MMM d HH:mm";
                String line = displayName;

                if (attributes != null) {
                    String prefix = attributes.getPermissionString() + " 1";
                    String suffix = prefix + " " + (attributes.getOwner().length() > 0 ? attributes.getOwner() : "0");
                    suffix += " " + (attributes.getGroup().length() > 0 ? attributes.getGroup() : "0");
                    suffix += " " + attributes.getSize();

                    // The listed date comes from getCtime, not from any other time field.
                    Date lastModified = new Date(attributes.getCtime());
                    Date today = new Date();
                    long diffTime = today.getTime() - lastModified.getTime();
                    // Switches to the year format when the date lies in the future or more than
                    // 180 days back (180 * 24 * 3600 * 1000 = 15,552,000,000 ms), and only when
                    // serverContext asks for Unix-style dates.
                    if ((serverContext != null) && serverContext.isUnixStyleDateFormat() && ((diffTime < 0) || (diffTime > (180 * 24 * 3600 * 1000L)))) {
                        dateFormat = "MMM dd yyyy";
                    }

                    suffix += " " + DateUtil.formatDate(new Date(attributes.getCtime()), dateFormat);
                    line = suffix + " " + displayName;
                }

                packet.writeString(line, "UTF8");
            }
        }

        if (attributes == null) {
            attributes = new FileEntry();
        }

        attributes.writeTo(packet, negotiatedVersion);
    }

    /**
     * Sets the attribute flags to a fixed mask. At version 3 or lower it ORs the POSIX type bits
     * into mode, since those versions carry the file type only there: 0x4000 for directories,
     * 0x8000 for regular files, 0xA000 for symlinks.
     */
    private void fixFileType(FileEntry attributes) {
        attributes.setFlags(4799);

        if (negotiatedVersion <= 3) {
            if (attributes.getFormat() == SftpCodes.SSH_FILEXFER_TYPE_DIRECTORY) {
                attributes.setMode(attributes.getMode() | 0x4000);
            }

            if (attributes.getFormat() == SftpCodes.SSH_FILEXFER_TYPE_REGULAR) {
                attributes.setMode(attributes.getMode() | 0x8000);
            }

            if (attributes.getFormat() == SftpCodes.SSH_FILEXFER_TYPE_SYMLINK) {
                attributes.setMode(attributes.getMode() | 0xA000);
            }
        }
    }

    @Override
    public void traceRequest(BinaryPacketBuffer packet, boolean sending) {
        // Tracing is skipped at log level 1 or below; above 2 the formatter is asked for the
        // verbose form.
        if (getLogLevel() <= 1) {
            return;
        }

        logMessage(getLogLevel(), SftpClient.formatPacket(packet, sending, getLogLevel() > 2, isLogSftpFileData()), "Info");
    }

    /**
     * Claims the dispatching flag by polling with waitRemaining, so requests run one at a time.
     * Each packet arrives with its read position just past the type byte, so handlers begin by
     * reading the request id. The flag is released in finally even when a handler throws.
     */
    protected void handleKexPacket(BinaryPacketBuffer packet) {
        while (true) {
            synchronized (syncObject) {
                if (!dispatching) {
                    dispatching = true;
                    break;
                }
            }
            waitRemaining();
        }

        // Cleared for each request so a failed operation's message does not carry over to the
        // next.
        errorMessage = "";

        try {
            traceRequest(packet, false);
            switch (handleServiceRequest(packet)) {
                case SftpCodes.SSH_FXP_INIT:
                    handleInit(packet);
                    break;
                case SftpCodes.SSH_FXP_OPEN:
                    handleOpen(packet);
                    break;
                case SftpCodes.SSH_FXP_CLOSE:
                    // CLOSE requests are routed to handleFileInfo, which closes the handle.
                    handleFileInfo(packet);
                    break;
                case SftpCodes.SSH_FXP_READ:
                    handleRead(packet);
                    break;
                case SftpCodes.SSH_FXP_WRITE:
                    handleWrite(packet);
                    break;
                case SftpCodes.SSH_FXP_LSTAT:
                case SftpCodes.SSH_FXP_FSTAT:
                case SftpCodes.SSH_FXP_STAT:
                    handleStat(packet);
                    break;
                case SftpCodes.SSH_FXP_SETSTAT:
                case SftpCodes.SSH_FXP_FSETSTAT:
                    handleSetStat(packet);
                    break;
                case SftpCodes.SSH_FXP_OPENDIR:
                    handleOpenDir(packet);
                    break;
                case SftpCodes.SSH_FXP_READDIR:
                    handleReadDir(packet);
                    break;
                case SftpCodes.SSH_FXP_REMOVE:
                    handleRemove(packet);
                    break;
                case SftpCodes.SSH_FXP_MKDIR:
                    handleMkdir(packet);
                    break;
                case SftpCodes.SSH_FXP_RMDIR:
                    handleRmdir(packet);
                    break;
                case SftpCodes.SSH_FXP_REALPATH:
                    handleRealPath(packet);
                    break;
                case SftpCodes.SSH_FXP_RENAME:
                    handleRename(packet);
                    break;
                case SftpCodes.SSH_FXP_EXTENDED:
                    handleExtended(packet);
                    break;
                default:
                    logMessage("Received unsupported SFTP packet type: " + handleServiceRequest(packet) + ".");
                    // The next field after the type is the request id, so the unsupported reply
                    // can still be matched by the client.
                    sendStatus(packet.readInt(), SftpCodes.SSH_FX_OP_UNSUPPORTED);
                    break;
            }
        } finally {
            synchronized (syncObject) {
                dispatching = false;
            }
        }
    }

    /**
     * INIT carries the client's version where other requests carry an id; a value of zero or less
     * counts as 1. A client at 6 against maxVersion 3 negotiates 3.
     */
    protected void handleInit(BinaryPacketBuffer packet) {
        int maxVersion = packet.readInt();
        if (maxVersion <= 0) {
            maxVersion = 1;
        }

        negotiatedVersion = Math.min(maxVersion, this.maxVersion);
        logMessage("Negotiated SFTP protocol draft version: " + negotiatedVersion);

        BinaryPacketBuffer packet1 = newSftpPacket(SftpCodes.SSH_FXP_VERSION);
        packet1.writeInt(negotiatedVersion);

        // Above version 3, and only with a serverContext, the VERSION reply adds a "newline"
        // extension carrying the server's line ending.
        if ((serverContext != null) && (negotiatedVersion > 3)) {
            packet1.writeString("newline");
            packet1.writeString(serverContext.getServerEol());
        }

        sendSftpPacket(packet1);
    }

    protected void handleRealPath(BinaryPacketBuffer packet) {
        int requestId = packet.readInt();
        String filePath = packet.readString("UTF8");
        // control byte 1: no check, 3: the path must exist
        byte controlByte = 1;
        String[] composePath = EMPTY_ARRAY;

        // Both the control byte and the compose-path list are optional trailing fields, read only
        // while bytes remain.
        if (packet.remaining() > 0) {
            controlByte = packet.readByte();
        }
        if (packet.remaining() > 0) {
            composePath = readNameList(packet);
        }

        // One-element arrays serve as out parameters that callees and listeners overwrite.
        int[] statusCode = new int[1];
        String[] currentPath = new String[1];
        FileEntry attributes = new FileEntry();
        currentPath[0] = "";
        statusCode[0] = SftpCodes.SSH_FX_OK;
        resolveJoinedPath(filePath, controlByte, composePath, currentPath, statusCode);
        if (statusCode[0] == SftpCodes.SSH_FX_OK) {
            // Attributes are fetched for every control byte, but a failed lookup matters only for
            // control byte 3; otherwise a NAME reply is sent with whatever attributes were filled.
            fetchAttributes(currentPath[0], false, 0, attributes, statusCode);
            if ((controlByte == 3) && (statusCode[0] != SftpCodes.SSH_FX_OK)) {
                sendStatus(requestId, SftpCodes.SSH_FX_NO_SUCH_FILE);
            } else {
                BinaryPacketBuffer responsePacket = newSftpPacket(SftpCodes.SSH_FXP_NAME);
                responsePacket.writeInt(requestId);
                responsePacket.writeInt(1);
                writeNameEntry(responsePacket, attributes, lastPath, currentPath[0]);
                sendSftpPacket(responsePacket);
            }
        } else {
            sendStatus(requestId, statusCode[0]);
        }
    }

    /**
     * Opens a directory handle and returns its alias, or a STATUS carrying the failure code.
     */
    protected void handleOpenDir(BinaryPacketBuffer packet) {
        int requestId = packet.readInt();
        String filePath = packet.readString("UTF8");
        String[] handle = {""};
        int[] statusCode = new int[1];

        listDirectory(filePath, handle, statusCode);
        if (statusCode[0] == SftpCodes.SSH_FX_OK) {
            BinaryPacketBuffer responsePacket = newSftpPacket(SftpCodes.SSH_FXP_HANDLE);
            responsePacket.writeInt(requestId);
            responsePacket.writeString(handle[0]);
            sendSftpPacket(responsePacket);
        } else {
            sendStatus(requestId, statusCode[0]);
        }
    }

    /**
     * Serves CLOSE: it releases the handle and always replies with a STATUS, OK or not.
     */
    protected void handleFileInfo(BinaryPacketBuffer packet) {
        int requestId = packet.readInt();
        String handleId = packet.readString();
        int[] statusCode = new int[1];

        closeHandle(handleId, statusCode);
        sendStatus(requestId, statusCode[0]);
    }

    /**
     * Pulls up to maxDirEntries entries and stops on EOF or INVALID_HANDLE, leaving out the slot
     * that failed. With 3 entries left, slots 0 to 2 succeed and slot 3 hits EOF, so 3 are sent;
     * the next READDIR hits EOF at slot 0, and the count of 0 makes it send STATUS EOF.
     */
    protected void handleReadDir(BinaryPacketBuffer packet) {
        int requestId = packet.readInt();
        String handleId = packet.readString();
        int[] statusCode = new int[1];
        String[] entryName = {""};
        FileEntry[] attributesList = new FileEntry[maxDirEntries];
        String[] nameList = new String[maxDirEntries];
        String[] shortNameList = new String[maxDirEntries];
        int entryCount = maxDirEntries;
        for (int i = 0; i < maxDirEntries; ++i) {
            attributesList[i] = new FileEntry();

            updateFileAttributes(handleId, entryName, attributesList[i], statusCode);
            nameList[i] = entryName[0];
            // Captures lastPath after each fetch, so a longname the stat listener set applies to
            // that entry alone.
            shortNameList[i] = lastPath;
            if ((statusCode[0] == SftpCodes.SSH_FX_EOF) || (statusCode[0] == SftpCodes.SSH_FX_INVALID_HANDLE)) {
                entryCount = i;
                break;
            }
        }

        if (entryCount > 0) {
            BinaryPacketBuffer responsePacket = newSftpPacket(SftpCodes.SSH_FXP_NAME);
            responsePacket.writeInt(requestId);
            responsePacket.writeInt(entryCount);

            for (int i = 0; i < entryCount; ++i) {
                writeNameEntry(responsePacket, attributesList[i], shortNameList[i], nameList[i]);
            }

            sendSftpPacket(responsePacket);
        } else {
            sendStatus(requestId, statusCode[0]);
        }
    }

    /**
     * For FSTAT the string field is a handle alias; LSTAT is served exactly like STAT. Below
     * version 4 there is no flags field, so the fixed default is used.
     */
    protected void handleStat(BinaryPacketBuffer packet) {
        int requestId = packet.readInt();
        String filePath = packet.readString("UTF8");
        int flags = 65535;
        if (negotiatedVersion > 3) {
            flags = packet.readInt();
        }

        // The type is read again from byte 0, after the fields, to tell FSTAT from the path-based
        // requests.
        boolean useHandle = handleServiceRequest(packet) == SftpCodes.SSH_FXP_FSTAT;
        FileEntry attributes = new FileEntry();
        int[] statusCode = new int[1];

        fetchAttributes(filePath, useHandle, flags, attributes, statusCode);
        if (statusCode[0] == SftpCodes.SSH_FX_OK) {
            BinaryPacketBuffer responsePacket = newSftpPacket(SftpCodes.SSH_FXP_ATTRS);
            responsePacket.writeInt(requestId);
            attributes.writeTo(responsePacket, negotiatedVersion);
            sendSftpPacket(responsePacket);
        } else {
            sendStatus(requestId, statusCode[0]);
        }
    }

    /**
     * The attribute block is parsed by the FileEntry constructor using the negotiated version; the
     * reply is always a STATUS.
     */
    protected void handleSetStat(BinaryPacketBuffer packet) {
        int requestId = packet.readInt();
        String filePath = packet.readString("UTF8");
        boolean useHandle = handleServiceRequest(packet) == SftpCodes.SSH_FXP_FSETSTAT;
        FileEntry attributes = new FileEntry(packet, negotiatedVersion);
        int[] statusCode = new int[1];

        applyAttributes(filePath, useHandle, attributes, statusCode);
        sendStatus(requestId, statusCode[0]);
    }

    protected void handleMkdir(BinaryPacketBuffer packet) {
        int requestId = packet.readInt();
        String filePath = packet.readString("UTF8");
        FileEntry attributes = new FileEntry(packet, negotiatedVersion);
        int[] statusCode = new int[1];

        makeDirectory(filePath, attributes, statusCode);
        sendStatus(requestId, statusCode[0]);
    }

    protected void handleRename(BinaryPacketBuffer packet) {
        int requestId = packet.readInt();
        String oldPath = packet.readString("UTF8");
        String newPath = packet.readString("UTF8");
        int flags = 0;
        // Rename flags exist on the wire only above version 3; below that, 0 is passed on.
        if (negotiatedVersion > 3) {
            flags = packet.readInt();
        }

        int[] statusCode = new int[1];

        renameFile(oldPath, newPath, flags, statusCode);
        sendStatus(requestId, statusCode[0]);
    }

    protected void handleRemove(BinaryPacketBuffer packet) {
        int requestId = packet.readInt();
        String filePath = packet.readString("UTF8");
        int[] statusCode = new int[1];

        removeFile(filePath, statusCode);
        sendStatus(requestId, statusCode[0]);
    }

    protected void handleRmdir(BinaryPacketBuffer packet) {
        int requestId = packet.readInt();
        String filePath = packet.readString("UTF8");
        int[] statusCode = new int[1];

        removeDirectory(filePath, statusCode);
        sendStatus(requestId, statusCode[0]);
    }

    protected void handleOpen(BinaryPacketBuffer packet) {
        int requestId = packet.readInt();
        String filePath = packet.readString("UTF8");
        int desiredAccess = 0;
        // From version 5, a desired-access int comes before the open flags.
        if (negotiatedVersion >= 5) {
            desiredAccess = packet.readInt();
        }

        int openFlags = packet.readInt();

        FileEntry attributes = new FileEntry(packet, negotiatedVersion);
        String[] handle = {""};
        int[] statusCode = new int[1];

        openFile(filePath, desiredAccess, openFlags, attributes, handle, statusCode);
        if (statusCode[0] != SftpCodes.SSH_FX_OK) {
            sendStatus(requestId, statusCode[0]);
            return;
        }

        BinaryPacketBuffer responsePacket = newSftpPacket(SftpCodes.SSH_FXP_HANDLE);
        responsePacket.writeInt(requestId);
        responsePacket.writeString(handle[0]);
        sendSftpPacket(responsePacket);
    }

    /**
     * Allocates a buffer of the length the client asked for and replies with only the actualRead
     * bytes that came back.
     */
    protected void handleRead(BinaryPacketBuffer packet) {
        int requestId = packet.readInt();
        String handleId = packet.readString();
        long offsetValue = packet.readLong();
        int maxChunk = packet.readInt();
        int[] statusCode = new int[1];

        byte[] readBuffer = new byte[maxChunk];
        int actualRead = readFileData(handleId, offsetValue, maxChunk, readBuffer, statusCode);
        if (statusCode[0] == SftpCodes.SSH_FX_OK) {
            BinaryPacketBuffer responsePacket = newSftpPacket(SftpCodes.SSH_FXP_DATA);
            responsePacket.writeInt(requestId);
            responsePacket.writeLengthPrefixed(readBuffer, 0, actualRead);
            sendSftpPacket(responsePacket);
        } else {
            sendStatus(requestId, statusCode[0]);
        }
    }

    /**
     * The reply is always a STATUS carrying the write's outcome.
     */
    protected void handleWrite(BinaryPacketBuffer packet) {
        int requestId = packet.readInt();
        String handleId = packet.readString();
        long offsetValue = packet.readLong();
        byte[] payload = packet.readBytes();
        int[] statusCode = new int[1];

        writeFileData(handleId, payload, offsetValue, statusCode);
        sendStatus(requestId, statusCode[0]);
    }


    /**
     * Serves four hash extensions. The handle forms take an open file handle and the name forms
     * take a path; the md5 forms compare a quick-check hash before hashing, while the check-file
     * forms hash a range in blocks with an algorithm the client proposes.
     */
    protected void handleExtended(BinaryPacketBuffer packet) {
        int requestId = packet.readInt();
        String extendedType = packet.readString();

        if (
                !extendedType.equals("check-file-handle") && !extendedType.equals("check-file-name") && !extendedType.equals("md5-hash-handle") && !extendedType.equals("md5-hash")) {
            sendStatus(requestId, SftpCodes.SSH_FX_OP_UNSUPPORTED);
            return;
        }

        String hashAlgorithm = "";
        String targetId = packet.readString();
        String localPath;
        long fileSize;
        boolean useMd5 = (extendedType.equals("md5-hash-handle") || extendedType.equals("md5-hash"));
        boolean isHandleBased = (extendedType.equals("check-file-handle") || extendedType.equals("md5-hash-handle"));

        if (isHandleBased) {
            DbFile handle = findHandle(targetId);
            if (handle == null) {
                sendStatus(requestId, SftpCodes.SSH_FX_INVALID_HANDLE);
                return;
            }

            // Directory handles are refused; a handle without a local file path cannot be hashed.
            if (handle.isRecursive()) {
                // file is a directory
                sendStatus(requestId, 24);
                return;
            }

            localPath = handle.getFilePath();
            if (StringUtil.isEmpty(localPath)) {
                sendStatus(requestId, SftpCodes.SSH_FX_OP_UNSUPPORTED);
                return;
            }

            fileSize = new File(localPath).length();
        } else {
            // The path is mapped with resolveLocalPath, which clamps paths outside home to
            // basePath instead of rejecting them.
            localPath = resolveLocalPath(targetId);
            File file = new File(localPath);
            if (file.isDirectory()) {
                // file is a directory
                sendStatus(requestId, 24);
                return;
            }
            if (!file.exists()) {
                // no such path
                sendStatus(requestId, 10);
                return;
            }

            fileSize = file.length();
        }

        // Takes the first proposed name that occurs within the supported list: "sha512,sha1" picks
        // "sha512".
        if (!useMd5) {
            String hashCheck = packet.readString();
            String[] algorithms = StringUtil.split(hashCheck, ",");

            for (int i = 0; i < algorithms.length; ++i) {
                if ("sha256,sha224,sha384,sha512,sha1,md5".indexOf(algorithms[i]) >= 0) {
                    hashAlgorithm = algorithms[i];
                    break;
                }
            }
        } else {
            hashAlgorithm = "md5";
        }

        if (hashAlgorithm.length() == 0) {
            lastStatus = "Unsupported hash algorithms proposed. Supported hash algorithms: sha256,sha224,sha384,sha512,sha1,md5";
            sendStatus(requestId, SftpCodes.SSH_FX_FAILURE);
            return;
        }

        // A length of 0 means up to the end of the file: size 5000 at offset 1000 gives 4000.
        long offset = packet.readLong();
        long length = packet.readLong();
        if (length == 0) {
            length = fileSize - offset;
        }

        // A range that would run past the end of the file is refused with a custom message.
        if ((offset + length) > fileSize) {
            lastStatus = "Hash data more than file size.";
            sendStatus(requestId, SftpCodes.SSH_FX_FAILURE);
            return;
        }

        ByteBuilder hashBuilder = new ByteBuilder();
        BinaryPacketBuffer responsePacket;

        if (useMd5) {
            // The quick-check hash is taken over the first min(fileSize, 2048) bytes, so a
            // 1500-byte file probes all 1500. On a match the builder is replaced by the hash of
            // the requested range; otherwise the reply carries an empty hash. An exception while
            // hashing leaves the builder as it was.
            String expectedHash = packet.readString();

            // Empty files are not hashed in this mode.
            if (fileSize == 0) {
                sendStatus(requestId, SftpCodes.SSH_FX_OP_UNSUPPORTED);
                return;
            }

            int probeLength;
            if (fileSize < 2048) {
                probeLength = (int) fileSize;
            } else {
                probeLength = 2048;
            }

            try {
                byte[] probeBytes = FileUtils.computeHash(localPath, 0, probeLength, hashAlgorithm);
                hashBuilder.append(probeBytes);
            } catch (Exception e) {
            }

            if (expectedHash.equals(hashBuilder.toText())) {
                try {
                    byte[] hashBytes = FileUtils.computeHash(localPath, offset, length, hashAlgorithm);
                    hashBuilder.assign(hashBytes);
                } catch (Exception e) {
                }
            } else {
                hashBuilder.reset();
            }

            responsePacket = newSftpPacket(SftpCodes.SSH_FXP_EXTENDED_REPLY);
            responsePacket.writeInt(requestId);
            responsePacket.writeString("md5-hash");
            responsePacket.writeString(hashBuilder.toText());
        } else {
            int blockSize = packet.readInt();

            try {
                // Splits the range into ceil(length / blockSize) hashes, one block when blockSize
                // is 0. length 10000 with blockSize 4096 gives (10000 + 4095) / 4096 = 3 blocks;
                // the last hashes 10000 - 8192 = 1808 bytes. The hashes are concatenated, and an
                // exception keeps only the blocks hashed so far.
                int blockCount = (blockSize == 0) ? 1 : (int) (((length + blockSize) - 1) / blockSize);
                for (int i = 0; i < blockCount; ++i) {
                    byte[] blockBytes = (i == (blockCount - 1)) ? FileUtils.computeHash(localPath, offset + ((long) i * blockSize), length - ((long) i * blockSize), hashAlgorithm) : FileUtils.computeHash(localPath, offset + ((long) i * blockSize), blockSize, hashAlgorithm);
                    hashBuilder.append(blockBytes);
                }
            } catch (Exception e) {
            }

            responsePacket = newSftpPacket(SftpCodes.SSH_FXP_EXTENDED_REPLY);
            responsePacket.writeInt(requestId);
            responsePacket.writeString(hashAlgorithm);
            responsePacket.writeBytes(hashBuilder.toBytes());
        }

        sendSftpPacket(responsePacket);
    }

    /**
     * Builds an SftpChannel only after currentFile has been set, sized at 4096 and given
     * maxVersion and the normalized server line ending.
     */
    @Override
    protected SshChannel newChannel(SshTransport transport, String requestId, String channelType) {
        if (StringUtil.isEmpty(currentFile)) {
            return super.newChannel(transport, requestId, channelType);
        }

        SftpChannel channel = new SftpChannel(transport, requestId, channelType);
        channel.setBufferSize(4096);
        channel.setMaxVersion(maxVersion);
        channel.setRemoteName(StringUtil.normalizeLineEnding(serverContext.getServerEol()));

        return channel;
    }

    @Override
    protected void onChannelClose(SshChannel channel) {
        // Matches without regard to case; after a match getCurrentEntry returns null and
        // onChannelMessage hands further data to the superclass.
        if (currentFile.equalsIgnoreCase(channel.getCommand())) {
            currentFile = "";
        }

        super.onChannelClose(channel);
    }

    @Override
    protected void onChannelMessage(SshChannel channel, BinaryPacketBuffer packet) {
        // Only data on the channel whose command equals currentFile exactly goes to the SFTP
        // parser.
        if (!currentFile.equals(channel.getCommand())) {
            super.onChannelMessage(channel, packet);
            return;
        }

        processData(packet.readBytes());
    }

    /**
     * Copies no more than the source still holds and returns the count, which the caller adds to
     * its offset.
     */
    private int copyBytes(byte[] source, int sourceOffset, byte[] target, int targetOffset, int length) {
        int remaining = source.length - sourceOffset;
        int copyLength = Math.min(remaining, length);
        System.arraycopy(source, sourceOffset, target, targetOffset, copyLength);
        return copyLength;
    }

    protected void processData(byte[] data) {
        feedBytes(data);
    }

    // Processes a partially received write packet still held in the buffer.
    protected void processBuffered() {
        // Needs more than 21 body bytes before trying to salvage a partial packet.
        if (packetBytesRead > 21) {
            BinaryPacketBuffer packet = new BinaryPacketBuffer(packetBuffer, 0, packetBytesRead);
            if (packet.readByte() == 6) {
                // Skips the request id, handle and offset to reach the data length field of the
                // partial write.
                packet.readInt();
                packet.readString();
                packet.readLong();
                // The data length becomes what has arrived so far; the handler reads from just
                // after the type byte, as for a whole packet.
                packet.writeIntAt(packet.getPosition(), (packetBytesRead - packet.getPosition()) - 4);
                packet.setPosition(1);
                // With 100 bytes buffered and the position at 30 after the offset, the length
                // becomes 100 - 30 - 4 = 66, and dispatch then writes those 66 bytes.
                handleKexPacket(packet);
            }
        }
    }

    // Reassembles length-prefixed SFTP packets from the incoming channel data.
    protected void feedBytes(byte[] data) {
        int length = data.length;
        int offset = 0;
        while (length > 0) {
            switch (readState2) {
                case 0:
                    int lenRead = Math.min(length, 4 - lengthBytesRead);

                    offset += copyBytes(data, offset, lengthBytes, lengthBytesRead, lenRead);
                    lengthBytesRead += lenRead;
                    length -= lenRead;
                    if (lengthBytesRead < 4) {
                        break;
                    }

                    // The prefix is read as a signed int, so values with the top bit set are
                    // rejected as negative.
                    packetLength2 = StringUtil.readInt(lengthBytes, 0);
                    if (packetLength2 < 0) {
                        throw new ProviderException(new IOException("Invalid SFTP packet length: " + packetLength2));
                    }

                    packetBytesRead = 0;
                    readState2 = 1;
                    break;
                default:
                    int remaining = Math.min(length, packetLength2 - packetBytesRead);

                    ensurePacketCapacity(packetBytesRead + remaining);
                    offset += copyBytes(data, offset, packetBuffer, packetBytesRead, remaining);
                    packetBytesRead += remaining;
                    length -= remaining;
                    if (packetBytesRead != packetLength2) {
                        break;
                    }

                    BinaryPacketBuffer localPacket = new BinaryPacketBuffer(packetBuffer, 0, packetLength2);
                    // Consumes the type byte so handlers start at the request id; the state is
                    // reset before dispatch so the next bytes are read as a new length.
                    localPacket.readByte();
                    lengthBytesRead = 0;
                    readState2 = 0;

                    handleKexPacket(localPacket);
            }
        }
    }

    // Grows the packet buffer as data arrives instead of trusting the announced length up front.
    private void ensurePacketCapacity(int required) {
        if (required > packetBuffer.length) {
            // Doubles the buffer, capped at the announced length but never below what is needed.
            // Buffer 4096, announced 10000, need 5000: max(5000, min(8192, 10000)) = 8192. A later
            // need of 9000 gives max(9000, min(16384, 10000)) = 10000.
            int newLength = Math.max(required, Math.min(packetBuffer.length * 2, packetLength2));
            byte[] grown = new byte[newLength];
            System.arraycopy(packetBuffer, 0, grown, 0, packetBytesRead);
            packetBuffer = grown;
        }
    }

    /**
     * Numbers the handle with the next alias and stores it under that alias in one synchronized
     * step.
     */
    private void registerHandle(DbFile handle) {
        synchronized (syncObject) {
            handle.setAlias(nextHandleId());
            HashtableUtil.put(openHandles, handle.getAlias(), handle);
        }
    }

    /**
     * Stores the handle under an alias chosen elsewhere, such as one the open listener supplied.
     */
    private void registerHandleAs(DbFile handle, String controlId) {
        synchronized (syncObject) {
            handle.setAlias(controlId);
            HashtableUtil.put(openHandles, handle.getAlias(), handle);
        }
    }

    protected DbFile findHandle(String alias) {
        return (DbFile) HashtableUtil.get(openHandles, alias);
    }

    /**
     * Compares local file paths exactly and closes the first match, which stays in openHandles.
     * Returns false when nothing matches or close throws.
     */
    public boolean closeOpenFileNamed(String localFileName) {
        Enumerator keys = HashtableUtil.keys(openHandles);

        DbFile handle;
        Object key;
        while (keys.fetchNextItem()) {
            key = keys.getValue();

            handle = (DbFile) HashtableUtil.get(openHandles, key);
            if (handle.getFilePath().equals(localFileName)) {
                try {
                    handle.close();
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Holds no lock of its own; its caller closeHandle holds syncObject.
     */
    private void removeHandle(DbFile handle) {
        openHandles.remove(handle.getAlias());
    }

    /**
     * Closes handles in table order; an exception stops the closing, yet the table is cleared
     * either way.
     */
    private void closeAllHandles() {
        synchronized (syncObject) {
            Enumerator keys = HashtableUtil.keys(openHandles);

            try {
                while (keys.fetchNextItem()) {
                    String key = (String) keys.getValue();

                    DbFile handle = (DbFile) HashtableUtil.get(openHandles, key);
                    handle.close();
                }
            } catch (Exception e) {
            }

            openHandles.clear();
        }
    }

    /**
     * Joins relative paths onto basePath, returns null for a path outside basePath when
     * restrictToHome is on, and otherwise returns the normalized virtual path.
     */
    protected String resolveRemotePath(String path) {
        if (!FileUtils.isAbsolutePath(path)) {
            path = FileUtils.joinPath(getBasePath(), path, true);
        }

        if (restrictToHome && FileUtils.isPathOutside(path, getBasePath())) {
            return null;
        }

        return FileUtils.normalizePath(path);
    }

    /**
     * Unlike resolveRemotePath, it replaces an out-of-home path with basePath instead of failing,
     * then maps the result under rootDir.
     */
    protected String resolveLocalPath(String path) {
        if (!FileUtils.isAbsolutePath(path)) {
            path = FileUtils.joinPath(getBasePath(), path, true);
        }

        if (restrictToHome && FileUtils.isPathOutside(path, getBasePath())) {
            path = getBasePath();
        }

        return FileUtils.resolvePath(getRootDir(), path);
    }

    @Override
    public void reportError(ProviderException e) {
        if (serverContext != null) {
            serverContext.fireError(this.getConnectionId(), e.getErrorCode(), e.getMessage());
        }
    }


    @Override
    protected void onChannelEof(SshChannel entry) {
        // Applies any partially received write before the end-of-file is passed on.
        processBuffered();
        super.onChannelEof(entry);
    }

    @Override
    public void fireProtocolEvent(int eventCode, String action) {
        // Closes every open handle before the event reaches the superclass.
        closeAllHandles();
        super.fireProtocolEvent(eventCode, action);
    }

    /**
     * The authorize listener may fill basePath; on acceptance it becomes the virtual home, and the
     * user name becomes workingDir, which every later listener call receives.
     */
    @Override
    protected void checkAuthentication(String username, String password, String sessionTypeString, String remoteAddress, boolean[] accepted, boolean[] shell, String[] subsystemName, String keyOrCert) {
        String[] basePath = new String[1];
        basePath[0] = "";

        if (serverContext != null) {
            serverContext.forwardAuthorize(getConnectionId(), username, password, sessionTypeString, remoteAddress, accepted, shell, subsystemName, basePath, keyOrCert);
        }

        if (accepted[0]) {
            setBasePath(basePath[0]);
            setWorkingDir(username);
        }
    }

    /**
     * Joins the compose paths onto the path before resolving; notifyDirOpen may rewrite
     * destination[0] and the status.
     */
    public void resolveJoinedPath(String path, int mode, String[] composePath, String[] destination, int[] statusCode) {
        String joined = FileUtils.joinPaths(path, composePath);
        String local = resolveRemotePath(joined);

        if (local == null) {
            reportOutsideHome(joined, statusCode);

            return;
        }

        destination[0] = local;
        notifyDirOpen(getConnectionId(), getWorkingDir(), local, mode, destination, statusCode);
    }

    @Override
    public void fetchAttributes(String path, boolean isHandle, int flags, FileEntry attributes, int[] statusCode) {
        DbFile file = null;
        String localPath;
        if (isHandle) {
            file = findHandle(path);
            if (file == null) {
                statusCode[0] = SftpCodes.SSH_FX_INVALID_HANDLE;

                return;
            }

            localPath = file.getFileName();
        } else {
            localPath = resolveRemotePath(path);
            if (localPath == null) {
                reportOutsideHome(path, statusCode);

                return;
            }
        }

        if (hasRootDir()) {
            try {
                if (!FileUtils.fillAttributesByPath(resolveLocalPath(localPath), attributes, negotiatedVersion, preserveTimes)) {
                    statusCode[0] = SftpCodes.SSH_FX_NO_SUCH_FILE;
                }
            } catch (ProviderException e) {
                statusCode[0] = SftpCodes.SSH_FX_NO_SUCH_FILE;
                reportError(e);
            }
        }

        lastPath = "";

        notifyStat(getConnectionId(), getWorkingDir(), localPath, flags, attributes, statusCode);
        fixFileType(attributes);
    }

    @Override
    public void applyAttributes(String filePathOrHandle, boolean useHandle, FileEntry attribute, int[] status) {
        DbFile file = null;
        String filePath;
        if (useHandle) {
            file = findHandle(filePathOrHandle);
            if (file == null) {
                status[0] = SftpCodes.SSH_FX_INVALID_HANDLE;

                return;
            }

            if (!file.isClosed()) {
                file.setFilter(attribute);
                return;
            }

            filePath = file.getFileName();
        } else {
            filePath = resolveRemotePath(filePathOrHandle);
            if (filePath == null) {
                reportOutsideHome(filePathOrHandle, status);

                return;
            }
        }

        notifyAttrs(getConnectionId(), getWorkingDir(), filePath, attribute, true, status);
        if (status[0] != SftpCodes.SSH_FX_OK) {
            return;
        }

        applyAttributesLocal(attribute, status, filePath);
        notifyAttrs(getConnectionId(), getWorkingDir(), filePath, attribute, false, status);
    }

    /**
     * Applies only the modification time from the attributes. A ProviderException maps to
     * NO_SUCH_FILE; any other exception maps to FAILURE, reported under code 2003.
     */
    private void applyAttributesLocal(FileEntry attribute, int[] status, String localPath) {
        if (hasRootDir()) {
            try {
                FileUtils.setModificationTime(resolveLocalPath(localPath), attribute);
            } catch (ProviderException e) {
                status[0] = SftpCodes.SSH_FX_NO_SUCH_FILE;
                reportError(e);
            } catch (Exception e) {
                String message = e.getMessage();
                status[0] = SftpCodes.SSH_FX_FAILURE;
                reportError(new ProviderException(2003, message));
            }
        }
    }

    @Override
    public void makeDirectory(String folderPath, FileEntry attribute, int[] status) {
        String localPath = resolveRemotePath(folderPath);
        if (localPath == null) {
            reportOutsideHome(folderPath, status);

            return;
        }

        notifyAttrsChange(getConnectionId(), getWorkingDir(), localPath, attribute, true, status);
        if (status[0] != SftpCodes.SSH_FX_OK) {
            return;
        }

        if (hasRootDir()) {
            try {
                String actualPath = resolveLocalPath(localPath);
                File dir = new File(actualPath);

                if (!dir.mkdirs()) {
                    status[0] = SftpCodes.SSH_FX_FAILURE;
                    setErrorMessage("Cannot create directory \"" + localPath + "\".");
                }

                applyAttributes(localPath, false, attribute, status);
            } catch (Exception e) {
                // Exceptions here are reported as NO_SUCH_FILE and logged under code 2002.
                String message = "Could not create directory \"" + localPath + "\": " + ProviderException.describe(e);
                status[0] = SftpCodes.SSH_FX_NO_SUCH_FILE;
                logMessage(2002, message);
            }
        }

        notifyAttrsChange(getConnectionId(), getWorkingDir(), localPath, attribute, false, status);
    }

    @Override
    public void removeDirectory(String folderPath, int[] status) {
        String localPath = resolveRemotePath(folderPath);
        if (localPath == null) {
            reportOutsideHome(folderPath, status);
            return;
        }

        notifyRemove(getConnectionId(), getWorkingDir(), localPath, true, status);
        if (status[0] != SftpCodes.SSH_FX_OK) {
            return;
        }

        if (hasRootDir()) {
            try {
                String actualPath = resolveLocalPath(localPath);
                File dir = new File(actualPath);

                if (!dir.delete()) {
                    // cannot delete
                    status[0] = 22;
                }
            } catch (ProviderException e) {
                status[0] = SftpCodes.SSH_FX_NO_SUCH_FILE;
                reportError(e);
            }
        }

        notifyRemove(getConnectionId(), getWorkingDir(), localPath, false, status);
    }

    @Override
    public void listDirectory(String directoryPath, String[] handleId, int[] statusCode) {
        try {
            String localPath = resolveRemotePath(directoryPath);
            if (localPath == null) {
                reportOutsideHome(directoryPath, statusCode);

                return;
            }

            setRequestedNames(EMPTY_ARRAY);

            notifyRemoveDone(getConnectionId(), getWorkingDir(), localPath, true, statusCode);
            if (statusCode[0] != SftpCodes.SSH_FX_OK) {
                return;
            }

            DbFile file = new DbFile(localPath, true);
            if (hasRootDir()) {
                file.setFilePath(resolveLocalPath(localPath));
                statusCode[0] = file.open(0, openWithDefaults ? 0 : 1, null, negotiatedVersion);
            } else {
                file.markExhausted();
            }

            hasNameFilter = false;
            notifyRemoveDone(getConnectionId(), getWorkingDir(), localPath, false, statusCode);
            if (statusCode[0] != SftpCodes.SSH_FX_OK) {
                return;
            }

            if (hasNameFilter) {
                file.setEntries(getRequestedNames());
                file.markExhausted();
            }

            registerHandle(file);
            setRequestedNames(EMPTY_ARRAY);
            handleId[0] = file.getAlias();
        } catch (ProviderException e) {
            statusCode[0] = SftpCodes.SSH_FX_FAILURE;
            setErrorMessage(e.getMessage());
            logMessage(e.getErrorCode(), e.getMessage());
        } catch (Exception e) {
            String message = "Could not get directory listing: " + ProviderException.describe(e);
            statusCode[0] = SftpCodes.SSH_FX_FAILURE;
            setErrorMessage(message);
            logMessage(-1, message);
        }
    }


    /**
     * Accepts directory handles only. Each entry's name comes from nextEntry, and its attributes
     * go through fetchAttributes on the joined virtual path so the rootDir lookup and the stat
     * listener apply; running out of entries gives EOF.
     */
    public void updateFileAttributes(String handleId, String[] entryName, FileEntry attributes, int[] statusCode) {
        synchronized (syncObject) {
            DbFile handle = findHandle(handleId);

            if ((handle == null) || !handle.isRecursive()) {
                statusCode[0] = SftpCodes.SSH_FX_INVALID_HANDLE;
                return;
            }

            if (handle.nextEntry(entryName, attributes, preserveTimes)) {
                fetchAttributes(FileUtils.joinPath(handle.getFileName(), entryName[0], true), false, 0, attributes, statusCode);
                fixFileType(attributes);
            } else {
                statusCode[0] = SftpCodes.SSH_FX_EOF;
            }
        }
    }

    @Override
    public void openFile(String filePath, int desiredAccess, int openFlags, FileEntry attributes, String[] handleId, int[] statusCode) {
        DbFile file = null;
        boolean[] existsBefore = new boolean[1];
        existsBefore[0] = true;

        try {
            String localPath = resolveRemotePath(filePath);
            if (localPath == null) {
                reportOutsideHome(filePath, statusCode);
                return;
            }

            notifyOpen(getConnectionId(), getWorkingDir(), localPath, desiredAccess, openFlags, attributes, handleId, true, statusCode);
            if (statusCode[0] != SftpCodes.SSH_FX_OK) {
                return;
            }

            file = new DbFile(localPath, false);

            if (hasRootDir()) {
                String actualPath = resolveLocalPath(localPath);
                file.setFilePath(actualPath);
                // Recorded before opening so the cleanup in finally deletes only a file this call
                // created.
                existsBefore[0] = new java.io.File(actualPath).exists();
                statusCode[0] = file.open(desiredAccess, openFlags, attributes, negotiatedVersion);

                if (statusCode[0] == SftpCodes.SSH_FX_OK) {
                    if (StringUtil.isEmpty(handleId[0])) {
                        handleId[0] = nextHandleId();
                    }

                    file.setAlias(handleId[0]);
                }
            } else {
                file.markExhausted();
            }

            notifyOpen(getConnectionId(), getWorkingDir(), localPath, desiredAccess, openFlags, attributes, handleId, false, statusCode);
            if (statusCode[0] != SftpCodes.SSH_FX_OK) {
                return;
            }

            // A listener-supplied alias is kept as is; otherwise the handle is numbered at
            // registration.
            if (!StringUtil.isEmpty(handleId[0])) {
                registerHandleAs(file, handleId[0]);
            } else {
                registerHandle(file);
                handleId[0] = file.getAlias();
            }
        } catch (ProviderException e) {
            statusCode[0] = SftpCodes.SSH_FX_FAILURE;
            setErrorMessage(e.getMessage());
            logMessage(e.getErrorCode(), e.getMessage());
        } catch (Exception e) {
            String message = "Could not open file: " + ProviderException.describe(e);
            setErrorMessage(message);
            statusCode[0] = SftpCodes.SSH_FX_FAILURE;
            logMessage(-1, message);
        } finally {
            // On any failure the file is closed, and a file that did not exist before this call is
            // deleted; errors during cleanup are ignored.
            if ((statusCode[0] != SftpCodes.SSH_FX_OK) && (file != null)) {
                try {
                    file.close();

                    File ff = new File(file.getFilePath());
                    if (!existsBefore[0] && ff.exists()) {
                        ff.delete();
                    }
                } catch (Exception ignore) {
                }
            }
        }
    }

    @Override
    public void closeHandle(String handleId, int[] statusCode) {
        synchronized (syncObject) {
            DbFile handle = findHandle(handleId);
            if (handle == null) {
                statusCode[0] = SftpCodes.SSH_FX_INVALID_HANDLE;
                return;
            }

            handle.close();
            FileEntry filter = handle.getFilter();
            if (filter != null) {
                applyAttributesLocal(filter, statusCode, handle.getFileName());
            }

            removeHandle(handle);
            notifyRename(getConnectionId(), getWorkingDir(), handle.getFileName(), handle.getAlias(), statusCode);
        }
    }

    @Override
    public int readFileData(String handleId, long offset, int length, byte[] buffer, int[] statusCode) {
        synchronized (syncObject) {
            responseData = EMPTY_BYTES;

            DbFile handle = findHandle(handleId);
            if ((handle == null) || handle.isRecursive()) {
                statusCode[0] = SftpCodes.SSH_FX_INVALID_HANDLE;

                return 0;
            }

            int resultLength = 0;
            if (!handle.isExhausted()) {
                if (!handle.isReadable()) {
                    statusCode[0] = SftpCodes.SSH_FX_INVALID_HANDLE;

                    return 0;
                }

                try {
                    resultLength = handle.read(buffer, offset);
                    if (resultLength != 0) {
                        responseData = resultLength == buffer.length ? buffer : StringUtil.copyRange(buffer, 0, resultLength);
                    } else {
                        statusCode[0] = SftpCodes.SSH_FX_EOF;
                    }
                } catch (IOException e) {
                    logMessage(305, "Can't read from file \"" + handle.getFileName() + "\": " + ProviderException.describe(e));
                    statusCode[0] = SftpCodes.SSH_FX_FAILURE;
                }
            }

            // the listener may replace the data that is sent back
            byte[] transferBuffer = responseData;
            notifyRead(getConnectionId(), getWorkingDir(), handleId, offset, length, statusCode);
            // Replacement data is copied into the caller's buffer, so it must not be longer than
            // that buffer or arraycopy throws.
            if (transferBuffer != responseData) {
                resultLength = responseData.length;
                System.arraycopy(responseData, 0, buffer, 0, resultLength);
            }

            return resultLength;
        }
    }

    @Override
    public void writeFileData(String handleId, byte[] data, long offset, int[] statusCode) {
        synchronized (syncObject) {
            responseData = data;

            DbFile handle = findHandle(handleId);
            if ((handle == null) || handle.isRecursive()) {
                statusCode[0] = SftpCodes.SSH_FX_INVALID_HANDLE;

                return;
            }

            if (!handle.isExhausted()) {
                if (!handle.isWritable()) {
                    statusCode[0] = SftpCodes.SSH_FX_INVALID_HANDLE;

                    return;
                }

                notifyWrite(getConnectionId(), getWorkingDir(), handleId, offset, true, statusCode);
                if (statusCode[0] != SftpCodes.SSH_FX_OK) {
                    return;
                }

                try {
                    handle.write(data, offset);
                } catch (IOException e) {
                    String message = "Can't write to file \"" + handle.getFileName() + "\": " + ProviderException.describe(e);
                    logMessage(304, message);
                    statusCode[0] = SftpCodes.SSH_FX_FAILURE;
                    setErrorMessage(message);
                }
            }

            notifyWrite(getConnectionId(), getWorkingDir(), handleId, offset, false, statusCode);
        }
    }

    @Override
    public void renameFile(String oldPath, String newPath, int flags, int[] statusCode) {
        String newName;
        String oldName = resolveRemotePath(oldPath);
        newName = resolveRemotePath(newPath);
        if (oldName == null) {
            reportOutsideHome(oldPath, statusCode);

            return;
        }

        if (newName == null) {
            reportOutsideHome(newPath, statusCode);

            return;
        }

        notifyRenameFull(getConnectionId(), getWorkingDir(), oldName, newName, flags, true, statusCode);
        if (statusCode[0] != SftpCodes.SSH_FX_OK) {
            return;
        }

        if (hasRootDir()) {
            try {
                String oldLocalPath = resolveLocalPath(oldName);
                String newLocalPath = resolveLocalPath(newName);

                java.io.File ffnFrom = new java.io.File(oldLocalPath);
                java.io.File ffnTo = new java.io.File(newLocalPath);
                if (!ffnFrom.renameTo(ffnTo)) {
                    statusCode[0] = SftpCodes.SSH_FX_FAILURE;
                    setErrorMessage("Cannot rename file \"" + oldName + "\" to \"" + newName + "\".");
                }
            } catch (ProviderException e) {
                statusCode[0] = SftpCodes.SSH_FX_NO_SUCH_FILE;
                reportError(e);
            }
        }

        notifyRenameFull(getConnectionId(), getWorkingDir(), oldName, newName, flags, false, statusCode);
    }

    @Override
    public void removeFile(String path, int[] statusCode) {
        String localPath = resolveRemotePath(path);
        if (localPath == null) {
            reportOutsideHome(path, statusCode);
            return;
        }

        notifyDelete(getConnectionId(), getWorkingDir(), localPath, true, statusCode);
        if (statusCode[0] != SftpCodes.SSH_FX_OK) {
            return;
        }

        if (hasRootDir()) {
            try {
                String actualPath = resolveLocalPath(localPath);
                java.io.File ffn = new java.io.File(actualPath);

                if (!ffn.delete()) {
                    if (closeHandlesOnDelete && closeOpenFileNamed(actualPath) && ffn.delete()) {
                        statusCode[0] = SftpCodes.SSH_FX_OK;
                    } else {
                        statusCode[0] = SftpCodes.SSH_FX_FAILURE;
                    }
                }
            } catch (ProviderException e) {
                statusCode[0] = SftpCodes.SSH_FX_FAILURE;
                setErrorMessage(e.getMessage());

                reportError(e);
            }
        }

        notifyDelete(getConnectionId(), getWorkingDir(), localPath, false, statusCode);
    }

    /**
     * Every path that escapes home while restrictToHome is on ends here with PERMISSION_DENIED and
     * a log entry.
     */
    private void reportOutsideHome(String path, int[] statusCode) {
        String message = "Could not execute the requested operation: RestrictUserToHomeDir is set to True and \"" + path + "\" is not in the home directory.";
        statusCode[0] = SftpCodes.SSH_FX_PERMISSION_DENIED;
        logMessage(-1, message);
    }

    /**
     * Like every notify method below, it forwards to serverContext only when one is present;
     * otherwise the status stays as the caller set it and the operation goes on.
     */
    protected void notifyDirOpen(String connectionId, String workingDir, String path, int flags, String[] result, int[] statusCode) {
        if (serverContext != null) {
            serverContext.forwardDirEntry(connectionId, workingDir, path, flags, result, statusCode);
        }
    }

    protected void notifyStat(String connectionId, String workingDir, String path, int flags, FileEntry attrs, int[] statusCode) {
        if (serverContext != null) {
            serverContext.transferAttributes(connectionId, workingDir, path, flags, attrs, statusCode);
        }
    }

    /**
     * Called with f true before the change, where a non-OK status stops the work, and with f false
     * afterwards.
     */
    protected void notifyAttrs(String connectionId, String workingDir, String path, FileEntry attrs, boolean f, int[] statusCode) {
        if (serverContext != null) {
            serverContext.forwardAttributeRequest(connectionId, workingDir, path, attrs, f, statusCode);
        }
    }

    protected void notifyAttrsChange(String connectionId, String folderPath, String filePath, FileEntry attrs, boolean f, int[] statusCode) {
        if (serverContext != null) {
            serverContext.forwardAttributes(connectionId, folderPath, filePath, attrs, f, statusCode);
        }
    }

    protected void notifyRemove(String connectionId, String path, String fileName, boolean f, int[] statusCode) {
        if (serverContext != null) {
            serverContext.forwardRequestFlag(connectionId, path, fileName, f, statusCode);
        }
    }

    protected void notifyRemoveDone(String connectionId, String path, String fileName, boolean f, int[] statusCode) {
        if (serverContext != null) {
            serverContext.forwardFlagRequest(connectionId, path, fileName, f, statusCode);
        }
    }

    /**
     * The listener may set handleId[0] to choose the alias under which openFile registers the
     * handle.
     */
    protected void notifyOpen(String connectionId, String workingDir, String path, int access, int openFlags, FileEntry attrs, String[] handleId, boolean f, int[] statusCode) {
        if (serverContext != null) {
            serverContext.forwardAttributeUpdate(connectionId, workingDir, path, access, openFlags, attrs, handleId, f, statusCode);
        }
    }

    protected void notifyRename(String connectionId, String workingDir, String oldPath, String newPath, int[] statusCode) {
        if (serverContext != null) {
            serverContext.forwardStringRequest(connectionId, workingDir, oldPath, newPath, statusCode);
        }
    }

    protected void notifyRead(String connectionId, String workingDir, String handleId, long offset, int length, int[] statusCode) {
        if (serverContext != null) {
            serverContext.forwardOffsetRequest(connectionId, workingDir, handleId, offset, length, statusCode);
        }
    }

    protected void notifyWrite(String connectionId, String workingDir, String handleId, long offset, boolean f, int[] statusCode) {
        if (serverContext != null) {
            serverContext.forwardOffsetFlagRequest(connectionId, workingDir, handleId, offset, f, statusCode);
        }
    }

    protected void notifyRenameFull(String connectionId, String workingDir, String oldPath, String newPath, int flags, boolean f, int[] statusCode) {
        if (serverContext != null) {
            serverContext.forwardNamedRequest(connectionId, workingDir, oldPath, newPath, flags, f, statusCode);
        }
    }

    protected void notifyDelete(String connectionId, String workingDir, String path, boolean f, int[] statusCode) {
        if (serverContext != null) {
            serverContext.forwardCloseRequest(connectionId, workingDir, path, f, statusCode);
        }
    }
}
