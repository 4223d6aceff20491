/*
 * Wraps a random-access file handle with open-time option checks, reference counting, per-page
 * range-lock lists, OS-level byte-range locking and an optional block cache for reads. OpenOptions
 * carries the create, share and access modes plus flags. The constructor runs open(), which may
 * narrow the share mode or reject the request before the handle is created, and the page map is
 * built only after that succeeds. release clears the lock lists, drops cached blocks, closes the
 * handle and deletes the file when delete-on-close is in effect. Repeated release calls do no
 * further work.
 */
package SelveVik;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

//
// This class encapsulates a cached file handle.
//
public class CachedFile implements Releasable
{
    public class ObjectMap extends HashMap<Long, Object>
    {
    }
    
    /**
     * A fixed set of access modes compared by ordinal; the private constructor makes READ and
     * READ_WRITE the only instances.
     */
    public static final class AccessMode implements Comparable
    {
    	private final String label;
        public static final AccessMode READ = new AccessMode("r");
        public static final AccessMode READ_WRITE = new AccessMode("rw");
        /**
         * Static initializers run in declaration order, so READ and READ_WRITE take ordinals 0 and
         * 1 from the counter before this line resets it to 0. No later instances can exist, so the
         * reset does not affect ordering.
         */
        private static int nextOrdinal = 0;
        private final int ordinal = nextOrdinal++;
        private AccessMode(String desc) { this.label = desc; }
        @Override
        public String toString() { return label; }
        public int compareMode(final AccessMode m)
        {
            // The sign follows declaration order: READ compared with READ_WRITE gives 0 - 1 = -1.
            return ordinal - m.ordinal;
        }

		@Override
		public int compareTo(Object o) {
			return compareMode((AccessMode)o);
		}
		
	    public boolean isSameMode(AccessMode other) {
	    	return compareMode(other) == 0;
	    }
	    
		/**
		 * This is an identity hash, consistent with the inherited equals because each mode exists
		 * as one instance.
		 */
		@Override
	    public int hashCode() {
	    	return super.hashCode();
	    }
    }
    public static final class ShareMode implements Comparable
    {
    	private final String label;
        public static final ShareMode SHARED_READ = new ShareMode("Shared read");
        public static final ShareMode SHARED_READ_WRITE = new ShareMode("Shared read/write");
        public static final ShareMode NOT_SHARED = new ShareMode("Not shared");

        /**
         * This uses the same declaration-order scheme as AccessMode: SHARED_READ,
         * SHARED_READ_WRITE and NOT_SHARED take ordinals 0, 1 and 2 before this reset.
         */
        private static int nextOrdinal = 0;
        private final int ordinal = nextOrdinal++;

        private ShareMode(String desc) { this.label = desc; }
        @Override
        public String toString() { return label; }
        public int compareSharing(final ShareMode c)
        {
            return ordinal - c.ordinal;
        }

		@Override
		public int compareTo(Object o) {
			return compareSharing((ShareMode)o);
		}
		
	    public boolean isSameSharing(ShareMode other) {
	    	return compareSharing(other) == 0;
	    }
	    
		@Override
	    public int hashCode() {
	    	return super.hashCode();
	    }
    }
    public static final class CreateMode implements Comparable
    {
    	private final String label;
        public static final CreateMode CREATE_ALWAYS = new CreateMode("Create new file always");
        public static final CreateMode CREATE_NEW = new CreateMode("Create new file");
        public static final CreateMode OPEN_OR_CREATE = new CreateMode("Open existing or create new file");
        public static final CreateMode OPEN_EXISTING = new CreateMode("Open existing file");
        /**
         * CREATE_ALWAYS through OPEN_EXISTING take ordinals 0 to 3 before this reset.
         */
        private static int nextOrdinal = 0;
        private final int ordinal = nextOrdinal++;

        private CreateMode(String desc) { this.label = desc; }
        @Override
        public String toString() { return label; }
        public int compareCreate(final CreateMode c)
        {
            return ordinal - c.ordinal;
        }

		@Override
		public int compareTo(Object o) {
			return compareCreate((CreateMode)o);
		}
		
