package SelveVik;

/**
 * This interface defines a storage of byte data by string keys.
 */
interface KeyedByteStore
{
	/**
	 * This function gets the key at the specified index.
	 * 
	 * @param index
	 *            - the key index.
	 * @return the key at the specified index.
	 */
	String keyAt(int index);

	/**
	 * This function puts the data with the specified key.
	 * 
	 * @param keyString
	 *            - the key of the item.
	 * @param dataBytes
	 *            - the data to be stored.
	 */
	void put(String keyString, byte[] dataBytes);

	/**
	 * This function gets the data with the specified key.
	 * 
	 * @param keyString
	 *            - the key of the item.
	 * @return the stored data.
	 */
	byte[] get(String keyString);
}
