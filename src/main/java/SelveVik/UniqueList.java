/*
 * Collects items in insertion order, keeping only the first item added under each key, with keys
 * compared ignoring case; getItems returns the live list itself.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class UniqueList<T> {

    private static final Object PRESENT = new Object();

    private Map<String, Object> seen = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    private List<T> items = new ArrayList<>();

    public void add(String key, T item) {
        if (!this.seen.containsKey(key)) {
            this.seen.put(key, PRESENT);
            this.items.add(item);
        }
    }

    public List<T> getItems() {
        return this.items;
    }
}
