/*
 * A minimal map-like contract: put and get by key, views of all values and keys, and clear.
 */
package SelveVik;

import java.util.Collection;

interface KeyValueStore<K, V> {
	V put(K key, V value);
	V get(Object key);
	Collection<V> values();
	Collection<K> keys();
	void clear();
}
