/*
 * Formats the first argument with the pattern in the second, first as a date, then as a number
 * parsed in the default locale. It returns the input unchanged when both fail, and any argument
 * count other than two throws.
 */
package SelveVik;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class NumberFormatFunction extends ArrayJoiner
  implements StringArrayFunction
{
  @Override
  public String invoke(String[] args)
    throws CodedException2
  {
    if ((args == null) || (args.length != 2)) {
      throw FunctionErrorMessages.newException(StringUtil.getClassName(this), "Two parameters are required.", new Object[0]);
    }

    String input = args[0];
    String format = args[1];
    try {
      DateTime d = DateTime.parse(input);

      return d.format(format); } catch (Exception localException) {
    }
    try {
      NumberFormat nf = NumberFormat.getNumberInstance();
      Number number = nf.parse(input);
      DecimalFormat df = new DecimalFormat(format);
      String formatted = df.format(number);
      return formatted;
    } catch (Exception localException1) {
    }
    return input;
  }
}
