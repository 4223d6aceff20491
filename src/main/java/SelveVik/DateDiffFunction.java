/*
 * Implements DATEDIFF(part, start, end). The part name is looked up in an alias table, both dates
 * are truncated to that part, and their difference is taken in a unit code chosen from the part. A
 * null start or end yields null. A null part, an unknown name, or a microsecond or nanosecond part
 * raises an error.
 */
package SelveVik;

import java.util.Hashtable;

/**
 * Returns the number of date or time part boundaries that are crossed between two specified
 * dates.
 */
public class DateDiffFunction extends SqlFunction {

	/**
	 * Maps each accepted spelling of a date part to its enum. All keys are lower-case, and the
	 * input is lower-cased before lookup, so 'YEAR' and 'Yy' both match.
	 */
	private static final Hashtable<String, DatePart> DATE_PART_MAP = new Hashtable<String, DatePart>();

	static {
		DATE_PART_MAP.put("year", DatePart.YEAR);
		DATE_PART_MAP.put("yy", DatePart.YEAR);
		DATE_PART_MAP.put("yyyy", DatePart.YEAR);

		DATE_PART_MAP.put("quarter", DatePart.QUARTER);
		DATE_PART_MAP.put("qq", DatePart.QUARTER);
		DATE_PART_MAP.put("q", DatePart.QUARTER);

		DATE_PART_MAP.put("month", DatePart.MONTH);
		DATE_PART_MAP.put("mm", DatePart.MONTH);
		DATE_PART_MAP.put("m", DatePart.MONTH);

		DATE_PART_MAP.put("dayofyear", DatePart.DAY_OF_YEAR);
		DATE_PART_MAP.put("dy", DatePart.DAY_OF_YEAR);
		DATE_PART_MAP.put("y", DatePart.DAY_OF_YEAR);

		DATE_PART_MAP.put("day", DatePart.DAY);
		DATE_PART_MAP.put("dd", DatePart.DAY);
		DATE_PART_MAP.put("d", DatePart.DAY);

		DATE_PART_MAP.put("week", DatePart.WEEK);
		DATE_PART_MAP.put("wk", DatePart.WEEK);
		DATE_PART_MAP.put("ww", DatePart.WEEK);

		DATE_PART_MAP.put("weekday", DatePart.WEEKDAY);
		DATE_PART_MAP.put("dw", DatePart.WEEKDAY);

		DATE_PART_MAP.put("hour", DatePart.HOUR);
		DATE_PART_MAP.put("hh", DatePart.HOUR);

		DATE_PART_MAP.put("minute", DatePart.MINUTE);
		DATE_PART_MAP.put("mi", DatePart.MINUTE);
		DATE_PART_MAP.put("n", DatePart.MINUTE);

		DATE_PART_MAP.put("second", DatePart.SECOND);
		DATE_PART_MAP.put("ss", DatePart.SECOND);
		DATE_PART_MAP.put("s", DatePart.SECOND);

		DATE_PART_MAP.put("millisecond", DatePart.MILLISECOND);
		DATE_PART_MAP.put("ms", DatePart.MILLISECOND);

		DATE_PART_MAP.put("microsecond", DatePart.MICROSECOND);
		DATE_PART_MAP.put("mcs", DatePart.MICROSECOND);

		DATE_PART_MAP.put("nanosecond", DatePart.NANOSECOND);
		DATE_PART_MAP.put("ns", DatePart.NANOSECOND);
	}

	public DateDiffFunction() {
		super("DATEDIFF", -5, 3, 3);
	}

	@Override
	public Object invoke(FunctionCallContext context, Object[] args) throws Exception {
		checkArgCount(args);
		Object parm2 = args[1];
		Object parm3 = args[2];
		// The dates are null-checked first, so a null date returns null even when the part
		// argument is also null or invalid.
		if (!isNullValue(parm2) && !isNullValue(parm3)) {
			DateTime date1 = toDateValue(context, parm2, new DateTime(0L));
			DateTime date2 = toDateValue(context, parm3, new DateTime(0L));

			String datePartString = null;
			if (!isNullValue(args[0])) {
				datePartString = this.calendar.toText(args[0], "").toLowerCase();
			} else {
				throw SqlFunctionMessages.newException("Function",
						SqlFunctionMessages.format("The first parameter of function [{0}] is invalid, please make sure the first parameter is quoted."),
						new Object[] { getName() });
			}

			// An unrecognised name leaves NONE, which toDatePartCode rejects with the invalid-part
			// error that quotes the given text.
			DatePart datePart = DatePart.NONE;
			if (DATE_PART_MAP.containsKey(datePartString)) {
				datePart = DATE_PART_MAP.get(datePartString);
			}
			DatePart part2 = datePart;
			// Day-of-year and weekday count day boundaries, so they truncate to the day and also
			// share unit code 0; 'dw', 'y' and 'day' therefore give the same result.
			if ((part2 == DatePart.DAY_OF_YEAR) || (part2 == DatePart.WEEKDAY)) {
				part2 = DatePart.DAY;
			}

			// The code is computed before truncating, so an unsupported part fails before any date
			// work is done.
			int partCode = toDatePartCode(datePart, datePartString);
			date1 = DateTruncFunction.truncateDate(date1, part2);
			date2 = DateTruncFunction.truncateDate(date2, part2);
			// Both values were truncated to the same part first, so the difference counts crossed
			// boundaries rather than elapsed whole units; date1 is passed to date2's diff together
			// with the unit code.
			return date2.diff(date1, partCode);
		} else {
			return null;
		}
	}

	// Maps a date part to the unit code used when computing the difference.
	private static int toDatePartCode(DatePart datePart, String datePartString) throws CodedException2 {
		DatePart part = datePart;
		// Day, day-of-year and weekday share code 0. Microsecond and nanosecond are recognised
		// names that still throw, and NONE reaches the default branch.
		switch (part) {
		case YEAR:
			return 8;

		case QUARTER:
			return 7;

		case MONTH:
			return 6;

		case WEEK:
			return 5;

		case WEEKDAY:
		case DAY_OF_YEAR:
		case DAY:
			return 0;

		case HOUR:
			return 1;

		case MINUTE:
			return 2;

		case SECOND:
			return 3;

		case MILLISECOND:
			return 4;

		case MICROSECOND:
			throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format("Microsecond is not yet supported."), new Object[0]);

		case NANOSECOND:
			throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format("Nanosecond is not yet supported."), new Object[0]);

		default:
			throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format("Invalid date part string [{0},", new Object[] {datePartString}),
					new Object[0]);
		}
	}
}
