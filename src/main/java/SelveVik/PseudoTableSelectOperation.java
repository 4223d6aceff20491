package SelveVik;

/**
 * Runs a pseudo-table SELECT: the query's rows are copied into the script context, one context row
 * each.
 */
class PseudoTableSelectOperation extends AbstractQueryExecutor
{
	@Override
	protected void processResult(ResultRowCursor rs) throws Exception
	{
		loadRows(rs);
	}
}
