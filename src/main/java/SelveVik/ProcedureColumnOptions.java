package SelveVik;

/**
 * How a procedure parameter lookup reads its name arguments and which columns it keeps.
 */
public class ProcedureColumnOptions extends FunctionOptions
{
	/** Keep the result set columns (Direction 3). */
	public boolean includeResultColumns;

	/** Keep the return value (Direction 5). */
	public boolean includeReturnValue;

	/** Keep the wildcard column "*". */
	public boolean includeWildcardColumns;

	// What sys_procedureparameters asks for; the parameter lookup does not read these yet.
	public boolean includeParameters;

	public boolean includeSystem;

	public boolean resolveTypes;

	public boolean includeAttributes;

	public boolean includeDefaults;

	// The parameter directions CatalogAdapter asks for (unknown, in, in-out, out); the lookup
	// keeps every parameter whatever these say.
	public boolean includeUnknown;

	public boolean includeIn;

	public boolean includeInOut;

	public boolean includeOut;
}
