/*
 * Replaces regex matches in a string, optionally only from a start index onward, and keeps the
 * text before that index as it is.
 */
package SelveVik;

public class RegexReplaceFunction
extends BaseFunction3
implements StringArrayFunction {
    @Override
    public String evaluate(String value, String[] parameters) throws CodedException2 {
        if (parameters.length < 2) {
            throw new CodedException2(StringUtil.getClassName(this), "You must provide both the search string and the replacement text to regexreplace.");
        }
        if (StringUtil.isEmpty(value)) {
            return value;
        }
        int startFrom = 0;
        if (parameters.length > 2) {
            startFrom = StringUtil.parseInt(parameters[2], 0);
            // The start is clamped to 0..length, so for "abcabc" with start 3 only the second
            // "abc" is searched.
            startFrom = Math.max(0, Math.min(startFrom, value.length()));
        }
        if (StringUtil.isEmpty(parameters[0])) {
            // An empty pattern returns the replacement text in place of the whole value.
            return parameters[1];
        }
        String leftHandSide = value.substring(0, startFrom);
        String rightHandSide = value.substring(startFrom).replaceAll(parameters[0], parameters[1]);
        return leftHandSide + rightHandSide;
    }
}
