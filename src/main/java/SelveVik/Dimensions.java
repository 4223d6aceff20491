package SelveVik;

/**
 * A .dbf column's width, its index in the row and its number of decimal places.
 */

public interface Dimensions extends Entity, NamedObject
{
    /**
     * Gets the column's width (field length).
     */
    public abstract int getWidth();

    /**
     * Gets the column's index in its row.
     */
    public abstract int getIndex();

    /**
     * Gets the column's number of decimal places.
     */
    public abstract int getDecimalCount();
}
