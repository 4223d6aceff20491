package SelveVik;

/**
 * How a function metadata lookup reads its name arguments and what it returns.
 */
public class FunctionOptions
{
	/** The catalog, schema and function names are LIKE patterns. */
	public boolean usePatterns;

	/** List the functions of each catalog and schema when no exact name is given. */
	public boolean expand;

	/** Include the functions marked hidden. */
	public boolean includeHidden;

	/** Sort the result by catalog, schema and name. */
	public boolean sorted;

	/** Fail on a lookup error rather than skip the entry. */
	public boolean strict;

	// What sys_procedures asks for; the routine lookups do not read these yet.
	public boolean includeMetadata;

	public boolean quoteNames;

	// What sys_functions asks for; the routine lookups do not read these yet.
	public boolean includeProcedures;

	public boolean includeFunctions;

	public boolean includeDetails;
}
