package SelveVik;

/**
 * Read and write pairs for catalog metadata; each setter takes the same lookup keys as its getter
 * plus the values to store under them.
 */
public interface MetadataSource2 {

	public CatalogEntry[] getCatalogs() throws Exception;

	public NameList[] getSchemas(String catalog) throws Exception;

	/**
	 * Returns Table entries for functions while getTables returns RoutineMetadata, so callers must
	 * follow the declared types rather than the names.
	 */
	public Table[] getFunctions(String catalogName, String SchemaName, String functionName, String[] types)
			throws Exception;

	public RoutineMetadata[] getTables(String catalogName, String SchemaName, String storedProcedureName) throws Exception;

	public RoutineMetadata[] getTableInfos(String catalogName, String SchemaName, String tableName) throws Exception;

	public ColumnInfo2[] getColumns(String catalogName, String SchemaName, String tableName) throws Exception;

	public ProcedureColumn[] getPrimaryKeys(String catalog, String primaryFamilyName, String primaryTableName)
			throws Exception;

	public ProcedureColumn[] getForeignKeys(String catalog, String foreignFamilyName, String foreignTableName)
			throws Exception;

	public ColumnInfo[] getTriggers(String catalog, String familyName, String tableName) throws Exception;

	public void setCatalogs(CatalogEntry[] catalogs) throws Exception;

	public void setSchemas(String catalog, NameList[] schemas) throws Exception;

	public void setFunctions(String catalogName, String schemaName, String functionName, String[] types,
			Table[] functions) throws Exception;

	public void setTables(String catalogName, String schemaName, String storedProcedureName, RoutineMetadata[] tables)
			throws Exception;

	public void setTableInfos(String catalogName, String schemaName, String tableName, RoutineMetadata[] tableInfos)
			throws Exception;

	public void setColumns(String catalogName, String schemaName, String tableName, ColumnInfo2[] columns)
			throws Exception;

	public void setPrimaryKeys(String catalog, String primaryFamilyName, String primaryTableName, ProcedureColumn[] keys)
			throws Exception;

	public void setForeignKeys(String catalog, String foreignFamilyName, String foreignTableName, ProcedureColumn[] keys)
			throws Exception;

	public void setTriggers(String catalog, String familyName, String tableName, ColumnInfo[] triggers)
			throws Exception;

}
