package SelveVik;

/**
 * ALTER VIEW: parsed like CREATE VIEW (an optional LOCAL or DERIVED, the name, an optional column
 * list and the AS query) after the leading ALTER keyword.
 */
public class ViewStatement extends ViewDefinition
{
	public ViewStatement(SqlTokenReader reader, SqlNodeVisitor owner)
	  throws Exception
	{
		super(reader, owner);
	}

	public ViewStatement(SqlNodeVisitor owner)
	{
		super(owner);
	}

	@Override
	public Object clone()
	{
		ViewStatement result = new ViewStatement( null);
		result.copyFrom( this);
		return result;
	}
}
