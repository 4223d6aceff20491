/*
 * Supplies the ResultEvaluator base with a tree node's upper and lower index, read from the node's
 * context. That context must be a CompositeSelect, or the cast throws ClassCastException.
 */
package SelveVik;

public class TreeLayoutNode extends ResultEvaluator
{
    public TreeLayoutNode(QueryExecutionContext node, DataAccessModel session, SessionApi context)
    {
        super(node, session, context);
    }

    protected int getUpperIndex(TreeNode<QueryExecutionContext> node)
    {
        CompositeSelect select = (CompositeSelect)node.getContext();
        return select.getUpperIndex();
    }

    protected int getLowerIndex(TreeNode<QueryExecutionContext> node)
    {
        CompositeSelect select = (CompositeSelect)node.getContext();
        return select.getLowerIndex();
    }
}
