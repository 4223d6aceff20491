package SelveVik;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implementation of the Transact-SQL PATINDEX function.
 */
public class PatIndexFunction extends SqlFunction {
    /**
     * Construct the function.
     */
    public PatIndexFunction() {
        // Registers under the name "PATINDEX" and accepts between 1 and 2 arguments, as checked by
        // checkArgCount below.
        super(
                "PATINDEX", 4, 1, 2);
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
        checkArgCount(arguments);

        // A null or empty pattern yields SQL NULL rather than a position.
        if (isNullValue(arguments[0])
                || calendar.toStringValue(arguments[0], null)
                        .length() <= 0) {
            return null;
        }

        String pattern = calendar.toStringValue(arguments[0], null);
        boolean startsFromLeft = false, endsOnRight = false;

        if (pattern.startsWith("%")) {
            startsFromLeft = true;
        }

        if (pattern.endsWith("%")) {
            endsOnRight = true;
        }

        // Now adjust the pattern so java can process the pattern.

        String indexOfTmp = null;

        // A leading % removes the start anchor and a trailing % removes the end anchor. For
        // example, "%ab%" searches for "ab" anywhere, and "ab%" becomes "^ab".
        if (startsFromLeft && endsOnRight) {
            indexOfTmp = pattern.substring(1, pattern.length() - 1);
        } else if (startsFromLeft && !endsOnRight) {
            indexOfTmp = pattern.substring(1) + "$";
        } else if (!startsFromLeft && endsOnRight) {
            indexOfTmp = '^' + pattern.substring(0, pattern.length() - 1);
        } else {
            // A pattern with no % at either end is never matched and always returns 0.
            return 0;
        }

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < indexOfTmp.length(); i++) {
            char c = indexOfTmp.charAt(i);

            // Convert the SQL '_' to java regex '.+'.
            if (c == '_') {
                // Each underscore becomes one-or-more of any character, so "a_c" also matches
                // "abbc".
                sb.append(".+");
            } else {
                sb.append(c);
            }
        }

        String reg = sb.toString();

        // Do the match.
        Pattern p = Pattern.compile(reg);

        Matcher m = p.matcher(
                calendar.toStringValue(arguments[1], null));

        if (m.find()) {
            // Matcher positions are 0-based, but the SQL result is 1-based. A match at offset 2
            // returns 3.
            return m.start() + 1;
        } else {
            return 0;
        }
    }
}
