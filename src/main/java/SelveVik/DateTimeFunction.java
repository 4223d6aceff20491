/*
 * Builds a date-time string from five numeric string arguments: the count is checked, each
 * argument is parsed as an integer in turn, and the five values plus a zero seconds field go to a
 * DateTime, which is formatted with the pattern yyyy-MM-dd HH:mm:ss.
 */
package SelveVik;

public class DateTimeFunction extends ArrayJoiner implements StringArrayFunction
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String invoke(String[] args) throws CodedException2
    {
        // Any count other than five is rejected before parsing, so args[0] through args[4] can be
        // indexed below without bounds errors.
        if (args.length != 5)
        {
            throw FunctionErrorMessages.newException(StringUtil.getClassName(this), "You must set five parameters.");
        }
        int year, month, day, hour, minutes;
        // Each field is parsed in its own try so the error message names the first field that
        // fails; no range check such as a month of 13 is made here.
        try
        {
            year = Integer.parseInt(args[0]);
        }
        catch (Exception ex)
        {
            throw FunctionErrorMessages.newException(StringUtil.getClassName(this), "Year is not a valid value.");
        }

        try
        {
            month = Integer.parseInt(args[1]);
        }
        catch (Exception ex)
        {
            throw FunctionErrorMessages.newException(StringUtil.getClassName(this), "Month is not a valid value.");
        }

        try
        {
            day = Integer.parseInt(args[2]);
        }
        catch (Exception ex)
        {
            throw FunctionErrorMessages.newException(StringUtil.getClassName(this), "Day is not a valid value.");
        }

        try
        {
            hour = Integer.parseInt(args[3]);
        }
        catch (Exception ex)
        {
            throw FunctionErrorMessages.newException(StringUtil.getClassName(this), "Hour is not a valid value.");
        }

        try
        {
            minutes = Integer.parseInt(args[4]);
        }
        catch (Exception ex)
        {
            throw FunctionErrorMessages.newException(StringUtil.getClassName(this), "Minutes is not a valid value.");
        }
        // Seconds are always passed as zero, so the ss field of the formatted result reads 00.
        DateTime connection = new DateTime(year, month, day, hour, minutes, 0);
        return connection.format("yyyy-MM-dd HH:mm:ss");
    }
}
