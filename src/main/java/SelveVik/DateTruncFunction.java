/*
 * Implements DATE_TRUNC(date [, unit]). The unit text picks a DatePart from a fixed table and
 * defaults to DD. truncateDate then builds a new DateTime with the fields below that part zeroed,
 * or moved back to a week start for the week parts. A null date gives null. A unit missing from
 * the table leaves DatePart.NONE, which ends in the invalid date-part error.
 */
package SelveVik;

import java.util.Hashtable;

public class DateTruncFunction extends SqlFunction {
	
	/**
	 * Codes are matched exactly as given, so case matters: "mm" finds nothing while "MM" means
	 * MONTH.
	 */
	private static final Hashtable<String, DatePart> truncUnits = new Hashtable<String, DatePart>();
	
	static{
		
		truncUnits.put("CC", DatePart.FIRST_YEAR_OF_THE_CENTURY);
		truncUnits.put("SCC", DatePart.FIRST_YEAR_OF_THE_CENTURY);
		truncUnits.put("SYYYY", DatePart.YEAR);
		truncUnits.put("YYYY", DatePart.YEAR);
		truncUnits.put("YEAR", DatePart.YEAR);
		truncUnits.put("SYEAR", DatePart.YEAR);
		truncUnits.put("YYY", DatePart.YEAR);
		truncUnits.put("YY", DatePart.YEAR);
		truncUnits.put("Y", DatePart.YEAR);
		
		truncUnits.put("Q", DatePart.QUARTER);
		
		truncUnits.put("MONTH", DatePart.MONTH);
		truncUnits.put("MON", DatePart.MONTH);
		truncUnits.put("MM", DatePart.MONTH);
		truncUnits.put("RM", DatePart.MONTH);
		
		truncUnits.put("WW", DatePart.WEEKDAY_OF_THE_YEAR);
		truncUnits.put("W", DatePart.WEEKDAY_OF_THE_MONTH);
		
		truncUnits.put("DDD", DatePart.DAY);
		truncUnits.put("DD", DatePart.DAY);
		truncUnits.put("J", DatePart.DAY);
		
		truncUnits.put("DAY", DatePart.FIRST_DAY_OF_WEEK);
		truncUnits.put("DY", DatePart.FIRST_DAY_OF_WEEK);
		truncUnits.put("D", DatePart.FIRST_DAY_OF_WEEK);
		
		truncUnits.put("HH", DatePart.HOUR);
		truncUnits.put("HH12", DatePart.HOUR);
		truncUnits.put("HH24", DatePart.HOUR);
		
		truncUnits.put("MI", DatePart.MINUTE);
	}

	public DateTruncFunction() {
		// Accepts one or two arguments.
		super("DATE_TRUNC",java.sql.Types.TIMESTAMP,1,2);
	}

	@Override
	public Object invoke(FunctionCallContext ctx,  Object[] args) throws Exception {
		checkArgCount(args);
		
		Object v1 = args[0];
		if (isNullValue(v1))
			return null;
		
		DateTime date = toDateValue(ctx,v1,(DateTime)null);
		String unit = null;
		
		//Default value is 'DD'
		if (args.length > 1)
			unit = calendar.toText(args[1],(String)null);
		else
			unit = "DD";
		
		// An unmatched unit keeps NONE. truncateDate has no case for it and throws from its
		// default branch.
		DatePart value = DatePart.NONE;
		
		if (truncUnits.containsKey(unit))
			value = truncUnits.get(unit);
		
		return truncateDate(date, value);
		
	}
	
	public static DateTime truncateDate(DateTime date, DatePart dp) throws Exception{
		
		switch(dp){
		
		case FIRST_YEAR_OF_THE_CENTURY:
			
            int year = date.getYear();
            if (year > 99) {
                // Moves to the first year of the century counted from year 1: 1999 and 2000 give
                // 1901, while 2001 gives 2001. Years 0 to 99 are kept as they are.
                year = ((year - 1) / 100) * 100 + 1;
            }

            return new DateTime(year, 1, 1, 0, 0, 0);
		
		case YEAR:
			return new DateTime(date.getYear(), 1, 1, 0, 0, 0);
		
		case QUARTER:
			int month = date.getMonth();
			// Moves back to the first month of the quarter: month 8 gives 8 - 1 = 7, and month 3
			// gives 3 - 2 = 1.
			return new DateTime(date.getYear(), month-((month-1)%3), 1, 0, 0, 0);
			
		case MONTH:
			return new DateTime(date.getYear(), date.getMonth(), 1, 0, 0, 0);
			
		// Moves back to the weekday that January 1 falls on; the shift is never positive, so the
		// date never moves forward.
		case WEEKDAY_OF_THE_YEAR:
			
			// addDays is applied to the clone rather than to date itself.
			DateTime clon = (DateTime) date.clone();
			DateTime aux = new DateTime(clon.getYear(), 1, 1, 0, 0, 0);
			// Moves back (dayOfWeek - jan1DayOfWeek + 7) % 7 days. With January 1 on day 3 and the
			// date on day 1, that is 5 days back, landing on day 3.
			clon.addDays(-((clon.getDayOfWeek() - aux.getDayOfWeek() + 7) % 7));
			
			return new DateTime(clon.getYear(), clon.getMonth(), clon.getDayOfMonth(), 0, 0, 0);
			
		case WEEKDAY_OF_THE_MONTH:
			
			DateTime clon1 = (DateTime) date.clone();
			DateTime aux1 = new DateTime(clon1.getYear(), clon1.getMonth(), 1, 0, 0, 0);
			// Same shift as above, measured against the weekday of the first of the date's month.
			clon1.addDays(-((clon1.getDayOfWeek() - aux1.getDayOfWeek() + 7) % 7));
			
			return new DateTime(clon1.getYear(), clon1.getMonth(), clon1.getDayOfMonth(), 0, 0, 0);
			
		case DAY:
			return new DateTime(date.getYear(), date.getMonth(), date.getDayOfMonth(), 0, 0, 0);
			
		// WEEK has no code in the table. WEEK, SECOND and MILLISECOND are reached only when
		// truncateDate is called directly.
		case WEEK:
		case FIRST_DAY_OF_WEEK:
			
			DateTime clon2 = (DateTime) date.clone();
			// Moves back by the date's own getDayOfWeek() value, reaching the day numbered 0.
			clon2.addDays(-clon2.getDayOfWeek());
			
			return new DateTime(clon2.getYear(), clon2.getMonth(), clon2.getDayOfMonth(), 0, 0, 0);
			
		case HOUR:
			return new DateTime(date.getYear(), date.getMonth(), date.getDayOfMonth(), date.getHour(), 0, 0);
			
		case MINUTE:
			return new DateTime(date.getYear(), date.getMonth(), date.getDayOfMonth(), date.getHour(), date.getMinute(), 0);
			
		case SECOND:
			return new DateTime(date.getYear(), date.getMonth(), date.getDayOfMonth(), date.getHour(), date.getMinute(), date.getSecond());
			
		case MILLISECOND:
			return new DateTime(date.getYear(), date.getMonth(), date.getDayOfMonth(), date.getHour(), date.getMinute(), date.getSecond(), date.getMillisecond());
			
		default:			
			throw SqlFunctionMessages.newException(
			          "Function",
			          SqlFunctionMessages.format("Invalid date-part string."),
			          new Object[0]);
		}
	}

}
