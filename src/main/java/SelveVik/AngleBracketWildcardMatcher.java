/*
 * Matches text against a glob-like pattern in which '*' matches any run of characters, '?' matches
 * exactly one, and '<...>' matches one character from a set of literal characters or ranges such
 * as 'a-z'; every other pattern character must equal the text character. matchPattern walks the
 * pattern with index i and the text with index j. On '*' it calls itself on the rest of the
 * pattern against suffixes of the text. matchIgnoreCase lowercases both strings and then
 * delegates.
 */
package SelveVik;

public class AngleBracketWildcardMatcher
{
    static char caretChar = '^';
    static char openBracket = '<';
    static char closeBracket = '>';
    
    public static boolean matchIgnoreCase(String text, String pattern)
    {
        return matchPattern(text.toLowerCase(), pattern.toLowerCase());
    }

    public static boolean matchPattern(String text, String pattern)
    {
        int i = 0;
        int j = 0;

        while (pattern.length() != i)
        {
            // Once the text is used up, only '*' can still match nothing, so '?', '<' or a literal
            // here fails.
            if (text.length() == j && pattern.charAt(i) != '*')
            {
                return false;
            }
            
            if (pattern.charAt(i) == '*')
            {
                i++;
                
                if (pattern.length() == i)
                {
                    //last '*' matches everything
                    return true;
                }
                
                // Tries the rest of the pattern against the text suffix starting at j, then j+1,
                // and so on. Reaching the text length returns false before the empty suffix is
                // tried. Example: text "abc" with pattern "a*c" gets here with j=1 and i=2; "bc"
                // fails against "c", then "c" matches, so the result is true.
                while (!matchPattern(text.substring(j), pattern.substring(i)))
                {
                    j++;
                    
                    if (text.length() == j)
                    {
                        return false;
                    }
                }
                
                return true;
            }
            else if (pattern.charAt(i) == '?')
            {
                //match any char
                j++;
                i++;
            }
            else if (pattern.charAt(i) == openBracket)
            {
                // Steps past '<'. The loop then tests each set member against text[j] until one
                // matches or '>' is reached.
                i++;
                boolean matched = false;
                
                while (pattern.charAt(i) != closeBracket)
                {
                    if (pattern.length() == i)
                    {
                        //bracket must be closed
                        return false;
                    }
                    
                    if (pattern.charAt(i) == text.charAt(j))
                    {
                        matched = true;
                        break;
                    }

                    // A member followed by '-' is a range, and its bounds are accepted in either
                    // order, so both '<a-z>' and '<z-a>' match 'm'.
                    if (pattern.charAt(i + 1) == '-')
                    {
                        if (pattern.length() <= i + 2)
                        {
                            //wrong pattern
                            return false;
                        }
                        
                        char right = pattern.charAt(i + 2);
                        
                        if (pattern.charAt(i) <= text.charAt(j) && right >= text.charAt(j))
                        {
                            matched = true;
                            break;
                        }

                        if (pattern.charAt(i) >= text.charAt(j) && right <= text.charAt(j))
                        {
                            matched = true;
                            break;
                        }

                        // Together with the increment below, this steps over the whole
                        // three-character range.
                        i += 2;
                    }

                    i++;
                }

                if (!matched)
                {
                    //no char in brackets matches
                    return false;
                }
                
                // After a match inside the set, skips the remaining members to reach '>'.
                while (pattern.charAt(i) != closeBracket)
                {
                    if (pattern.length() == i)
                    {
                        //right bracket missing
                        i--;
                        break;
                    }
                    
                    i++;
                }
                
                // Steps past '>' and consumes the single text character the set matched.
                i++;
                j++;
            }
            else if (pattern.charAt(i) == text.charAt(j))
            {
                //symbols are equal
                i++;
                j++;
            }
            else
            {
                //doesn't match
                return false;
            }
        }
        // The pattern is used up, so the match succeeds only if the text is used up too; for
        // example, "ab" does not match the pattern "a".
        return text.length() == j;
    }
}
