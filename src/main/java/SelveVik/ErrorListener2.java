/*
 * Callbacks for plain messages, numbered errors and a status report of host, database and user.
 */
package SelveVik;

public interface ErrorListener2 {

  void onMessage(String msg);

  void onError(int errorCode, String msg);

  void onStatus(String host, String db, String username, String[] constants);

}
