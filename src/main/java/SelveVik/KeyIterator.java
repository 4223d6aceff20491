package SelveVik;

/**
 * Iterator-like interface over the keys or values of a collection.
 */
interface KeyIterator {
    /**
     * @return true if another value is available; false otherwise.
     */
    boolean hasNext();

    /**
     * @return the next value.
     */
    Object next();

    default boolean hasMore() {
        return hasNext();
    }
}
