/*
 * Turns seven string arguments into a formatted timestamp. Each argument is parsed as an int in
 * the order year, month, day, hour, minute, second, millisecond. The first one that fails stops
 * the call with an error naming that part. The parsed values go to DateTime, whose result is
 * formatted with the pattern yyyy-MM-dd HH:mm:ss.fff.
 */
package SelveVik;

/**
 * Builds a date-time string from year, month, day, hour, minutes, seconds and milliseconds.
 *
 */
public class DateTimeFunction2 extends ArrayJoiner implements StringArrayFunction
{
  public DateTimeFunction2(){}

  @Override
  public String invoke(String[] args) throws CodedException2
  {
    //Values that must be received
    int year;
    int month;
    int day;
    int hour;
    int minute;
    int second;
    int millisecond;

    // The count is checked before any parsing, so a shorter array never reaches args[6].
    if(args.length != 7)
      throw FunctionErrorMessages.newException(StringUtil.getClassName(this),"You must set seven parameters.");

    try
    {
      // Integer.parseInt accepts only a plain signed decimal, so input such as "7.5" or " 7" ends
      // here with the year error.
      year = Integer.parseInt(args[0]);
    }
    catch(Exception e)
    {
      throw FunctionErrorMessages.newException(StringUtil.getClassName(this),"Year is not a valid value.");
    }

    try
    {
      month = Integer.parseInt(args[1]);
    }
    catch(Exception e)
    {
      throw FunctionErrorMessages.newException(StringUtil.getClassName(this),"Month is not a valid value.");
    }

    try
    {
      day = Integer.parseInt(args[2]);
    }
    catch(Exception e)
    {
      throw FunctionErrorMessages.newException(StringUtil.getClassName(this),"Day is not a valid value.");
    }

    try
    {
      hour = Integer.parseInt(args[3]);
    }
    catch(Exception e)
    {
      throw FunctionErrorMessages.newException(StringUtil.getClassName(this),"Hour is not a valid value.");
    }

    try
    {
      minute = Integer.parseInt(args[4]);
    }
    catch(Exception e)
    {
      throw FunctionErrorMessages.newException(StringUtil.getClassName(this),"Minutes is not a valid value.");
    }

    try
    {
      second = Integer.parseInt(args[5]);
    }
    catch(Exception e)
    {
      throw FunctionErrorMessages.newException(StringUtil.getClassName(this),"Seconds is not a valid value.");
    }

    try
    {
      millisecond = Integer.parseInt(args[6]);
    }
    catch(Exception e)
    {
      throw FunctionErrorMessages.newException(StringUtil.getClassName(this),"Milliseconds are not a valid value.");
    }

    // No range checks happen in this method, so a value such as month 13 reaches DateTime
    // unchanged.
    return new DateTime(year, month, day, hour, minute,
      second, millisecond
    ).format("yyyy-MM-dd HH:mm:ss.fff");
  }
}
