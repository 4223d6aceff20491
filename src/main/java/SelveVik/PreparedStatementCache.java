/*
 * Keeps CachedRow objects keyed by int, each built with a reference back to this cache, and lazily
 * creates one shared ConvertingValueAccessor.
 */
package SelveVik;

import java.util.Hashtable;

class PreparedStatementCache {
	private Hashtable<Integer, CachedRow> entries = new Hashtable<Integer, CachedRow>();
	private ConvertingValueAccessor helper;

	public PreparedStatementCache() {
	} // ctor

	public void put(int i, Object[] values) {
		// A null array is ignored and leaves any existing entry for that key in place.
		if (values == null)
			return;
		// An existing entry for the same key is removed before the new row is stored.
		if (this.contains(i))
			this.remove(i);
		CachedRow cachedRecord = new CachedRow(this, values);
		this.entries.put(Integer.valueOf(i), cachedRecord);
	}

	public void remove(int i) {
		if (this.contains(i))
			this.entries.remove(Integer.valueOf(i));
	}

	public boolean contains(int i) {
		if (this.entries.containsKey(i))
			return true;
		else
			return false;
	}

	public CachedRow get(int i) {
		if (this.contains(i)) {
			return this.entries.get(i);
		} else {
			return null;
		}
	}

	ConvertingValueAccessor getHelper() {
		if (this.helper == null) {
			this.helper = new ConvertingValueAccessor();
		}

		return this.helper;
	}
}
