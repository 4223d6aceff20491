package SelveVik;

/**
 * A parsed statement together with the parameters to run it with.
 */
public final class PreparedQuery
{
	private final SqlStatement statement;
	private final SqlParameterList parameters;

	public PreparedQuery(SqlStatement statement, SqlParameterList parameters)
	{
		this.statement = statement;
		this.parameters = parameters;
	}

	public SqlStatement getStatement()
	{
		return statement;
	}

	public SqlParameterList getParameters()
	{
		return parameters;
	}
}
