package SelveVik;

/**
 * Key/value node whose node type is fixed at 1.
 */
public class PairNode extends EdiWriter
{
	public PairNode(Object key, Object value)
	{
		super(key, value);
		
		setNodeType(1);
	}
}
