/*
 * Callback interface through which database components report general events, traces, commands and
 * statements, as well as table, index, column, trigger, join, range and blob activity. Each
 * notification passes its values directly, and nothing here fixes the order or the thread of
 * delivery.
 */
package SelveVik;

public interface DatabaseEventSink {

    public void notifyEvent(int type, String message);

    public void notifyTableEvent(String schema, int cmd, String table);

    public void notifyTrace(int debug, String message);

    public void notifyCommand(int level, String result);

    public void notifyIndexEvent(String name, int fireMode);

    public void notifyColumnEvent(int caption, String message, String page) ;

    public void notifyTriggerEvent(String block, int begin, String schema, int limit, String mode, int[] event);

    public void notifyJoinEvent(String column, int colname, String group, int colspan, String trId);

    public void notifyRangeEvent(String sql, int cache, String id, int block, String logId, int enabled, int unused);

    public void notifyBlobEvent(byte[] buf, String packetType, String version, String path, boolean[] success);

    public void notifyStatement(String description);

}
