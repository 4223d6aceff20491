package SelveVik;

/**
 * Represents the row-level EXP() SQL function.
 * Acts as a exp(x) -> Math.pow(Math.E, x) method.
 */
public class ExpFunction extends SqlFunction
{
  public ExpFunction()
  {
    super("EXP", 8, 1, 1);
  }

  @Override
  public Object invoke(FunctionCallContext ec, Object[] arguments)
    throws Exception
  {
    checkArgCount(arguments);

    if (isNullValue(arguments[0]))
      return(null);

    // The argument is read as a float, defaulting to 1.0, so precision is lower than in the double
    // used by COT.
    return(Math.pow(Math.E, calendar.getFloat(arguments[0], 1.0f)));
  }

}
