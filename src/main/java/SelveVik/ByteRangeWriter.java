/*
 * Callback that receives a slice of a byte buffer.
 */
package SelveVik;

public interface ByteRangeWriter
{
  void writeBytes(byte[] buffer, int offset, int length);
}
