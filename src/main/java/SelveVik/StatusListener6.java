/*
 * Receiver interface for status and data notifications. Its methods take different mixes of flags,
 * payload strings, table names, column flags or raw data, and none has a default body.
 */
package SelveVik;

public interface StatusListener6 
{
    void onTriple(int flags2, String payload, String value);

    void onStatus(int flags2);

    void onNamed(String event, int header, String payload);

    void onMessage(int flags2, String payload);

    void onBlob(byte[] data, String msg, String oriTable, String table, boolean[] columns);

    void onPair(String event, String payload);

    void onDetail(int flags2, String elapsed);

    void onCount(int flags2);

    void onEvent(String table, int left, String sink);

    void onWarning(int flags2, String payload);

    void onFlags(String data, boolean[] columns);

    void onRecord(String db, String oriTable, String collection, String fieldName, String fieldValue, boolean isPrimaryKey);
    
    void onText(String payload);

    /**
     * onPacket carries a command code, a long length and a separate int data size alongside the
     * bytes.
     */
    public void onPacket(int cmd, long len, int dataSize, byte[] data);
}
