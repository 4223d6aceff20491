package SelveVik;

/**
 * Metadata and statement operations over one connection; every call may throw, so callers must
 * handle failure on each one.
 */
public interface ProviderConnection
{
	/**
	 * Returns a connection object, which may be a different instance from this one.
	 */
	public ProviderConnection reconnect() throws Exception;
	public boolean isConnected() throws Exception;

	public CatalogEntry[] getCatalogs2() throws Exception;
	public NameList[] getSchemas2(String catalog) throws Exception;
	public Table[] getTables2(String catalog, String namePattern, String schemaPattern, String types[]) throws Exception;
	public ColumnInfo2[] getColumns2(String catalog, String schemaPattern, String tableNamePattern, String columnPattern) throws Exception;

	public PrimaryKeyInfo[] getPrimaryKeys2(String catalog, String schema, String name) throws Exception;
	/**
	 * The unique flag is passed as an int rather than a boolean.
	 */
	public ForeignKeyInfo[] getIndexInfo2(String catalog, String schema, String name, int unique) throws Exception;

	public ColumnInfo[] getProcedures2(String catalog, String schemaPattern, String procedureNamePattern) throws Exception;
	public RoutineMetadata[] getProcedureColumns2(String catalog, String schemaPattern, String procedureNamePattern) throws Exception;

	/**
	 * Get the exported keys for requested table
	 */
	public ProcedureColumn[] getExportedKeys2(String catalog, String schema, String name) throws Exception;

	/**
	 * Get the imported keys for the requested table
	 */
	public RoutineMetadata[] getImportedKeys2(String catalog, String schema, String name) throws Exception;
	/**
	 * Takes only the primary side of the reference.
	 */
	public ProcedureColumn[] getCrossReference(String primary_catalog, String primary_schema, String primary_table) throws Exception;

	/**
	 * The handle returned here is what execute2, fetchRows and releaseStatement expect.
	 */
	public StatementHandle prepareStatement(NamedHandle pollerInfo) throws Exception;
	public ColumnAndParameterSet execute2(StatementHandle m) throws Exception;
	/**
	 * nRows limits how many rows this one call returns.
	 */
	public ResultRowCursor fetchRows(StatementHandle m, SqlParameterList rcs, int nRows) throws Exception;

	public void commit() throws Exception;
	public void rollback() throws Exception;
	public void closeConnection() throws Exception;
	public void clearWarnings() throws Exception;
	public void setAutoCommit( boolean b) throws Exception;
	public void flushBatch() throws Exception;
	public void resetSession() throws Exception;
	public void abort() throws Exception;
	public void setFetchSize(int rows) throws Exception;
	public void releaseStatement(StatementHandle m) throws Exception;
	// The connection this one forwards to; null at the end of a chain.
	default ProviderConnection getDelegate() { return null; }
}
