/*
 * Result node that only carries a name; visiting it does nothing. Cloning builds an empty instance
 * through the private constructor, then copies the parent state and the name into it.
 */
package SelveVik;

public class XmlUpdategramNode extends ResultNode
{
	String name;
	
	public XmlUpdategramNode(String name, SqlNodeVisitor ci)
	{
		super(ci);
		this.name = name;
	}
	
	
	private XmlUpdategramNode(SqlNodeVisitor ci)
	{
		super(ci);
	}
	
	public String getName() 
	{ 
		return name; 
	}
	
	@Override
	public void accept(ExpressionVisitor s) throws Exception {}

	@Override
	public Object clone()
	{
		XmlUpdategramNode c =  new XmlUpdategramNode(null);
		c.copyFrom(this);
		return c;
	}
	
	@Override
	protected void copyFrom(ResultNode other)
	{
		super.copyFrom(other);
		// Expects other to be a XmlUpdategramNode; any other type fails this cast.
		name = ((XmlUpdategramNode)other).name;
	}
}
