package SelveVik;

/**
 * COS function: cosine of the argument, or null for a null argument.
 */
public class CosSqlFunction extends SqlFunction {
    public CosSqlFunction() {
        // One argument exactly, checked by checkArgCount before args[0] is read.
        super("COS", 8, 1, 1);
    }
    @Override
    public Object invoke(FunctionCallContext context, Object[] args)
            throws Exception {
        checkArgCount(args);
        if (isNullValue(args[0])) {
            return null;
        } else {
            // A non-null argument is converted to a number with 0.0 as the fallback, and is taken
            // as radians.
            return Math.cos(calendar.toDouble(args[0], 0.0));
        }
    }
}
