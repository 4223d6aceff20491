/*
 * Callback interface through which notifications reach a listener. Most methods take a type and
 * text plus extra context such as a connection hash, an error code or trace data. notifyDone takes
 * no arguments, and notifyRecord reports one request with its URL, status, method, remote host and
 * time taken.
 */
package SelveVik;

public interface X12EdiTranslatorWrapperListener
{
   public void notifyCode(int statusCode, String description);
   public void notifyText(String text);
   public void notifyMessage(String type, String text, int tracecount, String strtrace);
   public void notifyPair(String type, String output);
   public void notifyTrace(String type, String text, String connHash, String optionStr);
   public void notifyError(String type, String text, int errorCode, String strerror);
   public void notifyInfo(String type, String text, String connHash);
   public void notifyDetail(String type, String text, String connHash, String strerror);
   public void notifyWarning(String type, String text, String connHash);
   public void notifyNote(String type, String text, String connHash);   
   public void notifyDone();
   public void notifyRecord(int recordIndex, String url, int status, String statusLine, String method, String version, String remoteHost, int timeTaken);
}
