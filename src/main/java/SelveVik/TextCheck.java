package SelveVik;

/**
 * A test applied to a text value.
 */
abstract class TextCheck {
  public abstract boolean check(String value);
}
