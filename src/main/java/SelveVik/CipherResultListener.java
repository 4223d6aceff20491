/*
 * Callback interface with three overloaded onEntry forms, told apart by their parameter lists.
 */
package SelveVik;

public interface CipherResultListener {
    void onEntry(byte[] abs, String rel, String type, String body, int offset, int len);

    void onEntry(byte[] entry, String type, String name, String timestamp, boolean binary);

    void onEntry(int ec, String loc, String name);

}
