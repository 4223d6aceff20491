/*
 * Declares a digest that absorbs byte ranges and can be reset.
 */
package SelveVik;

public abstract interface Digester
{
  public abstract void update(byte[] paramData, int paramStartingIndex, int paramCount);
  
  public abstract void reset();
}
