/*
 * Holds the data for an add-constraint command: the constraint element holder and an optional
 * table source, which stays null when the one-argument constructor is used.
 */
package SelveVik;

public final class AddConstraintOperation extends AbstractQueryBlock {
    private final TableSource node;
    private final ElementHolder holder;

    public AddConstraintOperation(TableSource node, ElementHolder holder) {
        super(CommandType.ADD_CONSTRAINT);
        this.node = node;
        this.holder = holder;
    }

    public AddConstraintOperation(ElementHolder holder) {
        // The cast picks this two-argument constructor, and node is left null.
        this((TableSource)null, holder);
    }

    public ElementHolder getHolder() {
        return this.holder;
    }

    public TableSource getNode() {
        return this.node;
    }
}
