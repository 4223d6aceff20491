/*
 * Wraps text into lines of at most the given width, joined by a line break string. The arguments
 * are, in order, the width (default 75), the line break (default the system line separator), a
 * force-break flag and a break regex (default a single space). Each step cuts at the last regex
 * match within the width and drops one character at that position. Without a match, a forced break
 * cuts at exactly the width; otherwise the cut moves to the first match anywhere, which can give a
 * longer line. An empty regex cuts every width characters.
 */
package SelveVik;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WrapFunction extends BaseFunction3 implements StringArrayFunction
{
    @Override
    public String evaluate(String input, String[] args) throws CodedException2
    {
        int width = 75;
        String lineBreak = StringUtil.lineSeparator;
        String pattern = " ";
        boolean forceBreak = false;
        if (args != null)
        {
            // A width that cannot be parsed keeps the previous default through
            // StringUtil.parseInt.
            if (args.length > 0)
                width = StringUtil.parseInt(args[0], width);
            if (args.length > 1)
                lineBreak = args[1];
            if (args.length > 2)
                forceBreak = StringUtil.parseBooleanStrict(args[2], forceBreak);
            if (args.length > 3)
                pattern = args[3];
        }
        // Width is raised to at least 1 so that each cut makes progress.
        if (width < 1)
            width = 1;
        
        // Text that already fits, or an empty line break, is returned as given.
        if (width >= input.length())
            return input;

        if (StringUtil.isEmpty(lineBreak))
            return input;
        
        StringBuilder resultSb = new StringBuilder();
        if (!StringUtil.isEmpty(pattern))
        {
            Pattern p = Pattern.compile(pattern);
            int cursor = -1;
            while (input.length() > width)
            {
                String fraction = input.substring(0, width);
                Matcher matcher = p.matcher(fraction);
                cursor = -1;
                // break at the last match inside the current width
                while (matcher.find())
                {
                    cursor = matcher.start();
                }
                if (cursor == 0)
                {
                    // A match at the very start would give an empty line, so that one character is
                    // dropped and the same width is tried again.
                    input = input.substring(1);
                    continue;
                }
                if (cursor > 0)
                {
                    if (resultSb.length() > 0)
                        resultSb.append(lineBreak);
                    
                    resultSb.append(input.substring(0, cursor));
                    // Only one character at the match is skipped, so a wider match leaves its
                    // remaining characters at the start of the next line. With width 5, "ab cd ef"
                    // cuts at index 2 and gives "ab", then "cd ef".
                    input = input.substring(cursor + 1);
                    continue;
                }
                // fraction lacks a pattern match
                if (forceBreak)
                {
                    if (resultSb.length() > 0)
                        resultSb.append(lineBreak);
                    
                    resultSb.append(input.substring(0, width));
                    input = input.substring(width);
                }
                else 
                {
                    // Searches the whole remaining text, so the line produced may be longer than
                    // width.
                    Matcher m2 = p.matcher(input);
                    if (m2.find())
                        cursor = m2.start();
                    // With no match, or only a match at position 0, the loop stops and the rest is
                    // emitted unbroken as the last line.
                    if (cursor <= 0)
                        break;
                    
                    if (resultSb.length() > 0)
                        resultSb.append(lineBreak);
                    
                    resultSb.append(input.substring(0, cursor));
                    input = input.substring(cursor + 1);
                }
            }
        }
        else 
        {
            // Hard cuts with no separator: with width 3, "abcdefg" gives "abc", "def" and "g".
            while (input.length() > width)
            {
                if (resultSb.length() > 0)
                    resultSb.append(lineBreak);
                
                resultSb.append(input.substring(0, width));
                input = input.substring(width);
            }
        }
        
        // Appends whatever remains after the loop as the final line; the break string goes between
        // lines, never before the first one.
        if (input.length() > 0)
        {
            if (resultSb.length() > 0)
                resultSb.append(lineBreak);
            
            resultSb.append(input);
        }
        
        return resultSb.toString();
    }
}
