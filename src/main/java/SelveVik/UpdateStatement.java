package SelveVik;

/**
 * The UPDATE statement: UPDATE table SET column = value, ... [FROM table, ...] [WHERE condition].
 * The rows to update may also come from a nested query.
 */
public class UpdateStatement extends ResultNode
{
	/**
	 * The SET list: one NamedColumn a column, holding the value assigned to it.
	 */
	private CloneableList<NamedTypeBase> setClause = new CloneableList<NamedTypeBase>();

	/**
	 * The tables of the FROM clause, or null when there is none.
	 */
	private CloneableList<TableSource> fromTables;

	/**
	 * The query the new values come from, or null.
	 */
	private BoundedRowSet selectSource;

	private AbstractUpdateCommand whereClause;

	public UpdateStatement(SqlNodeVisitor owner)
	{
		super(owner);
	}

	/**
	 * Parses the statement; the UPDATE keyword is the next token.
	 */
	public UpdateStatement(SqlTokenReader reader, SqlNodeVisitor owner) throws Exception
	{
		super(owner);

		reader.nextToken();

		Token token = reader.peekToken();
		if (token.isEmptyToken())
			throw reader.syntaxError(ErrorChainFactory.localize("Expected table name but statement ended prematurely."));

		TableSource table = RoutineParser.parseTableRef(reader, owner);
		this.label = table.getName();
		this.root = TableSource.builderOf(table.getSchema(), table.getTable(), this.label).setAlias(table.getAlias())
				.build();

		reader.skipToken("SET");
		this.setClause = MergeStatement.parseSetList(reader, this);

		if (!reader.isAtEnd() && reader.peekToken().matchesText("FROM"))
		{
			reader.nextToken();
			this.fromTables = new CloneableList<TableSource>();
			while (true)
			{
				this.fromTables.add(RoutineParser.parseTableRef(reader, owner));
				if (reader.isAtEnd() || !reader.peekToken().matchesText(","))
					break;
				reader.nextToken();
			}
		}

		if (!reader.isAtEnd() && reader.peekToken().matchesText("WHERE"))
			this.whereClause = RoutineParser.parseWhere(reader, this);
	}

	@Override
	public void accept(ExpressionVisitor visitor) throws Exception
	{
		visitor.visitTable(this);
		if (setClause != null)
		{
			for (NamedTypeBase column : setClause)
				column.accept(visitor);
		}
		if (root != null)
			root.accept(visitor);
		if (fromTables != null)
		{
			for (TableSource table : fromTables)
				table.accept(visitor);
		}
		if (selectSource != null)
			selectSource.accept(visitor);
		if (whereClause != null)
			whereClause.execute(visitor);
	}

	@Override
	public CloneableList<NamedTypeBase> createEntries()
	{
		return setClause == null ? super.createEntries() : setClause;
	}

	@Override
	public void attachEntries(CloneableList<NamedTypeBase> entries)
	{
		this.setClause = entries;
	}

	// Other names the callers use for the SET list.

	public CloneableList<NamedTypeBase> getSetClause()
	{
		return createEntries();
	}

	public CloneableList<NamedTypeBase> getItems()
	{
		return createEntries();
	}

	public CloneableList<NamedTypeBase> getEntries()
	{
		return createEntries();
	}

	public CloneableList<NamedTypeBase> getColumns()
	{
		return createEntries();
	}

	public void setColumns(CloneableList<NamedTypeBase> columns)
	{
		attachEntries(columns);
	}

	public void setAssignments(CloneableList<NamedTypeBase> columns)
	{
		attachEntries(columns);
	}

	public CloneableList<TableSource> getFromTables()
	{
		return fromTables;
	}

	public CloneableList<TableSource> getFromItems()
	{
		return fromTables;
	}

	public void setFromTables(CloneableList<TableSource> tables)
	{
		this.fromTables = tables;
	}

	public BoundedRowSet getSelectSource()
	{
		return selectSource;
	}

	public BoundedRowSet getQuery()
	{
		return selectSource;
	}

	public void setSelectSource(BoundedRowSet source)
	{
		this.selectSource = source;
	}

	public void setTable(TableSource table)
	{
		setRoot(table);
	}

	public String getTableName()
	{
		return root != null ? root.getName() : null;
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

	public AbstractUpdateCommand getWhereClause()
	{
		return whereClause;
	}

	public void setWhere(AbstractUpdateCommand condition)
	{
		attachFallback(condition);
	}

	@Override
	public Object clone()
	{
		UpdateStatement copy = new UpdateStatement((SqlNodeVisitor) null);
		copy.copyFrom(this);
		return copy;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void copyFrom(ResultNode source)
	{
		super.copyFrom(source);
		UpdateStatement other = (UpdateStatement) source;
		this.setClause = other.setClause == null ? null : (CloneableList<NamedTypeBase>) other.setClause.clone();
		this.fromTables = other.fromTables == null ? null : (CloneableList<TableSource>) other.fromTables.clone();
		this.selectSource = other.selectSource == null ? null : (BoundedRowSet) other.selectSource.clone();
		this.whereClause = other.whereClause == null ? null : (AbstractUpdateCommand) other.whereClause.clone();
	}
}
