/*
 * Declares the calls a component makes to record audit data: object entries, records keyed by
 * alias, timing and detailed event lines, codes, messages, counters and stored blobs, plus level,
 * mode and property settings. No method returns a value or declares a checked exception.
 */
package SelveVik;

public interface AuditSink {
    void logEntry(String objectId, int flags, String objectType);

    void setLevel(int level);

    void putProperty(String name, String value);

    void putFlags(String name, boolean[] flags);

    void addRecord(String alias, String id, String typeId);

    void updateRecord(String alias, String id, String typeId);

    void logTiming(String type, String detail, String correlationId, String status, String userId, long durationNs);

    void logDetailedEvent(String objectId, long processId, String fromDate, String toDate, String parameters, String cursorType, String cursorId, String userId, String clientId);

    void logCode(int code, String message);

    void storeBlob(byte[] blob, String encryptionType, String compressionType, String formatType, boolean[] sizes);

    void logMessage(String codes);

    void setMode(int mode);

    void logCounter(int size, long time, int count, String type);
}
