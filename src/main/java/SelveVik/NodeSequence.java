/*
 * Wraps an array of nodes as one node; four getters all return that same array, and the sequence
 * never counts as constant and always yields a null value.
 */
package SelveVik;

/**
 * A node holding a sequence of nodes.
 */

public final class NodeSequence extends AbstractNode {

    private final AbstractNode[] nodes;

    public NodeSequence(final AbstractNode[] nodes) {
        this.nodes = nodes;
    }

    public AbstractNode[] getNodes() {
        return nodes;
    }

    // Other names the callers use for the nodes.

    public AbstractNode[] getElements() {
        return nodes;
    }

    public AbstractNode[] getItems() {
        return nodes;
    }

    public AbstractNode[] getValues() {
        return nodes;
    }

    @Override
    public boolean isConstant() {
        return false;
    }

    @Override
    public TypedValue getValue() {
       return TypedValue.nullValue();
    }

    @Override
    public Object clone() {
        // The clone shares the same array instead of copying it, and copyFrom adds nothing here.
        final NodeSequence clone = new NodeSequence(nodes);
        clone.copyFrom(this);
        return clone;
    }

    @Override
    protected void copyFrom(final AbstractNode source) {
        // Intentionally empty.
    }
}
