package SelveVik;

/**
 * A statement prepared on a metadata connection. The connection's handle is asked for on the
 * first execution and kept for the next ones; each execution hands the mode down the connection
 * chain as the flags of fetchRows (CommandTypes.SCHEMA_ONLY asks for the result's columns only).
 */
class StatementHandle
{
	private final MetadataConnection2 connection;
	private final SqlStatement command;
	private final int kind;
	private SessionHandle2 handle;
	private int mode;

	StatementHandle(MetadataConnection2 connection, SqlStatement command, int kind)
	{
		this.connection = connection;
		this.command = command;
		this.kind = kind;
	}

	public SqlStatement getCommand()
	{
		return this.command;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	/** Runs the statement with no parameter values. */
	public ResultCursor3 executeQuery() throws Exception
	{
		return execute(null);
	}

	public ResultCursor3 execute(SqlParameterList parameters) throws Exception
	{
		// Only a select has a result structure; asked for that alone, another statement is not
		// run (it would change rows) and gives no columns.
		if (CommandTypes.isSchemaQueryType(this.mode) && this.command.getType() != OpType.SELECT) {
			return new UpdateCount(0);
		}
		if (this.handle == null) {
			this.handle = this.connection.prepareStatement(new NamedHandle(this.command, this.kind));
		}
		return this.connection.fetchRows(this.handle, parameters == null ? new SqlParameterList() : parameters, this.mode);
	}
}
