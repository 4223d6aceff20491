package SelveVik;

/**
 * A header field of the HTTP/2 (HPACK) and HTTP/3 (QPACK) header tables: a name and a value.
 * Equal name and value make equal fields, so a table can be searched with indexOf.
 */
public class HeaderField {
	private final String name;
	private final String value;

	public HeaderField(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	/** The size of the entry in a header table (RFC 7541 section 4.1): name and value length plus 32. */
	public int size() {
		return name.length() + value.length() + 32;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof HeaderField)) return false;
		HeaderField other = (HeaderField) obj;
		return StringUtil.equalsNullSafe(name, other.name) && StringUtil.equalsNullSafe(value, other.value);
	}

	@Override
	public int hashCode() {
		return (name == null ? 0 : name.hashCode()) * 31 + (value == null ? 0 : value.hashCode());
	}

	@Override
	public String toString() {
		return name + ": " + value;
	}
}
