package SelveVik;

public class TextSink extends JsonParserBase {
    public TextSink() {
        this(null);
    }

    public TextSink(JsonParseHandler handler) {
        super(handler);
    }

    /**
     * Writes the text and flushes right away, so it is never left buffered.
     */
    public void writeAndFlush(String text) {
        write(text);
        flush();
    }
}
