package SelveVik;

public class WeekdayFunction
    extends AbstractTextFunction
    implements ScalarFunction {

  @Override
  public String evaluate(String date,
                                final String[] pattern) throws
      CodedException2 {
    try {
      String thePattern = null;
      if (pattern != null && pattern.length > 0) {
        thePattern = pattern[0];
      }
      // getDayOfWeek minus one; a result of -1 (day 0) wraps to 6.
      int index = Utilities
          .parseConnectionString(date, ConnectionString.now(),
                                         thePattern).getDayOfWeek() - 1;
      if (index < 0) {
        index = 6;
      }
      return Utilities
          .formatInt(index);
    }
    catch (Exception ex) {
      throw new CodedException2(
          Utilities
                    .getClassName(this),
          Utilities
                    .getMessage(ex));
    }
  }

}
