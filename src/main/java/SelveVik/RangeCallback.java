/*
 * Receives one lo and hi integer pair per onPair call.
 */
package SelveVik;

public interface RangeCallback
{
    void onPair(int lo, int hi);
}
