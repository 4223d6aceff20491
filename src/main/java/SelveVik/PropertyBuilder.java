package SelveVik;

import java.util.Enumeration;
import java.util.HashMap;

/**
 * Builds and populates {@code ResultRow} argument names and values.
 */
class PropertyBuilder {
	private final HashMap<String, Object> names = new HashMap<String, Object>();

	protected PropertyBuilder() {
		super();
	}

	/**
	 * Builds a new entry.
	 * 
	 * @param key
	 *            the {@code String} name.
	 * @param value
	 *            the value.
	 * @return this object.
	 * @throws Exception
	 *             on error.
	 */
	public PropertyBuilder with(String key, Object value) throws Exception {
		names.put(key, value);
		return this;
	}

	/**
	 * Returns a newly created row definition.
	 * 
	 * @return the {@code ResultRow}.
	 * @throws Exception
	 *             on error.
	 */
	public ResultRow build() throws Exception {
		Enumeration<String> keys = StringUtil.keysEnumeration(names);
		ResultRow args = RowFactory.createWriter();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			Object value = names.get(key);
			// Null values are skipped; any non-String value is stored as its toString() text.
			if (value instanceof String) {
				args.put(key, (String) value);
			} else if (null != value) {
				args.put(key, value.toString());
			}
		}
		// The builder is cleared after build, so it can be reused and the next build starts with
		// no entries.
		names.clear();
		return args;
	}
}
