package SelveVik;

/**
 * Returns the sign of the numeric argument as -1, 0 or 1, or null for a
 * null argument.
 *
 */
public class SignSqlFunction extends SqlFunction {
  //~ Constructors .............................................................

  public SignSqlFunction() {
    super("SIGN", 4, 1, 1);
  }

  //~ Methods ..................................................................

  @Override
  public Object invoke(FunctionCallContext context, Object[] values)
      throws Exception {
    checkArgCount(values);

    if (isNullValue(values[0])) {
      return null;
    }

    // The default passed to toNumber is 1.0.
    double num = calendar.toDouble(values[0], 1.0);

    // Zero returns 0, so negative zero also gives 0. NaN fails both tests and returns 1.
    if (num == 0.0) {
      return 0;
    } else if (num < 0.0) {
      return -1;
    } else {
      return 1;
    }
  }
}
