/*
 * Keccak with 224-bit output, rate (1600 - 448) / 8 = 144 bytes; clone copies the state into a
 * fresh instance.
 */
package SelveVik;

public class Keccak224 extends Keccak
{
  public Keccak224()
  {
    count = 224;
    rate = (1600 - 2 * count) / 8;
    reset();
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    Keccak224 ks = new Keccak224();
    copyInto(ks);
    return ks;
  }
}
