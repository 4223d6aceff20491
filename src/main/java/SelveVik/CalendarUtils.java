package SelveVik;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date helpers for metadata rows.
 */
final class CalendarUtils {
	private CalendarUtils() {
	}

	/**
	 * Formats the current local time with a SimpleDateFormat pattern, for example
	 * "yyyy-MM-dd HH:mm:ss".
	 */
	public static String format(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}
}
