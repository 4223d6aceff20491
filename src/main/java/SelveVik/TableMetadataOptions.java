package SelveVik;

/**
 * The table lookup options under the name the system tables and the key lookups use.
 */
public class TableMetadataOptions extends TableQueryOptions
{
	// The object kinds sys_tables asks for; the table lookup does not read them yet.
	public boolean includeSynonyms;

	public boolean includeTables;

	public boolean includeViews;

	public boolean includeProcedures;

	// What sys_schemafiles asks for; the table lookup does not read these yet.
	public boolean needsDetails;

	public boolean needsColumns;

	public boolean needsForeignKeys;
}
