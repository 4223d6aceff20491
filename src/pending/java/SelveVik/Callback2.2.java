/*
 * Receives events as an action code with a message, or as an id with a result.
 */
package SelveVik;

public interface Callback2 {
  void onEvent(int action, String message);
  void onEvent(long id, int result);

}
