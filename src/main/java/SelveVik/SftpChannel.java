/*
 * Runs the SFTP protocol over one SSH channel in one of two roles. As a client it queues file
 * operations as ConnectionState requests and moves each through numbered steps. When built on an
 * SftpFileSystem it acts as a server and answers incoming requests through that object's
 * callbacks. onEvent turns raw channel bytes into whole packets in pendingPackets. On the client
 * side, processResponses matches each reply to a pending request by id and then calls
 * dispatchRequests, which runs one step of every request according to its subtype. On the server
 * side, dispatchPackets answers each packet at once. Both queues are shared under lock, which
 * attach takes from the session.
 */
package SelveVik;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

public class SftpChannel extends SessionItem {

    /**
     * True in the client role. In that role sendPacket gives each outgoing packet a fresh request
     * id and logs through the session, and onEvent leaves finished packets queued for
     * processResponses. False when the transport is an SftpFileSystem: onEvent then answers each
     * packet at once through dispatchPackets, and sendPacket keeps the id the handler already
     * wrote at offset 5.
     */
    private boolean directMode = true;
    private boolean overwrite = false;
    private boolean utf8Paths = false;
    /**
     * Client-side version set by negotiateSubsystem: the server's answer capped at maxVersion. The
     * request builders test it for fields that depend on the version, such as the flags word added
     * to stat requests from version 4 on.
     */
    private int version = 0;
    /**
     * Offered in the INIT packet and used as the cap for both version (client role) and
     * negotiatedVersion (server role). processMakeDirectory also reads it to decide whether MKDIR
     * attributes carry a type byte.
     */
    private int maxVersion = 3;
    /**
     * Copied into each request as request.count and passed to the open-packet builders. In
     * downloads, the value 1 together with FileUtils.isBytesNotContained makes received data go
     * through FileUtils.writeReplaced instead of a plain write.
     */
    private int openFlags = 0;
    /**
     * Bytes per READ or WRITE chunk, kept within 4096..131072 by setBufferSize. The transport
     * constructor leaves it at 0 until setBufferSize or reset runs.
     */
    private int bufferSize = 0;
    /**
     * Travels with contentEncoding into every request, as sendBuffer and receiveBuffer, and into
     * the data-rewriting helpers that downloads and uploads use.
     */
    private byte[] pathEncoding = AbstractStore.LINE_SEPARATOR_BYTES;
    /**
     * Replaced in negotiateSubsystem by the data of a "newline" extension when a server at version
     * 4 or above reports one. handleVersion sends it back as that extension in the server role.
     */
    private byte[] contentEncoding = AbstractStore.CRLF_BYTES;
    /**
     * True while one thread is inside processResponses. A second caller waits up to 20 ms on lock
     * and returns instead of handling replies at the same time.
     */
    private boolean processing = false;
    /**
     * Last id handed out by sendPacket. It is pre-incremented, so the first id is 1 and 0 stays
     * free for packets sent without an id.
     */
    private int requestCounter = 0;
    /**
     * Pending client requests. addRequest inserts at index 0, so the oldest request sits at the
     * end; dispatchRequests walks from the end so older requests advance first.
     */
    private Vector pendingRequests = new Vector<>();
    /**
     * Whole packets waiting to be handled, oldest first. onEvent fills it; processResponses,
     * dispatchPackets or negotiateSubsystem drains it from the head.
     */
    private Vector pendingPackets = new Vector<>();
    /**
     * Monitor shared with the session, used to guard both queues and as the wait/notify object.
     * After the reqID-only constructor it is null until attach supplies the session's syncObject.
     */
    private Object lock = null;
    /**
     * Lifetime in milliseconds that cacheBlock and touchBlock grant a cached handle, counted from
     * the moment of the call.
     */
    private int cacheTimeoutMillis = 5000;
    /**
     * Time before which collectExpiredBlocks skips its sweep, unless the cache has grown to 500 or
     * more entries.
     */
    private long nextCacheSweep = 0L;
    /**
     * Open remote handles kept for reuse. The key is the path with the read-mode flag appended as
     * text: "/data/a.bin" with false gives "/data/a.binfalse". Read handles and write handles for
     * the same path therefore stay apart.
     */
    private Hashtable blockCache = new Hashtable<>();
    /**
     * 0 while onEvent is collecting the 4-byte length prefix in headerBuffer; 1 while it is
     * gathering payloadLength bytes into payloadBuffer.
     */
    private int readState = 0;
    private byte[] headerBuffer = null;
    /**
     * Number of length-prefix bytes gathered so far, from 0 to 4. A prefix split across two
     * onEvent calls resumes at this index.
     */
    private int headerFill = 0;
    /**
     * Length announced by the current packet's prefix. It counts the type byte and the body, not
     * the four prefix bytes, matching the value sendPacket writes.
     */
    private int payloadLength = 0;
    private byte[] payloadBuffer = null;
    /**
     * Number of payload bytes of the current packet already copied. onEvent resets it to 0 once a
     * new length is read.
     */
    private int payloadPos = 0;
    /**
     * Set while dispatchPackets drains the queue. A nested call returns at once, and the running
     * loop picks up any packets queued meanwhile.
     */
    private boolean dispatching = false;
    // Set once the server answered SSH_FXP_INIT with its version.
    private boolean ready = false;
    /**
     * Version agreed by handleVersion in the server role. The server-side handlers use it, not
     * version, to decide which optional fields a client request carries.
     */
    private int negotiatedVersion;
    /**
     * Language tag appended to every STATUS reply that sendStatus builds.
     */
    private String language = "";
    /**
     * Server-role callbacks. When null, the handlers still reply, but with status 0 and empty
     * handles, data or attributes.
     */
    private SftpFileSystem serverCallbacks = null;
    /**
     * Receives every completion, progress, error and log event. It is taken from the transport
     * when that is a ResultWriter and replaced by the session in attach.
     */
    private ResultWriter listener = null;
    /**
     * For uploads: an empty read from the local stream is retried while the request's callback
     * reports time left. Progress for such uploads is reported without a percentage.
     */
    private boolean pipelineReads = false;
    private boolean preserveTimestamps = false;
    private boolean useExtendedStat = false;
    private boolean canonicalizePaths = true;
    /**
     * Copied as request.resumeTransfers; directory listings pass it as the third argument of
     * WildcardMatcher.matchesIgnoreCase.
     */
    private boolean resumeTransfers = true;
    /**
     * Copied into each request. processCanonicalize appends it as an extra byte only for the
     * values 2 and 3, so the default 1 sends a plain REALPATH.
     */
    private int linkType = 1;
    /**
     * Copied as request.capacity and handed to CertificateLoader.create when pipelined uploads
     * build their callback.
     */
    private int writeBlockCount = 1;
    /**
     * Largest number of READ or WRITE requests a download or upload keeps outstanding at once;
     * carried in request.bufferSize.
     */
    private int queueLimit = 8;
    /**
     * Resume position copied into each request as request.remaining, and the open offset
     * processSetAttributes uses. processDownload and processUpload reset it to 0 once they start,
     * so only the next transfer uses it.
     */
    private long startOffset = 0L;
    /**
     * Upper bound on the bytes a download stores; 0 means no bound. Reaching it cuts the current
     * chunk short and ends the download.
     */
    private long maxTransferBytes = 0L;
    /**
     * Filled by processStatVfs and set to 0 by a failed query. availableBytes holds the total and
     * freeBytes the free space.
     */
    private long freeBytes = 0L;
    private long availableBytes = 0L;
    // SFTP paths use "/" (draft-ietf-secsh-filexfer); with utf8Paths a lone "\\" is read as it.
    private String pathSeparator = "/";
    /**
     * Base for relative remote paths; configureRequest copies it into each request as
     * request.name.
     */
    private String remoteDirectory = "";
    /**
     * Target of the next single-file operation, copied as request.description. In directory
     * listings that same field serves as the name mask.
     */
    private String remoteName = "";
    private String localName = "";
    /**
     * Copied as request.host. In listings, a non-empty value is the separator used to split the
     * mask into several patterns.
     */
    private String nameFilter = "";
    /**
     * Copied as request.path and passed to FileUtils.formatDate when listing entries are
     * formatted.
     */
    private String filterDelimiter = "";
    /**
     * Command run through "exec" when the "sftp" subsystem request fails. If it is empty, the
     * subsystem failure is rethrown.
     */
    private String fallbackCommand = "";
    /**
     * Returned by statFile without a round trip while set. setRemoteName and clearAttributes drop
     * it.
     */
    private FileAttributes cachedAttributes = null;
    /**
     * Caller-supplied streams that replace opening localName, copied as request.output and
     * request.input. When they are null, transfers open localName themselves.
     */
    private OutputStream localOutput = null;
    private InputStream localInput = null;
    /**
     * Attributes of the listing entry being reported. It is set just before fireDirList and
     * cleared right after, so a listener can read getLastListedEntry only inside that callback.
     */
    private FileAttributes lastListedEntry = null;
    /**
     * Directory handle kept by openDirectory; closeHandle sends it in a CLOSE and then clears it.
     */
    private byte[] bufferedData = null;
    /**
     * Milliseconds from one cache sweep to the earliest time of the next.
     */
    private int cacheSweepInterval = 2000;
    /**
     * Filled only while processWriteBlock delivers a progress event, then reset to 0 and "" in a
     * finally block.
     */
    private long progressBytes = 0L;
    private String progressPath = "";

    /**
     * Client-role channel without a transport. Chunks start at 32768 bytes and relative paths at
     * ".". lock stays null, so attach has to run before anything synchronizes on it.
     */
    SftpChannel(String reqID) {
        super(reqID);
        this.pendingRequests.clear();
        this.pendingPackets.clear();
        this.blockCache.clear();
        enabled = true;
        headerBuffer = new byte[4];
        setBufferSize(32768);
        directMode = true;
        remoteDirectory = ".";
    }

    /**
     * Takes the lock from the transport. The transport's type decides the role and whether it also
     * serves as listener and server callbacks. bufferSize stays 0 and payloadBuffer null here;
     * ensurePayloadCapacity allocates the buffer when the first payload arrives.
     */
    SftpChannel(SshTransport config, String reqID, String linkTarget) {
        super(config, reqID, linkTarget);
        this.pendingRequests.clear();
        this.pendingPackets.clear();
        this.blockCache.clear();
        enabled = true;
        headerBuffer = new byte[4];
        lock = config.syncObject;
        directMode = !(config instanceof SftpFileSystem);
        if(config instanceof ResultWriter) {
            listener = (ResultWriter)config;
        }
        if(config instanceof SftpFileSystem) {
            serverCallbacks = (SftpFileSystem)config;
        }
    }

    /**
     * Like the other setters, this affects only requests created later, because configureRequest
     * copies the fields into each request when it is queued.
     */
    public void setOverwrite(boolean forceOverwrite) {
        overwrite = forceOverwrite;
    }

    public void setUtf8Paths(boolean useUrlEncoding) {
        utf8Paths = useUrlEncoding;
    }

    /**
     * negotiateSubsystem offers this value and caps the server's answer with it. A change after
     * that still affects handleVersion and processMakeDirectory.
     */
    public void setMaxVersion(int newLocale) {
        maxVersion = newLocale;
    }

    public void setOpenFlags(int svLeft) {
        openFlags = svLeft;
    }

    /**
     * Clamps the chunk size and reallocates the receive buffer with 256 bytes of headroom, but
     * never below 32768 bytes. For example, 1000 gives a chunk of 4096 and a buffer of 32768;
     * 200000 gives 131072 and 131328.
     */
    public void setBufferSize(int newIdlePeriodSec) {
        bufferSize = Math.max(4096, Math.min(newIdlePeriodSec, 131072));
        payloadBuffer = new byte[Math.max(bufferSize + 256, 32768)];
    }

    public void setPathEncoding(byte[] newCodePage) {
        pathEncoding = newCodePage;
    }

    /**
     * The text form goes through StringUtil2.encodeString; getPathEncoding turns it back with
     * decodeString.
     */
    public void setPathEncoding(String cs) {
        pathEncoding = StringUtil2.encodeString(cs);
    }

    public void setContentEncoding(byte[] newCodePage) {
        contentEncoding = newCodePage;
    }

    public void setContentEncoding(String cs) {
        contentEncoding = StringUtil2.encodeString(cs);
    }

    public void setRemoteDirectory(String pathToUse) {
        remoteDirectory = pathToUse;
    }

    /**
     * Clearing cachedAttributes makes the next statFile query the server about the new name.
     */
    public void setRemoteName(String newCounterSign) {
        remoteName = newCounterSign;
        cachedAttributes = null;
    }

    public void setFallbackCommand(String cmd) {
        fallbackCommand = cmd;
    }

    public void setPipelineReads(boolean enabled) {
        pipelineReads = enabled;
    }

    public void setPreserveTimestamps(boolean copyTimestamps) {
        preserveTimestamps = copyTimestamps;
    }

    public void setUseExtendedStat(boolean enabled) {
        useExtendedStat = enabled;
    }

    public void setCanonicalizePaths(boolean canonicalize) {
        canonicalizePaths = canonicalize;
    }

    public void setResumeTransfers(boolean resume) {
        resumeTransfers = resume;
    }

    public void setNameFilter(String pattern) {
        nameFilter = pattern;
    }

    public void setFilterDelimiter(String separator) {
        filterDelimiter = separator;
    }

    public void setQueueLimit(int maxTransaction) {
        queueLimit = maxTransaction;
    }

    public void setMaxTransferBytes(long length) {
        maxTransferBytes = length;
    }

    public void setWriteBlockCount(int blocksPerWrite) {
        writeBlockCount = blocksPerWrite;
    }

    public void setCacheSweepInterval(int intervalMs) {
        cacheSweepInterval = intervalMs;
    }

    public boolean isUtf8Paths() {
        return utf8Paths;
    }

    public String getRemoteDirectory() {
        return remoteDirectory;
    }

    public String getRemoteName() {
        return remoteName;
    }

    public boolean isPipelineReads() {
        return pipelineReads;
    }

    public boolean isPreserveTimestamps() {
        return preserveTimestamps;
    }

    public boolean isUseExtendedStat() {
        return useExtendedStat;
    }

    public boolean isCanonicalizePaths() {
        return canonicalizePaths;
    }

    public boolean isResumeTransfers() {
        return resumeTransfers;
    }

    public String getPathEncoding() {
        return StringUtil2.decodeString(pathEncoding);
    }

    public String getContentEncoding() {
        return StringUtil2.decodeString(contentEncoding);
    }

    public String getNameFilter() {
        return nameFilter;
    }

    public String getFilterDelimiter() {
        return filterDelimiter;
    }

    public String getFallbackCommand() {
        return fallbackCommand;
    }

    public int getOpenFlags() {
        return openFlags;
    }

    public int getQueueLimit() {
        return queueLimit;
    }

    public long getMaxTransferBytes() {
        return maxTransferBytes;
    }

    public long getFreeBytes() {
        return freeBytes;
    }

    public long getAvailableBytes() {
        return availableBytes;
    }

