/*
 * Implements SQRT on one argument. Null stays null, and other values convert to double with 0.0 as
 * the default before the root passes through toValidNumber.
 */
package SelveVik;

public class SqrtFunction
  extends SqlFunction
{
  public SqrtFunction()
  {
    super("SQRT", 8, 1, 1);
  }
  
  @Override
  public Object invoke(FunctionCallContext paramEvalContext2, Object[] paramArrayOfObject)
    throws Exception
  {
    checkArgCount(paramArrayOfObject);
    if (isNullValue(paramArrayOfObject[0])) {
      return null;
    }
    double d = calendar.toDouble(paramArrayOfObject[0], 0.0D);
    return toValidNumber(Math.sqrt(d));
  }
}
