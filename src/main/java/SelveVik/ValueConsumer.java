/*
 * Callback that takes one value through accept and returns nothing.
 */
package SelveVik;

interface ValueConsumer {
    void accept(Object obj);
}
