/*
 * Implements the SQL function DATEADD(datepart, amount, value). Argument 0 names the date part,
 * argument 1 is the amount, and argument 2 is the value to shift. The static table maps lower-case
 * date-part names and their abbreviations to DatePart constants. A TimeValue is copied and a time
 * field set on the copy; any other value is converted by toDateValue and shifted by calendar
 * units. A null amount or value gives null.
 */
package SelveVik;

import java.util.Hashtable;

public class DateAddFunction extends SqlFunction {
    
    /**
     * One type code per argument position, in call order, returned through getMonitor.
     */
    private static final int[] argumentTypes = { -99, -99, 93 };
    private static final Hashtable<String,DatePart> datePartTypes;
    
    public DateAddFunction() {
        super("DATEADD", 93, 3, 3);
    }
    
    @Override
    public int[] getMonitor() {
        return DateAddFunction.argumentTypes;
    }
    
    /**
     * Returns 92 only when a third argument is present and is a TimeValue. Every other case,
     * including a null array, gives 93.
     */
    @Override
    public int getResultType(final Object[] array) {
        if (array != null && array.length >= 3 && array[2] instanceof TimeValue) {
            return 92;
        }
        return 93;
    }
    
    @Override
    public Object invoke(final FunctionCallContext exprContext2, final Object[] array) throws Exception {
        this.checkArgCount(array);
        final Object o = array[2];
        // A null amount or value returns null before the date part is inspected. Only when both
        // are present does a null date part raise the "please quote" error.
        if (!this.isNullValue(array[1]) && !this.isNullValue(o)) {
            if (this.isNullValue(array[0])) {
                throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.localize("The first parameter of function [{0}] is invalid, please make sure the first parameter is quoted."), new Object[] { this.getName() });
            }
            // The amount is read as a long, defaulting to 0. Most units cast it to int, so amounts
            // outside the int range wrap; SECOND and MILLISECOND on dates keep the full long.
            final long amount = calendar.readLong(array[1], 0L);
            // Lower-casing lets "YY", "Yy" and "yy" all match. An unknown name stays NONE and
            // reaches the default branch, which throws.
            final String lowerCase = calendar.asString(array[0], "").toLowerCase();
            DatePart datePart = DatePart.NONE;
            if (DateAddFunction.datePartTypes.containsKey(lowerCase)) {
                datePart = DateAddFunction.datePartTypes.get(lowerCase);
            }
            // Works on a copy so the caller's TimeValue is not mutated. Only HOUR, MINUTE, SECOND
            // and MILLISECOND are accepted here, so for example DATEADD('day', 1, time) reaches
            // the default branch and throws.
            if (o instanceof TimeValue) {
                final TimeValue copy = ((TimeValue)o).copy();
                switch (datePart) {
                    case HOUR: {
                        copy.setHour((int)amount);
                        break;
                    }
                    case MINUTE: {
                        copy.setMinute((int)amount);
                        break;
                    }
                    case SECOND: {
                        copy.setSecond((int)amount);
                        break;
                    }
                    case MILLISECOND: {
                        copy.setFraction((int)amount);
                        break;
                    }
                    case MICROSECOND: {
                        throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.localize("Microsecond is not yet supported."), new Object[0]);
                    }
                    case NANOSECOND: {
                        throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.localize("Nanosecond is not yet supported."), new Object[0]);
                    }
                    default: {
                        throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format("Invalid date part string [{0}],", new Object[] { lowerCase }), new Object[0]);
                    }
                }
                return copy;
            }
            else {
                // The converted DateTime is changed in place and then returned as the result.
                final DateTime date = this.toDateValue(exprContext2, o, null);
                switch (datePart) {
                    case HOUR: {
                        date.addHours((int)amount);
                        break;
                    }
                    case MINUTE: {
                        date.addMinutes((int)amount);
                        break;
                    }
                    case SECOND: {
                        date.addSeconds(amount);
                        break;
                    }
                    case MILLISECOND: {
                        date.addMillis(amount);
                        break;
                    }
                    case MICROSECOND: {
                        throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.localize("Microsecond is not yet supported."), new Object[0]);
                    }
                    case NANOSECOND: {
                        throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.localize("Nanosecond is not yet supported."), new Object[0]);
                    }
                    case YEAR: {
                        date.addYears((int)amount);
                        break;
                    }
                    case QUARTER: {
                        // A quarter is three months: an amount of 2 becomes addMonths(6).
                        date.addMonths((int)amount * 3);
                        break;
                    }
                    case MONTH: {
                        date.addMonths((int)amount);
                        break;
                    }
                    // dayofyear, day and weekday all add whole days, so DATEADD('dw', 3, d) and
                    // DATEADD('d', 3, d) give the same result.
                    case DAY_OF_YEAR:
                    case DAY:
                    case WEEKDAY: {
                        date.addDays((int)amount);
                        break;
                    }
                    case WEEK: {
                        // A week is seven days: an amount of 3 adds 21 days. The multiplication
                        // happens after the int cast.
                        date.addDays(7 * (int)amount);
                        break;
                    }
                    default: {
                        throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format("Invalid date part string [{0}],", new Object[] { lowerCase }), new Object[0]);
                    }
                }
                return date;
            }
        }
        return null;
    }
    
    static {
        (datePartTypes = new Hashtable()).put("year", DatePart.YEAR);
        // Every key is lower-case because invoke lower-cases the argument before looking it up.
        // Several aliases can map to the same unit, for example "year", "yy" and "yyyy".
        DateAddFunction.datePartTypes.put("yy", DatePart.YEAR);
        DateAddFunction.datePartTypes.put("yyyy", DatePart.YEAR);
        DateAddFunction.datePartTypes.put("quarter", DatePart.QUARTER);
        DateAddFunction.datePartTypes.put("qq", DatePart.QUARTER);
        DateAddFunction.datePartTypes.put("q", DatePart.QUARTER);
        DateAddFunction.datePartTypes.put("month", DatePart.MONTH);
        DateAddFunction.datePartTypes.put("mm", DatePart.MONTH);
        DateAddFunction.datePartTypes.put("m", DatePart.MONTH);
        DateAddFunction.datePartTypes.put("dayofyear", DatePart.DAY_OF_YEAR);
        DateAddFunction.datePartTypes.put("dy", DatePart.DAY_OF_YEAR);
        DateAddFunction.datePartTypes.put("y", DatePart.DAY_OF_YEAR);
        DateAddFunction.datePartTypes.put("day", DatePart.DAY);
        DateAddFunction.datePartTypes.put("dd", DatePart.DAY);
        DateAddFunction.datePartTypes.put("d", DatePart.DAY);
        DateAddFunction.datePartTypes.put("week", DatePart.WEEK);
        DateAddFunction.datePartTypes.put("wk", DatePart.WEEK);
        DateAddFunction.datePartTypes.put("ww", DatePart.WEEK);
        DateAddFunction.datePartTypes.put("weekday", DatePart.WEEKDAY);
        DateAddFunction.datePartTypes.put("dw", DatePart.WEEKDAY);
        DateAddFunction.datePartTypes.put("hour", DatePart.HOUR);
        DateAddFunction.datePartTypes.put("hh", DatePart.HOUR);
        DateAddFunction.datePartTypes.put("minute", DatePart.MINUTE);
        DateAddFunction.datePartTypes.put("mi", DatePart.MINUTE);
        DateAddFunction.datePartTypes.put("n", DatePart.MINUTE);
        DateAddFunction.datePartTypes.put("second", DatePart.SECOND);
        DateAddFunction.datePartTypes.put("ss", DatePart.SECOND);
        DateAddFunction.datePartTypes.put("s", DatePart.SECOND);
        DateAddFunction.datePartTypes.put("millisecond", DatePart.MILLISECOND);
        DateAddFunction.datePartTypes.put("ms", DatePart.MILLISECOND);
        DateAddFunction.datePartTypes.put("microsecond", DatePart.MICROSECOND);
        DateAddFunction.datePartTypes.put("mcs", DatePart.MICROSECOND);
        DateAddFunction.datePartTypes.put("nanosecond", DatePart.NANOSECOND);
        DateAddFunction.datePartTypes.put("ns", DatePart.NANOSECOND);
    }
}
