/*
 * Maps driver options to values of any type, read back through typed getters that fall back to a
 * default when the option is missing or holds another type.
 */
package SelveVik;

import java.util.HashMap;

public class PropertySet {

	private HashMap<DriverProperty, Object> values = new HashMap<DriverProperty, Object>();

	/**
	 * Keeps the first value stored for an option: put(X, "a").put(X, "b") leaves "a". Returns this
	 * for chaining.
	 */
	public PropertySet put(DriverProperty option, Object value) {
		putIfAbsent(option, value);
		return this;
	}

	public String getString(DriverProperty option) {
		return getStringOrDefault(option, "");
	}

	public String getStringOrDefault(DriverProperty option, String defValue) {
		Object value = find(option);
		if (value instanceof String) {
			return (String) value;
		} else if (value instanceof String[]) {
			// An array value is joined with commas, so a String[] option can also be read as one
			// string.
			return StringUtil.join(",", (String[]) value, true);
		}
		return defValue;
	}

	public String[] getStringArray(DriverProperty option) {
		return getStringArrayOrDefault(option, new String[0]);
	}

	public String[] getStringArrayOrDefault(DriverProperty option, String[] defValue) {
		Object value = find(option);
		if (value instanceof String[]) {
			return (String[]) value;
		}
		return defValue;
	}

	public boolean getBoolean(DriverProperty option) {
		return getBooleanOrDefault(option, false);
	}

	public boolean getBoolean(DriverProperty option, boolean defValue) {
		return getBooleanOrDefault(option, defValue);
	}

	public boolean getBooleanOrDefault(DriverProperty option, boolean defValue) {
		Object value = find(option);
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		return defValue;
	}

	public int getInt(DriverProperty option) {
		return getIntOrDefault(option, -1);
	}

	/**
	 * Only an Integer counts; a String "5" stored under the option yields defValue.
	 */
	public int getIntOrDefault(DriverProperty option, int defValue) {
		Object value = find(option);
		if (value instanceof Integer) {
			return ((Integer) value).intValue();
		}
		return defValue;
	}

	public Object getObject(DriverProperty option) {
		return find(option);
	}

	/**
	 * Falls back both when the option is absent and when null was stored for it.
	 */
	public Object getObjectOrDefault(DriverProperty option, Object defValue) {
		Object value = find(option);
		if (value == null) {
			return defValue;
		}
		return value;
	}

	private void putIfAbsent(DriverProperty option, Object value) {
		if (!values.containsKey(option)) {
			values.put(option, value);
		}
	}

	private Object find(DriverProperty option) {
		if (values.containsKey(option)) {
			return values.get(option);
		}
		return null;
	}
}
