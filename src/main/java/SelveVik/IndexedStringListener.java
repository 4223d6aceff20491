package SelveVik;

/**
 * Receives string values together with an integer position.
 */
public interface IndexedStringListener
{
	/**
	 * Called with a position and its string value.
	 */
	void onIndexedString(int position, String value);
}
