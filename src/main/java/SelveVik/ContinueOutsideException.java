/*
 * Error raised when an rsb:continue element appears outside an enum or call.
 */
package SelveVik;

public class ContinueOutsideException extends ContextualException {
  public ContinueOutsideException(XmlElement element) {
    super("rsb:continue", "rsb:continue can only be used within a enum or call", element);
  }
}
