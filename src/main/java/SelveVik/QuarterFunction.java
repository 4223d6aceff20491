/*
 * Implements the QUARTER SQL function, mapping the month of its single date argument to a quarter
 * from 1 to 4.
 */
package SelveVik;

/**
 * Returns calendar quarter of the specified date.
 */
public class QuarterFunction extends SqlFunction {
    /**
     * Creates the QUARTER function.
     */
    public QuarterFunction() {
        super("QUARTER", 4, 1, 1);
    }

    /**
     * Returns the quarter of the date argument.
     */
    @Override
    public Object invoke(FunctionCallContext context, Object[] args)
        throws Exception {
        checkArgCount(args);
        // A null argument yields null instead of an error.
        if (isNullValue(args[0])) {
            return null;
        } else {
            // get month
            int month = calendar.toDate(
                args[0], new DateTime()).getMonth();

            // validate month
            if (month > 0) {
                // Each bound covers three months: month 7 fails the first two tests and passes
                // month <= 9, giving quarter 3.
                if (month <= 3) {
                    return 1;
                } else if (month <= 6) {
                    return 2;
                } else if (month <= 9) {
                    return 3;
                } else if (month <= 12) {
                    return 4;
                } else {
                    // Months above 12, like months of zero or below at the outer else, raise the
                    // same invalid-month error.
                    throw SqlFunctionMessages.newException(
                        "Function",
                        SqlFunctionMessages.localize("Month is not a valid value."),
                        new Object[0]);
                }
            } else {
                throw SqlFunctionMessages.newException(
                    "Function",
                    SqlFunctionMessages.localize("Month is not a valid value."),
                    new Object[0]);
            }
        }
    }
}