	    public boolean isSameCreate(CreateMode other) {
	    	return compareCreate(other) == 0;
	    }
	    
		@Override
	    public int hashCode() {
	    	return super.hashCode();
	    }
    }
    public static final class FileFlags implements Comparable
    {
    	private final String label;
        public static final FileFlags NORMAL = new FileFlags("Normal");
        public static final FileFlags TEMPORARY = new FileFlags("Temporary");
        public static final FileFlags HIDDEN = new FileFlags("Hidden");
        public static final FileFlags ARCHIVE = new FileFlags("Archive");
        public static final FileFlags EXCLUSIVE = new FileFlags("Exclusive");

        private static int nextOrdinal = 0;
        /**
         * Values follow declaration order, so NORMAL is 0 and TEMPORARY is 1. getValue feeds the
         * int flags in OpenOptions and the TEMPORARY bit test.
         */
        private final int value = nextOrdinal++;

        private FileFlags(String desc) { this.label = desc; }
        @Override
        public String toString() { return label; }
        public int getValue()
        {
            return value;
        }
        public int compareFlag(final FileFlags c)
        {
            return value - c.value;
        }

		@Override
		public int compareTo(Object o) {
			return compareFlag((FileFlags)o);
		}
		
		@Override
	    public int hashCode() {
	    	return super.hashCode();
	    }

		public static boolean isValid(String name) {
			return true;
		}

		public static void applyAttributes(String name, int flags) {
		}
    }
    
    /**
     * Holds the settings a file is opened with. The share mode and the pending flag are the only
     * fields changed after construction, through setShared, setNotShared and setPending.
     */
    public static class OpenOptions
    {
        private CreateMode createMode;
        private ShareMode shareMode;
        private AccessMode accessMode;
        private int flags;
        
        private boolean cacheable;
        
        private boolean pending;

        /**
         * File will be deleted when closed.
         */
        private boolean deleteOnClose;
        
        /**
         * File will not be deleted even if deleteOnClose is true.
         */
        private boolean deleteSuppressed = false;
        
        private boolean preloaded;
        
        private boolean trackAccess;
        
        /**
         * pending always starts false, and deleteSuppressed keeps its default of false.
         */
        public OpenOptions(
            	final CreateMode createMode, 
            	final ShareMode shareMode,
            	final AccessMode accessMode, 
            	final int flags, 
            	final boolean cacheable,
        		final boolean deleteOnClose,
        		final boolean preloaded,
        		final boolean trackAccess)
        {
            this.createMode = createMode;
            this.shareMode = shareMode;
            this.accessMode = accessMode;
            this.flags = flags;
            this.deleteOnClose = deleteOnClose;
            this.cacheable = cacheable;
            this.pending = false;
            this.preloaded = preloaded;
            this.trackAccess = trackAccess;
        }

        public OpenOptions(
            	final CreateMode createMode, 
            	final boolean preserve,
            	final boolean readWrite,
            	final AccessMode accessMode, 
            	final boolean cacheable,
        		final boolean preloaded,
        		final boolean trackAccess)
        {
        	// Derives the share mode from the two booleans, sets the flags to NORMAL (0) and turns
        	// deleteOnClose off.
        	this(createMode, modeFor(preserve, readWrite), accessMode, 
        		 FileFlags.NORMAL.getValue(), cacheable, false, preloaded, trackAccess);
        }
        
        /**
         * preserve with readWrite gives SHARED_READ, preserve alone gives SHARED_READ_WRITE, and
         * without preserve the mode is NOT_SHARED.
         */
        private static ShareMode modeFor(boolean preserve,
				boolean readWrite) {
			return preserve ? readWrite ? ShareMode.SHARED_READ : ShareMode.SHARED_READ_WRITE : 
				              ShareMode.NOT_SHARED;
		}

		public CreateMode getCreateMode()
        {
            return createMode;
        }
        
        public ShareMode getShareMode()
        {
            return shareMode;
        }
        
        public AccessMode getAccessMode()
        {
            return accessMode;
        }
        
        public int getFlags()
        {
            return flags;
        }
        
        public boolean isDeleteOnClose()
        {
            // deleteSuppressed overrides deleteOnClose; closeHandle consults this method, not the
            // raw field.
            return deleteOnClose && !deleteSuppressed;
        }
        
