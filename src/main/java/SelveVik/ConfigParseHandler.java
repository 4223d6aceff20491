package SelveVik;

/**
 * Receiver for completion, warning, error and info messages.
 */
public interface ConfigParseHandler {
   void onDone();

   void onWarning(String msg);

   void onError(String msg);

   void onInfo(String msg);
}
