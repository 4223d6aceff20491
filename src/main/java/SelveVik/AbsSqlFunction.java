package SelveVik;

import java.math.BigDecimal;

public class AbsSqlFunction extends SqlFunction {
    public AbsSqlFunction() {
        super("ABS", -99, 1, 1);
    }

    @Override
    public Object invoke(FunctionCallContext csi, Object args[])
        throws Exception {
        checkArgCount(args);

        if (isNullValue(args[0])) {
            return null;
        }

        Object arg = args[0];

        if (arg instanceof Integer) {
            // Integer.MIN_VALUE comes back unchanged and negative, because int has no positive
            // counterpart for it; Long at its minimum behaves the same way.
            return Math.abs(((Integer) arg).intValue());
        }

        if (arg instanceof Double) {
            return Math.abs(((Double) arg).doubleValue());
        }

        if (arg instanceof BigDecimal) {
            return ((BigDecimal) arg).abs();
        }

        if (arg instanceof Long) {
            return Math.abs(((Long) arg).longValue());
        }

        if (arg instanceof Float) {
            return Math.abs(((Float) arg).floatValue());
        }

        return Math.abs(calendar.toDouble(args[0], 0.));
    }
}