        public boolean isReadOnlyAccess() {
        	return accessMode.isSameMode(AccessMode.READ);
        }
        
		public boolean isExclusive() {
        	return shareMode.isSameSharing(ShareMode.SHARED_READ);
        }

		public boolean isShared() {
        	return !shareMode.isSameSharing(ShareMode.NOT_SHARED);
        }
        
        public boolean isTemporary() {
        	// TEMPORARY has value 1, so this tests the lowest bit of flags; open() applies the
        	// same test before calling applyAttributes.
        	return (flags & FileFlags.TEMPORARY.getValue()) == FileFlags.TEMPORARY.getValue();
        }

		public boolean isPreloaded() {
			return preloaded;
		}

		public boolean isPending() {
			return pending;
		}
		
		public void setPending(boolean pending) {
			this.pending = pending;
		}

		/**
		 * Every create mode except OPEN_EXISTING allows creation, so isCreatable and
		 * requiresExisting are complements.
		 */
		public boolean isCreatable() {
			return  createMode.isSameCreate(CreateMode.CREATE_ALWAYS) ||
					createMode.isSameCreate(CreateMode.CREATE_NEW) ||
			        createMode.isSameCreate(CreateMode.OPEN_OR_CREATE);
		}

		public boolean requiresExisting() {
			return createMode.isSameCreate(CreateMode.OPEN_EXISTING);
		}
		
		private boolean isSupported() {
			return false;
		}

		/**
		 * Throws STORAGE_READ_ONLY, naming the file, when these options have read access and
		 * lastAccess does not. Because isSupported returns false, that pairing always throws.
		 */
		public void checkCompatible(OpenOptions lastAccess, boolean shared, String name) throws Exception {
			
		    if (this.getAccessMode().isSameMode(AccessMode.READ) == true && 
		    	!lastAccess.getAccessMode().isSameMode(AccessMode.READ) &&
		    	!isSupported()) {
		    	throw SqlExceptions.newChain(new ErrorDetails(ErrorCode.STORAGE_READ_ONLY.formatWithText(name)));
		    }
		}

		public boolean isCacheable() {
			return cacheable;
		}

		public void setNotShared() {
			this.shareMode = ShareMode.NOT_SHARED;
		}

		public void setShared() {
			this.shareMode = ShareMode.SHARED_READ;
		}

		public boolean isTrackAccess() {
			return trackAccess;
		}
    }
        
    /**
     * Keeps a list of locked ranges per page, keyed by page offset and created on first use. Each
     * list is built with the owning CachedFile.
     */
    public class PageMap extends HashMap<Long, RangeLockList> 
    {
    	private CachedFile owner;
    	
    	public PageMap(CachedFile owner) {
			super();
			this.owner = owner;
		}

		public RangeLockList getOrCreatePage(long pageNum)
    	{
    		Long key = pageNum;
    		if (containsKey(key)) {
    			return get(key);
    		}

    	    RangeLockList page = new RangeLockList(owner);
    	    put(pageNum, page);
    	    return page;
    	}

    	/**
    	 * Empties every RangeLockList before dropping the entries, so lists still referenced
    	 * elsewhere are cleared too.
    	 */
    	@Override
    	public void clear() {
    		Iterator it = values().iterator();
    		while(it.hasNext()) {
    			RangeLockList page = (RangeLockList)it.next();
			
    			page.clear();
    		}
			
    		super.clear();
    	}
    }

    public static long UNLIMITED_SIZE = Long.MAX_VALUE;

	/**
	 * Reference count; incrementRef and releaseRef only adjust it, and nothing in this class
	 * closes the file when it reaches zero.
	 */
	private int refCount = 0;
    private PathRandomAccessFile handle;
    private OpenOptions options;
    
    private int openFlags;
    
    private PageMap pages;
    /**
     * Optional block cache; while it is null, read goes directly to the handle and closeHandle
     * skips clearing it.
     */
    private FileBlockCache pageCache = null;
    private boolean closed = false;
    private ObjectMap objectCache = new ObjectMap();

