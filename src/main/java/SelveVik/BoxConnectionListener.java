/*
 * Component listener that also receives a code, value and flag array.
 */
package SelveVik;

public interface BoxConnectionListener extends ComponentBaseListener
{
    void onFlags(int code, int value, boolean[] flags);
}
