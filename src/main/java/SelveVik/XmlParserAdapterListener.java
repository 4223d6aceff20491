/*
 * Callback interface for an XML parser adapter. It receives parsed records, messages with flag
 * codes, binary blobs with table names, and raw packets.
 */
package SelveVik;

public interface XmlParserAdapterListener 
{
  void onRecord(String db, String oriTable, String collection, String fieldName, String fieldValue, boolean isPrimaryKey);

  void onInfo(int flags2, String cmpList);

  void onBlob(byte[] data, String msg, String oriTable, String table, boolean[] columns);

  void onError(int flags2, String msg);

  void onFlags(String data, boolean[] columns);

  void onText(String payload);

  void onNotice(int flags2, String payload);
  
  public void onPacket(int cmd, long len, int dataSize, byte[] data);
}
