/*
 * Declares the callbacks an event source calls, one for each kind of item it reports: status
 * codes, messages, flag arrays, key/value pairs, named values, byte ranges, blobs, text, lengths
 * and chunks. Implementations receive plain values, and no method returns anything.
 */
package SelveVik;

 /**
 * Receives events from the protocol parser.
 */
public interface BlobContainerClientWrapperListener {
	public void onStatus(int retval);

	public void onMessage(int messageLevel, String message);

	public void onFlags(int TokenName, int count, boolean flags[]);

	public void onPair(String key, String value);

	public void onNamedValue(int length, String name, String value);

	public void onRange(int length, long offset, long cbBlob, int TokenName);

	public void onBlob(byte[] buffer, String Database, String Table, String Column, boolean flags[]);

	public void onText(String buffer);

	public void onLength(int length);

	public void onChunk(int length, long cbTable, int nDatabase, byte[] TableName);
}
