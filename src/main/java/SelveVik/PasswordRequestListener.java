package SelveVik;

/**
 * This interface receives status messages.
 */
public interface PasswordRequestListener extends DataSink
{
	/**
	 * This function is called when a status message is available.
	 * 
	 * @param code
	 *            - the status code.
	 * @param data
	 *            - the arguments of the message.
	 */
	public void onStatus(int code, String[] data);
}
