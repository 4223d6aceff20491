/*
 * Adds writeAndFlush to JsonParserBase, which writes text and then flushes it in one call; the
 * parse handler is optional.
 */
package SelveVik;

public class JsonParser extends JsonParserBase {
    public JsonParser() {
        this(null);
    }

    public JsonParser(JsonParseHandler handler) {
        super(handler);
    }

    public void writeAndFlush(String text) {
        write(text);
        flush();
    }
}
