/*
 * Implements the SQL ACOS function: a null first argument, or a numeric value outside [-1, 1],
 * yields null; any other value yields the arc cosine in radians.
 */
package SelveVik;

public class AcosFunction
        extends SqlFunction {
    public AcosFunction() {
        super("ACOS", 8, 1, 1);
    }

    @Override
    public Object invoke(FunctionCallContext ec, Object[] args)
            throws Exception {
        checkArgCount(args);
        if (isNullValue(args[0]))
            return null;

        // If -2.0F comes back as the fallback value, the range check below turns it into null.
        float value = calendar.getFloat(args[0], -2.0F);

        if (-1 > value || value > 1)
            return null;
        else
            return toValidNumber(Math.acos(value));
    }
}
