package SelveVik;

public class RadiansFunction extends SqlFunction {

    public RadiansFunction() {
        super("RADIANS", 8, 1, 1);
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
            // Multiplies by pi/180; for example, 180 gives about 3.14159. SQL NULL returns null.
            return calendar.toDouble(data[0], 0.0) * 0.017453292519943295;
        }
    }
}
