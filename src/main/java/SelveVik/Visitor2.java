package SelveVik;

/**
 * Visitor called once per connection holder; any exception propagates to the caller.
 */
public interface Visitor2
{
    public void visit(ConnectionHolder holder) throws Exception;
}
