package SelveVik;

/**
 * The coders of a 7z folder, in the order the folder lists them.
 */
class CoderInfoList extends ValueList {

	/**
	 * Throws ClassCastException if the item is not an LzmaHeader.
	 */
	public LzmaHeader getItem(int index) {
		return (LzmaHeader) items.get(index);
	}
}
