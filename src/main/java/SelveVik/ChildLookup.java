package SelveVik;

/**
 * Looks up a child by name, or a method under a name at a given index.
 */
interface ChildLookup
{
    ChildLookup findChild(String name)
        throws FunctionException;
    
    MethodLookup findChildAt(String name, int atIndex)
        throws FunctionException;
}
