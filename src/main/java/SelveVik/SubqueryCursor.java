package SelveVik;

import java.util.List;

/**
 * A sub-query that yields a single value.
 */
class SubqueryCursor extends MultiSourceSelect {
	
	private boolean scrollable;
	private int mode;
	private ResultColumnInfo cache;

    public SubqueryCursor(boolean scrollable, List<DelegatingStatement> pageState, SourceWrapper stmt, String vc, SqlExpression cc, boolean caseSensitiveIdents, DataAccessModel dataValue2s, final QueryExecutionContext ec)
		throws Exception
	{
        super(pageState, stmt, vc, cc, caseSensitiveIdents, dataValue2s, ec);
		this.scrollable = scrollable;
		mode = ec.getIsolationLevel();
	}

    @Override
    protected AbstractSelectItem createExecutor(SourceWrapper stmt, String vc, SqlExpression cc, boolean caseSensitiveIdents, DataAccessModel dataValue2s, final QueryExecutionContext ec) throws Exception {
    	return new SubqueryCursor(scrollable, copyColumns(), stmt, vc, cc, caseSensitiveIdents, dataValue2s, ec);
    }
    
	/**
	 * Reads the single value of the sub-query; throws if the sub-query yields more than one row.
	 */
	@Override
	protected TreeNode2 buildResult(ResultRowCursor rows) throws Exception {
		
		ColumnDescriptor column = rows.getColumns()[0];
		
		// isAfterLast steps to the next row: a value is built only when rows has a first row;
		// otherwise the result is the NULL value.
		TreeNode2 value2 = rows.isAfterLast() ? new BaseNode2(
			rows.getObject(0), 
			column.getDataType(),
			getContext().isCaseSensitive()) : StatusCode.NULL_VALUE;
		
		// A second row means the sub-query yields a set of rows, which is an error.
		if (rows.isAfterLast())
			throw ErrorChainFactory.create(new ErrorDetails("Sub-query result cannot be a set of rows: " + 
				DatabaseDriver.getDefault().toSql(getQuery())));

		// Column info is cached from the first evaluation and reused by computeInfo.
		if (cache == null) 
			cache = createInfo(-1, column);	

		return value2;
	}

	@Override
	public boolean isConstant() {
		return scrollable;
	}

	@Override
	protected ResultColumnInfo computeInfo(final int coord, final int columnIdx) throws Exception {
		if (isConstant())
			return super.computeInfo(coord, columnIdx);
		
		// Without a cached column, the query is evaluated once in mode 2 to fill it, and the
		// finally block restores the context's isolation level.
		if (cache == null)
			try {
				mode = 2;
				evaluate(false);
			} finally {
				mode = getContext().getIsolationLevel();
			}
		return createInfo(coord, cache);
	}

	@Override
	protected ResultRowCursor runSubQuery(boolean scrollable, int mode) throws Exception {
		// The mode argument is ignored; the field is used so that computeInfo can override it for
		// that one call.
		return super.runSubQuery(scrollable, this.mode);
	}
}
