/*
 * Implements a DATEDIFF-style function that parses two datetime strings, maps a date-part name
 * through a static alias table to a numeric code, and for day, hour, minute, second and
 * millisecond returns end.diff(start, unit) as a decimal string. Every other recognised part and
 * every unknown name raises a coded exception instead. The alias table is filled once in the
 * static initializer and only read by invoke afterwards.
 */
package SelveVik;

import java.util.Hashtable;

/**
 This function returns a signed integer value, the number of specified date 
 boundaries crossed between two specified dates.
 */
public class DateDiffFunction2 extends ArrayJoiner 
implements StringArrayFunction 
{
	/** Defines the date part codes **/
	private static Hashtable datePartCodes = new Hashtable();
	
	/** The static initializer for the class **/
	static {
		// Each short alias shares its long name's code, so "year", "yy" and "yyyy" all select case
		// 0; codes run from 0 to 12 and must match the case labels of the switch in invoke.
		datePartCodes.put("year", new Integer(0));
		datePartCodes.put("yy", new Integer(0));
		datePartCodes.put("yyyy", new Integer(0));
		
		datePartCodes.put("quarter", new Integer(1));
		datePartCodes.put("qq", new Integer(1));
		datePartCodes.put("q", new Integer(1));
		
		datePartCodes.put("month", new Integer(2));
		datePartCodes.put("mm", new Integer(2));
		datePartCodes.put("m", new Integer(2));
		
		datePartCodes.put("dayofyear", new Integer(3));
		datePartCodes.put("dy", new Integer(3));
		// "y" selects day of year (3), not year, while "m" selects month, so minute is reached
		// only through "minute", "mi" or "n".
		datePartCodes.put("y", new Integer(3));
		
		datePartCodes.put("day", new Integer(4));
		datePartCodes.put("dd", new Integer(4));
		datePartCodes.put("d", new Integer(4));
		
		datePartCodes.put("week", new Integer(5));
		datePartCodes.put("wk", new Integer(5));
		datePartCodes.put("ww", new Integer(5));
		
		datePartCodes.put("weekday", new Integer(6));
		datePartCodes.put("dw", new Integer(6));
		
		datePartCodes.put("hour", new Integer(7));
		datePartCodes.put("hh", new Integer(7));
		
		datePartCodes.put("minute", new Integer(8));
		datePartCodes.put("mi", new Integer(8));
		datePartCodes.put("n", new Integer(8));
		
		datePartCodes.put("second", new Integer(9));
		datePartCodes.put("ss", new Integer(9));
		datePartCodes.put("s", new Integer(9));
		
		datePartCodes.put("millisecond", new Integer(10));
		datePartCodes.put("ms", new Integer(10));
		
		datePartCodes.put("microsecond", new Integer(11));
		datePartCodes.put("mcs", new Integer(11));
		
		datePartCodes.put("nanosecond", new Integer(12));
		datePartCodes.put("ns", new Integer(12));
	}

  /**
   * Implements DATEDIFF().
   * @param args   date_part, date1, date2
   * @return       The difference as a string
   */
    @Override
    public String invoke(String[] args) throws CodedException2 {
        // The argument count is checked before anything is parsed, so a call with two or four
        // arguments fails here whatever the values are.
        if (args.length != 3) {
            throw FunctionErrorMessages.newException(
                    StringUtil.getClassName(this), "You must set three parameters.", new Object[]{});
        }
        DateTime start;
        try {
            // Any exception from parsing is replaced by a coded error that quotes the rejected
            // text, and the original cause is not passed on.
            start = DateTime.parse(args[1]);
        } catch (Exception e) {
            throw FunctionErrorMessages.newException(StringUtil.
                    getClassName(this),
                    "The value is not a valid datetime. Provided [{0}].",
                    new Object[]{args[1]});
        }
        DateTime end;
        try {
            // Both dates are parsed before the date part is looked up, so an invalid date is
            // reported even when the part name is unknown too.
            end = DateTime.parse(args[2]);
        } catch (Exception e) {
            throw FunctionErrorMessages.newException(StringUtil.
                    getClassName(this),
                    "The value is not a valid datetime. Provided [{0}].",
                    new Object[]{args[2]});
        }
        // Lowercasing makes the lookup case-insensitive, so "DD" finds "dd" and gives code 4; a
        // null part becomes an empty string, which has no entry in the table.
        String datePart = (args[0] == null? "" : args[0].toLowerCase());
        // -1 matches no case label, so any name missing from the table ends in the default branch.
        int datePartCode = -1;
        if (datePartCodes.containsKey(datePart)) {
            datePartCode = ((Integer) datePartCodes.get(datePart)).intValue();
        }
        switch (datePartCode) {
            case 0:
                // year
                throw FunctionErrorMessages.newException("datediff", "Year is not yet supported.", new Object[]{});
            case 1:
                // quarter
                throw FunctionErrorMessages.newException("datediff",
                        "Quarter is not yet supported.", new Object[]{});
            case 2:
                // month
                throw FunctionErrorMessages.newException("datediff", "Month is not yet supported.", new Object[]{});
            case 3:
                // dayofyear
                throw FunctionErrorMessages.newException(
                        "datediff", "Dayofyear is not yet supported.", new Object[]{});
            case 4:
                // day
                return end.diff(start, 0)+"";
            case 5:
                // week
                throw FunctionErrorMessages.newException("datediff", "Week is not yet supported.", new Object[]{});
            case 6:
                // weekday
                throw FunctionErrorMessages.newException("datediff", "Weekday is not yet supported.", new Object[]{});
            case 7:
                // hour
                return end.diff(start, 1)+"";
            case 8:
                // minute
                return end.diff(start, 2)+"";
            case 9:
                // second
                return end.diff(start, 3)+"";
            case 10:
                // millisecond
                return end.diff(start, 4)+"";
            case 11:
                // microsecond
                throw FunctionErrorMessages.newException("datediff", "Microsecond is not yet supported.", new Object[]{});
            case 12:
                // nanosecond
                throw FunctionErrorMessages.newException("datediff", "Nanosecond is not yet supported.", new Object[]{});
            default:
                // The message quotes the lowercased name, so "Foo" is reported as [foo] and a null
                // part as an empty pair of brackets.
                throw FunctionErrorMessages.newException("DataException", "Invalid date part string [{0}].", new Object[]{datePart});
        }
    }
}
