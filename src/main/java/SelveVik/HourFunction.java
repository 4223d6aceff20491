package SelveVik;

/**
 * Returns the hour of the date argument as an integer, or null for a null
 * argument.
 */
public class HourFunction extends SqlFunction {
  //~ Constructors .............................................................

  public HourFunction() {
    super("HOUR", 4, 1, 1);
  }

  //~ Methods ..................................................................

  @Override
  public Object invoke(FunctionCallContext context, Object[] values)
      throws Exception {
    checkArgCount(values);

    if (isNullValue(values[0])) {
      return null;
    }

    // The fresh DateTime serves as the default for the conversion.
    DateTime testValue = calendar.toDate(values[0], new DateTime());

    // The hour is returned as DateTime reports it, with no offset applied.
    return Integer.valueOf(testValue.getHour());
  }
}
