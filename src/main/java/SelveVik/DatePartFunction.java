package SelveVik;

import java.util.Calendar;
import java.util.Hashtable;

public class DatePartFunction extends SqlFunction {
    /**
     * Maps DATEPART names and abbreviations, matched in lower case, to date parts. Unknown names
     * fall through to the "invalid" error.
     */
    private static final Hashtable<String, DatePart> datePartNames = new Hashtable<String, DatePart>();

    static {
        datePartNames.put("year", DatePart.YEAR);
        datePartNames.put("yy", DatePart.YEAR);
        datePartNames.put("yyyy", DatePart.YEAR);
        datePartNames.put("quarter", DatePart.QUARTER);
        datePartNames.put("qq", DatePart.QUARTER);
        datePartNames.put("q", DatePart.QUARTER);
        datePartNames.put("month", DatePart.MONTH);
        datePartNames.put("mm", DatePart.MONTH);
        datePartNames.put("m", DatePart.MONTH);
        datePartNames.put("dayofyear", DatePart.DAY_OF_YEAR);
        datePartNames.put("dy", DatePart.DAY_OF_YEAR);
        datePartNames.put("y", DatePart.DAY_OF_YEAR);
        datePartNames.put("day", DatePart.DAY);
        datePartNames.put("dd", DatePart.DAY);
        datePartNames.put("d", DatePart.DAY);
        datePartNames.put("week", DatePart.WEEK);
        datePartNames.put("wk", DatePart.WEEK);
        datePartNames.put("ww", DatePart.WEEK);
        datePartNames.put("weekday", DatePart.WEEKDAY);
        datePartNames.put("dw", DatePart.WEEKDAY);
        datePartNames.put("hour", DatePart.HOUR);
        datePartNames.put("hh", DatePart.HOUR);
        datePartNames.put("minute", DatePart.MINUTE);
        datePartNames.put("mi", DatePart.MINUTE);
        datePartNames.put("n", DatePart.MINUTE);
        datePartNames.put("second", DatePart.SECOND);
        datePartNames.put("ss", DatePart.SECOND);
        datePartNames.put("s", DatePart.SECOND);
        datePartNames.put("millisecond", DatePart.MILLISECOND);
        datePartNames.put("ms", DatePart.MILLISECOND);
        datePartNames.put("microsecond", DatePart.MICROSECOND);
        datePartNames.put("mcs", DatePart.MICROSECOND);
        datePartNames.put("nanosecond", DatePart.NANOSECOND);
        datePartNames.put("ns", DatePart.NANOSECOND);
        datePartNames.put("tzoffset", DatePart.TZ_OFFSET);
        datePartNames.put("tz", DatePart.TZ_OFFSET);
        datePartNames.put("iso_week", DatePart.ISO_WEEK);
        datePartNames.put("isowk", DatePart.ISO_WEEK);
        datePartNames.put("isoww", DatePart.ISO_WEEK);
        datePartNames.put("isoweek", DatePart.ISO_WEEK);
        datePartNames.put("isodow", DatePart.ISO_DAY_OF_WEEK);
        datePartNames.put("isoyear", DatePart.ISO_YEAR);
    }

    public DatePartFunction() {
        super("DATEPART", 4, 2, 3);
    }

    @Override
    public Object invoke(FunctionCallContext context, Object[] args) throws Exception {
        checkArgCount(args);
        // The date part is required. Null or empty raises an error, while a null date just returns
        // null.
        if (isNullValue(args[0]) || calendar.asString(args[0], (String) null).length() <= 0) {
            throw ErrorFactory.newException("Function",
                    SqlFunctionMessages.localize("The date part cannot be null."), new Object[0]);
        }
        String datePartString = calendar.asString(args[0], (String) null).toLowerCase();
        if (isNullValue(args[1])) {
            return null;
        }
        DateTime date = null;
        if (args[1] instanceof DateTime) {
            date = (DateTime) args[1];
        } else {
            String dateStr = calendar.asString(args[1], (String) null);
            if (StringUtil.isEmpty(dateStr))
                return null;
            date = calendar.toDate((Object) dateStr,
                    (DateTime) null);
        }
        String datefirst = "";
        if (args.length > 2) {
            datefirst = calendar.asString(args[2], (String) null);
        }
        // A missing datefirst uses 7. Values outside 1 to 7, or values that are not numbers, raise
        // an error.
        int datefirstInt = 7; // by default return weekday 1 - 7 from 1st weekday
        boolean datefirstOk = false;
        try {
            if (datefirst != null && datefirst.length() > 0)
                datefirstInt = Integer.parseInt(datefirst);
            if (datefirstInt >= 1 && datefirstInt <= 7)
                datefirstOk = true;
        } catch (Exception ex) {
            datefirstOk = false;
        }
        if (!datefirstOk)
            throw ErrorFactory.newException("Function",
                    SqlFunctionMessages.localize("The datefirst parameter must be an integer from 1 to 7."), new Object[0]);
        // Converts datefirst (1 to 7) to a Calendar weekday constant (1 to 7). For example, 7
        // gives 1 and 1 gives 2.
        int targetFirstWeekdayBasedOnJavaCalendar = datefirstInt % 7 + 1;
        DatePart datePart = DatePart.NONE;
        if (datePartNames.containsKey(datePartString)) {
            datePart = datePartNames.get(datePartString);
        }
        switch (datePart) {
            case YEAR:
                return date.getYear();
            case QUARTER:
                return (date.getMonth() - 1) / 3 + 1;
            case MONTH:
                return date.getMonth();
            case DAY_OF_YEAR:
                return date.getDayOfYear();
            case DAY:
                return date.getDayOfMonth();
            case WEEK:
                Calendar jCal = Calendar.getInstance();
                jCal.setFirstDayOfWeek(targetFirstWeekdayBasedOnJavaCalendar);
                jCal.setTime(date.getJavaDate());
                return jCal.get(Calendar.WEEK_OF_YEAR);
            case WEEKDAY:
                int dayOfWeek = date.getDayOfWeek() + 1; // Java count is 0 - 6. Need 1 - 7.
                // The weekday is counted from the configured first day, wrapping around. With a
                // first day of 2, day 1 gives 1 - 2 + 8 = 7.
                if (dayOfWeek >= targetFirstWeekdayBasedOnJavaCalendar)
                    return dayOfWeek - targetFirstWeekdayBasedOnJavaCalendar + 1;
                return dayOfWeek - targetFirstWeekdayBasedOnJavaCalendar + 8;
            case HOUR:
                return date.getHour();
            case MINUTE:
                return date.getMinute();
            case SECOND:
                return date.getSecond();
            case MILLISECOND:
                return date.getMillisecond();
            case MICROSECOND:
                // The nanosecond count is divided by 1000 to give whole microseconds, dropping the
                // remainder.
                return date.getTotalNanos() / 1000;
            case NANOSECOND:
                return date.getTotalNanos();
            case TZ_OFFSET:
                throw ErrorFactory.newException("Function",
                        SqlFunctionMessages.localize("TZoffset is not yet supported."), new Object[0]);
            case ISO_WEEK:
                return date.getIsoWeekOfYear();
            case ISO_DAY_OF_WEEK:
                return date.getIsoDayOfWeek();
            case ISO_YEAR:
                return date.getIsoYear();
            default:
                throw ErrorFactory.newException("Function",
                        SqlFunctionMessages.localize("Invalid date-part string."), new Object[0]);
        }
    }
}
