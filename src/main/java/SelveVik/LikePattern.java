package SelveVik;

/**
 * Classifies SQL LIKE patterns so simple forms can use cheaper matching.
 */
public class LikePattern
{

    private static int countLeadingPercent(String str)
    {
        // Determine the leading % sign contingent.
        int offset = 0;
        // Find the pattern start.
        while (offset < str.length() && str.charAt(offset) == '%')
            // Move the offset.
            offset++;
        // Return the offset.
        return offset;
    }

    private static int trimTrailingPercent(String str, int offset, char[] escapeChars)
    {
        // Find the pattern end.
        int endOffset = str.length();
        // Trailing % signs are stripped until one is preceded by an escape character, which then
        // stays part of the literal.
        while (endOffset > offset && str.charAt(endOffset - 1) == '%')
        {
            // Move the offset.
            endOffset--;
            if (endOffset > offset && containsEscape(escapeChars, str.charAt(endOffset - 1)))
            {
                // Reset back to preserve the escape character.
                endOffset++;
                // Break out.
                break;
            }
        }
        // Return the end offset.
        return endOffset;
    }

    /**
     * Empty input is Literal, all-% input is Anything; any unescaped _, % or [ in the middle makes
     * it a general Pattern. Example: "%ab%" is Contains, "ab%" StartsWith, "a_b" Pattern.
     */
    public static PatternType classify(String str, char[] escapeChars)
    {
        if (StringUtil.isEmpty(str))
            return PatternType.Literal;
        // First deal with the leading % signs.
        int offset = countLeadingPercent(str);
        // Determine the leading % sign contingent.
        boolean hasPrefix = offset > 0;
        // Find the pattern end.
        int endOffset = trimTrailingPercent(str, offset, escapeChars);
        // Determine the trailing percentage.
        boolean hasSuffix = endOffset < str.length();
        // Check if we have a pattern.
        if (offset == endOffset)
            // Literally searching for everything.
            return PatternType.Anything;
        // Check for %_[.
        for (int i = offset; i < endOffset; i++)
        {
            // Get the current character.
            char ch = str.charAt(i);
            // Is this a pattern character?
            if (ch == '_' || ch == '%' || ch == '[')
                // We have a pattern.
                return PatternType.Pattern;
            else if (containsEscape(escapeChars, ch))
                // Move the offset on.
                i += 1;
        }
        // Do we have surrounding percentages?
        if (hasPrefix && hasSuffix)
            // It's a contains.
            return PatternType.Contains;
        else if (hasPrefix)
            // It's an ends-with.
            return PatternType.EndsWith;
        else if (hasSuffix)
            // It's a starts-with.
            return PatternType.StartsWith;
        else
            // It's just a regular search.
            return PatternType.Literal;
    }

    /**
     * A null escape array means no character escapes.
     */
    private static boolean containsEscape(char[] escapeChars, char str)
    {
        // Do we have any escape characters.
        if (escapeChars == null)
            return false;
        // Check for the escape character.
        for (char ch: escapeChars)
        {
            if (ch == str)
                return true;
        }
        return false;
    }

    /**
     * Returns the middle literal without wildcards and escapes. Example: with escape '\\',
     * "%a\\%b%" becomes "a%b".
     */
    public static String unescape(String str, char[] escapeChars)
    {
        // Do we have a value?
        if (StringUtil.isEmpty(str))
            return "";
        // Count the leading % signs.
        int offset = countLeadingPercent(str);
        // Find the pattern end.
        int endOffset = trimTrailingPercent(str, offset, escapeChars);
        // Check if we have a pattern.
        if (offset == endOffset)
            // Literally searching for everything.
            return "";
        // Declare a string builder to store the unescaped content.
        StringBuilder builder = new StringBuilder();
        for (int i = offset; i < endOffset; i++)
        {
            // Get the current character.
            char ch = str.charAt(i);
            // Is this an escape character?
            if (containsEscape(escapeChars, ch))
            {
                // Move the offset on.
                i++;
                // A trailing escape with nothing after it is dropped.
                if (i < endOffset)
                {
                    // Get the current character.
                    ch = str.charAt(i);
                    // Add the character to the string builder without escapes.
                    builder.append(ch);
                }
            }
            else
                // Add the character to the string builder.
                builder.append(ch);
        }
        return builder.toString();
    }

    public enum PatternType
    {

        Literal,
        Anything,
        StartsWith,
        EndsWith,
        Contains,
        Pattern

    }

}
