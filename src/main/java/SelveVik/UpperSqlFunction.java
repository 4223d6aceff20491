/*
 * Implements the SQL UPPER function by upper-casing the string form of its argument.
 */
package SelveVik;

/**
 * Returns a string in upper case.
 */
public class UpperSqlFunction extends SqlFunction {

    public UpperSqlFunction() {
        super("UPPER", 12, 1, 1);
    }

    @Override
    public Object invoke(FunctionCallContext context, Object[] args) throws Exception {
        checkArgCount(args);
        // A null argument yields null rather than a string.
        if (isNullValue(args[0])) {
            return null;
        }
        return calendar.toStringValue(args[0], "").toUpperCase();
    }
}
