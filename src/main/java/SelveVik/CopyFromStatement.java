package SelveVik;

/**
 * COPY table [(column, ...)] FROM 'source': loads rows from a file or location into a table.
 */
public class CopyFromStatement extends ResultNode
{
	private CloneableList<NamedTypeBase> columns = new CloneableList<NamedTypeBase>();
	private String source;

	public CopyFromStatement(SqlNodeVisitor owner)
	{
		super(owner);
	}

	/**
	 * Parses the statement; the reader sits on the COPY keyword.
	 */
	public CopyFromStatement(SqlTokenReader reader, SqlNodeVisitor owner) throws Exception
	{
		super(owner);
		reader.expectToken("COPY");
		root = RoutineParser.parseTableName(reader, owner);
		label = root.getName();
		if (reader.peekToken().equals(Token.OPEN_PAREN))
		{
			reader.nextToken();
			columns = RoutineParser.parseColumnList(reader, this);
			reader.skipToken(Token.CLOSE_PAREN.text);
		}
		reader.skipToken("FROM");
		Token token = reader.nextToken();
		if (token.isEmptyToken())
			throw reader.syntaxError(ErrorChainFactory.format("Expected the source after {0}.", "FROM"));
		source = token.text;
	}

	public CloneableList<NamedTypeBase> getColumns()
	{
		return columns;
	}

	/** The file or location the rows come from. */
	public String getSource()
	{
		return source;
	}

	@Override
	public void accept(ExpressionVisitor visitor) throws Exception
	{
		if (root != null)
			root.accept(visitor);
	}

	@Override
	public Object clone()
	{
		CopyFromStatement result = new CopyFromStatement(null);
		result.copyFrom(this);
		return result;
	}

	@Override
	protected void copyFrom(ResultNode other)
	{
		super.copyFrom(other);
		CopyFromStatement from = (CopyFromStatement) other;
		columns = from.columns == null ? null : (CloneableList<NamedTypeBase>) from.columns.clone();
		source = from.source;
	}
}
