package SelveVik;

import java.util.regex.Pattern;

public class CookieBuilder {
    /**
     * Matches values with no quotes, '=', ';', whitespace or control characters; such values need
     * no quoting. The empty string also matches.
     */
    private static Pattern unquotedValue = Pattern.compile("^[^\"'=;\\s\\p{Cc}]*$");

    private StringBuilder buffer = new StringBuilder();

    public CookieBuilder() {
    }

    /**
     * Appends a name=value pair.
     */
    public void add(String name, String value) {
        appendPair(buffer, name, value);
    }

    public String build() {
        return buffer.toString();
    }

    private static void appendPair(StringBuilder buffer, String name, String value) {
        if (name == null)
            return;

        // pairs are separated by ';'
        if (buffer.length() > 0 && buffer.charAt(buffer.length() - 1) != ';')
            buffer.append(";");

        // '=' in names is escaped by doubling it
        buffer.append(name.replaceAll("=", "=="));
        buffer.append("=");

        // A null value gives "name=" with nothing after it.
        if (value == null)
            return;

        // if values have no double quotes or single quotes, then they don't
        // require quote-enclosement
        if (unquotedValue.matcher(value).find())   // We encode empty strings as ''
            buffer.append(value.equals("") ? "''" : value);
        // we use single quote marks if the double quote is contained in the
        // value and not single quote
        else if ((value.indexOf('\"') > -1) && (value.indexOf('\'') == -1)) {
            buffer.append('\'');
            buffer.append(value);
            buffer.append('\'');
        }
        // or we allow double quotes to be quoted using double quotes
        else {
            buffer.append('\"');
            // Embedded double quotes are doubled, so a"b becomes "a""b".
            buffer.append(value.replaceAll("\"", "\"\""));
            buffer.append('\"');
        }
    }
}
