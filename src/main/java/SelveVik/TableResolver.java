/*
 * Resolves a schema source's query to a select, validates its CTEs and rewrites its references. It
 * then builds the result using whether that rewrite changed anything.
 */
package SelveVik;

class TableResolver extends AbstractTableScanner {
	/**
	 * Set by resolveHandle from the rewriter and false until then; buildResult uses it in place of
	 * its invert argument, so resolveHandle must run first.
	 */
	private boolean rewritten;

	public TableResolver(SchemaSource context, ResultReader tableProvider) {
		super(context, tableProvider);
	}

	@Override
	protected MockQueryRunner buildResult(DataAccessModel r, SchemaSource representation, boolean invert) throws Exception {
		return super.buildResult(r, representation, rewritten);
	}

	@Override
	protected BoundedRowSet resolveHandle(SchemaSource context) throws Exception {
		BoundedRowSet queryObj = context.getStatistics().getSource().asSelect();
		CloneableList columns = queryObj.getChildren();
		// Returns null when the select has no children or is neither a SelectQuery nor a
		// CompositeSelect.
		if (columns != null && columns.size() != 0) {
			if (!(queryObj instanceof SelectQuery) && !(queryObj instanceof CompositeSelect)) {
				return null;
			}
			new RecursiveCteValidator().validateCtes(queryObj.getChildren());
			ReferenceRewriter rewriter = new ReferenceRewriter();
			rewriter.rewrite(new SqlStatement(queryObj));
			rewritten = rewriter.isRewritten();
			return queryObj;
		}
		return null;
	}
}
