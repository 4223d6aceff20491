/*
 * SQL STUFF(source, start, length, insert) removes length characters from the 1-based start and
 * puts insert in their place. Example: STUFF('abcdef', 2, 3, 'XY') gives 'aXYef'.
 */
package SelveVik;

public class StuffFunction extends SqlFunction {
    public StuffFunction() { super("STUFF", 12, 4, 4); }

    @Override
    public Object invoke(FunctionCallContext ctx, Object[] args)
        throws Exception {

        checkArgCount(args);

        // Only a null source returns null here. A null insert is treated as an empty string.
        if (isNullValue(args[0])) {
            return null;
        }

        String source = calendar.asString(args[0], null);
        String insert = calendar.asString(args[3], null);

        int pos = 0;
        int len = 0;

        try {
            pos = calendar.asInt(args[1], 0) - 1;
        } catch (Exception e) {
            throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format(
                "You must specify an integer for the start position."), new Object[]{});
        }

        try {
            len = calendar.asInt(args[2], 0);
        } catch (Exception e) {
            throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format(
                "You must specify an integer for the length."), new Object[]{});
        }

        // Returns null when start is below 1 or past the end, or when length is negative. A length
        // that runs past the end simply drops the rest, because the tail index is capped at the
        // source length.
        if (pos >= 0 && pos < source.length() &&
            len >= 0) {
            return source.substring(0, pos) +
                (insert == null ? "" : insert) +
                source.substring(Math.min(source.length(), pos + len));
        }

        return null;
    }
}
