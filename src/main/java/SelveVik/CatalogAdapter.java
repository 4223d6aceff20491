/*
 * Implements SchemaLookup by forwarding each call to a DatabaseMetaDataImpl. Column, catalog and
 * schema requests pass straight through, tables and views come from two different table-metadata
 * calls converted to arrays, and routine lookups first build a ProcedureColumnOptions that chooses
 * which parameter kinds are reported.
 */
package SelveVik;

/**
 * Adapter over {@link DatabaseMetaDataImpl}.
 */
public class CatalogAdapter implements SchemaLookup
{
	/**
	 * Every lookup is answered by this instance.
	 */
	private final DatabaseMetaDataImpl delegate;

	public CatalogAdapter(DatabaseMetaDataImpl delegate)
	{
		this.delegate = delegate;
	}

	@Override
	public ColumnDescriptor[] getColumns(String catalog, String schemaPattern, String tableNamePattern) throws Exception
	{
		return delegate.getColumns(catalog, schemaPattern, tableNamePattern);
	}

	@Override
	public ProcedureColumn[] getRoutines(String catalog, String schemaPattern, String procedureNamePattern) throws Exception
	{
		// Reports IN, INOUT, OUT and result columns, but leaves out unknown kinds and return
		// values.
		ProcedureColumnOptions details = new ProcedureColumnOptions();
		details.includeUnknown = false;
		details.includeIn = true;
		details.includeInOut = true;
		details.includeResultColumns = true;
		details.includeOut = true;
		details.includeReturnValue = false;

		return delegate.getProcedureColumns(catalog, schemaPattern, procedureNamePattern, details);
	}

	@Override
	public Table[] getTables(String catalog, String schemaPattern, String tableNamePattern) throws Exception
	{
		return delegate.getTableMetaData(catalog, schemaPattern, tableNamePattern, false).toArray();
	}

	@Override
	public Table[] getViews(String catalog, String schemaPattern, String tableNamePattern) throws Exception
	{
		// Views use the by-type variant, while getTables uses getTableMetaData.
		return delegate.getTableMetaDataByType(catalog, schemaPattern, tableNamePattern, false).toArray();
	}

	@Override
	public String getCatalog()
	{
		return delegate.getCatalog();
	}

	@Override
	public String getSchema()
	{
		return delegate.getSchema();
	}
}
