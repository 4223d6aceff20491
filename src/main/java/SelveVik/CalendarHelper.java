package SelveVik;

/**
 * The value reader shared by the SQL functions: the typed readers of ConvertingValueAccessor over the
 * default converter, under the names the functions call them by.
 */
public class CalendarHelper extends ConvertingValueAccessor {

	public CalendarHelper() {
		super();
	}

	public String asString(Object key, String default_) throws Exception {
		return readString(key, default_);
	}

	public String toStringValue(Object key, String default_) throws Exception {
		return readString(key, default_);
	}

	public String toText(Object key, String default_) throws Exception {
		return readString(key, default_);
	}

	public int toInt(Object key, int default_) throws Exception {
		return readInt(key, default_);
	}

	public int asInt(Object key, int default_) throws Exception {
		return readInt(key, default_);
	}

	public double toDouble(Object key, double default_) throws Exception {
		return readDouble(key, default_);
	}

	/**
	 * Reads a date with its time of day (toDateTime keeps the date only).
	 */
	public DateTime toDate(Object key, DateTime default_) throws Exception {
		return readValue(key, default_);
	}
}