    public int getWriteBlockCount() {
        return writeBlockCount;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public int getMaxVersion() {
        return maxVersion;
    }

    public int getVersion() {
        return version;
    }

    public FileAttributes getLastListedEntry() {
        return lastListedEntry;
    }

    /**
     * Discards any partly received packet and returns onEvent to reading a length prefix. The
     * payload buffer is rebuilt for 32768-byte chunks.
     */
    public void reset() {
        readState = 0;
        headerBuffer = new byte[4];
        headerFill = 0;
        payloadLength = 0;
        payloadBuffer = null;
        setBufferSize(32768);
    }

    public void clearAttributes() {
        cachedAttributes = null;
    }

    /**
     * Appends under lock, because onEvent fills the queue while processResponses or
     * negotiateSubsystem may be draining it on another thread.
     */
    public void enqueuePacket(BinaryPacketBuffer packet) {
        synchronized(lock) {
            pendingPackets.addElement(packet);
        }
    }

    /**
     * Closes and forgets the cached read handle, then the cached write handle, for fullPath. Each
     * close is a blocking writeBuffered call. The size check skips both lookups when nothing is
     * cached.
     */
    public void flushCachedPath(String fullPath) {
        if(blockCache.size() == 0) {
            return;
        }

        // Each entry is removed from the cache before its CLOSE is sent, so a sweep running
        // meanwhile cannot queue a second close for it.
        byte[] handle = getCachedBlock(fullPath, true);
        if(handle != null) {
            blockCache.remove(fullPath + true);
            synchronized(lock) {
                writeBuffered(handle);
            }
        }
        handle = getCachedBlock(fullPath, false);
        if(handle != null) {
            blockCache.remove(fullPath + false);
            synchronized(lock) {
                writeBuffered(handle);
            }
        }
    }

    /**
     * A fileName that already starts with the separator is used as given. Otherwise it is joined
     * to path with FileUtils.combinePath. The resulting path's cached handles are then closed; the
     * retry paths of processWriteBlock and processReadBlock call this.
     */
    public void evictPath(String path, String fileName) {
        String fullPath = fileName;
        if(!fullPath.startsWith(FileUtils.toUnixSeparator(utf8Paths, pathSeparator))) {
            fullPath = FileUtils.combinePath(utf8Paths, path, fileName);
        }
        flushCachedPath(fullPath);
    }

    private void removeFirstPacket() {
        synchronized(lock) {
            pendingPackets.removeElementAt(0);
        }
    }

    /**
     * Reads the head without the lock. Callers take a packet with peekPacket and then drop it with
     * removeFirstPacket.
     */
    private BinaryPacketBuffer peekPacket() {
        return (BinaryPacketBuffer)pendingPackets.elementAt(0);
    }

    private int packetCount() {
        return pendingPackets.size();
    }

    /**
     * Stores a handle with an expiry cacheTimeoutMillis from now and raises its reference count.
     * collectExpiredBlocks evicts only entries whose count is 0.
     */
    private void cacheBlock(String path, boolean readMode, byte[] handle) {
        CachedHandle entry = new CachedHandle(handle);
        entry.expiresAt = System.currentTimeMillis() + cacheTimeoutMillis;
        entry.refCount++;
        HashtableUtil.put(blockCache, path + readMode, entry);
    }

    /**
     * Returns null when nothing is cached for that path and mode.
     */
    private byte[] getCachedBlock(String path, boolean readMode) {
        CachedHandle entry = (CachedHandle)HashtableUtil.get(blockCache, path + readMode);
        if(entry == null) return null;
        return entry.handle;
    }

    /**
     * Called for each chunk sent through a cached handle, so a handle in steady use keeps moving
     * its expiry 5000 ms past the latest chunk.
     */
    private void touchBlock(String path, boolean readMode) {
        CachedHandle entry = (CachedHandle)HashtableUtil.get(blockCache, path + readMode);
        if(entry != null) entry.expiresAt = System.currentTimeMillis() + cacheTimeoutMillis;
    }

    /**
     * pinBlock and unpinBlock bracket a write that borrowed a cached handle; while the count is
     * above 0 the sweep leaves the handle open.
     */
    private void pinBlock(String path, boolean readMode) {
        CachedHandle entry = (CachedHandle)HashtableUtil.get(blockCache, path + readMode);
        if(entry != null) entry.refCount++;
    }

    private void unpinBlock(String path, boolean readMode) {
        CachedHandle entry = (CachedHandle)HashtableUtil.get(blockCache, path + readMode);
        if(entry != null) entry.refCount--;
    }

    // removes unused, expired handles; widens the expiry window until at most 500 entries remain
    private Vector collectExpiredBlocks() {
        // Each pass widens the window by 500 ms. With 600 unpinned entries all expiring 1200 ms
        // from now, the passes with 0, 500 and 1000 ms remove nothing and the pass with 1500 ms
        // removes all. The handles are only collected here; dispatchEvictions queues their CLOSE
        // requests.
        if(System.currentTimeMillis() < nextCacheSweep && blockCache.size() < 500) {
            return null;
        }

        long minimumTimeoutMillis = 0;
        Vector evictedHandles = new Vector<>();
        // A pass runs even when the cache already holds 500 or fewer entries, so a timed sweep
        // still removes handles that have expired.
        do {
            Enumerator cacheKeys = HashtableUtil.keys(blockCache);
            while(cacheKeys.fetchNextItem()) {
                String cacheKey = (String)cacheKeys.getValue();
                CachedHandle entry = (CachedHandle)HashtableUtil.get(blockCache, cacheKey);
                if(entry.refCount == 0 && (System.currentTimeMillis() + minimumTimeoutMillis) > entry.expiresAt) {
                    blockCache.remove(cacheKey);
                    evictedHandles.add(entry.handle);
                }
            }
            minimumTimeoutMillis += 500;
        } while(blockCache.size() > 500);
        // The next timed sweep is due cacheSweepInterval after this one.
        nextCacheSweep = System.currentTimeMillis() + cacheSweepInterval;
        return evictedHandles;
    }

    /**
     * Index 0 is the newest request; the dispatch and match loops depend on that order.
     */
    private void addRequest(ConnectionState request) {
        synchronized(lock) {
            pendingRequests.add(0, request);
        }
    }

    private ConnectionState getRequest(int index) {
        return (ConnectionState)pendingRequests.elementAt(index);
    }

    /**
     * Vector.removeElement drops the first equal element and does nothing when the request is
     * already gone, so the finishing paths and awaitRequest can both call it.
     */
    private void removeRequest(ConnectionState request) {
        synchronized(lock) {
            pendingRequests.removeElement(request);
        }
    }

    private int requestCount() {
        return pendingRequests.size();
    }

    /**
     * Runs inside dispatchRequests' lock. Each evicted handle gets its own CLOSE request; nobody
     * waits on these requests.
     */
    private void dispatchEvictions() {
        Vector evictedHandles = collectExpiredBlocks();
        for(int i = 0; evictedHandles != null && i < evictedHandles.size(); i++) {
            queueHandleRelease((byte[])evictedHandles.get(i));
        }
    }

    /**
     * Sends a CLOSE that no caller waits on. Type 19 has no branch in dispatchRequests, and the
     * request starts at subtype 2 so that processResponses, when the reply matches, hands it
     * straight to abortRequest, which checks the status and removes it.
     */
    private void queueHandleRelease(byte[] handle) {
        ConnectionState cleanupRequest = new ConnectionState();
        cleanupRequest.type = 19;

        BinaryPacketBuffer releaseMessage = FileUtils.createEntry((byte)4);
        releaseMessage.writeBlob(handle);
        cleanupRequest.addId(sendPacket(releaseMessage));
        cleanupRequest.subtype = 2;
        addRequest(cleanupRequest);
    }

    // reassembles length-prefixed SFTP packets from the received channel data
    @Override
    public void onEvent(BinaryPacketBuffer data) {
        // The first int of data is the count of bytes that follow. A prefix or body may be split
        // across calls. If one call brings 3 prefix bytes, headerFill becomes 3 and the loop ends;
        // the next call supplies the fourth byte and switches readState to 1.
        int remaining = data.readInt();
        while(remaining > 0) {
            switch(readState) {
                case 0: {
                    int count = Math.min(remaining, 4 - headerFill);
                    data.readInto(headerBuffer, headerFill, count);
                    headerFill += count;
                    remaining -= count;
                    if(headerFill < 4) break;
                    // A negative length is refused with error 1105 before any buffer is sized from
                    // it.
                    payloadLength = StringUtil2.readInt(headerBuffer, 0);
                    if(payloadLength < 0) {
                        throw new ProtocolException(1105, "Received invalid SFTP packet length: " + payloadLength + ".");
                    }
                    payloadPos = 0;
                    readState = 1;
                    break;
                }
                default: {
                    // Takes no more than the current packet still needs, so bytes of a following
                    // packet stay in data; the next pass of the loop treats them as a new length
                    // prefix.
                    int count = Math.min(remaining, payloadLength - payloadPos);
                    ensurePayloadCapacity(payloadPos + count);
                    data.readInto(payloadBuffer, payloadPos, count);
                    payloadPos += count;
                    remaining -= count;
                    if(payloadPos != payloadLength) {
                        break;
                    }
                    // The finished packet spans payloadBuffer from 0 to payloadLength. Reading the
                    // type byte leaves the cursor on the request id; packetType and checkResponse
                    // use absolute offsets or rewind, so they are unaffected.
                    BinaryPacketBuffer packet = new BinaryPacketBuffer(payloadBuffer, 0, payloadLength);
                    packet.readByte();
                    enqueuePacket(packet);
                    // In the server role the packet is answered right away; in the client role it
                    // waits until processResponses matches it to a request.
                    if(!directMode) {
                        dispatchPackets();
                    }
                    // Returning to state 0 with an empty prefix starts the next packet; payloadPos
                    // is reset once that packet's length is known.
                    headerFill = 0;
                    readState = 0;
                    break;
                }
            }
        }
    }

    // grows the payload buffer as packet data arrives, never beyond the announced packet length
    private void ensurePayloadCapacity(int required) {
        // Doubling is capped by the announced length. With a 32768-byte buffer, a need of 40000
        // and a 100000-byte packet, the buffer grows to 65536; a later need of 90000 grows it to
        // 100000. Only the payloadPos bytes already received are copied over.
        int current = (payloadBuffer == null) ? 0 : payloadBuffer.length;
        if(required <= current) return;
        int newLength = Math.min(payloadLength, Math.max(required, current * 2));
        byte[] grown = new byte[newLength];
        if(payloadBuffer != null) {
            System.arraycopy(payloadBuffer, 0, grown, 0, payloadPos);
        }
        payloadBuffer = grown;
    }

    /**
     * Server-role loop: each queued client request is traced and then routed by its type byte to a
     * handler, which calls serverCallbacks and sends the reply. The flag is set and cleared under
     * lock, and the finally block clears it even when a handler throws.
     */
    private void dispatchPackets() {
        synchronized(lock) {
            if(dispatching) return;
            dispatching = true;
        }

        try {
            while(packetCount() > 0) {
                BinaryPacketBuffer packet = peekPacket();
                removeFirstPacket();
                if(serverCallbacks != null) {
                    serverCallbacks.traceRequest(packet, false);
                }
                // The cases are SFTP message codes, for example 3 open, 5 read, 6 write, 11
                // opendir, 16 realpath and 18 rename; -56 is code 200 read as a signed byte. The
                // handler names do not always match the callback they call, so check the handler
                // body before changing a route.
                switch(packetType(packet)) {
                    case 1:
                        handleVersion(packet);
                        break;
                    case 4:
                        handleClose(packet);
                        break;
                    case 3:
                        handleCreateFile(packet);
                        break;
                    case 5:
                        handleReadBlock(packet);
                        break;
                    case 6:
                        handleWriteBlock(packet);
                        break;
                    case 7:
                    case 8:
                    case 17:
                        handleStatReply(packet);
                        break;
                    case 10:
                    case 9:
                        handleSetAttributes(packet);
                        break;
                    case 15:
                        handleMakeDirectory(packet);
                        break;
                    case 14:
                        handleSetStat(packet);
                        break;
                    case 13:
                        handleRemoveDirectory(packet);
                        break;
                    case 18:
                        handleRename(packet);
                        break;
                    case -56:
                        handleIgnoredAckExtended(packet);
                        break;
                    case 12:
                        handleIgnoredAck(packet);
                        break;
                    case 16:
                        handleEmptyReply(packet);
                        break;
                    case 11:
                        handleRealPath(packet);
                        break;
                    // Unknown types are logged and answered with status 8. readInt here yields the
                    // request id, because onEvent already consumed the type byte.
                    default:
                        getSession().logMessage("Received unsupported SFTP packet type: " + packetType(packet) + ".");
                        sendStatus(packet.readInt(), 8);
                        break;
                }
            }
        } finally {
            synchronized(lock) {
                dispatching = false;
            }
        }
    }

    // routes received responses to their pending requests, then advances every request
    // The session drives its channels through pushData.
    @Override
    public void pushData() {
        processResponses();
    }

    /**
     * Returns at once when no session is attached. Each queued reply carries its id at offset 1,
     * right after the type byte, and goes to the first pending request whose id list contains that
     * id. A reply that matches no request is dropped. Afterwards dispatchRequests advances every
     * request; if a block read or write made no progress, the thread waits up to 20 ms on lock and
     * then calls onIdle.
     */
    public void processResponses() {
        if(getSession() == null) return;

        // Only one thread handles replies at a time. A second caller waits briefly; sendPacket
        // notifies lock after each send, which can end the wait early. It then returns, so its own
        // polling loop tries again.
        synchronized(lock) {
            if(processing) {
                HashtableUtil.waitLock(lock, 20);
                return;
            }
            processing = true;
        }

        boolean idle;
        try {
            while(packetCount() > 0) {
                BinaryPacketBuffer response = peekPacket();
                removeFirstPacket();
                int requestId = response.readIntAt(1);
                for(int i = 0; i < requestCount(); i++) {
                    ConnectionState request = getRequest(i);
                    if(request.containsId(requestId)) {
                        request.addRequest(response);
                        if(request.type == 19) {
                            abortRequest(request);
                        }
                        break;
                    }
                }
            }

            // The returned flag is false only when processReadBlock or processWriteBlock had to
            // wait for a reply.
            idle = dispatchRequests();
        } finally {
            processing = false;
        }

        if(!idle) {
            synchronized(lock) {
                HashtableUtil.waitLock(lock, 20);
            }
            onIdle();
        }
    }

    /**
     * errorDetail is copied into every pending request during the dispatchRequests pass run here,
     * and is cleared at the end of that pass, so requests queued later are not affected. Handlers
     * that test request.error first then end with error 1040 and report it through fireError.
     */
    public void cancelAll() {
        errorDetail = new ProtocolException(1040, "Operation has been canceled.");
        dispatchRequests();
    }

    /**
     * Hook run after an idle wait in processResponses; it does nothing here, and subclasses may
     * override it.
     */
    protected void onIdle() {
    }

    /**
     * Blocking write of length bytes from data to the remote path formed from remoteFile and
     * dataToWrite, at challengePos. It pumps processResponses until processWriteBlock sets subtype
     * 99. A closed channel, a lost connection or a protocol error removes the request and
     * rethrows. The finally block unpins whatever cached handle the request borrowed.
     */
    public void writeBlock(String remoteFile, String dataToWrite, long challengePos, int length, byte[] data) {
        ConnectionState r = createWriteRequest(remoteFile, dataToWrite, challengePos, length, data);
        try {
            while(r.subtype != 99) {
                if(isClosed()) {
                    throw new ProtocolException("Channel is closed.");
                }
                if(!getSession().isConnected()) {
                    throw new ProtocolException("Connection disconnected.");
                }
                processResponses();
            }
        } catch(ProtocolException e) {
            removeRequest(r);
            throw e;
        } finally {
            unpinBlock(remoteFile + dataToWrite, false);
        }
    }

    /**
     * A write request starts at subtype 0. If a write handle for remoteFile + fileName is cached,
     * it goes into payload and is pinned, and processWriteBlock skips the open. offset moves
     * forward with each chunk, startOffset keeps the first position, and limit is the number of
     * bytes to send from sourceBuffer.
     */
    public ConnectionState createWriteRequest(String remoteFile, String fileName, long fileOffset, int bufferLength, byte[] sourceBuffer) {
        ConnectionState r = new ConnectionState();
        r.type = 18;
        r.name = remoteFile;
        r.description = fileName;
        r.offset = fileOffset;
        r.startOffset = fileOffset;
        r.limit = bufferLength;
        r.buffer = sourceBuffer;

        r.payload = getCachedBlock(remoteFile + fileName, false);
        if(r.payload != null) {
            pinBlock(remoteFile + fileName, false);
        }
        r.subtype = 0;

        addRequest(r);
        return r;
    }

    /**
     * A missing or empty name means ".". A relative name is joined to the current directory. While
     * connected, and when canonicalizePaths is set, the result gets a trailing "/" and is resolved
     * by REALPATH. For example, "docs" under "/home/u/" is resolved from "/home/u/docs/".
     */
    public void changeDirectory(String newDirectory) {
        if(newDirectory == null || newDirectory.length() == 0) {
            newDirectory = ".";
        }
        if(!StringUtil2.isEmpty(remoteDirectory)) {
            newDirectory = FileUtils.combinePath(utf8Paths, remoteDirectory, newDirectory);
        }
        // Without a live session the joined path is stored unresolved, because canonicalizePath
        // needs a round trip.
        if(getSession() != null && getSession().isConnected() && canonicalizePaths) {
            newDirectory = canonicalizePath(ensureTrailingSlash(newDirectory));
        }
        setRemoteDirectory(newDirectory);
    }

    /**
     * Marks the oldest pending request whose nonce equals searchString with error 1040, and only
     * that one. The request ends the next time its handler runs, if that handler checks
     * request.error at its start.
     */
    public void cancelPending(String searchString) {
        synchronized(lock) {
            for(int i = requestCount() - 1; i >= 0; i--) {
                ConnectionState request = getRequest(i);
                if(searchString.equals(request.nonce)) {
                    request.error = new ProtocolException(1040, "Operation has been canceled.");
                    break;
                }
            }
        }
    }

    /**
     * With len true the request stays queued and its nonce is returned at once; completion arrives
     * later through fireCreateFileComplete. Otherwise awaitRequest clears the nonce, blocks until
     * the request ends, and either throws its error or lets this return "". Most public operations
     * below follow the same pattern.
     */
    public String openFile(boolean len) {
        ConnectionState r = newRequest(14);
        if(len) return r.nonce;

        awaitRequest(r);
        return "";
    }

    /**
     * Runs one step of every pending request, oldest first. Walking backwards lets a handler
     * remove its own request without the loop skipping another. Returns false when a block read or
     * write could not go on for lack of a reply; the other handlers wait through
     * getSession().waitRemaining() instead. After the pass, a pending cancel is cleared and
     * expired cached handles get CLOSE requests.
     */
    private boolean dispatchRequests() {
        boolean someProgress = true;

        synchronized(lock) {
            for(int i = requestCount() - 1; i >= 0; i--) {
                ConnectionState b = getRequest(i);
                if(errorDetail != null) {
                    b.error = errorDetail;
                }
                // request.type is the code the public method gave newRequest: for example 3 from
                // download, 16 from getCanonicalPath, and 25 from closeHandle and writeBuffered.
                // Type 19 (cache release) falls to default, because processResponses finishes it.
                switch(b.type) {
                    case 25:
                        processCloseHandle(b);
                        break;
                    case 3:
                        processDownload(b);
                        break;
                    case 22:
                        processCanonicalize(b);
                        break;
                    case 16:
                        processStatVfs(b);
                        break;
                    case 17:
                        if(!processReadBlock(b)) someProgress = false;
                        break;
                    case 4:
                    case 5:
                        processUpload(b);
                        break;
                    case 6:
                        processDeleteFile(b);
                        break;
                    case 18:
                        if(!processWriteBlock(b)) someProgress = false;
                        break;
                    case 7:
                        processRenameFile(b);
                        break;
                    case 23:
                        processOpenDirectory(b);
                        break;
                    case 8:
                        processReadDirectory(b);
                        break;
                    case 12:
                        processSetAttributes(b);
                        break;
                    case 9:
                        processMakeDirectory(b);
                        break;
                    case 20:
                        processFileExists(b);
                        break;
                    case 10:
                        processRemoveDirectory(b);
                        break;
                    case 13:
                        processStatFile(b);
                        break;
                    case 14:
                        processOpenFile(b);
                        break;
                    case 21:
                        processReadLink(b);
                        break;
                    case 24:
                        processOpenForWrite(b);
                        break;
                    default:
                        break;
                }
            }

            // Clearing errorDetail here limits a cancelAll to the requests that were pending
            // during this pass.
            errorDetail = null;
            dispatchEvictions();
        }

        return someProgress;
    }

    /**
     * Creates a remote file by opening it and closing the handle at once. Subtype 0 sends the open
     * built by FileUtils.createFileEntry with request.type 14 and request.count as flags; 2 reads
     * the handle; 7 sends CLOSE; 8 waits for its status. The cases fall through, so one call goes
     * as far as the queued replies allow.
     */
    private void processOpenFile(ConnectionState request) {
        done: {
            try {
                if(request.error != null) throw request.error;
                switch(request.subtype) {
                    case 0: {
                        String path = request.description;
                        // A description that starts with the separator is taken as absolute.
                        // Otherwise it is joined to request.name, the remote directory captured
                        // when the request was made.
                        if(!request.description.startsWith(FileUtils.toUnixSeparator(request.utf8, pathSeparator))) {
                            path = FileUtils.combinePath(request.utf8, request.name, request.description);
                        }

                        BinaryPacketBuffer packet = FileUtils.createFileEntry(request.name, path, request.type, 0L, version, request.count, request.overwrite, request.utf8, pathSeparator, getSession().getCharset());
                        request.addId(sendPacket(packet));
                        request.subtype = 2;
                    }
                    case 2: {
                        // No reply yet: waitRemaining gives the session a chance to receive data,
                        // and break done leaves the request at subtype 2 for the next pass.
                        if(request.requestCount() == 0) {
                            getSession().waitRemaining();
                            break done;
                        }

                        int id = request.firstId();
                        BinaryPacketBuffer response = request.firstRequest();
                        checkResponse(response, 102, 0, id, "Open remote file");

                        request.payload = response.readBlob();

                        request.removeFirstId();
                        request.removeFirstRequest();
                        request.subtype = 7;
                    }
                    case 7: {
                        BinaryPacketBuffer packet = FileUtils.createEntry((byte)4);
                        packet.writeBlob(request.payload);
                        request.addId(sendPacket(packet));
                        request.subtype = 8;
                        break;
                    }
                    case 8: break;
                    default: break done;
                }

                // Shared tail for the last packet sent: consume its STATUS reply once it has
                // arrived, otherwise wait and retry on the next pass.
                if(request.requestCount() == 0) {
                    getSession().waitRemaining();
                } else {
                    int id = request.firstId();
                    checkResponse(request.firstRequest(), 101, 0, id, "Close file handle");

                    request.removeFirstId();
                    request.removeFirstRequest();
                    request.subtype = 11;
                }
            } catch(Exception e) {
                if(e instanceof ProtocolException) {
                    request.error = (ProtocolException)e;
                } else {
                    request.error = new ProtocolException(e);
                }
                listener.fireError(request.nonce, request.error.getErrorCode(),
                                  request.error.getMessage(), request.localName, request.description);
                request.subtype = 11;
            }
        }

        // Subtype 11 is the finishing step. 99 tells awaitRequest and writeBlock that the request
        // is done, and the request leaves the pending list.
        if(request.subtype == 11) {
            if(!StringUtil2.isEmpty(request.nonce)) {
                int errorCode = (request.error == null) ? 0 : request.error.getErrorCode();
                String errorMessage = (request.error == null) ? "" : request.error.getMessage();
                listener.fireCreateFileComplete(request.nonce, errorCode, errorMessage, request.description, request.name);
            }

            request.subtype = 99;
            removeRequest(request);
        }
    }

    public String deleteFile(boolean len) {
        ConnectionState r = newRequest(6);
        if(len) return r.nonce;

        awaitRequest(r);
        return "";
    }

    /**
     * Sends REMOVE (code 13) for the file path and ends on its STATUS. Any status other than 0
     * becomes a 1103 error through checkResponse.
     */
    private void processDeleteFile(ConnectionState request) {
        done: {
            try {
                if(request.error != null) throw request.error;
                switch(request.subtype) {
                    case 0: {
                        String path = request.description;
                        if(!request.description.startsWith(FileUtils.toUnixSeparator(request.utf8, pathSeparator))) {
                            path = FileUtils.combinePath(request.utf8, request.name, request.description);
                        }

                        BinaryPacketBuffer packet = FileUtils.createEntry((byte)13);
                        packet.writeString(path, getSession().getCharset());
                        request.addId(sendPacket(packet));
                        request.subtype = 2;
                        break;
                    }
                    case 2: break;
                    default: break done;
                }

                if(request.requestCount() == 0) {
                    getSession().waitRemaining();
                } else {
                    int id = request.firstId();
                    checkResponse(request.firstRequest(), 101, 0, id, "File delete");

                    request.removeFirstId();
                    request.removeFirstRequest();
                    request.subtype = 11;
                }
            } catch(Exception e) {
                if(e instanceof ProtocolException) {
                    request.error = (ProtocolException)e;
                } else {
                    request.error = new ProtocolException(e);
                }
                listener.fireError(request.nonce, request.error.getErrorCode(),
                                  request.error.getMessage(), request.localName, request.description);
                request.subtype = 11;
            }
        }

        if(request.subtype == 11) {
            int errorCode = (request.error == null) ? 0 : request.error.getErrorCode();
            String errorMessage = (request.error == null) ? "" : request.error.getMessage();
            if(!StringUtil2.isEmpty(request.nonce)) {
                listener.fireDeleteComplete(request.nonce, errorCode, errorMessage, request.description, request.name);
            }

            request.subtype = 99;
            removeRequest(request);
        }
    }

    /**
     * The new name is carried in r.password. A new name without a leading separator is resolved
     * against the remote directory, while the old name, from remoteName, is always joined to it.
     */
    public String renameFile(String remoteFile, boolean localFile) {
        ConnectionState r = newRequest(7);
        r.password = remoteFile;
        if(localFile) return r.nonce;

        awaitRequest(r);
        return "";
    }

    private void processRenameFile(ConnectionState request) {
        done: {
            try {
                if(request.error != null) throw request.error;
                switch(request.subtype) {
                    case 0: {
                        String newPath = request.password;
                        if(!request.password.startsWith(FileUtils.toUnixSeparator(request.utf8, pathSeparator))) {
                            newPath = FileUtils.combinePath(request.utf8, request.name, request.password);
                        }
                        String oldPath = FileUtils.combinePath(request.utf8, request.name, request.description);

                        BinaryPacketBuffer packet = FileUtils.createEntry((byte)18);
                        packet.writeString(oldPath, getSession().getCharset());
                        packet.writeString(newPath, getSession().getCharset());
                        request.addId(sendPacket(packet));
                        request.subtype = 2;
                        break;
                    }
                    case 2: break;
                    default: break done;
                }

                if(request.requestCount() == 0) {
                    getSession().waitRemaining();
                } else {
                    int id = request.firstId();
                    checkResponse(request.firstRequest(), 101, 0, id, "File rename");

                    request.removeFirstId();
                    request.removeFirstRequest();
                    request.subtype = 11;
                }
            } catch(Exception e) {
                if(e instanceof ProtocolException) {
                    request.error = (ProtocolException)e;
                } else {
                    request.error = new ProtocolException(e);
                }
                listener.fireError(request.nonce, request.error.getErrorCode(),
                                  request.error.getMessage(), request.localName, request.description);
                request.subtype = 11;
            }
        }

        if(request.subtype == 11) {
            int errorCode = (request.error == null) ? 0 : request.error.getErrorCode();
            String errorMessage = (request.error == null) ? "" : request.error.getMessage();
            if(!StringUtil2.isEmpty(request.nonce)) {
                listener.fireRenameComplete(request.nonce, errorCode, errorMessage, request.description, request.name, request.password);
            }

            request.subtype = 99;
            removeRequest(request);
        }
    }

    /**
     * With len true it returns false at once, without an answer. Otherwise it returns true when
     * the server sent attributes or an OK status, and false for status 2. Any other status becomes
     * an error that awaitRequest throws.
     */
    public boolean exists(boolean len) {
        ConnectionState r = newRequest(20);
        if(len) return false;

        awaitRequest(r);
        return r.secure;
    }

    /**
     * Unlike most handlers it does not test request.error before starting, and it fires no
     * completion event; the result is read from request.secure.
     */
    private void processFileExists(ConnectionState request) {
        done: {
            try {
                switch(request.subtype) {
                    case 0: {
                        String path = request.description;
                        if(!path.startsWith(FileUtils.toUnixSeparator(request.utf8, pathSeparator))) {
                            path = FileUtils.combinePath(request.utf8, request.name, path);
                        }

                        BinaryPacketBuffer packet = FileUtils.createEntry((byte)17);
                        packet.writeString(path, getSession().getCharset());
                        // From version 4 on, STAT carries a flags word. It is 0 here because only
                        // the reply type and status code are used.
                        if(version >= 4) {
                            packet.writeInt(0);
                        }
                        request.addId(sendPacket(packet));
                        request.subtype = 2;
                        break;
                    }
                    case 2: break;
                    default: break done;
                }

                if(request.requestCount() == 0) {
                    getSession().waitRemaining();
                } else {
                    int id = request.firstId();
                    BinaryPacketBuffer response = request.firstRequest();
                    // Status 2 is let through so that a missing file gives false rather than an
                    // error.
                    checkResponse(response, 105, 2, id, "Get file properties");

                    if(packetType(response) == 101) {
                        request.secure = (response.readIntAt(5) != 2);
                    } else {
                        request.secure = (packetType(response) == 105);
                    }

                    request.removeFirstId();
                    request.removeFirstRequest();
                    request.subtype = 11;
                }
            } catch(Exception e) {
                if(e instanceof ProtocolException) {
                    request.error = (ProtocolException)e;
                } else {
                    request.error = new ProtocolException(e);
                }
                listener.fireError(request.nonce, request.error.getErrorCode(),
                                  request.error.getMessage(), request.localName, request.description);
                request.subtype = 11;
            }
        }

        if(request.subtype == 11) {
            request.subtype = 99;
            removeRequest(request);
        }
    }

    /**
     * While cachedAttributes is set, it is returned without a request. With len true the request
     * is queued and null is returned; the attributes are then not handed back by this call.
     */
    public FileAttributes statFile(boolean len) {
        if(cachedAttributes != null) return cachedAttributes;
        ConnectionState r = newRequest(13);
        if(len) return null;

        awaitRequest(r);
        return r.listener;
    }

    private void processStatFile(ConnectionState request) {
        done: {
            try {
                switch(request.subtype) {
                    case 0: {
                        String path = request.description;
                        if(!path.startsWith(FileUtils.toUnixSeparator(request.utf8, pathSeparator))) {
                            path = FileUtils.combinePath(request.utf8, request.name, path);
                        }

                        // Sends code 7 when followLinks (copied from useExtendedStat) is set and
                        // 17 otherwise. From version 4 on, the 0xffff flags word is appended.
                        BinaryPacketBuffer packet = FileUtils.createEntry(request.followLinks ? (byte)7 : (byte)17);
                        packet.writeString(path, getSession().getCharset());
                        if(version >= 4) {
                            packet.writeInt(0xffff);
                        }
                        request.addId(sendPacket(packet));
                        request.subtype = 2;
                        break;
                    }
                    case 2: break;
                    default: break done;
                }

                if(request.requestCount() == 0) {
                    getSession().waitRemaining();
                } else {
                    int id = request.firstId();
                    BinaryPacketBuffer response = request.firstRequest();
                    checkResponse(response, 105, 0, id, "Get file properties");

                    // FileAttributes parses the ATTRS body according to the negotiated version.
                    request.listener = new FileAttributes(response, version);

                    request.removeFirstId();
                    request.removeFirstRequest();
                    request.subtype = 11;
                }
            } catch(Exception e) {
                if(e instanceof ProtocolException) {
                    request.error = (ProtocolException)e;
                } else {
                    request.error = new ProtocolException(e);
                }
                listener.fireError(request.nonce, request.error.getErrorCode(),
                                  request.error.getMessage(), request.localName, request.description);
                request.subtype = 11;
            }
        }

        if(request.subtype == 11) {
            request.subtype = 99;
            removeRequest(request);
        }
    }

    /**
     * The attributes to apply travel in r.listener; processSetAttributes writes them into the set
     * request in the layout of the negotiated version.
     */
    public String setAttributes(FileAttributes attributes, boolean len) {
        ConnectionState r = newRequest(12);
        r.listener = attributes;
        if(len) return r.nonce;

        awaitRequest(r);
        return "";
    }

    /**
     * Applies attributes to the file remoteDirectory + remoteName. From version 4 on it opens the
     * file, sets the attributes on the handle and closes it; below version 4 it sets them by path.
     * The nested labelled blocks let one entry point resume at any of these steps.
     */
    private void processSetAttributes(ConnectionState request) {
        done: {
            try {
                if(request.error != null) throw request.error;
                toCloseResponse: {
                    toClosePacket: {
                        toSetResponse: {
                            toSetPacket: {
                                toOpenResponse: {
                                    // Each break to a label jumps to the code right after that
                                    // labelled block: toOpenResponse resumes at reading the open
                                    // reply, toSetPacket at sending the set request, toSetResponse
                                    // at reading its reply, toClosePacket at sending CLOSE, and
                                    // toCloseResponse at reading the close reply.
                                    switch(request.subtype) {
                                        case 0:
                                            if(version >= 4) {
                                                request.subtype = 3;
                                                break;
                                            }
                                            request.subtype = 9;
                                            break toSetPacket;
                                        case 3:
                                            break;
                                        case 4:
                                            break toOpenResponse;
                                        case 7:
                                            break toClosePacket;
                                        case 8:
                                            break toCloseResponse;
                                        case 9:
                                            break toSetPacket;
                                        case 10:
                                            break toSetResponse;
                                        default:
                                            break done;
                                    }
                                    // Uses the channel fields remoteDirectory, remoteName,
                                    // startOffset and openFlags, not the copies held in the
                                    // request.
                                    BinaryPacketBuffer openPacket = FileUtils.createFileEntry(remoteDirectory, remoteName, 14, startOffset, version, openFlags, overwrite, utf8Paths, pathSeparator, getSession().getCharset());
                                    request.addId(sendPacket(openPacket));
                                    request.subtype = 4;
                                }
                                if(request.requestCount() == 0) {
                                    getSession().waitRemaining();
                                    break done;
                                }

                                int openId = request.firstId();
                                BinaryPacketBuffer openResponse = request.firstRequest();
                                checkResponse(openResponse, 102, 0, openId, "Open remote file");

                                request.payload = openResponse.readBlob();

                                request.removeFirstId();
                                request.removeFirstRequest();
                                request.subtype = 9;
                            }
                            BinaryPacketBuffer setPacket;
                            // A handle from the open selects the handle form (code 10); otherwise
                            // the path form (code 9) is used.
                            if(request.payload != null) {
                                setPacket = FileUtils.createEntry((byte)10);
                                setPacket.writeBlob(request.payload);
                            } else {
                                String path = FileUtils.combinePath(utf8Paths, remoteDirectory, remoteName);
                                setPacket = FileUtils.createEntry((byte)9);
                                setPacket.writeString(path, getSession().getCharset());
                            }
                            request.listener.writeTo(setPacket, version);
                            request.addId(sendPacket(setPacket));
                            request.subtype = 10;
                        }
                        if(request.requestCount() == 0) {
                            getSession().waitRemaining();
                            break done;
                        }

                        int setId = request.firstId();
                        checkResponse(request.firstRequest(), 101, 0, setId, "Set file properties");

                        request.removeFirstId();
                        request.removeFirstRequest();
                        // Only an opened handle needs closing; the path form finishes here.
                        if(request.payload != null) {
                            request.subtype = 7;
                        } else {
                            request.subtype = 11;
                        }
                    }
                    BinaryPacketBuffer closePacket = FileUtils.createEntry((byte)4);
                    closePacket.writeBlob(request.payload);
                    request.addId(sendPacket(closePacket));
                    request.subtype = 8;
                }
                if(request.requestCount() == 0) {
                    getSession().waitRemaining();
                } else {
                    int closeId = request.firstId();
                    checkResponse(request.firstRequest(), 101, 0, closeId, "Close file handle");

                    request.removeFirstId();
                    request.removeFirstRequest();
                    request.subtype = 11;
                }
            } catch(Exception e) {
                if(e instanceof ProtocolException) {
                    request.error = (ProtocolException)e;
                } else {
                    request.error = new ProtocolException(e);
                }
                listener.fireError(request.nonce, request.error.getErrorCode(),
                                         request.error.getMessage(),
                                         request.localName, request.description);
                request.subtype = 11;
            }
        }

        if(request.subtype == 11) {
            int errorCode = (request.error == null) ? 0 : request.error.getErrorCode();
            String errorMessage = (request.error == null) ? "" : request.error.getMessage();
            if(!StringUtil2.isEmpty(request.nonce)) {
                listener.fireSetAttributesComplete(request.nonce, errorCode, errorMessage, request.description, request.name);
            }

            request.subtype = 99;
            removeRequest(request);
        }
    }

    /**
     * The directory to create travels in r.realm and may name several levels.
     */
    public String makeDirectory(String newDirectory, boolean len) {
        ConnectionState r = newRequest(9);
        r.realm = newDirectory;
        if(len) return r.nonce;

        awaitRequest(r);
        return "";
    }

    /**
     * Creates each missing component of request.realm in turn, so "a/b" under the remote directory
     * handles the joined path for "a" and then for "a/b". Each component is checked with STAT and,
     * unless the server returns attributes, sent a MKDIR. When no components remain, the request
     * ends at 11.
     */
    private void processMakeDirectory(ConnectionState request) {
        done: {
            try {
                if(request.error != null) throw request.error;
                switch(request.subtype) {
                    case 0: {
                        // An absolute realm starts from "/"; a relative one starts from the remote
                        // directory in request.name.
                        String start = request.realm.startsWith(PathConstants.SEPARATOR)
                                  ? "/" : request.name;

                        String[] segments = StringUtil2.split(request.realm, PathConstants.SEPARATOR);
                        request.realm = start;
                        for(int i = 0; i < segments.length; i++) {
                            request.pathSegments.add(segments[i]);
                        }

                        request.subtype = 1;
                    }
                    case 1: {
                        if(request.pathSegments.size() == 0) {
                            request.subtype = 11;
                            break done;
                        }

                        request.realm = FileUtils.combinePath(request.utf8, request.realm,
                                                                  (String)request.pathSegments.get(0));
                        request.pathSegments.removeElementAt(0);

                        if(!request.realm.startsWith(FileUtils.toUnixSeparator(request.utf8, pathSeparator))) {
                            request.realm = FileUtils.combinePath(request.utf8,
                                                                     request.name, request.realm);
                        }

                        BinaryPacketBuffer packet = FileUtils.createEntry((byte)17);
                        packet.writeString(request.realm, getSession().getCharset());
                        if(version >= 4) {
                            packet.writeInt(0);
                        }
                        request.addId(sendPacket(packet));
                        request.subtype = 2;
                    }
                    case 2: {
                        if(request.requestCount() == 0) {
                            getSession().waitRemaining();
                            break done;
                        }

                        int id = request.firstId();
                        BinaryPacketBuffer response = request.firstRequest();
                        checkResponse(response, 105, 2, id, "Get file properties");

                        request.removeFirstId();
                        request.removeFirstRequest();

                        // A STATUS reply, status 0 or 2, falls through to case 5 and sends MKDIR.
                        // Only ATTRS, meaning the component exists, goes straight back to case 1
                        // for the next component.
                        if(packetType(response) == 101) {
                            if(response.readIntAt(5) != 2) {
                                request.subtype = 1;
                            } else {
                                request.subtype = 5;
                            }
                        }

                        if(packetType(response) == 105) {
                            request.subtype = 1;
                            break done;
                        } else {
                            request.subtype = 5;
                        }
                    }
                    case 5: {
                        BinaryPacketBuffer packet = FileUtils.createEntry((byte)14);
                        packet.writeString(request.realm, getSession().getCharset());
                        // MKDIR carries an empty flags word, plus a type byte 2 when maxVersion is
                        // 4 or more.
                        packet.writeInt(0);
                        if(maxVersion >= 4) {
                            packet.writeUInt8(2);
                        }

                        request.addId(sendPacket(packet));
                        request.subtype = 6;
                        break;
                    }
                    case 6: break;
                    default: break done;
                }

                if(request.requestCount() == 0) {
                    getSession().waitRemaining();
                } else {
                    int id = request.firstId();
                    checkResponse(request.firstRequest(), 101, 0, id, "Make directory");

                    request.removeFirstId();
                    request.removeFirstRequest();
                    // Back to case 1 for the next component; with none left the request finishes.
                    request.subtype = 1;
                }
            } catch(Exception e) {
                if(e instanceof ProtocolException) {
                    request.error = (ProtocolException)e;
                } else {
                    request.error = new ProtocolException(e);
                }
                listener.fireError(request.nonce, request.error.getErrorCode(),
                                  request.error.getMessage(), request.localName, request.description);
                request.subtype = 11;
            }
        }

        if(request.subtype == 11) {
            int errorCode = (request.error == null) ? 0 : request.error.getErrorCode();
            String errorMessage = (request.error == null) ? "" : request.error.getMessage();
            if(!StringUtil2.isEmpty(request.nonce)) {
                listener.fireMakeDirectoryComplete(request.nonce, errorCode, errorMessage, request.name);
            }

            request.subtype = 99;
            removeRequest(request);
        }
    }

    public String removeDirectory(String directory, boolean len) {
        ConnectionState r = newRequest(10);
        r.realm = directory;
        if(len) return r.nonce;

        awaitRequest(r);
        return "";
    }

    /**
     * Sends RMDIR (code 15) for request.realm, joined to the remote directory unless it starts
     * with PathConstants.SEPARATOR.
     */
    private void processRemoveDirectory(ConnectionState request) {
        done: {
            try {
                if(request.error != null) throw request.error;
                switch(request.subtype) {
                    case 0: {
                        String path;
                        if(request.realm.startsWith(PathConstants.SEPARATOR)) {
                            path = request.realm;
                        } else {
                            path = FileUtils.combinePath(request.utf8,
                                  request.name, request.realm);
                        }

                        BinaryPacketBuffer packet = FileUtils.createEntry((byte)15);
                        packet.writeString(path, getSession().getCharset());

                        request.addId(sendPacket(packet));
                        request.subtype = 2;
                        break;
                    }
                    case 2: break;
                    default: break done;
                }

                if(request.requestCount() == 0) {
                    getSession().waitRemaining();
                } else {
                    int id = request.firstId();
                    checkResponse(request.firstRequest(), 101, 0, id, "Remove directory");

                    request.removeFirstId();
                    request.removeFirstRequest();
                    request.subtype = 11;
                }
            } catch(Exception e) {
                if(e instanceof ProtocolException) {
                    request.error = (ProtocolException)e;
                } else {
                    request.error = new ProtocolException(e);
                }
                listener.fireError(request.nonce, request.error.getErrorCode(),
                                  request.error.getMessage(), request.localName, request.description);
                request.subtype = 11;
            }
        }

        if(request.subtype == 11) {
            int errorCode = (request.error == null) ? 0 : request.error.getErrorCode();
            String errorMessage = (request.error == null) ? "" : request.error.getMessage();
            if(!StringUtil2.isEmpty(request.nonce)) {
                listener.fireRemoveDirectoryComplete(request.nonce, errorCode, errorMessage, request.realm, request.name);
            }

            request.subtype = 99;
            removeRequest(request);
        }
    }

    public String readDirectory(boolean len) {
        ConnectionState r = newRequest(8);
        if(len) return r.nonce;

        awaitRequest(r);
        return "";
    }

    /**
     * Opens request.name with OPENDIR, then repeats READDIR (cases 1 and 2) until a STATUS reply
     * arrives. Status 1 is allowed, so end of listing leads to CLOSE in case 7. Each NAME reply
     * becomes DirectoryEntry objects, and those that match the mask go out through fireDirList.
     * fireTransferStart and fireTransferEnd bracket the listing.
     */
    private void processReadDirectory(ConnectionState request) {
        done: {
            try {
                if(request.error != null) throw request.error;
                switch(request.subtype) {
                    case 0: {
                        request.subtype = 3;
                    }
                    case 3: {
                        BinaryPacketBuffer packet = FileUtils.createEntry((byte)11);
                        packet.writeString(request.name, getSession().getCharset());

                        request.addId(sendPacket(packet));
                        request.subtype = 4;
                    }
                    case 4: {
                        if(request.requestCount() == 0) {
                            getSession().waitRemaining();
                            break done;
                        }

                        int id = request.firstId();
                        BinaryPacketBuffer response = request.firstRequest();
                        checkResponse(response, 102, 0, id, "Open remote directory");

                        request.payload = response.readBlob();

                        request.removeFirstId();
                        request.removeFirstRequest();

                        String[] cancel = new String[] { "" };
                        listener.fireTransferStart(request.nonce, 1, "", request.description,
                                                 request.name, cancel);
                        request.subtype = 1;
                    }
                    case 1: {
                        BinaryPacketBuffer packet = FileUtils.createEntry((byte)12);
                        packet.writeBlob(request.payload);

                        request.addId(sendPacket(packet));
                        request.subtype = 2;
                    }
                    case 2: {
                        if(request.requestCount() == 0) {
                            getSession().waitRemaining();
                            break done;
                        }

                        int id = request.firstId();
                        BinaryPacketBuffer response = request.firstRequest();
                        checkResponse(response, 104, 1, id, "Read remote directory");
                        request.removeFirstId();
                        request.removeFirstRequest();

                        if(packetType(response) == 104) {
                            int count = response.readInt();
                            for(int i = 0; i < count; i++) {
                                String fileName = response.readString(getSession().getCharset());
                                String longName = fileName;
                                // Up to version 3 each entry carries a long name after the file
                                // name. From version 4 on there is none, and the file name is used
                                // in its place.
                                if(version <= 3) {
                                    longName = response.readString(getSession().getCharset());
                                }
                                FileAttributes attributes = new FileAttributes(response, version);
                                lastListedEntry = attributes;

                                DirectoryEntry entry = new DirectoryEntry(longName, fileName, attributes.fileType,
                                                       attributes.permissions, attributes.size,
                                                       FileUtils.formatDate(attributes.modifiedTime, request.path,
                                                      "MM/dd/yyyy HH:mm:ss"));
                                // An empty mask (request.description, from remoteName) lists
                                // everything. Otherwise a non-empty request.host splits the mask
                                // into several patterns: with ";" as host, "*.txt;*.log" matches
                                // either pattern. Matching stops at the first pattern that fits.
                                boolean matched = (request.description == null
                                                          || request.description.length() == 0);

                                if(!matched) {
                                    if(!StringUtil2.isEmpty(request.host)) {
                                        String[] masks = StringUtil2.split(request.description,
                                                                       request.host, true);
                                        for(int m = 0; m < masks.length && !matched; m++) {
                                            matched = WildcardMatcher.matchesIgnoreCase(fileName, masks[m], request.resumeTransfers);
                                        }
                                    } else {
                                        matched = WildcardMatcher.matchesIgnoreCase(fileName, request.description, request.resumeTransfers);
                                    }
                                }

                                if(matched) {
                                    listener.fireDirList(request.nonce, entry);
                                }
                                lastListedEntry = null;
                            }
                        } else if(packetType(response) == 101) {
                            request.subtype = 7;
                        }

                        // More entries may follow: back to case 1 on the next pass to ask for the
                        // next batch.
                        if(request.subtype != 7) {
                            request.subtype = 1;
                            break done;
                        }
                    }
                    case 7: {
                        BinaryPacketBuffer packet = FileUtils.createEntry((byte)4);
                        packet.writeBlob(request.payload);

                        request.addId(sendPacket(packet));
                        request.subtype = 8;
                        break;
                    }
                    case 8: break;
                    default: break done;
                }

                if(request.requestCount() == 0) {
                    getSession().waitRemaining();
                } else {
                    int id = request.firstId();
                    checkResponse(request.firstRequest(), 101, 0, id, "Close file handle");

                    request.removeFirstId();
                    request.removeFirstRequest();
                    request.subtype = 11;
                }
            } catch(Exception e) {
                if(e instanceof ProtocolException) {
                    request.error = (ProtocolException)e;
                } else {
                    request.error = new ProtocolException(e);
                }
                listener.fireError(request.nonce, request.error.getErrorCode(),
                                  request.error.getMessage(), request.localName, request.description);
                request.subtype = 11;
            }
        }

        if(request.subtype == 11) {
            int errorCode = (request.error == null) ? 0 : request.error.getErrorCode();
            String errorMessage = (request.error == null) ? "" : request.error.getMessage();
            // fireTransferEnd fires even when the nonce is empty; the completion event needs a
            // nonce.
            listener.fireTransferEnd(request.nonce, 1, "", request.description, request.name);
            if(!StringUtil2.isEmpty(request.nonce)) {
                listener.fireDirListComplete(request.nonce, errorCode, errorMessage, request.name);
            }

            request.subtype = 99;
            removeRequest(request);
        }
    }

    /**
     * The link path overwrites r.name, so it is sent as given rather than resolved against the
     * remote directory. With len true the request stays queued and "" is returned.
     */
    public String readLink(String linkPath, boolean len) {
        ConnectionState r = newRequest(21);
        r.name = linkPath;
        if(len) return "";

        awaitRequest(r);
        return r.realm;
    }

    /**
     * Needs version 3 or above. It sends READLINK (code 19) and stores the first name of the NAME
     * reply as the target in request.realm. checkResponse lets status 5 through, and this handler
     * turns it into error 1106.
     */
    private void processReadLink(ConnectionState request) {
        done: {
            try {
                switch(request.subtype) {
                    case 0: {
                        if(version < 3) {
                            throw new ProtocolException(1103, "Not supported for SFTP version " + version);
                        }

                        BinaryPacketBuffer packet = FileUtils.createEntry((byte)19);
                        packet.writeString(request.name, getSession().getCharset());
                        request.addId(sendPacket(packet));
                        request.subtype = 2;
                        break;
                    }
                    case 2: break;
                    default: break done;
                }

                if(request.requestCount() == 0) {
                    getSession().waitRemaining();
                } else {
                    int id = request.firstId();
                    BinaryPacketBuffer response = request.firstRequest();
                    checkResponse(response, 104, 5, id, "Read link.");

                    // The int at offset 5 is the status code of a STATUS reply.
                    if(response.readIntAt(5) == 5) {
                        String message = "Cannot resolve symbol link \"" + request.name +
                                "\": link target does not exist.";
                        throw new ProtocolException(1106, message);
                    }

                    // Skips the name count; checkResponse leaves the cursor just after the request
                    // id.
                    response.readInt();
                    request.realm = response.readString(getSession().getCharset());
                    request.removeFirstId();
                    request.removeFirstRequest();
                    request.subtype = 11;
                }
            } catch(Exception e) {
                if(e instanceof ProtocolException) {
                    request.error = (ProtocolException)e;
                } else {
                    request.error = new ProtocolException(e);
                }
                listener.fireError(request.nonce, request.error.getErrorCode(),
                                  request.error.getMessage(), request.localName, request.description);
                request.subtype = 11;
            }
        }

        if(request.subtype == 11) {
            request.subtype = 99;
            removeRequest(request);
        }
    }

    /**
     * Blocks until OPENDIR returns a handle. The handle is kept in bufferedData, where closeHandle
     * finds it; a second call replaces it.
     */
    public void openDirectory(String directory) {
        ConnectionState r = newRequest(23);
        r.name = directory;
        awaitRequest(r);
    }

    private void processOpenDirectory(ConnectionState request) {
        done: {
            try {
                switch(request.subtype) {
                    case 0: {
                        BinaryPacketBuffer packet = FileUtils.createEntry((byte)11);
                        packet.writeString(request.name, getSession().getCharset());

                        request.addId(sendPacket(packet));
                        request.subtype = 2;
                        break;
                    }
                    case 2: break;
                    default: break done;
                }

                if(request.requestCount() == 0) {
                    getSession().waitRemaining();
                } else {
                    int id = request.firstId();
                    BinaryPacketBuffer response = request.firstRequest();
                    checkResponse(response, 102, 0, id, "Open remote directory");

                    // Only one directory handle is kept, on the channel rather than in the
                    // request.
                    bufferedData = response.readBlob();

                    request.removeFirstId();
                    request.removeFirstRequest();

                    request.subtype = 11;
                }
            } catch(Exception e) {
                if(e instanceof ProtocolException) {
                    request.error = (ProtocolException)e;
                } else {
                    request.error = new ProtocolException(e);
                }
                listener.fireError(request.nonce, request.error.getErrorCode(),
                                  request.error.getMessage(), request.localName, request.description);
                request.subtype = 11;
            }
        }

        if(request.subtype == 11) {
            request.subtype = 99;
            removeRequest(request);
        }
    }

    /**
     * Opens dir + fileName and returns the raw handle from r.key; it is null if the open failed
     * before a handle arrived. type selects the code passed to createFileEntry: 4 when true, 3
     * when false.
     */
    public byte[] openForWrite(String dir, String fileName, boolean type) {
        ConnectionState r = newRequest(24);
        r.name = dir;
        r.description = fileName;
        r.forWrite = type;
        awaitRequest(r);
        return r.key;
    }

    private void processOpenForWrite(ConnectionState request) {
        done: {
            try {
                switch(request.subtype) {
                    case 0: {
                        BinaryPacketBuffer packet = FileUtils.createFileEntry(request.name, request.description,
                                                       request.forWrite ? 4 : 3, 0L, version,
                                                       request.count, request.overwrite, request.utf8, pathSeparator, getSession().getCharset());

                        request.addId(sendPacket(packet));
                        request.subtype = 2;
                        break;
                    }
                    case 2: break;
                    default: break done;
                }

                if(request.requestCount() == 0) {
                    getSession().waitRemaining();
                } else {
                    int id = request.firstId();
                    BinaryPacketBuffer response = request.firstRequest();
                    checkResponse(response, 102, 0, id, "Open remote file");

                    request.key = response.readBlob();

                    request.removeFirstId();
                    request.removeFirstRequest();
                    request.subtype = 11;
                }
            } catch(Exception e) {
                if(e instanceof ProtocolException) {
                    request.error = (ProtocolException)e;
                } else {
                    request.error = new ProtocolException(e);
                }
                listener.fireError(request.nonce, request.error.getErrorCode(),
                                  request.error.getMessage(), request.localName, request.description);
                request.subtype = 11;
            }
        }

        if(request.subtype == 11) {
            request.subtype = 99;
            removeRequest(request);
        }
    }

    /**
     * Closes the handle from openDirectory and forgets it once the CLOSE completed or threw.
     */
    public void closeHandle() {
        ConnectionState r = newRequest(25);
        r.key = bufferedData;
        awaitRequest(r);
        bufferedData = null;
    }

    /**
     * Blocking CLOSE of any handle; flushCachedPath uses it to release cached handles.
     */
    public void writeBuffered(byte[] handle) {
        ConnectionState r = newRequest(25);
        r.key = handle;
        awaitRequest(r);
    }

    private void processCloseHandle(ConnectionState request) {
        done: {
            try {
                switch(request.subtype) {
                    case 0: {
                        BinaryPacketBuffer packet = FileUtils.createEntry((byte)4);
                        packet.writeBlob(request.key);
                        request.addId(sendPacket(packet));
                        request.subtype = 2;
                        break;
                    }
                    case 2: break;
                    default: break done;
                }

                if(request.requestCount() == 0) {
                    getSession().waitRemaining();
                } else {
                    int id = request.firstId();
                    checkResponse(request.firstRequest(), 101, 0, id, "Close Handle");

                    request.removeFirstId();
                    request.removeFirstRequest();
                    request.subtype = 11;
                }
            } catch(Exception e) {
                if(e instanceof ProtocolException) {
                    request.error = (ProtocolException)e;
                } else {
                    request.error = new ProtocolException(e);
                }
                listener.fireError(request.nonce, request.error.getErrorCode(),
                                  request.error.getMessage(), request.localName, request.description);
                request.subtype = 11;
            }
        }

        if(request.subtype == 11) {
            request.subtype = 99;
            removeRequest(request);
        }
    }

    /**
     * Queues a type-16 request, which dispatchRequests handles with processStatVfs for the current
     * remoteDirectory. Its results appear in getFreeBytes and getAvailableBytes. The method
     * returns the nonce when len is true and "" otherwise.
     */
    public String getCanonicalPath(boolean len) {
        ConnectionState r = newRequest(16);
        r.name = remoteDirectory;

        if(len) return r.nonce;
        awaitRequest(r);
        return "";
    }

    // queries disk space with "statvfs@openssh.com", falling back to "space-available"
    private void processStatVfs(ConnectionState request) {
        // Both queries go out as code 200 (extended) and expect code 201 (-55 as a signed byte) in
        // reply. If the first query fails, its error leads on to the second; if the second also
        // fails, its error is reported.
        done: {
            try {
                switch(request.subtype) {
                    case 0: {
                        BinaryPacketBuffer packet = FileUtils.createEntry((byte)-56);
                        packet.writeString("statvfs@openssh.com");
                        packet.writeString(request.name, getSession().getCharset());
                        request.addId(sendPacket(packet));
                        request.subtype = 2;
                    }
                    case 2: {
                        if(request.requestCount() == 0) {
                            getSession().waitRemaining();
                            break done;
                        }

                        int id = request.firstId();
                        BinaryPacketBuffer response = request.firstRequest();
                        try {
                            checkResponse(response, -55, 0, id, "Statvfs");

                            // The statvfs reply holds eleven 64-bit fields. The first (block
                            // size), third (total blocks) and fourth (free blocks) are used, and
                            // the rest are read only to step past them. With a block size of 4096
                            // and 1000 free blocks, freeBytes is 4096000.
                            long blockSize = response.readLong();
                            response.readLong();
                            long totalBlocks = response.readLong();
                            long freeBlocks = response.readLong();
                            response.readLong();
                            response.readLong();
                            response.readLong();
                            response.readLong();
                            response.readLong();
                            response.readLong();
                            response.readLong();

                            freeBytes = freeBlocks * blockSize;
                            availableBytes = totalBlocks * blockSize;
                            request.subtype = 11;
                        } catch(ProtocolException e) {
                            availableBytes = 0L;
                            freeBytes = 0L;
                            listener.log(e.hashCode(), e.getMessage());
                            request.error = e;
                        }

                        request.removeFirstId();
                        request.removeFirstRequest();
                        if(request.error == null) {
                            request.subtype = 11;
                            break done;
                        }
                        // Reached only with an error, since success left through break done above.
                        request.subtype = 3;
                    }
                    case 3: {
                        BinaryPacketBuffer packet = FileUtils.createEntry((byte)-56);
                        packet.writeString("space-available");
                        packet.writeString(request.name, getSession().getCharset());
                        request.addId(sendPacket(packet));
                        request.subtype = 4;
                    }
                    case 4: {
                        if(request.requestCount() == 0) {
                            getSession().waitRemaining();
                            break done;
                        }

                        int id = request.firstId();
                        BinaryPacketBuffer response = request.firstRequest();
                        try {
                            checkResponse(response, -55, 0, id, "Query avaliable space");

                            long deviceBytes = response.readLong();
                            long deviceFreeBytes = response.readLong();
                            long userBytes = response.readLong();
                            long userFreeBytes = response.readLong();
                            response.readInt();
                            // Device figures are preferred. When the server reports 0 for them,
                            // the per-user figures are used instead.
                            freeBytes = (deviceFreeBytes > 0L) ? deviceFreeBytes : userFreeBytes;
                            availableBytes = (deviceBytes > 0L) ? deviceBytes : userBytes;
                            request.error = null;
                        } catch(ProtocolException e) {
                            availableBytes = 0L;
                            freeBytes = 0L;
                            request.error = e;
                        }
                        request.removeFirstId();
                        request.removeFirstRequest();

                        request.subtype = 11;
                        break;
                    }
                    case 11: break;
                    default: break done;
                }

                // An error left by the fallback query is raised here so that the catch reports it
                // through fireError.
                if(request.error != null) throw request.error;
            } catch(Exception e) {
                if(e instanceof ProtocolException) {
                    request.error = (ProtocolException)e;
                } else {
                    request.error = new ProtocolException(e);
                }
                listener.fireError(request.nonce, request.error.getErrorCode(),
                                  request.error.getMessage(), request.localName, request.description);
                request.subtype = 11;
            }
        }

        if(request.subtype == 11) {
            request.subtype = 99;
            removeRequest(request);
        }
    }

    /**
     * Downloads remoteDirectory + remoteName to localName or to the caller's output stream,
     * starting at startOffset.
     */
    public String download(boolean len) {
        ConnectionState r = newRequest(3);
        if(len) return r.nonce;

        awaitRequest(r);
        return "";
    }

    /**
     * len true uploads (type 4) and false appends (type 5); seed true returns the nonce without
     * waiting.
     */
    public String upload(boolean len, boolean seed) {
        ConnectionState r = newRequest(len ? 4 : 5);
        if(seed) return r.nonce;

        awaitRequest(r);
        return "";
    }

    /**
     * Download steps: 0 prepares the local output, 1 and 2 fetch the remote size, 3 and 4 open the
     * file at the resume position, 5 queues READs, 6 takes DATA or end of file, 7 and 8 close, and
     * 11 finishes. The outer try turns any failure into a finished request with its error
     * reported.
     */
    private void processDownload(ConnectionState request) {
        try {
            if(request.error != null) throw request.error;
            boolean repeat = true;
            // continue jumps to another step at once; reaching the end of the switch ends this
            // pass, and the request resumes at its subtype on the next dispatch.
            while(repeat) {
                switch(request.subtype) {
                    case 0: {
                        try {
                            // request.remaining holds the resume position (startOffset when the
                            // request was made); reads start there.
                            request.offset = request.remaining;

                            // A caller stream is used as given, with autoClose taken from
                            // listener.isOpen(). A local file is opened only when localName is not
                            // empty.
                            if(request.output != null) {
                                request.autoClose = listener.isOpen();
                            } else if(request.localName.length() > 0) {
                                File localFile = new File(request.localName);
                                // An existing file without overwrite is refused unless resuming
                                // (1108), and resuming requires the file to exist (1107). The
                                // stream appends when overwrite is off or a resume is asked for,
                                // so overwrite with a start of 0 truncates the file.
                                if(!request.overwrite && localFile.exists() && request.remaining == 0L) {
                                    throw new ProtocolException(1108, "Cannot download file: LocalFile exists and Overwrite is " +
                                            "set to false.");
                                }
                                if(request.remaining > 0L && !localFile.exists()) {
                                    throw new ProtocolException(1107, "Cannot download file: LocalFile does not exist and " +
                                            "StartByte > 0");
                                }

                                try {
                                    request.output = new FileOutputStream(request.localName,
                                            !request.overwrite || request.remaining > 0L);
                                } catch(IOException x) {
                                    String message = "Cannot create file: " + ProtocolException.describe(x);
                                    throw new ProtocolException(306, message);
                                }
                            }
                        } catch(ProtocolException e) {
                            // Closes whatever was opened before the error leaves. A failure while
                            // closing is ignored, so the first error is the one reported.
                            try {
                                request.closeStreams();
                            } catch(ProtocolException ignored) {
                            }
                            throw e;
                        }

                        String[] cancel = new String[] { "" };
                        listener.fireTransferStart(request.nonce, 1, request.localName,
                                                 request.description, request.name, cancel);
                        // Only the channel-wide start position is reset; this request keeps its
                        // own copy in request.remaining.
                        startOffset = 0L;
                        request.subtype = 1;
                    }
                    case 1: {
                        String path = request.description;
                        if(!path.startsWith(FileUtils.toUnixSeparator(request.utf8, pathSeparator))) {
                            path = FileUtils.combinePath(request.utf8,
                                                                 request.name, path);
                        }
                        BinaryPacketBuffer packet = FileUtils.createEntry(request.followLinks ? (byte)7 : (byte)17);
                        packet.writeString(path, getSession().getCharset());

                        if(version >= 4) {
                            packet.writeInt(0xffff);
                        }
                        request.addId(sendPacket(packet));
                        request.subtype = 2;
                    }
                    case 2: {
                        if(request.requestCount() == 0) {
                            getSession().waitRemaining();
                            break;
                        }

                        int id = request.firstId();
                        BinaryPacketBuffer response = request.firstRequest();

                        checkResponse(response, 105, 0, id, "Get file properties");
                        // The remote size, stored in request.timeout, bounds the read loop and is
                        // the base of the percentage.
                        request.listener = new FileAttributes(response, version);
                        if(request.listener != null) {
                            request.timeout = request.listener.size;
                        }

                        request.removeFirstId();
                        request.removeFirstRequest();
                        request.subtype = 3;
                    }
                    case 3: {
                        // Opens with code 3 at the resume position, using the captured
                        // request.count as flags.
                        BinaryPacketBuffer packet = FileUtils.createFileEntry(request.name, request.description, 3,
                                                       request.remaining, version,
                                                       request.count, request.overwrite, request.utf8,
                                                       pathSeparator, getSession().getCharset());

                        request.addId(sendPacket(packet));
                        request.subtype = 4;
                    }
                    case 4: {
                        if(request.requestCount() == 0) {
                            getSession().waitRemaining();
                            break;
                        }

                        int id = request.firstId();
                        BinaryPacketBuffer response = request.firstRequest();
                        checkResponse(response, 102, 0, id, "Open remote file");
                        request.payload = response.readBlob();

                        request.removeFirstId();
                        request.removeFirstRequest();
                        request.subtype = 5;
                    }
                    case 5: {
                        // Keeps up to request.bufferSize (queueLimit) reads outstanding, each of
                        // request.chunkSize (bufferSize) bytes or what is left. A 100000-byte file
                        // with 32768-byte chunks is read at 0, 32768, 65536 and 98304, the last
                        // read taking 1696 bytes. With a size of 0, one read goes out per pass.
                        while((request.idCount() < request.bufferSize
                                && request.offset < request.timeout)
                                || request.timeout == 0L) {
                            int length = (int)(request.chunkSize < (request.timeout -
                                    request.offset) ? request.chunkSize
                                    : (request.timeout - request.offset));

                            int id = sendPacket(FileUtils.createDataEntry(request.payload,
                                                                        request.offset, length));
                            request.offset += (long)length;
                            request.addId(id);
                            if(request.timeout == 0L) break;
                        }
                        request.subtype = 6;
                    }
                    case 6: {
                        if(request.requestCount() == 0) {
                            getSession().waitRemaining();
                        } else {
                            int id = request.firstId();
                            BinaryPacketBuffer response = request.firstRequest();
                            // Status 1 is allowed; it marks end of file and moves the download on
                            // to CLOSE.
                            checkResponse(response, 103, 1, id, "Read remote file");

                            request.removeFirstId();
                            request.removeFirstRequest();
                            boolean[] cancel = null;
                            if(response.getByte(0) == 103) {
                                boolean truncated = false;
                                byte[] data = response.readBytes(response.readInt());
                                // The maxTransferBytes cap cuts a chunk short and marks it
                                // truncated. With a cap of 50000, 32768 bytes already received and
                                // a 32768-byte chunk, 17232 bytes are kept.
                                if(request.totalBytes > 0L
                                        && (data.length + request.sentBytes) > request.totalBytes) {
                                    data = java.util.Arrays.copyOfRange(data, 0,
                                            (int)(request.totalBytes - request.sentBytes));
                                    truncated = true;
                                }
                                request.sentBytes += data.length;
                                OutputStream output = request.output;
                                if(output != null) {
                                    try {
                                        // With request.count 1 and the isBytesNotContained test
                                        // true, data goes through FileUtils.writeReplaced with
                                        // both byte sequences; otherwise it is written unchanged.
                                        if(request.count == 1 && FileUtils.isBytesNotContained(request.sendBuffer,
                                                                            request.receiveBuffer)) {
                                            FileUtils.writeReplaced(output, data,
                                                    request.receiveBuffer, request.sendBuffer);
                                        } else {
                                            output.write(data);
                                        }
                                    } catch(IOException e) {
                                        String message = "Cannot write LocalFile: " + ProtocolException.describe(e);
                                        throw new ProtocolException(304, message);
                                    }
                                }

                                // Percentage of the remote size received, for example 50000 of
                                // 200000 bytes gives 25; an unknown size reports -1.
                                int percentCompleted = (request.timeout != 0L)
                                        ? (int)((double)request.sentBytes /
                                                request.timeout * 100.0)
                                        : -1;
                                // The truncation flag becomes the listener's cancel slot, so
                                // either a cut at the cap or a listener setting it ends the
                                // download once pending reads are answered.
                                cancel = new boolean[] { truncated };
                                listener.fireTransferProgress(request.nonce, 1, request.localName,
                                        request.description, request.name,
                                        request.sentBytes, percentCompleted, data, cancel);
                            } else if(packetType(response) == 101 && response.readIntAt(5) == 1) {
                                request.subtype = 7;
                                continue;
                            }

                            // When every outstanding read is answered, more are queued unless the
                            // transfer was cancelled or cut, or all requested bytes have been
                            // asked for; otherwise the file is closed.
                            if(request.idCount() == 0) {
                                if(!cancel[0] && request.offset != request.timeout) {
                                    request.subtype = 5;
                                    continue;
                                }
                                request.subtype = 7;
                                continue;
                            }
                        }
                        break;
                    }
                    case 7: {
                        BinaryPacketBuffer packet = FileUtils.createEntry((byte)4);
                        packet.writeBlob(request.payload);

                        request.addId(sendPacket(packet));
                        request.subtype = 8;
                    }
                    case 8: {
                        if(request.requestCount() == 0) {
                            getSession().waitRemaining();
                            break;
                        }

                        int id = request.firstId();
                        checkResponse(request.firstRequest(), 101, 0, id, "Close file handle");

                        request.removeFirstId();
                        request.removeFirstRequest();
                        request.subtype = 11;
                        break;
                    }
                    default:
                        break;
                }
                repeat = false;
            }
        } catch(Exception e) {
            if(e instanceof ProtocolException) {
                request.error = (ProtocolException)e;
            } else {
                request.error = new ProtocolException(e);
            }
            listener.fireError(request.nonce, request.error.getErrorCode(),
                    request.error.getMessage(), request.localName, request.description);
            request.subtype = 11;
        }

        // Streams are closed first. A failing STATUS (error 1103) deletes the local file. With
        // preserveTimestamps and attributes at hand, the remote modification time is applied to
        // the local file before the completion event.
        if(request.subtype == 11) {
            request.closeStreams();
            if(request.error != null && request.error.getErrorCode() == 1103) {
                new File(request.localName).delete();
            }
            listener.fireTransferEnd(request.nonce, 1, request.localName,
                                        request.description, request.name);
            if(request.preserveTimestamps && request.listener != null) {
                setModificationTime(request.localName, request.listener.modifiedTime,
                		  request.listener.accessTime, request.listener.creationTime);
            }

            if(!StringUtil2.isEmpty(request.nonce)) {
                int errorCode = (request.error == null) ? 0 : request.error.getErrorCode();
                String errorMessage = (request.error == null) ? "" : request.error.getMessage();
                listener.fireDownloadComplete(request.nonce, errorCode, errorMessage,
                                     request.localName, request.description, request.name);
            }

            request.subtype = 99;
            removeRequest(request);
        }
    }

    /**
     * Upload and append steps: 0 opens the local input and measures it, 1 and 2 stat the remote
     * file (appends only), 3 and 4 open it, 5 queues WRITEs, 6 takes their acknowledgements, 7 and
     * 8 close, 9 and 10 set the remote times, and 11 finishes.
     */
    private void processUpload(ConnectionState request) {
        try {
            if(request.error != null) throw request.error;
            boolean repeat = true;
            while(repeat) {
                switch(request.subtype) {
                    case 0: {
                        long[] fileSize = new long[] { 0L };
                        InputStream input = null;
                        try {
                            if(request.input == null) {
                                input = FileTransfer.openUploadFile(request.localName, fileSize, request.remaining);
                            }
                        } catch(ProtocolException e) {
                            if(input != null) {
                                try {
                                    input.close();
                                } catch(IOException ignored) {
                                }
                            }
                            throw e;
                        }
                        request.offset = request.remaining;

                        // Uploads open the remote file directly (case 3). Appends first read its
                        // attributes (case 1) to learn the current size.
                        if(request.type == 4) {
                            request.subtype = 3;
                        } else if(request.type == 5) {
                            request.subtype = 1;
                        }

                        try {
                            // A caller stream skips the resume bytes itself; failing to skip is
                            // logged and the upload goes on.
                            if(request.input != null) {
                                try {
                                    if(request.remaining > 0L) {
                                        request.input.skip(request.remaining);
                                    }
                                } catch(IOException x) {
                                    listener.log(305, "Failed to skip '" + request.remaining + "' bytes for upload " +
                                            "stream.");
                                }
                                request.autoClose = listener.isOpen();
                                try {
                                    // For a caller stream, the total is what available() reports,
                                    // plus the resume position for uploads so that progress counts
                                    // from the start of the file. For example, 60000 available and
                                    // a resume at 40000 give 100000. If available() fails, the
                                    // total stays unchanged.
                                    request.timeout = request.input.available() +
                                    (request.type == 4 ? request.remaining : 0L);
                                } catch(Exception ignored) {
                                }
                            } else {
                                // The input opened above is owned by this request and closed when
                                // it finishes.
                                request.input = input;
                                request.autoClose = true;
                                request.timeout = fileSize[0] -
                                        (request.type == 4 ? 0L : request.remaining);
                            }

                            // Upload progress starts at the resume position, matching the total
                            // computed above.
                            if(request.type == 4) {
                                request.lastActivity = request.remaining;
                            }
                        } catch(ProtocolException x) {
                            try {
                                request.closeStreams();
                            } catch(ProtocolException ignored) {
                            }
                            throw x;
                        }
                        String[] cancel = new String[] { "" };
                        listener.fireTransferStart(request.nonce, 0, request.localName,
                                                 request.description, request.name, cancel);
                        // This pass ends after fireTransferStart; the remote side is contacted on
                        // the next dispatch.
                        break;
                    }
                    case 1: {
                        String descriptionToUse = request.description;
                        if(!descriptionToUse.startsWith(FileUtils.toUnixSeparator(request.utf8, pathSeparator))) {
                            descriptionToUse = FileUtils.combinePath(request.utf8,
                                                                 request.name, request.description);
                        }

                        BinaryPacketBuffer packet = FileUtils.createEntry((byte)17);
                        packet.writeString(descriptionToUse, getSession().getCharset());
                        if(version >= 4) {
                            packet.writeInt(0xffff);
                        }
                        request.addId(sendPacket(packet));
                        request.subtype = 2;
                    }
                    case 2: {
                        if(request.requestCount() == 0) {
                            getSession().waitRemaining();
                            break;
                        }

                        int id = request.firstId();
                        BinaryPacketBuffer response = request.firstRequest();
                        try {
                            // A failed stat is ignored. Without attributes, the append keeps
                            // request.offset from the resume position instead of the remote size.
                            checkResponse(response, 105, 0, id, "Get file properties");
                            request.listener = new FileAttributes(response, version);
                        } catch(ProtocolException ignored) {
                        }

                        request.removeFirstId();
                        request.removeFirstRequest();
                        request.subtype = 3;
                    }
                    case 3: {
                        BinaryPacketBuffer packet = FileUtils.createFileEntry(request.name, request.description,
                                                 request.type, request.remaining,
                                                 version, request.count, request.overwrite,
                                                 request.utf8, pathSeparator, getSession().getCharset());

                        request.addId(sendPacket(packet));
                        request.subtype = 4;
                    }
                    case 4: {
                        if(request.requestCount() == 0) {
                            getSession().waitRemaining();
                            break;
                        }

                        int id = request.firstId();
                        BinaryPacketBuffer response = request.firstRequest();
                        checkResponse(response, 102, 0, id, "Open remote file");
                        request.payload = response.readBlob();

                        // Appends write from the remote file's current size.
                        if(request.type == 5 && request.listener != null) {
                            request.offset = request.listener.size;
                        }

                        startOffset = 0L;
                        request.removeFirstId();
                        request.removeFirstRequest();
                        request.subtype = 5;
                    }
                    case 5: {
                        // Keeps up to request.bufferSize (queueLimit) writes outstanding, each
                        // filled with at most request.chunkSize bytes read from the input.
                        while(request.idCount() < request.bufferSize) {
                            if(request.pipelineReads && request.callback == null) {
                                request.callback = new CertificateLoader().create(request.capacity);
                            }

                            request.buffer = new byte[request.chunkSize];
                            try {
                                int read = request.input.read(request.buffer, 0,
                                                                       request.buffer.length);
                                if(read > 0) {
                                    // createReplacedEntry also gets request.count and both byte
                                    // sequences, as the download path does when it writes received
                                    // data.
                                    request.addId(sendPacket(FileUtils.createReplacedEntry(request.payload,
                                            request.offset, request.buffer, 0, read,
                                            request.count, request.sendBuffer,
                                            request.receiveBuffer)));
                                    request.offset += (long)read;
                                    request.lastActivity += (long)read;
                                    continue;
                                }
                                // With pipelined reads, an empty read is retried while the
                                // callback's remaining(now) is positive. The callback is rebuilt
                                // after each acknowledged write, which restarts that allowance.
                                if(request.pipelineReads && request.callback.remaining(CertificateLoader.now()) > 0) {
                                    continue;
                                }

                                // End of input: close at once if nothing is outstanding, otherwise
                                // collect acknowledgements first.
                                if(request.idCount() == 0) {
                                    request.subtype = 7;
                                } else {
                                    request.subtype = 6;
                                }
                            } catch(IOException e) {
                                String message = "Cannot read LocalFile: " + ProtocolException.describe(e);
                                throw new ProtocolException(305, message);
                            }
                            break;
                        }

                        // continue restarts the switch when the loop picked a new step; a full
                        // queue falls through to case 6.
                        if(request.subtype != 5) {
                            continue;
                        }
                        request.subtype = 6;
                    }
                    case 6: {
                        if(request.requestCount() == 0) {
                            getSession().waitRemaining();
                        } else {
                            int id = request.firstId();
                            checkResponse(request.firstRequest(), 101, 0, id, "Write remote file");
                            request.removeFirstId();
                            request.removeFirstRequest();

                            // Percentage sent, for example 65536 of 100000 bytes gives 65.
                            // Pipelined uploads and unknown totals report -1.
                            int percentCompleted = (request.timeout != 0L && !request.pipelineReads)
                                    ? (int)((double)request.lastActivity /
                                            request.timeout * 100.0)
                                    : -1;

                            boolean[] cancel = new boolean[] { false };
                            listener.fireTransferProgress(request.nonce, 0, request.localName,
                                    request.description, request.name, request.lastActivity,
                            percentCompleted, request.buffer, cancel);

                            if(request.pipelineReads) {
                            	request.callback = new CertificateLoader().create(request.capacity);
                            }

                            if(request.idCount() == 0) {
                                // When all writes are acknowledged, reading continues unless the
                                // listener cancelled or, without pipelining, every expected byte
                                // was sent.
                                if(!cancel[0] && (request.lastActivity != request.timeout
                                        || request.pipelineReads)) {
                                    request.subtype = 5;
                                    continue;
                                }
                                request.subtype = 7;
                                continue;
                            }
                        }
                        break;
                    }
                    case 7: {
                        BinaryPacketBuffer packet = FileUtils.createEntry((byte)4);
                        packet.writeBlob(request.payload);

                        request.addId(sendPacket(packet));
                        request.subtype = 8;
                    }
                    case 8: {
                        if(request.requestCount() == 0) {
                            getSession().waitRemaining();
                            break;
                        }

                        int id = request.firstId();
                        BinaryPacketBuffer response = request.firstRequest();
                        checkResponse(response, 101, 0, id, "Close file handle");
                        // The handle is closed and is no longer kept in the request.
                        request.payload = null;
                        request.removeFirstId();
                        request.removeFirstRequest();

                        // After a successful close the upload goes on to set the remote times when
                        // preserveTimestamps is on; otherwise it finishes.
                        if(packetType(response) == 101) {
                            if(request.preserveTimestamps) {
                                request.subtype = 9;
                                continue;
                            }
                            request.subtype = 11;
                            continue;
                        }
                        break;
                    }
                    case 9: {
                        // buildSetTimesPacket carries the local file's modification time.
                        request.addId(sendPacket(buildSetTimesPacket(request)));
                        request.subtype = 10;
                    }
                    case 10: {
                        if(request.requestCount() == 0) {
                            getSession().waitRemaining();
                            break;
                        }

                        int id = request.firstId();
                        checkResponse(request.firstRequest(), 101, 0, id, "Set file properties");
                        request.removeFirstId();
                        request.removeFirstRequest();
                        request.subtype = 11;
                        break;
                    }
                    default:
                        break;
                }
                repeat = false;
            }
        } catch(Exception e) {
            if(e instanceof ProtocolException) {
                request.error = (ProtocolException)e;
            } else {
                request.error = new ProtocolException(e);
            }
            listener.fireError(request.nonce, request.error.getErrorCode(),
                              request.error.getMessage(),
                              request.localName, request.description);
            request.subtype = 11;
        }

        // Appends and uploads report through separate completion events, chosen by request.type.
        if(request.subtype == 11) {
            request.closeStreams();
            listener.fireTransferEnd(request.nonce, 0, request.localName,
                                        request.description, request.name);

            if(!StringUtil2.isEmpty(request.nonce)) {
                int errorCode = (request.error == null) ? 0 : request.error.getErrorCode();
                String errorMessage = (request.error == null) ? "" : request.error.getMessage();
                if(request.type == 5) {
                    listener.fireAppendComplete(request.nonce, errorCode, errorMessage,
                                         request.localName,
                                         request.description,
                                         request.name);
                }
                if(request.type == 4) {
                    listener.fireUploadComplete(request.nonce, errorCode, errorMessage,
                                         request.localName,
                                         request.description,
                                         request.name);
                }
            }

            request.subtype = 99;
            removeRequest(request);
        }
    }

    /**
     * Reads the byte at offset 0 without moving the cursor, so it can be called before or after
     * the body has been parsed.
     */
    protected byte packetType(BinaryPacketBuffer packet) {
        return packet.getByte(0);
    }

    /**
     * Server-role STATUS reply: the id goes at offset 5, after the 4-byte length and the type
     * byte. Then come the code, its text from FileUtils.errorMessage and the language tag.
     */
    private void sendStatus(int requestId, int statusCode) {
        String description = FileUtils.errorMessage(statusCode);
        BinaryPacketBuffer packet = FileUtils.createEntry((byte)101);
        packet.writeIntAt(5, (long)requestId);
        packet.writeInt(statusCode);
        packet.writeString(description, "UTF8");
        packet.writeString(language);

        sendPacket(packet);
    }

    /**
     * Clamps the client's version to at least 1 and at most maxVersion: a client at 6 with
     * maxVersion 3 gets 3. Only above 3 does the reply add the "newline" extension holding
     * contentEncoding.
     */
    private void handleVersion(BinaryPacketBuffer request) {
        int clientVersion = request.readInt();
        if(clientVersion <= 0) {
            clientVersion = 1;
        }
        negotiatedVersion = Math.min(clientVersion, maxVersion);
        getSession().logMessage("Negotiated SFTP protocol draft version: " + negotiatedVersion);

        BinaryPacketBuffer reply = FileUtils.createEntry((byte)2);
        reply.writeInt(negotiatedVersion);
        if(negotiatedVersion > 3) {
            reply.writeString("newline");
            reply.writeString(StringUtil2.bytesToString(contentEncoding));
        }

        sendPacket(reply);
    }

    private void handleEmptyReply(BinaryPacketBuffer request) {
        // not handled
    }

    /**
     * Routed here for code 11. The path goes to serverCallbacks.listDirectory, and the reply is
     * either a HANDLE with the string it filled in or a STATUS with its error code.
     */
    private void handleRealPath(BinaryPacketBuffer request) {
        int requestId = request.readInt();
        String path = request.readString("UTF8");
        String[] handleOut = new String[]{ "" };
        int[] errorCodeOut = new int[]{ 0 };

        if(serverCallbacks != null) {
            serverCallbacks.listDirectory(path, handleOut, errorCodeOut);
        }

        if(errorCodeOut[0] == 0) {
            BinaryPacketBuffer reply = FileUtils.createEntry((byte)102);
            reply.writeIntAt(5, (long)requestId);
            reply.writeString(handleOut[0]);

            sendPacket(reply);
        } else {
            sendStatus(requestId, errorCodeOut[0]);
        }
    }

    private void handleIgnoredAck(BinaryPacketBuffer request) {
        // not handled
    }

    /**
     * Passes the handle string to serverCallbacks.closeHandle and answers with the code it
     * returns; 0 when no callbacks are set.
     */
    private void handleClose(BinaryPacketBuffer request) {
        int requestId = request.readInt();
        String handle = request.readString();
        int[] operationResultOut = new int[]{ 0 };

        if(serverCallbacks != null) {
            serverCallbacks.closeHandle(handle, operationResultOut);
        }

        sendStatus(requestId, operationResultOut[0]);
    }

    /**
     * Serves codes 7, 8 and 17. Flags default to 65535 and are read from the request only above
     * version 3. followLinks is true only for code 8. Without callbacks, an empty FileAttributes
     * is sent back.
     */
    private void handleStatReply(BinaryPacketBuffer request) {
        int requestId = request.readInt();
        String targetPath = request.readString("UTF8");
        int targetFlags = 65535;

        if(negotiatedVersion > 3) {
            targetFlags = request.readInt();
        }

        boolean followLinks = (packetType(request) == 8);
        int[] operationResultOut = new int[]{ 0 };
        FileAttributes attributes = new FileAttributes();

        if(serverCallbacks != null) {
            serverCallbacks.fetchAttributes(targetPath, followLinks, targetFlags, attributes, operationResultOut);
        }

        if(operationResultOut[0] == 0) {
            BinaryPacketBuffer reply = FileUtils.createEntry((byte)105);
            reply.writeIntAt(5, (long)requestId);
            attributes.writeTo(reply, negotiatedVersion);

            sendPacket(reply);
        } else {
            sendStatus(requestId, operationResultOut[0]);
        }
    }

    /**
     * Routed here for code 13; the path goes to serverCallbacks.removeFile.
     */
    private void handleRemoveDirectory(BinaryPacketBuffer request) {
        int requestId = request.readInt();
        String path = request.readString("UTF8");
        int[] operationResultOut = new int[]{ 0 };

        if(serverCallbacks != null) {
            serverCallbacks.removeFile(path, operationResultOut);
        }

        sendStatus(requestId, operationResultOut[0]);
    }

    /**
     * A flags word follows the two paths only above version 3; otherwise 0 is passed on.
     */
    private void handleRename(BinaryPacketBuffer request) {
        int requestId = request.readInt();
        String oldPath = request.readString("UTF8");
        String newPath = request.readString("UTF8");
        int renameFlags = 0;

        if(negotiatedVersion > 3) {
            renameFlags = request.readInt();
        }
        int[] operationResultOut = new int[]{ 0 };

        if(serverCallbacks != null) {
            serverCallbacks.renameFile(oldPath, newPath, renameFlags, operationResultOut);
        }

        sendStatus(requestId, operationResultOut[0]);
    }

    /**
     * Routed here for code 15; the path goes to serverCallbacks.removeDirectory.
     */
    private void handleMakeDirectory(BinaryPacketBuffer request) {
        int requestId = request.readInt();
        String directoryPath = request.readString("UTF8");
        int[] operationResultOut = new int[]{ 0 };

        if(serverCallbacks != null) {
            serverCallbacks.removeDirectory(directoryPath, operationResultOut);
        }

        sendStatus(requestId, operationResultOut[0]);
    }

    /**
     * Routed here for code 14; the path and the attribute block after it go to
     * serverCallbacks.makeDirectory.
     */
    private void handleSetStat(BinaryPacketBuffer request) {
        int requestId = request.readInt();
        String filePath = request.readString("UTF8");
        FileAttributes attributes = new FileAttributes(request, negotiatedVersion);
        int[] operationResultOut = new int[]{ 0 };

        if(serverCallbacks != null) {
            serverCallbacks.makeDirectory(filePath, attributes, operationResultOut);
        }

        sendStatus(requestId, operationResultOut[0]);
    }

    /**
     * Serves codes 9 and 10; followLinks is true only for code 10.
     */
    private void handleSetAttributes(BinaryPacketBuffer request) {
        int requestId = request.readInt();
        String targetPath = request.readString("UTF8");
        boolean followLinks = (packetType(request) == 10);
        FileAttributes attributes = new FileAttributes(request, negotiatedVersion);
        int[] operationResultOut = new int[]{ 0 };

        if(serverCallbacks != null) {
            serverCallbacks.applyAttributes(targetPath, followLinks, attributes, operationResultOut);
        }

        sendStatus(requestId, operationResultOut[0]);
    }

    /**
     * From version 5 on, an extra int comes before the flags word that older layouts carry. Both
     * go to serverCallbacks.openFile together with the parsed attributes.
     */
    private void handleCreateFile(BinaryPacketBuffer request) {
        int requestId = request.readInt();
        String filename = request.readString("UTF8");
        int targetFlags = 0;

        if(negotiatedVersion >= 5) {
            targetFlags = request.readInt();
        }
        int requestedFlags = request.readInt();
        FileAttributes attributes = new FileAttributes(request, negotiatedVersion);
        int[] operationResultOut = new int[]{ 0 };
        String[] handleOut = new String[]{ "" };

        if(serverCallbacks != null) {
            serverCallbacks.openFile(filename, targetFlags, requestedFlags, attributes, handleOut, operationResultOut);
        }

        if(operationResultOut[0] == 0) {
            BinaryPacketBuffer reply = FileUtils.createEntry((byte)102);
            reply.writeIntAt(5, (long)requestId);
            reply.writeString(handleOut[0]);

            sendPacket(reply);
        } else {
            sendStatus(requestId, operationResultOut[0]);
        }
    }

    /**
     * Allocates the full requested length and answers with only the bytesRead bytes the callback
     * filled; without callbacks that is an empty DATA reply.
     */
    private void handleReadBlock(BinaryPacketBuffer request) {
        int requestId = request.readInt();
        String handleData = request.readString();
        long offset = request.readLong();
        int length = request.readInt();
        int[] operationResultOut = new int[]{ 0 };
        byte[] blockBuffer = new byte[length];

        int bytesRead = (serverCallbacks == null) ? 0 :
            serverCallbacks.readFileData(handleData, offset, length, blockBuffer, operationResultOut);

        if(operationResultOut[0] == 0) {
            BinaryPacketBuffer reply = FileUtils.createEntry((byte)103);
            reply.writeIntAt(5, (long)requestId);
            reply.writeLengthPrefixed(blockBuffer, 0, bytesRead);

            sendPacket(reply);
        } else {
            sendStatus(requestId, operationResultOut[0]);
        }
    }

    /**
     * Hands the received block and its offset to serverCallbacks.writeFileData and answers with
     * the resulting code.
     */
    private void handleWriteBlock(BinaryPacketBuffer request) {
        int requestId = request.readInt();
        String handleData = request.readString();
        long offset = request.readLong();
        byte[] blockData = request.readBlob();
        int[] operationResultOut = new int[]{ 0 };

        if(serverCallbacks != null) {
            serverCallbacks.writeFileData(handleData, blockData, offset, operationResultOut);
        }

        sendStatus(requestId, operationResultOut[0]);
    }

    private void handleIgnoredAckExtended(BinaryPacketBuffer request) {
        // not handled
    }

    /**
     * Write steps: 0 picks a cached handle or opens the file (1 and 2), 3 queues up to 5 WRITEs,
     * and 4 takes acknowledgements until limit bytes are confirmed. An open error beyond the retry
     * count propagates out of dispatchRequests to writeBlock, which removes the request.
     */
    private boolean processWriteBlock(ConnectionState r) {
        boolean progressed = true;
        switch(r.subtype) {
            case 0: {
                if(r.payload == null) {
                    r.subtype = 1;
                } else {
                    r.subtype = 3;
                }
            } break;
            case 1: {
                BinaryPacketBuffer packet = FileUtils.buildFileEntry(r.name, r.description, r.type, r.offset,
                        version, openFlags, 2, utf8Paths, pathSeparator, getSession().getCharset());
                r.addId(sendPacket(packet));
                r.subtype = 2;
            } break;
            case 2: {
                if(r.requestCount() == 0) { progressed = false; break; }

                int packetId = r.firstId();
                boolean success = true;
                BinaryPacketBuffer response = r.firstRequest();
                try {
                    checkResponse(response, 102, 0, packetId, "Open remote file");
                } catch(ProtocolException e) {
                    success = false;
                    // A failed open closes the cached handles for the path and tries again.
                    // r.priority counts the failures and is reset to 0 on success; once it exceeds
                    // 5, the error is thrown.
                    r.priority++;
                    evictPath(r.name, r.description);
                    if(r.priority > 5) {
                        throw e;
                    }
                }
                if(success) {
                    r.priority = 0;
                    r.payload = response.readBlob();
                }
                r.removeFirstId();
                r.removeFirstRequest();

                if(success) {
                    r.subtype = 3;
                } else {
                    r.subtype = 1;
                }
                if(success) {
                    // A fresh handle is cached so that later writes to the same path skip the
                    // open.
                    cacheBlock(r.name + r.description, false, r.payload);
                }
            } break;
            case 3: {
                // Chunks are at most bufferSize bytes. With limit 80000 and 32768-byte chunks,
                // three writes of 32768, 32768 and 14464 bytes go out, and r.lastActivity counts
                // the bytes sent.
                while(r.idCount() < 5 && r.lastActivity < r.limit) {
                    try {
                        int bytesToWrite = r.limit - (int)r.lastActivity > bufferSize
                                ? bufferSize : r.limit - (int)r.lastActivity;
                        int packetId = sendPacket(FileUtils.createReplacedEntry(r.payload,
                                r.offset, r.buffer, (int)r.lastActivity, bytesToWrite, openFlags,
                                pathEncoding, contentEncoding));
                        touchBlock(r.name + r.description, false);
                        r.offset += (long)bytesToWrite;
                        r.lastActivity += (long)bytesToWrite;
                        r.addId(packetId);
                    } catch(IOException e) {}
                }
                r.subtype = 4;
            } break;
            case 4: {
                if(r.requestCount() == 0) { progressed = false; break; }

                int packetId = r.firstId();
                // If the id still expected is lower than the id of the first stored reply, the
                // step reports no progress and waits.
                if(packetId < r.firstRequest().readIntAt(1)) {
                    progressed = false;
                    break;
                }

                checkResponse(r.firstRequest(), 101, 0, packetId, "Write remote file");
                r.removeFirstId();
                r.removeFirstRequest();
                int percentCompleted = -1;
                boolean[] cancel = new boolean[]{ false };
                try {
                	// The progress fields are visible only while fireTransferProgress runs; the
                	// finally block clears them even if the listener throws.
                	progressBytes = r.startOffset;
                	progressPath = r.name;

                    listener.fireTransferProgress(r.nonce, 0, r.localName, r.description, r.name, r.lastActivity, percentCompleted,
                            r.buffer, cancel);
                } finally {
                	progressBytes = 0L;
                	progressPath = "";
                }
                // The request ends once nothing is outstanding and every byte was sent; otherwise
                // the next batch is queued.
                if(r.idCount() == 0) {
                    if(r.lastActivity == r.limit) {
                        r.subtype = 99;
                        removeRequest(r);
                        break;
                    }
                    r.subtype = 3;
                }
            } break;
            default: {}
        }
        return progressed;
    }

    /**
     * Mirror of processWriteBlock for reads into r.buffer: same handle cache (read mode), same
     * retry limit, up to 5 READs outstanding, and completion once limit bytes are covered.
     */
    private boolean processReadBlock(ConnectionState r) {
        boolean progressed = true;
        switch(r.subtype) {
            case 0: {
                if(r.payload == null) {
                    r.subtype = 1;
                } else {
                    r.subtype = 3;
                }
            } break;
            case 1: {
                BinaryPacketBuffer packet = FileUtils.createFileEntry(r.name, r.description, r.type, r.offset,
                        version, openFlags, overwrite, utf8Paths, pathSeparator, getSession().getCharset());
                r.addId(sendPacket(packet));
                r.subtype = 2;
            } break;
            case 2: {
                if(r.requestCount() == 0) { progressed = false; break; }

                int packetId = r.firstId();
                boolean success = true;
                BinaryPacketBuffer response = r.firstRequest();
                try {
                    checkResponse(response, 102, 0, packetId, "Open remote file");
                } catch(ProtocolException e) {
                    success = false;
                    evictPath(r.name, r.description);
                    r.priority++;
                    if(r.priority > 5) {
                        throw e;
                    }
                }
                if(success) {
                    r.priority = 0;
                    r.payload = response.readBlob();
                }
                r.removeFirstId();
                r.removeFirstRequest();

                if(success) {
                    r.subtype = 3;
                } else {
                    r.subtype = 1;
                }
                if(success) {
                    cacheBlock(r.name + r.description, true, r.payload);
                }
            } break;
            case 3: {
                // Reads cover limit bytes from r.startOffset. With limit 50000 from offset 1000
                // and 32768-byte chunks, reads go out at 1000 for 32768 bytes and at 33768 for
                // 17232 bytes.
                while(r.idCount() < 5 && r.offset - r.startOffset < r.limit) {
                    int bytesToRead = (int)(bufferSize < (r.limit + r.startOffset - r.offset)
                            ? bufferSize
                            : (r.limit + r.startOffset - r.offset));
                    int packetId = sendPacket(FileUtils.createDataEntry(r.payload, r.offset, bytesToRead));
                    touchBlock(r.name + r.description, true);
                    r.offset += (long)bytesToRead;
                    r.addId(packetId);
                }
                r.subtype = 4;
            } break;
            case 4: {
                if(r.requestCount() == 0) { progressed = false; break; }

                int packetId = r.firstId();
                if(packetId < r.firstRequest().readIntAt(1)) {
                    progressed = false;
                    break;
                }
                BinaryPacketBuffer response = r.firstRequest();
                checkResponse(response, 103, 1, packetId, "Read remote file");
                if(response.getByte(0) == 103) {
                    int dataLength = response.readInt();
                    // Data lands at r.sentBytes inside r.buffer, so the buffer must hold limit
                    // bytes; a STATUS reply adds nothing.
                    response.readInto(r.buffer, (int) r.sentBytes, dataLength);
                    r.sentBytes += dataLength;
                }
                r.removeFirstRequest();
                r.removeFirstId();
                if(r.idCount() == 0) {
                    // Finished when all limit bytes arrived or were requested and nothing is
                    // outstanding.
                    if(r.sentBytes != r.limit && r.offset - r.startOffset != r.limit) {
                        r.subtype = 3;
                        break;
                    }
                    r.subtype = 99;
                    removeRequest(r);
                }
            } break;
            default: {}
        }
        return progressed;
    }

    /**
     * Appends "/" when missing: "/a" becomes "/a/" and "/a/" stays as it is.
     */
    private String ensureTrailingSlash(String in) {
        return !StringUtil2.isEmpty(in) && !in.endsWith("/") ? in + "/" : in;
    }

    /**
     * Blocking REALPATH. The result returned in r.name always ends with PathConstants.SEPARATOR;
     * on failure awaitRequest throws.
     */
    private String canonicalizePath(String dir) {
        ConnectionState r = newRequest(22);
        r.name = dir;
        awaitRequest(r);
        return r.name;
    }

    /**
     * Sends REALPATH (code 16) for request.name and replaces it with the first name of the NAME
     * reply. Status 2 is allowed through checkResponse so that it can be turned into error 1106.
     */
    private void processCanonicalize(ConnectionState request) {
        done: {
            try {
                switch(request.subtype) {
                    case 0: {
                        BinaryPacketBuffer packet = FileUtils.createEntry((byte)16);
                        packet.writeString(request.name, getSession().getCharset());
                        // Only the values 2 and 3 add the extra byte after the path.
                        if(request.linkType == 2 || request.linkType == 3) {
                            packet.writeByte((byte)request.linkType);
                        }
                        request.addId(sendPacket(packet));
                        request.subtype = 2;
                        break;
                    }
                    case 2: break;
                    default: break done;
                }

                if(request.requestCount() == 0) {
                    getSession().waitRemaining();
                } else {
                    int id = request.firstId();
                    BinaryPacketBuffer response = request.firstRequest();

                    checkResponse(response, 104, 2, id, "Canonicalize path");
                    request.removeFirstId();
                    request.removeFirstRequest();

                    // The int at offset 5 is the status code of a STATUS reply.
                    if(response.readIntAt(5) == 2) {
                        String message = "Cannot resolve path \"" + request.name +
                                "\": path does not exist.";
                        throw new ProtocolException(1106, message);
                    }

                    response.readInt();
                    request.name = response.readString(getSession().getCharset());
                    // A trailing separator is added, so the path can serve directly as a base for
                    // joins.
                    if(!request.name.endsWith(PathConstants.SEPARATOR)) {
                        request.name = request.name + PathConstants.SEPARATOR;
                    }
                    request.subtype = 11;
                }
            } catch(Exception e) {
                if(e instanceof ProtocolException) {
                    request.error = (ProtocolException)e;
                } else {
                    request.error = new ProtocolException(e);
                }
                listener.fireError(request.nonce, request.error.getErrorCode(),
                                  request.error.getMessage(),
                                  request.localName, request.description);
                request.subtype = 11;
            }
        }

        if(request.subtype == 11) {
            request.subtype = 99;
            removeRequest(request);
        }
    }

    /**
     * Finishes the CLOSE requests queued by queueHandleRelease once their reply is attached. A
     * status other than 0 throws out of processResponses; only an OK status leads to removal here.
     */
    private void abortRequest(ConnectionState request) {
        switch(request.subtype) {
            case 2: {
                if(request.requestCount() == 0) {
                    break;
                }

                checkResponse(request.firstRequest(), 101, 0, request.firstId(), "Close file handle");
                request.removeFirstId();
                request.removeFirstRequest();

                removeRequest(request);
            } break;
            default: {}
        }
    }

    /**
     * From version 4 on, with a handle in request.payload, it builds a set-by-handle packet (code
     * 10); otherwise a set-by-path packet (code 9) for remoteDirectory + description. Flags 56 and
     * the local file's modification time are then written. On failure it logs error 1100 and
     * returns whatever packet exists, or null.
     */
    private BinaryPacketBuffer buildSetTimesPacket(ConnectionState request) {
        BinaryPacketBuffer packet = null;
        try {
            if(version >= 4 && request.payload != null) {
                packet = FileUtils.createEntry((byte)10);
                packet.writeBlob(request.payload);
            } else {
                String filePath = FileUtils.combinePath(utf8Paths, remoteDirectory,
                        request.description);
                packet = FileUtils.createEntry((byte)9);
                packet.writeString(filePath, getSession().getCharset());
            }
            FileAttributes attributes = new FileAttributes();
            File localFile = new File(request.localName);
            attributes.setFlags(56);
            attributes.setModifiedTime(localFile.lastModified());
            attributes.writeTo(packet, version);
        } catch(Exception x) {
            listener.log(1100, "Failed to set remote file times. (" + ProtocolException.describe(x) + ")");
        }
        return packet;
    }

    /**
     * Only a positive modification time is applied to the local file; the access and creation
     * times are accepted as arguments.
     */
    private void setModificationTime(String fileName, long modifiedTime, long accessTime, long createTime) {
        File localFile = new File(fileName);
        if(modifiedTime > 0L) {
            try {
                localFile.setLastModified(modifiedTime);
            } catch(Exception x) {
                listener.log(1100, "Failed to set last modified time. (file: " + fileName + ")");
            }
        }
    }

    /**
     * Waits under lock until the session's key exchange is done. It then writes the length,
     * assigns an id in the client role and sends the bytes. The finally block logs the packet and
     * notifies lock, waking any thread waiting in processResponses.
     */
    private int sendPacket(BinaryPacketBuffer packet) {
        int requestId;

        synchronized(lock) {
            // getSession() is called before the null test in the loop body, so a session must
            // already be attached here.
            while(!getSession().isKeyExchangeDone()) {
                // wait until the session can send
                if(getSession() != null) getSession().waitRemaining();
            }
            requestId = 0;
        }

        try {
            // The length field excludes its own 4 bytes: a 13-byte packet gets 9.
            packet.writeIntAt(0, (long)(packet.length() - 4));
            // INIT (code 1) has no request id, and server-role replies already hold the client's
            // id, so both keep id 0.
            if(directMode && packet.getByte(4) != 1) {
                requestId = ++requestCounter;
                packet.writeIntAt(5, (long)requestId);
            }
            writeData(packet.toByteArray(), 0, packet.length());
            return requestId;
        } finally {
            // Outgoing packets are logged through whichever session type is attached in the client
            // role, or traced through the callbacks in the server role.
            if(directMode) {
                if(getSession() instanceof SftpSessionBase) {
                    ((SftpSessionBase)getSession()).logPacket(packet, true);
                } else {
                	((SftpClient)getSession()).logPacket(packet, true);
                }
            } else if(serverCallbacks != null) {
                serverCallbacks.traceRequest(packet, true);
            }

        	// Notifying after each send lets a thread waiting in processResponses retry without
        	// waiting the full 20 ms.
        	synchronized(lock) {
        		HashtableUtil.notifyLock(lock);
        	}
        }
    }

    /**
     * Rewinds and validates a reply. The id must match, except for VERSION. A STATUS passes only
     * with code 0 or allowedStatus; any other type must equal expectedType. A failing STATUS
     * becomes error 1103 with the server's text above version 2; a wrong id or type becomes 1105.
     * On return, the cursor sits after the id (or after the status code).
     */
    private void checkResponse(BinaryPacketBuffer response, int expectedType, int allowedStatus, int expectedId, String operation) {
        response.rewind();
        byte packetType = response.readByte();
        try {
            // VERSION carries no id, so negotiateSubsystem can pass id 0.
            if(packetType != 2) {
                int id = response.readInt();
                if(id != expectedId) {
                    String eMsg = operation + " failed: received invalid response from server"
                            + " (expected response id " + expectedId + "; received " + id + ").";
                    throw new ProtocolException(1105, eMsg);
                }
            }
            // A value of -1 skips both the status and the type checks.
            if(allowedStatus != -1) {
                if(packetType == 101) {
                    int statusValue = response.readInt();
                    if(statusValue != 0 && statusValue != allowedStatus) {
                        String description;
                        if(version > 2) {
                            description = response.readString(getSession().getCharset());
                        } else {
                            description = FileUtils.errorMessage(statusValue);
                        }
                        String eMsg = operation + " failed [" + statusValue + "]";
                        if(description != null && description.length() > 0) {
                            eMsg += ": " + description;
                        }
                        if(!eMsg.endsWith(".")) {
                            eMsg += ".";
                        }
                        throw new ProtocolException(1103, eMsg);
                    }
                } else if(packetType != expectedType) {
                    String eMsg = operation + " failed: received invalid response from server"
                            + " (expected response type " + expectedType + "; received "
                            + packetType + ").";
                    throw new ProtocolException(1105, eMsg);
                }
            }
            // Before returning, it blocks until the channel's remote window is positive; the
            // finally block still logs the reply.
            while(getRemoteWindow() <= 0L) {
                if(getSession() != null) getSession().waitRemaining();
            }
        } finally {
            if(directMode) {
                if(getSession() instanceof SftpSessionBase) {
                    ((SftpSessionBase)getSession()).logPacket(response, false);
                } else {
                	((SftpClient)getSession()).logPacket(response, false);
                }
            } else if(serverCallbacks != null) {
                serverCallbacks.traceRequest(response, false);
            }
        }
    }

    /**
     * Binds the channel to a session: listener, lock and UTF8 charset come from it, and any queued
     * state is cleared before negotiation. It then resolves the initial remote directory when
     * canonicalizePaths is set. A resolution failure is rethrown with the path in the message and
     * the original error code.
     */
    @Override
    public void attach(SftpSessionBase session) {
        super.attach(session);
        listener = session;
        lock = session.syncObject;
        session.setCharset("UTF8");
        pendingRequests.clear();
        pendingPackets.clear();
        blockCache.clear();
        negotiateSubsystem((SshClientBase)session);

        // Canonicalizing only after negotiateSubsystem matters, because REALPATH needs the
        // negotiated subsystem.
        if(canonicalizePaths) {
            try {
                remoteDirectory = canonicalizePath(ensureTrailingSlash(remoteDirectory));
            } catch(ProtocolException e) {
                String eMsg = "Could not resolve initial remote path \"" + remoteDirectory + "\""
                        + ": " + e.getMessage();
                throw new ProtocolException(e.getErrorCode(), eMsg);
            }
        }
    }

    /**
     * configureRequest snapshots the channel settings into the request before it is queued, so
     * later setter calls leave it unchanged.
     */
    public ConnectionState newRequest(int requestTypeID) {
        ConnectionState r = new ConnectionState();
        r.type = requestTypeID;

        configureRequest(r);
        addRequest(r);

        return r;
    }

    /**
     * Synchronous wait: the nonce is cleared so that handlers skip the completion events, then
     * processResponses is pumped until the request reaches 99. A closed channel or lost connection
     * throws; so does an error stored in the request, after the request is removed.
     */
    public void awaitRequest(ConnectionState request) {
        // fireError and fireTransferEnd may still fire during the wait, with the now empty nonce.
        request.nonce = "";
        try {
            while(request.subtype != 99) {
                if(isClosed()) {
                    throw new ProtocolException("Channel is closed.");
                }
                if(!getSession().isConnected()) {
                    throw new ProtocolException("Connection disconnected.");
                }
                processResponses();
            }
        } catch(ProtocolException e) {
            removeRequest(request);
            throw e;
        }
        if(request.error != null) {
            removeRequest(request);
            throw request.error;
        }
    }

    /**
     * The request field names do not match the channel fields they carry: chunkSize holds
     * bufferSize, bufferSize holds queueLimit, count holds openFlags, capacity holds
     * writeBlockCount, host holds nameFilter, path holds filterDelimiter, remaining holds
     * startOffset, name holds remoteDirectory, description holds remoteName, and sendBuffer and
     * receiveBuffer hold the two encodings.
     */
    public void configureRequest(ConnectionState request) {
        request.pipelineReads = pipelineReads;
        request.resumeTransfers = resumeTransfers;
        request.overwrite = overwrite;
        request.preserveTimestamps = preserveTimestamps;
        request.utf8 = utf8Paths;
        request.followLinks = useExtendedStat;
        request.maxVersion = maxVersion;
        request.chunkSize = bufferSize;
        request.bufferSize = queueLimit;
        request.capacity = writeBlockCount;
        request.count = openFlags;
        request.totalBytes = maxTransferBytes;
        request.host = nameFilter;
        request.path = filterDelimiter;
        request.localName = localName;
        request.remaining = startOffset;
        request.linkType = linkType;
        request.name = remoteDirectory;
        request.description = remoteName;
        request.output = localOutput;
        request.input = localInput;
        request.sendBuffer = pathEncoding;
        request.receiveBuffer = contentEncoding;
        request.subtype = 0;
        request.nonce = listener.getName();
    }

    /**
     * Opens the channel, starts the "sftp" subsystem or the fallback command, and sends INIT
     * offering maxVersion. It then waits for the first packet and takes it as the VERSION reply.
     * The agreed version is the lower of the two; above 3, the extension pairs are scanned for
     * "newline".
     */
    protected void negotiateSubsystem(SshClientBase transport) {
        ((SshTransport)transport).sendChannelOpen(this, (Object[])null);
        // Without a fallback command the subsystem error is rethrown; with one, the command is
        // started through "exec" and its own failure propagates.
        try {
            transport.startService(this, "subsystem", "sftp");
        } catch(ProtocolException e) {
            if(StringUtil2.isEmpty(fallbackCommand)) {
                transport.logMessage("Request for sftp subsystem failed, fallback command is empty.");
                throw e;
            }
            transport.logMessage("Request for sftp subsystem failed, attempting fallback.");
            transport.startService(this, "exec", fallbackCommand);
        }

        BinaryPacketBuffer initPacket = FileUtils.createEntry((byte)1);
        initPacket.writeInt(maxVersion);

        // INIT gets id 0 from sendPacket, which is what checkResponse expects, since VERSION
        // carries no id.
        int id = sendPacket(initPacket);

        // In the client role onEvent only queues packets, so the VERSION reply waits here until
        // this loop takes it.
        while(packetCount() == 0) {
            transport.waitRemaining();
        }

        BinaryPacketBuffer response = peekPacket();
        removeFirstPacket();
        checkResponse(response, 2, 0, id, "FXP initialization");

        version = response.readInt();
        version = Math.min(maxVersion, version);
        // Above version 3, extension name and data strings follow in pairs; the scan stops at the
        // first "newline" or at the end of the packet.
        if(version > 3) {
            while(response.position() < response.length()) {
                String extension = response.readString();
                String extensionData = response.readString();
                if(extension.equals("newline")) {
                    contentEncoding = StringUtil2.encodeString(extensionData);
                    break;
                }
            }
        }
        transport.logMessage("Negotiated SFTP protocol draft version: " + version);
        ready = true;
    }
}
