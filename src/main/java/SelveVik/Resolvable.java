/*
 * A named item that can be visited with a ScriptContext, possibly throwing CodedException2.
 */
package SelveVik;

public interface Resolvable
{
    String getName();
    
    void visit(final ScriptContext data) throws CodedException2;
}
