package SelveVik;

import java.util.Hashtable;

/**
 * An object which looks up a shared LockWrapper for the resolved
 * local path of its key.
 */
class CachedLookup {
    /**
     * Shared across all instances, so every lookup of the same resolved path gets the same
     * LockWrapper.
     */
    private static Hashtable<String, LockWrapper> cache = new Hashtable<String, LockWrapper>();
    
    protected String key = null;
    protected ConnectionLogger owner = null;

	/**
	 * Constructor
	 * 
	 * @param key The path to look up
	 * @param owner The logger
	 */
    public CachedLookup(String key, ConnectionLogger owner) {
    	this.key = key;
        this.owner = owner;
    }
    
    protected LockWrapper lookup() {
        String s = StringUtil.resolveLocalPath(key, true);
        LockWrapper lw = null;
		
		// The check and the put are done together under the cache's lock, so only one wrapper
		// is created for each path.
		synchronized (cache) {
			if (cache.containsKey(s)) lw = cache.get(s);
			else cache.put(s, (lw = new LockWrapper(0, s)));
		}
        
    	return lw;
    }
}
