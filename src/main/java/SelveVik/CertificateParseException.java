package SelveVik;

/**
 * Raised when a cryptographic operation fails: bad parameters, an unsupported algorithm, a MAC or
 * padding that does not verify. Unchecked, like the ProtocolException it extends.
 */
public class CertificateParseException extends ProtocolException {

    public CertificateParseException(String message) {
        super(message);
    }
}
