/*
 * Unchecked exception carrying an integer error code, taken with message and cause from a
 * ProviderException, or given explicitly with a message.
 */
package SelveVik;

public class ErrorCodeException extends RuntimeException {
    private int errorCode;

    public ErrorCodeException(ProviderException ex) {
        super(ex.getMessage(), ex);
        errorCode = ex.getErrorCode();
    }

    public ErrorCodeException(int code, String message) {
        super(message);
        errorCode = code;
    }

    public ErrorCodeException(Throwable cause, int code, String message) {
        super(message, cause);
        errorCode = code;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
