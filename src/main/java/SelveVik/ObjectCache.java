/*
 * Holds one table shared process-wide by all instances; clearCache empties it while holding the
 * table's own lock.
 */
package SelveVik;

import java.util.Hashtable;

class ObjectCache extends CacheBase {
    public static boolean enabled = false;

    private static final Hashtable cache = new Hashtable();

    public static void clearCache() {
        synchronized (cache) {
            cache.clear();
        }
    }
}
