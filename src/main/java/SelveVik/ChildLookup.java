/*
 * Lookups of a named child, either plain or as a MethodLookup at a given index.
 */
package SelveVik;

interface ChildLookup
{
    ChildLookup findChild(String name)
        throws CodedException2;
    
    MethodLookup findChildAt(String name, int atIndex)
        throws CodedException2;
}
