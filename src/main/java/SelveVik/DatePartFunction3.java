/*
 * Returns one part of a date-time string as text; the part is chosen by a date-part name or alias.
 * invoke takes the part name, the date and an optional first day of week from 1 to 7. It checks
 * the argument count, parses the date, validates datefirst, then looks up the lowercased name in
 * the static code table and switches on the code. The week-based parts use java.util.Calendar, and
 * the others read fields of the parsed DateTime.
 */
package SelveVik;

import java.util.Calendar;
import java.util.Hashtable;

public class DatePartFunction3 extends ArrayJoiner implements StringArrayFunction {

    /**
     * Maps each lowercase name or alias to a part code from 0 to 14; several aliases share one
     * code, and the lookup lowercases the argument, so names match in any case.
     */
    private static Hashtable<String, Integer> datePartCodes = new Hashtable<>();

    static {
        datePartCodes.put("year", 0);
        datePartCodes.put("yy", 0);
        datePartCodes.put("yyyy", 0);
        datePartCodes.put("quarter", 1);
        datePartCodes.put("qq", 1);
        datePartCodes.put("q", 1);
        datePartCodes.put("month", 2);
        datePartCodes.put("mm", 2);
        datePartCodes.put("m", 2);
        datePartCodes.put("dayofyear", 3);
        datePartCodes.put("dy", 3);
        datePartCodes.put("y", 3);
        datePartCodes.put("day", 4);
        datePartCodes.put("dd", 4);
        datePartCodes.put("d", 4);
        datePartCodes.put("week", 5);
        datePartCodes.put("wk", 5);
        datePartCodes.put("ww", 5);
        datePartCodes.put("weekday", 6);
        datePartCodes.put("dw", 6);
        datePartCodes.put("hour", 7);
        datePartCodes.put("hh", 7);
        datePartCodes.put("minute", 8);
        datePartCodes.put("mi", 8);
        datePartCodes.put("n", 8);
        datePartCodes.put("second", 9);
        datePartCodes.put("ss", 9);
        datePartCodes.put("s", 9);
        datePartCodes.put("millisecond", 10);
        datePartCodes.put("ms", 10);
        datePartCodes.put("microsecond", 11);
        datePartCodes.put("mcs", 11);
        datePartCodes.put("nanosecond", 12);
        datePartCodes.put("ns", 12);
        datePartCodes.put("tzoffset", 13);
        datePartCodes.put("tz", 13);
        datePartCodes.put("iso_week", 14);
        datePartCodes.put("isowk", 14);
        datePartCodes.put("isoww", 14);
    }

    @Override
    public String invoke(String[] args)
            throws CodedException2 {
        String result = "";

        // Two or three arguments are accepted: the part name, the date, and an optional datefirst.
        if (args.length < 2)
            throw FunctionErrorMessages.newException(
                    StringUtil.getClassName(this),
                    "You must set at least two parameters.");
        if (args.length > 3)
            throw FunctionErrorMessages.newException(
                    StringUtil.getClassName(this),
                    "You can set at most three parameters.");

        // A null or empty part name is rejected by the else branch at the end, before any date is
        // parsed.
        if (args[0] != null && args[0].length() > 0) {
            int valueDateFirst = 1;
            DateTime d;
            int datefirst = 7;
            int datepart = -1;
            String datefirstInString = "";
            boolean ok = true;

            String inputDate = args[1];

            if (args.length > 2)
                datefirstInString = args[2];

            try {
                // The date is parsed before the part name is looked up, so a bad date is reported
                // even when the name is also invalid.
                d = DateTime.parse(inputDate);
            } catch (Exception ex) {
                throw FunctionErrorMessages.newException(
                        StringUtil.getClassName(this),
                        "Invalid date-time string.");
            }

            try {
                // A null or empty third argument keeps the default of 7; a non-number or a value
                // outside 1 to 7 fails the check.
                if (datefirstInString != null && datefirstInString.length() > 0) {
                    datefirst = Integer.parseInt(datefirstInString);
                }

                ok = datefirst >= valueDateFirst && datefirst <= 7;
            }
            catch (Exception ex) {
                ok = false;
            }

            if (!ok)
                throw FunctionErrorMessages.newException(
                        StringUtil.getClassName(this),
                        "The datefirst parameter must be an integer from 1 to 7.");
            else {
                // Converts the setting to a java.util.Calendar day constant: 7 gives 1 (SUNDAY)
                // and 1 gives 2 (MONDAY).
                datefirst = datefirst %7 + 1;
            }

            String codePart = args[0].toLowerCase();

            if (datePartCodes.containsKey(codePart)) {
                datepart = (datePartCodes.get(codePart));
            }

            // An unknown name leaves datepart at -1 and reaches default, which throws
            // ClientException rather than the function error used elsewhere.
            switch (datepart) {
                case 0:
                    result = d.getYear() + "";
                    break;

                case 1:
                    // The quarter comes from the month: month 5 gives (5 - 1) / 3 + 1 = 2.
                    result = ((d.getMonth() - 1) / 3 + 1) + "";
                    break;

                case 2:
                    result = d.getMonth() + "";
                    break;

                case 3:
                    result = d.getDayOfYear() + "";
                    break;

                case 4:
                    result = d.getDayOfMonth() + "";
                    break;

                case 5:
                    // Uses the default time zone and locale calendar with the chosen first day;
                    // the minimal days in the first week stay at the locale default.
                    Calendar c = Calendar.getInstance();
                    c.setFirstDayOfWeek(datefirst);
                    c.setTime(d.getJavaDate());
                    result = c.get(Calendar.WEEK_OF_YEAR) + "";
                    break;

                case 6:
                    // Shifts the DateTime day of week by one and counts from datefirst, wrapping
                    // by 7: with adjustedDay 1 and datefirst 2, the result is 1 - 2 + 8 = 7.
                    int adjustedDay = d.getDayOfWeek() + 1;

                    if (adjustedDay >= datefirst) {
                        result = (adjustedDay - datefirst + 1) + "";
                    }
                    else {
                        result = (adjustedDay - datefirst + 8) + "";
                    }
                    break;

                case 7:
                    result = d.getHour() + "";
                    break;

                case 8:
                    result = d.getMinute() + "";
                    break;

                case 9:
                    result = d.getSecond() + "";
                    break;

                case 10:
                    result = d.getMillisecond() + "";
                    break;

                case 11:
                    result = d.format("ffffff");
                    break;

                case 12:
                    result = d.format("fffffff00");
                    break;

                case 13:
                    throw FunctionErrorMessages.newException(
                        StringUtil.getClassName(this),
                        "TZoffset is not yet supported.");

                case 14:
                    // ISO 8601 week: weeks start on Monday and week 1 holds the year's first Thursday.
                    Calendar cal = Calendar.getInstance();
                    cal.setFirstDayOfWeek(Calendar.MONDAY);
                    cal.setMinimalDaysInFirstWeek(4);
                    cal.setTime(d.getJavaDate());
                    result = (cal.get(Calendar.WEEK_OF_YEAR)) + "";
                    break;

                default:
                    throw new ClientException(FunctionErrorMessages.format("Invalid date-part string."));
            }
        }
        else {
            throw FunctionErrorMessages.newException(
                    StringUtil.getClassName(this),
                    "The date part cannot be null.");
        }

        return result;
    }
}
