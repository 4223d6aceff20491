package SelveVik;

/**
 * A connection's metadata cache: the entries of MetadataSource2, the locks that guard them, and
 * the invalidation of stale entries. CachedMetadataProvider reads them through the members below
 * (getTables, putProcedures, getLock...), which map onto MetadataSource2's entries.
 */
public abstract class AbstractMetadataCache implements MetadataSource2, LifecycleListener {
	protected final DatabaseMetaDataImpl config;

	protected AbstractMetadataCache(DatabaseMetaDataImpl config) {
		this.config = config;
	}

	/** The connection starts using the cache. */
	public abstract void initialize() throws Exception;

	/** The connection stops using the cache. */
	public abstract void shutdown() throws Exception;

	/**
	 * Drops cached entries; kind is ROOT, CATALOG, SCHEMA, TABLE, PROCEDURE or FUNCTION, and detail
	 * names the table entries (COLUMNS, INDEXES... or *).
	 */
	public abstract void removeEntries(String catalog, String schema, String name, String kind, String detail) throws Exception;

	/** Drops every cached entry. */
	public abstract void clearCache() throws Exception;

	/** The lock held while the entry of this kind is read or filled. */
	public abstract Object getCachedValue(String catalog, String schema, String name, String kind) throws Exception;

	/** The lock held while the entry of this kind is written. */
	public abstract Object setCachedValue(String catalog, String schema, String name, String kind) throws Exception;

	/** The capability bits, MetadataCapabilities. */
	public abstract long getVersion();

	// LifecycleListener: a reset of the whole cache, of this connection's entries, or of one table
	// that a statement changed (the node is built by builderOf(catalog, schema, table)).

	@Override
	public void start() throws Exception {
		clearCache();
	}

	@Override
	public void stop() throws Exception {
		removeEntries(null, null, null, "ROOT", null);
	}

	@Override
	public void handle(TableSource table) throws Exception {
		removeEntries(table.getSchema(), table.getTable(), table.getName(), "TABLE", "*");
	}

	// CachedMetadataProvider's names.

	public void commit() throws Exception {
		shutdown();
	}

	public long getCapabilities() {
		return getVersion();
	}

	public Object getLock(String kind, String catalog, String schema, String name) throws Exception {
		return getCachedValue(catalog, schema, name, kind);
	}

	public Object getWriteLock(String kind, String catalog, String schema, String name) throws Exception {
		return setCachedValue(catalog, schema, name, kind);
	}

	public void rollbackEntity(String catalog, String schema, String name, String kind, String detail) throws Exception {
		removeEntries(catalog, schema, name, kind, detail);
	}

	public void putCatalogs(CatalogEntry[] catalogs) throws Exception {
		setCatalogs(catalogs);
	}

	public void putSchemas(String catalog, NameList[] schemas) throws Exception {
		setSchemas(catalog, schemas);
	}

	public Table[] getTables(String catalog, String schema, String table, String[] tableTypes) throws Exception {
		return getTableEntries(catalog, schema, table, tableTypes);
	}

	public void putTables(String catalog, String schema, String table, String[] tableTypes, Table[] tables) throws Exception {
		setTableEntries(catalog, schema, table, tableTypes, tables);
	}

	public void putColumns(String catalog, String schema, String table, ColumnDescriptor[] columns) throws Exception {
		setColumns(catalog, schema, table, columns);
	}

	public ColumnInfo[] getIndexes(String catalog, String schema, String table) throws Exception {
		return getIndexEntries(catalog, schema, table);
	}

	public void putIndexes(String catalog, String schema, String table, ColumnInfo[] indexes) throws Exception {
		setIndexEntries(catalog, schema, table, indexes);
	}

	public RoutineMetadata[] getProcedures(String catalog, String schema, String procedure) throws Exception {
		return getProcedureEntries(catalog, schema, procedure);
	}

	// A source with no procedures may answer null (CachedMetadataProvider logs it as 0 results, and
	// SharedMetadataCache.putSpParameters keeps it as none); the cache's own members take none as an
	// empty array.
	public void putProcedures(String catalog, String schema, String procedure, RoutineMetadata[] procedures) throws Exception {
		setProcedureEntries(catalog, schema, procedure, procedures == null ? new RoutineMetadata[0] : procedures);
	}

	public ProcedureColumn[] getProcedureParameters(String catalog, String schema, String procedure) throws Exception {
		return getProcedureParameterEntries(catalog, schema, procedure);
	}

	public void putProcedureParameters(String catalog, String schema, String procedure, ProcedureColumn[] parameters) throws Exception {
		setProcedureParameterEntries(catalog, schema, procedure, parameters == null ? new ProcedureColumn[0] : parameters);
	}

	public RoutineMetadata[] getFunctions(String catalog, String schema, String function) throws Exception {
		return getFunctionEntries(catalog, schema, function);
	}

	public void putFunctions(String catalog, String schema, String function, RoutineMetadata[] functions) throws Exception {
		setFunctionEntries(catalog, schema, function, functions);
	}

	public ProcedureColumn[] getFunctionParameters(String catalog, String schema, String function) throws Exception {
		return getFunctionParameterEntries(catalog, schema, function);
	}

	public void putFunctionParameters(String catalog, String schema, String function, ProcedureColumn[] parameters) throws Exception {
		setFunctionParameterEntries(catalog, schema, function, parameters);
	}
}
