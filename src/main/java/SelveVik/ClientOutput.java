/*
 * Abstract byte sink whose subclasses receive len bytes from data, starting at off.
 */
package SelveVik;

abstract class ClientOutput
{
  public abstract void write(byte[] data, int off, int len)
    throws RuntimeException;
}
