/*
 * Loads named queries from a file under a read lock. load parses the file with a fresh ViewParser
 * that reports element events back to this object. This object tracks nesting depth, keeps query
 * text, and records a name and query pair at the end of each second-level element. After loading,
 * hasNext moves a cursor over the pairs, and currentName and currentValue read the pair under it.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads user defined views as name and query pairs from the given file,
 * using a {@link ViewParser} that is created for each load.
 */
class ViewFileLoader extends CachedLookup implements CharWriter, JsonParseListener {
    private int state = 0;
    private StringBuilder buffer = new StringBuilder();
    private ViewParser parser;
    private List<String> names;
    private List<String> values;
    private String lastQuery;
    /**
     * The cursor starts before the first pair, so hasNext must be called before currentName or
     * currentValue.
     */
    private int index = -1;
    private int count = 0;

    public ViewFileLoader(String file, ConnectionLogger logger) {
        super(file, logger);
        this.key = file;
    }

    public void load() throws Exception {
        LockWrapper lock = lookup();
        try {
            // The file is parsed while holding the read lock from lookup, which the finally below
            // releases even if parsing fails.
            lock.lockRead();
            if (parser == null) {
                parser = new ViewParser(this);
                parser.setOption("StringProcessingOptions=3");
            }
            index = -1;
            count = 0;
            this.state = 0;
            names = new ArrayList<>();
            values = new ArrayList<>();
            //parse the file
            try {
                parser.parse(key);
                parser.finish();
            } catch (Exception ex) {
                // Any parse error is replaced by a core error naming the file; count then stays 0,
                // so no pairs are iterated.
                throw ErrorBuilder.create(ErrorCategory.CORE,
                        "Unable to load user defined views. Formatting errors on: {0}", new Object[]{key});
            } finally {
                if (parser != null) {
                    parser.close();
                    // The parser is dropped after each load, so the next load builds a new one and
                    // write ignores any later input.
                    parser = null;
                }
            }
            count = names.size();
        } finally {
            lock.unlockRead();
        }
    }

    public boolean hasNext() {
        if (names == null) {
            return false;
        }
        // With two pairs, index goes from -1 to 0 and from 0 to 1 returning true, then stays at 1
        // and returns false.
        if (index >= count - 1) {
            return false;
        }
        index++;
        return true;
    }

    public String currentName() {
        if (names == null) {
            return null;
        }
        return names.get(index);
    }

    public String currentValue() {
        if (values == null) {
            return null;
        }
        return values.get(index);
    }

    @Override
    public void onElementText(String text) {
        // Only text at depth three is buffered; text at any other depth is dropped.
        if (state == 3) {
            buffer.append(text);
        }
    }

    @Override
    public void onElementEnd(String localName) {
        switch(state) {
            case 2:
                // Ending a depth-two element records its name with the last query read, so views,
                // then daily, then query holding SELECT 1 gives the pair daily and SELECT 1.
                // lastQuery is not cleared between pairs.
                addEntry(localName, lastQuery);
                break;
            case 3:
                //this is block node end
                if (StringUtil.equalsIgnoreCase("query", localName)) {
                    lastQuery = buffer.toString();
                    buffer.setLength(0);
                }
                break;
        }
        // Each end lowers the depth that onElementStart raised.
        state--;//sub-node
    }

    /**
     * Parser error callbacks are ignored; load fails only when parse or finish throws.
     */
    @Override
    public void onError(int line, String message) {
    }

    @Override
    public void onComment(String comment) {
    }

    @Override
    public void onElementStart(String name) {
        // This counts depth on every element start and clears any partial text in the buffer.
        state++;//sub-node
        buffer.setLength(0);
    }

    @Override
    public void onOutput(String output) {
    }

    @Override
    public void onEnd() {
    }

    @Override
    public void onBegin() {
    }

    @Override
    public void write(char[] data, int offset, int length) {
        if (parser != null) {
            parser.write(data, offset, length);
        }
    }

    private void addEntry(String name, String query) {
        names.add(name);
        values.add(query);
    }
}
