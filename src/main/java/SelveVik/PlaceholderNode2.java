package SelveVik;

/**
 * Marker type with no behavior of its own.
 */
class PlaceholderNode2 extends CodedException2 {
    public PlaceholderNode2(String errCode, String msg) {
        super(errCode, msg);
    }
}
