/*
 * Stores several string values per key, folding each key to lower case so keys differing only in
 * case share one bucket. The hashtable maps each folded key to its vector of values, while a
 * separate vector keeps the keys.
 */
package SelveVik;

import java.util.Hashtable;
import java.util.Vector;

public class CaseInsensitiveMultiMap {

    private Vector keys = new Vector();
    private Hashtable entries = new Hashtable();

    public void clear() {
        entries.clear();
        keys.setSize(0);
    }

    public void put(String key, String value) {
        key = key.toLowerCase();
        Vector bucket = get(key);
        if (bucket == null) {
            bucket = new Vector();
            entries.put(key, bucket);
            // Only a new bucket records the key, so getKeys lists each folded key once, in
            // first-insertion order.
            keys.add(key);
        }
        bucket.add(value);
    }

    public Vector getKeys() { return keys; }

    public Vector get(String key) {
        key = key.toLowerCase();
        return (Vector) entries.get(key);
    }

    @Override
    public String toString() {
        StringBuffer text = new StringBuffer();
        Enumerator it = HashtableUtil.keys(entries);
        while (it.fetchNextItem()) {
            String key = (String) it.getValue();
            Vector values = get(key);
            for (int i = 0; i < values.size(); ++i) {
                text.append(key + ": " + (String) values.elementAt(i) + "\r\n");
            }
        }
        return text.toString();
    }
}
