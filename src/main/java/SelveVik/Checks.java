package SelveVik;

/**
 * Assertion helpers.
 */
public class Checks {
  /**
   * Throws AssertionError with the given message when the condition does not hold.
   *
   * @param condition Checked condition; the error is thrown when it evaluates to FALSE.
   * @param message Message used in the thrown error, or null for none.
   * @throws AssertionError when the condition is false.
   */
  public static void check(boolean condition, String message) throws AssertionError {
    // A null message gives an AssertionError with no message; otherwise the text is prefixed with
    // "XBase core: ".
    if (!condition) {
      throw (message == null) ? new AssertionError() : new AssertionError("XBase core: " + message);
    }
  }
}
