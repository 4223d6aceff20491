package SelveVik;

/**
 * An interface for methods returning details and metadata about database objects such as tables.
 */

public interface SchemaLookup
{
	/**
	 * Gets the list of columns for a given table and schema.
	 * 
	 * @param catalog Name of the catalog
	 * @param schema Name of the schema
	 * @param tablename Name of the table
	 * @return List of columns for table
	 * @throws Exception
	 *            Thrown if errors occur
	 */
	public ColumnDescriptor[] getColumns(String catalog, String schema, String tablename) throws Exception;

	/**
	 * Returns the list of tables.
	 * 
	 * @param catalog Name of the catalog
	 * @param schema Name of the schema
	 * @param tableName Name of the table
	 * @return List of tables.
	 * @throws Exception Thrown if errors occur.
	 */
	public Table[] getTables(String catalog, String schema, String tableName) throws Exception;

	/**
	 * Returns the list of views.
	 * 
	 * @param catalog Name of the catalog
	 * @param schema Name of the schema
	 * @param viewname Name of the view
	 * @return List of views.
	 * @throws Exception Thrown if errors occur.
	 */
	public Table[] getViews(String catalog, String schema, String viewname) throws Exception;

	/**
	 * Returns the list of routines for a given schema.
	 * 
	 * @param catalog Catalog name
	 * @param schema Schema name
	 * @param name Name of the routine
	 * @return List of routines.
	 * @throws Exception Thrown if errors occur.
	 */
	public ProcedureColumn[] getRoutines(String catalog, String schema, String name) throws Exception;

	/**
	 * Returns the name of the current catalog.
	 */
	public String getCatalog();

	/**
	 * Returns the name of the current schema.
	 */
	public String getSchema();

}
