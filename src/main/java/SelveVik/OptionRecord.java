/*
 * Described list value whose three children are a symbol (child 0), a description string (child 1)
 * and a map (child 2). Accessors read them back with defaults: a null symbol or an empty string.
 * hasValue reports whether the string or map is present.
 */
package SelveVik;

import java.util.Hashtable;

class OptionRecord extends AmqpValue
{
	public OptionRecord() {
		setDescriptor(ofULong(29));
		setTypeCode(192);
	}

	public OptionRecord(String name, String description) {
		setDescriptor(ofULong(29));
		setTypeCode(192);
		unescapeJson(name);
		setDescription(description);
	}

	public String encodeHeader() {
		return orSymbol(getChild(0), null);
	}

	public String encodeScalar() {
		return orString(getChild(1), "");
	}

	public Hashtable encodeList() {
		return orMap(getChild(2));
	}

	public boolean encodeChildren() {
		return hasValue(1);
	}

	public boolean encodeArray() {
		return hasValue(2);
	}

	public void unescapeJson(String name) {
		setChild(ofSymbol(name), 0);
	}

	public void setDescription(String description) {
		setChild(ofString(description), 1);
	}

	/**
	 * Returns null for a null or null-valued base; otherwise a new OptionRecord that copies the
	 * base's contents.
	 */
	public static OptionRecord fromRecord(AmqpValue base) {
		if (base == null || base.isNull())
			return null;
		OptionRecord p = new OptionRecord();
		p.copyFrom(base);
		return p;
	}
}
