package SelveVik;

/**
 * Clears the auto-increment flag on the columns of a table definition that
 * declares more than one auto-increment column.
 */
class EnclosureFilter extends SchemaQualifyingRewriter {

	private int enclosureCount;

	public EnclosureFilter(AbstractDbDataAccess commandContext, boolean keepSchema,
			boolean keepCatalog) {
		super(commandContext, keepSchema, keepCatalog);
	}

	@Override
	protected boolean walkDataElement(ResultNode stmt) throws Exception {
		// Reset on every statement so a count from an earlier table cannot leak into a later one.
		enclosureCount = 0;
		if (stmt instanceof CreateTableStatement) {
			CreateTableStatement ddl = (CreateTableStatement) stmt;
			for (DdlColumnDefinition column : ddl.getColumns()) {
				if (column.primaryKey) {
					enclosureCount++;
				}
			}
		}
		// The count must be complete before the columns are rewritten by the superclass, which
		// calls rewriteTopLevel.
		return super.walkDataElement(stmt);
	}

	@Override
	protected DdlColumnDefinition rewriteTopLevel(DdlColumnDefinition column)
			throws Exception {
		// A table with only one auto-increment column keeps it.
		if (column.primaryKey && (enclosureCount > 1)) {
			// More than one auto-increment column in this table, so the
			// auto-increment clause is removed
			column.primaryKey = false;
		}
		return super.rewriteTopLevel(column);
	}

}
