package SelveVik;

/**
 * The AVG function.
 */
public class AvgFunction extends FlagOptionBase {

    public AvgFunction(boolean serverSide) {
        super("AVG", -99, serverSide);
    }

    /**
     * Returns the first argument unchanged; the averaging is done by the aggregation, as for SUM.
     */
    @Override
    public Object invoke(FunctionCallContext ctx, Object[] args) throws Exception {
        if (args != null && args.length > 0) {
            return args[0];
        } else {
            return null;
        }
    }
}
