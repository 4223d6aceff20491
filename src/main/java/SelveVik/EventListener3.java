/*
 * Declares seven callbacks an implementer receives: a leveled log message, three- and four-string
 * notifications, a message with action strings, a counted message, a warning and a timed frame
 * with flags.
 */
package SelveVik;

public interface EventListener3 {
	public void logMessage(int level, String message);

	public void onEvent(String message1, String message2, String message3);

	public void onDetail(String message1, String message2, String message3, String message4);

	public void onMessage(String message1, String message2, String message3, String[] actions);

	public void onCount(String message1, String message2, int count);

	public void onWarning(String message);

	public void onFrame(long time, int first, int second, boolean[] flags);
}
