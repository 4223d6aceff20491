/*
 * Receives entry data whole through writeEntry or in blocks flagged isLast, then finish; readData
 * returns bytes.
 */
package SelveVik;

public interface EntryStream {
  void writeEntry(String entryName, byte[] sourceData) throws ProtocolException;

  void writeBlock(byte[] sourceBuffer, int start, int length, boolean isLast)
      throws ProtocolException;

  void finish() throws ProtocolException;

  byte[] readData();
}
