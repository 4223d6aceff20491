package SelveVik;

/**
 * An error with a numeric code, as raised by the configuration and markup readers.
 */
public class CodedException extends CodedException2 {

    public CodedException(int code, String message) {
        super(String.valueOf(code), message);
    }

    public CodedException(String message) {
        super("0", message);
    }

    /**
     * Wraps another exception, keeping its code when it has one and its message.
     */
    public CodedException(Throwable cause) {
        super(cause instanceof CodedException2 ? ((CodedException2) cause).getErrorCode() : "0", messageOf(cause), cause);
    }

    /**
     * The message of an exception, or its class name when it has none.
     */
    public static String messageOf(Throwable e) {
        return StringUtil.getMessage(e);
    }
}
