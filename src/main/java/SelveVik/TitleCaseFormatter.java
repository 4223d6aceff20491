package SelveVik;

/** Capitalizes the first letter of each word.
 */
public class TitleCaseFormatter
        extends BaseFunction3
        implements StringArrayFunction {
    /**
     * Capitalize words of <code>text</code>.
     *
     * {@inheritDoc}
     */
    @Override
    public String evaluate(final String text,
                                  final String[] options)
            throws CodedException2 {
        // Null or empty input gives an empty string.
        if (StringUtil.isEmpty(text)) {
            return "";
        }

        StringBuffer buffer = new StringBuffer();
        char[] chars = text.toCharArray();
        boolean toUpper = true;
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            // Only the first letter after a separator is upper-cased; other letters keep their
            // case, so "mcDONALD" becomes "McDONALD".
            if (toUpper && Character.isLetter(ch)) {
                buffer.append(Character.toUpperCase(ch));
                toUpper = false;
            } else {
                buffer.append(ch);
            }
            // A space, period, quote or line break starts a new word.
            if (ch == ' ' || ch == '.' || ch == '"'
                    || ch == '\r' || ch == '\n') {
                toUpper = true;
            }
        }

        return buffer.toString();
    }

}
