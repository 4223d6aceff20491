/*
 * Tests a parent node against a child node and merges two nodes.
 */
package SelveVik;

public interface Comparison
{

    boolean matches(AbstractNode parent, AbstractNode child);

    AbstractNode combine(AbstractNode localContext, AbstractNode other);
}
