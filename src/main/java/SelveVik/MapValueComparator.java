/*
 * Orders the keys of a map by their Integer values. The constructor adds every key as a row of the
 * collection, and compare looks up both keys and returns -1, 0 or 1 from their int values.
 */
package SelveVik;

import java.util.HashMap;
import java.util.Iterator;

public class MapValueComparator extends ColumnCollection {
    HashMap valueMap = null;

    public MapValueComparator(HashMap map) {
        super(new String[0]);
        Iterator it = map.keySet().iterator();

        while (it.hasNext()) {
            rows.add((String) it.next());
        }

        valueMap = map;
    }

    public int compareValues(String a, String b) {
        // A key that is missing from the map, or that maps to a non-Integer, makes this line
        // throw.
        int aVal = ((Integer) valueMap.get(a)).intValue();
        int bVal = ((Integer) valueMap.get(b)).intValue();

        if (aVal > bVal) {
            return 1;
        } else if (aVal < bVal) {
            return -1;
        }

        return 0;
    }

    protected String getKey(String a) {
        return null;
    }

    @Override
    protected String getKey(Object o) {
        return getKey((String) o);
    }

    @Override
    public int compare(Object a, Object b) {
        return compareValues((String) a, (String) b);
    }
}
