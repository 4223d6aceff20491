/*
 * Callback receiving event notifications as a numeric code and message text.
 */
package SelveVik;

public interface TripleDesEncryptorListener {
    void onEvent(int messageCode, String message);
}
