/*
 * Callback that receives a string value together with its integer index.
 */
package SelveVik;

public interface IndexedConsumer {
    void accept(int index, String value);
}
