/*
 * Subclass of XPathRewriter whose constructor only forwards its context.
 */
package SelveVik;

public class StatementWrapper extends XPathRewriter
{
	public StatementWrapper(final ClausePlacer context)
	{
		super(context);
	}
}
