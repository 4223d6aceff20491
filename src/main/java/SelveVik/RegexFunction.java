/*
 * Applies a regular expression to text. args[0] is the pattern; args[1] selects a zero-based match
 * index; args[2] holds option words mapped to Pattern flags; args[3] says which group to return.
 * Empty text is returned as is, and an empty pattern or no match gives "".
 */
package SelveVik;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexFunction extends BaseFunction3 implements StringArrayFunction {

    @Override
    public String evaluate(String text, String[] args) throws CodedException2 {
        Pattern p = null;
        
        if (args.length < 1)
            throw new FunctionException(StringUtil.getClassName(this), "You must set at least one parameter.");

        if (StringUtil.isEmpty(text))
            return text;

        if (StringUtil.isEmpty(args[0]))
            return "";

        int group = -1;
        if (args.length > 1) {
            // Any given second argument switches to counted-match mode; a negative value falls
            // back to returning the first match.
            group = StringUtil.parseInt(args[1], 0);
        }

        int options = 0;
        if (args.length > 2) {
            String opts = args[2].toLowerCase();
            if (opts.indexOf("singleline") >= 0) {
                // singleline sets no flag
            }
            if (opts.indexOf("multiline") >= 0)
                options |= Pattern.MULTILINE;
            if (opts.indexOf("ignorecase") >= 0)
                options |= Pattern.CASE_INSENSITIVE;
            if (opts.indexOf("ignorepatternwhitespace") >= 0)
                options |= Pattern.COMMENTS;
        }
        
        String groupName = null;
        if (args.length > 3) {
            // The group name
            groupName = args[3];
        }
        
        // When no option word set a flag, the pattern is compiled with the plain overload.
        if (options == 0)
            p = Pattern.compile(args[0]);
        else
            p = Pattern.compile(args[0], options);
    
        Matcher m = p.matcher(text);
        if (group < 0) {
            // Single result
            if (m.find())
                return groupValue(m, groupName);
            else
                return "";
        } else {
            // Find right match
            int n = 0;
            boolean found = false;
            // Matches are counted from zero until the count equals the requested index. Example:
            // pattern \d on "a1b2c3" with index 2 skips "1" and "2" and returns "3".
            while (m.find()) {
                if (n == group) {
                    found = true;
                    break;
                }
                n++;
            }
            
            if (found)
                return groupValue(m, groupName);
            else
                return "";
        }
    }

    /**
     * An empty name returns the whole match. "all" joins groups 0 through groupCount with commas,
     * so (\w)(\d) on "a1" gives "a1,a,1", and a group that did not take part appends "null". A
     * digit string selects that numbered group; any other name raises FunctionException.
     */
    private String groupValue(Matcher m, String groupName) throws CodedException2 {
        if (StringUtil.isEmpty(groupName))
            return m.group();
        else if (StringUtil.equalsIgnoreCaseDefault(groupName, "all")) {
            int len = m.groupCount() + 1;
            StringBuilder sb = new StringBuilder();
            for (int g = 0; g < len; g++) {
                sb.append(m.group(g));
                if (g < len - 1)
                    // Store the groups separated by comma
                    sb.append(',');
            }
            return sb.toString();
        } else if (StringUtil.isDigits(groupName)) {
            return m.group(StringUtil.parseInt(groupName, 0));
        }
        else
            throw new FunctionException(StringUtil.getClassName(this),
                "Do not support named group on this platform.");
    }
}
