package SelveVik;

/**
 * Environment that opens the data sources (directories of tables) of a connection and gives the
 * page size its tables are read with.
 */
interface ColumnLookup extends Releasable {

	/**
	 * Page size of the environment, in bytes.
	 */
	int getPageSize() throws Exception;

	/**
	 * Opens the data source at the given path.
	 */
	ColumnValue openDataSource(String path) throws Exception;

	default void close() throws Exception {
		release();
	}
}
