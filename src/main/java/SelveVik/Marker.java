package SelveVik;

/**
 * A marker interface.
 */
public interface Marker {
}
