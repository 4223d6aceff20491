package SelveVik;

/**
 * Abstract base with no state.
 */
public abstract class AbstractCodec {

    protected AbstractCodec()
    {
    	
    }
}
