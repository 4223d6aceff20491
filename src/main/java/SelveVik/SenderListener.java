/*
 * Callback interface through which a sender reports status codes, failure, warning and completion
 * messages, headers, fields, properties, attachment and signing details, address lists, and begin
 * and end notices.
 */
package SelveVik;

public interface SenderListener 
{
  void onStatus(int code, String message);
  
  void onFail(String message);
  
  void onWarn(String message);
  
  void onComplete(String message);
  
  void onHeader(String header);
  
  void onField(String name, String value);
  
  void onProperty(String name, String value);
  
  void onAttach(String name, String value, String detail, boolean flag);
  
  void onSign(String name, String value, String detail, boolean flag);
  
  void onAddresses(String name, String[] addresses);
  
  void onBegin(String message);
  
  void onEnd(String message);
}
