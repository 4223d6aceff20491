package SelveVik;

/**
 * Thrown when the user aborts an operation from an event; it passes the coders unchanged and ends
 * the operation without an error.
 */
class UserAbortException extends TypedString {

    public UserAbortException(String message) {
        super(message);
    }
}
