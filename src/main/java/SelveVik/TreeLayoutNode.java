package SelveVik;

public class TreeLayoutNode extends ResultEvaluator
{
    public TreeLayoutNode(Connection3 node, DataAccessModel session, SessionApi context)
    {
        super(node, session, context);
    }

    protected int getUpperIndex(TreeNode<Connection3> node)
    {
        // The node context must be a CompositeSelect, or the cast throws.
        CompositeSelect select = (CompositeSelect)node.getContext();
        return select.getUpperIndex();
    }

    protected int getLowerIndex(TreeNode<Connection3> node)
    {
        CompositeSelect select = (CompositeSelect)node.getContext();
        return select.getLowerIndex();
    }
}
