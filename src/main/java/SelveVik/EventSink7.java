package SelveVik;

/**
 * Receiver for coded messages and for progress reports.
 */
public interface EventSink7 {

    public abstract void onMessage(int code, String message);

    public abstract void onProgress(long size, int fields);

}
