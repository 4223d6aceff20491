package SelveVik;

/**
 * Specifies functionality for a collection of row containers.
 */
public interface RowCollection
{
	/**
	 * Returns the number of rows in the source.
	 */
	int count();

	/**
	 * Returns the row container at the specified position.
	 * @param index the row container to return.
	 * @return the container at the specified position.
	 */
	ElementList get(int index)
		throws Exception;
}
