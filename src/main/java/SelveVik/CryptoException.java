/*
 * Unchecked exception that carries a numeric error code along with its message and optional cause.
 */
package SelveVik;

public class CryptoException extends RuntimeException {

    private int errorCode = 0;

    public static String messageOf(Throwable exception) {
        return exception.getMessage();
    }

    public CryptoException(Throwable cause, int code, String message) {
        super(message, cause);
        errorCode = code;
    }

    public CryptoException(int code, String message) {
        this(null, code, message);
    }

    public CryptoException(String message) {
        this(0, message);
    }

    public int getErrorCode() {
        return (errorCode);
    }

    public String toString() {
        // For example, code 105 with message "x" gives "[105] x".
        return ("[" + getErrorCode() + "] " + getMessage());
    }
}
