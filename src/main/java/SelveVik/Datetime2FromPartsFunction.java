/*
 * Builds a DateTime from eight arguments: year, month, day, hour, minute, second, a fraction and
 * its precision. Every part is converted first and range-checked only afterwards, so a conversion
 * failure in a later part is reported before a range error in an earlier one. The fraction becomes
 * whole milliseconds taken from its leading digits.
 */
package SelveVik;

/**
 * DATETIME2FROMPARTS: builds a date time value from its parts.
 */
public class Datetime2FromPartsFunction extends SqlFunction
{
  public Datetime2FromPartsFunction()
  {
    super("DATETIME2FROMPARTS", java.sql.Types.TIMESTAMP, 8, 8);
  }

  /**
   * Return a Date value for given date parts.
   *
   * @param context evaluation context.
   * @param argv order-sensitive array of function arguments (unresolved).
   * @return Object as Date with or without value.
   * @throws Exception when a part is not valid.
   */
  @Override
  public Object invoke(FunctionCallContext context, Object[] argv) throws Exception
  {
    checkArgCount(argv);

    int year = 0;
    try
    {
      year = calendar.toInt(argv[0], 0);
    }
    catch (Exception inputParamException)
    {
      // Each conversion failure is rethrown as a function error whose message names the part, and
      // the original exception is dropped.
      throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format("Year is not a valid value."));
    }

    int month = 0;
    try
    {
      month = calendar.toInt(argv[1], 0);
    }
    catch (Exception inputParamException)
    {
      throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format("Month is not a valid value."));
    }

    int day = 0;
    try
    {
      day = calendar.toInt(argv[2], 0);
    }
    catch (Exception inputParamException)
    {
      throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format("Day is not a valid value."));
    }

    int hour = 0;
    try
    {
      hour = calendar.toInt(argv[3], 0);
    }
    catch (Exception inputParamException)
    {
      throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format("Hour is not a valid value."));
    }

    int minute = 0;
    try
    {
      minute = calendar.toInt(argv[4], 0);
    }
    catch (Exception inputParamException)
    {
      throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format("Minutes is not a valid value."));
    }

    int second = 0;
    try
    {
      second = calendar.toInt(argv[5], 0);
    }
    catch (Exception inputParamException)
    {
      throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format("Seconds is not a valid value."));
    }

    int fractions;
    try
    {
      fractions = calendar.toInt(argv[6], 0);
    }
    catch (Exception inputParamException)
    {
      throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format("Fraction is not valid."));
    }

    int precisions;
    try
    {
      precisions = calendar.toInt(argv[7], 0);
    }
    catch (Exception inputParamException)
    {
      throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format("Precision parameter is not valid."));
    }
    // Only a negative precision is rejected; zero is allowed and drops the fraction.
    if (precisions < 0)
    {
      throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format("Precision parameter is not valid."));
    }

    // The fraction is read as digits after the decimal point: fraction 5 with precision 3 pads to
    // "500", 1234567 with precision 7 stays "1234567", and 12345 with precision 2 is cut to "12".
    String strMillisecond = fractions + "";
    if (precisions > strMillisecond.length())
    {
      for (int zeroCounts = precisions - strMillisecond.length(); zeroCounts > 0; zeroCounts--)
      {
        strMillisecond += "0";
      }
    }
    else if (precisions > 0)
    {
      strMillisecond = strMillisecond.substring(0, precisions);
    }
    else
    {
      strMillisecond = "";
    }

    // Only the first three digits are kept, as milliseconds: "1234567" becomes "123", so 123 ms. A
    // negative fraction such as -5 with precision 3 becomes "-500", then "-50", and is rejected
    // below.
    if (strMillisecond.length() > 3)
    {
      strMillisecond = strMillisecond.substring(0, 3);
    }

    long millisecond = 0;
    try
    {
      // With precision zero the text is empty; if toInt throws on it or on any other text, the
      // millisecond stays zero.
      millisecond = calendar.toInt(strMillisecond, 0);
    }
    catch (Exception inputParamException)
    {
      // keeps zero
    }

    // Year only has to be non-negative here; no upper bound is checked.
    if (year < 0)
    {
      throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format("Year is not a valid value."));
    }
    if (month < 1 || month > 12)
    {
      throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format("Month is not a valid value."));
    }
    // Day is checked here only against 1 to 31, whatever the month.
    if (day < 1 || day > 31)
    {
      throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format("Day is not a valid value."));
    }
    if (hour < 0 || hour > 23)
    {
      throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format("Hour is not a valid value."));
    }
    if (minute < 0 || minute > 59)
    {
      throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format("Minutes is not a valid value."));
    }
    if (second < 0 || second > 59)
    {
      throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format("Seconds is not a valid value."));
    }
    if (millisecond < 0)
    {
      throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format("Fraction is not valid."));
    }

    // YYYY/MM/DD HH:MM:SS(.NNNNNNN)
    DateTime date = new DateTime(year, month, day, hour, minute, second);
    // The milliseconds are added on top of the whole-second value rather than passed to the
    // constructor.
    date.addMillis(millisecond);
    return date;
  }
}
