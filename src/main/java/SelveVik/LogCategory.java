package SelveVik;

/**
 * The driver's log categories under the names the connection and metadata code uses. Each one is a
 * Messages category; the helpers return a copy that carries the connection id or a tag, so the
 * shared constants are never changed.
 */
public final class LogCategory implements TextAppender {

    public static final LogCategory DEFAULT = new LogCategory(Messages.INFO);

    public static final LogCategory GENERAL = new LogCategory(Messages.INFO);

    public static final LogCategory SETTINGS = new LogCategory(Messages.INFO);

    public static final LogCategory LICENSING = new LogCategory(Messages.INFO);

    public static final LogCategory CONNECTION = new LogCategory(Messages.INFO_CONNEC);

    public static final LogCategory METADATA = new LogCategory(Messages.META);

    public static final LogCategory SCHEMA = new LogCategory(Messages.META_SCHEMA);

    public static final LogCategory TABLE = new LogCategory(Messages.META_STORAG);

    public static final LogCategory METADATA_CACHE = new LogCategory(Messages.META_CACHE);

    public static final LogCategory CONTEXT = new LogCategory(Messages.META_CACHE);

    public static final LogCategory CACHE = new LogCategory(Messages.SQL_CACHE);

    public static final LogCategory SQL = new LogCategory(Messages.SQL);

    public static final LogCategory BATCH = new LogCategory(Messages.SQL_BULK);

    public static final LogCategory TRANSFER = new LogCategory(Messages.SQL_BULK);

    public static final LogCategory TRANSACTION = new LogCategory(Messages.SQL_TRANSC);

    public static final LogCategory RESULT = new LogCategory(Messages.SQL_RESSET);

    public static final LogCategory OPTIMIZE = new LogCategory(Messages.EXEC_NORMLZ);

    public static final LogCategory REQUEST = new LogCategory(Messages.HTTP_REQ);

    public static final LogCategory SSL = new LogCategory(Messages.SSL);

    public static final LogCategory CLOUD_STORAGE = new LogCategory(Messages.STRG);

    private final TextAppender target;

    private LogCategory(TextAppender target) {
        this.target = target;
    }

    /** The category for one connection: the connection id goes in the thread column. */
    public LogCategory forConnection(String connectionId) {
        return new LogCategory(this.target.threadId(connectionId));
    }

    public LogCategory forTarget(String connectionId) {
        return this.forConnection(connectionId);
    }

    public LogCategory format(String connectionId) {
        return this.forConnection(connectionId);
    }

    /** The category with a tag such as "[Temporary Table Mode]" printed after it. */
    public LogCategory withTag(String tag) {
        return new LogCategory(this.target.suffix(tag));
    }

    /** The category with the component name as its detail. */
    public LogCategory forComponent(String component) {
        return new LogCategory(this.target.detail(component));
    }

    @Override
    public TextAppender threadId(String threadId) {
        return this.target.threadId(threadId);
    }

    @Override
    public TextAppender sourceTag(String sourceTag) {
        return this.target.sourceTag(sourceTag);
    }

    @Override
    public TextAppender transactionId(long transactionId) {
        return this.target.transactionId(transactionId);
    }

    @Override
    public TextAppender detail(String detail) {
        return this.target.detail(detail);
    }

    @Override
    public TextAppender suffix(String suffix) {
        return this.target.suffix(suffix);
    }

    @Override
    public String getName() {
        return this.target.getName();
    }

    @Override
    public String getSourceTag() {
        return this.target.getSourceTag();
    }

    @Override
    public String getThreadId() {
        return this.target.getThreadId();
    }

    @Override
    public String getTransactionId() {
        return this.target.getTransactionId();
    }

    @Override
    public void appendTo(StringBuilder builder) {
        this.target.appendTo(builder);
    }
}
