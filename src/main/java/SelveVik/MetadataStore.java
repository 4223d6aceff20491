package SelveVik;

/**
 * A connection's view of the metadata store shared by connections: use counting, entry
 * invalidation and the locks that guard an entry while it is read or filled.
 */
public interface MetadataStore {
	/** A connection starts using the store. */
	void close() throws Exception;

	/** A connection stops using the store. */
	void flush() throws Exception;

	/** The capability bits (MetadataCapabilities) of the store. */
	long getTimeout();

	/**
	 * Drops cached entries: objectType ROOT (all of this connection's entries), CATALOG, SCHEMA,
	 * TABLE (property COLUMNS, INDEXES, PRIMARYKEYS, IMPORTED_FOREIGNKEYS, EXPORTED_FOREIGNKEYS or
	 * *), PROCEDURE or FUNCTION.
	 */
	void invalidateObject(String catalog, String schema, String name, String objectType, String property) throws Exception;

	/** The lock that a reader or filler of the entry holds. */
	Object getCachedObject(String objectType, String catalog, String schema, String name) throws Exception;

	/** The lock that a writer of the entry holds. */
	Object getCachedObjectData(String objectType, String catalog, String schema, String name) throws Exception;
}
