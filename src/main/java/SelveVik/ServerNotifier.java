/*
 * Declares eighteen notification callbacks for status, rows, warnings, notes, details, opening and
 * closing, text lines, binary chunks, skips, statement preparation, flags, bound data in plain and
 * raw form, batches, calls, results and failures. An implementation must provide all of them, even
 * those it ignores.
 */
package SelveVik;

public interface ServerNotifier {
    public void onStatus(int flags, String addMsg);

    public void onRow(String sql, int size, String values);

    public void onWarn(int server, String fname);

    public void onNote(int code, String message);

    public void onDetail(int detail, String value, String timestamp);

    /**
     * Takes seven int values after the path, all passed by position, so implementations have to
     * keep this exact parameter order.
     */
    public void onOpen(String logpath, int flag, int cur, int rows, int maxextents, int streams, int offset, int version, boolean control[]);

    public void onLine(String message);

    public void onChunk(String msg, byte data[], boolean size);

    public void onClose(String code);

    public void onSkip(String details);

    public void onPrepare(String tablename, String extra, String query, int error, String timestamp, int statement, boolean flag[]);

    public void onFlag(String section);

    public void onBind(String packet, String type, byte data[], boolean conversion[]);

    public void onBindRaw(String logpath, String redundant, byte data[]);

    public void onBatch(String query[]);

    public void onCall(String tablename, String data, String key, String snapshot[], boolean lock);

    public void onResult(byte data[], String schema, String copyto, String begin, String property, String value, boolean id[]);

    public void onFail(String query);

}
