/*
 * Caches one TimeZone per offset, named GMT+N or GMT-N: an offset of 5 gives GMT+5, and -3 gives
 * GMT-3.
 */
package SelveVik;

import java.util.Hashtable;
import java.util.TimeZone;

class TimeZoneCache {
	private Hashtable<Integer, TimeZone> cache = new Hashtable<Integer, TimeZone>();

	public TimeZoneCache() {
	}

	public TimeZone getTimeZone(Integer offsetObj) {
		TimeZone timezone;
		if ((timezone = cache.get(offsetObj)) != null) {
			return timezone;
		} else {
			synchronized (cache) {
				// Checked again under the lock so that two racing callers store only one zone per
				// offset.
				if ((timezone = cache.get(offsetObj)) != null) {
					return timezone;
				}

				int offset = offsetObj.intValue();

				StringBuilder buffer = new StringBuilder(8);

				buffer.append("GMT");

				if (offset >= 0) {
					buffer.append("+");
				}

				buffer.append(offset);

				timezone = TimeZone.getTimeZone(buffer.toString());

				cache.put(offsetObj, timezone);

				return timezone;
			}
		}
	}
}
