/*
 * MAKEDATE(year, dayOfYear): returns January 1 of the year plus dayOfYear − 1 days. It returns
 * null for null, unparsable or out-of-range input, or when the result would pass 9999-12-31.
 */
package SelveVik;

public class MakeDateFunction extends SqlFunction {

	public MakeDateFunction() {
		super("MAKEDATE", 91, 2, 2);
	}

	@Override
	public Object invoke(FunctionCallContext context, Object[] args) throws Exception {
		checkArgCount(args);
		if ((isNullValue(args[0])) || (isNullValue(args[1])))
			return null;
		int year = StringUtil.parseInt(args[0] + "", -1);
		int days = StringUtil.parseInt(args[1] + "", -1);
		// Unparsable text parses to -1 and is rejected here. A year of 0 becomes 2000 below.
		if ((days < 1) || (year < 0) || (year > 9999))
			return null;
		// two-digit years: 0-69 become 2000-2069, 70-99 become 1970-1999
		if (year < 70)
			year += 2000;
		if ((year >= 70) && (year <= 99))
			year += 1900;
		DateTime maxDate = new DateTime(9999, 12, 31);
		DateTime date = new DateTime(year, 1, 1);
		if (days - 1 > maxDate.diff(date, 0))
			return null;
		// For example, year 2024 with day 32 adds 31 days to 2024-01-01, giving 2024-02-01.
		date.addDays(days - 1);
		return date;
	}
}
