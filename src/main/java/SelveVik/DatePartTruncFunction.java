/*
 * Truncates a date-time to the start of a named date part, from millennium down to second, as a
 * SQL function taking the part name, the value and an optional first day of week. invoke looks the
 * part name up in the static partByName map and builds a new DateTime from the fields it keeps,
 * with the lower fields set to their first value. A null value gives null, and a null, empty or
 * unknown part name throws.
 */
package SelveVik;

import java.util.Hashtable;

/**
 * This class implements the functionality of the SQL Date_trunc function call.
 */
public class DatePartTruncFunction extends SqlFunction {

	/**
	 * Creates a new instance of <code>DatePartTruncFunction</code>.
	 */
	public DatePartTruncFunction() {
		super("DATE_TRUNC2", 93, 2, 3);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object invoke(FunctionCallContext context, Object[] argArray) throws Exception {
		super.checkArgCount(argArray);
		// 0 = Sunday ... 6 = Saturday
		int firstDayOfWeek = 0;
		// The part name is checked before the value, so a null part name throws even when the
		// value is null.
		if (isNullValue(argArray[0]) || calendar.asString(argArray[0], (String) null).length() == 0) {
			throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.localize("The date part cannot be null."), new Object[0]);
		} else if (isNullValue(argArray[1])) {
			return null;
		} else if (argArray.length > 2 && !isNullValue(argArray[2])) {
			String txt = calendar.asString(argArray[2], (String) null);
			if (StringUtil.equalsIgnoreCase(txt, "sunday")) {
				firstDayOfWeek = 0;
			} else if (StringUtil.equalsIgnoreCase(txt, "monday")) {
				firstDayOfWeek = 1;
			} else if (StringUtil.equalsIgnoreCase(txt, "tuesday")) {
				firstDayOfWeek = 2;
			} else if (StringUtil.equalsIgnoreCase(txt, "wednesday")) {
				firstDayOfWeek = 3;
			} else if (StringUtil.equalsIgnoreCase(txt, "thursday")) {
				firstDayOfWeek = 4;
			} else if (StringUtil.equalsIgnoreCase(txt, "friday")) {
				firstDayOfWeek = 5;
			} else if (StringUtil.equalsIgnoreCase(txt, "saturday")) {
				firstDayOfWeek = 6;
			}
		}

		DateTime dt = calendar.toDate(argArray[1], (DateTime) null);
		DatePart dp = DatePart.NONE;
		// The key is lowercased before the lookup, so "Month" and "MONTH" both match; a name not
		// in the map leaves NONE, which reaches the default branch and throws.
		String datePartStr = calendar.asString(argArray[0], (String) null).toLowerCase();
		if (partByName.containsKey(datePartStr)) {
			dp = partByName.get(datePartStr.toLowerCase());
		}

		int yy, mm;
		switch (dp) {
		case MILLENNIUM:
			// Integer division drops the lower digits: year 2024 gives 2000 here, 2000 for century
			// and 2020 for decade.
			yy = 1000 * (dt.getYear() / 1000);
			return new DateTime(yy, 1, 1);
		case CENTURY:
			yy = 100 * (dt.getYear() / 100);
			return new DateTime(yy, 1, 1);
		case DECADE:
			yy = 10 * (dt.getYear() / 10);
			return new DateTime(yy, 1, 1);
		case YEAR:
			yy = dt.getYear();
			return new DateTime(yy, 1, 1);
		case QUARTER:
			mm = dt.getMonth();
			// Month 8 gives q = 7 / 3 = 2, so the quarter starts in month 7.
			int q = (mm - 1) / 3;
			mm = 3 * q + 1;
			return new DateTime(dt.getYear(), mm, 1);
		case MONTH:
			return new DateTime(dt.getYear(), dt.getMonth(), 1);
		case WEEK:
			int curr = dt.getDayOfWeek();
			int wd = 0;
			// wd counts the days back to the first day of the week: curr 1 with a first day of 3
			// gives 1 - 3 + 7 = 5, and equal days give 0.
			if (curr > firstDayOfWeek) {
				wd = curr - firstDayOfWeek;
			} else if (curr < firstDayOfWeek) {
				wd = curr - firstDayOfWeek + 7;
			}
			DateTime dtw = new DateTime(dt.getYear(), dt.getMonth(), dt.getDayOfMonth());
			dtw.addDays(-wd);
			return dtw;
		case DAY:
			return new DateTime(dt.getYear(), dt.getMonth(), dt.getDayOfMonth());
		case HOUR:
			return new DateTime(dt.getYear(), dt.getMonth(), dt.getDayOfMonth(), dt.getHour(), 0, 0);
		case MINUTE:
			return new DateTime(dt.getYear(), dt.getMonth(), dt.getDayOfMonth(), dt.getHour(), dt.getMinute(), 0);
		case SECOND:
			return new DateTime(dt.getYear(), dt.getMonth(), dt.getDayOfMonth(), dt.getHour(), dt.getMinute(), dt.getSecond());
		default:
			throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.localize("Invalid date-part string."), new Object[0]);
		}
	}

	/**
	 * A map containing the date-part objects keyed to corresponding date-part strings.
	 */
	private static final Hashtable<String, DatePart> partByName = new Hashtable<>();

	static {
		partByName.put("millennium", DatePart.MILLENNIUM);
		partByName.put("century", DatePart.CENTURY);
		partByName.put("decade", DatePart.DECADE);
		partByName.put("year", DatePart.YEAR);
		partByName.put("quarter", DatePart.QUARTER);
		partByName.put("month", DatePart.MONTH);
		partByName.put("week", DatePart.WEEK);
		// "dayofyear" and "weekday" both truncate to the start of the day, the same as "day".
		partByName.put("dayofyear", DatePart.DAY);
		partByName.put("weekday", DatePart.DAY);
		partByName.put("day", DatePart.DAY);
		partByName.put("hour", DatePart.HOUR);
		partByName.put("minute", DatePart.MINUTE);
		partByName.put("second", DatePart.SECOND);
	}

}
