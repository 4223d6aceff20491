package SelveVik;

/**
 * <p>Splits byte arrays into tokens: atoms, quoted strings, {n} literals and parenthesized lists.</p> 
 */
class ByteScanner {

    private byte[] data;
    private int pos = 0, limit;

    ByteScanner(byte[] data) {
        this(data, false);
    }

    /** 
     * @param removeParens if true, then strip outer parentheses from entire expr
     */
    ByteScanner(byte[] data, boolean removeParens) {
        this.data = data;
        this.limit = data.length;
        // The first '(' and last ')' are stripped independently, so an unbalanced "(a b" loses
        // only its opening parenthesis.
        if (removeParens && limit > 0) {
            if (this.data[0] == '(') {
                ++pos;
            }
            if (this.data[limit - 1] == ')') {
                --limit;
            }
        }
    }

    /** 
     * Reads a token. 
     * @return an array with the bytes of the token, or an empty array if no token could be read
     */
    byte[] nextToken() {
        return readToken(true);
    }

    /** 
     * Reads a token. 
     * @param  stripSingleQuotes not used
     * @return an array with the bytes of the token, or an empty array if no token could be read
     */
    byte[] readToken(boolean stripSingleQuotes) {

        // Every malformed token ends at the catch below, which moves pos to limit so that
        // hasMore() becomes false afterwards.
        if ( !hasMore()) {
            return AbstractStore.EMPTY_BYTES;
        }
        try {
            int start = pos;
            byte b;
            // Reading data[pos] past the end throws IndexOutOfBoundsException; that is caught
            // below and yields an empty token.
            for (b = data[pos++]; b == ' '; b = data[pos++]) {} // skip leading spaces

            if (b == '{') {
                // literal: {length} followed by CRLF and the bytes
                int close = indexOf((byte) '}', pos);
                // The digits between '{' and '}' give the literal length; the data starts after
                // "}" plus CRLF, e.g. "{3}\r\nabc" gives "abc".
                int len = StringUtil.parseInt(StringUtil.decodeString(data, start + 1, close - start - 1));
                pos = close + 1 + "\r\n".length() + len;
                int end = pos;
                if (pos < limit && data[pos] == ' ') {
                    ++pos;
                }
                return slice(close + 1 + "\r\n".length(), end);

            } else if (b == '"') {
            	ArrayUtil sb = new ArrayUtil();
                // copyQuoted returns the index of the closing quote; adding 2 skips that quote and
                // one separator byte.
                pos = copyQuoted(data, pos, sb) + 2;
                return sb.toBytes();
            } else {

                if (b == '(') {
                    int level = 1;
                    while (pos < limit) {
                        switch ((char) data[pos++]) {
                            case ')':
                                --level;
                                break;
                            case '(':
                                ++level;
                                break;
                            case '"':
                                pos = indexOf((byte) '"', pos);
                                // A quote preceded by an odd run of backslashes is escaped, so the
                                // search continues; an even run means the quote really closes.
                                while (data[pos - 1] == '\\') {
                                    int backslashes = 0;
                                    if (data[pos - 1] == '\\') {
                                        for (backslashes = 1; data[pos - 1 - backslashes] == '\\'; ++backslashes) {}
                                    }
                                    if (backslashes % 2 == 0) { // even number
                                        break;
                                    }
                                    // skip to next quote
                                    pos = indexOf((byte) '"', pos + 1);
                                }
                                ++pos;
                                break;
                            case '{':
                                int close = indexOf((byte) '}', pos);
                                int len = StringUtil.parseInt(StringUtil.decodeString(data, pos, close - pos));
                                // A literal inside a list is skipped by its declared length, so
                                // parentheses or quotes in its bytes do not change the nesting
                                // level.
                                pos = close + 1 + "\r\n".length() + len;
                                break;
                        }
                        if (level == 0)
                            break;
                    }
                    int end = pos;
                    if (pos < limit && data[pos] == ' ') {
                        ++pos;
                    }
                    // The list token keeps its outer parentheses and any leading spaces, because
                    // it is sliced from start.
                    return slice(start, end);

                } else {
                    pos = indexOf((byte) ' ', pos) + 1;
                    // When there is no later space, indexOf returns -1 and pos becomes 0; the atom
                    // then runs to limit.
                    if (pos == 0) {
                        pos = limit + 1;
                    }
                    return slice(start, pos - 1);
                }
            }
        } catch (IndexOutOfBoundsException e) {
            pos = limit;
            return AbstractStore.EMPTY_BYTES;
        }
    }

