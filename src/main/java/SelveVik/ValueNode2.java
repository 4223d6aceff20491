package SelveVik;

/**
 * The EXISTS condition over a subquery. It never folds to a constant: its value depends on the
 * rows the subquery returns. The rewriters that make it a semi join (SubqueryRewriter,
 * SemiAntiJoinRewriter) know it as NegatedCondition.
 */
public final class ValueNode2 extends NegatedCondition
{
	private final BoundedRowSet statement;

	public ValueNode2(BoundedRowSet statement)
	{
		super(statement);
		this.statement = statement;
	}

	/**
	 * The subquery.
	 */
	public BoundedRowSet getStatement()
	{
		return statement;
	}

	@Override
	public boolean canHandle(boolean strict)
	{
		return false;
	}

	@Override
	public TypedValue createAction(boolean strict)
	{
		return TypedValue.nullValue();
	}

	@Override
	public void execute(ExpressionVisitor visitor) throws Exception
	{
		visitor.visitGrant(this);
	}

	@Override
	public Object clone()
	{
		return new ValueNode2(statement != null ? (BoundedRowSet) statement.clone() : null);
	}
}
