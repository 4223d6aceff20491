package SelveVik;

/**
 * Base for inheritable Cloneable implementation
 * 
 */

public abstract class CloneableBase implements Cloneable
{
    /**
     * Prevents classes outside this package from inheriting from this base
     */
    CloneableBase()
    {
    }
}
