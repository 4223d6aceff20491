package SelveVik;

/**
 * XmlStreamHandler feeds an XML stream to the parser one character at a time and hands the
 * collected text to the sink when the stream opens, when each top-level element ends and
 * when the stream closes.
 */
class XmlStreamHandler extends XmlDocument {
    /** The sink that receives parsed elements. */
    private XmlStreamListener sink = null;
    /** Parsing depth. */
    private int depth = 0;
    /** Whether a "stream:stream" close tag is accepted for the stream's close tag. */
    public boolean closeOnEnd = false;
    /** Input collected since the last text handed to the sink. */
    private StringBuffer textBuffer = null;

    /**
     * Create an instance of XmlStreamHandler with the specified event handler.
     *
     * @param listener sink that receives parsed elements
     */
    public XmlStreamHandler(XmlStreamListener listener, Object owner) {
        // No document source is given; input arrives only through appendInput, so full-input mode
        // is turned off to let parsing proceed incrementally.
        super(null, owner);
        setFullInput(false);
        sink = listener;
        if (sink != null) {
            // The text buffer exists only when there is a sink, so every later use of it is
            // guarded by a null check or by the sink check.
            textBuffer = new StringBuffer();
        }
    }

    /**
     * Add more characters of input to the XML parser stream.
     *
     * @param input the new characters to be processed
     */
    @Override
    public void appendInput(String input) throws ProviderException {
        if ((input == null) || (input.length() == 0)) {
            return;
        }

        char ch;
        for (int i = 0; i < input.length(); i++) {
            ch = input.charAt(i);
            if (textBuffer != null) {
                textBuffer.append(ch);
            }
            // Input goes to the parser one character at a time, and that same character is added
            // to textBuffer first, so when a tag callback fires the buffer ends exactly at that
            // tag's last character.
            super.appendInput(StringUtil.substring(input, i, i + 1));
            // An error recorded by a tag callback is raised here, before the next character is
            // parsed, so no further text reaches the sink after invalid data.
            checkException();
        }
    }

    /**
     * Reset parser.
     */
    @Override
    public void resetParser() {
        // Depth and collected text are cleared before the base parser resets, so a new stream
        // starts again at the top level.
        depth = 0;
        if (textBuffer != null) {
            textBuffer.setLength(0);
        }
        super.resetParser();
    }

    /**
     * Returns everything collected since the last call and empties the buffer, so each piece of
     * text is handed to the sink exactly once.
     */
    private String init() {
        String text = textBuffer.toString();
        textBuffer.setLength(0);
        return text;
    }

    /**
     * Receive notification of an XML start tag.
     *
     * @param ns         namespace of this tag, or null if none
     * @param tag        name of this tag
     * @param name       qualified name of this tag
     */
    @Override
    public void onStartTag(String ns, String tag, String name, boolean isempty) {
        if (sink != null) {
            // Only the outermost tag is checked. It must be "stream" in the streams namespace, and
            // any other tag records an error.
            if (depth == 0) {
                if (!tag.equalsIgnoreCase("stream")
                        || !"http://etherx.jabber.org/streams".equalsIgnoreCase(ns)) {
                    String err = "XML data is invalid: expected \"stream\" open tag but "
                            + "found \"" + tag + "\".";
                    setException(new ProviderException(603, err));
                }

                // The open text is handed over even when an error was just recorded; that error is
                // only raised once control returns to appendInput.
                sink.onOpen(init());
            }

            depth++;
        }
    }

    /**
     * Receive notification of an XML end tag.
     *
     * @param ns         namespace of this tag, or null if none
     * @param tag        name of this tag
     * @param name       qualified name of this tag
     */
    @Override
    public void onEndTag(String ns, String tag, String name, boolean isempty) {
        if (sink != null) {
            // Depth is decremented before the test, so 0 here means the stream element itself
            // closed, and 1 means a direct child of the stream finished.
            depth--;

            if (depth == 0) {
                if (!tag.equalsIgnoreCase("stream")
                        || !"http://etherx.jabber.org/streams".equalsIgnoreCase(ns)) {
                    String err = "XML data is invalid: expected \"stream\" close tag but "
                            + "found \"" + tag + "\".";
                    setException(new ProviderException(603, err));

                    // A mismatched close tag is forgiven only when closeOnEnd is set and the tag
                    // name reads "stream:stream"; the recorded error is then cleared.
                    if (closeOnEnd && tag.equalsIgnoreCase("stream:stream")) {
                        // Accept a stream:stream close tag when allowed.
                        setException((Exception) null);
                    }
                }

                sink.onClose(init());
            } else if (depth == 1) {
                // Each completed top-level element is delivered with all text since the previous
                // delivery, including any whitespace between elements.
                sink.onElement(init());
            }
        }
    }

}
