package SelveVik;

/**
 * The response data of an exchange ended before it was complete.
 */
public class IncompleteResponseException extends FunctionException {
    public IncompleteResponseException(String message) {
        super("", message);
    }
}
