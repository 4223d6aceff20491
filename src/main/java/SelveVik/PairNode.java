package SelveVik;

/**
 * Key/value node whose standard is fixed at 1.
 */
public class PairNode extends EdiWriter
{
	public PairNode(Object key, Object value)
	{
		super(key, value);
		
		setStandard(1);
	}
}
