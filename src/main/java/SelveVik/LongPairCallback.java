/*
 * Callback that receives two long values; implementations decide what the pair means.
 */
package SelveVik;

public interface LongPairCallback {
    void accept(long first, long second);
}
