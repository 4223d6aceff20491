package SelveVik;

/**
 * Holds no state, so a copy is just a new instance.
 */
class DefaultCopyable extends QueryOptions {
    /**
     * @return a copy of this object.
     */
    @Override
    public QueryOptions copy() {
        return new DefaultCopyable();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Delegates to copy, so it never throws CloneNotSupportedException here.
        return copy();
    }
}
