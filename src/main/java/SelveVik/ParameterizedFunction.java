/*
 * Accepts two or three arguments and hands them to a shared IndexOfFunction. The first is the
 * subject and the rest form a one- or two-element array. Any other count throws.
 */
package SelveVik;

public class ParameterizedFunction extends ArrayJoiner
  implements StringArrayFunction
{
  private static final IndexOfFunction helper = new IndexOfFunction();

  @Override
  public String invoke(String[] args)
    throws CodedException2
  {
    if (args.length < 2)
      throw FunctionErrorMessages.newException(StringUtil.getClassName(this), "You must set at least two parameters.", new Object[0]);
    if (args.length > 3) {
      throw FunctionErrorMessages.newException(StringUtil.getClassName(this), "You can set at most three parameters.", new Object[0]);
    }
    if (args.length == 2)
      return helper.evaluate(args[0], new String[] { args[1] });
    return helper.evaluate(args[0], new String[] { args[1], args[2] });
  }
}
