package SelveVik;

/**
 * POSITION(search, source) returns a 1-based index, so a not-found result of -1 from indexOf
 * becomes 0.
 */
public class PositionFunction extends SqlFunction {
    public PositionFunction() { super("POSITION", 4, 2, 2); }

    @Override
    public Object invoke(FunctionCallContext ctx, Object[] args) throws Exception {
        checkArgCount(args);

        // If either argument is null the result is null.
        if (isNullValue(args[0]) || isNullValue(args[1])) {
            return null;
        }

        String source = calendar.asString(args[1], null);
        String search = calendar.asString(args[0], null);

        int ret = IndexOfSqlFunction.indexOf(ctx.isEnabled(), source, search, 0);
        return Integer.valueOf(ret + 1);
    }
}
