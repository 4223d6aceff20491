package SelveVik;

/**
 * Configuration file parser.
 */
class ConfigParser {
    private TextBuffer keyBuffer = new TextBuffer();
    private TextBuffer valueBuffer = new TextBuffer();
    private TextBuffer urlBuffer = new TextBuffer();
    private int index;

    public ConfigParser() {
        reset();
    }

    /**
     * Reset the parser to its default state.
     */
    public void reset() {
        index = -1;
        keyBuffer.clear();
        valueBuffer.clear();
        urlBuffer.clear();
    }

    /**
     * Keeps only the text between the start and end indexes.
     */
    private void trimRange(TextBuffer text, int start, int end) {
        text.keepRange(start, end);
    }

    /**
     * Removes all text before the startIndex.
     */
    private void trimFrom(TextBuffer text, int startIndex) {
        text.keepFrom(startIndex);
    }

    /**
     * Parse the line for a key/value and or url.  This function
     * returns zero for success and non-zero for failure.
     * <p>
     * This will set key, value, index and url.
     * </p>
     */
    public int parse(String text) {
        // always reset
        reset();

        // check for '@'
        TextBuffer tempText = new TextBuffer();
        tempText.setText(text);
        // A line starting with '@' is parsed as a directive, even if it also contains brackets.
        if (tempText.startsWith("@"))
            return parseAtDirective(tempText.getText());

        // look for deltas []
        int startIndex = tempText.indexOf("[");
        int endIndex = tempText.indexOf("]");

        // The delta form is "url [delta]". The brackets must come in order, and nothing may follow
        // the closing ']'.
        if (startIndex >= 0 && endIndex > startIndex) {
            // look for url and possible delta
            TextBuffer delta = new TextBuffer();
            urlBuffer.setText(text);
            // The url is the text before '['. For example, "a.com [3]" gives url "a.com" and delta
            // "3".
            trimRange(urlBuffer, 0, startIndex);
            urlBuffer.trim();
            delta.setText(text);
            trimRange(delta, startIndex + 1, endIndex);
            delta.trim();

            // text after the closing bracket
            trimFrom(tempText, endIndex + 1);
            tempText.trim();

            // unsupported format
            if (tempText.length() > 0) {
                // When text trails the ']', the url is cleared as well as returning failure, so
                // hasUrl stays false.
                urlBuffer.clear();
                return 1;
            } else {
                // parse deltas
                if (delta.startsWith("@")) {
                    // @ directive
                    return parseAtDirective(delta.getText());
                } else {
                    // index
                    return parseIndex(delta.getText());
                }
            }
        } else if (startIndex < 0 && endIndex < 0) {
            // url only
            urlBuffer.setText(text);
            urlBuffer.trim();
            return 0;
        } else {
            // incomplete deltas
            return 1;
        }
    }

    /**
     * Checks to see if this is an indexed line.
     */
    public boolean isIndexed() {
        // The index is -1 when unset or invalid, so only positive values count as indexed.
        return (index > 0);
    }

    /**
     * Checks to see if we have parsed both a key and value.
     */
    public boolean isComplete() {
        return (keyBuffer.length() > 0 && valueBuffer.length() > 0);
    }

    /**
     * Checks to see if we've parsed a url.
     */
    public boolean hasUrl() {
        return (urlBuffer.length() > 0);
    }

    /**
     * Gets the url that was parsed if any.
     */
    public String getUrl() {
        return urlBuffer.getText();
    }

    /**
     * Gets the index that was set if any.
     */
    public int getIndex() {
        return index;
    }

    /**
     * Checks to see if the given key matches the key and value
     * from the file.
     */
    public boolean matchesKey(MappingTable key) {
        // check key/value
        TextBuffer value = new TextBuffer();
        return (
            key.lookupIgnoringPrefix(keyBuffer.getText(), value) &&
                value.equalsText(valueBuffer.getText()));
    }

    /**
     * Checks to see if the given filter matches the URL
     * from the file.
     */
    public boolean matchesTarget(MappingTable key) {
        // check url
        if (urlBuffer.equals(key.getName()))
            return true;

        // check with a prefix ending in ':'
        TextBuffer urlFilter = new TextBuffer();
        urlFilter.append(key.getName());

        TextBuffer prefixedFilter = new TextBuffer();
        prefixedFilter.append(":");
        prefixedFilter.append(urlBuffer.getText());

        // A filter also matches when it ends with ':' followed by the url. For example, filter
        // "x:a.com" matches url "a.com". The length check requires something before the ':'.
        if (prefixedFilter.length() < urlFilter.length() &&
            urlFilter.endsWith(prefixedFilter.getText())) {
            return true;
        }

        // no match
        return false;
    }

    /**
     * Parses out the key and value and optionally url from
     * an @ directive.
     */
    private int parseAtDirective(String text) {
        // get key = value
        TextBuffer line = new TextBuffer();
        line.setText(text);

        // remove '@'
        if (line.startsWith("@")) {
            // find index of '='
            int index = line.indexOfChar('=');
            // The '=' must come after the '@', so "@=v" is rejected as having an empty key.
            if (index > 0) {
                // extract key, value and strip '@'
                keyBuffer.setText(line.getText());
                valueBuffer.setText(line.getText());
                // The key is the text between '@' and '='. For example, "@ k = 'v' " gives key "k"
                // and value "v" once the quotes are removed.
                trimRange(keyBuffer, 1, index);
                trimFrom(valueBuffer, index + 1);

                // trim
                keyBuffer.trim();
                valueBuffer.trim();

                // handle quoted values
                if (valueBuffer.startsWith("\"") && valueBuffer.endsWith("\"")) {
                    valueBuffer.unquote('"');
                } else if (valueBuffer.startsWith("'") && valueBuffer.endsWith("'")) {
                    valueBuffer.unquote('\'');
                }

                // success
                return 0;
            }
        }

        // incomplete
        keyBuffer.clear();
        valueBuffer.clear();
        return 1;
    }

    /**
     * Parses the index value.  Returns 0 for success and
     * non-zero for failure.
     */
    private int parseIndex(String text) {
        // get index
        TextBuffer line = new TextBuffer();
        line.setText(text);
        index = line.toInt();
        // Zero and negative values are failures, and the index is then put back to -1.
        if (index > 0) {
            return 0;
        }

        // failed to parse index
        index = -1;
        return 1;
    }
}
