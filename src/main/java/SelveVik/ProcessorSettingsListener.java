package SelveVik;

/**
 * Abstract handler for messages.
 */
public interface ProcessorSettingsListener
{

	/**
	 * Processes a log message.
	 * @param level Message level
	 * @param msg Message body
	 */
	public void log(int level, String msg);

}