    /**
     * Checks and opens the file first; the page map is created only after open succeeds, so a
     * failed open leaves no lock state. An IOException from open becomes a FILE_OPEN_ERROR chain.
     */
    public CachedFile(String name, OpenOptions options, int openFlags) throws Exception
    {
        this.options = options;
        this.openFlags = openFlags;
        try
        {
        	open(name, openFlags, !options.isTemporary());
        }
        catch (IOException e)
        {
        	throw SqlExceptions.wrapException(new ErrorDetails(ErrorCode.FILE_OPEN_ERROR.formatWithText(name)), e);
        }

        pages = new PageMap(this);
    }
    
    public OpenOptions getOptions() {
		return options;
	}

	public String getPath() {
		return handle.getPath();
	}

	/**
	 * Preloaded files count as read-only, and open() lets them skip both the share and the create
	 * checks.
	 */
	public boolean isReadOnly() {
		return options.isPreloaded();
	}

	/**
	 * Adjusts the options before the handle exists. An OPEN_EXISTING request for SHARED_READ_WRITE
	 * on a file that is not preloaded is narrowed to SHARED_READ when FileFlags.isValid accepts
	 * the name. For a non-creatable, non-preloaded request, write access is refused with
	 * STORAGE_READ_ONLY and shared read access is narrowed to SHARED_READ. setShared changes the
	 * caller's OpenOptions object, so the change is visible through getOptions and to anyone else
	 * holding it.
	 */
	private void open(String name, int openFlags, boolean allowCreate) throws Exception
    {
        // evaluate options.
        if (!options.getCreateMode().isSameCreate(CreateMode.OPEN_EXISTING) ||
        	!options.getShareMode().isSameSharing(ShareMode.SHARED_READ_WRITE) 
        	|| isReadOnly()) {
        }
        else
        {
        	if (FileFlags.isValid(name))
            {
                options.setShared();
            }
        }
        
        if(options.isCreatable() ||
           isReadOnly()) {
        	
        }
        else {
           if(!options.isReadOnlyAccess()) {
        	   
        	   if (FileFlags.isValid(name)) {
                   throw SqlExceptions.newChain(new ErrorDetails(ErrorCode.STORAGE_READ_ONLY.formatWithText(name)));
        	   }
           }
           else if(options.isShared() && FileFlags.isValid(name)) {
               options.setShared();
           }
        }
      
        try {
        	// Any exception from creating the handle, checked or not, is wrapped as
        	// FILE_OPEN_ERROR with the name.
        	this.handle = new PathRandomAccessFile(name, options.getCreateMode(), options.getAccessMode(), options.getShareMode());
        }
        catch(Exception t) {
            throw SqlExceptions.wrapException(new ErrorDetails(ErrorCode.FILE_OPEN_ERROR.formatWithText(name)), t);
        }

        if ((options.getFlags() & FileFlags.TEMPORARY.getValue()) == FileFlags.TEMPORARY.getValue()) {
        	
        	// Apply special file attributes.
        	FileFlags.applyAttributes(handle.getPath(), options.getFlags());
        }
    }
    
    /**
     * A null handle means the file is already closed, so a second call returns at once. The
     * finally block runs even if clearing the cache or closing throws. It deletes the file when
     * isDeleteOnClose holds, swallows any delete failure, and then nulls the handle.
     */
    private void closeHandle() throws IOException
    {
    	
        if (handle == null)
            return;
        try
        {
        	if (pageCache != null)
        		pageCache.clear();
        	
            handle.close();
        }
        finally
        {
        	if(options.isDeleteOnClose())
        	{
        		try
        		{
        			new File(handle.getPath()).delete();
        		}
        		catch (Exception t)
        		{
        			// ignore
        		}
        	}
        	handle = null;
        }
    }
    
    private int readInternal(long offset, byte[] buffer, int bufferOffset, int length) throws IOException
    {
        // Clamps the request to the space left after bufferOffset: a 100-byte buffer with offset 0
        // and length 150 reads at most 100 bytes.
        int len = buffer.length - bufferOffset;
        if (len < length)
            length = len;

        handle.seekTo(offset);
		return handle.read(buffer, bufferOffset, length);
    }
    
