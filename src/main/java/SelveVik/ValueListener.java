package SelveVik;

/**
 * Listener for status and progress notifications.
 * 
 */
public interface ValueListener {
	/**
	 * Receives a status code with its message.
	 */
	public void onStatus(int checksum, String message);

	public void onProgress(long bytes, int status);
}
