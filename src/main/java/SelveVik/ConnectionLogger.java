/*
 * Logging contract for a connection: a level check, formatted messages and throwables, each
 * written through a caller-supplied TextAppender.
 */
package SelveVik;

public interface ConnectionLogger {
    int getLevel();

    boolean isLoggable(int aLevel, TextAppender aBuilder);

    void logMessage(int level, TextAppender builder, String format, Object... parameters);

    void logThrowable(int level, TextAppender builder, Throwable t);

    /**
     * Forwards unchanged to logThrowable.
     */
    default void log(int level, TextAppender builder, Throwable t) {
        logThrowable(level, builder, t);
    }
}
