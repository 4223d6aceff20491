package SelveVik;

/**
 * The DELETE statement: DELETE [FROM] table [WHERE condition]. The rows to delete may also come
 * from a nested query.
 */
public class DeleteStatement extends ResultNode
{
	private AbstractUpdateCommand whereClause;

	/**
	 * The query the rows to delete come from, or null.
	 */
	private BoundedRowSet query;

	public DeleteStatement()
	{
		this((SqlNodeVisitor) null);
	}

	public DeleteStatement(SqlNodeVisitor owner)
	{
		super(owner);
	}

	/**
	 * Parses the statement; the DELETE keyword is the next token.
	 */
	public DeleteStatement(SqlTokenReader reader, SqlNodeVisitor owner) throws Exception
	{
		super(owner);

		reader.nextToken();
		// FROM is optional
		if (reader.peekToken().matchesText("FROM"))
			reader.nextToken();

		Token token = reader.peekToken();
		if (token.isEmptyToken())
			throw reader.syntaxError(ErrorChainFactory.localize("Expected table name but statement ended prematurely."));
		if (token.matchesText("WHERE"))
			throw reader.syntaxError(ErrorChainFactory.localize("Expected table name before WHERE keyword."));

		TableSource table = RoutineParser.parseTableRef(reader, owner);
		this.label = table.getName();
		this.root = TableSource.builderOf(table.getSchema(), table.getTable(), this.label).setAlias(table.getAlias())
				.build();

		if (!reader.isAtEnd() && reader.peekToken().matchesText("WHERE"))
			this.whereClause = RoutineParser.parseWhere(reader, this);
	}

	@Override
	public void accept(ExpressionVisitor visitor) throws Exception
	{
		visitor.visitTable(this);
		if (root != null)
			root.accept(visitor);
		if (query != null)
			query.accept(visitor);
		if (whereClause != null)
			whereClause.execute(visitor);
	}

	@Override
	public AbstractUpdateCommand getFallback()
	{
		return whereClause;
	}

	@Override
	public void attachFallback(AbstractUpdateCommand condition)
	{
		this.whereClause = condition;
	}

	/**
	 * Adds a condition: it is ANDed with any existing one.
	 */
	@Override
	public void detachFallback(AbstractUpdateCommand condition)
	{
		if (this.whereClause == null)
			this.whereClause = condition;
		else
			this.whereClause = new AndCondition(this.whereClause, LogicalOp.And, condition);
	}

	// Other names the callers use for the WHERE condition and the table.

	public AbstractUpdateCommand getWhere()
	{
		return whereClause;
	}

	public AbstractUpdateCommand getCondition()
	{
		return whereClause;
	}

	public void setWhere(AbstractUpdateCommand condition)
	{
		attachFallback(condition);
	}

	public void setWhereCondition(AbstractUpdateCommand condition)
	{
		attachFallback(condition);
	}

	public void setTable(TableSource table)
	{
		setRoot(table);
	}

	public void setTarget(TableSource table)
	{
		setRoot(table);
	}

	public BoundedRowSet getQuery()
	{
		return query;
	}

	public BoundedRowSet getWhereQuery()
	{
		return query;
	}

	public void setSource(BoundedRowSet query)
	{
		this.query = query;
	}

	@Override
	public Object clone()
	{
		DeleteStatement copy = new DeleteStatement((SqlNodeVisitor) null);
		copy.copyFrom(this);
		return copy;
	}

	@Override
	protected void copyFrom(ResultNode source)
	{
		super.copyFrom(source);
		DeleteStatement other = (DeleteStatement) source;
		this.whereClause = other.whereClause == null ? null : (AbstractUpdateCommand) other.whereClause.clone();
		this.query = other.query == null ? null : (BoundedRowSet) other.query.clone();
	}
}
