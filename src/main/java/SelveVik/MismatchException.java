package SelveVik;

/**
 * A compared element differs from the expected one; the test reports it as an expected/actual
 * comparison failure.
 */
public class MismatchException extends Exception {
    public final String message;
    public final String expected;
    public final String actual;

    public MismatchException(String message, String expected, String actual) {
        super(message);
        this.message = message;
        this.expected = expected;
        this.actual = actual;
    }
}
