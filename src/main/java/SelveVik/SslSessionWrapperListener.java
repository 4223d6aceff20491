/*
 * Declares fourteen callbacks, each taking its own mix of counts, names, byte buffers and flag
 * arrays, all returning void. Implementers must supply each one.
 */
package SelveVik;

public interface SslSessionWrapperListener
{
	public void handleWarning(int i, String command);

	public void handleName(String i);

	public void handleRecord(String label, String value, String description, String id, String repository, boolean record);

	/**
	 * Receives a position, a long start, a length and a byte buffer in one call.
	 */
	public void handleBlock(int pos, long start, int length, byte[] buffer);

	public void handleEntry(String path, int code, String description);

	public void handleFlags(String name, boolean[] flags);

	public void handleHeader(String value, int cardinality, String name);

	public void handlePayload(byte[] buffer, String id, String name, String reference, boolean[] shared);

	public void handleNotice(String name, String type);

	public void handleCount(int count);

	public void handleCode(int retries);

	public void handleInfo(int target, String timeStamp);

	public void handleStatus(int n, String bundle);

	public void handleMessage(int n, String host, String version);
}
