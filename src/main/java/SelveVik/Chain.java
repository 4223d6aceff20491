/*
 * Declares a visitable structure that accepts a NodeVisitor and can be copied.
 */
package SelveVik;

public interface Chain<P>
{

    public <R> void accept(NodeVisitor<R, P> visitor) throws Exception;

    public Chain<P> copy();

}
