/*
 * SQL SQUARE function: returns the argument times itself as a double, or null for a null argument;
 * for example, 3 gives 9.0.
 */
package SelveVik;

public class SquareFunction extends SqlFunction {

    public SquareFunction() {
        super("SQUARE", 8, 1, 1);
    }

    @Override
    public Object invoke(FunctionCallContext evalContext, Object args[]) throws Exception {
        checkArgCount(args);
        if (isNullValue(args[0])) {
            return null;
        }
        double v = calendar.toDouble(args[0], 0.0);
        return v * v;
    }
}
