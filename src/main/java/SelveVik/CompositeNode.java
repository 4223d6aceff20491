package SelveVik;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the base class for all complex nodes.
 */

public abstract class CompositeNode extends BoundedRowSet
{
    /**
     * The children are kept in insertion order, and accept visits them in that order.
     */
    private List<BoundedRowSet> children2 = new ArrayList<>();

    /**
     * Initializes a CompositeNode.
     */
    protected CompositeNode()
    {
        // Composite nodes pass null to the base and hold no row data of their own.
        super(null);
    }

    /**
     * @param child The child node to be added.
     */
    public void addChild(BoundedRowSet child)
    {
        children2.add(child);
    }

    /**
     * @return Returns the list of child nodes for this composite node
     */
    public List<BoundedRowSet> getChildRowSets()
    {
        // This returns the live list, so callers can change the children directly.
        return children2;
    }

    /**
     * Ignores the given value.
     */
    public void setRows(CloneableList<ResultColumn> value)
    {
    }

    /**
     * @return Returns a new, empty column list.
     */
    public CloneableList<ResultColumn> getRows()
    {
        // A fresh empty list is built on each call, so changes to it never persist.
        return new CloneableList<ResultColumn>();
    }

    /**
     * Lets the visitor visit each of the child nodes.
     */
    public void accept(ExpressionVisitor visitor) throws Exception
    {
        for (BoundedRowSet node : children2)
            node.accept(visitor);
    }
}
