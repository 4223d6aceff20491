/*
 * Callback interface for server events. Every method takes the connection id first, so one
 * listener can serve many connections. Parameters that are arrays, such as the boolean allowed,
 * valid, accept and handled arrays, let the implementation write results back to the caller.
 */
package SelveVik;

public interface ServerEventListener2 {
    /**
     * codes, allowed, levels and names are arrays the listener can fill in per entry.
     */
    void onAccessCheck(String connectionId, String user, String resource, int count, int[] codes, boolean[] allowed, int[] levels, String[] names);

    void onRequestValidate(String connectionId, String method, String path, String host, String query, boolean[] valid, String[] names, boolean[] flags, int[] codes, String[] values);

    void onStateChange(String connectionId, String state, int code);

    void onError(String connectionId, int code, String description);

    /**
     * The listener decides on the connection by writing into accept.
     */
    void onConnectionRequest(String connectionId, int port, boolean[] accept);

    void onLog(String connectionId, int level, String message);

    void onQuery(String connectionId, String name, String value, String source, String target, String text, int type, String key, String[] values, String detail, int flags);

    void onCommand(String connectionId, int code, String command, String argument, String user, String path, String name, int index, String value, long size, String info, boolean[] handled);

    void onDisconnected(String connectionId, int code, String description);

    void onStatus(String connectionId, int code, String message, String detail);

    void onDataIn(String connectionId, int channel, byte[] data, int length, String info);

    void onReady(String connectionId);

    /**
     * Writing into accept sets whether the client certificate is taken.
     */
    void onClientCertificate(String connectionId, byte[] certificate, String subject, String issuer, String status, boolean[] accept);

    void onResult(String connectionId, String name, String value, int[] codes, String[] names, String[] values, String[] types);

    void onMessage(String connectionId, String message);

    void onCall(String connectionId, int code, String[] arguments, String name, String source, String target, String result);

    void onRecord(String connectionId, int code, String name, String source, String target, String key, String value, long size, byte[] data);
}
