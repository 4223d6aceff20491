/*
 * Mutable holder for a start, an end and a step, each a long.
 */
package SelveVik;

class LongTriple {
  public long startValue;
  public long endValue;
  public long stepValue;
}
