/*
 * Callback interface with one method per kind of event: status and session updates, notices,
 * records in two forms, headers, column lists, table and routine descriptions, binary values with
 * their location, table names and large records.
 */
package SelveVik;

public interface ScpClientListener
{
    void onStatus(int status, String progress);
    void onSession(String version, int sync, String client);
    void onNotice(int severity, String message);
    void onRecord(int severity, String code, String description, String diagnostics);
    void onRecordExtended(int code, String cursor, String source, String name, String message);
    void onHeader(int headerCount, String message, String sql);
    void onColumns(String[] info);
    void onTable(String catalog, String schema, String name, String[] sources, boolean readOnly);
    void onBinary(byte[] data, String catalog, String schema, String table, String column, String rowid, boolean[] flags);
    void onName(String tableName);
    void onRoutine(int kind, String name, String buffer, String code, String[] cols);
    void onLargeRecord(int recType, String level, String detail, String state, long offset, int progress, byte[] data);
}
