package SelveVik;

import java.util.Map;

/**
 * The map helpers under the name the TLS and QUIC code call them by; CollectionHelper does the work.
 */
class MapUtil {

    public static Object get(Map map, Object key) {
        return CollectionHelper.getValue(map, key);
    }

    public static void put(Map map, Object key, Object value) {
        CollectionHelper.putValue(map, key, value);
    }

    public static KeyIterator keys(Map map) {
        return CollectionHelper.keysIterator(map);
    }
}
