package SelveVik;

/**
 * Resolves columns by alias inside a releasable scope.
 */
public interface ColumnScope extends Releasable {
	/**
	 * Return a column for the given alias.
	 * 
	 * @param alias For matching.
	 * @return The matching column.
	 * @throws Exception If an error occurs.
	 */
	public abstract SessionHandle lookupColumn(String alias) throws Exception;

	/**
	 * Return the count of columns.
	 * 
	 * @return The number of columns.
	 * @throws Exception If an error occurs.
	 */
	public abstract int columnCount() throws Exception;
}
