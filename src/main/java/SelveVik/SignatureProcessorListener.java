/*
 * Callback interface receiving error codes, informational text and per-block progress with success
 * flags.
 */
package SelveVik;

public interface SignatureProcessorListener {

  void onError(int errorCode, String errorDescription);

  void onInfo(String info);

  void onBlock(long bytesSent, int currentBlockSize, int currentCompleted, boolean currentSuccessfulState[]);

}
