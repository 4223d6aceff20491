/*
 * HashMap whose put lower-cases each key, so keys differing only in case share an entry.
 */
package SelveVik;

import java.util.HashMap;

class CaseInsensitiveMap<V> extends HashMap {
   public V putIgnoreCase(String key, V value) {
      return (V)super.put(key.toLowerCase(), value);
   }

   @Override
   public Object put(Object key, Object value) {
      return this.putIgnoreCase((String)key, (V)value);
   }
}
