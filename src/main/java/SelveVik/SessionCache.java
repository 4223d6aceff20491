package SelveVik;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A cache which maps an arbitrary string to a ThrowingAction. This class
 * is used to manage a set of cleanup actions under a string key in memory.
 */
public class SessionCache implements ObjectRegistry {
	/**
	 * The keys are the strings given to put; putting an existing key replaces its earlier action.
	 */
	private Hashtable<String, ThrowingAction> entries;
	private ConnectionLogger logger;
    private final Object lock = new Object();

	/**
	 * Constructor
	 * 
	 * @param logger The logger used to report failed actions, may be null
	 */
    public SessionCache(ConnectionLogger logger) {
		entries = new Hashtable<String, ThrowingAction>();
		this.logger = logger;
    }

    /**
     * Creates a mapping between a key and an action. The actions are
     * executed when the clear() function is called.
     * 
     * @param key The key for the item
     * @param action The action associated with the key
     */
    @Override
    public void put(String key, ThrowingAction action) {
        synchronized (lock) {
    		entries.put(key, action);
        }
    }
    
    /**
     * Gets the action associated with the given key
     * 
     * @param key The key whose action is being retrieved
     * @return The action associated with the given key
     */
    @Override
    public ThrowingAction get(String key) {
        synchronized (lock) {
        	// Returns null for an unknown key; a Hashtable cannot hold null keys or values.
        	if (entries.containsKey(key)) return entries.get(key);
        	return null;
        }
    }

    /**
     * Executes the actions associated with all stored items and then
     * clears the state of this cache.
     */
    @Override
    public void clear() {
        synchronized (lock) {
        	// Every stored action runs once, in the table's enumeration order, which is not the
        	// insertion order.
        	Enumeration enumeration = entries.keys();
    		while (enumeration.hasMoreElements()) {
    			String key = (String) enumeration.nextElement();
    			ThrowingAction action = entries.get(key);
    			try {
    				action.execute();
    			} catch (Exception e) {
    				// A failing action is logged at level 4 and does not stop the remaining
    				// actions; nothing is logged when there is no logger.
    				if (logger != null) logger.logMessage(4, Messages.CLEANUP_FAILED, CodedException.messageOf(e));
    			}
    		}
    
    		// Entries are only dropped after all actions have run, and this happens under the lock
    		// so put cannot interleave.
    		entries.clear();
        }
    }
}
