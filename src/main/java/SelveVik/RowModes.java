package SelveVik;

/**
 * Tests on the row mode of a paged cursor: the command behaviour flags a statement hands down as
 * the last argument of fetchRows (see CommandTypes; the values of ADO.NET's CommandBehavior).
 * SchemaOnly (2) wants no rows, so nothing is paged; SingleRow (8) wants the first row only, so
 * paging stops after the first page.
 */
final class RowModes {

	static final int SINGLE_ROW = 8;

	private RowModes() {
	}

	static boolean isNoPaging(int rowMode) {
		return CommandTypes.isSchemaQueryType(rowMode);
	}

	static boolean isManualPaging(int rowMode) {
		return (rowMode & SINGLE_ROW) != 0;
	}

	/** Whether the cursor pages on, so a page cache is worth keeping. */
	static boolean usesPageCache(int rowMode) {
		return !isNoPaging(rowMode) && !isManualPaging(rowMode);
	}

	// The names PagedResultSet uses.
	static boolean isEmptyMode(int rowMode) {
		return isNoPaging(rowMode);
	}

	static boolean isFirstMode(int rowMode) {
		return isManualPaging(rowMode);
	}
}
