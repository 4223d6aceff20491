package SelveVik;

/*
 * the rest of the expression is taken as text
 */
public class TextNode2 extends ResultNode
{
//============== implementation parser1 visitor ==============
	private String text;

	public TextNode2(SqlNodeVisitor parent)
	{
		super(parent);
	}

	public TextNode2(SqlTokenReader tok, SqlNodeVisitor parent) throws Exception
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
		TextNode2 node = new TextNode2(null); // will be filled on copyFrom()
		node.copyFrom(this);
		return(node);
	}

	@Override
	protected void copyFrom(ResultNode src)
	{
		super.copyFrom(src);

		TextNode2 srci = (TextNode2)src;

		text = srci.text;
	}

	public String getText()
	{
		return(text);
	}
}
