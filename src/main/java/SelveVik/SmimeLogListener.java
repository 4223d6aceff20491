/*
 * Receiver for leveled log messages and for named records given as text or bytes.
 */
package SelveVik;

public interface SmimeLogListener {
    void logMessage(int level, String message);

    void logRecord(String source, String type, String name, String text);

    void logRecordBytes(String source, String type, String name, byte[] data);
}
