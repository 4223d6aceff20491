/*
 * Collects ErrorDetails entries into one exception: the constructors store the first entry, and
 * wrap or append adds later ones at the end of the list. Readers walk the list from the end back
 * to the start, so the most recently added entry is consulted first for vendor codes and
 * properties and is listed first by getEntries and format. getInnermost returns that last entry.
 * wrap also attaches a detail node chosen by the cause's type, and logTo writes the full formatted
 * chain at level 1.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An exception that wraps another exception with an explanatory error
 * message and code. Instances can be nested like a stack trace from
 * innermost to outermost.
 */
public class ErrorChainException extends CacheException {

    /**
     * Always holds at least one entry, because each constructor adds one and nothing removes
     * entries, so getInnermost never sees an empty list.
     */
    private ArrayList<ErrorDetails> entries = new ArrayList<ErrorDetails>();
    private String message = null;
    private ExprNode detail = null;
    private boolean terminal = true;

    public ErrorChainException(ErrorDetails details) {
        super("" + details.getCode(), details.getMessage());
        entries.add(details);
    }

    private ErrorChainException(ErrorDetails details, Throwable cause) {
        super("" + details.getCode(), details.getMessage(), cause);
        entries.add(details);
    }

    /**
     * Returns the message field when it is non-empty, otherwise the last entry's message.
     */
    private String buildMessage() {
        if (!StringUtil.isEmpty(this.message))
            return message;

        return getInnermost().getMessage();
    }

    @Override
    public String getMessage() {
        return this.buildMessage();
    }

    public int getVendorCode() {
        // Scans from the newest entry, and the first nonzero vendor code wins. For example, vendor
        // codes 0, 42, 0 give 42. If all are zero, the last entry's plain code is returned.
        for (int i = entries.size() - 1; i >= 0; i--) {
            int errorCode = entries.get(i).getVendorCode();
            if (errorCode != 0)
                return errorCode;
        }

        return getInnermost().getCode();
    }

    public ExprNode getErrorDetail() {
        return this.detail;
    }

    public ErrorChainException setErrorDetail(ExprNode detail) {
        this.detail = detail;
        return this;
    }

    public boolean isTerminal() {
        return this.terminal;
    }

    public ErrorChainException setTerminal(boolean terminal) {
        this.terminal = terminal;
        return this;
    }

    /**
     * Returns the first non-null value for the key, searching from the newest entry back; null
     * when no entry has it.
     */
    public String lookupValue(String key) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            String value = entries.get(i).getProperty(key);
            if (value != null)
                return value;
        }

        return null;
    }

    public Iterable<ErrorDetails> getEntries() {
        // Each call builds a fresh reverse view over the live list, so entries appended later are
        // included.
        return new ReverseIterable<ErrorDetails>(this.entries);
    }

    public void writeTo(ErrorChainListener callback) throws Exception {
        // Sends the message first, then one record per entry, newest first.
        callback.onText(buildMessage());
        for (ErrorDetails details : this.getEntries())
            callback.onRecord(details.getCategory().toString(), details.getCode(),
                    details.getMessage(), details.getDetail(), details.getProperties());
    }

    public ErrorDetails getInnermost() {
        return entries.get(entries.size() - 1);
    }

    public static ErrorChainException append(ErrorChainException chain, ErrorDetails details) {
        chain.entries.add(details);
        return chain;
    }

    /**
     * Wraps the specified cause.
     *
     * @param cause   The cause.
     * @param details processing item
     * @return the chained exception
     */
    public static ErrorChainException wrap(Throwable cause, ErrorDetails details) {
        // An existing chain is extended in place and returned rather than nested, so repeated
        // wrapping keeps one flat list.
        if (cause instanceof ErrorChainException)
            return append((ErrorChainException) cause, details);

        ErrorChainException inner = new ErrorChainException(details, cause);

        // Checked in order and the first matching type wins; causes of any other type get no
        // detail node.
        if (cause instanceof LegacyCipher)
            inner.setErrorDetail(new ExprNode.NegatedExpr());
        else if (cause instanceof DefaultCounter)
            inner.setErrorDetail(new ExprNode.UnaryExpr());
        else if (cause instanceof DriverException)
            inner.setErrorDetail(new ExprNode.ExprBase());
        else if (cause instanceof ColumnPositionException) {
            // Copies the exception's ordinal, position and data type into the window spec's end,
            // start and frame.
            ColumnPositionException descriptor = (ColumnPositionException) cause;
            ExprNode.WindowSpec wexpr = new ExprNode.WindowSpec();
            wexpr.end = descriptor.getOrdinal();
            wexpr.start = descriptor.getPosition();
            wexpr.frame = descriptor.getDataType();
            inner.setErrorDetail(wexpr);
        }
        return inner;
    }

    public static ErrorChainException wrapWithSource(Throwable cause, ErrorDetails.Builder builder) {
        return ErrorChainException.wrap(cause, builder.buildWithDefaultCategory());
    }

    /**
     * Write the error to the specified logger.
     *
     * @param logger the logger
     * @param option the text appender
     */
    public void logTo(ConnectionLogger logger, TextAppender option) {
        // Writes only when a logger is given and level 1 is enabled for the option.
        if (logger != null && logger.isLoggable(1, option))
            logger.logMessage(1, option, this.format(false));
    }

    public String format(boolean innermostOnly) {
        StringBuilder builder = new StringBuilder();

        if (innermostOnly) {
            this.getInnermost().appendTo(builder, false);
        } else {
            // Lists entries newest first, each appended with the flag true, with CRLF between
            // entries but not before the first.
            for (int i = entries.size() - 1; i >= 0; i--) {
                if (i < entries.size() - 1)
                    builder.append("\r\n");
                entries.get(i).appendTo(builder, true);
            }
        }

        return builder.toString();
    }

    @Override
    public String toString() {
        return this.format(true);
    }

    /**
     * Acts as its own iterator. iterator() returns a new instance starting at the last index, so
     * every for-each loop starts again from the end. next does not check hasNext; past index 0,
     * List.get throws IndexOutOfBoundsException.
     */
    static class ReverseIterable<T> implements Iterable<T>, Iterator<T> {

        private final List<T> items;
        private int index;

        public ReverseIterable(List<T> items) {
            this.items = items;
            this.index = items.size() - 1;
        }

        @Override
        public Iterator<T> iterator() {
            return reversed();
        }

        @Override
        public boolean hasNext() {
            return index >= 0;
        }

        @Override
        public T next() {
            T item = items.get(index);
            index--;
            return item;
        }

        private ReverseIterable<T> reversed() {
            return new ReverseIterable<T>(items);
        }
    }
}
