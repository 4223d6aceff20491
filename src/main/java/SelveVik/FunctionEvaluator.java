/*
 * Returns the input value quoted by StringUtil.quoteCsv and ignores the arguments.
 */
package SelveVik;

public class FunctionEvaluator extends BaseFunction3
  implements StringArrayFunction
{
  @Override
  public String evaluate(String value, String[] args)
    throws CodedException2
  {
    return StringUtil.quoteCsv(value);
  }
}
