/*
 * Returns the distance between a start time and an end time, measured in a named unit and
 * formatted as a whole number string. The unit defaults to minutes and the end time defaults to
 * now. An optional mask in the third parameter is used to parse both dates. Any exception along
 * the way is rethrown as a FunctionException carrying this class's name.
 */
package SelveVik;

public class DateAddFunction4 extends BaseFunction3 implements StringArrayFunction
{
    @Override
    public String evaluate(String startTime, String[] params)
    throws CodedException2
    {
        try
        {
            String interval = "Minute";
            String mask = null;
            DateTime endTime = DateTime.now();

            if (params != null)
            {
                if (params.length > 0) interval = StringUtil.orDefault(params[0], "Minute");
                if (params.length > 2) mask = params[2];
                // The mask is read before the end time so that params[1] can be parsed with it,
                // e.g. params {"hour", "2020/01/02", "yyyy/MM/dd"}.
                if (params.length > 1) endTime = DateTime.parse(params[1], mask);
            }

            interval = interval.toLowerCase();
            // An interval matching none of the names below, such as "week", leaves -1 here, and
            // that value is passed to diff unchanged.
            int calUnit = -1;

            // 0 = day, 1 = hour, 2 = minute, 3 = second, 4 = millisecond
                 if (interval.equals("day")) calUnit = 0;
            else if (interval.equals("hour")) calUnit = 1;
            else if (interval.equals("minute")) calUnit = 2;
            else if (interval.equals("second")) calUnit = 3;
            else if (interval.equals("millisecond")) calUnit = 4;

            // The start time is parsed with the same mask as the end time, with now supplied as
            // the default.
            DateTime date = DateTimes.parseOrDefault(startTime, DateTime.now(), mask);
            long diff = date.diff(endTime, calUnit);
            return StringUtil.formatLong(diff);
        }
        catch (Exception ex)
        {
            throw new FunctionException(StringUtil.getClassName(this), StringUtil.getMessage(ex));
        }
    }
}
