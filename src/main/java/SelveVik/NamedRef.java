package SelveVik;

/**
 * A logger linked to a parent scope under a hint.
 */
public class NamedRef
    extends ChainedLogger {
  public NamedRef(ScopedLogger parent, String hint) {
    super(parent, hint);
  }
}
