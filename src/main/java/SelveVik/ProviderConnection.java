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

	public CatalogEntry[] getCatalogs() throws Exception;
	public NameList[] getSchemas(String catalog) throws Exception;
	public Table[] getTables(String catalog, String schemaPattern, String tableNamePattern, String types[]) throws Exception;
	public ColumnDescriptor[] getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnPattern) throws Exception;

	public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String name) throws Exception;
	/**
	 * Mode 0 lists the foreign keys the table holds (imported), any other mode the keys of other
	 * tables that point at it (exported).
	 */
	public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String name, int mode) throws Exception;

	public ColumnInfo[] getIndexes(String catalog, String schemaPattern, String tableNamePattern) throws Exception;
	public RoutineMetadata[] getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws Exception;

	/**
	 * The parameters of the stored procedures that match.
	 */
	public ProcedureColumn[] getProcedureParameters(String catalog, String schema, String name) throws Exception;

	/**
	 * The functions that match.
	 */
	public RoutineMetadata[] getFunctions(String catalog, String schema, String name) throws Exception;
	/**
	 * The parameters of the functions that match.
	 */
	public ProcedureColumn[] getFunctionParameters(String catalog, String schema, String name) throws Exception;

	/**
	 * The handle returned here is what getParameterSet, fetchRows and releaseStatement expect.
	 */
	public StatementHandle prepareStatement(NamedHandle pollerInfo) throws Exception;
	public ColumnAndParameterSet getParameterSet(StatementHandle m) throws Exception;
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
