/*
 * Implements the SQL LEFT function: given a string and a count, it returns the string's first
 * count characters, or null when either argument is a null value.
 */
package SelveVik;

public class LeftSqlFunction extends SqlFunction {

    public LeftSqlFunction() {
        super("LEFT", 12, 2, 2); /* VARCHAR */
    }

    @Override
    public Object invoke(FunctionCallContext src, Object[] args) throws Exception {
        checkArgCount(args);

        Object ret = null;

        if (!isNullValue(args[0]) && !isNullValue(args[1])) {
            String str = calendar.toStringValue(args[0], (String) null);
            int pos = -1;
            int len = calendar.toInt(args[1], 0);

            if (len < 0) {
                throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format("The count value requires a positive number."), new Object[] {});
            }

            // The count is clamped to the string's length, so "abc" with 5 gives "abc", and a
            // count of 0 gives "".
            ret = str.substring(0, Math.min(str.length(), len));
        }

        return ret;
    }
}
