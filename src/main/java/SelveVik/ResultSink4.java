/*
 * Callback interface for a streaming consumer, with one method per kind of event: messages,
 * events, warnings, info and status codes, the start and end of a context, binary data, labels,
 * column values and skipped columns, rows and fields, column names, table descriptions, records
 * and a closing message. Every method returns void.
 */
package SelveVik;

/**
 * Streaming result sink: consumer receives events as data arrives.
 */
public interface ResultSink4 {
  void onMessage(int id, String message);

  void onEvent(String event, int code, String message);

  void onWarning(int code, String message);

  void onInfo(int code, String message);

  void onStatus(int code, String status, String message);

  void onStart(String context);

  void onBinary(String context, byte[] data, boolean final_chunk);

  void onEnd(String context);

  void onLabel(String label);

  void onValues(String colName, String colType, byte[] data, boolean[] nullFlags);

  void onSkip(String colName);

  void onRow(String dataType, String rowData, byte[] orig, boolean[] nullFlags);

  void onField(String dataType, String rowData, byte[] orig);

  void onNames(String[] names);

  void onTable(String catalog, String schema, String table, String[] columns, boolean protocolOnly);

  void onRecord(byte[] orig, String name, String sqlType, String rawValue, String sqlValue, String count, boolean[] nullFlags);

  void onClose(String message);
}
