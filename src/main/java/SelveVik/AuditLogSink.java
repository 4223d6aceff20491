package SelveVik;

/**
 * Log sink receiving entries, blocks and raw records tagged by catalog or system.
 */
public interface AuditLogSink extends ProxyEventListener {
    /**
     * Writes a log entry at the specified level to the log
     *
     * @param level the level of the log entry.
     * @param value the value to write to the log
     */
    public void writeEntry(String catalog, int level, String value);

    /**
     * This method provides a means for writing log entries for SQL statements, error messages, and
     * other lengthier strings.
     *
     * @param block_key - an identifier for the section we are currently writing
     * @param wrap - whether or not whatever we are logging should be wrapped in BEGIN BLOCK <code>block_key</code> and END BLOCK <code>block_key</code>
     * @param comment   - a comment to go in with whatever it is we are logging
     */
    public void writeRecord(String catalog, String block_key, boolean wrap, long thread_number, String comment);

    /**
     * This method provides a means for setting the log level for this logger after it is instantiated.
     *
     * @param level - the level to use for this logger.
     */
    public void setLevel(int level);

    /**
     * This method provides a means for setting the tag for this logger
     *
     * @param tag - the string tag
     */
    public void setTag(int system, String tag);

    /**
     * This method provides a means for setting the label for this logger
     *
     * @param label - the string label
     */
    public void setLabel(int system, String label);

    public void setFlags(int flags);

    /**
     * Writes raw content stamped with the given date and level for the given system.
     */
    public void writeBlock(int system, long date, int level, byte[] content);

    public void writeBytes(String catalog, byte[] record);
}
