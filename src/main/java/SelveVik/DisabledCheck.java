/*
 * A TextCheck whose check returns false for every value.
 */
package SelveVik;

class DisabledCheck extends TextCheck {
  public boolean check(String value) {
    return false;
  }

}
