/*
 * Callback contract through which a caller is notified of events of several shapes, from bare
 * codes and text to name/value pairs, numeric ranges and raw byte payloads with flags.
 */
package SelveVik;

public interface BoxConnectionWrapperListener {
    void onStatus(int code);
    void onMessage(int code, String message);
    void onFlags(int code, int code1, boolean[] flags);
    void onPair(String name, String value);
    void onTriple(int code, String name, String value);
    void onRange(int code, long code1, long code2, int code3);
    void onBlob(byte[] data, String path, String path1, String name, boolean[] flags);
    void onText(String message);
    void onCount(int code);
    void onPacket(int code, long code1, int code2, byte[] data);
}
