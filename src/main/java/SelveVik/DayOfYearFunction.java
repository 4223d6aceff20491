/*
 * DAYOFYEAR SQL function returning the day of year of its first argument, via calendar.toDateTime,
 * or null when that argument is null.
 */
package SelveVik;

public class DayOfYearFunction extends SqlFunction {
   public DayOfYearFunction() {
      super("DAYOFYEAR", 4, 1, 1);
   }

   @Override
   public Object invoke(FunctionCallContext context, Object[] args) throws Exception {
      this.checkArgCount(args);
      return this.isNullValue(args[0]) ? null : this.calendar.toDateTime(args[0], new DateTime()).getDayOfYear();
   }
}
