/*
 * SQL function LAST_YEAR, taking no arguments, which returns the current date moved back one year.
 */
package SelveVik;

public class LastYearFunction extends SqlFunction {
    public LastYearFunction() {
        super("LAST_YEAR", 93, 0, 0);
    }

    @Override
    public Object invoke(FunctionCallContext context, Object[] args) throws Exception {
        this.checkArgCount(args);
        DateTime now = DateTime.now();
        // The copy is built from only the year, month and day of now, so the time of day is not
        // carried into the result.
        DateTime lastYear = new DateTime(now.getYear(), now.getMonth(), now.getDayOfMonth());
        lastYear.addYears(-1);
        return lastYear;
    }
}
