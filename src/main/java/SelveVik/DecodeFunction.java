/*
 * Compares a date value with a reference date and returns the comparison result as text. The
 * reference is now unless parameters[0] is non-empty. parameters[1] optionally gives the format
 * used for both parses, and the value is parsed with now as its default. Any failure becomes a
 * FunctionException naming this class.
 */
package SelveVik;

public class DecodeFunction
extends BaseFunction3
implements StringArrayFunction {

  @Override
  public String evaluate(String value, String[] parameters) throws
      CodedException2 {
    try {
      DateTime y = DateTime.now();
      String hourFormat = null;

      if (parameters != null) {
        if (parameters.length > 1) {
          hourFormat = parameters[1];
        }
        if (parameters.length > 0 && !StringUtil.isEmpty(parameters[0])) {
          y = DateTime.parse(parameters[0], hourFormat);
        }
      }

      DateTime d = DateTimes.parseOrDefault(value, DateTime.now(), hourFormat);
      return StringUtil.formatInt(d.compareTo(y));
    }
    catch (Exception e) {
      throw new FunctionException(StringUtil.getClassName(this),
                                  StringUtil.getMessage(e));
    }
  }

}
