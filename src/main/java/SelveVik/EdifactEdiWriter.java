package SelveVik;

/**
 * Key/value node whose standard is fixed at 1.
 */
public class EdifactEdiWriter extends EdiWriter
{
	public EdifactEdiWriter(Object key, Object value)
	{
		super(key, value);
		
		setStandard(1);
	}
}
