package SelveVik;

/**
 * The behaviour flags a statement hands down the connection chain as the last argument of
 * fetchRows. SCHEMA_ONLY (2) asks for the result's columns only, with no rows: the pushdown code
 * marks such a query with it, and no parameter values are bound for it.
 */
final class CommandTypes {

	/** Only the structure of the result is wanted, no rows. */
	static final int SCHEMA_ONLY = 2;

	private CommandTypes() {
	}

	/** Whether the flags ask for the result's structure only. */
	static boolean isSchemaQueryType(int flags) {
		return (flags & SCHEMA_ONLY) != 0;
	}
}
