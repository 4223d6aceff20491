package SelveVik;

/**
 * A log category: its name, and the thread, source, transaction, detail and suffix that a log line
 * of that category carries.
 */
public interface TextAppender {
    /**
     * Each setter returns a TextAppender so that calls can be chained.
     */
    TextAppender threadId(String threadId);

    TextAppender sourceTag(String sourceTag);

    TextAppender transactionId(long transactionId);

    TextAppender detail(String detail);

    TextAppender suffix(String suffix);

    String getName();

    String getSourceTag();

    String getThreadId();

    String getTransactionId();

    void appendTo(StringBuilder other);
}
