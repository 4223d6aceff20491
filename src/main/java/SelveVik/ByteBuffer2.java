/*
 * Contract for a byte sink: one call reports a count, the other takes len bytes of b starting at
 * off.
 */
package SelveVik;

public interface ByteBuffer2 {
  public int available();
  public void write(byte[ ] b, int off, int len);
}
