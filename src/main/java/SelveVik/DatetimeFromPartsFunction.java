/*
 * Implements a SQL function that builds a DateTime from seven integer parts: year, month, day,
 * hour, minute, second and millisecond. invoke converts each argument in that order and stops at
 * the first one that cannot be converted. It then range-checks the converted values in the same
 * order, so conversion errors are reported before any range error.
 */
package SelveVik;

import java.sql.Types;

public class DatetimeFromPartsFunction extends SqlFunction
{
	public DatetimeFromPartsFunction()
	{
		// Registers the name DATETIMEFROMPARTS with a TIMESTAMP result type, and passes two 7s to
		// the base class, matching the seven arguments invoke reads.
		super("DATETIMEFROMPARTS", Types.TIMESTAMP, 7, 7);
	}

	@Override
	public Object invoke(FunctionCallContext context, Object[] args) throws Exception
	{
		// This runs before any args[i] is read.
		checkArgCount(args);

		// extract year, month, day, hour, minute, second, milliseconds
		int year = 0;

		try
		{
			// Each part goes through calendar.toInt with 0 as the second argument. Any exception
			// is replaced by a message that names the part, and the original cause is not kept.
			year = calendar.toInt(args[0], 0);
		}
		catch (Exception ex)
		{
			throw SqlFunctionMessages.newException("Function",
					SqlFunctionMessages.format("Year is not a valid value."));
		}

		// month
		int month = 0;

		try
		{
			month = calendar.toInt(args[1], 0);
		}
		catch (Exception ex2)
		{
			throw SqlFunctionMessages.newException("Function",
					SqlFunctionMessages.format("Month is not a valid value."));
		}

		// day
		int day = 0;

		try
		{
			day = calendar.toInt(args[2], 0);
		}
		catch (Exception ex3)
		{
			throw SqlFunctionMessages.newException("Function",
					SqlFunctionMessages.format("Day is not a valid value."));
		}

		// hour
		int hour = 0;

		try
		{
			hour = calendar.toInt(args[3], 0);
		}
		catch (Exception ex4)
		{
			throw SqlFunctionMessages.newException("Function",
					SqlFunctionMessages.format("Hour is not a valid value."));
		}

		// minute
		int minute = 0;

		try
		{
			minute = calendar.toInt(args[4], 0);
		}
		catch (Exception ex5)
		{
			throw SqlFunctionMessages.newException("Function",
					SqlFunctionMessages.format("Minutes is not a valid value."));
		}

		// seconds
		int second = 0;

		try
		{
			second = calendar.toInt(args[5], 0);
		}
		catch (Exception ex6)
		{
			throw SqlFunctionMessages.newException("Function",
					SqlFunctionMessages.format("Seconds is not a valid value."));
		}

		// milliseconds
		int milliseconds = 0;

		try
		{
			milliseconds = calendar.toInt(args[6], 0);
		}
		catch (Exception ex7)
		{
			throw SqlFunctionMessages.newException("Function",
					SqlFunctionMessages.format("Milliseconds are not a valid value."));
		}

		// The range checks start only after all seven conversions succeed. For example, year 5
		// with month 13 converts fine, passes the year check, and fails below with the month
		// message.
		if (year < 0)
		{
			throw SqlFunctionMessages.newException("Function",
					SqlFunctionMessages.format("Year is not a valid value."));
		}

		// check valid month, day, hour, minute and seconds
		if ((month < 1) || (month > 12))
		{
			throw SqlFunctionMessages.newException("Function",
					SqlFunctionMessages.format("Month is not a valid value."));
		}

		// Day is only bounded to 1 through 31, with no check against the length of the given
		// month.
		if ((day < 1) || (day > 31))
		{
			throw SqlFunctionMessages.newException("Function",
					SqlFunctionMessages.format("Day is not a valid value."));
		}

		if ((hour < 0) || (hour > 23))
		{
			throw SqlFunctionMessages.newException("Function",
					SqlFunctionMessages.format("Hour is not a valid value."));
		}

		if ((minute < 0) || (minute > 59))
		{
			throw SqlFunctionMessages.newException("Function",
					SqlFunctionMessages.format("Minutes is not a valid value."));
		}

		if ((second < 0) || (second > 59))
		{
			throw SqlFunctionMessages.newException("Function",
					SqlFunctionMessages.format("Seconds is not a valid value."));
		}

		if ((milliseconds < 0) || (milliseconds > 999))
		{
			throw SqlFunctionMessages.newException("Function",
					SqlFunctionMessages.format("Milliseconds are not a valid value."));
		}

		// All seven parts are in range here, so they go straight to the DateTime constructor.
		DateTime date = new DateTime(year, month, day, hour, minute, second,
				milliseconds);

		return date;
	}
}
