package SelveVik;

/**
 * Callbacks for protocol events.
 */
public interface ProtocolEventListener
{

  void onCode(int code, String message);

  void onTriple(int code, String message, String detail);

  void onStatusDetail(int code, String message, int detailCode, String detail, boolean flag);

  void onPayload(String messageType, int size, byte[] encodedData,
    String version, String pep, String sui, boolean[] isEncoding);

  void onNamedCode(String key, int value, String defaultMessage);
}
