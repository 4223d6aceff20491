package SelveVik;

/** The events GraphDriveConnectorWrapper (the Graph drive facade) passes on to its user's listener. */
public interface GraphDriveConnectorWrapperListener {
  void onProgress(int value);
  void onMessage(int code, String text);
  void onFlags(int code, int value, boolean[] flags);
  void onPair(String name, String value);
  void onTriple(int code, String name, String value);
  void onCounters(int id, long done, long total, int percent);
  void storeEntry(byte[] content, String name, String contentType, String details, boolean[] flags);
  void notifyMessage(String message);
  void onStatus(int status);
  void onData(int id, long size, int length, byte[] data);
}
