package SelveVik;

/**
 * Implementations say whether a value is empty separately from returning it.
 */
interface ValueSource2
{
	/**
	 * Determines whether the value is empty.
	 * @return true if the value is empty, false otherwise
	 */
	boolean isEmpty();
	
	/**
	 * Retrieves the value.
	 * @return the value
	 */
	Object getValue();
}
