/*
 * Wraps a string that is never null: setValue maps null to empty, and clear and setValue both
 * return 0.
 */
package SelveVik;

public class StringHolder
{
  private String value = "";

  public int length() { return this.value.length(); }

  public int clear() {
    this.value = "";
    return 0;
  }

  public String getValue() {
    return this.value;
  }

  public int setValue(String val) {
    this.value = (val == null ? "" : val);
    return 0;
  }
}
