/*
 * Caches values under normalized keys in insertion order, with loadState telling whether the
 * cached set is complete. get returns null when the cache cannot answer alone, so the caller knows
 * to load, and removals lower loadState.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ScopedValueStore {


    public FillState loadState;
    private String name;
    private MetadataCacheConfig parent;
    private Map entries;

    public ScopedValueStore(String name, MetadataCacheConfig parent) {
        this.name = name;
        this.entries = Collections.synchronizedMap(new LinkedHashMap());
        this.parent = parent;
        this.loadState = FillState.Empty;
    }


    public void put(String key, Object value) {
        key = SharedMetadataCache.normalize(key);

        // Removing first moves an updated key to the end of the insertion order.
        if (entries.containsKey(key)) {
            entries.remove(key);
            entries.put(key, value);
        } else {
            entries.put(key, value);
        }

    }

    public List<Object> get(String keyName) {
        List list = new ArrayList<Object>();
        if (keyName == null) {
            //return all values
            synchronized (entries) {
                for (Iterator iterator = entries.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    list.add(entry.getValue());
                }
            }

        } else {
            String key = SharedMetadataCache.normalize(keyName);
            if (entries.containsKey(key)) {
                list.add(entries.get(key));
            }
        }
        // All values, or a missing key, count as known only when loadState is Full; then a missing
        // key yields an empty list.
        if (keyName == null && loadState != FillState.Full) return null;
        if (list.size() == 0 && loadState != FillState.Full) return null;

        return list;

    }


    public void remove(String keyName) {
        if (keyName == null) {
            //drop all values
            entries = Collections.synchronizedMap(new LinkedHashMap());
            loadState = FillState.Empty;
        } else {

            keyName = SharedMetadataCache.normalize(keyName);

            // The entry is removed from a copy that replaces the map, and the store becomes
            // Partial, so get(null) returns null afterwards.
            Map copy = SharedMetadataCache.copySynchronized(entries);
            copy.remove(keyName);
            this.entries = copy;
            loadState = FillState.Partial;
        }
    }


}
