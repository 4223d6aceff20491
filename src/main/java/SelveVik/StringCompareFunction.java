package SelveVik;

/**
 * Implementation of the STRING_COMPARE function. This function can be
 * called with either 2 or 3 arguments - if it is called with 3 arguments the
 * third is a boolean flag that selects the comparison mode.
 */
public class StringCompareFunction extends SqlFunction {
    /**
     * Construct the function.
     */
    public StringCompareFunction() {
        super(
                "STRING_COMPARE", 4, 2, 3);
    }

    /**
     * Invoke the function.
     * 
     * @param thread the calling thread.
     * @param arguments the function arguments.
     * @return the result.
     * @throws Exception on error.
     */
    @Override
    public Object invoke(FunctionCallContext thread, Object[] arguments)
            throws Exception {
        // With two arguments the comparison is case-insensitive.
        boolean caseSens = false;

        // Retrieve the caseSens variable if it is set
        if (arguments.length > 2) {
            // The third argument is cast directly to String, so any other type throws
            // ClassCastException. An unparseable value falls back to false.
            caseSens = StringUtil.parseBooleanStrict(
                    (String) arguments[2], false);
        }

        // Null sorts after any non-null value. Null against non-null gives 1, the reverse gives
        // -1, and two nulls give 0.
        if (isNullValue(arguments[0]) && !isNullValue(arguments[1])) {
            return 1;
        } else if (!isNullValue(arguments[0]) && isNullValue(arguments[1])) {
            return -1;
        } else if (isNullValue(arguments[0]) && isNullValue(arguments[1])) {
            return 0;
        }

        // Both operands are non-null at this point, so the "" default in toStringValue does not
        // come into play for null arguments.
        if (caseSens) {
            return StringUtil.compareStrings(
                            calendar.toStringValue(arguments[0], ""),
                            calendar.toStringValue(arguments[1], ""), true);
        } else {
            return StringUtil.compareStrings(
                            calendar.toStringValue(arguments[0], ""),
                            calendar.toStringValue(arguments[1], ""), false);
        }
    }
}
