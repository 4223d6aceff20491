/*
 * Splits a LIKE pattern into one token per character and rebuilds the pattern with its escaping
 * backslashes removed. tokenize must run before unescape, because unescape reads the token list
 * that tokenize fills and caches its first non-null result.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * The parser of LIKE expressions.</p>
 */
class LikePatternParser {

    private String pattern;
    private int length;
    private int position;
    /**
     * Filled by tokenize; unescape returns null while it is empty.
     */
    private List<CharFlags> tokens;
    private String cachedResult;

    /**
     * Prepares to parse a LIKE expression.
     *
     * @param likePattern A LIKE expression to parse.
     */
    public LikePatternParser(String likePattern) {
        pattern = likePattern;
        position = 0;
        length = pattern.length();
        tokens = new ArrayList<>();
    }

    /**
     * Tokenizes the LIKE expression.
     *
     * @return Flag-enabled tokens from the LIKE expression.
     */
    public CharFlags[] tokenize() {
        // Carries whether the previous character was a backslash, so for the pattern a, backslash,
        // %, b the % token is marked escaped.
        boolean escaped = false;
        while (position < length) {
            boolean slash = false;
            boolean percent = false;
            char character = pattern.charAt(position);
            if (character == '\\') {
                slash = true;
            } else if (character == '%') {
                percent = true;
            }
            tokens.add(new CharFlags(character, percent, escaped));
            escaped = slash;
            position++;
        }
        return tokens.toArray(new CharFlags[tokens.size()]);
    }

    /**
     * Unescapes the LIKE expression.
     *
     * @return Unescaped string from a LIKE expression
     */
    public String unescape() {
        if (cachedResult == null) {
            if (tokens == null || tokens.size() == 0) {
                return null;
            }
            StringBuilder buffer = new StringBuilder();
            char nextc;
            CharFlags token;
            for (int index = 0; index < tokens.size(); index++) {
                token = tokens.get(index);
                char character = token.getSymbol();
                // A backslash not flagged optional is dropped only when the next character is one
                // of the listed specials, so a, backslash, %, b yields a%b; a trailing backslash,
                // or one before any other character, is kept.
                if (token.getSymbol() == '\\' && !token.isOptional()) {
                    if (index + 1 < tokens.size()) {
                        nextc = tokens.get(index + 1).getSymbol();
                        if (nextc == '%'
                                || nextc == '_'
                                || nextc == '^'
                                || nextc == '['
                                || nextc == ']'
                                || nextc == '\\') {
                            continue;
                        }
                    }
                }
                buffer.append(character);
            }
            // Cached here, so later calls return the same string without rebuilding it.
            cachedResult = buffer.toString();
        }
        return cachedResult;
    }

}
