/*
 * Abstract source whose subclasses fill the given array through nextBytes.
 */
package SelveVik;

public abstract class RandomByteGenerator {
  public abstract void nextBytes(byte[] b);
}
