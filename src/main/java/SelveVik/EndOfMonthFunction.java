/*
 * Computes the last day of the month that lies a given number of months after a start date, and
 * returns it as yyyy-MM-dd text. It takes the start date and an optional whole-number month
 * offset. Wrong arity or unparseable input is reported through FunctionErrorMessages exceptions.
 */
package SelveVik;

public class EndOfMonthFunction extends ArrayJoiner implements StringArrayFunction
{
    @Override
    public String invoke(String[] args) throws CodedException2
    {
        if (args.length < 1)
            throw FunctionErrorMessages.newException(StringUtil.getClassName(this), "At least one parameter is required.");

        if (args.length > 2)
            throw FunctionErrorMessages.newException(StringUtil.getClassName(this), "You must set two parameters.");

        String baseDate = args[0];
        String monthToAdd = "";
        if (args.length > 1)
            monthToAdd = args[1];

        DateTime date;
        int val = 0;

        if (baseDate == null || baseDate.length() <= 0)
            throw FunctionErrorMessages.newException(StringUtil.getClassName(this), "The value for start_date is not a valid date.");

        try
        {
            date = DateTime.parse(baseDate);
        }
        catch (Exception ex)
        {
            throw FunctionErrorMessages.newException(StringUtil.getClassName(this), "The value for start_date is not a valid date.");
        }

        try
        {
            // An absent or empty offset leaves val at 0, so the result is the end of the start
            // date's own month.
            if (monthToAdd != null && monthToAdd.length() > 0)
                val = Integer.parseInt(monthToAdd);
        }
        catch (Exception ex)
        {
            throw FunctionErrorMessages.newException(StringUtil.getClassName(this), "The value for month_to_add must be an integer.");
        }

        // The date moves to the month after the target, and day 1 of that month minus one day is
        // the target's last day. For offset 2 from any day in month 3, it lands on day 1 of month
        // 6 and steps back to the last day of month 5. The start day never matters, because day 1
        // is forced before subtracting.
        date.addMonths(val + 1);
        DateTime date2 = new DateTime(date.getYear(), date.getMonth(), 1);
        date2.addDays(-1);
        return date2.format("yyyy-MM-dd");
    }
}
