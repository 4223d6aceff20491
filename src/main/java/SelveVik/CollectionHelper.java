package SelveVik;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * CollectionHelper wraps common operations on java collections and locks.
 */
public class CollectionHelper {

    /**
     * Notifies all threads waiting on the given lock.
     */
    public static void notifyAllWaiters(Object lock) {
        // The caller must hold the monitor of lock, or an IllegalMonitorStateException is thrown.
        // The same applies to waitFor.
        lock.notifyAll();
    }

    /**
     * Waits on the specified lock.
     *
     * @param timeout the wait timeout in milliseconds
     */
    public static void waitFor(Object lock, int timeout) {
        try {
            lock.wait(timeout);
        } catch (InterruptedException e) {
            // An interrupt ends the wait early and is passed on to InterruptScope, not thrown.
            InterruptScope.markInterrupted(e);
        }
    }

    public static Object getValue(Map map, Object key) {
        return map.get(key);
    }

    /**
     * Add value to a map
     */
    public static void putValue(Map map, Object key, Object value) {
        map.put(key, value);
    }

    /**
     * Iterate the keys of a map.
     *
     * @param map the map to iterate over
     */
    public static KeyIterator keysIterator(Map map) {
        // A Hashtable is cloned so that the keys are iterated over a snapshot, which other
        // threads' changes do not affect. Other maps are iterated directly.
        if (map instanceof Hashtable) {
            map = (Map) ((Hashtable) map).clone();
        }
        Set keys = map.keySet();
        return iteratorOf(keys);
    }

    /**
     * Convert a collection to a KeyIterator.
     *
     * @param collection the collection to iterate over
     */
    public static KeyIterator iteratorOf(Collection collection) {
        return new IteratorCursor(collection.iterator());
    }

    public static int sizeOf(Map map) {
        return map.size();
    }

}
