/*
 * Callback for status messages with a code and for progress given by position and count.
 */
package SelveVik;

public interface ResultListener {
    void onStatus(int code, String message);

    void onProgress(long position, int count);
}
