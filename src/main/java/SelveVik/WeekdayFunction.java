/*
 * Returns the day of week of a date string as a decimal string. The date is parsed with an
 * optional first pattern, and the current time is the fallback. Any failure is rethrown as a
 * CodedException2 carrying the class name and the message.
 */
package SelveVik;

public class WeekdayFunction
    extends BaseFunction3
    implements StringArrayFunction {

  @Override
  public String evaluate(String date,
                                final String[] pattern) throws
      CodedException2 {
    try {
      String thePattern = null;
      if (pattern != null && pattern.length > 0) {
        thePattern = pattern[0];
      }
      int index = DateTimes
          .parseOrDefault(date, DateTime.now(),
                                         thePattern).getDayOfWeek() - 1;
      // A day value of 0 would give -1, which maps to 6.
      if (index < 0) {
        index = 6;
      }
      return StringUtil
          .formatInt(index);
    }
    catch (Exception ex) {
      throw new CodedException2(
          StringUtil
                    .getClassName(this),
          StringUtil
                    .getMessage(ex));
    }
  }

}
