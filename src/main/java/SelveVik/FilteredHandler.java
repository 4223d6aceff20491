package SelveVik;

/**
 * Level-filtered logging target that forwards messages to a listener callback.
 */
public class FilteredHandler extends NamedRef {

    private FilteredHandlerListener listener;

    /**
     * Creates a filtered handler bound to {@code listener} with {@code level} as the highest accepted level.
     *
     * @param listener callback delivered accepted messages
     * @param level    highest accepted message level
     * @param label    hierarchical position label
     */
    public FilteredHandler(FilteredHandlerListener listener, int level, String label) {
        super(null, label);
        this.listener = listener;
        this.level = level;
    }

    /**
     * Ready only while a listener is attached; close() detaches it.
     */
    @Override
    protected boolean isReady() {
        return listener != null;
    }

    @Override
    protected void write(int level, String formatted) {
        listener.accept(formatted);
    }

    @Override
    protected TextAppender withComponentId(TextAppender id) {
        return id;
    }

    /**
     * Level -1 always passes the level test. A message is also rejected once the listener is gone,
     * so nothing is written after close().
     */
    @Override
    public boolean isLoggable(int messageLevel, TextAppender component) {
        if (messageLevel != -1 && messageLevel > this.level) {
            return false;
        }
        if (this.listener == null) {
            return false;
        }
        return true;
    }

    /**
     * Drops the listener before the superclass closes.
     */
    @Override
    public void close() {
        listener = null;
        super.close();
    }

}
