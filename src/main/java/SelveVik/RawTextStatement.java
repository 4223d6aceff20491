package SelveVik;

/*
 * the rest of the expression is taken as text
 */
public class RawTextStatement extends ResultNode
{
//============== implementation parser1 visitor ==============
	private String text;

	public RawTextStatement(SqlNodeVisitor parent)
	{
		super(parent);
	}

	public RawTextStatement(SqlTokenReader tok, SqlNodeVisitor parent) throws Exception
	{
		super(parent);

		//all the rest of the expression is text...
		String rest = tok.getText().substring(tok.getPosition());
		text = rest.trim();

		//go to the end of the text as we have consumed everything...
		tok.setPosition(tok.getPosition() + rest.length());
	}

	@Override
	public void accept(ExpressionVisitor visitor) throws Exception
	{
		//text does not have any expressions to parse
	}
//============== implementation parser1 visitor ==============

	@Override
	public Object clone()
	{
		// The null parent is acceptable because copyFrom fills in the text from the source node.
		RawTextStatement node = new RawTextStatement(null); // will be filled on copyFrom()
		node.copyFrom(this);
		return(node);
	}

	@Override
	protected void copyFrom(ResultNode src)
	{
		super.copyFrom(src);

		RawTextStatement srci = (RawTextStatement)src;

		text = srci.text;
	}

	public String getText()
	{
		return(text);
	}
}
