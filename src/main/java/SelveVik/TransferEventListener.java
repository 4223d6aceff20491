/*
 * Listener contract that adds to TlsEventListener. It covers general events, messages, warnings,
 * errors, debug output and resets, as well as session details, packets, file requests, status and
 * data, raw data and connection state changes. An implementer must supply every method, including
 * those inherited.
 */
package SelveVik;

public interface TransferEventListener extends TlsEventListener {
  public void onEvent(String sessionId, int eventType, String eventData);
  public void onMessage(int messageId, String messageData);
  /**
   * This takes an int warning id, whereas TransferCallback.onWarning takes a String id.
   */
  public void onWarning(int warningId, String warningMessage);
  public void onError(int errorCode, String errorData);
  public void onDebug(int debugLevel, String debugMessage);
  public void onReset();

  public void onSessionInfo(String sessionId, String sessionType, String localSfid, String localSsid, int bufferSize, String localPassword, String remoteSsid, String fileDescription, String destination, String organization);
  public void onPacket(String sessionId, String packetName, String userData, int packetValue, String packetText);
  /**
   * onFileRequest, onFileStatus and onFileData each take a boolean array named disableFileCleanup
   * next to their file values.
   */
  public void onFileRequest(String userData, String virtualName, boolean[] disableFileCleanup); 
  public void onFileStatus(String destination, String sourceName, String documentDate, String virtualName, boolean[] disableFileCleanup);
  public void onFlush();
  public void onCode(int code);
  public void onFileData(int fileTime, String userData, String destination, String sourceName, String sourceFile, String[] sourceFiles, String virtualName, long processedTotal, boolean[] disableFileCleanup);

  /**
   * Carries the raw bytes with a separate length and a sent count, plus a boolean array named
   * disableAppend.
   */
  public void onRawData(int dataDirection, String dataTime, String userData, long sentCount, int rawDataLength, byte[] rawData, boolean[] disableAppend);
  public void onConnectionState(int connectionState, String userData, String connectionCode, boolean isKeepAliveCleanup); 
}
