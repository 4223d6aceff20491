/*
 * Implements the CHARINDEX SQL function. It returns null when either of the first two arguments is
 * null and -1 when either is empty; otherwise it returns IndexOfSqlFunction.indexOf over the two
 * strings from an optional start offset, passing the context's isEnabled flag through.
 */
package SelveVik;

public class CharIndexFunction extends SqlFunction {
    public CharIndexFunction() {
        super("CHARINDEX", 4, 2, 3);
    }

    public Object invoke(FunctionCallContext p_ctx,
            Object[] p_params) throws Exception {
        checkArgCount(p_params);

        if ((isNullValue(p_params[0])) || (isNullValue(p_params[1]))) {
            return null;
        }

        String pattern = calendar.asString(p_params[1], (String) null);
        String target = calendar.asString(p_params[0], (String) null);

        if ((pattern.length() == 0) || (target.length() == 0)) {
            return -1;
        }

        int offset = 0;
        if (p_params.length > 2) {
            String tempStr = calendar.asString(p_params[2], (String) null);

            // A negative offset is raised to 0 before the range check below.
            offset = Math.max(StringUtil.parseInt(tempStr, 0), 0);

            // An offset past the length of the second argument gives -1: with "abc", offset 4
            // returns -1 while offset 3 goes on to the search.
            if (offset > pattern.length()) {
                return -1;
            }
        }

        return IndexOfSqlFunction.indexOf(p_ctx.isEnabled(),
                pattern,
                target, offset);
    }
}
