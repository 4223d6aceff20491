/*
 * Implements the SQL LOWER function: a null argument returns null, and any other value is
 * converted to a string and lower-cased.
 */
package SelveVik;

import java.sql.Types;

/**
 * Converts the string value to lowercase format.
 */
public class LowerFunction extends SqlFunction {

    public LowerFunction() {
        super("LOWER", Types.VARCHAR, 1, 1);
    }

    @Override
    public Object invoke(FunctionCallContext context, Object[] args) throws Exception {
        checkArgCount(args);
        if (isNullValue(args[0])) {
            return null;
        } else {
            // Null was handled above, so the "" fallback passed to toStringValue is used only if
            // the conversion itself yields no value.
            return calendar.toStringValue(args[0], "").toLowerCase();
        }
    }
}
