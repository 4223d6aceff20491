/*
 * Callback invoked with one ConnectionHolder at a time, allowed to throw any Exception.
 */
package SelveVik;

public interface ConnectionHolderVisitor
{
    public void visit(ConnectionHolder holder) throws Exception;
}
