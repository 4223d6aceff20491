/*
 * Callback contract with nine notification methods. An implementer receives log entries plus event
 * payloads ranging from plain codes and text to byte blobs and positioned binary records.
 */
package SelveVik;

public interface EncryptionWrapperListener {
    public void logEntry(String source, int level, String message);

    public void onCode(int code);

    public void onCodeMessage(int code, String message);

    public void onText(String text);

    public void onKeyedCode(int code, String key);

    public void onBlob(byte[] data, String first, String second, String third, boolean[] flags);

    public void onName(String name);

    public void onIndex(int index);

    public void onBinaryRecord(int type, long position, int length, byte[] data);
}
