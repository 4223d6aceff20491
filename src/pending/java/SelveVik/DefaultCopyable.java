package SelveVik;

/**
 * Holds no state, so a copy is just a new instance.
 */
class DefaultCopyable extends Copyable {
    /**
     * @return a copy of this object.
     */
    @Override
    public Copyable copy() {
        return new DefaultCopyable();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Delegates to copy, so it never throws CloneNotSupportedException here.
        return copy();
    }
}
