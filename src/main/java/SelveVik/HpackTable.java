package SelveVik;

import java.util.Vector;

/**
 * A QPACK field table (RFC 9204 section 3). The static table holds the 99 entries of Appendix A,
 * indexed from 0. A dynamic table indexes its entries by absolute index, the count of inserts
 * before each one (section 3.2.4), and evicts its oldest entries when their size (name + value +
 * 32 per entry) exceeds the capacity.
 */
class HpackTable {

	private static final String[][] STATIC_TABLE = {
		{":authority", ""}, {":path", "/"}, {"age", "0"}, {"content-disposition", ""}, {"content-length", "0"},
		{"cookie", ""}, {"date", ""}, {"etag", ""}, {"if-modified-since", ""}, {"if-none-match", ""},
		{"last-modified", ""}, {"link", ""}, {"location", ""}, {"referer", ""}, {"set-cookie", ""},
		{":method", "CONNECT"}, {":method", "DELETE"}, {":method", "GET"}, {":method", "HEAD"},
		{":method", "OPTIONS"}, {":method", "POST"}, {":method", "PUT"}, {":scheme", "http"},
		{":scheme", "https"}, {":status", "103"}, {":status", "200"}, {":status", "304"}, {":status", "404"},
		{":status", "503"}, {"accept", "*/*"}, {"accept", "application/dns-message"},
		{"accept-encoding", "gzip, deflate, br"}, {"accept-ranges", "bytes"},
		{"access-control-allow-headers", "cache-control"}, {"access-control-allow-headers", "content-type"},
		{"access-control-allow-origin", "*"}, {"cache-control", "max-age=0"}, {"cache-control", "max-age=2592000"},
		{"cache-control", "max-age=604800"}, {"cache-control", "no-cache"}, {"cache-control", "no-store"},
		{"cache-control", "public, max-age=31536000"}, {"content-encoding", "br"}, {"content-encoding", "gzip"},
		{"content-type", "application/dns-message"}, {"content-type", "application/javascript"},
		{"content-type", "application/json"}, {"content-type", "application/x-www-form-urlencoded"},
		{"content-type", "image/gif"}, {"content-type", "image/jpeg"}, {"content-type", "image/png"},
		{"content-type", "text/css"}, {"content-type", "text/html; charset=utf-8"}, {"content-type", "text/plain"},
		{"content-type", "text/plain;charset=utf-8"}, {"range", "bytes=0-"},
		{"strict-transport-security", "max-age=31536000"},
		{"strict-transport-security", "max-age=31536000; includesubdomains"},
		{"strict-transport-security", "max-age=31536000; includesubdomains; preload"},
		{"vary", "accept-encoding"}, {"vary", "origin"}, {"x-content-type-options", "nosniff"},
		{"x-xss-protection", "1; mode=block"}, {":status", "100"}, {":status", "204"}, {":status", "206"},
		{":status", "302"}, {":status", "400"}, {":status", "403"}, {":status", "421"}, {":status", "425"},
		{":status", "500"}, {"accept-language", ""}, {"access-control-allow-credentials", "FALSE"},
		{"access-control-allow-credentials", "TRUE"}, {"access-control-allow-headers", "*"},
		{"access-control-allow-methods", "get"}, {"access-control-allow-methods", "get, post, options"},
		{"access-control-allow-methods", "options"}, {"access-control-expose-headers", "content-length"},
		{"access-control-request-headers", "content-type"}, {"access-control-request-method", "get"},
		{"access-control-request-method", "post"}, {"alt-svc", "clear"}, {"authorization", ""},
		{"content-security-policy", "script-src 'none'; object-src 'none'; base-uri 'none'"},
		{"early-data", "1"}, {"expect-ct", ""}, {"forwarded", ""}, {"if-range", ""}, {"origin", ""},
		{"purpose", "prefetch"}, {"server", ""}, {"timing-allow-origin", "*"},
		{"upgrade-insecure-requests", "1"}, {"user-agent", ""}, {"x-forwarded-for", ""},
		{"x-frame-options", "deny"}, {"x-frame-options", "sameorigin"}
	};

	private final boolean dynamic;
	// The entries, oldest first; the first has the absolute index insertCount - entries.size().
	private final Vector<HeaderField> entries = new Vector<HeaderField>();
	/** The number of inserts into a dynamic table so far (RFC 9204 section 3.2.4). */
	public long insertCount = 0;
	private long size = 0;
	private long limit = 0;

	public HpackTable(boolean dynamic) {
		this.dynamic = dynamic;
		if (!dynamic) {
			for (int i = 0; i < STATIC_TABLE.length; i++)
				entries.add(new HeaderField(STATIC_TABLE[i][0], STATIC_TABLE[i][1]));
		}
	}

	private long firstIndex() {
		return dynamic ? insertCount - entries.size() : 0;
	}

	public long getEntryCount() {
		return dynamic ? insertCount : entries.size();
	}

	public HeaderField getEntry(int index) {
		long i = index - firstIndex();
		if (i < 0 || i >= entries.size())
			throw new ProviderException(512, "Invalid table index: " + index);
		return entries.get((int) i);
	}

	/** The index of an entry with this name and value, or -1; of a dynamic table the newest. */
	public int indexOf(String name, String value) {
		for (int i = entries.size() - 1; i >= 0; i--) {
			HeaderField field = entries.get(dynamic ? i : entries.size() - 1 - i);
			if (field.getName().equals(name) && field.getValue().equals(value))
				return (int) (firstIndex() + (dynamic ? i : entries.size() - 1 - i));
		}
		return -1;
	}

	/** The index of an entry with this name, or -1; of a dynamic table the newest. */
	public int indexOfName(String name) {
		for (int i = entries.size() - 1; i >= 0; i--) {
			int k = dynamic ? i : entries.size() - 1 - i;
			if (entries.get(k).getName().equals(name))
				return (int) (firstIndex() + k);
		}
		return -1;
	}

	public boolean contains(String name, String value) {
		return indexOf(name, value) >= 0;
	}

	/**
	 * Inserts an entry into a dynamic table and returns its absolute index. Older entries are
	 * evicted to make room; an entry larger than the capacity is an error (section 3.2.2).
	 */
	public int add(String name, String value) {
		HeaderField field = new HeaderField(name, value);
		if (field.size() > limit)
			throw new ProviderException(513, "Entry size " + field.size() + " exceeds the dynamic table capacity " + limit + ".");
		size += field.size();
		evict();
		entries.add(field);
		return (int) (insertCount++);
	}

	public long getLimit() {
		return limit;
	}

	public void setLimit(long limit) {
		this.limit = limit;
		evict();
	}

	private void evict() {
		while (size > limit && entries.size() > 0)
			size -= entries.remove(0).size();
	}
}
