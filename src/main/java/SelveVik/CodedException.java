package SelveVik;

/**
 * An error with a numeric code, as raised by the configuration and markup readers.
 */
public class CodedException extends RuntimeException {
    private final String errorCode;

    public CodedException(int code, String message) {
        super(message);
        errorCode = String.valueOf(code);
    }

    public CodedException(String message) {
        super(message);
        errorCode = "0";
    }

    /**
     * Wraps another exception, keeping its code when it has one and its message.
     */
    public CodedException(Throwable cause) {
        super(messageOf(cause), cause);
        errorCode = cause instanceof CodedException2 ? ((CodedException2) cause).getErrorCode()
                : cause instanceof CodedException ? ((CodedException) cause).getErrorCode() : "0";
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * The message of an exception, or its class name when it has none.
     */
    public static String messageOf(Throwable e) {
        return StringUtil.getMessage(e);
    }
}
