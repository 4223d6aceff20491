package SelveVik;

/**
 * Represents the row-level COT() SQL function.
 * Acts as a cot(x) -> Cotangent(x) == cos(x) / sin(x) method.
 */
public class CotFunction extends SqlFunction
{
  public CotFunction()
  {
    super("COT", 8, 1, 1);
  }

  /**
   * Returns null for a null argument. Where sin(x) is 0, for example at x = 0, the division gives
   * an infinity that toValidNumber receives.
   */
  @Override
  public Object invoke(FunctionCallContext ec, Object[] arguments)
    throws Exception
  {
    checkArgCount(arguments);

    if (isNullValue(arguments[0]))
      return(null);

    double x = calendar.toDouble(arguments[0], 0d);
    return(toValidNumber(Math.cos(x) / Math.sin(x)));
  }

}
