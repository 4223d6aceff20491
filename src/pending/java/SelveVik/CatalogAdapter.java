package SelveVik;

/**
 * Adapter over {@link DatabaseMetaDataImpl}.
 */
public class CatalogAdapter implements MetadataSource4
{
	private final DatabaseMetaDataImpl delegate;

	public CatalogAdapter(DatabaseMetaDataImpl delegate)
	{
		this.delegate = delegate;
	}

	@Override
	public ColumnInfo2[] getColumns(String catalog, String schemaPattern, String tableNamePattern) throws Exception
	{
		return delegate.listColumns(catalog, schemaPattern, tableNamePattern);
	}

	@Override
	public ProcedureColumn[] getRoutines(String catalog, String schemaPattern, String procedureNamePattern) throws Exception
	{
		// Only the in, in-out, out and result columns of a routine are asked for; unknown and
		// return columns are left out.
		ProcedureColumnFilter details = new ProcedureColumnFilter();
		details.includeUnknown = false;
		details.includeIn = true;
		details.includeInOut = true;
		details.includeResult = true;
		details.includeOut = true;
		details.includeReturn = false;

		return delegate.getProcedureColumns(catalog, schemaPattern, procedureNamePattern, details);
	}

	@Override
	public Table[] getTables(String catalog, String schemaPattern, String tableNamePattern) throws Exception
	{
		// The false flag is passed unchanged to the delegate for both tables and views.
		return delegate.findTables(catalog, schemaPattern, tableNamePattern, false).toTableArray();
	}

	@Override
	public Table[] getViews(String catalog, String schemaPattern, String tableNamePattern) throws Exception
	{
		return delegate.findViews(catalog, schemaPattern, tableNamePattern, false).toTableArray();
	}

	@Override
	public String getCatalog()
	{
		return delegate.getCatalogName();
	}

	@Override
	public String getSchema()
	{
		return delegate.getSchemaName();
	}
}
