package SelveVik;

/**
 * Returns the day of the week of the date argument as an integer, or null
 * for a null argument.
 */
public class DayOfWeekFunction extends SqlFunction {
  //~ Constructors .............................................................

  public DayOfWeekFunction() {
    super("DAYOFWEEK", 4, 1, 1);
  }

  //~ Methods ..................................................................

  @Override
  public Object invoke(FunctionCallContext context, Object[] values)
      throws Exception {
    checkArgCount(values);

    if (isNullValue(values[0])) {
      return null;
    }

    // A null second argument is not passed; a fresh DateTime is supplied as the conversion
    // default.
    DateTime testValue = calendar.toDate(values[0], new DateTime());

    // The DateTime day-of-week is shifted up by one, so a zero-based value 0 comes back as 1.
    return Integer.valueOf(testValue.getDayOfWeek() + 1);
  }
}
