/*
 * Typed wrapper over a value with an indexed child list. The setters store children 0 to 4 through
 * string, uint and ushort wrappers, and the getters read children 2, 3, 4 and 9, falling back to a
 * fixed default.
 */
package SelveVik;

import java.util.Hashtable;

class AmqpOpen extends AmqpValue {
	public long encodeHeader() {
		// Slot 2 is the slot setTimeout writes. The fallback 4294967295 is 2^32 − 1, the largest
		// value a uint can hold, just as 65535 below is the largest ushort.
		return orLong(getChild(2), 4294967295L);
	}
	public int encodeScalar() {
		return orInt(getChild(3), 65535);
	}
	public long encodeList() {
		return orLong(getChild(4), 0L);
	}
	public Hashtable encodeChildren() {
		return toMap(getChild(9));
	}

	public void unescapeJson(String value) {
		setChild(ofString(value), 0);
	}

	public void setLocation(String value) {
		setChild(ofString(value), 1);
	}

	public void setTimeout(long value)		{
		setChild(ofUInt(value), 2);
	}

	public void setFlags(int value) {
		setChild(ofUShort(value), 3);
	}

	public void setDeadline(long value)
	{
		setChild(ofUInt(value), 4);
	}

	public AmqpOpen()
	{
		setDescriptor(ofULong(16L));
		setTypeCode(192);
	}
}
