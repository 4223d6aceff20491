/*
 * Evaluates TRIM: the first argument names the side (LEADING, TRAILING or BOTH, in any case), an
 * optional middle argument gives the characters to strip, and the last argument is the text to
 * trim. The three private helpers move start and end indexes inward while the character at that
 * edge belongs to the strip set, and they return the original string when nothing was removed.
 */
package SelveVik;

public class TrimSqlFunction extends SqlFunction {
    private static int LEADING = 0;
    private static int TRAILING = 1;
    private static int BOTH = 2;

    public TrimSqlFunction() {
        // The trailing 1 and 3 are the bounds passed to the superclass alongside the name.
        super("TRIM", 12, 1, 3);
    }

    @Override
    public Object invoke(FunctionCallContext evalContext, Object[] params) throws Exception {
        checkArgCount(params);
        String trimElement = null;
        String trimString = " ";
        int type = BOTH;
        // Any other value, including null, ends in the exception below rather than defaulting to
        // BOTH.
        String typeName = calendar.toStringValue(params[0], (String) null);
        if (StringUtil.equalsIgnoreCase("LEADING", typeName)) {
            type = LEADING;
        } else if (StringUtil.equalsIgnoreCase("TRAILING", typeName)) {
            type = TRAILING;
        } else if (StringUtil.equalsIgnoreCase("BOTH", typeName)) {
            type = BOTH;
        } else {
            throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format("The first parameter of function TRIM is invalid. The possible values are 'LEADING', 'TRAILING' or 'BOTH'."), new Object[0]);
        }
        // With two arguments only spaces are stripped from the second; with just the type argument
        // trimElement stays null and the result is "".
        if (params.length == 2) {
            trimElement = calendar.toStringValue(params[1], (String) null);
        } else if (params.length == 3) {
            trimString = calendar.toStringValue(params[1], (String) null);
            trimElement = calendar.toStringValue(params[2], (String) null);
        }
        // Null or empty input text gives an empty string.
        if (StringUtil.isEmpty(trimElement)) {
            return "";
        }
        // A null strip set falls back to a single space.
        if (type == LEADING) {
            return (trimString == null) ? trimLeadingChars(" ", trimElement) : trimLeadingChars(trimString, trimElement);
        } else if (type == TRAILING) {
            return (trimString == null) ? trimTrailingChars(" ", trimElement) : trimTrailingChars(trimString, trimElement);
        } else {
            return (trimString == null) ? trimBoth(" ", trimElement) : trimBoth(trimString, trimElement);
        }
    }

    private static String trimBoth(String token, String line) {
        char[] characters = token.toCharArray();
        int start = 0;
        int end = line.length();
        boolean inTrim = true;
        // Tracing the example: 'y' and 'x' advance start to 2, 'a' is not in the set, so the loop
        // stops.
        while (start < end && inTrim) {
            inTrim = false;
            for (int ix = 0; ix < characters.length; ix++) {
                char c = characters[ix];
                if (line.charAt(start) == c) {
                    inTrim = true;
                    start++;
                    break;
                }
            }
        }
        inTrim = true;
        // Tracing the example: the final 'x' moves end to 5, 'c' stops the loop, and
        // substring(2,5) gives "abc".
        while (end > start && inTrim) {
            inTrim = false;
            for (int i = 0; i < characters.length; i++) {
                char c = characters[i];
                if (line.charAt(end - 1) == c) {
                    inTrim = true;
                    end--;
                    break;
                }
            }
            if (!inTrim) {
                break;
            }
        }
        // If every character is in the set, start reaches the end and the result is "".
        return (start > 0 || end < line.length()) ? line.substring(start, end) : line;
    }

    private static String trimLeadingChars(String token, String line) {
        char[] characters = token.toCharArray();
        int start = 0;
        int end = line.length();
        boolean inTrim = true;
        while (start < end && inTrim) {
            inTrim = false;
            for (int ix = 0; ix < characters.length; ix++) {
                char c = characters[ix];
                if (line.charAt(start) == c) {
                    inTrim = true;
                    start++;
                    break;
                }
            }
        }
        // Returns the input instance itself when no leading character was stripped.
        return (start > 0) ? line.substring(start, end) : line;
    }

    private static String trimTrailingChars(String token, String line) {
        char[] characters = token.toCharArray();
        int start = 0;
        int end = line.length();
        boolean inTrim = true;
        while (end > start && inTrim) {
            inTrim = false;
            for (int ix = 0; ix < characters.length; ix++) {
                char c = characters[ix];
                if (line.charAt(end - 1) == c) {
                    inTrim = true;
                    end--;
                    break;
                }
            }
        }
        // Returns the input instance itself when no trailing character was stripped.
        return (end < line.length()) ? line.substring(start, end) : line;
    }
}
