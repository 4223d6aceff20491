/*
 * Declares five event callbacks, for message, data, notice, status and block events. The block
 * callback passes a boolean array that the listener can write back into.
 */
package SelveVik;

public interface As4ServerListener {
  public void onMessage(String s, String data);
  public void onData(String s, String recentMsg, String data,
                     byte[] buffer);
  public void onNotice(String s, String data, String lastRoom, String n);
  public void onStatus(int idx, String data);
  public void onBlock(String data, String[] names, String buf,
                      boolean[] callback);

}
