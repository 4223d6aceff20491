/*
 * Implements a date-add function with the arguments date part, integer amount, date text and an
 * optional format mask. The date part is lower-cased and looked up in a table of aliases, which
 * yields a part code. A switch on that code turns the amount into one add call on the parsed date.
 * The result is the date's default text, or the date formatted with the mask when one is given.
 */
package SelveVik;

import java.util.Hashtable;

public class DateAddFunction3 extends ArrayJoiner implements	StringArrayFunction
{
	/**
	 * Keys are all lower case; invoke lower-cases the argument, so "YYYY" and "yyyy" both resolve
	 * to YEAR.
	 */
	private static Hashtable DATE_PART_CODES = new Hashtable();

	static
	{
		// The int codes are compile-time constants, so they can be used above their declarations;
		// each is boxed to an Integer, which is what the lookup in invoke casts back.
		DATE_PART_CODES.put("year",DateAddFunction3.YEAR);
		DATE_PART_CODES.put("yy",DateAddFunction3.YEAR);
		DATE_PART_CODES.put("yyyy",DateAddFunction3.YEAR);
		DATE_PART_CODES.put("quarter",DateAddFunction3.QUARTER);
		DATE_PART_CODES.put("qq",DateAddFunction3.QUARTER);
		DATE_PART_CODES.put("q",DateAddFunction3.QUARTER);
		DATE_PART_CODES.put("month",DateAddFunction3.MONTH);
		DATE_PART_CODES.put("mm",DateAddFunction3.MONTH);
		DATE_PART_CODES.put("m",DateAddFunction3.MONTH);
		DATE_PART_CODES.put("dayofyear",DateAddFunction3.DAYOFYEAR);
		DATE_PART_CODES.put("dy",DateAddFunction3.DAYOFYEAR);
		DATE_PART_CODES.put("y",DateAddFunction3.DAYOFYEAR);
		DATE_PART_CODES.put("day",DateAddFunction3.DAY);
		DATE_PART_CODES.put("dd",DateAddFunction3.DAY);
		DATE_PART_CODES.put("d",DateAddFunction3.DAY);
		DATE_PART_CODES.put("week",DateAddFunction3.WEEK);
		DATE_PART_CODES.put("wk",DateAddFunction3.WEEK);
		DATE_PART_CODES.put("ww",DateAddFunction3.WEEK);
		DATE_PART_CODES.put("weekday",DateAddFunction3.WEEKDAY);
		DATE_PART_CODES.put("dw",DateAddFunction3.WEEKDAY);
		DATE_PART_CODES.put("hour",DateAddFunction3.HOUR);
		DATE_PART_CODES.put("hh",DateAddFunction3.HOUR);
		DATE_PART_CODES.put("minute",DateAddFunction3.MINUTE);
		DATE_PART_CODES.put("mi",DateAddFunction3.MINUTE);
		DATE_PART_CODES.put("n",DateAddFunction3.MINUTE);
		DATE_PART_CODES.put("second",DateAddFunction3.SECOND);
		DATE_PART_CODES.put("ss",DateAddFunction3.SECOND);
		DATE_PART_CODES.put("s",DateAddFunction3.SECOND);
		DATE_PART_CODES.put("millisecond",DateAddFunction3.MILLISECOND);
		DATE_PART_CODES.put("ms",DateAddFunction3.MILLISECOND);
		DATE_PART_CODES.put("microsecond",DateAddFunction3.MICROSECOND);
		DATE_PART_CODES.put("mcs",DateAddFunction3.MICROSECOND);
		DATE_PART_CODES.put("nanosecond",DateAddFunction3.NANOSECOND);
		DATE_PART_CODES.put("ns",DateAddFunction3.NANOSECOND);
	}

	/**
	 * Switch labels in invoke; each must stay distinct, and -1 is reserved there for an unknown
	 * part.
	 */
	static final int YEAR = 0;
	static final int QUARTER = 1;
	static final int MONTH = 2;
	static final int DAYOFYEAR = 3;
	static final int DAY = 4;
	static final int WEEK = 5;
	static final int WEEKDAY = 6;
	static final int HOUR = 7;
	static final int MINUTE = 8;
	static final int SECOND = 9;
	static final int MILLISECOND = 10;
	static final int MICROSECOND = 11;
	static final int NANOSECOND = 12;

