/*
 * Defines the LAST_WEEK SQL function. After checking the argument count, it returns today's date,
 * built from year, month and day only, moved back seven days.
 */
package SelveVik;

public class LastWeekFunction extends SqlFunction {
    public LastWeekFunction() {
        super("LAST_WEEK", 93, 0, 0);
    }

    @Override
    public Object invoke(FunctionCallContext ctx, Object[] args) throws Exception {
        checkArgCount(args);
        DateTime now = DateTime.now();
        DateTime start = new DateTime(now.getYear(), now.getMonth(), now.getDayOfMonth());
        start.addDays(-7);
        return start;
    }
}
