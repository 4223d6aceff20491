/*
 * Declares thirteen listener callbacks: messages with a level, table entries with record counts,
 * warnings, info and detail notices, progress, binary blocks and records, files with flags, names,
 * ranges and counts, plus a flush that takes no arguments.
 */
package SelveVik;

public interface ServerEvents {
    public void onMessage(int level, String message);

    public void onEntry(String tableName, int recordCount, String fields);

    public void onWarning(int type, String partition);

    public void onInfo(int type, String fieldvals);

    public void onDetail(int code, String text, String record);

    public void onProgress(int pct, int total, int start, int duration);

    public void onBlock(int length, String comment, int size, byte record[], boolean igncom, boolean stream);

    public void onRecord(int id, String length, int size, byte record[], boolean igncom, boolean stream);

    public void flush();

    public void onFile(byte data[], String sql, String details, String format, boolean sing[]);

    public void onName(String name);

    public void onRange(String name, int start, int size);

    public void onCount(String name, int size);
}
