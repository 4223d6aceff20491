package SelveVik;

/**
 * A failure inside the elliptic-curve engine (bad key material, parameters or lengths).
 */
class CryptographicException extends ProtocolException {
    CryptographicException(String message) {
        super(message);
    }
}
