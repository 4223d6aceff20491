/*
 * Returns one component of a parsed date-time string as text, given a part name and the date. Part
 * names and their aliases map through a static table to integer codes, looked up in lower case,
 * and a switch on the code picks a getter, a format pattern or a calculation. A wrong argument
 * count, an empty part name or an unparsable date raises a coded exception before the lookup.
 */
package SelveVik;

import java.util.Calendar;
import java.util.Hashtable;

/**
 * <p>Title: DatePart</p>
 * <p>Description: Returns the value of the individual component of the
 * input Date-Time string.</p>
 */
public class DatePartFunction2 extends ArrayJoiner implements StringArrayFunction {

  /**
   * Filled once by the static block below and only read afterwards; keys are lower-case aliases,
   * values are the boxed part codes.
   */
  private static Hashtable partCodes = new Hashtable();

 // ================ Part Codes ===========
 static final int year = 0;
 static final int quarter = 1;
 static final int month = 2;
 static final int dayofyear = 3;
 static final int day = 4;
 static final int week = 5;
 static final int weekday = 6;
 static final int hour = 7;
 static final int minute = 8;
 static final int second = 9;
 static final int millisecond = 10;
 static final int microsecond = 11;
 static final int nanosecond = 12;
 static final int tzoffset = 13;

  static {
    partCodes.put("year", new Integer(year));
    partCodes.put("yy", new Integer(year));
    partCodes.put("yyyy", new Integer(year));

    partCodes.put("quarter", new Integer(quarter));
    partCodes.put("qq", new Integer(quarter));
    partCodes.put("q", new Integer(quarter));

    partCodes.put("month", new Integer(month));
    partCodes.put("mm", new Integer(month));
    partCodes.put("m", new Integer(month));

    partCodes.put("dayofyear", new Integer(dayofyear));
    partCodes.put("dy", new Integer(dayofyear));
    // The single letter "y" maps to day of year, not year; likewise "m" means month and "n" means
    // minute.
    partCodes.put("y", new Integer(dayofyear));

    partCodes.put("day", new Integer(day));
    partCodes.put("dd", new Integer(day));
    partCodes.put("d", new Integer(day));

    partCodes.put("week", new Integer(week));
    partCodes.put("wk", new Integer(week));
    partCodes.put("ww", new Integer(week));

    partCodes.put("weekday", new Integer(weekday));
    partCodes.put("dw", new Integer(weekday));

    partCodes.put("hour", new Integer(hour));
    partCodes.put("hh", new Integer(hour));

    partCodes.put("minute", new Integer(minute));
    partCodes.put("mi", new Integer(minute));
    partCodes.put("n", new Integer(minute));

    partCodes.put("second", new Integer(second));
    partCodes.put("ss", new Integer(second));
    partCodes.put("s", new Integer(second));

    partCodes.put("millisecond", new Integer(millisecond));
    partCodes.put("ms", new Integer(millisecond));

    partCodes.put("microsecond", new Integer(microsecond));
    partCodes.put("mcs", new Integer(microsecond));

    partCodes.put("nanosecond", new Integer(nanosecond));
    partCodes.put("ns", new Integer(nanosecond));

    partCodes.put("tzoffset", new Integer(tzoffset));
    partCodes.put("tz", new Integer(tzoffset));
  }

  @Override
  public String invoke(String[] args) throws CodedException2 {
   if (args.length != 2) {
    throw FunctionErrorMessages.newException(StringUtil.getClassName(this), "Two parameters are required.");
  }

  String partName = args[0];
  if (partName == null || partName.length() <=0) {
    throw FunctionErrorMessages.newException(StringUtil.getClassName(this), "The date part cannot be null.");
  }

  String stringDate = args[1];
  DateTime date = null;
  try {
    // Any failure while parsing, whatever its type, is reported as the same invalid date-time
    // error.
    date = DateTime.parse(stringDate);
  } catch(Exception ex) {
    throw FunctionErrorMessages.newException(StringUtil.getClassName(this), "Invalid date-time string.");
  }

  // An unknown part name keeps -1, which matches no case and falls to the default branch's client
  // error.
  int partType = -1;
  if (partCodes.containsKey(partName.toLowerCase())) {
    partType = ((Integer)(partCodes.get(partName.toLowerCase()))).intValue();
  }

  switch (partType) {
    case year:
      return "" + date.getYear();
    case month:
      return date.format("MMMM");
    case day:
      return "" + date.getDayOfMonth();
    case weekday:
      return date.format("dddd");
    case hour:
      return "" + date.getHour();
    case minute:
      return "" + date.getMinute();
    case second:
      return "" + date.getSecond();
    case millisecond:
      return "" + date.getMillisecond();
    case microsecond:
      // Micro- and nanosecond values are produced through DateTime format patterns, not numeric
      // getters.
      return date.format("ffffff");
    case nanosecond:
      return date.format("fffffff00");
    case quarter:
      // Maps months 1-12 to quarters 1-4 with integer division: May gives (5-1)/3+1 = 2, December
      // gives (12-1)/3+1 = 4.
      return "" + ((date.getMonth()-1)/3 +1);
    case dayofyear:
      return "" + date.getDayOfYear();
    case week:
      // Week numbers come from a default-locale Calendar with weeks starting on Sunday, so the
      // result still depends on that locale's minimum days in the first week.
      Calendar cal = Calendar.getInstance();
      cal.setFirstDayOfWeek (Calendar.SUNDAY);
      cal.setTime(date.getJavaDate());
      return "" + cal.get(Calendar.WEEK_OF_YEAR);
    case tzoffset:
      // The tzoffset aliases resolve to a code, but this part always fails with a coded exception.
      throw FunctionErrorMessages.newException(StringUtil.getClassName(this), "TZoffset is not yet supported.");
    default:
      throw new ClientException(FunctionErrorMessages.format("Invalid date-part string."));
  }
 }
}