  public DateAddFunction3()
  {
  }

  @Override
  public String invoke(	String[] args	) throws CodedException2
  {

    // Three or four parameters should be passed: 
    // First parameter is the date part (such as year, month, etc..) 
    // Seconds parameter is the value to add.
    // Third parameter is the date/time to which the addition should be done.
    // Forth parameter is an optional formating mask
		if(	args.length < 3	)
		{
		  throw FunctionErrorMessages.newException(
				StringUtil.getClassName(this),
				"You must set one parameter.",
				new Object[0]);
		}
		if(	args.length	> 4	)
		{
		  throw FunctionErrorMessages.newException(
				StringUtil.getClassName(this),
				"You must set one parameter.",
				new Object[0]);
		}

		int	value	=	0;

		try
		{
			// Any text parseInt rejects, such as "1.5" or "3000000000", is reported with the raw
			// argument.
			value	= Integer.parseInt(args[1]);
		}
		catch(Exception e)
		{
		  throw FunctionErrorMessages.newException(
				StringUtil.getClassName(this),
				"You must provide an integer. Provided [{0}].",
				new Object[]{args[1]});
		}

		DateTime	date;
		try
		{
			date = DateTime.parse(args[2]);
		}
		catch(Exception e)
		{
		  throw FunctionErrorMessages.newException(
				StringUtil.getClassName(this),
				"The value is not a valid datetime. Provided [{0}].",
				new Object[]{args[2]}
				);
		}

		String mask =	null;
		if(	args.length	> 3	)
		{
			mask = args[3];
		}

		// A null date part becomes an empty string, which has no entry and so ends in the
		// invalid-part error.
		String datePartString	=	args[0]	==	null ? ""	: args[0].toLowerCase();

		int	datePart = -1	;
		if(DATE_PART_CODES.containsKey(datePartString))
		{
			datePart = ((Integer)DATE_PART_CODES.get(datePartString)).intValue();
		}

		switch(datePart)
		{
			case	DateAddFunction3.YEAR:
				date.addYears(	value	);
				break;
			case DateAddFunction3.QUARTER:
				// A quarter is three months: an amount of 2 becomes addMonths(6).
				value = value	* 3;
				date.addMonths(	value	);
				break;
			case DateAddFunction3.MONTH:
				date.addMonths(	value	);
				break;
			// Day of year is added as plain days, exactly as day is.
			case DateAddFunction3.DAYOFYEAR:
				date.addDays(	value	);
				break;
			case	DateAddFunction3.DAY:
				date.addDays(	value	);
				break;
			case DateAddFunction3.WEEK:
				// A week is seven days: an amount of 3 becomes addDays(21).
				value = value	* 7;
				date.addDays(	value	);
				break;
			// Weekday also adds plain calendar days, with no skipping of weekends.
			case DateAddFunction3.WEEKDAY:
				date.addDays(	value	);
				break;
			case DateAddFunction3.HOUR:
				date.addHours(	value	);
				break;
			case DateAddFunction3.MINUTE:
				date.addMinutes(	value	);
				break;
			case	DateAddFunction3.SECOND:
				date.addSeconds(	value	);
				break;
			case DateAddFunction3.MILLISECOND:
				date.addMillis(	value	);
				break;
			// These parts are accepted by the table but always rejected here.
			case DateAddFunction3.MICROSECOND:
				throw FunctionErrorMessages.newException(
					"dateadd",
					"Microsecond is not yet supported.",
					new Object[0]);
			case DateAddFunction3.NANOSECOND:
				throw FunctionErrorMessages.newException(
					"dateadd",
					"Nanosecond is not yet supported.",
					new Object[0]);
			default:
				throw FunctionErrorMessages.newException(
					"dateadd",
					"Invalid date part string [{0}].",
					new Object[]{datePartString});
		}
		// The mask comes only from a fourth argument; without one the date's default text is
		// returned.
		if(	mask ==	null )
		{
			return date.toString();
		}
		else
		{
			return date.format( mask);
		}
  }
}
