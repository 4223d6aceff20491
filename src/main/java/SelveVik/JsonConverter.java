package SelveVik;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class which can convert a StringLookup to a minimal JSON string and vice versa.
 * 
 * Parsing uses the xBase core XSON interpreter so that encoding and decoding
 * are done correctly.
 */
public final class JsonConverter {

    private StringBuilder buffer;
    private JsonParser parser;

    public JsonConverter()
    {
    }

    /**
     * Returns the JSON string, or null if there is nothing to write.
     */
    public String toJson(StringLookup dict)throws Exception
    {
        if (dict == null) {
            return null;
        }
        if (buffer == null) {
            buffer = new StringBuilder(100);
        } else {
            buffer.setLength(0);
        }
        buffer.append('{');
        String[] names = dict.listKeys();
        for (int i = 0; names != null && i < names.length; i++) {
            String name = names[i];
            String val = dict.lookup(name);
            if (val == null) {
                continue;
            }
            // A length above 1 means something follows the opening brace, so a separator is
            // needed.
            if (buffer.length() > 1) {
                buffer.append(',');
            }
            StringUtil.appendJsonString(name, true, buffer);
            buffer.append(':');
            StringUtil.appendJsonString(val, true, buffer);
        }
        if (buffer.length() > 1) {
            buffer.append('}');
        } else {
            return null;
        }
        return buffer.toString();
    }

    /**
     * Returns list of key/value pairs.
     */
    public List<String> parse(String jsonString) throws Exception
    {
        if (StringUtil.isEmpty(jsonString)) {
            // Return null if empty string was specified.
            return null;
        }
        if (parser == null) {
            parser = new JsonParser();
            parser.setStrict(false);
            parser.setOption("CacheContent=false");
            parser.setOption("FireEventsOnBrackets=false");
            parser.setOption("StringProcessingOptions=" + String.valueOf(1 | 2));
        } else {
            parser.reset();
        }
        ParseCollector collector = new ParseCollector();
        parser.setHandler(collector);
        parser.writeAndFlush(jsonString);
        // Parse errors are reported by the handler rather than thrown, so they are rethrown here.
        Exception ex = collector.getError();
        if (ex != null) {
            // Throw the exception.
            throw ex;
        }
        return collector.getValues();
    }

    /**
     * Collects key/value strings from parser events. Fragments accumulate until a value event, and
     * each key event clears the text.
     */
    class ParseCollector implements JsonParseHandler {

        private final List<String> values = new ArrayList<String>();
        private final StringBuilder textBuffer = new StringBuilder(100);
        private Exception error;
        private String currentKey;

        public ParseCollector()
        {
        }

        public Exception getError()
        {
            return error;
        }

        public List<String> getValues()
        {
            return values;
        }

        @Override
        public void onElementText(String text)
        {
            // string fragment event
            textBuffer.append(text);
        }

        @Override
        public void onBegin()
        {
            // NOTE: Not used here.
        }

        @Override
        public void onElementEnd(String name)
        {
            // string value event
            // We received a key + value pair.
            values.add(currentKey);
            values.add(textBuffer.toString());
        }

        @Override
        public void onError(int errorCode, String errorParam)
        {
            error = new Exception(errorParam);
        }

        @Override
        public void onComment(String comment)
        {
            // NOTE: Not used here.
        }

        @Override
        public void onOutput(String output)
        {
            // NOTE: not used here
        }

        @Override
        public void onEnd()
        {
            // NOTE: not used here
        }

        @Override
        public void onElementStart(String key)
        {
            // key event
            currentKey = key;
            textBuffer.setLength(0);
        }
    }
}
