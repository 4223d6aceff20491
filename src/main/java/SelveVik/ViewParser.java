package SelveVik;

/**
 * Reads a JSON document (the user defined views file) and reports it to a JsonParseListener:
 * onElementStart(name) opens an element, onElementEnd(name) closes it, onElementText(text) carries
 * a value. The document is reported as one root element around
 * its members, so in {"MyView": {"query": "SELECT ..."}} the view's name is at depth 2 and its
 * query at depth 3.
 * <p>
 * The document is either a file (parse) or characters fed through write and read at finish.
 * Options are "name=value" settings of the JSON reader (StringProcessingOptions and the others it
 * takes).
 */
public class ViewParser implements JsonParseListener {
    /** The name of the root element the document is reported as. */
    private static final String ROOT = "json";

    private final JsonParseListener listener;
    private final JsonStreamWriter reader;
    private StringBuilder input = new StringBuilder();

    public ViewParser(JsonParseListener listener) {
        this.listener = listener;
        this.reader = new JsonStreamWriter(this, new Object());
    }

    /**
     * Takes one "name=value" setting.
     */
    public void setOption(String option) throws Exception {
        reader.getConfigValueByName(option);
    }

    /**
     * Reads and reports the whole file.
     */
    public void parse(String file) throws Exception {
        reader.setInputFile(file);
        reader.processInput();
    }

    public void write(char[] data, int offset, int length) {
        input.append(data, offset, length);
    }

    /**
     * Reads and reports the characters fed through write, if any.
     */
    public void finish() throws Exception {
        if (input.length() == 0) {
            return;
        }
        // with no input file the reader takes its prefix as the document
        reader.setInputFile("");
        reader.setPrefix(input.toString());
        input.setLength(0);
        reader.processInput();
    }

    public void close() {
        input = new StringBuilder();
        reader.reset();
    }

    // ---- the JSON reader's events, passed on inside the root element ----

    @Override
    public void onBegin() {
        listener.onBegin();
        listener.onElementStart(ROOT);
    }

    @Override
    public void onEnd() {
        listener.onElementEnd(ROOT);
        listener.onEnd();
    }

    @Override
    public void onElementEnd(String name) {
        listener.onElementEnd(name);
    }

    @Override
    public void onOutput(String text) {
        listener.onOutput(text);
    }

    @Override
    public void onElementStart(String name) {
        listener.onElementStart(name);
    }

    @Override
    public void onElementText(String text) {
        listener.onElementText(text);
    }

    @Override
    public void onComment(String text) {
        listener.onComment(text);
    }

    @Override
    public void onError(int code, String message) {
        listener.onError(code, message);
    }
}
