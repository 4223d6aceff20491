package SelveVik;

/**
 * A lexical token with its text, type and quoting information.
 */

public final class Token {

    /**
     * An empty token.
     */
    public static final Token EMPTY = new Token("", TokenType.Identifier);
    /**
     * A NULL token.
     */
    public static final Token NULL_TOKEN = new Token("NULL", TokenType.Null);
    /**
     * A parameter token.
     */
    public static final Token PARAMETER = new Token("?", TokenType.Parameter);
    /**
     * A statement delimiter token - ;.
     */
    public static final Token SEMICOLON = new Token(";", TokenType.Delimiter);
    /**
     * An ESC initiator token - {.
     */
    public static final Token ESC_OPEN = new Token("{", TokenType.ESCInitiator);
    /**
     * An ESC terminator token - }.
     */
    public static final Token ESC_CLOSE = new Token("}", TokenType.ESCTerminator);
    /**
     * An open parenthesis token.
     */
    public static final Token OPEN_PAREN = new Token("(", TokenType.Open);
    /**
     * A close parenthesis token.
     */
    public static final Token CLOSE_PAREN = new Token(")", TokenType.Close);
    /**
     * A dot token.
     */
    public static final Token DOT = new Token(".", TokenType.Dot);
    /**
     * An equals token.
     */
    public static final Token EQ = new Token("=", TokenType.Operator);
    /**
     * A greater than token.
     */
    public static final Token GT = new Token(">", TokenType.Operator);
    /**
     * A greater than or equal to token.
     */
    public static final Token GTE = new Token(">=", TokenType.Operator);
    /**
     * A less than token.
     */
    public static final Token LT = new Token("<", TokenType.Operator);
    /**
     * A less than or equal to token.
     */
    public static final Token LTE = new Token("<=", TokenType.Operator);
    /**
     * The != token.
     */
    public static final Token NE = new Token("!=", TokenType.Operator);
    /**
     * The || token.
     */
    public static final Token CONCAT = new Token("||", TokenType.Operator);

    /**
     * The <> token.
     */
    public static final Token NE_ALT = new Token("<>", TokenType.Operator);

    /**
     * The <=> token.
     */
    public static final Token SPACESHIP = new Token("<=>", TokenType.Operator);

    /**
     * The == token.
     */
    public static final Token EQ_DOUBLE = new Token("==", TokenType.Operator);

    /**
     * A plus token.
     */
    public static final Token PLUS = new Token("+", TokenType.Operator);

    /**
     * A minus token.
     */
    public static final Token MINUS = new Token("-", TokenType.Operator);

    /**
     * A star token.
     */
    public static final Token STAR = new Token("*", TokenType.Operator);

    /**
     * A divides-by token.
     */
    public static final Token SLASH = new Token("/", TokenType.Operator);

    /**
     * A modulo token.
     */
    public static final Token PERCENT = new Token("%", TokenType.Operator);

    /**
     * The ! operator token.
     */
    public static final Token BANG = new Token("!", TokenType.Operator);

    /**
     * The | operator token.
     */
    public static final Token PIPE = new Token("|", TokenType.Operator);

    /**
     * Generic token type.
     */
    public final TokenType type;
    /**
     * The textual representation of this token.
     */
    public final String text;

    /**
     * Indicates if the token was quoted.
     */
    public final boolean quoted;

    /**
     * The open delimiter that the token enclosed in, null if none.
     */
    public final String openDelim;

    /**
     * The close delimiter, null if none.
     */
    public final String closeDelim;

    /**
     * Creates a new Token object.
     *
     * @param text  the text content of the token
     * @param type  the token type
     */
    public Token(final String text, final TokenType type) {
        this(text, false, null, null, type);
    }

    /**
     * Creates a new Token object.
     *
     * @param text      the text content of the token
     * @param quoted    whether or not the token was a quoted symbol
     * @param openDelim the opening quote, or null
     * @param closeDelim the closing quote, or null
     * @param type      the token type
     */
    public Token(final String text, final boolean quoted, final String openDelim, final String closeDelim, final TokenType type) {
        this.type = type;
        this.text = text;
        this.quoted = quoted;
        this.openDelim = openDelim;
        this.closeDelim = closeDelim;
    }

    /**
     * Returns true if this token is the empty token, otherwise false.
     *
     * @return boolean
     */
    public boolean isEmptyToken() {
        // Matching is by equals, so any Identifier token with empty text counts as empty, not just
        // the EMPTY instance.
        return this.equals(EMPTY);
    }

    /**
     * @return the token text
     */
    @Override
    public String toString() {
        return text;
    }

    /**
     * Returns true if this token is an unquoted identifier matching the given keyword, otherwise false.
     *
     * @param keyword the keyword to test
     */
    public boolean isKeyword(final String keyword) {
        if (type != TokenType.Identifier) {
            return false;
        }

        if (quoted) {
            return false;
        }

        // Quoted identifiers never match keywords; unquoted ones match ignoring case.
        return text.equalsIgnoreCase(keyword);
    }

    /**
     * @return int
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 97 * hash + type.hashCode();
        // The text is lower-cased before hashing so that tokens which are equal ignoring case get
        // the same hash, as equals requires.
        hash = 97 * hash + text.toLowerCase().hashCode();
        return hash;
    }

    /**
     * @param other the token or string to compare with
     * @return boolean
     */
    @Override
    public boolean equals(final Object other) {
        if (other instanceof Token) {
            final Token t = (Token) other;
            // Equality ignores case and delimiters but needs the same type. The non-short-circuit
            // & still evaluates both sides.
            return (text.equalsIgnoreCase(t.text)) & (t.type == type);
        }
        if (other instanceof String) {
            // A String compares by text alone, ignoring type. That is not symmetric, since
            // String.equals never accepts a Token.
            return text.equalsIgnoreCase((String) other);
        }
        return false;
    }

    public boolean matchesText(final String otherText) {
        return text.equalsIgnoreCase(otherText);
    }

    public boolean matches(final Object other) {
        return equals(other);
    }

    /**
     * Returns true for an operator or punctuation token with the given text, such as ",".
     */
    public boolean isSymbol(final String symbol) {
        return type != TokenType.Identifier && type != TokenType.Str && type != TokenType.Number
                && !quoted && text.equals(symbol);
    }

    public boolean is(final String otherText) {
        return matchesText(otherText);
    }

    /**
     * Returns true for the empty token that the reader gives at the end of the text.
     */
    public boolean isEnd() {
        return isEmptyToken();
    }

    /**
     * Returns true for the ";" that separates statements.
     */
    public boolean isDelimiter() {
        return type == TokenType.Delimiter;
    }

    public boolean isParameter() {
        // Parameters are "?" or any unquoted identifier starting with "@", for example "@id".
        return equals(PARAMETER) || type == TokenType.Parameter ||
                (type == TokenType.Identifier && text.startsWith("@") && !quoted);
    }
}
