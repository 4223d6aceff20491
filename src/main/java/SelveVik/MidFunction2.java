/*
 * Returns part of the text in values[0], starting at the 1-based position in values[1] and taking
 * at most values[2] characters; for example ("hello", "2", "3") gives "ell".
 */
package SelveVik;

public class MidFunction2 extends ArrayJoiner implements StringArrayFunction {
  @Override
  public String invoke(String[] values) throws CodedException2 {
    if (values != null && values.length == 3) {
      if (values[0] == null) {
        return null;
      }

      String value = values[0];

      int start = -1;
      try {
        start = Integer.parseInt(values[1]) - 1;
      }
      catch (Exception ex) { /* Do nothing. */ }

      // A missing or unparsable start counts as 0, and a start past the end gives an empty string.
      if (start < 0) {
        start = 0;
      }

      if (start >= value.length()) {
        return "";
      }

      int count = -1;
      try {
        count = Integer.parseInt(values[2]);
      }
      catch (Exception ex) { /* Do nothing. */ }

      // A missing or unparsable length stays -1 and is rejected like a negative one.
      if (count < 0) {
        throw FunctionErrorMessages.newException(StringUtil.getClassName(this), "You must specify a positive number for the length.", new Object[0]);
      }

      return value.substring(start, Math.min(value.length(), start + count));
    }
    else {
      throw FunctionErrorMessages.newException(StringUtil.getClassName(this), "You must set three parameters.", new Object[0]);
    }
  }
}
