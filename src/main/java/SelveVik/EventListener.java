/*
 * Adds a callback that receives a position, a length and a boolean flag array.
 */
package SelveVik;

public interface EventListener
extends ComponentBaseListener
{
    void onFlags(int pos, int length, boolean[] flags);
}
