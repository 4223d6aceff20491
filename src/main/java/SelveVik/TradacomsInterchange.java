/*
 * An X12Interchange that sets standard 3 when it is constructed.
 */
package SelveVik;

public class TradacomsInterchange extends X12Interchange
{
	public TradacomsInterchange(Object sender, Object owner)
	{
		super(sender, owner);
		setStandard(3);
	}
}
