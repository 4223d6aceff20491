package SelveVik;

/**
 * Pair whose standard starts at 0.
*/
public class DefaultPair2 extends EdiTranslator
{
	public DefaultPair2(Object affected, Object translate)
    {
        super(affected, translate);
        // The mode is set after the base constructor, replacing any mode it set.
        this.setStandard(0);
	}
	
}
