package SelveVik;

/**
 * The event listener interface to receive data from a stream.
 */
public interface StreamEventHandler {

    /**
     * Logs a message in the event log.
     */
    void logMessage(int count, String message);

    /**
     * Logs a warning in the event log.
     */
    void logWarning(int count, String message);

    /**
     * Logs an error in the event log.
     */
    void logError(int count, String message);

    /**
     * Field and values that are mapped.
     */
    void putProperty(String key, String value);

    /**
     * Puts the binary data.
     */
    void putBinary(String key, byte[] value);

    /**
     * Writes the field values.
     */
    void writeFields(byte[] start, String prefix, String location, String newValue, boolean[] inputs);

    /**
     * Writes the text output of this writer.
     */
    void logText(String text);

    /**
     * Writes the content bytes in this writer.
     */
    void writeBlock(int start, long next,
                    int length, byte[] data);
}
