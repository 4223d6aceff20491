package SelveVik;

/**
 * Implemented by objects able to report a size.
 */
public interface Sized {

    /**
     * Returns the size of the object.
     */
    int size3();
}
