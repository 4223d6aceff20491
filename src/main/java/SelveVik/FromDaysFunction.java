package SelveVik;

/**
 * FROM_DAYS: converts a day count into a date. The count must be at least 578101, which is 1582-10-15.
 */
public class FromDaysFunction extends SqlFunction
{
  public FromDaysFunction()
  {
    super("FROM_DAYS", java.sql.Types.DATE, 1, 1);
  }

  /**
   * Return a Date value for given date value.
   *
   * @param context evaluation context.
   * @param argv    order-sensitive array of function arguments (unresolved).
   * @return Object as Date with or without value.
   * @throws Exception when days value less than 578101.
   */
  @Override
  public Object invoke(FunctionCallContext context, Object[] argv) throws Exception
  {
    // A null argument gives a null result rather than an error.
    checkArgCount(argv);
    if (isNullValue(argv[0]))
    {
      return null;
    }

    // 578101 corresponds to 1582-10-15. For example, 578102 gives 1582-10-16.
    final int gregorianCalender = calendar.toInt(argv[0], 0);

    // days are counted from 1582-10-15
    final int startGregorianDays = 578101;
    DateTime values = new DateTime(1582, 10, 15, 0, 0, 0);

    if (gregorianCalender >= startGregorianDays)
    {
      int days = gregorianCalender - startGregorianDays;
      values.addDays(days);
      // The result is tagged as a date, the same tag JulianDateReader sets.
      values.setTag(1);
    }
    else
    {
      // Counts below the start of the Gregorian calendar are rejected instead of being
      // extrapolated.
      throw SqlFunctionMessages.newException("Function", "The date should not be earlier than 1582-10-15, since the FROM_DAYS function is not reliable for date earlier than 1582-10-15.");
    }
    return values;
  }
}
