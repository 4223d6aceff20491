/*
 * Turns three strings (year, month, day) into a short-date string: each is parsed to an int in
 * that order, a parse failure throws a coded error naming the bad part, and a DateTime built from
 * the three numbers formats the result.
 */
package SelveVik;

public class DateValueParser extends ArrayJoiner implements StringArrayFunction {
  @Override
  public String invoke(final String[] values) throws CodedException2 {
    // Exactly three values are needed; two or four fail here, before any parsing.
    if (values.length != 3)
      throw FunctionErrorMessages.newException(StringUtil.getClassName(this), "You must set three parameters.", new Object[0]); 
    int year = 0;
    try {
      year = Integer.parseInt(values[0]);
    } catch (Exception ex) {
      throw FunctionErrorMessages.newException(StringUtil.getClassName(this), "Year is not a valid value.", new Object[0]);
    } 
    int month = 0;
    try {
      month = Integer.parseInt(values[1]);
    } catch (Exception ex) {
      throw FunctionErrorMessages.newException(StringUtil.getClassName(this), "Month is not a valid value.", new Object[0]);
    } 
    int day = 0;
    try {
      day = Integer.parseInt(values[2]);
    } catch (Exception ex) {
      throw FunctionErrorMessages.newException(StringUtil.getClassName(this), "Day is not a valid value.", new Object[0]);
    } 
    DateTime date = new DateTime(year, month, day);
    return date.formatShortDate();
  }
}
