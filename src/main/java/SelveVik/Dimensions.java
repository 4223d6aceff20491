package SelveVik;

/**
 * Represents values that describe the width, height and depth of a shape.
 */

public interface Dimensions extends Entity, NamedObject
{
    /**
     * Gets the width dimension.
     */
    public abstract int getWidth();

    /**
     * Gets the height dimension.
     */
    public abstract int getHeight();

    /**
     * Gets the depth dimension.
     */
    public abstract int getDepth();
}
