package SelveVik;

public class NamedNode2 extends ResultNode
{
	String name;
	
	public NamedNode2(String name, SqlNodeVisitor ci)
	{
		super(ci);
		this.name = name;
	}
	
	
	/**
	 * Used only by clone, which fills in the name from copyFrom.
	 */
	private NamedNode2(SqlNodeVisitor ci)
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
		NamedNode2 c =  new NamedNode2(null);
		c.copyFrom(this);
		return c;
	}
	
	@Override
	protected void copyFrom(ResultNode other)
	{
		super.copyFrom(other);
		// Expects other to be a NamedNode2; any other type fails this cast.
		name = ((NamedNode2)other).name;
	}
}
