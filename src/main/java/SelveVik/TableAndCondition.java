package SelveVik;

/**
 * One bound of a window frame clause: its kind and, for n PRECEDING / n FOLLOWING, the offset
 * expression.
 */
public final class TableAndCondition {
    private final WindowFrameBound bound;
    private final AbstractNode offset;

    public TableAndCondition(WindowFrameBound bound, AbstractNode offset) {
        this.bound = bound;
        this.offset = offset;
    }

    /** The kind of the bound. */
    public WindowFrameBound getTable() {
        return bound;
    }

    /** The offset expression; null for UNBOUNDED and CURRENT ROW bounds. */
    public AbstractNode getCondition() {
        return offset;
    }
}
