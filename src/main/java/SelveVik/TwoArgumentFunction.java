package SelveVik;

/** A function that requires exactly two parameters and passes them on to another function. */
public class TwoArgumentFunction extends ArrayJoiner
  implements StringArrayFunction
{
  private static final ContainsFormatter delegate =
    new ContainsFormatter();

  @Override
  public String invoke(String [] args) throws CodedException2 {
    if (args.length != 2) {
      throw FunctionErrorMessages.newException(StringUtil.getClassName(this),
                                        "Two parameters are required.", new Object[0]);
    }
    else
      return delegate.evaluate(args[0], new String [] {args[1], "1", "0"});
  }
}
