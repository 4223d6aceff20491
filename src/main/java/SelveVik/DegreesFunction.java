/*
 * SQL DEGREES function with exactly one argument: a null argument yields null, otherwise the value
 * as a double times degrees per radian, so pi gives about 180.
 */
package SelveVik;

public class DegreesFunction extends SqlFunction {

  /**
   * Equals 180 divided by pi.
   */
  private final static double DEGREES_PER_RADIAN = 57.29577951308232;

  public DegreesFunction() {
    super("DEGREES", 8, 1, 1);
  }

  @Override
  public Object invoke(FunctionCallContext ctx, Object[] args)
      throws Exception {
    checkArgCount(args);
    if (isNullValue(args[0])) {
      return null;
    }
    else {
      return calendar.toDouble(args[0], 0.0) * DEGREES_PER_RADIAN;
    }
  }
}
