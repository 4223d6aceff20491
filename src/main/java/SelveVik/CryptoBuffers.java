/*
 * Holds four reusable packet buffers for input, output, key material and scratch data, and clears
 * them together with clearAll. clone is Object's shallow copy, so a clone shares these same buffer
 * objects.
 */
package SelveVik;

public class CryptoBuffers implements Cloneable 
{
  private PacketBuffer inputBuffer;
  private PacketBuffer outputBuffer;
  private PacketBuffer keyBuffer;
  private PacketBuffer tempBuffer;

  public CryptoBuffers() 
  {
    inputBuffer = new PacketBuffer();
    outputBuffer = new PacketBuffer();
    tempBuffer = new PacketBuffer();
    keyBuffer = new PacketBuffer();
  }

  public void clearAll() 
  {
    inputBuffer.clear();
    outputBuffer.clear();
    tempBuffer.clear();
    keyBuffer.clear();
  }

  @Override
  public Object clone() throws CloneNotSupportedException 
  {
    return super.clone();
  }
}
