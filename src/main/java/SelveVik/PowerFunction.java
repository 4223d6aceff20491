/*
 * SQL POWER function: returns null if either argument is null, otherwise Math.pow of both as
 * doubles; 2 and 10 give 1024.0.
 */
package SelveVik;

public class PowerFunction extends SqlFunction
{
  public PowerFunction()
  {
    super("POWER", -99, 2, 2);
  }
  
  @Override
  public Object invoke(FunctionCallContext context, Object[] argValues) throws Exception
  {
    checkArgCount(argValues);
    if ((isNullValue(argValues[0])) || (isNullValue(argValues[1])))
    {
      return null;
    }
    double base = calendar.toDouble(argValues[0], 0.0D);
    double exp = calendar.toDouble(argValues[1], 0.0D);
    return Math.pow(base, exp);
  }
}
