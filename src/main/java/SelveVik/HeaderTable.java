package SelveVik;

import java.util.Vector;

/**
 * The HPACK header table of one direction (RFC 7541 section 2.3): the 61 static entries, then the
 * dynamic entries, newest first. Indexes start at 1; the dynamic table evicts its oldest entries
 * when its size (name + value + 32 per entry) exceeds the maximum.
 */
class HeaderTable {

	private static final String[][] STATIC_TABLE = {
		{":authority", ""}, {":method", "GET"}, {":method", "POST"}, {":path", "/"}, {":path", "/index.html"},
		{":scheme", "http"}, {":scheme", "https"}, {":status", "200"}, {":status", "204"}, {":status", "206"},
		{":status", "304"}, {":status", "400"}, {":status", "404"}, {":status", "500"}, {"accept-charset", ""},
		{"accept-encoding", "gzip, deflate"}, {"accept-language", ""}, {"accept-ranges", ""}, {"accept", ""},
		{"access-control-allow-origin", ""}, {"age", ""}, {"allow", ""}, {"authorization", ""},
		{"cache-control", ""}, {"content-disposition", ""}, {"content-encoding", ""}, {"content-language", ""},
		{"content-length", ""}, {"content-location", ""}, {"content-range", ""}, {"content-type", ""},
		{"cookie", ""}, {"date", ""}, {"etag", ""}, {"expect", ""}, {"expires", ""}, {"from", ""}, {"host", ""},
		{"if-match", ""}, {"if-modified-since", ""}, {"if-none-match", ""}, {"if-range", ""},
		{"if-unmodified-since", ""}, {"last-modified", ""}, {"link", ""}, {"location", ""}, {"max-forwards", ""},
		{"proxy-authenticate", ""}, {"proxy-authorization", ""}, {"range", ""}, {"referer", ""}, {"refresh", ""},
		{"retry-after", ""}, {"server", ""}, {"set-cookie", ""}, {"strict-transport-security", ""},
		{"transfer-encoding", ""}, {"user-agent", ""}, {"vary", ""}, {"via", ""}, {"www-authenticate", ""}
	};

	private final Vector dynamic = new Vector();
	private int size = 0;
	private int maxSize = 4096;

	public HeaderField get(int index) {
		if (index >= 1 && index <= STATIC_TABLE.length)
			return new HeaderField(STATIC_TABLE[index - 1][0], STATIC_TABLE[index - 1][1]);
		int d = index - STATIC_TABLE.length - 1;
		if (index < 1 || d >= dynamic.size())
			throw new ProviderException(1, "COMPRESSION_ERROR: header table index " + index + " is out of range.");
		return (HeaderField) dynamic.get(d);
	}

	/** The index of an entry with this name and value, or -1. */
	public int indexOf(HeaderField field) {
		for (int i = 0; i < STATIC_TABLE.length; i++) {
			if (STATIC_TABLE[i][0].equals(field.getName()) && STATIC_TABLE[i][1].equals(field.getValue()))
				return i + 1;
		}
		int d = dynamic.indexOf(field);
		return d == -1 ? -1 : STATIC_TABLE.length + 1 + d;
	}

	/** The index of the first entry with this name, or -1. */
	public int indexOfName(String name) {
		for (int i = 0; i < STATIC_TABLE.length; i++) {
			if (STATIC_TABLE[i][0].equals(name))
				return i + 1;
		}
		for (int i = 0; i < dynamic.size(); i++) {
			if (((HeaderField) dynamic.get(i)).getName().equals(name))
				return STATIC_TABLE.length + 1 + i;
		}
		return -1;
	}

	/** Adds an entry in front of the dynamic table; an entry larger than the table empties it (section 4.4). */
	public void add(String name, String value) {
		HeaderField field = new HeaderField(name, value);
		dynamic.add(0, field);
		size += field.size();
		evict();
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
		evict();
	}

	private void evict() {
		while (size > maxSize && dynamic.size() > 0) {
			HeaderField last = (HeaderField) dynamic.remove(dynamic.size() - 1);
			size -= last.size();
		}
	}
}
