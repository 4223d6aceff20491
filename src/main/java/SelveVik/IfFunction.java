package SelveVik;

/**
 *  Template function which evaluates a specified condition and returns either a
 *  true or false value.
 */
public class IfFunction
  extends BaseFunction3
  implements StringArrayFunction
{

  /**
   * See TemplateFunction.invoke().
   */
  @Override
  public String evaluate(
    String op,
    String[] args)
    throws CodedException2
  {
    //  If statement
    if (args.length < 1)
      throw new FunctionException(StringUtil.getClassName(this),
        "You must set one parameter.");


    // Defaults: true value "true" when only one argument is given, false value "false" when fewer
    // than three.
    String trueValue// true statement
      = (args != null && args.length > 1)? args[1]: "true";

    String falseValue// false statement
      = (args != null && args.length > 2)? args[2]: "false";

    //  Return the true value if op starts with the first argument
    return(op.startsWith(args[0]))? trueValue: falseValue;
  }

}
