package SelveVik;

/**
 * Receives numbered log messages.
 */
public interface ErrorListener
{
  void logMessage(int value, String message);  
}
