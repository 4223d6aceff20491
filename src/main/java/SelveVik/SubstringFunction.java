package SelveVik;

/**
 * SUBSTRING(str, start [, length]): start counts from 1; without a length the rest of the string
 * is returned.
 */
public class SubstringFunction extends SqlFunction {

    public SubstringFunction() {
        super("SUBSTRING", 12, 2, 3); /* VARCHAR */
    }

    @Override
    public Object invoke(FunctionCallContext src, Object[] args) throws Exception {
        checkArgCount(args);

        // Any null argument gives a null result.
        for (int i = 0; i < args.length; i++) {
            if (isNullValue(args[i])) {
                return null;
            }
        }
        String str = calendar.toStringValue(args[0], (String) null);
        int start = calendar.toInt(args[1], 1);
        long end = str.length();
        if (args.length > 2) {
            int len = calendar.toInt(args[2], 0);
            if (len < 0) {
                throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format("The length value requires a positive number."), new Object[] {});
            }
            // A start before 1 still counts its positions against the length, as in SQL Server:
            // SUBSTRING('abc', 0, 2) gives "a".
            end = Math.min(end, (long) start - 1 + len);
        }
        int begin = Math.max(start - 1, 0);
        if (begin >= end) {
            return "";
        }
        return str.substring(begin, (int) end);
    }
}
