package SelveVik;

/**
 * Marker type with no behavior of its own.
 */
class RecoverableCodedException extends CodedException2 {
    public RecoverableCodedException(String errCode, String msg) {
        super(errCode, msg);
    }
}
