package SelveVik;

public class TanSqlFunction extends SqlFunction {

    public TanSqlFunction() {
        super("TAN", 8, 1, 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object invoke(FunctionCallContext state, Object[] data) throws Exception {
        checkArgCount(data);
        if (isNullValue(data[0])) {
            return null;
        }
        else {
            double num = calendar.toDouble(data[0], 0.0);
            num = Math.tan(num);
            // The raw tangent goes through toValidNumber, because values near odd multiples of
            // pi/2 can be huge or not finite.
            return toValidNumber(num);
        }
    }
}