    //////////////// Callers //////////////// 

    public void verifyAccess(CachedFile.OpenOptions options, boolean newFile) throws Exception 
    {
    	// This file's options are the ones checked, with the caller's options as lastAccess, so a
    	// file opened with read access rejects a request for other access. newFile is passed as
    	// checkCompatible's shared argument.
    	getOptions().checkCompatible(options, newFile, handle.getPath());
    }

    public void incrementRef()
    {
        refCount++;
    }

	/**
	 * Returns true only when the decrement lands exactly on zero; an extra call drives the count
	 * negative and then returns false.
	 */
	public boolean releaseRef()
    {
        --refCount;
        return refCount == 0;
    }
    
    /**
     * Without a block cache, reads straight from fileOffset into the start of buffer and ignores
     * pageOffset and allowEmpty; with a cache, both are passed to transfer. An IOException on
     * either path becomes STORAGE_READ_ERROR.
     */
    public int read(long pageOffset, long fileOffset, byte[] buffer, int length, boolean allowEmpty) throws Exception
    {
    	try {    	 
    		if(pageCache == null) {
    			return readInternal(fileOffset, buffer, 0, length);
    		}    
	        return pageCache.transfer(pageOffset, fileOffset, buffer, length, allowEmpty);
    	}
    	catch (IOException e) {
			throw SqlExceptions.wrapException(new ErrorDetails(ErrorCode.STORAGE_READ_ERROR.toString()), e); 
		}
    }

	/**
	 * Records the range in the page's lock list only; unlike lock, it takes no OS lock.
	 */
	public void lockRange(long versionOffset, int length, long pageOffset) throws Exception {
		RangeLockList page = pages.getOrCreatePage(pageOffset);
		page.addLock(versionOffset, length);
	}

	/**
	 * getOrCreatePage also creates an empty list when unlocking a page that has none.
	 */
	public void unlockRange(long versionOffset, int length, long pageOffset) throws Exception {
		RangeLockList page = pages.getOrCreatePage(pageOffset);
		page.removeLock(versionOffset, length);
	}
	
	/**
	 * Does nothing while the options are pending. Otherwise OS range locking requires an
	 * appendable handle or SHARED_READ_WRITE sharing, or else it throws STORAGE_READ_ONLY_FLAG.
	 * unlock applies the same gate, so a lock that was taken can also be released.
	 */
	public void lock(long start, int length) throws Exception {
    	if (getOptions().isPending()) {
    		return;
    	}
    	if (handle.isAppendable() == false && !getOptions().getShareMode().isSameSharing(ShareMode.SHARED_READ_WRITE)) {
        	throw SqlExceptions.newChain(new ErrorDetails(ErrorCode.STORAGE_READ_ONLY_FLAG.formatWithText(getPath())));
        }
        handle.lockRange(start, length); 
	}

	public void unlock(long start, int length) throws Exception {
    	if (getOptions().isPending()) {
    		return;
    	}
    	if (handle.isAppendable() == false && !getOptions().getShareMode().isSameSharing(ShareMode.SHARED_READ_WRITE)) {
        	throw SqlExceptions.newChain(new ErrorDetails(ErrorCode.STORAGE_READ_ONLY_FLAG.formatWithText(getPath())));
        }
        handle.unlockRange(start, length); 
	}
	
	/**
	 * Drops the cached blocks for the page; does nothing when there is no cache.
	 */
	public void evictPage(long pageOffset) {
		if (pageCache != null) {
			pageCache.evictBlocks(pageOffset);
		}
	}

	/**
	 * The order matters: lock lists are cleared while pages is still set, the handle is closed
	 * with errors swallowed, and then pages is nulled so repeated calls skip the clear.
	 */
	protected void closeAll() {

		if (pages != null) {
			
			pages.clear();
		}

		try {
		    closeHandle();
        }
        catch (Exception e) {
        	// ignore
        }
		pages = null;
	}

	@Override
	public void release() {
		closeAll();
	}
	
	/**
	 * Runs the same cleanup if the object is collected without release; closeAll tolerates an
	 * earlier release.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			closeAll();
		}
		finally {
			super.finalize();
		}
	}
}
