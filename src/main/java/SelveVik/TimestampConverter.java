/*
 * Builds a timestamp string from eight text arguments: year, month, day, hour, minute, second,
 * fraction and precision. Each is parsed as an int in that order, and the first one that fails
 * raises an error naming its field. The date and time part is formatted through DateTime as
 * yyyy-MM-dd HH:mm:ss. The fraction digits are then right-padded or cut to the precision and
 * appended after a dot.
 */
package SelveVik;

public class TimestampConverter extends ArrayJoiner implements StringArrayFunction
{
  public TimestampConverter()
  {
  }

  public String invoke(String [] parameters) throws CodedException2
  {
    // The count is checked before any parsing, so a wrong count fails with this message whatever
    // the values are.
    if(parameters.length != 8)
      throw FunctionErrorMessages.newException(StringUtil.getClassName(this), "Eight parameters are required.");

    int year = 0;
    int month = 0;
    int day = 0;
    int hour = 0;
    int minute = 0;
    int second = 0;
    int fraction = 0;
    int precision = 0;

    try
    {
      year = Integer.parseInt(parameters[0]);
    }
    catch(Exception e)
    {
      throw FunctionErrorMessages.newException(StringUtil.getClassName(this), "Year is not a valid value.");
    }

    try
    {
      month = Integer.parseInt(parameters[1]);
    }
    catch(Exception e)
    {
      throw FunctionErrorMessages.newException(StringUtil.getClassName(this), "Month is not a valid value.");
    }

    try
    {
      day = Integer.parseInt(parameters[2]);
    }
    catch(Exception e)
    {
      throw FunctionErrorMessages.newException(StringUtil.getClassName(this), "Day is not a valid value.");
    }

    try
    {
      hour = Integer.parseInt(parameters[3]);
    }
    catch(Exception e)
    {
      throw FunctionErrorMessages.newException(StringUtil.getClassName(this), "Hour is not a valid value.");
    }
    
    try
    {
      minute = Integer.parseInt(parameters[4]);
    }
    catch(Exception e)
    {
      throw FunctionErrorMessages.newException(StringUtil.getClassName(this), "Minutes is not a valid value.");
    }

    try
    {
      second = Integer.parseInt(parameters[5]);
    }
    catch(Exception e)
    {
      throw FunctionErrorMessages.newException(StringUtil.getClassName(this), "Seconds is not a valid value.");
    }

    try
    {
      fraction = Integer.parseInt(parameters[6]);
    }
    catch(Exception e)
    {
      throw FunctionErrorMessages.newException(StringUtil.getClassName(this), "Fraction is not valid.");
    }

    try
    {
      precision = Integer.parseInt(parameters[7]);
    }
    catch(Exception e)
    {
      throw FunctionErrorMessages.newException(StringUtil.getClassName(this), "Precision parameter is not valid.");
    }

    DateTime timestamp =
      new DateTime(year, month, day, hour, minute, second);
    String timestampStr = timestamp.format("yyyy-MM-dd HH:mm:ss");
    // The fraction keeps no leading zeros, so 5 becomes "5", not "005", before padding.
    String fractionStr = fraction + "";
    
    // Pad or cut the fraction digits to the requested precision.
    if(precision > fractionStr.length())
    {
      // Example: fraction 5 with precision 3 appends two zeros, so the result ends in ".500".
      for(int i=precision-fractionStr.length(); i>0; i--)
        fractionStr += "0";
    }
    else
    {
      // Example: fraction 123456 with precision 3 keeps "123". Equal length keeps every digit, and
      // a precision of 0 or below drops both the digits and the dot.
      if(precision <= 0)
        fractionStr = "";
      else
        fractionStr = fractionStr.substring(0, precision);
    }

    if(fractionStr.length() > 0)
      timestampStr += "." + fractionStr;
    
    return timestampStr;
  }
}
