/*
 * SQL NCHAR function that turns one integer argument into a one-character string.
 */
package SelveVik;

public class NcharFunction extends SqlFunction {

    public NcharFunction() {
        super("NCHAR", 12, 1, 1);
    }

    @Override
    public Object invoke(FunctionCallContext evalContext, Object args[]) throws Exception {
        checkArgCount(args);
        if (isNullValue(args[0])) {
            return null;
        }
        int i = calendar.toInt(args[0], -1);
        // Example: 65 gives "A". The default of -1 passed to toInt also falls below zero and gives
        // null, as does any value above 65535.
        if (i < 0 || i > 65535) { // outside the char range
            return null;
        }
        return "" + (char) i;
    }
}
