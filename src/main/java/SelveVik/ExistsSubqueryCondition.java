package SelveVik;

/**
 * The EXISTS condition over a subquery. It never folds to a constant: its value depends on the
 * rows the subquery returns. The rewriters that make it a semi join (SubqueryRewriter,
 * SemiAntiJoinRewriter) know it as NegatedCondition, which holds the subquery.
 */
public final class ExistsSubqueryCondition extends NegatedCondition
{
	public ExistsSubqueryCondition(BoundedRowSet statement)
	{
		super(statement);
	}

	/**
	 * The subquery.
	 */
	public BoundedRowSet getStatement()
	{
		return getSubQuery();
	}

	@Override
	public Object clone()
	{
		return new ExistsSubqueryCondition(getSubQuery() != null ? (BoundedRowSet) getSubQuery().clone() : null);
	}
}
