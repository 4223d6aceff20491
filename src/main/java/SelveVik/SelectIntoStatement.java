package SelveVik;

/**
 * SELECT items INTO table FROM ...: a select whose rows go into a new table.
 */
public class SelectIntoStatement extends SelectQuery
{
	private TableSource target;

	public SelectIntoStatement(SqlNodeVisitor owner, TableSource target)
	{
		super(owner);
		this.target = target;
	}

	/** The table the rows go into. */
	public TableSource getTarget()
	{
		return target;
	}

	public void setTarget(TableSource target)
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
		TableSource from = ((SelectIntoStatement) source).target;
		target = from == null ? null : (TableSource) from.clone();
	}
}
