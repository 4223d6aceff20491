/*
 * Wraps a GregorianCalendar built from 1-based month values. Strings are parsed with a required
 * SimpleDateFormat pattern, and the held time is formatted with any pattern, defaulting to
 * yyyy-MM-dd HH:mm:ss.
 */
package SelveVik;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * This DateValue class wraps an internal GregorianCalendar.
 */
public class DateValue2
{
    private GregorianCalendar calendar = null;

    public DateValue2()
    {
        super();
        calendar = new GregorianCalendar();
    }

    public DateValue2(final int year, final int month, final int day)
    {
        super();
        // Calendar months are zero-based, so month 1 (January) becomes 0.
        calendar = new GregorianCalendar (year, month - 1, day);
    }

    public DateValue2(final int year, final int month, final int day, final int hour, final int minute, final int second)
    {
        super();
        calendar = new GregorianCalendar (year, month - 1, day, hour, minute, second);
    }
    
    //---------- Static methods to create objects from strings representing dates ----------  

    public static DateValue2 parse(String datetime) throws CodedException2
    {
        throw SqlExceptions.wrap(new ErrorDetails("TODO: Doesn't implementation in Java version."));
    }

    public static DateValue2 parse(String datetime, String dateformat) throws Exception
    {
        if (dateformat != null && dateformat.length() > 0) {
            SimpleDateFormat dateparser = null;

            try {
                dateparser = new SimpleDateFormat(dateformat);
                dateparser.setLenient(false); // throw exceptions for invalid values
                Date dateinstance = dateparser.parse(datetime);
                // The deprecated Date getters return years counted from 1900 and zero-based
                // months. Hence the +1900 and +1, which the constructor's month - 1 then undoes.
                return new DateValue2(dateinstance.getYear() + 1900, dateinstance.getMonth() + 1, dateinstance.getDate(), 
                                      dateinstance.getHours(), dateinstance.getMinutes(), dateinstance.getSeconds());
            } catch (Exception e) {
                throw new Exception("Error parsing Date value ["+datetime+"].");
            }
        } else
            throw new Exception("Error parsing Date value with no format.");
    }
    
    //---------- Methods to extract Strings from the contained Date/Time ----------

    public String toDateTimeString()
    {
    	return format("yyyy-MM-dd HH:mm:ss");
    }

    public String toDateString()
    {
        return format("yyyy-MM-dd");
    }

    public String format(String pattern)
    {
        // A null or empty pattern falls back to the same pattern that toDateTimeString uses.
        if (pattern == null || pattern.length() <= 0)
            pattern = "yyyy-MM-dd HH:mm:ss";
        return new SimpleDateFormat(pattern).format(calendar.getTime());
    }
}
