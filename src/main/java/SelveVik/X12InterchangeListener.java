package SelveVik;

/**
 * Receives X12Interchange parse callbacks: errors, validation events, schema lookups, the starts
 * and ends of interchanges, functional groups and transaction sets, and segments.
 */
public interface X12InterchangeListener {

    void onError(int errorCode, String message);

    /**
     * Records one event with user, shard, origin, detail, data, exception text and a duration.
     */
    void logEvent(int level, String userName, int shardId, String origin,
        String detail, String data, String exception, int duration);

    void onResolveSchema(String transactionSetId, String schemaName);

    void onInterchangeStart(String segmentTag, String controlNumber, String output);

    void onGroupStart(String segmentTag, String controlNumber, String output);

    void onTransactionStart(String segmentTag, String controlNumber, String transactionSetId, String output);
    void logText(String record);
    /**
     * Writes out anything buffered by earlier calls.
     */
    void flush();
    void onTransactionEnd(String segmentTag, String controlNumber, int segmentCount, String output);

    void warnCode(String userName, String shardName, int eventCode, String data);

    void onInterchangeEnd(String segmentTag, String controlNumber, String output);

    void warnDetail(String fieldName, String data, String segmentName, String parserName);
}
