/*
 * Listener interface that is handed one int value through onValue.
 */
package SelveVik;

public interface IntListener
{

  public void onValue(int value);

}
