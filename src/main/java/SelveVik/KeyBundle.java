package SelveVik;

/**
 * The <code>KeyBundle</code> class holds a type together with two <code>TableAndCondition</code> values.
 */
public final class KeyBundle {

    private final FrameType type;
    private final TableAndCondition first;
    private final TableAndCondition second;

    public KeyBundle(FrameType type, TableAndCondition first, TableAndCondition second) {
        this.type = type;
        this.first = first;
        this.second = second;
    }

    /**
     * Gets the first <code>TableAndCondition</code>.
     *
     * @return the first <code>TableAndCondition</code>.
     */
    public TableAndCondition getFirst() {
        return first;
    }

    /**
     * Gets the second <code>TableAndCondition</code>.
     *
     * @return the second <code>TableAndCondition</code>.
     */
    public TableAndCondition getSecond() {
        return second;
    }

    /**
     * Gets the type of this <code>KeyBundle</code>.
     *
     * @return the type.
     */
    public FrameType getType() {
        return type;
    }
}
