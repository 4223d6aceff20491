/*
 * Callback that receives an event code and a command resource string.
 */
package SelveVik;

public interface MessageListener
{
  void onMessage(int event, String commandResource);
}
