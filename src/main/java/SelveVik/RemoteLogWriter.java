/*
 * Declares relay callbacks for passing log content onward: table rows, blobs with typed
 * large-value arrays, entries, flags, records, trailers, details, bytes, name lists, payloads,
 * counts, headers and messages, plus a flush. Extending MetadataListener means an implementation
 * also receives that interface's callbacks.
 */
package SelveVik;

public interface RemoteLogWriter extends MetadataListener
{
	public abstract void relayTable(String tableName, String msg, String msgValue, int secs, int[] mins, boolean[] hours,
			int[] days, String[] months);

	public abstract void relayBlob(String dateTime, String event, String value, String message, String detail,
			boolean[] blob, String[] largeValue, boolean[] largeBoolean, int[] large_Integer, String[] largeString);

	/**
	 * relayEntry, relayRecord and relayTrailer share the string, integer, string shape that
	 * writeEntry, writeRecord and writeTrailer use in ResponseWriter.
	 */
	public abstract void relayEntry(String tableName, int secs, String value);

	public abstract void relayFlags(String tierId, int x, boolean[] resizeable);

	public abstract void relayRecord(String recordName, int fieldName, String c_name);

	public abstract void relayTrailer(String windName, int x, String y);

	public abstract void relayDetail(String tierId, int windName, String dateTime, String recordName, String sessionId,
			String class_, String stepNo, int msgCount, String rating, long dateCreated, String SeverityValue, boolean[] timeMsec);

	public abstract void relayBytes(String tierId, int class_, byte[] bytes, int len, String priority);

	/**
	 * relayFlush takes only a name and no data, unlike every other relay call here.
	 */
	public abstract void relayFlush(String windName);

	public abstract void relayNames(String windName, int messageNo, String[] messageText, String prevMessage, String errorReference, String Cause, String Trace);

	public abstract void relayPayload(String tierId, int msg_id, String messageText, String timestamp, String category_, String cause,
			String description_, long index, byte[] largeBinary);

	public abstract void relayCount(String dimension, String dataCount, int componentId);

	public abstract void relayHeader(String occurred, String originalMessage, String description, String groupNames, String className, String message, int groupNo,
			String encodingError, String[] commentMessage, String dateOriginal, int source_tier);

	public abstract void relayMessage(String replyMessage, int resourceId, String severity, String operationId);
}
