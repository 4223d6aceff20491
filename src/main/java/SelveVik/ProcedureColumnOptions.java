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
}
