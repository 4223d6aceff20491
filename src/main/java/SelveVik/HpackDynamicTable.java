/*
 * Keeps the HPACK header table in one Vector. Index 0 holds a placeholder, indexes 1 to 61 hold
 * the static entries, and dynamic entries start at 62 with the newest first. addEntry inserts at
 * 62 and adds to size, while evict removes entries from the end, the oldest first, until size
 * fits. Lookups scan everything from index 1 and return the first match.
 */
package SelveVik;

import java.util.Vector;

class HpackDynamicTable {
	private Vector entries = new Vector();
	/**
	 * Sum, over dynamic entries only, of 32 plus the name and value lengths in chars.
	 */
	private int size = 0;

	HpackDynamicTable() {
		// Fills the static part; addEntry's insert at index 62 would throw
		// ArrayIndexOutOfBoundsException on a shorter vector.
		this.reset();
	}

	// Index 0 is a placeholder; indexes 1 to 61 hold the static table, dynamic entries are inserted after it
	public void reset() {
		// Zeroing size matches the clearing of every dynamic entry below.
		this.size = 0;
		this.entries.clear();
		this.entries.add(new HeaderField("", ""));
		this.entries.add(new HeaderField(":authority", ""));
		this.entries.add(new HeaderField(":method", "GET"));
		this.entries.add(new HeaderField(":method", "POST"));
		this.entries.add(new HeaderField(":path", "/"));
		this.entries.add(new HeaderField(":path", "/index.html"));
		this.entries.add(new HeaderField(":scheme", "http"));
		this.entries.add(new HeaderField(":scheme", "https"));
		this.entries.add(new HeaderField(":status", "200"));
		this.entries.add(new HeaderField(":status", "204"));
		this.entries.add(new HeaderField(":status", "206"));
		this.entries.add(new HeaderField(":status", "304"));
		this.entries.add(new HeaderField(":status", "400"));
		this.entries.add(new HeaderField(":status", "404"));
		this.entries.add(new HeaderField(":status", "500"));
		this.entries.add(new HeaderField("accept-charset", ""));
		this.entries.add(new HeaderField("accept-encoding", "gzip, deflate"));
		this.entries.add(new HeaderField("accept-language", ""));
		this.entries.add(new HeaderField("accept-ranges", ""));
		this.entries.add(new HeaderField("accept", ""));
		this.entries.add(new HeaderField("access-control-allow-origin", ""));
		this.entries.add(new HeaderField("age", ""));
		this.entries.add(new HeaderField("allow", ""));
		this.entries.add(new HeaderField("authorization", ""));
		this.entries.add(new HeaderField("cache-control", ""));
		this.entries.add(new HeaderField("content-disposition", ""));
		this.entries.add(new HeaderField("content-encoding", ""));
		this.entries.add(new HeaderField("content-language", ""));
		this.entries.add(new HeaderField("content-length", ""));
		this.entries.add(new HeaderField("content-location", ""));
		this.entries.add(new HeaderField("content-range", ""));
		this.entries.add(new HeaderField("content-type", ""));
		this.entries.add(new HeaderField("cookie", ""));
		this.entries.add(new HeaderField("date", ""));
		this.entries.add(new HeaderField("etag", ""));
		this.entries.add(new HeaderField("expect", ""));
		this.entries.add(new HeaderField("expires", ""));
		this.entries.add(new HeaderField("from", ""));
		this.entries.add(new HeaderField("host", ""));
		this.entries.add(new HeaderField("if-match", ""));
		this.entries.add(new HeaderField("if-modified-since", ""));
		this.entries.add(new HeaderField("if-none-match", ""));
		this.entries.add(new HeaderField("if-range", ""));
		this.entries.add(new HeaderField("if-unmodified-since", ""));
		this.entries.add(new HeaderField("last-modified", ""));
		this.entries.add(new HeaderField("link", ""));
		this.entries.add(new HeaderField("location", ""));
		this.entries.add(new HeaderField("max-forwards", ""));
		this.entries.add(new HeaderField("proxy-authenticate", ""));
		this.entries.add(new HeaderField("proxy-authorization", ""));
		this.entries.add(new HeaderField("range", ""));
		this.entries.add(new HeaderField("referer", ""));
		this.entries.add(new HeaderField("refresh", ""));
		this.entries.add(new HeaderField("retry-after", ""));
		this.entries.add(new HeaderField("server", ""));
		this.entries.add(new HeaderField("set-cookie", ""));
		this.entries.add(new HeaderField("strict-transport-security", ""));
		this.entries.add(new HeaderField("transfer-encoding", ""));
		this.entries.add(new HeaderField("user-agent", ""));
		this.entries.add(new HeaderField("vary", ""));
		this.entries.add(new HeaderField("via", ""));
		this.entries.add(new HeaderField("www-authenticate", ""));
	}

	public HeaderField getEntry(int index) {
		// Index 0 returns the placeholder; an index past the end throws
		// ArrayIndexOutOfBoundsException from Vector.get.
		return (HeaderField)this.entries.get(index);
	}

	public void evict(int maxSize) {
		// Example: after addEntry("x-a", "1") size is 36, so evict(30) removes that entry and size
		// returns to 0. maxSize must not be negative, since size 0 would then still exceed it.
		while (this.size > maxSize) {
			int lastIndex = this.entries.size() - 1;
			HeaderField headerField = (HeaderField)this.entries.get(lastIndex);
			this.entries.remove(headerField);
			this.size -= 32 + headerField.getName().length() + headerField.getValue().length();
		}
	}

	public void addEntry(String name, String value) {
		// The new entry takes index 62 and every older dynamic entry shifts up by one, so a
		// dynamic index stays valid only until the next add.
		this.entries.add(62, new HeaderField(name, value));
		this.size += 32 + name.length() + value.length();
	}

	public int findEntry(HeaderField entry) {
		// Starting at 1 skips the placeholder. Static entries are matched before dynamic ones, and
		// among dynamic entries the newest wins; the result is -1 when no entry matches both name
		// and value.
		int index = 1;
		while (index < this.entries.size()) {
			if (((HeaderField)this.entries.get(index)).getName().equals(entry.getName()) && ((HeaderField)this.entries.get(index)).getValue().equals(entry.getValue())) {
				return index;
			}
			++index;
		}
		return -1;
	}

	public int findNameIndex(String entry) {
		int result = -1;
		int index = 1;
		// Matches on the name only, in the same order, so a static entry with that name is
		// returned ahead of any dynamic one.
		while (index < this.entries.size()) {
			if (((HeaderField)this.entries.get(index)).getName().equals(entry)) {
				return index;
			}
			++index;
		}
		return result;
	}
}
