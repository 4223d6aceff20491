/*
 * Callback interface for protocol client events: connection, errors, commands, headers, logging,
 * progress, certificate checks, status, disconnection and transfers. accept and handled are arrays
 * so the listener can write its answer back.
 */
package SelveVik;

public interface ProtocolEventListener3 {
    void onConnected(int code);

    void onError(int code, String description);

    /**
     * The handled flag is written into the array by the listener.
     */
    void onCommand(int code, int index, boolean[] handled);

    void onHeader(String field, String value);

    void onLog(int level, String message, String type);

    void onProgress(int direction, long bytesTransferred, long totalBytes, int percentDone);

    /**
     * The listener sets accept[0] to decide whether the server certificate is taken.
     */
    void onServerCertificate(byte[] certificate, String subject, String issuer, String status, boolean[] accept);

    void onStatus(String message);

    void onDisconnected(int code);

    void onTransfer(int direction, long bytesTransferred, int percentDone, byte[] text);
}
