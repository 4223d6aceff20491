package SelveVik;

/**
 * Callbacks through which components report events to the client.
 */
public interface ClientEventListener {

  void onCode(int code, String detailCode);

  void onNamedCode(String key, int value, String defaultMessage);

  void onEntry(String scheme, String cipher, boolean pathTemplate, long size,
      String encoding, boolean summary);

  void onWarning(int code, String message);

  void onTriple(int code, String data, String subCode);

  void onExtendedDetail(int code, String s0, String s1, String s2);

  void onDetail(int code, String subCode, String custom);

  void onList(String[] taggedEntries);

  void onGroup(String entry, String entryLabel, String entryDescription,
               String[] entryClasses, boolean isCompressed);

  void onData(byte[] scheme, String cipher, String version,
    String pep, String sui, String sei, boolean[] isEncoding);

  void onText(String xml);

  void onPair(int code, String info, String detail);

  void onBlob(int storeCode, String role, String blobType, long size,
              int fieldIndex, byte[] sourceBytes, boolean[] decoded);
}
