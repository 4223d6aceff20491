package SelveVik;

/**
 * Pair whose standard starts at 0.
*/
public class X12EdiTranslator extends EdiTranslator
{
	public X12EdiTranslator(Object affected, Object translate)
    {
        super(affected, translate);
        // The mode is set after the base constructor, replacing any mode it set.
        this.setStandard(0);
	}
	
}
