/*
 * Sits in front of a ConnectionView and answers SchemaLookup calls from per-instance Hashtables
 * keyed by makeKey over the three name parts, going to the delegate only on a miss. Columns,
 * tables and views each have their own cache, and the catalog and schema names are fetched once
 * and kept in fields. Null or empty table and view results are not stored, so those lookups reach
 * the delegate on every call. clearCache resets all of it.
 */
package SelveVik;

import java.util.Hashtable;

/**
 * Wraps a ConnectionView and memoizes column, table and view lookups per catalog/schema/name key
 * until clearCache is called.
 */
final class CachingMetadataProvider implements SchemaLookup
{
	private final ConnectionView m_delegate;
	private Hashtable<String, ColumnList> m_tableCache = new Hashtable<String, ColumnList>();
	/**
	 * Holds getTables results, keyed the same way as the other caches.
	 */
	private Hashtable<String, TableMetaDataList> m_routineCache = new Hashtable<String, TableMetaDataList>();
	private Hashtable<String, TableMetaDataList> m_viewCache = new Hashtable<String, TableMetaDataList>();
	private String m_catalogName;
	private String m_schemaName;

	public CachingMetadataProvider(ConnectionView sourceProvider) {
		m_delegate = sourceProvider;
	}

	@Override
	public ColumnDescriptor[] getColumns(String catalogName, String schemaName, String tableName) throws Exception {
		String key = SharedMetadataCache.makeKey(catalogName, schemaName, tableName);
		// Column results are stored even when empty, so a table with no columns is asked for only
		// once until clearCache.
		if (!m_tableCache.containsKey(key)) {
			m_tableCache.put(key, new ColumnList(m_delegate.findColumns(catalogName, schemaName, tableName)));
		}
		// buildIndex runs on every call, hits included, so each caller gets what buildIndex
		// produces from the cached list.
		return m_tableCache.get(key).buildIndex();
	}

	@Override
	public Table[] getTables(String subname, String name, String catalog) throws Exception {
		String key = SharedMetadataCache.makeKey(subname, name, catalog);
		if (!m_routineCache.containsKey(key)) {
			Table[] tables = new Table[0];
			// A DatabaseMetaDataImpl delegate is asked through getTableMetaData; any other
			// delegate goes through findTables.
			if (m_delegate instanceof DatabaseMetaDataImpl)
				tables = ((DatabaseMetaDataImpl)m_delegate).getTableMetaData(subname, name, catalog, false).toArray();
			else
				tables = m_delegate.findTables(subname, name, catalog);
			// A null result becomes an empty array, and neither null nor empty results are cached,
			// so the next call asks the delegate again.
			if (tables == null) {
				return new Table[0];
			}
			else if (tables.length == 0) {
				return tables;
			}
			m_routineCache.put(key, new TableMetaDataList(tables));
		}
		return m_routineCache.get(key).buildIndex();
	}

	@Override
	public Table[] getViews(String catalogName, String schemaName, String viewName) throws Exception {
		String key = SharedMetadataCache.makeKey(catalogName, schemaName, viewName);
		// Views are kept in m_viewCache, apart from tables, so a view and a table looked up with
		// the same three names do not share an entry.
		if (!m_viewCache.containsKey(key)) {
			Table[] table = new Table[0];
			if (m_delegate instanceof DatabaseMetaDataImpl)
				table = ((DatabaseMetaDataImpl)m_delegate).getTableMetaDataByType(catalogName, schemaName, viewName, false).toArray();
			else
				table = m_delegate.findViews(catalogName, schemaName, viewName);
			if (table == null) {
				return new Table[0];
			}
			else if (table.length == 0) {
				return table;
			}
			m_viewCache.put(key, new TableMetaDataList(table));
		}
		return m_viewCache.get(key).buildIndex();
	}

	@Override
	public ProcedureColumn[] getRoutines(String subname, String name, String catalog) throws Exception {
		// Always returns an empty array without asking the delegate.
		return new ProcedureColumn[0];
	}

	@Override
	public String getCatalog() {
		// A null catalog from the delegate is not remembered, so each call asks again until a
		// non-null value arrives.
		if (m_catalogName == null) {
			m_catalogName = m_delegate.getCatalog();
		}
		return m_catalogName;
	}

	@Override
	public String getSchema() {
		if (m_schemaName == null) {
			m_schemaName = m_delegate.getSchema();
		}
		return m_schemaName;
	}

	/**
	 * Drops all caches and the catalog and schema names so every later lookup goes back to the
	 * delegate.
	 */
	public void clearCache() {
		m_routineCache.clear();
		m_viewCache.clear();
		m_tableCache.clear();
		m_catalogName = null;
		m_schemaName = null;
	}
}
