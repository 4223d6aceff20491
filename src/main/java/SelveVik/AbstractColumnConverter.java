package SelveVik;

/// <summary>
/// Base class for value converters.
/// </summary>
public abstract class AbstractColumnConverter {

	/// <summary>
	/// The main converter.
	/// </summary>
	protected DatabaseValueConverter converter;

	/// <summary>
	/// The fallback converter.
	/// </summary>
	protected DatabaseValueConverter fallback;

	/// <summary>
	/// The current column.
	/// </summary>
	protected ColumnDescriptor column;

	/// <summary>
	/// Enables the use of this converter.
	/// </summary>
	protected boolean enabled;

	/// <summary>
	/// Configures a generic column converter.
	/// </summary>
	/// <param name="column">The current column.</param>
	/// <param name="converter">The main converter.</param>
	/// <param name="fallback">The fallback converter.</param>
	protected void configure(ColumnDescriptor column, DatabaseValueConverter converter, DatabaseValueConverter fallback) {
		this.column = column;
		this.converter = converter;
		this.fallback = fallback;
	}

	/// <summary>
	/// Enables or disables this converter.
	/// </summary>
	/// <param name="enabled"><i>true</i> to enable, <i>false</i> otherwise.</param>
	protected void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/// <summary>
	/// Converts the given value.
	/// </summary>
	/// <param name="value">The value.</param>
	/// <returns>The converted value.</returns>
	public abstract Object convert(Object value, int x, int y) throws CodedException2;

	/**
	 * Without settings, a fresh copy of the shared default converter is returned, so the caller
	 * can't change the shared instance.
	 */
	protected static DatabaseValueConverter clientConverter(
			ConnectionContext settings) {
		if (settings != null) {
			return settings.getTextConverter();
		} else {
			return DatabaseValueConverter.instance.copy();
		}
	}

	protected static DatabaseValueConverter serverConverter(
			ConnectionContext settings) {
		if (settings != null) {
			return settings.getValueConverter();
		} else {
			return DatabaseValueConverter.instance.copy();
		}
	}

	/// <summary>
	/// Checks whether a comma separated list contains the given name,
	/// ignoring spaces around the entries.
	/// </summary>
	protected static boolean listContains(String list, String name) {
		boolean result = false;
		int prev = 0, end, last;
		if (StringUtil.isEmpty(list) || StringUtil.isEmpty(name)) {
			result = false;
		} else {
			while (prev < list.length()) {
				end = list.indexOf(",", prev);
				if (end == -1)
					end = list.length();
				last = end;
				last--;
				while (list.charAt(prev) == ' ')
					prev++;
				while (list.charAt(last) == ' ')
					last--;
				// Lengths are compared first, so regionMatches only accepts an exact match of the
				// trimmed entry.
				if ((name.length() - 1) == (last - prev) && StringUtil.regionMatches(name, 0, list, prev, name.length())) {
					return true;
				}
				prev = end + 1;
			}
		}
		return result;
	}

}
