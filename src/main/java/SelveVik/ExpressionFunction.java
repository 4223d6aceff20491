/*
 * Parses the input as a date-time, with the current time as the default, and formats the result.
 * args[0] drives formatting and args[1] parsing, and an empty args[0] falls back to args[1].
 */
package SelveVik;

public class ExpressionFunction extends BaseFunction3 implements StringArrayFunction {

  @Override
  public String evaluate(String input, String [] args) throws CodedException2 {
    try {
      String parent = null, anchor = null;
      if (args != null) {
        if (args.length > 0) {
          parent = args[0];
        }
        if (args.length > 1) {
          anchor = args[1];
        }
        if (StringUtil.isEmpty(parent)) {
          parent = anchor;
        }
      }
      DateTime buffer = DateTime.now();
      return DateTimes.parseOrDefault(input, buffer, anchor).format(parent, true);
    }
    catch (Exception e) {
      throw new FunctionException(StringUtil.getClassName(this), StringUtil.getMessage(e));
    }
  }

}
