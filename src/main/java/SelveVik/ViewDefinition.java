/*
 * Holds a parsed view definition: an optional LOCAL or DERIVED flag, the view name, an optional
 * column list, and the query after AS. The reader constructor parses straight from the token
 * stream. The owner-only constructor leaves every field at its default for setters or copyFrom to
 * fill. clone builds an instance with a null owner and copies the fields across.
 */
package SelveVik;

public class ViewDefinition extends ResultNode
{
	private boolean local =	false;
	private boolean derived = false;
	private CloneableList<NamedTypeBase> columns = null;
	private BoundedRowSet query = null;

	public ViewDefinition(SqlTokenReader reader,SqlNodeVisitor owner)
	  throws Exception
	{
		super(owner);
		parse(reader);
	}

	public ViewDefinition(SqlNodeVisitor owner)
	{
		super(owner);
	}

	public void setQuery( BoundedRowSet query)
	{
		this.query = query;
	}

	public void setLocal( boolean local)
	{
		this.local = local;
	}

	private void parse( SqlTokenReader reader)
	  throws Exception
	{
	  // The first token is dropped without being checked, so the reader must be positioned on the
	  // statement's opening keyword.
	  reader.nextToken();//Skip the leading keyword
	  Token token = reader.peekToken();
		// At most one of LOCAL and DERIVED is taken; any other token is left for the VIEW check.
		if( token.matchesText("LOCAL"))
		{
			reader.nextToken();
			local =	true;
		}
		else if( token.matchesText("DERIVED"))
		{
			reader.nextToken();
			derived =	true;
		}

		reader.skipToken("VIEW");
		root = RoutineParser.parseName( reader, owner);
		label = root.getName();
		token = reader.peekToken();
		// The column list is optional; without it, columns stays null.
		if( token.equals(Token.OPEN_PAREN))
		{
			reader.nextToken();
			columns = RoutineParser.parseColumnList( reader, this);
			reader.skipToken(Token.CLOSE_PAREN.text);
		}
		reader.skipToken("AS");
		query = RoutineParser.parseQuery( reader, owner);
	}

	@Override
	public void accept( ExpressionVisitor visitor)
	  throws Exception
	{}

	@Override
	public Object clone()
	{
		// The clone starts with a null owner, and copyFrom then fills in the state.
		ViewDefinition result = new ViewDefinition( null);
		result.copyFrom( this);
		return result;
	}

	@Override
	public CloneableList<NamedTypeBase> getColumns()
	{
		return columns;
	}

	public  BoundedRowSet getQuery()
	{
		return query;
	}

	public boolean isLocal()
	{
		return local;
	}

	public boolean isDerived()
	{
		return derived;
	}

	@Override
	protected void copyFrom( ResultNode source)
	{
		super.copyFrom( source);
		ViewDefinition src = (ViewDefinition)source;
		// Columns and query are shared by reference with the source, not copied, so a change to
		// one is seen by both.
		columns = src.getColumns();
		query = src.getQuery();
		local = src.isLocal();
		derived = src.isDerived();
	}
}
