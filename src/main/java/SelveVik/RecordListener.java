/*
 * Callback interface for record results: a header with table name and count, data rows as bytes,
 * field descriptions, errors, batches and an end signal.
 */
package SelveVik;

public interface RecordListener {
  void onRecordHeader(int fc, boolean originalTypes, String tableName, int count, String metadataAsXml);
  void onRecordData(int recordCount, byte[] rowData, boolean endOfResult, boolean[] arrayNulls);
  void onRecordError(int fc, String errorMessage);
  void onRecordEnd();
  void onRecordField(int field, String name, String type);
  void onRecordBatch(String[] typeNames, String[] exceptions, String[] columnNames, long[] updateCounts, byte[] metadata); 
}
