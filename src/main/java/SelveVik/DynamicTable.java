package SelveVik;

import java.util.Vector;

/**Header field table used for header compression.*/
class DynamicTable {
	/**
	 * Entries are kept in insertion order, and an entry's index is its position in this vector.
	 */
	private Vector table = new Vector();
	private boolean useStaticTable;
	public long capacity = 0;
	private long entryCount = 0;
	private long limit = 0;
	public long size = 0;
	public long insertCount = 0;
	public DynamicTable(boolean useStaticTable) {
		this.useStaticTable = useStaticTable;
		// The static entries are preloaded only when useStaticTable is true. Otherwise the table
		// starts empty and indices begin at 0.
		if (this.useStaticTable) initStaticTable();
	}
	/**Gets the limit for the dynamic table.
	 * @return Max size of dynamic table.*/
	public long getLimit() {return limit;}
	/**Sets the limit for the dynamic table.
	 * @param l - New max size of dynamic table.*/
	public void setLimit(long l) {limit = l;}
	/**Gets the number of entries added through {@link #add(String, String)}.
	 * @return Number of added entries.*/
	public long getEntryCount() {return entryCount;}
	/**Gets the table index of a given header name and value.
	 * @param name - Header field name.
	 * @param value - Header field value.
	 * @return Index of the entry or -1 if not found.*/
	public int indexOf(String name, String value) {
		HeaderField p;
		for (int i = 0; i < table.size(); i++) {
			p = (HeaderField)table.get(i);
			// Names are compared null-safe, but the stored value must be non-null or the equals
			// call throws. The first match wins, so earlier entries shadow later duplicates.
			if (StringUtil.equalsNullSafe(p.getName(), name) && p.getValue().equals(value)) return i;
		}
		return -1;
	}
	/**Looks up the given name in the table.
	 * @param headerName - Header name to search.
	 * @return Index of the header name or -1 if not found.*/
	public int indexOfName(String headerName) {
		for (int i = 0; i < table.size(); i++) {
			// This returns the first entry with this name, whatever its value.
			if (StringUtil.equalsNullSafe(((HeaderField)table.get(i)).getName(), headerName)) return i;
		}
		return -1;
	}
	/**Gets the entry related with the given index.
	 * @param index - Table index to search.
	 * @return Header entry related with the given index.*/
	public HeaderField getEntry(int index) {return (HeaderField)table.get(index);}
	/**Always reports that the header field is not in the table.
	 * @param headerName - Name of the header field.
	 * @param value - Value of the header field.
	 * @return Always false.*/
	public boolean contains(String headerName, String value) {return false;}
	/**Adds a new entry to the table.
	 * @param name - Name of the header field.
	 * @param value - Value of the header field.
	 * @return Index of the added header entry.*/
	public int add(String name, String value) {
		table.add(new HeaderField(name, value));
		// Each entry counts its name and value lengths plus 32. For example, ("age", "0") adds 3 +
		// 1 + 32 = 36. Lengths are in chars, not encoded bytes.
		size += name.length() + value.length() + 32;
		// The entry count covers only added entries, never the preloaded ones.
		entryCount++;
		// With the static entries loaded (99 of them, indices 0 to 98), the first added entry gets
		// index 99.
		return table.size() - 1;
	}
	/**Adds static fields to the table.*/
	private void initStaticTable() {
		// The table is replaced, so this must run before any add, or earlier entries are lost.
		table = new Vector();
		// The order of these entries fixes their indices and must not change, since lookups return
		// positions.
		table.add(new HeaderField(":authority", ""));
		table.add(new HeaderField(":path", "/"));
		table.add(new HeaderField("age", "0"));
		table.add(new HeaderField("content-disposition", ""));
		table.add(new HeaderField("content-length", "0"));
		table.add(new HeaderField("cookie", ""));
		table.add(new HeaderField("date", ""));
		table.add(new HeaderField("etag", ""));
		table.add(new HeaderField("if-modified-since", ""));
		table.add(new HeaderField("if-none-match", ""));
		table.add(new HeaderField("last-modified", ""));
		table.add(new HeaderField("link", ""));
		table.add(new HeaderField("location", ""));
		table.add(new HeaderField("referer", ""));
		table.add(new HeaderField("set-cookie", ""));
		table.add(new HeaderField(":method", "CONNECT"));
		table.add(new HeaderField(":method", "DELETE"));
		table.add(new HeaderField(":method", "GET"));
		table.add(new HeaderField(":method", "HEAD"));
		table.add(new HeaderField(":method", "OPTIONS"));
		table.add(new HeaderField(":method", "POST"));
		table.add(new HeaderField(":method", "PUT"));
		table.add(new HeaderField(":scheme", "http"));
		table.add(new HeaderField(":scheme", "https"));
		table.add(new HeaderField(":status", "103"));
		table.add(new HeaderField(":status", "200"));
		table.add(new HeaderField(":status", "304"));
		table.add(new HeaderField(":status", "404"));
		table.add(new HeaderField(":status", "503"));
		table.add(new HeaderField("accept", "*/*"));
		table.add(new HeaderField("accept", "application/dns-message"));
		table.add(new HeaderField("accept-encoding", "gzip, deflate, br"));
		table.add(new HeaderField("accept-ranges", "bytes"));
		table.add(new HeaderField("access-control-allow-headers", "cache-control"));
		table.add(new HeaderField("access-control-allow-headers", "content-type"));
		table.add(new HeaderField("access-control-allow-origin", "*"));
		table.add(new HeaderField("cache-control", "max-age=0"));
		table.add(new HeaderField("cache-control", "max-age=2592000"));
		table.add(new HeaderField("cache-control", "max-age=604800"));
		table.add(new HeaderField("cache-control", "no-cache"));
		table.add(new HeaderField("cache-control", "no-store"));
		table.add(new HeaderField("cache-control", "public, max-age=31536000"));
		table.add(new HeaderField("content-encoding", "br"));
		table.add(new HeaderField("content-encoding", "gzip"));
		table.add(new HeaderField("content-type", "application/dns-message"));
		table.add(new HeaderField("content-type", "application/javascript"));
		table.add(new HeaderField("content-type", "application/json"));
		table.add(new HeaderField("content-type", "application/x-www-form-urlencoded"));
		table.add(new HeaderField("content-type", "image/gif"));
		table.add(new HeaderField("content-type", "image/jpeg"));
		table.add(new HeaderField("content-type", "image/png"));
		table.add(new HeaderField("content-type", "text/css"));
		table.add(new HeaderField("content-type", "text/html;charset=utf-8"));
		table.add(new HeaderField("content-type", "text/plain"));
		table.add(new HeaderField("content-type", "text/plain;charset=utf-8"));
		table.add(new HeaderField("range", "bytes=0-"));
		table.add(new HeaderField("strict-transport-security", "max-age=31536000"));
		table.add(new HeaderField("strict-transport-security", "max-age=31536000;includesubdomains"));
		table.add(new HeaderField("strict-transport-security", "max-age=31536000;includesubdomains;preload"));
		table.add(new HeaderField("vary", "accept-encoding"));
		table.add(new HeaderField("vary", "origin"));
		table.add(new HeaderField("x-content-type-options", "nosniff"));
		table.add(new HeaderField("x-xss-protection", "1; mode-block"));
		table.add(new HeaderField(":status", "100"));
		table.add(new HeaderField(":status", "204"));
		table.add(new HeaderField(":status", "206"));
		table.add(new HeaderField(":status", "302"));
		table.add(new HeaderField(":status", "400"));
		table.add(new HeaderField(":status", "403"));
		table.add(new HeaderField(":status", "421"));
		table.add(new HeaderField(":status", "425"));
		table.add(new HeaderField(":status", "500"));
		table.add(new HeaderField("accept-language", ""));
		table.add(new HeaderField("access-control-allow-credentials", "FALSE"));
		table.add(new HeaderField("access-control-allow-credentials", "TRUE"));
		table.add(new HeaderField("access-control-allow-headers", "*"));
		table.add(new HeaderField("access-control-allow-methods", "get"));
		table.add(new HeaderField("access-control-allow-methods", "get, post, options"));
		table.add(new HeaderField("access-control-allow-methods", "options"));
		table.add(new HeaderField("access-control-expose-headers", "content-length"));
		table.add(new HeaderField("access-control-request-headers", "content-type"));
		table.add(new HeaderField("access-control-request-method", "get"));
		table.add(new HeaderField("access-control-request-method", "post"));
		table.add(new HeaderField("alt-svc", "clear"));
		table.add(new HeaderField("authorization", ""));
		table.add(new HeaderField("content-security-policy", "script-src 'none';object-src 'none';base-uri 'none'"));
		table.add(new HeaderField("early-data", "1"));
		table.add(new HeaderField("expect-ct", ""));
		table.add(new HeaderField("forwarded", ""));
		table.add(new HeaderField("if-range", ""));
		table.add(new HeaderField("origin", ""));
		table.add(new HeaderField("purpose", "prefetch"));
		table.add(new HeaderField("server", ""));
		table.add(new HeaderField("timing-allow-origin", "*"));
		table.add(new HeaderField("upgrade-insecure-requests", "1"));
		table.add(new HeaderField("user-agent", ""));
		table.add(new HeaderField("x-forwarded-for", ""));
		table.add(new HeaderField("x-frame-options", "deny"));
		table.add(new HeaderField("x-frame-options", "sameorigin"));
	}
}
