package SelveVik;

/**
 * The events of a reliable-UDP client (RudpClientAdapter).
 */
public interface RudpClientListener
{
	/** The connection closed; code 0 for a normal close. */
	public void onEvent(int code, String description);

	/** A log line: the text, a code and a description. */
	public void onMessage(String text, int code, String description);

	/** Data from the remote host, in order. */
	public void onData(byte[] data);

	public void onError(int code, String description);

	/** The result of connecting; code 0 when connected. */
	public void onStatus(int code, String description);

	/** Sending is possible again. */
	public void onSignal();

	/** A debug line. */
	public void onText(String text);
}
