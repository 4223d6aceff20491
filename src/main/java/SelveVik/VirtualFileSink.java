package SelveVik;

/**
 * Interface representing a class that acts as a sink for the output of a
 * CD file.
 */
public interface VirtualFileSink extends TlsEventListener {

    /**
     * Writes a status message to the sink.
     * @param session the session identifier
     * @param message the status message text
     */
    void writeInfo(int session, String message);

    /**
     * Writes a warning message to the sink.
     * @param session the session identifier
     * @param message the warning message text
     */
    void writeWarning(int session, String message);

    /**
     * Sets the verbosity level for output.
     * @param level the verbosity level
     */
    void setLevel(int level);

    /**
     * Writes an error message to the sink.
     * @param code the error code
     * @param message the error message text
     */
    void writeError(int code, String message);

    /**
     * Writes a single header field entry (name-value pair) to the sink.
     * @param name the field name
     * @param value the field value
     */
    void writeEntry(String name, String value);

    /**
     * Sets the entry count for the current file header.
     * @param count the number of entries expected
     */
    void setCount(int count);

    /**
     * Writes a data block to the sink.
     * @param col the column or field identifier
     * @param pos the position or offset
     * @param len the length in bytes
     * @param data the block data
     */
    void writeBlock(int col, long pos, int len, byte[] data);

    /**
     * Writes a named byte array to the sink.
     * @param name the name or tag for the bytes
     * @param data the byte array content
     */
    void writeBytes(String name, byte[] data);

    /**
     * Writes a file record to the sink with associated metadata.
     * @param path the file path or name
     * @param sender the sender identifier
     * @param receiver the receiver identifier
     * @param content the raw file content
     */
    void writeFile(String path, String sender, String receiver, byte[] content);
}