    /**
     * Reads a token that must end with a double quote.
     * @return A byte array containing the token that was read, or an empty array if nothing could be read.
     */
    byte[] readQuotedToken() {

        if ( !hasMore()) {
            return AbstractStore.EMPTY_BYTES;
        }
        try {
            // The token is taken between the last two unescaped quotes in the range, not between
            // the first ones.
            int end = lastIndexOf((byte) '"');
            int start = lastIndexOfFrom((byte) '"', end - 1);
            // This checks only a single preceding backslash, so \\" also counts as escaped.
            while (data[start - 1] == '\\') { // loop if directly preceded by backslash
                start = lastIndexOfFrom((byte) '"', start - 1);
            }
            return slice(start + 1, end);

        } catch (IndexOutOfBoundsException e) {
            return AbstractStore.EMPTY_BYTES;
        }
    }

    /**
     * @param p index to start scanning
     * @param sb buffer to copy bytes to
     * @return index of the closing double quote, or the array length if there is none
     */
    static int copyQuoted(byte[] data, int p, ArrayUtil sb) {
        byte b;
        for (int i = p; i < data.length; ++i) {
            b = data[i];
            if (b == '"') { // found unescaped double-quote: end of string
                return i;
            } else if (b == '\\' && i < data.length - 1) { // found backslash, not at end of string
                b = data[++i];
                if (b != '"' && b != '\\') {
                    sb.appendByte((byte) '\\');
                }
            }
            sb.appendByte(b);
        }
        // With no closing quote the whole remainder is copied and the array length is returned.
        return data.length;
    }

    /**
     * Escapes double quote (") and backslash (\) characters.
     * @param str       string to escape
     * @param onlyMid   if true, a double quote or backslash in the first or last position is dropped instead of escaped
     * @return          quoted string
     */
    static String quoteString(String str, boolean onlyMid) {
    	StringBuffer sb = new StringBuffer();
        char c;
        for (int i = 0; i < str.length(); ++i) {
            c = str.charAt(i);
            if (c == '\\' || c == '"') {
                // With onlyMid set, a quote or backslash in the first or last position is dropped
                // rather than escaped.
                if (onlyMid && (i == 0 || i + 1 == str.length())) {
                    continue;
                }
                sb.append('\\');
            }
            sb.append(c);
        }
        sb.append('"');
        // Result is str escaped and wrapped in double quotes, e.g. a"b becomes "a\"b".
        return '"' + sb.toString();
    }

    boolean hasMore() {
        return pos < limit;
    }

    private int indexOf(byte b, int fromIndex) {
        for (int i = fromIndex; i < limit; ++i) {
            if (data[i] == b) {
                return i;
            }
        }
        return -1;
    }

    private int lastIndexOf(byte b) {
        return lastIndexOfFrom(b, limit - 1);
    }

    private int lastIndexOfFrom(byte b, int fromIndex) {
        for (int i = fromIndex; i >= 0; --i) {
            if (data[i] == b) {
                return i;
            }
        }
        return -1;
    }

    private byte[] slice(int fromIndex, int toIndex) {
        byte[] ret = new byte[toIndex - fromIndex]; 
        System.arraycopy(data, fromIndex, ret, 0, toIndex - fromIndex);
        return ret;
    }
}
