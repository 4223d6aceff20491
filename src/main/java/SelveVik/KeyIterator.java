package SelveVik;

/**
 * Iterator-like interface with optional value support.
 */
interface KeyIterator {
    /**
     * @return true if a value is available; false otherwise.
     */
    boolean isPresent();

    /**
     * @return the current value.
     */
    Object getValue();
}
