package SelveVik;

import java.util.NoSuchElementException;

/**
 * Splits text into the tokens between delimiter characters. Empty tokens (two delimiters in a row,
 * a delimiter at either end) are returned unless setSkipEmpty(true) is set. With quoting on, a
 * delimiter inside '...' or "..." does not split; the quotes stay in the token.
 */
public class DelimitedTokenizer {
    private String text;
    private String delims;
    private int pos;
    private boolean done;
    private boolean skipEmpty;
    private boolean quoting;

    public DelimitedTokenizer() {
        resetWith(null, "");
    }

    public DelimitedTokenizer(String text, String delims) {
        resetWith(text, delims);
    }

    public DelimitedTokenizer(String text, String delims, boolean quoting) {
        resetWith(text, delims);
        this.quoting = quoting;
    }

    /**
     * Starts over on new text and delimiters; the skip and quoting settings are kept.
     */
    public void resetWith(String text, String delims) {
        this.text = text == null ? "" : text;
        this.delims = delims == null ? "" : delims;
        this.pos = 0;
        this.done = this.text.length() == 0;
    }

    public void setSkipEmpty(boolean skipEmpty) {
        this.skipEmpty = skipEmpty;
    }

    public void setQuoting(boolean quoting) {
        this.quoting = quoting;
    }

    public boolean hasMoreTokens() {
        if (done) {
            return false;
        }
        if (skipEmpty) {
            int p = pos;
            while (p < text.length() && isDelim(text.charAt(p))) {
                p++;
            }
            return p < text.length();
        }
        return pos <= text.length();
    }

    public String nextToken() {
        if (!hasMoreTokens()) {
            throw new NoSuchElementException();
        }
        if (skipEmpty) {
            while (pos < text.length() && isDelim(text.charAt(pos))) {
                pos++;
            }
        }
        int start = pos;
        char quote = 0;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (quoting && (c == '\'' || c == '"')) {
                quote = c;
            } else if (isDelim(c)) {
                break;
            }
            pos++;
        }
        String token = text.substring(start, pos);
        if (pos < text.length()) {
            // Step over the delimiter; a delimiter at the very end leaves one empty token to come.
            pos++;
        } else {
            done = true;
        }
        return token;
    }

    private boolean isDelim(char c) {
        return delims.indexOf(c) >= 0;
    }
}
