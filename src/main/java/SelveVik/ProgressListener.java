/*
 * Callback interface for progress events. The boolean[] parameters let the implementation pass a
 * decision back to the caller by writing into the array.
 */
package SelveVik;

public interface ProgressListener {
    void onAction(int code, boolean[] cancel);

    void onConnected(int code);

    void onRequest(String name, int index, int count, String value, boolean[] accept);

    void onList(String[] items, boolean[] accept);

    void onData(byte[] data, String name, long offset, int length);
}
