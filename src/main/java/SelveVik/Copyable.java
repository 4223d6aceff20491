/*
 * Declares a public clone method that returns an Object.
 */
package SelveVik;

public interface Copyable {
  public Object clone();
}
