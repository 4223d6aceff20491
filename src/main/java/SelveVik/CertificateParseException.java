package SelveVik;

/**
 * Raised when a cryptographic operation fails: bad parameters, an unsupported algorithm, a MAC or
 * padding that does not verify.
 */
public class CertificateParseException extends Exception {

    public CertificateParseException(String message) {
        super(message);
    }
}
