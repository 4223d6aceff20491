/*
 * Shifts a date string by an interval and formats the result. The arguments are, in order: unit
 * name, amount, format and timezone. Missing arguments default to Minute and 1. An input that
 * cannot be parsed falls back to the current time.
 */
package SelveVik;

/**
 * <p>
 *   Adds a time interval to a date.
 * </p>
 */
public class DateAddFunction2 extends BaseFunction3 implements StringArrayFunction
{
    /**
     *  Adds a time interval to a date.
     */
    @Override
    public String evaluate(String stringValue, String[] arguments) throws CodedException2
    {
        try
        {
            String unitName = "Minute";
            int amount = 1;
            String format = null;
            String timezone = null;

            if (arguments != null)
            {
                if (arguments.length > 0)
                {
                    // The unit name is matched without regard to case further down, so Day and DAY
                    // both add days.
                    unitName = StringUtil.orDefault(arguments[0], "Minute");
                }
                if (arguments.length > 1)
                {
                    // When the argument cannot be parsed, the fallback of 1 is passed to the
                    // parser, keeping the default step of one unit.
                    amount = StringUtil.parseInt(arguments[1], 1);
                }
                if (arguments.length > 2)
                {
                    format = arguments[2];
                }
                if (arguments.length > 3)
                {
                    timezone = arguments[3];
                }
                if (StringUtil.isEmpty(format))
                {
                    format = timezone;
                }
            }

            // The current time is the fallback here, so an empty stringValue means the interval is
            // counted from now.
            DateTime date = DateTimes.parseOrDefault(stringValue, DateTime.now(), timezone);
            unitName = unitName.toLowerCase();

            if (unitName.equals("year"))
            {
                date.addYears(amount);
            }
            else if (unitName.equals("month"))
            {
                date.addMonths(amount);
            }
            else if (unitName.equals("day"))
            {
                date.addDays(amount);
            }
            else if (unitName.equals("hour"))
            {
                date.addHours(amount);
            }
            else if (unitName.equals("minute"))
            {
                date.addMinutes(amount);
            }
            else if (unitName.equals("second"))
            {
                date.addSeconds(amount);
            }
            else if (unitName.equals("millisecond"))
            {
                date.addMillis(amount);
            }
            else 
            {
                // This exception is caught by the handler below and rethrown as a new
                // CodedException2 that carries only its message.
                throw new CodedException2(StringUtil.getClassName(this), "Wrong interval specified.");
            }
            return date.format(format);
        }
        catch (Exception i)
        {
            // Every failure, including parse and format errors from the date helpers, leaves as a
            // CodedException2 tagged with this class's name.
            throw new CodedException2(StringUtil.getClassName(this), StringUtil.getMessage(i));
        }
    }
}
