package SelveVik;

/**
 * Unchecked exception with an optional detail message and an error code (the ASN.1 and
 * protocol code throws it from methods that do not declare it). It is ProviderException under
 * the name the protocol code uses, so either can be thrown where the other is declared.
 */
public class ProtocolException extends ProviderException {

    /** A description of the throwable; see ProviderException.describe. */
    public static String describe(Throwable error) {
        return ProviderException.describe(error);
    }

    /** A description of the throwable with surrounding whitespace trimmed when trim is set. */
    public static String describeTrimmed(Throwable error, boolean trim) {
        return ProviderException.describeTrimmed(error, trim);
    }

    /**
     * Creates a new instance of <code>ProtocolException</code> without detail message.
     */
    public ProtocolException() {
        super((String) null);
    }


    /**
     * Creates a new instance of <code>ProtocolException</code> with the specified detail message.
     *
     * @param log0 the detail message.
     */
    public ProtocolException(final String log0) {
        // The message may be null, and it is passed on unchanged to Exception.
        super(log0);
    }

    public ProtocolException(Throwable cause, int errorCode, String message) {
        super(cause, errorCode, message);
    }

    public ProtocolException(int errorCode, String message) {
        this(null, errorCode, message);
    }

    /**
     * The error code is taken from the cause when it carries one, as ProviderException does.
     */
    public ProtocolException(Throwable cause, String message) {
        this(cause, cause instanceof ProtocolException ? ((ProtocolException) cause).getErrorCode()
                : ProviderException.errorCodeOf(cause), message);
    }

    /** Wraps the cause; the message is its description. */
    public ProtocolException(Throwable cause) {
        this(cause, describe(cause));
    }
}
