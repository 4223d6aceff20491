/*
 * Splits a path on dots and brackets when setPath is called. next then hands out the parts one at
 * a time. next returns null once all parts are used, or before any path has been set.
 */
package SelveVik;

import java.util.Vector;

/**
 * A tokenizer for paths
 */
class PathTokenizer2 {

    private Vector<String> parts = null;
    private int index = 0;

    public void setPath(String path) {
        parts = splitPath(path);
        index = 0;
    }

    public String next() {
        if (this.parts != null && hasNext()) {
            return parts.get(index++);
        } else {
            return null;
        }
    }

    public boolean hasNext() {
        return parts != null && index < parts.size();
    }

    /**
     * Split a path into parts
     *
     * @param path The input path
     * @return An array of path parts
     */
    private static Vector<String> splitPath(String path) {
        Vector<String> parts = new Vector();
        int lastPos = 0;
        int len = path.length();
        // Starts as '0' so that the first character is never treated as following a dot or a
        // quote.
        char lastCh = '0';
        if (len <= 0) {
            return parts;
        }
        for (int i = 0; i < len; i++) {
            char ch = path.charAt(i);
            switch (ch) {
                case '.':
                    // Two dots in a row give a ".." part. For "a..b": the first dot adds "a", the
                    // second adds "..", and the tail adds "b".
                    if (lastCh == '.') {
                        parts.add("..");
                    } else if (i - lastPos > 0) {
                        parts.add(ByteStringUtils.substringBetween(path, lastPos, i));
                    }
                    lastPos = i + 1;
                    break;
                case '[':
                    if (i - lastPos > 0) {
                        parts.add(ByteStringUtils.substringBetween(path, lastPos, i));
                    }
                    // lastPos points at the bracket itself, so an unquoted index part keeps its
                    // brackets. For "a[0]", the ']' at position 3 takes positions 1 to 4, giving
                    // "[0]".
                    lastPos = i;
                    break;
                case ']':
                    if (lastCh == '\'') {
                        // A quote right before ']' drops the bracket and both quotes. For
                        // "a['x']", lastPos is 1 and i is 5, so the part spans positions 3 to 4,
                        // giving x.
                        parts.add(ByteStringUtils.substringBetween(path, lastPos + 2, i - 1));
                    } else {
                        parts.add(ByteStringUtils.substringBetween(path, lastPos, i + 1));
                    }
                    lastPos = i + 1;
                    break;
                default:
            }
            lastCh = ch;
        }
        // Adds any text after the last separator. A path ending in '.' or ']' adds nothing more.
        if (lastPos < len) {
            parts.add(ByteStringUtils.substringFrom(path, lastPos));
        }

        return parts;
    }
}
