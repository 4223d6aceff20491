/*
 * Declares a stream that takes strings or byte ranges flagged as last, can be flushed and read
 * back whole, and can open another stream.
 */
package SelveVik;

public abstract interface ChunkedStream
{
  public abstract void writeString(String text)
    throws ProtocolException;
  
  public abstract void writeBytes(byte[] data, int offset, int length, boolean last)
    throws ProtocolException;
  
  public abstract void flush()
    throws ProtocolException;
  
  public abstract byte[] readAll();
  
  public abstract ChunkedStream openStream()
    throws ProviderException;
}
