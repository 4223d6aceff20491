package SelveVik;

/**
 * Header record of a table or memo file: its version byte, its record count and charset, and the
 * file position it is read at.
 */
interface DataFileHeader extends Releasable {
  boolean hasNext() throws Exception;
  void advance() throws Exception;

  long getSequence();
  void setSequence(long sequence);

  int getRecordCount();
  byte getFileType();
  CharsetSpec getFormat();

  void setPosition(long position) throws Exception;
  void setRowPosition(long position) throws Exception;
}
