package SelveVik;

/**
 * SELECT items INTO table FROM ...: a select whose rows go into a new table.
 */
public class SelectIntoStatement extends SelectQuery
{
	private QueryNode2 target;

	public SelectIntoStatement(SqlNodeVisitor owner, QueryNode2 target)
	{
		super(owner);
		this.target = target;
	}

	/** The table the rows go into. */
	public QueryNode2 getTarget()
	{
		return target;
	}

	public void setTarget(QueryNode2 target)
	{
		this.target = target;
	}

	@Override
	public void accept(ExpressionVisitor visitor) throws Exception
	{
		if (target != null)
			target.accept(visitor);
		super.accept(visitor);
	}

	@Override
	public Object clone()
	{
		SelectIntoStatement result = new SelectIntoStatement(null, null);
		result.copyFrom(this);
		return result;
	}

	@Override
	protected void copyFrom(ResultNode source)
	{
		super.copyFrom(source);
		QueryNode2 from = ((SelectIntoStatement) source).target;
		target = from == null ? null : (QueryNode2) from.clone();
	}
}
