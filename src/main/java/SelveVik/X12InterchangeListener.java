package SelveVik;

/**
 * Logging sink for plain messages, events, field and entry traces, coded warnings and debug text.
 */
public interface X12InterchangeListener {

    void log(int level, String message);

    /**
     * Records one event with user, shard, origin, detail, data, exception text and a duration.
     */
    void logEvent(int level, String userName, int shardId, String origin,
        String detail, String data, String exception, int duration);

    void logField(String operationName, String details);

    void logEntry(String operationName, String fieldName, String context);

    void warnEntry(String operationName, String fieldName, String context);

    void logDetail(String propertyName, String data, String segmentName, String parserName);
    void logText(String record);
    /**
     * Writes out anything buffered by earlier calls.
     */
    void flush();
    void logCode(String operationName, String shardName, int eventCode, String data);

    void warnCode(String userName, String shardName, int eventCode, String data);

    void debug(String userName, String shardName, String data);

    void warnDetail(String fieldName, String data, String segmentName, String parserName);
}
