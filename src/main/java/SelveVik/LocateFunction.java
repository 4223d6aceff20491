/*
 * LOCATE(pattern, str[, start]) runs on IndexOfFunction, whose positions are 0-based, and converts
 * both the optional start and the result to 1-based positions. The call takes two or three
 * arguments, and a null in either of the first two gives null.
 */
package SelveVik;

public class LocateFunction extends SqlFunction {
    private static final IndexOfFunction LOCATE_FUNCTION_TOOL = new IndexOfFunction();

    public LocateFunction() {
        super("LOCATE", 4, 2, 3);
    }

    @Override
    public Object invoke(FunctionCallContext cvs, Object[] args) throws Exception {
        checkArgCount(args);

        if (isNullValue(args[0]) || isNullValue(args[1])) {
            return null;
        }

        String pattern = calendar.asString(args[0], ((String) null));
        String str = calendar.asString(args[1], ((String) null));

        String result;
        if (args.length == 2) {
            result = LOCATE_FUNCTION_TOOL.evaluate(str, new String[]{pattern});
        } else {
            // Start converted from 1-based to 0-based: a start of 3 searches from index 2.
            int fromIndex = calendar.asInt(args[2], 0) - 1;
            result = LOCATE_FUNCTION_TOOL.evaluate(str, new String[]{pattern, fromIndex + ""});
        }
        // The found index plus 1: LOCATE('b','abc') finds index 1 and returns 2. A result of -1,
        // or one asInt cannot read, returns 0.
        return calendar.asInt(result, -1) + 1;
    }
}
