package SelveVik;

/**
 * Unchecked wrapper of a checked exception, for methods that may not throw it; the error code and
 * message of the cause are kept.
 */
public class CryptoRuntimeException extends CryptoException {

    public CryptoRuntimeException(Throwable cause) {
        super(cause, codeOf(cause), messageOf(cause));
    }

    private static int codeOf(Throwable cause) {
        if (cause instanceof ProtocolException)
            return ((ProtocolException) cause).getErrorCode();
        if (cause instanceof CryptoException)
            return ((CryptoException) cause).getErrorCode();
        return ProviderException.errorCodeOf(cause);
    }
}
