package SelveVik;

/**
 * Callback set for a streamed parse; each onOpen is paired with an onClose carrying the same code.
 */
public interface SecureClientListener {
    void onOpen(int code);

    void onText(int code, String text);

    void onAttribute(int code, String name, String value);

    void onRange(int code, long offset, long size, int mode);

    void onBinary(byte[] bytes, String domain, String fileName, String exchangeId, boolean[] filterStatus);

    void onName(String name);

    void onClose(int code);

    void onData(int code, long offset, int size, byte[] bytes);
}
