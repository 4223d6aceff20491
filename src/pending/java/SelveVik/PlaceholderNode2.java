package SelveVik;

/**
 * Marker type with no behavior of its own.
 */
class PlaceholderNode2 extends CodedException2 {
}
