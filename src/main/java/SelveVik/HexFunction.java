/*
 * Implements the SQL HEX function over a single argument and always returns upper-case text.
 * Numeric values are read as a long and formatted in hex, strings become the concatenated hex
 * codes of their characters, a null value becomes the text "null", and any other type raises an
 * error.
 */
package SelveVik;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * Converts a number to its upper-case hex format; for a string, each character is converted.
 */
public class HexFunction extends SqlFunction {
    /**
     * Creates a new instance of <code>HexFunction</code>.
     */
    public HexFunction() {
        super("HEX", Types.VARCHAR, 1, 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object invoke(FunctionCallContext context, Object[] occur) throws Exception {
        checkArgCount(occur);

        Object temp = occur[0];
        String result = null;
        if (isNullValue(temp)) {
            result = "null";
        } else if (temp instanceof Short || temp instanceof Long
                || temp instanceof Integer || temp instanceof Double
                || temp instanceof BigDecimal || temp instanceof Byte) {
            // Long.toHexString formats the value as unsigned two's complement, so 255 gives "ff"
            // (later "FF") and -1 gives sixteen "f" digits.
            result = Long.toHexString(calendar.readLong(temp, 0L));
        } else if (temp instanceof String) {
            String stringtemp = calendar.toStringValue(temp, null);
            StringBuilder buffer = new StringBuilder();
            for (int i = 0; i < stringtemp.length(); ++i) {
                // Character codes are appended without padding, so "AB" gives "4142", while a
                // character below 16 contributes a single digit, such as "a" for a line feed.
                buffer.append(Integer.toHexString(stringtemp.charAt(i)));
            }
            result = buffer.toString();
        } else {
            throw SqlFunctionMessages.newException("Function", SqlFunctionMessages
                    .message("The parameter is not a valid value."), new Object[0]);
        }

        return result.toUpperCase();
    }
}
