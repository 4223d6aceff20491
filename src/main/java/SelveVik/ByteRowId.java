/*
 * Holds a byte array as a java.sql.RowId; getBytes hands back that same array uncopied.
 */
package SelveVik;

import java.sql.RowId;

class ByteRowId implements RowId {
  private byte[] bytes;
  
  public ByteRowId(byte[] bytes) {
    this.bytes = bytes;
  }
  
  public byte[] getBytes() {
    return bytes;
  }
  
  public String toString() {
    return EncodingUtils.decodeLatin1(bytes);
  }
}
