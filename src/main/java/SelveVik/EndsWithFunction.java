/*
 * Returns args[1] (default "true") when value ends with args[0], otherwise args[2] (default
 * "false"), and throws FunctionException when no argument is given.
 */
package SelveVik;

public class EndsWithFunction extends BaseFunction3
  implements StringArrayFunction
{
  @Override
  public String evaluate(String value, String[] args)
    throws CodedException2
  {
    if (args.length < 1) {
      throw new FunctionException(StringUtil.getClassName(this), "You must set at least one parameter.");
    }
    String true_Value = args != null && args.length > 1 ? args[1] : "true";
    String false_Value = args != null && args.length > 2 ? args[2] : "false";
    // Example: value "report.csv" with args [".csv", "yes"] gives "yes"; with args [".txt"] it
    // gives the default "false".
    return value.endsWith(args[0]) ? true_Value : false_Value ;
  }
}
