/*
 * Callback interface that receives a single int value through onValue.
 */
package SelveVik;

public interface IntCallback
{

  public void onValue(int value);

}
