package SelveVik;

/**
 * The REPLICATE statement:
 * <pre>
 * REPLICATE { ALL | TABLES table, ... | name [(column definitions)] } [WITH option = value, ...] [query]
 *     [EXCLUDE TABLES table, ...] [EXCLUDE COLUMNS table.column, ...]
 * </pre>
 * The name is the table copied; when a query follows it, the name is the table the query's rows
 * go to, and the column definitions, as in CREATE TABLE, give its columns. A query with no name
 * goes to a table named like its source table.
 */
public class SyncCriteria extends ResultNode
{
	private boolean allTables;
	private CloneableList<TableSource> tables = new CloneableList<TableSource>();
	private ResultNode query;
	private CloneableList<NamedExpression> values = new CloneableList<NamedExpression>();
	private CloneableList<DdlColumnDefinition> columnDefinitions = new CloneableList<DdlColumnDefinition>();
	private CloneableList<TableSource> excludedTables = new CloneableList<TableSource>();
	private CloneableList<NamedTypeBase> excludedColumns = new CloneableList<NamedTypeBase>();

	public SyncCriteria(SqlNodeVisitor owner)
	{
		super(owner);
	}

	/**
	 * Parses the statement; the REPLICATE keyword is the next token.
	 */
	public SyncCriteria(SqlTokenReader reader, SqlNodeVisitor owner) throws Exception
	{
		super(owner);
		reader.skipToken("REPLICATE");

		Token token = reader.peekToken();
		if (token.isEmptyToken() || token.isDelimiter())
			throw reader.syntaxError(ErrorChainFactory.localize("Expected table name but statement ended prematurely."));
		if (token.isKeyword("ALL"))
		{
			reader.nextToken();
			allTables = true;
		}
		else if (token.isKeyword("TABLES"))
		{
			reader.nextToken();
			tables = parseTables(reader, owner);
		}
		else if (!isQueryStart(token))
		{
			setTable(RoutineParser.parseTableName(reader, owner));
			// "(" starts the column definitions unless a query in parentheses follows
			Token[] next = reader.peekTokens(2);
			if (next[0].type == TokenType.Open && !isQueryStart(next[1]))
				RoutineParser.parseColumns(reader, columnDefinitions, owner);
		}

		if (reader.peekToken().isKeyword("WITH"))
		{
			reader.nextToken();
			values = RoutineParser.parseOptions(reader, this);
		}

		if (isQueryStart(reader.peekToken()))
		{
			if (allTables || tables.size() > 0)
				throw reader.syntaxError(ErrorChainFactory.localize("A query cannot follow REPLICATE ALL or REPLICATE TABLES."));
			query = RoutineParser.parseQuery(reader, owner);
			if (root == null)
				setTable(query.getRoot());
		}

		while (reader.peekToken().isKeyword("EXCLUDE"))
		{
			reader.nextToken();
			if (reader.peekToken().isKeyword("COLUMNS"))
			{
				reader.nextToken();
				while (true)
				{
					excludedColumns.add(RoutineParser.parseColumnName(reader, this));
					if (!reader.peekToken().isSymbol(","))
						break;
					reader.nextToken();
				}
			}
			else
			{
				reader.skipToken("TABLES");
				excludedTables.addAll(parseTables(reader, owner));
			}
		}
	}

	private static boolean isQueryStart(Token token)
	{
		return token.type == TokenType.Open || token.isKeyword("SELECT");
	}

	private static CloneableList<TableSource> parseTables(SqlTokenReader reader, SqlNodeVisitor owner) throws Exception
	{
		CloneableList<TableSource> list = new CloneableList<TableSource>();
		while (true)
		{
			list.add(RoutineParser.parseTableName(reader, owner));
			if (!reader.peekToken().isSymbol(","))
				break;
			reader.nextToken();
		}
		return list;
	}

	/**
	 * The table named after REPLICATE: the table copied, or the target of the query.
	 */
	public void setTable(TableSource table)
	{
		root = table;
		label = table == null ? null : table.getName();
	}

	/**
	 * The name of the table the rows go to.
	 */
	public String getTargetName()
	{
		if (root != null)
			return root.getName();
		return query == null || query.getRoot() == null ? null : query.getRoot().getName();
	}

	/**
	 * Every table and view of the source is copied (REPLICATE ALL).
	 */
	public boolean isAllTables()
	{
		return allTables;
	}

	public void setAllTables(boolean allTables)
	{
		this.allTables = allTables;
	}

	/**
	 * The tables listed by REPLICATE TABLES; empty otherwise.
	 */
	public CloneableList<TableSource> getTables()
	{
		return tables;
	}

	/**
	 * The query whose rows are copied, or null when a whole table is.
	 */
	public ResultNode getQuery()
	{
		return query;
	}

	public void setQuery(ResultNode query)
	{
		this.query = query;
	}

	/**
	 * The WITH options, name = value.
	 */
	public CloneableList<NamedExpression> getValues()
	{
		return values;
	}

	public void setValues(CloneableList<NamedExpression> values)
	{
		this.values = values;
	}

	/**
	 * The column definitions given after the name; empty when there are none.
	 */
	public CloneableList<DdlColumnDefinition> getColumnDefinitions()
	{
		return columnDefinitions;
	}

	public void setColumnDefinitions(CloneableList<DdlColumnDefinition> columnDefinitions)
	{
		this.columnDefinitions = columnDefinitions;
	}

	public CloneableList<TableSource> getExcludedTables()
	{
		return excludedTables;
	}

	/**
	 * The columns left out of the copied tables; each names its table.
	 */
	public CloneableList<NamedTypeBase> getExcludedColumns()
	{
		return excludedColumns;
	}

	@Override
	public void accept(ExpressionVisitor visitor) throws Exception
	{
		if (root != null)
			root.accept(visitor);
		for (TableSource table : tables)
			table.accept(visitor);
		if (query != null)
			query.accept(visitor);
		for (TableSource table : excludedTables)
			table.accept(visitor);
	}

	@Override
	public Object clone()
	{
		SyncCriteria copy = new SyncCriteria((SqlNodeVisitor) null);
		copy.copyFrom(this);
		return copy;
	}

	@Override
	protected void copyFrom(ResultNode src)
	{
		super.copyFrom(src);
		SyncCriteria other = (SyncCriteria) src;
		allTables = other.allTables;
		tables = (CloneableList<TableSource>) other.tables.clone();
		query = other.query == null ? null : (ResultNode) other.query.clone();
		values = other.values == null ? null : (CloneableList<NamedExpression>) other.values.clone();
		excludedTables = (CloneableList<TableSource>) other.excludedTables.clone();
		excludedColumns = (CloneableList<NamedTypeBase>) other.excludedColumns.clone();
		columnDefinitions = (CloneableList<DdlColumnDefinition>) other.columnDefinitions.clone();
	}
}
