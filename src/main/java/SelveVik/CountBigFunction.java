/*
 * Function entry named COUNT_BIG with code -5; invoke ignores its context and arguments and always
 * returns Integer 1.
 */
package SelveVik;

class CountBigFunction
  extends FlagOptionBase
{
  public CountBigFunction(boolean serverSide)
  {
    super("COUNT_BIG", -5, serverSide);
  }
  
  @Override
  public java.lang.Object invoke(FunctionCallContext ctx, Object[] pList)
    throws Exception
  {
    return Integer.valueOf(1);
  }
}
