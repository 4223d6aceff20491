package SelveVik;

/**
 * <code>ObjectPair</code> is a special implementation of its super class
 * <code>X12Interchange</code> holding a first and a second value.
 */
public class ObjectPair extends X12Interchange { 
    /**
     * Creates an instance of <code>ObjectPair</code> with standard 4 and the
     * specified first and second values.
     * 
     * @param first
     *            the first part
     * @param second
     *            the second part
     */
    public ObjectPair(Object first, Object second) {
        // The base class stores the pair; the standard is set afterwards, so it always ends up as
        // 4 whatever the base constructor sets.
        super(first, second);
        this.setStandard(4);
    }
}
