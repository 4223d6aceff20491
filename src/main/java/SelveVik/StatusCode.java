/*
 * An integer value whose text form is a fixed label, with shared constants for common codes and
 * for null.
 */
package SelveVik;

/**
 * Value with a fixed text representation.
 */
public class StatusCode extends NullableIntValue {
  public static StatusCode ONE = new StatusCode(1, "1");
  public static StatusCode NULL_VALUE = new StatusCode(null, "<null>");
  public static StatusCode ZERO_FOUR = new StatusCode(0, "0", 4, false);
  public static StatusCode ZERO_NEG_FIVE = new StatusCode(0, "0", -5, false);

  private String label;
  /**
   * Passes -99 and false as the code and signed arguments of the full constructor.
   */
  public StatusCode(Object label, String value) {
    this(label, value, -99, false);
  }
  
  public StatusCode(Object label, String value, int code, boolean signed) {
    super(label, code, signed);
    this.label = value;
  }
  
  /**
   * Data can be stored only through setOwner, which forwards it to the base setData.
   */
  @Override
  public void setData(Object value) {
    // assignments are ignored; setOwner stores the data
  }
  
  @Override
  public void setOwner(Object value) {
    super.setData(value);
  }
  
  @Override
  public String toString() {
    // Falls back to the NULL_VALUE label, "<null>", when no label was given.
    return label == null ? NULL_VALUE.toString() : label;
  }
}
