/*
 * Renders each result row as an HTML table of column-name and value pairs sorted by name, with the
 * header and footer opening and closing the page.
 */
package SelveVik;

import java.util.Arrays;

class HtmlFormatter implements ResultFormatter {
    @Override
    public String footer() throws CodedException2 {
        return "</body></html>";
    }

    @Override
    public String header(ResultRow meta, String[] columns) throws CodedException2 {
        return "<html><body>";
    }

    @Override
    public String render(ResultRow data) throws CodedException2 {
        String result = "<table>";
        String[] keys = data.getColumnNames();
        Arrays.sort(keys);
        for (int i = 0; i < keys.length; i++) {
            // Values are looked up under the column name plus the suffix #1.
            String val = data.getValue(keys[i] + "#1");
            result += "<tr><td>" + escapeHtml(keys[i]) + "</td><td>" + escapeHtml(val) + "</td></tr>";
        }
        result += "</table>";
        return result;
    }

    private static String escapeHtml(String text) {
        // String.valueOf turns a null value into the text null instead of failing; the five
        // characters below are replaced by entities.
        String s = String.valueOf(text);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
