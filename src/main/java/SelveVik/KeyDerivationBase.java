/*
 * Abstract base whose protected constructor lets only subclasses create instances.
 */
package SelveVik;

public abstract class KeyDerivationBase {

    protected KeyDerivationBase()
    {
    	
    }
}
