package SelveVik;

/**
 * Abstract handler for messages.
 */
public interface MessageHandler3
{

	/**
	 * Processes a log message.
	 * @param level Message level
	 * @param msg Message body
	 */
	public void log(int level, String msg);

}
