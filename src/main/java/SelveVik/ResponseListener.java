/*
 * Callbacks for a response's status and text, its raw bytes, and log entries.
 */
package SelveVik;

public interface ResponseListener
{
	public void onStatus(int status, String response);
	public void onData(byte[] response);
	public void onLogEntry(int ShortID, String ThreadID, int level, String msg, String stackTrace, String timestamp, int logID) ;
}
