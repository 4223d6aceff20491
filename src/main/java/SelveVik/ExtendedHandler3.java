package SelveVik;

/**
 * Marker interface with no members of its own.
 */
public abstract interface ExtendedHandler3 extends ParseListener2
{
}
