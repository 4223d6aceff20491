package SelveVik;

/**
 * How a table metadata lookup reads its name arguments and what it returns.
 */
public class TableQueryOptions
{
	/** List the tables of each browsable catalog and schema (ExpandCatalogSchemas). */
	public boolean expandCatalogSchemas;

	/** The catalog, schema and table names are LIKE patterns. */
	public boolean ignoreCase;

	/** Include the tables marked hidden; when off, the hidden marker filter is applied. */
	public boolean includeIndexes;

	/** Sort the result by catalog, schema and name. */
	public boolean sortTables;

	/** Rethrow a transient lookup failure rather than skip the catalog or schema. */
	public boolean ignoreErrors;

	/** Ask the metadata connection with scope enforcement only for an included catalog and schema. */
	public boolean checkCatalog;
}
