package SelveVik;

/**
 * Read and write pairs for catalog metadata; each setter takes the same lookup keys as its getter
 * plus the values to store under them.
 */
public interface MetadataSource2 {

	public CatalogEntry[] getCatalogs() throws Exception;

	public NameList[] getSchemas(String catalog) throws Exception;

	public Table[] getTableEntries(String catalogName, String SchemaName, String tableName, String[] types)
			throws Exception;

	public RoutineMetadata[] getProcedureEntries(String catalogName, String SchemaName, String storedProcedureName) throws Exception;

	public RoutineMetadata[] getFunctionEntries(String catalogName, String SchemaName, String functionName) throws Exception;

	public ColumnDescriptor[] getColumns(String catalogName, String SchemaName, String tableName) throws Exception;

	public ProcedureColumn[] getProcedureParameterEntries(String catalog, String schema, String procedureName)
			throws Exception;

	public ProcedureColumn[] getFunctionParameterEntries(String catalog, String schema, String functionName)
			throws Exception;

	public ColumnInfo[] getIndexEntries(String catalog, String schema, String tableName) throws Exception;

	public void setCatalogs(CatalogEntry[] catalogs) throws Exception;

	public void setSchemas(String catalog, NameList[] schemas) throws Exception;

	public void setTableEntries(String catalogName, String schemaName, String tableName, String[] types,
			Table[] tables) throws Exception;

	public void setProcedureEntries(String catalogName, String schemaName, String storedProcedureName, RoutineMetadata[] procedures)
			throws Exception;

	public void setFunctionEntries(String catalogName, String schemaName, String functionName, RoutineMetadata[] functions)
			throws Exception;

	public void setColumns(String catalogName, String schemaName, String tableName, ColumnDescriptor[] columns)
			throws Exception;

	public void setProcedureParameterEntries(String catalog, String schema, String procedureName, ProcedureColumn[] parameters)
			throws Exception;

	public void setFunctionParameterEntries(String catalog, String schema, String functionName, ProcedureColumn[] parameters)
			throws Exception;

	public void setIndexEntries(String catalog, String schema, String tableName, ColumnInfo[] indexes)
			throws Exception;

}
