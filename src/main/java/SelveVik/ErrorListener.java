package SelveVik;

/**
 * Receives numbered error messages.
 */
public interface ErrorListener
{
	/**
	 * On error
	 * @param id error id
	 * @param message error message
	 */
	public void onError(int id, String message);
}
