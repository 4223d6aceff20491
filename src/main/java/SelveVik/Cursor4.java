package SelveVik;

/**
 * Byte cursor with a position, sequence number and charset.
 */
interface Cursor4 extends Releasable {
  boolean hasNext() throws Exception;
  void advance() throws Exception;
  
  int getSize();
  
  long getSequence();
  void setSequence(long sequence);

  CharsetSpec getEncoding();
  int getPosition();
  void seek(long position) throws Exception;

  byte readByte();
}
