package SelveVik;

public class QueryNode extends ResultNode
{
//============== implementation parser1 visitor ==============
	private String query;
	
	public String getQuery()
	{
		return (query);
	}
		
	public QueryNode(SqlNodeVisitor parent)
	{
		super(parent);
	}

	@Override
	public void accept(ExpressionVisitor visitor) throws Exception
	{
		//a query has no expressions to be parsed
	}

	/**
	 * Parses a query node from tokens, optionally introduced by the QUERY keyword.
	 */
	public QueryNode(SqlTokenReader tok, SqlNodeVisitor parent) throws Exception
	{
		super(parent);

		//skip the leading token; the query text may be preceded by an optional QUERY keyword
		tok.nextToken();

		// When the optional keyword is present, the query text is the token after it; otherwise
		// this token is the text.
		Token first = tok.nextToken();

		if (first.matchesText("QUERY"))
		{
			query = tok.nextToken().text;
		}
		else
		{
			query = first.text;
		}
	}
//============== implementation parser1 visitor ==============

	@Override
	public Object clone()
	{
		// The null parent is acceptable because copyFrom fills in the rest from the source node.
		QueryNode node = new QueryNode(null); // will be filled on copyFrom()
		node.copyFrom(this);
		return(node);
	}

	@Override
	protected void copyFrom(ResultNode src)
	{
		super.copyFrom(src);

		// The source must be a QueryNode; any other ResultNode throws ClassCastException.
		QueryNode srcq = (QueryNode)src;

		query = srcq.query;
	}
}
