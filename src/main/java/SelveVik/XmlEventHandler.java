/*
 * Callback interface for transfer events, including headers, listed entries, data, logging,
 * certificate checks and transfer progress.
 */
package SelveVik;

public interface XmlEventHandler {
    void onHeader(String name, int index, String value);

    void onEntry(String name, String value, boolean isDirectory, long size, String timestamp);

    void onConnected(int code);

    void onError(int code, String description);

    void onData(String name, byte[] data);

    void onLog(int level, String message);

    /**
     * The listener sets whether the server certificate is taken by writing into accept.
     */
    void onServerCertificate(byte[] certificate, String subject, String issuer, String status, boolean[] accept);

    void onStatus(String message);

    void onDisconnected(int code);

    void onTransfer(int direction, long bytesTransferred, int percentDone, byte[] text);
}
