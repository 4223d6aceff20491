package SelveVik;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the base type for all expression tree nodes.
 */
public abstract class TreeNode<P>
    extends DelegatingVisitor<P>
{
    private ResultNode context;
    private P value;
    private List<Chain<P>> children;

    /**
     * [Constructor]Creates a new TreeNode instance
     */
    protected TreeNode(P value, ResultNode context, Chain<P> parent)
    {
        super(parent);

        this.children = new ArrayList<Chain<P>>();
        this.context = context;
        this.value = value;
    }

    private TableSource evaluateSelf()
    {
        // Uses the node's own context, not the one passed to collectResults.
        return evaluateRoot(this.getContext());
    }

    P getValue()
    {
        return this.value;
    }

    /**
     * Gets the collection of child nodes for this node.
     *
     * @return The collection of child nodes.
     */
    public List<Chain<P>> getChildren()
    {
        return this.children;
    }

    /**
     * Gets the expression context for this parse tree node.
     *
     * @return The execution context for this parse tree node.
     */
    public ResultNode getContext()
    {
        return this.context;
    }

    /**
     * [Method]Count depth
     */
    protected int countDepth()
    {
        // Counts how many copy() steps it takes to reach null, and uses this as the depth.
        Chain parent = copy();
        int depth = 0;

        while (parent != null)
        {
            parent = parent.copy();
            depth++;
        }

        return depth;
    }

    /**
     * [Method]Clear all children
     */
    protected void clearChildren()
    {
        try
        {
            // Any exception from clearing is ignored, so subclasses that override clearList cannot
            // stop it.
            clearList(this.children);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * [Method]clear list
     */
    protected void clearList(List<Chain<P>> childrens)
    {
        childrens.clear();
    }


    /**
     * [Method] Do visitor operation
     */
    @Override
    protected <R> void doVisit(NodeVisitor<R, P> visitor)
        throws Exception
    {
        // Children are visited before the node itself, in post-order.
        for (Chain<P> child : getChildren())
        {
            child.accept(visitor);
        }

        visitor.visit(this, this.getValue());
    }

    public void visit(SessionApi session)
        throws Exception
    {
        // Results are recorded before the child walk, and the session is marked finished only
        // after the walk succeeds.
        visitResults(session);
        visitChildren(0, session);
        session.setEnabled(true);
    }

    public void visitResults(SessionApi session)
        throws Exception
    {
        ArrayList<TableSource> names = this.collectResults(session, this.getContext());
        session.setNodes(this.countDepth(), names);
    }

    private void visitChildren(int depth, SessionApi session)
        throws Exception
    {
        for (Chain<P> result : getChildren())
        {
            // Children that are not TreeNodes are skipped and so never reach visitNode.
            if (result instanceof TreeNode)
            {
                TreeNode node = (TreeNode<P>)result;
                node.visitChildren(depth + 1, session);
            }
        }

        // Runs after all descendants, so the deepest nodes are handled first.
        visitNode(depth, session);
    }

    protected ArrayList<TableSource> collectResults(SessionApi session, ResultNode context)
        throws Exception
    {
        ArrayList<TableSource> names = new ArrayList<TableSource>();
        TableSource root = this.evaluateSelf();

        if (root != null)
        {
            names.add(root);
        }


        return names;
    }

    protected TableSource evaluateRoot(ResultNode context)
    {
        return context.getRoot();
    }

    /**
     * Processes this node at the given depth.
     *
     * @param depth    The depth of this node below the starting node.
     * @param session  The session receiving the results.
     */
    protected abstract void visitNode(int depth, SessionApi session)
        throws Exception;
}
