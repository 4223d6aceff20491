/*
 * Keeps up to a fixed number of key/value pairs in two parallel Vectors, ordered from most to
 * least recently used with index 0 the newest. get and put move an entry to the front, and put
 * drops the last entry when a new key arrives at capacity. Every access to the vectors happens
 * while holding the lock on the keys vector.
 */
package SelveVik;

import java.util.Vector;

public class LruCache <K, V>
{
    /**
     * keys and values stay index-aligned because every insert and remove is done on both under the
     * same lock.
     */
    private Vector<K> keys;
    private Vector<V> values;
    private int capacity;
    
    public LruCache() {
        this(20);
    }

    public LruCache(int cap) {
        capacity = cap;
        this.keys = new Vector<K>(cap);
        this.values = new Vector<V>(cap);
    }
    
	public boolean containsKey(K key) {
        synchronized(this.keys) {
            return this.keys.contains(key);
        }
	}
	
	public V get(K key) throws CodedException2 {
        synchronized(this.keys) {
            int idx = this.keys.indexOf(key);
            // A missing key throws instead of returning null.
            if (0 > idx) throw new CodedException2("LRUCache", "Invalid key.");
            V val = this.values.get(idx);
            this.keys.remove(idx);
            this.values.remove(idx);
            this.keys.insertElementAt(key, 0);
            this.values.insertElementAt(val, 0);
            return val;
        }
	}
	
	public void put(K key, V value) {
        synchronized(this.keys) {
            int idx = this.keys.indexOf(key);
            if (idx >= 0) {
                this.keys.remove(idx);
                this.values.remove(idx);
            } else if (this.keys.size() == this.capacity) {
                this.keys.remove(this.keys.size()-1);
                this.values.remove(this.values.size()-1);
            }
            this.keys.insertElementAt(key, 0);
            this.values.insertElementAt(value, 0);
        }
	}
	
	// The key is checked again under the lock, as it may have been removed concurrently
	public boolean tryGet(K key, V[] val) throws CodedException2 {
        // The found value is returned through val[0], so the array needs at least one slot.
        if (null == val || val.length < 1) throw new CodedException2("LRUCache", "No space to return value.");
        if (!containsKey(key)) return false;
        synchronized(this.keys) {
            if (!containsKey(key)) return false;
            // get also moves the key to the front, so a successful tryGet counts as a use.
            val[0] = get(key);
        }
        return true;
	}

} // end LruCache
