package SelveVik;

public class ContinueOutsideException extends ContextualException {
  public ContinueOutsideException(ElementNode element) {
    super("rsb:continue", "rsb:continue can only be used within a enum or call", element);
  }
}
