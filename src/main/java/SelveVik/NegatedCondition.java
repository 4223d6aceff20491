package SelveVik;

/**
 * An {@code EXISTS (subquery)} condition. The subquery is also kept wrapped as an operand node,
 * as the other subquery conditions do.
 */
public class NegatedCondition extends AbstractUpdateCommand
{
	private final BoundedRowSet subQuery;
	private final SourceWrapper operand;

	public NegatedCondition(BoundedRowSet subQuery)
	{
		this.subQuery = subQuery;
		this.operand = new SourceWrapper(subQuery);
	}

	public BoundedRowSet getSubQuery()
	{
		return subQuery;
	}

	public AbstractNode getOperand()
	{
		return operand;
	}

	/**
	 * Whether rows exist is only known by running the subquery, so the condition never folds.
	 */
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
		return new NegatedCondition(subQuery == null ? null : (BoundedRowSet) subQuery.clone());
	}
}
