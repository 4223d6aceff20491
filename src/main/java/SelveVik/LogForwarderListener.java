/*
 * Receives forwarded log messages by severity, and counts tagged with a type.
 */
package SelveVik;

public interface LogForwarderListener 
{
	public void handleMessage(int severity, String message);
	public void handleCount(long count, int countType);
}
