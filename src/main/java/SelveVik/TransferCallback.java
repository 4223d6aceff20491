/*
 * Callback contract of eight methods that report command results, file status, sends, receipts,
 * notices, sent and received data, and warnings. Implementers get every value as a plain argument,
 * and onDataSent and onDataReceived also take boolean arrays.
 */
package SelveVik;

public interface TransferCallback {
  public void onResult(int commandId, String userName);
  public void onFileStatus(int transmitCount, String localPath, int codepage, String sessionId, String resultCode, String sessionKey, String fileName, boolean useCompression, byte[] callCode, String serverCode, int reservedBits);
  public void onSent(String resultCaseSensitive, int returnQuery, int passwordCode, String logCode);
  public void onReceived(String callCode, int maxRows, int closeTemp, String fileName);
  public void onNotice(String dataCase, int needReadAhead, String centerName);
  public void onDataSent(String callCode, int messageCount, byte[] reservedBits, String messageReplace, String serverCodeAlternative, String mtu, boolean[] result);
  public void onDataReceived(String callEncryptCaseSensitive, int callSslType, byte[] callTimeout, String callSslName, String callDate, String callSslHost, boolean[] callSslHandshake);
  public void onWarning(String warningId, int headersStoreTypeMay, String codepageType);
}
