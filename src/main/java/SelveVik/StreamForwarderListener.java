/*
 * Receives coded status messages and progress given as a size and a field count.
 */
package SelveVik;

public interface StreamForwarderListener {

    public abstract void onMessage(int code, String message);

    public abstract void onProgress(long size, int fields);

}
