/*
 * Callback for receiving a numeric code with a message.
 */
package SelveVik;

public interface LogMessageListener
{
  void logMessage(int value, String message);  
}
